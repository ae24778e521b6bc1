/*
 * Runs a queue of file downloads under one directory, keyed by fuid and held in three maps:
 * waiting (in posting order), running and failed. postTask builds a DownloadInfo and enqueues it.
 * pickAndStartTask moves the head of the queue into the running map while fewer than three run,
 * and hands it to a DownloadHttpTool whose prepare runs on a background thread and whose start
 * runs on the main thread. The tool reports back through mHandler, whose success and error cases
 * call endTask, which files failures and starts the next waiting task. Each download gets a real
 * path plus a working path ending in ".matter", and getAllAndUndone lists the directory to tell
 * finished entries from unfinished ones.
 */
package com.bg.ipcrenderer2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadMgr {
    private static final String TAG = "DownloadMgr";
    private final Logger log4android = Logger.getLogger(DownloadMgr.class);

    private Context context;
    /**
     * Counts every task accepted by postTask; nothing in this class ever lowers it.
     */
    private int tasktotalCount;
    /**
     * Set only by getAllAndUndone, to the number of ".matter" entries it found; zero until that
     * runs.
     */
    private int taskleftCount;
    /**
     * Counts tasks started after an earlier "error" status or with a size of -1, whose ".matter"
     * file was deleted before starting.
     */
    private int fixedCount;
    private String downloadDir;
    private boolean verifyHashEnabled = true;
    private String hashType = "";

    /**
     * Insertion-ordered, so the earliest posted task is started first; the running and failed maps
     * keep no order.
     */
    private LinkedHashMap<String, DownloadInfo> mWaitingMap = new LinkedHashMap<>();
    private HashMap<String, DownloadInfo> mIngMap = new HashMap<String, DownloadInfo>();
    private HashMap<String, DownloadInfo> mFailedMap = new HashMap<String, DownloadInfo>();

    private OnDownloadListener onDownloadListener;

    private static final String s_matterTmp = ".matter";

    /**
     * Counters start at zero and nothing is read from disk here. The Handler field is created
     * during construction, so this must run on a thread with a Looper, usually the main thread.
     */
    public DownloadMgr(Context context, String downloadDir, boolean _verifyHashEnabled, String _hashType) {
        this.context = context;
        this.downloadDir = downloadDir;
        this.verifyHashEnabled = _verifyHashEnabled;
        this.hashType = _hashType;

        this.tasktotalCount = 0;
        this.taskleftCount = 0;
        this.fixedCount = 0;

    }

    /**
     * Drops queued and failed entries but leaves running downloads and files on disk untouched;
     * tasktotalCount is not lowered.
     */
    public void clearStandbyAndFailed() {

        mWaitingMap.clear();
        mFailedMap.clear();

        log4android.info("clearStandbyAndFailed once...");
    }

    public void switchVerifyHashEnabled(boolean isEnabled) {
        this.verifyHashEnabled = isEnabled;
    }

    public interface OnDownloadListener {
        public abstract void downloadStart(String fuid, String subDir, String fileName, String url, long mSize);

        public abstract void downloadProgress(String fuid, String subDir, String fileName, String url, long mSize, long doneSize);

        public abstract void downloadOk(String fuid, String subDir, String fileName, String url, long mSize);

        public abstract void downloadErr(String fuid, String subDir, String fileName, String url, long mSize, int err, String errMsg);
    }

    public void setOnDownloadListener(OnDownloadListener onDownloadListener) {
        this.onDownloadListener = onDownloadListener;
    }

    /**
     * Builds the same path postTask uses. Returns null when that path resolves outside downloadDir
     * or is not an existing regular file; otherwise returns a Bundle with fileName, isFile true
     * and the length in bytes.
     */
    public Bundle statFile(String subDir, String fileName) {
        String filePath;

        if (subDir != null && !subDir.isEmpty()) {

            String _absSubDir = downloadDir + File.separator + subDir;
            filePath = _absSubDir + File.separator + fileName;
        } else {
            filePath = downloadDir + File.separator + fileName;
        }

        if (!isInsideDownloadDir(filePath)) {
            return null;
        }

        File file = new File(filePath);

        Bundle info = null;

        if (file.exists() && file.isFile()) {
            info = new Bundle();

            info.putString("fileName", fileName);
            info.putBoolean("isFile", true);
            info.putLong("size", file.length());
        }

        return info;
    }

    /**
     * A fuid that is already waiting or running is ignored, so reposting it does nothing until it
     * ends; a fuid in the failed map is dropped from that map and queued again. The path is
     * checked before any directory is made, so a rejected subDir creates nothing. The accepted
     * task is appended to the queue, and pickAndStartTask may start it at once if a slot is free.
     * status must not be null, because pickAndStartTask calls equals on it.
     */
    public void postTask(String fuid, String subDir, String fileName, String urlStr, String status, String hash, String m_title, long m_size) {


        if (!mIngMap.containsKey(fuid) && !mWaitingMap.containsKey(fuid)) {
            mFailedMap.remove(fuid);

            String filePath;
            // Stays empty when there is no subDir, so setAbsSubDir then receives an empty string.
            String _absSubDir = "";

            if (subDir != null && !subDir.isEmpty()) {

                _absSubDir = downloadDir + File.separator + subDir;
                filePath = _absSubDir + File.separator + fileName;
                if (!isInsideDownloadDir(filePath)) {
                    log4android.error("postTask rejected path outside download dir: " + fuid);
                    return;
                }

                File dir = new File(_absSubDir);
                dir.mkdirs();
            } else {
                filePath = downloadDir + File.separator + fileName;
                if (!isInsideDownloadDir(filePath)) {
                    log4android.error("postTask rejected path outside download dir: " + fuid);
                    return;
                }
            }

            // The DownloadInfo path is the working ".matter" path; the final path is stored
            // separately through setRealPath.
            DownloadInfo downloadInfo = new DownloadInfo(
                    fileName,
                    filePath + s_matterTmp,
                    urlStr
            );

            downloadInfo.setStatus(status);

            downloadInfo.setHash(hash);

            downloadInfo.setMTitle(m_title);
            downloadInfo.setMSize(m_size);

            downloadInfo.setFuid(fuid);

            downloadInfo.setSubDir(subDir);
            downloadInfo.setAbsSubDir(_absSubDir);

            downloadInfo.setRealPath(filePath);

            tasktotalCount++;
            mWaitingMap.put(fuid, downloadInfo);
            pickAndStartTask();
        }

    }

    public String getTaskInfo_dir() {
        return this.downloadDir;
    }

    public int getTaskInfo_total() {
        return this.tasktotalCount;
    }

    public int getTaskInfo_wait() {
        return this.mWaitingMap.size();
    }

    public int getTaskInfo_ing() {
        return this.mIngMap.size();
    }

    public int getTaskInfo_left() {
        return this.taskleftCount;
    }

    public int getTaskInfo_fixed() {
        return this.fixedCount;
    }

    public boolean getTaskInfo_verifyHashEnabled() {
        return this.verifyHashEnabled;
    }

    /**
     * Waiting entries come out in queue order; each Bundle holds url, m_title and m_size.
     */
    public ArrayList<Bundle> getTaskInfo_waitList() {
        ArrayList<Bundle> list = new ArrayList<>();
        for (Map.Entry<String, DownloadInfo> entry : mWaitingMap.entrySet()) {
            DownloadInfo dInfo = entry.getValue();

            Bundle info = new Bundle();
            info.putString("url", dInfo.getUrl());
            info.putString("m_title", dInfo.getMTitle());
            info.putLong("m_size", dInfo.getMSize());
            list.add(info);
        }
        return list;
    }

    /**
     * Adds receivedBytes to the fields of the waiting list; the entries come from a HashMap and so
     * have no set order.
     */
    public ArrayList<Bundle> getTaskInfo_ingList() {
        ArrayList<Bundle> list = new ArrayList<>();
        for (Map.Entry<String, DownloadInfo> entry : mIngMap.entrySet()) {
            DownloadInfo dInfo = entry.getValue();

            Bundle info = new Bundle();
            info.putString("url", dInfo.getUrl());
            info.putString("m_title", dInfo.getMTitle());
            info.putLong("m_size", dInfo.getMSize());
            info.putLong("receivedBytes", dInfo.getReceivedBytes());
            list.add(info);
        }
        return list;
    }

    /**
     * Each Bundle carries the errMsg that endTask stored for that failed task.
     */
    public ArrayList<Bundle> getTaskInfo_failedList() {
        ArrayList<Bundle> list = new ArrayList<>();
        for (Map.Entry<String, DownloadInfo> entry : mFailedMap.entrySet()) {
            DownloadInfo dInfo = entry.getValue();

            Bundle info = new Bundle();
            info.putString("url", dInfo.getUrl());
            info.putString("m_title", dInfo.getMTitle());
            info.putLong("m_size", dInfo.getMSize());
            info.putString("errMsg", dInfo.getErrMsg());
            list.add(info);
        }
        return list;
    }


    /**
     * Scans only the top level of downloadDir, so files inside subdirectories are not seen. A name
     * ending in ".matter" is reported as undone with the suffix cut off, so "clip.mp4.matter"
     * becomes "clip.mp4". Every other entry goes into the JSON array with its name as both fuid
     * and fileName, and directories get size 0. taskleftCount is reset first, so a missing or
     * unreadable directory leaves it at 0.
     */
    public TupleN getAllAndUndone() {
        JSONArray allInfo = new JSONArray();
        ArrayList<String> undone = new ArrayList<>();

        taskleftCount = 0;

        File f = new File(downloadDir);
        if (!f.exists()) {
            return new TupleN(allInfo, undone);
        }

        File[] files = f.listFiles();
        if (files == null) return new TupleN(allInfo, undone);

        for (File _file : files) {
            String fileName = _file.getName();
            if (fileName.endsWith(s_matterTmp)) {
                int _eIndex = fileName.lastIndexOf(s_matterTmp);
                String realFileName = fileName.substring(0, _eIndex);

                undone.add(realFileName);
            } else {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("fuid", fileName);

                    obj.put("fileName", fileName);

                    if (_file.isFile()) {
                        obj.put("isFile", true);
                        obj.put("size", _file.length());
                    } else {
                        obj.put("isFile", false);
                        obj.put("size", 0);
                    }

                    allInfo.put(obj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        taskleftCount = undone.size();

        return new TupleN(allInfo, undone);
    }

    /**
     * Starts at most one task per call. Each accepted post and each endTask call this once, so
     * free slots are refilled one at a time. Any file at the real path is deleted before the
     * start. When the earlier status was "error" or the size is -1, the ".matter" file is deleted
     * as well, so no partial data is left for the new attempt.
     */
    private void pickAndStartTask() {

        // at most three downloads run at once
        int maxCount = 3;

        boolean canStart = mIngMap.size() < maxCount;
        if (canStart) {
            Map.Entry<String, DownloadInfo> firstTask = getHeadItem(mWaitingMap);
            if (firstTask != null) {
                DownloadInfo downloadInfo = firstTask.getValue();
                if (downloadInfo != null) {
                    // Removed from the queue before startTask adds it to the running map, so a
                    // fuid moved here is never in both maps.
                    mWaitingMap.remove(downloadInfo.getFuid());


                    String status = downloadInfo.getStatus();
                    FileUtil.delFileOrFolder(downloadInfo.getRealPath());
                    if (status.equals("error") || downloadInfo.getMSize() == -1) {
                        fixedCount++;
                        FileUtil.delFileOrFolder(downloadInfo.getPath());
                    }

                    startTask(downloadInfo);
                }
            }
        }
    }

    /**
     * Returns the first entry in insertion order, or null when the map is empty.
     */
    private <K, V> Map.Entry<K, V> getHeadItem(LinkedHashMap<K, V> map) {
        Map.Entry<K, V> item = null;
        Iterator<Map.Entry<K, V>> iter = map.entrySet().iterator();
        if (iter.hasNext()) {
            item = iter.next();
        }
        return item;
    }

    /**
     * A waiting task is simply dequeued. If the task is not running, its final and ".matter" files
     * are deleted now, with the fuid used as a file name directly under downloadDir. If it is
     * running, it is only flagged through setDel, so endTask will not move it into the failed map.
     */
    public void clearMatter(String fuid) {
        mWaitingMap.remove(fuid);

        DownloadInfo dInfo = mIngMap.get(fuid);
        if (dInfo == null) {
            delMatter(fuid);
            Log.d(TAG, fuid + " is delete directly");
        } else {
            dInfo.setDel();
            log4android.info(fuid + " is interrupting in ing map...");
        }
    }

    public void delMatter(String fileName) {

        String filePath = downloadDir + File.separator + fileName;

        if (!isInsideDownloadDir(filePath)) {
            return;
        }

        FileUtil.delFileOrFolder(filePath);
        FileUtil.delFileOrFolder(filePath + s_matterTmp);
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. The separator is
     * appended to the base so that, with downloadDir "/data/dl", the path "/data/dl2/x" fails the
     * prefix test. The length check rejects downloadDir itself, and an IOException counts as
     * outside.
     */
    private boolean isInsideDownloadDir(String path) {
        try {
            String base = new File(downloadDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix) && target.length() > prefix.length();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads the running entry before removing it, so a failure can be copied to the failed map
     * with its message; a success only clears the fuid from every map. The next waiting task is
     * then started in the freed slot.
     */
    private void endTask(String fuid, boolean successful, String errMsg) {
        mWaitingMap.remove(fuid);
        mFailedMap.remove(fuid);

        if (!successful) {
            DownloadInfo dInfo = mIngMap.get(fuid);
            if (dInfo != null && !dInfo.getDel()) {
                dInfo.setErrMsg(errMsg);
                mFailedMap.put(fuid, dInfo);
            }
        }

        mIngMap.remove(fuid);
        pickAndStartTask();
    }

    /**
     * Added to the running map before the async work begins, so the slot count includes it at
     * once.
     */
    private void startTask(DownloadInfo downloadInfo) {
        mIngMap.put(downloadInfo.getFuid(), downloadInfo);

        DownloadHttpTool downloadTool = new DownloadHttpTool(context, mHandler, downloadInfo, verifyHashEnabled, hashType);
        new DownloadAsyncTask().execute(downloadTool);
    }

    /**
     * prepare runs off the main thread; start runs in onPostExecute on the main thread, and only
     * after prepare returns.
     */
    private class DownloadAsyncTask extends AsyncTask<DownloadHttpTool, Void, Void> {
        DownloadHttpTool downloadHttpTool;

        @Override
        protected Void doInBackground(DownloadHttpTool... params) {
            downloadHttpTool = params[0];
            downloadHttpTool.prepare();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            downloadHttpTool.start();
        }
    }

    /**
     * Decodes messages from DownloadHttpTool: what 0 is start, 1 is progress with doneSize, 2 is
     * success, and 3 is error with errCode and errMsg. Every message carries fuid, subDir,
     * fileName, url and totalSize, and other codes are ignored.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            Bundle data = msg.getData();

            String fuid = data.getString("fuid");
            String subDir = data.getString("subDir");
            String fileName = data.getString("fileName");
            String url = data.getString("url");
            long totalSize = data.getLong("totalSize");

            if (what == 0) {
                if (onDownloadListener != null) {
                    onDownloadListener.downloadStart(fuid, subDir, fileName, url, totalSize);
                }
            } else if (what == 1) {
                long doneSize = data.getLong("doneSize");

                if (onDownloadListener != null) {
                    onDownloadListener.downloadProgress(fuid, subDir, fileName, url, totalSize, doneSize);
                }
            } else if (what == 2) {


                // endTask runs before the listener, so the queue already reflects the finished
                // task and the next task may already have started.
                endTask(fuid,true,"");
                if (onDownloadListener != null) {
                    onDownloadListener.downloadOk(fuid, subDir, fileName, url, totalSize);
                }

            } else if (what == 3) {
                int errCode = data.getInt("errCode");
                String errMsg = data.getString("errMsg");

                endTask(fuid,false,errMsg);
                if (onDownloadListener != null) {
                    onDownloadListener.downloadErr(fuid, subDir, fileName, url, totalSize, errCode, errMsg);
                }
            }
        }
    };
}
