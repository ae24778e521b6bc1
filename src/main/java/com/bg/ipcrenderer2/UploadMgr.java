/*
 * Queues file uploads and runs at most two at once, each through an UploadHttpTool whose Handler
 * messages come back to this manager. postTask drops a path that is already queued or running and
 * adds the rest to a FIFO waiting list. pickAndStartTask moves the head of that list into the
 * running map while fewer than two uploads are active. A completion message frees the path and
 * pulls the next waiting task, and the optional listener is told of each start, progress step and
 * outcome.
 */
package com.bg.ipcrenderer2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadMgr {
    private static final String TAG = "UploadMgr";
    private static Logger log4android = Logger.getLogger(UploadMgr.class);

    private Context context;

    /**
     * Holds the paths that are queued or running, and rejects duplicates until endTask frees the
     * path.
     */
    private HashSet<String> mTasks = new HashSet<>();
    private List<UploadInfo> mWaitingList = new ArrayList<>();
    private HashMap<String, UploadInfo> mIngMap = new HashMap<>();

    /**
     * Counts accepted tasks since construction and never decreases; rejected duplicates are not
     * counted.
     */
    private int tasktotalCount;

    public UploadMgr(Context context) {
        this.context = context;
        this.tasktotalCount = 0;
    }

    public interface OnUploadListener {
        void uploadStart(String filePath, long totalSize);
        void uploadProgress(String filePath, long totalSize, long doneSize);
        void uploadOk(String filePath, long totalSize);
        void uploadErr(String filePath, long totalSize);
    }

    private OnUploadListener onUploadListener;
    public void setOnUploadListener(OnUploadListener onUploadListener) {
        this.onUploadListener = onUploadListener;
    }

    /**
     * If reading one header fails, the headers already copied stay and the task is still queued.
     */
    public void postTask(String filePath, String urlStr, JSONObject httpHeaders, boolean delWhenSuccess) {
        if (mTasks.contains(filePath)) {
            Log.w(TAG, filePath + ":is in task...");
            return;
        }
        UploadInfo uploadInfo = new UploadInfo(filePath, urlStr);
        uploadInfo.setDelWhenSuccess(delWhenSuccess);
        try {
            for (Iterator<?> iter = httpHeaders.keys(); iter.hasNext(); ) {
                String headerKey = iter.next().toString();
                String headerValue = httpHeaders.getString(headerKey);
                uploadInfo.addHeader(headerKey, headerValue);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.w(TAG, filePath + "parse header json failed");
        }

        tasktotalCount++;
        mTasks.add(filePath);
        mWaitingList.add(uploadInfo);
        pickAndStartTask();
    }

    public int getTaskInfo_total() {
        return tasktotalCount;
    }
    public int getTaskInfo_wait() {
        return mWaitingList.size();
    }
    public int getTaskInfo_ing() {
        return mIngMap.size();
    }

    private void pickAndStartTask() {
        // Starts at most one task per call, but every post and every completion calls it, so the
        // running count climbs to two and stays there while work is waiting.
        if (mIngMap.size() < 2 && mWaitingList.size() > 0) {
            UploadInfo nextTask = mWaitingList.get(0);
            mWaitingList.remove(0);
            startTask(nextTask);
        }
    }


    private void endTask(String filePath, boolean isOk, String err) {
        if (isOk) {
            log4android.info("successful upload " + filePath);
        } else {
            log4android.error("failed upload " + filePath + " err: " + err);
        }
        // Freeing the path lets the same file be posted again after it finishes.
        mTasks.remove(filePath);
        mIngMap.remove(filePath);
        pickAndStartTask();
    }

    private void startTask(UploadInfo uploadInfo) {
        // The task counts toward the limit of two from here on, while its file size is still being
        // read in the background.
        mIngMap.put(uploadInfo.getPath(), uploadInfo);
        UploadHttpTool uploadHttpTool = new UploadHttpTool(context, mHandler, uploadInfo);
        new UploadAsyncTask().execute(uploadHttpTool);
    }

    private class UploadAsyncTask extends AsyncTask<UploadHttpTool, Void, Void> {
        UploadHttpTool uploadHttpTool;
        @Override
        protected Void doInBackground(UploadHttpTool... params) {
            uploadHttpTool = params[0];
            uploadHttpTool.prepare();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            uploadHttpTool.start();
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int action = msg.what;
            Bundle bundle = msg.getData();
            String filePath = bundle.getString("filePath");
            long totalSize = bundle.getLong("totalSize");
            if (action == 0) { // start
                if (onUploadListener != null)
                    onUploadListener.uploadStart(filePath, totalSize);
            } else if (action == 1) { // uploading
                long doneSize = bundle.getLong("doneSize");
                if (onUploadListener != null)
                    onUploadListener.uploadProgress(filePath, totalSize, doneSize);
            } else if (action == 2) { // complete ok
                // endTask runs before the listener, so counts read inside the callback already
                // exclude the finished task.
                endTask(filePath, true, "");
                if (onUploadListener != null)
                    onUploadListener.uploadOk(filePath, totalSize);
            } else if (action == 3) { // complete error
                // The error text only reaches the log, because uploadErr receives no message.
                String errMsg = bundle.getString("errMsg");
                endTask(filePath, false, errMsg);
                if (onUploadListener != null)
                    onUploadListener.uploadErr(filePath, totalSize);
            }
        }
    };

    /**
     * Sends each device log to ipPort plus the device path and each play log to the play path, and
     * deletes every file after a successful upload. A null array is skipped, and the info line is
     * logged even when postTask rejects a duplicate.
     */
    public void postLogTask(String[] deviceLogPaths, String[] playLogPaths, String ipPort, JSONObject headers) {
        String deviceUrl = ipPort + "/api/v2/log/device";
        String playUrl = ipPort + "/api/v2/log/play";
        if (deviceLogPaths != null) {
            for (String _filePath: deviceLogPaths) {
                postTask(_filePath, deviceUrl, headers, true);
                log4android.info("upload device: " + _filePath);
            }
        }
        if (playLogPaths != null) {
            for (String _filePath: playLogPaths) {
                postTask(_filePath, playUrl, headers, true);
                log4android.info("upload play: " + _filePath);
            }
        }
    }
}
