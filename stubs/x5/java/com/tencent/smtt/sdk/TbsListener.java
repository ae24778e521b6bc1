/*
 * Stand-in for Tencent's X5 SDK: the download and install events of the browser core.
 */
package com.tencent.smtt.sdk;

public interface TbsListener {
    void onDownloadFinish(int stateCode);

    void onInstallFinish(int stateCode);

    void onDownloadProgress(int progress);
}
