/*
 * Holds one download task. The name, temporary path and url are fixed at construction, and
 * everything else is set afterwards through plain setters. Three fields are volatile so that a
 * value written by the download thread is seen by the thread that reads it. That covers the error
 * count, the bytes received and the cancel flag. Each field is read and written separately, so
 * updates that combine several fields are not applied as one step.
 */
package com.bg.ipcrenderer2;

/**
 * One download task: the file name, the temp path it is written to, its url, and the state that
 * DownloadMgr and DownloadHttpTool share. The download thread writes receivedBytes and errCnt
 * while the main thread reads them.
 */
public class DownloadInfo {
    private String name;
    private String path;
    private String url;

    private String fuid;
    private String subDir;
    private String absSubDir;
    /**
     * Starts as an empty string rather than null until a real path is set.
     */
    private String realPath = "";
    private String status;
    private String hash;
    private String mTitle;
    private long mSize;
    private String errMsg;

    /**
     * Volatile makes each write visible to other threads. A read followed by a set, such as
     * setErrCnt(getErrCnt() + 1), is still two separate steps.
     */
    private volatile int errCnt;
    private volatile long receivedBytes;
    /**
     * Only setDel sets this, and nothing here clears it again.
     */
    private volatile boolean del = false;

    public DownloadInfo(String name, String path, String url) {
        this.name = name;
        this.path = path;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getUrl() {
        return url;
    }

    public String getFuid() {
        return fuid;
    }

    public void setFuid(String fuid) {
        this.fuid = fuid;
    }

    public String getSubDir() {
        return subDir;
    }

    public void setSubDir(String subDir) {
        this.subDir = subDir;
    }

    public void setAbsSubDir(String absSubDir) {
        this.absSubDir = absSubDir;
    }

    public String getRealPath() {
        return realPath;
    }

    public void setRealPath(String realPath) {
        this.realPath = realPath;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getMTitle() {
        return mTitle;
    }

    public void setMTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public long getMSize() {
        return mSize;
    }

    public void setMSize(long mSize) {
        this.mSize = mSize;
    }

    public int getErrCnt() {
        return errCnt;
    }

    public void setErrCnt(int errCnt) {
        this.errCnt = errCnt;
    }

    public long getReceivedBytes() {
        return receivedBytes;
    }

    public void setReceivedBytes(long receivedBytes) {
        this.receivedBytes = receivedBytes;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    /**
     * 标记任务已取消
     */
    public void setDel() {
        this.del = true;
    }

    public boolean getDel() {
        return del;
    }
}
