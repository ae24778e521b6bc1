/*
 * Static helpers for file work, split into reading, writing, listing, deleting, unzipping and
 * hashing. Readers report failure by returning null or "" instead of throwing. Only UnZipFolder
 * lets exceptions propagate, and it also throws when the archive yields no entries. Listing rests
 * on File.listFiles, which can return null. getAllFiles and getAllDirs turn that null into an
 * empty list, while getAllFiles2 and delSubsInFolder pass it through or stop. Every stream is
 * closed in a finally through close(), which ignores errors on close.
 */
package com.bg.ipcrenderer2;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Static file helpers: text and bytes in and out, listing, deleting, unzipping and hashing.
 */
public class FileUtil {

    private static final String TAG = "ipcrenderer2::FileUtil";

    /**
     * 读取文件内容(UTF-8)，文件不存在或读取失败时返回""
     */
    public static String ReadContentFromFile(String path) {
        // Null covers a missing path, a directory and a read error alike, and all three give "".
        byte[] buf = ReadBytesFromFile(path);
        if (buf == null) {
            return "";
        }
        try {
            // The catch covers UnsupportedEncodingException, which is an IOException.
            return new String(buf, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 覆盖写入文件内容(UTF-8)
     */
    public static boolean writeContentToFile(String path, String content) {
        OutputStream os = null;
        try {
            // false means truncate, so the old content is replaced, not appended to.
            os = new FileOutputStream(path, false);
            os.write(content.getBytes("UTF-8"));
            os.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "writeContentToFile failed:" + path);
            return false;
        } finally {
            close(os);
        }
    }

    public static boolean existPath(String path) {
        return new File(path).exists();
    }

    public static boolean existDirPath(String path) {
        return new File(path).isDirectory();
    }

    /**
     * 删除文件，或删除文件夹及其所有内容
     */
    public static void delFileOrFolder(String path) {
        delFileOrFolder(new File(path));
    }

    private static void delFileOrFolder(File file) {
        // Children are deleted first, because File.delete fails on a directory that is not empty.
        // Failed deletes are ignored.
        if (file.isDirectory()) {
            File[] subs = file.listFiles();
            if (subs != null) {
                for (File sub : subs) {
                    delFileOrFolder(sub);
                }
            }
        }
        file.delete();
    }

    /**
     * 删除文件夹中指定扩展名的文件
     */
    public static void delSubsInFolder(String dir, String ext) {
        // Not recursive: files inside subfolders are left in place.
        File[] files = getAllFiles2(dir);
        if (files == null) {
            return;
        }
        for (File file : files) {
            // ext is given without its dot. For example, "tmp" matches "a.tmp" but not "atmp", and
            // a directory named "x.tmp" is not deleted.
            if (file.isFile() && file.getName().endsWith("." + ext)) {
                file.delete();
            }
        }
    }

    /**
     * 文件夹中所有文件的名字，文件夹不存在时为空列表
     */
    public static ArrayList<String> getAllFiles(String dir) {
        return getNames(dir, false);
    }

    /**
     * 文件夹中的所有条目，无法列出时为null
     */
    public static File[] getAllFiles2(String dir) {
        // Null when the path does not exist, is not a directory, or cannot be read.
        return new File(dir).listFiles();
    }

    /**
     * 文件夹中所有子文件夹的名字
     */
    public static ArrayList<String> getAllDirs(String dir) {
        return getNames(dir, true);
    }

    private static ArrayList<String> getNames(String dir, boolean dirs) {
        ArrayList<String> names = new ArrayList<String>();
        File[] files = getAllFiles2(dir);
        if (files != null) {
            for (File file : files) {
                // The flag picks directories or regular files, so an entry that is neither is left
                // out of both lists.
                if (dirs ? file.isDirectory() : file.isFile()) {
                    names.add(file.getName());
                }
            }
        }
        return names;
    }

    public static byte[] ReadBytesFromFile(String path) {
        File file = new File(path);
        // Directories and missing paths give null. An empty file gives an empty array, not null.
        if (!file.isFile()) {
            return null;
        }
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            // Reads in 8 KB chunks until end of stream, so the whole file ends up in memory.
            while ((len = is.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            return baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            close(is);
        }
    }

    /**
     * 解压zip到outDir，包括其中的文件夹
     */
    public static void UnZipFolder(String zipPath, String outDir) throws Exception {
        File outRoot = new File(outDir);
        // Each entry is written relative to outDir, using the entry name as its path.
        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath));
        try {
            ZipEntry entry;
            boolean any = false;
            byte[] buffer = new byte[8192];
            while ((entry = zis.getNextEntry()) != null) {
                any = true;
                File target = new File(outRoot, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent folders are created because an archive can list a file without a separate
                // entry for its folder.
                target.getParentFile().mkdirs();
                OutputStream os = new FileOutputStream(target);
                try {
                    int len;
                    // Reading returns -1 at the end of the current entry, not the end of the
                    // archive.
                    while ((len = zis.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                } finally {
                    close(os);
                }
            }
            // ZipInputStream gives no entries for a file that is not a zip, so an input with no
            // entries is reported as an error instead of a silent success.
            if (!any) {
                throw new IOException("not a zip or empty: " + zipPath);
            }
        } finally {
            close(zis);
        }
    }

    /**
     * 文件的摘要(小写十六进制)，如"SHA-256"、"SHA-512"；读取失败时为null
     */
    public static String fileToSHA(String algorithm, String path) {
        InputStream is = null;
        try {
            // An unknown algorithm name is caught along with read errors, and both return null.
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            is = new FileInputStream(path);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // Each byte becomes two lowercase hex digits. For example, a SHA-256 digest of 32
                // bytes gives 64 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            close(is);
        }
    }

    /**
     * A null stream is skipped, and an error on close is swallowed so it cannot hide the method's
     * result.
     */
    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }
}
