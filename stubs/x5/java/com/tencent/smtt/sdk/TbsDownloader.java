/*
 * Stand-in for Tencent's X5 SDK core downloader. The core is the built-in system WebView, so there
 * is never a core to download.
 */
package com.tencent.smtt.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TbsDownloader {

    public static final boolean DOWNLOAD_OVERSEA_TBS = false;

    /** The state code the SDK reports when there is nothing to download. */
    static final int NO_NEED_TO_DOWNLOAD = 110;

    public static boolean needDownload(Context context, boolean oversea) {
        return false;
    }

    /**
     * Nothing to fetch: reports the download as finished with NO_NEED_TO_DOWNLOAD.
     */
    public static void startDownload(Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                TbsListener listener = QbSdk.getTbsListener();
                if (listener != null) {
                    listener.onDownloadFinish(NO_NEED_TO_DOWNLOAD);
                }
            }
        });
    }
}
