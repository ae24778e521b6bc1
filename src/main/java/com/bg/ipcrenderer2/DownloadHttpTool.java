/*
 * Downloads one file over HTTP into a temporary path, resuming from bytes already on disk, and
 * reports each stage to a Handler as a Message. Callers construct it, optionally enable progress
 * with setNeedProgress, call prepare, then call start. prepare fixes the resume offset and
 * expected length, and may already decide the outcome. start either posts that outcome at once or
 * launches a worker thread that makes up to three attempts, checks the hash, and then renames the
 * file. The worker thread writes the size and error fields that the outer methods read.
 */
package com.bg.ipcrenderer2;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.log4j.Logger;

public class DownloadHttpTool {

    private static final String TAG = DownloadHttpTool.class.getSimpleName();
    private final Logger log4android = Logger.getLogger(DownloadHttpTool.class);

    private Context mContext;
    private Handler mHandler;
    private DownloadInfo downloadInfo;
    private boolean verifyHashEnabled;
    private String hashType;

    /**
     * Resume offset: bytes already in the temporary file when an attempt begins. It is reset to 0
     * after a failed attempt or when the server answers 200.
     */
    private long receivedSize;
    private long totalSize;
    /**
     * Bytes written during the current attempt only, so receivedSize plus completeSize is the
     * current file length.
     */
    private long completeSize;
    private boolean needProgress = false;
    private boolean completed;
    /**
     * -1 means no outcome yet, 0 means success, 1 means a failure, and 2 means a hash mismatch;
     * the Chinese errMsg text travels with it in error messages.
     */
    private int errCode = -1;
    private String errMsg = "";

    public DownloadHttpTool(Context context, Handler handler, DownloadInfo downloadInfo, boolean verifyHashEnabled, String hashType){
        mContext = context;
        mHandler = handler;
        this.downloadInfo = downloadInfo;
        this.verifyHashEnabled = verifyHashEnabled;
        this.hashType = hashType;
        receivedSize = 0;
        totalSize = 0;
        completeSize = 0;
        completed = false;
        errCode = -1;
        errMsg = "";
    }

    public void setNeedProgress(boolean needProgress) {
        this.needProgress = needProgress;
    }

    /**
     * Returns 0 when the temporary path is missing or is a directory, so the download starts from
     * byte 0.
     */
    private long _doGetFileSize(){
        String _tempPath = downloadInfo.getPath();
        Log.i(TAG, "_doGetFileSize::" + _tempPath);
        long receivedBytes = 0L;
        File file = new File(_tempPath);
        if(file.exists() && file.isFile()){
            receivedBytes = file.length();
        }
        Log.i(TAG, "file receivedBytes::" + receivedBytes);
        return receivedBytes;
    }

    /**
     * run sets errCnt to 0, 1 and 2 on its attempts, so the host swap below happens only on the
     * third attempt. It replaces only the first occurrence of the primary prefix.
     */
    private String _buildDownloadUrl(DownloadInfo downloadInfo){
        String url = downloadInfo.getUrl();
        // After repeated failures, switch to the mirror host
        if(downloadInfo.getErrCnt() > 1) {
            String primaryHost = "https://files.example";
            String mirrorHost = "https://mirror.example";
            url = url.replaceFirst(primaryHost, mirrorHost);
        }
        return url;
    }

    /**
     * Reading the content length opens the connection implicitly. Any exception leaves the result
     * at 0, which prepare treats as a failure to get the length.
     */
    private long _doGetUrlSize(){
        String _tempPath = downloadInfo.getPath();
        Log.i(TAG, "_doGetUrlSize::" + _tempPath);
        long totalBytes = 0L;

        HttpURLConnection conn = null;
        try {
            String downloadUrl = _buildDownloadUrl(downloadInfo);
            log4android.info("getSize use downloadUrl..." + downloadUrl);
            URL url = new URL(downloadUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                totalBytes = conn.getContentLengthLong();
            } else {
                totalBytes = conn.getContentLength();
            }
            if(totalBytes <= 0 && downloadInfo.getMSize() > 0){
                totalBytes = downloadInfo.getMSize();
            }
            Log.i(TAG, "file totalBytes::" + totalBytes);
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return totalBytes;
    }

    /**
     * Must run before start, because start acts only on the completed and errCode values set here.
     */
    public void prepare(){
        Log.i(TAG, "prepare");
        // An MSize of -1 marks an unknown size. No existing bytes are reused, and the worker fills
        // in the length from its own response.
        if(downloadInfo.getMSize() == -1){
            receivedSize = 0;
            totalSize = -1L;
            Log.i(TAG, "prepare: no size");
        }else {
            receivedSize = _doGetFileSize();
            if(downloadInfo.getMSize() > 0){
                totalSize = downloadInfo.getMSize();
            }else{
                totalSize = _doGetUrlSize();
            }
            Log.i(TAG, "prepare: receivedBytes:" + receivedSize + ",totalBytes" + totalSize);
            // Example: if the HEAD-free length request returns 0 or fails, the download ends with
            // errCode 1 and no request is made by the worker.
            if(totalSize <= 0) {
                errCode = 1;
                errMsg = "获取长度失败";
                completed = true;
                return;
            } else if (totalSize > 0 && totalSize == receivedSize) {
                errCode = 0;
                errMsg = "";
                completed = true;
                return;
            }
        }
        errCode = -1;
        errMsg = "";
        completed = false;
    }

    /**
     * Posts message 0 before the thread starts, so the handler sees the start before any progress,
     * ok or error message.
     */
    public void start(){
        Log.i(TAG, "start");
        if(completed){
            if(errCode == 0){
                _renameAndPostComplete();
            }else {
                _postCompleteErr();
            }
        }else {
            Log.i(TAG, "start DownloadThread");
            _postStart();
            DownloadThread downloadThread = new DownloadThread();
            downloadThread.start();
        }
    }

    private void _postStart(){
        Message message = Message.obtain();
        message.what = 0;
        Bundle bundle = new Bundle();
        bundle.putString("fuid", downloadInfo.getFuid());
        bundle.putString("subDir", downloadInfo.getSubDir());
        bundle.putString("fileName", downloadInfo.getName());
        bundle.putString("url", downloadInfo.getUrl());
        bundle.putLong("totalSize", totalSize);
        message.setData(bundle);
        log4android.info(downloadInfo.getUrl() + ":begin download");
        mHandler.sendMessage(message);
    }

    /**
     * Sends message 1 for each buffer read, but only when progress was enabled.
     */
    private void _postDownloading(){
        if(needProgress) {
            Message message = Message.obtain();
            message.what = 1;
            Bundle bundle = new Bundle();
            bundle.putString("fuid", downloadInfo.getFuid());
            bundle.putString("subDir", downloadInfo.getSubDir());
            bundle.putString("fileName", downloadInfo.getName());
            bundle.putString("url", downloadInfo.getUrl());
            bundle.putLong("totalSize", totalSize);
            // Covers both the resumed prefix and this attempt's bytes. Example: 400 on disk plus
            // 250 read gives 650.
            bundle.putLong("doneSize", receivedSize + completeSize);
            message.setData(bundle);
            mHandler.sendMessage(message);
        }
    }

    private void _postCompleteOk(){
        Message message = Message.obtain();
        message.what = 2;
        Bundle bundle = new Bundle();
        bundle.putString("fuid", downloadInfo.getFuid());
        bundle.putString("subDir", downloadInfo.getSubDir());
        bundle.putString("fileName", downloadInfo.getName());
        bundle.putString("url", downloadInfo.getUrl());
        bundle.putLong("totalSize", totalSize);
        message.setData(bundle);
        log4android.info(downloadInfo.getUrl() + ":download ok");
        mHandler.sendMessage(message);
    }

    /**
     * Message 3 carries errCode and errMsg so the handler can tell a failed length, rename,
     * transfer or hash check apart.
     */
    private void _postCompleteErr(){
        Message message = Message.obtain();
        message.what = 3;
        Bundle bundle = new Bundle();
        bundle.putString("fuid", downloadInfo.getFuid());
        bundle.putString("subDir", downloadInfo.getSubDir());
        bundle.putString("fileName", downloadInfo.getName());
        bundle.putString("url", downloadInfo.getUrl());
        bundle.putLong("totalSize", totalSize);
        bundle.putInt("errCode", errCode);
        bundle.putString("errMsg", errMsg);
        message.setData(bundle);
        log4android.error(downloadInfo.getUrl() + ":download err:" + errMsg);
        mHandler.sendMessage(message);
    }

    /**
     * Reached with errCode 0, either from prepare or from a successful attempt. A failed rename
     * turns it into error message 3.
     */
    private void _renameAndPostComplete(){
        String realPath = downloadInfo.getRealPath();
        // With an empty real path the file stays at the temporary path and success is posted.
        if(!realPath.isEmpty()) {
            File fileSrc = new File(downloadInfo.getPath());
            File fileTarget = new File(realPath);
            boolean result = fileSrc.renameTo(fileTarget);
            if (!result) {
                errCode = 1;
                errMsg = "RENAME错误";
            }
        }

        if(errCode == 0){
            _postCompleteOk();
        }
        else {
            _postCompleteErr();
        }
    }

    /**
     * Runs the attempts off the caller's thread. All results go back through mHandler, not by
     * return values.
     */
    private class DownloadThread extends Thread{
        public DownloadThread(){}

        private void doTryVerifyHash(){
            if(verifyHashEnabled) {
                String fileHash = downloadInfo.getHash();
                // An empty or "#" hash skips the check, so errCode stays 0.
                if(fileHash != null && !fileHash.equals("") && !fileHash.equals("#")) {
                    String _tempPath = downloadInfo.getPath();
                    // The comparison is an exact string match against the stored hash, so both
                    // must use the same format and case.
                    String h = FileUtil.fileToSHA(hashType, _tempPath);
                    if(h == null){
                        log4android.error(_tempPath + ":_calc hash err: null");
                        errCode = 1;
                        errMsg = "hash is nil";
                    }else {
                        boolean result = h.equals(fileHash);
                        if (!result) {
                            log4android.error(_tempPath + ":_calc hash err: not equal[" + h + "-" + fileHash + "]");
                            errCode = 2;
                            errMsg = "hash not equal:" + h + "-" + fileHash;
                        }
                    }
                }
            }
        }

        private void doDownloadFile(){
            InputStream is = null;
            RandomAccessFile saveFile = null;
            HttpURLConnection conn = null;
            try {
                String _tempPath = downloadInfo.getPath();
                // Seeking to receivedSize and sending a matching Range header make a 206 response
                // append the remaining bytes. Example: 400 kept means the request is for
                // bytes=400-.
                downloadInfo.setReceivedBytes(receivedSize);
                saveFile = new RandomAccessFile(_tempPath, "rwd");
                saveFile.seek(receivedSize);
                String downloadUrl = _buildDownloadUrl(downloadInfo);
                log4android.info("download use downloadUrl..." + downloadUrl);
                URL url = new URL(downloadUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(10000);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Range", "bytes=" + receivedSize + "-");
                // A server that ignores Range answers 200 with the whole file, which is then
                // written from the start.
                if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
                    receivedSize = 0;
                }
                // Drops any bytes past those kept, such as a longer file left at the temporary path.
                saveFile.setLength(receivedSize);
                // Only the unknown-size path reaches here. receivedSize is 0 there, so a missing
                // length of -1 keeps totalSize at -1.
                if(totalSize == -1){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        totalSize = receivedSize + conn.getContentLengthLong();
                    } else {
                        totalSize = receivedSize + conn.getContentLength();
                    }
                }
                is = conn.getInputStream();
                byte[] buffer = new byte[1024 * 64];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    saveFile.write(buffer, 0, len);
                    // completeSize grows by each chunk, and the stored received count is updated
                    // before progress is posted.
                    completeSize += len;
                    downloadInfo.setReceivedBytes(receivedSize + completeSize);
                    _postDownloading();
                    // Stops as soon as the expected length is reached. Example: with 400 kept and
                    // 1000 total, the loop stops once 600 bytes are read.
                    if(totalSize > 0 && receivedSize + completeSize >= totalSize){
                        errCode = 0;
                        errMsg = "完成";
                        break;
                    }
                    // The delete flag is checked after every chunk, so a cancel takes effect
                    // within one 64 KB buffer.
                    if(downloadInfo.getDel()){
                        errCode = 1;
                        errMsg = "中断";
                        break;
                    }
                }
                // With no length from the server, the end of the stream completes the file.
                if(errCode == -1 && totalSize < 0){
                    totalSize = receivedSize + completeSize;
                    errCode = 0;
                    errMsg = "完成";
                }
            } catch (Exception e) {
                errCode = 1;
                errMsg = "异常";
                e.printStackTrace();
                log4android.error(downloadInfo.getUrl() + ":download Exception:" + e.getMessage());
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (saveFile != null) {
                        saveFile.close();
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        private void doOnce(){
            // Reset to -1 so doDownloadFile can tell a finished stream apart from a success or
            // failure it set itself.
            errCode = -1;
            errMsg = "未完成";
            doDownloadFile();
            if(errCode == 0){
                doTryVerifyHash();
            }
        }

        /**
         * A successful attempt renames and posts the result, then returns. Otherwise the loop
         * retries until three attempts are made or the delete flag is set, and then posts the last
         * error.
         */
        @Override
        public void run(){
            for(int i=0; i<3; ++i){
                downloadInfo.setErrCnt(i);
                doOnce();
                if(errCode == 0){
                    _renameAndPostComplete();
                    return;
                }
                // A failed attempt deletes the partial file and zeroes both counters, so the next
                // attempt downloads from byte 0 rather than resuming.
                FileUtil.delFileOrFolder(downloadInfo.getPath());
                receivedSize = 0;
                completeSize = 0;
                // After a cancel the loop exits without sleeping and posts error message 3 with
                // the interrupt code.
                if(downloadInfo.getDel()){
                    Log.i(TAG, "User interrupt break:" + downloadInfo.getFuid());
                    break;
                }
                // The one-second pause also runs after the third failure, just before the error is
                // posted.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            _postCompleteErr();
        }
    }
}
