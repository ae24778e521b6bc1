package com.bg.ipcrenderer2;

import java.util.HashMap;
import java.util.Map;

/**
 * One upload task: the local file, the url it is posted to and the http headers that go with it.
 */
public class UploadInfo {
    private String path;
    private String url;
    private boolean delWhenSuccess = false;
    private Map<String, String> headers = new HashMap<String, String>();

    public UploadInfo(String path, String url) {
        this.path = path;
        this.url = url;
    }

    public String getPath() {
        return path;
    }

    public String getUrl() {
        return url;
    }

    public void setDelWhenSuccess(boolean delWhenSuccess) {
        this.delWhenSuccess = delWhenSuccess;
    }

    public boolean getDelWhenSuccess() {
        return delWhenSuccess;
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
