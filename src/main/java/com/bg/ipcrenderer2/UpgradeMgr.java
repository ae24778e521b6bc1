/*
 * Downloads one upgrade file at a time into downloadDir. postTask first calls
 * FileUtil.delSubsInFolder on downloadDir with "apk", then runs a DownloadHttpTool: prepare runs
 * in the background and start runs afterwards on the main thread. Handler messages are forwarded
 * to a DownloadMgr listener, and the running flag blocks new tasks until an ok or error message
 * clears it.
 */
package com.bg.ipcrenderer2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;

public class UpgradeMgr {

	private static String TAG = "upgradeMgr";
	private String downloadDir;
	private Context context;
	private DownloadMgr.OnDownloadListener onDownloadListener = null;    	
	/**
	 * Set in postTask and cleared only when message 2 or 3 is handled; if neither arrives, every
	 * later postTask is ignored.
	 */
	private boolean running = false;
	
	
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
			
			if(what == 0) { // start
				if(onDownloadListener != null) {
					onDownloadListener.downloadStart(fuid, subDir, fileName, url,totalSize);
				}	
			}
			else if(what == 1) { // progress
				long doneSize = data.getLong("doneSize");
				if(onDownloadListener != null) {
					onDownloadListener.downloadProgress(fuid, subDir, fileName, url,totalSize, doneSize);
				}
			}
			else if(what == 2) { // end ok
				
				endTask(fileName);

				if(onDownloadListener != null) {
					onDownloadListener.downloadOk(fuid, subDir, fileName, url,totalSize);
				}
			}
			else if(what == 3) { // end err
				endTask(fileName);
				
				if(onDownloadListener != null) {
					onDownloadListener.downloadErr(fuid, subDir, fileName, url,totalSize, 1, "");
				}
			}
			
		}
    	
    };


    
	public UpgradeMgr(Context context, String downloadDir) {
		this.context = context;
		this.downloadDir = downloadDir;
	}
	
	
	public void setOnDownloadListener(DownloadMgr.OnDownloadListener onDownloadListener) {
		this.onDownloadListener = onDownloadListener;
	}


	/**
	 * A call while a download is running is dropped, not queued.
	 */
	public void postTask(String fileName, String urlStr) {
		if(running) {
			return;
		}
		running = true;

		FileUtil.delSubsInFolder(this.downloadDir, "apk");
		String filePath = this.downloadDir + File.separator + fileName;
		DownloadInfo downloadInfo = new DownloadInfo(fileName, filePath, urlStr);
		startTask(downloadInfo);
    }
	
    
	
	private void startTask(DownloadInfo downloadInfo) { 
		
		DownloadHttpTool downloadTool = new DownloadHttpTool(context, mHandler, downloadInfo, false, "");
		downloadTool.setNeedProgress(true);
		
		new DownloadAsyncTask().execute(downloadTool);
	} 
    
    
    private void endTask(String fileName) { 
    	running = false;
    } 

    
    
	


    /**
     * prepare runs off the main thread and start runs in onPostExecute, so start always follows a
     * completed prepare.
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

    
}
