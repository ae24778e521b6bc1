/*
 * Uploads one local file as a multipart/form-data POST and reports its progress to a Handler as
 * messages whose what code is 0 for start, 1 for progress, 2 for success and 3 for failure, each
 * carrying the file path and a size in a Bundle. Callers run prepare, which records the file size,
 * then start, which posts the start message on the calling thread and runs the upload on a new
 * thread. That thread streams a text header, the file bytes and a closing boundary, then reads the
 * response. It turns the response into the shared success and errMsg fields and then posts the
 * success or failure message.
 */
package com.bg.ipcrenderer2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadHttpTool {
    private static final String TAG = UploadHttpTool.class.getSimpleName();

    private Context mContext;

    /**
     * Holds the file length after prepare, but the upload thread later replaces it with the full
     * request body length, so the start message and the later messages can report different sizes.
     */
    private long totalSize;
    /**
     * Bytes written to the request so far, counting the multipart header and trailer as well as
     * file data.
     */
    private long completeSize;
    /**
     * Written and read by the upload thread; errMsg becomes the text of the failure message.
     */
    private boolean success;
    private String errMsg = "";

    private Handler mHandler;
    private UploadInfo uploadInfo;
    /**
     * Off by default, and then no progress messages are sent at all.
     */
    private boolean needProgress = false;

    public UploadHttpTool(Context context, Handler handler, UploadInfo _uploadInfo) {
        mContext = context;
        mHandler = handler;
        uploadInfo = _uploadInfo;
        totalSize = 0;
        completeSize = 0;
        success = false;
        errMsg = "";
    }

    public void setNeedProgress(boolean flag) {
        needProgress = flag;
    }

    /**
     * Returns 0 when the path is missing or names a directory, so totalSize stays 0 for such
     * input.
     */
    private long _doGetFileSize() {
        Log.i(TAG, "_doGetFileSize::" + uploadInfo.getPath());
        File file = new File(uploadInfo.getPath());
        long fileBytes = 0;
        if (file.exists() && file.isFile())
            fileBytes = file.length();
        Log.i(TAG, "file Bytes::" + fileBytes);
        return fileBytes;
    }

    /**
     * Must run before start for the start message to carry the file size; without it that message
     * reports 0.
     */
    public void prepare() {
        Log.i(TAG, "prepare");
        totalSize = _doGetFileSize();
        Log.i(TAG, "prepare:" + " totalSize:" + totalSize);
    }

    /**
     * The start message is queued before the thread exists, so the handler receives it ahead of
     * any progress or completion message from that thread.
     */
    public void start() {
        Log.i(TAG, "start");
        Log.i(TAG, "start UploadThread");

        _postStart();
        UploadThread thread = new UploadThread();
        thread.start();
    }

    private void _postStart() {
        Message message = Message.obtain();
        message.what = 0; // start
        Bundle bundle = new Bundle();
        bundle.putString("filePath", uploadInfo.getPath());
        bundle.putLong("totalSize", this.totalSize);
        message.setData(bundle);
        mHandler.sendMessage(message);
    }

    /**
     * Sent once per buffer written, with doneSize already including the multipart header bytes.
     */
    private void _postUploading() {
        if (needProgress) {
            Message message = Message.obtain();
            message.what = 1; // uploading
            Bundle bundle = new Bundle();
            bundle.putString("filePath", uploadInfo.getPath());
            bundle.putLong("totalSize", this.totalSize);
            bundle.putLong("doneSize", this.completeSize);
            message.setData(bundle);
            mHandler.sendMessage(message);
        }
    }

    private void _postCompleteOk() {
        Message message = Message.obtain();
        message.what = 2; // complete ok
        Bundle bundle = new Bundle();
        bundle.putString("filePath", uploadInfo.getPath());
        bundle.putLong("totalSize", this.totalSize);
        message.setData(bundle);
        mHandler.sendMessage(message);
    }

    private void _postCompleteErr() {
        Message message = Message.obtain();
        message.what = 3; // complete error
        Bundle bundle = new Bundle();
        bundle.putString("filePath", uploadInfo.getPath());
        bundle.putLong("totalSize", this.totalSize);
        bundle.putString("errMsg", this.errMsg);
        message.setData(bundle);
        mHandler.sendMessage(message);
    }

    /**
     * Runs one upload attempt and keeps its sizes and outcome in the outer instance's fields, so
     * one tool holds the state of a single upload.
     */
    private class UploadThread extends Thread {
        private static final String BOUNDARY = "+++++";
        private static final String FILE_KEY = "file";
        private static final String LINE_START = "--";
        private static final String LINE_END = "\r\n";

        /**
         * Used both as the streaming chunk size and as the largest number of file bytes read per
         * loop pass.
         */
        private static final int MAX_BUFFER_SIZE = 16 * 1024;

        public UploadThread() {
        }

        @Override
        public void run() {
            doOnce();

            // When deletion is requested, the file is removed before the success message is
            // posted, so the handler sees it already gone.
            if (success) {
                Log.d(TAG, "上传成功");
                if (uploadInfo.getDelWhenSuccess()) {
                    FileUtil.delFileOrFolder(uploadInfo.getPath());
                }
                _postCompleteOk();
            } else {
                Log.w(TAG, "上传错误:" + errMsg);
                _postCompleteErr();
            }
        }

        private void doOnce() {
            doUploadFile();
        }

        private void doUploadFile() {
            errMsg = "未完成";
            String reqURL = uploadInfo.getUrl();
            Map<String, String> headers = uploadInfo.getHeaders();
            String filePath = uploadInfo.getPath();
            File f = new File(filePath);
            // A missing path or a directory fails at once, without opening a connection.
            if (!(f.exists() && f.isFile())) {
                success = false;
                errMsg = "文件不存在";
                Log.w(TAG, errMsg);
                return;
            }

            HttpURLConnection conn = null;
            boolean hasParam= false;
            Map<String, String> reqParams = null;
            try {
                URL url = new URL(reqURL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                // Caller headers are applied after Content-Type, so a caller entry with that name
                // replaces the multipart type and boundary.
                if (headers != null) {
                    for (String headerKey: headers.keySet()) {
                        String headerValue = headers.get(headerKey);
                        conn.setRequestProperty(headerKey, headerValue);
                    }
                }

                StringBuilder before = new StringBuilder();
                if (hasParam) {
                    for (String key: reqParams.keySet()) {
                        before.append(LINE_START).append(BOUNDARY).append(LINE_END);
                        before.append("Content-Disposition: form-data; name=\"").append(key)
                                .append('"');
                        before.append(LINE_END).append(LINE_END);
                        before.append(reqParams.get(key));
                        before.append(LINE_END);
                    }
                }

                // The file part header is the boundary line, then a disposition naming the field
                // and the file's own name, then a fixed text/plain type and the blank line that
                // ends the part headers.
                before.append(LINE_START).append(BOUNDARY).append(LINE_END);
                before.append("Content-Disposition: form-data; name=\"").append(FILE_KEY)
                        .append("\";");
                before.append(" filename=\"").append(f.getName()).append('"').append(LINE_END);
                before.append("Content-Type: ").append("text/plain").append(LINE_END).append(LINE_END);
                byte[] beforeBytes = before.toString().getBytes("UTF-8");

                // The trailer ends the file data with a line break, then writes the closing
                // boundary with two trailing dashes; it is always 13 bytes.
                byte[] afterBytes = (LINE_END + LINE_START + BOUNDARY + LINE_START + LINE_END).getBytes("UTF-8");

                // For a file named a.log the header is 100 bytes, so a 1000-byte file gives a
                // content length of 1000 + 100 + 13 = 1113, which becomes the totalSize in later
                // messages.
                int stringByteSize = beforeBytes.length + afterBytes.length;

                long contentLength = -1L;
                if (f.length() >= 0) {
                    contentLength = f.length();
                    contentLength += stringByteSize;
                }
                totalSize = contentLength;
                Log.d(TAG, "Content Length: " + totalSize);

                // chunked streaming is always chosen here
                boolean useChunkedMode = true;
                useChunkedMode = useChunkedMode || contentLength == -1L;
                if (useChunkedMode) {
                    // In chunked mode the computed length is not sent to the server; it only feeds
                    // the reported sizes.
                    conn.setChunkedStreamingMode(MAX_BUFFER_SIZE);
                    conn.setRequestProperty("Transfer-Encoding", "chunked");
                } else {
                    conn.setFixedLengthStreamingMode(contentLength);
                }

                InputStream inputStream = null;
                OutputStream outputStream = null;
                try {
                    outputStream = conn.getOutputStream();
                    inputStream = new FileInputStream(f);

                    outputStream.write(beforeBytes);
                    completeSize += beforeBytes.length;

                    // Each read is sized by available() capped at MAX_BUFFER_SIZE, and the loop
                    // stops as soon as a read returns no bytes.
                    int bytesAvailable = inputStream.available();
                    int bufferSize = Math.min(bytesAvailable, MAX_BUFFER_SIZE);
                    byte[] buffer = new byte[bufferSize];
                    int bytesRead = inputStream.read(buffer, 0, bufferSize);
                    while (bytesRead > 0) {
                        completeSize += bytesRead;
                        outputStream.write(buffer, 0, bytesRead);
                        _postUploading();

                        bytesAvailable = inputStream.available();
                        bufferSize = Math.min(bytesAvailable, MAX_BUFFER_SIZE);
                        bytesRead = inputStream.read(buffer, 0, bufferSize);
                    }
                    outputStream.write(afterBytes);
                    completeSize += afterBytes.length;

                    outputStream.flush();
                } finally {
                    // Both streams are closed even when writing fails, and the exception still
                    // reaches the outer catch.
                    safeClose(inputStream);
                    safeClose(outputStream);
                }

                int responseCode = conn.getResponseCode();
                Log.d(TAG, "response code: " + responseCode);
                Log.d(TAG, "response headers: " + conn.getHeaderFields());

                InputStream isReceive = null;
                String responseString = null;
                try {
                    // An error status has its body on the error stream.
                    isReceive = responseCode < 400 ? conn.getInputStream() : conn.getErrorStream();
                    // The buffer starts at the advertised length or 1024 bytes, whichever is
                    // larger, so an unknown length of -1 gives 1024.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
                    byte[] byteBuffer = new byte[1024];
                    while (true) {
                        int bytesRead = isReceive.read(byteBuffer);
                        if (bytesRead > 0) {
                            baos.write(byteBuffer, 0, bytesRead);
                            continue;
                        }
                        responseString = baos.toString("UTF-8");
                        Log.d(TAG, "responseString: " + responseString);
                        break;
                    }
                } finally {
                    safeClose(isReceive);
                }

                parseResponse(uploadInfo, responseCode, responseString);
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
                errMsg = "异常";
                Log.e(TAG, "Exception:" + errMsg);
            } finally {
                // The connection is released on every path once it has been opened.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        /**
         * Close errors are ignored so they cannot replace an exception that is already leaving the
         * try block.
         */
        private void safeClose(Closeable is) {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }

        private void parseResponse(UploadInfo uploadInfo, int httpcode, String httpMsg) {
            // Any status other than 200, including other 2xx codes, fails with the status as the
            // message, and the body is not examined.
            if (httpcode != 200) {
                success = false;
                errMsg = "httpcode:" + httpcode;
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(httpMsg);
                int code = -1;
                String msg = "未知";
                // "code" wins over "err_code" and "msg" over "err_message" when both are present;
                // with neither code key, code stays -1 and the upload fails even on a 200
                // response.
                if (jsonObject.has("err_code")) {
                    code = jsonObject.getInt("err_code");
                }
                if (jsonObject.has("code")) {
                    code = jsonObject.getInt("code");
                }
                if (jsonObject.has("err_message")) {
                    msg = jsonObject.getString("err_message");
                }
                if (jsonObject.has("msg")) {
                    msg = jsonObject.getString("msg");
                }
                // Only a code of exactly 0 counts as success; the message is stored as errMsg
                // either way.
                success = code == 0;
                errMsg = msg;
            } catch (JSONException e) {
                e.printStackTrace();
                success = false;

                // A body that is not a JSON object fails with up to its first 256 characters as
                // the message, so a 300-character HTML page is cut to 256.
                errMsg = "json err:" + httpMsg.substring(0, Math.min(256, httpMsg.length()));
            }
        }
    }
}
