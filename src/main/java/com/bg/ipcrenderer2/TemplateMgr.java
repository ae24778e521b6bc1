/*
 * Loads packaged templates in the background. postTask accepts one task per script id. An
 * AsyncTask extracts the package next to itself into "<absPath>.temp" when that directory is
 * absent, and builds a Bundle for either an index.html page or a config.json plus script template.
 * Start and end reach the listener through a Handler. Failures are recorded on the TemplateInfo as
 * code 1 with a message instead of being thrown, so loadEnd fires for them too.
 */
package com.bg.ipcrenderer2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

public class TemplateMgr  {

	private static String TAG = "templateMgr";
	private String downloadDir;
	private Context context;
	/**
	 * Script ids with a load in flight; added in postTask and removed only when the end message is
	 * handled.
	 */
	private HashSet<String> mTasks = new HashSet<String>();
	private TemplateMgr.OnLoadListener onLoadListener = null;    	
	
	
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
    	
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			int what = msg.what;
			TemplateInfo tempInfo = (TemplateInfo)msg.obj;
			
			if(what == 0) { // start
				if(onLoadListener != null) {
					onLoadListener.loadStart(tempInfo);
				}	
			}
			else if(what == 2) { // end ok
				// The id is freed before loadEnd, so the listener can post the same script again
				// from inside the callback.
				endTask(tempInfo);
				if(onLoadListener != null) {
					onLoadListener.loadEnd(tempInfo);
				}
			}
			
		}
    	
    };


    
	public TemplateMgr(Context context, String downloadDir) {
		this.context = context;
		this.downloadDir = downloadDir;
	}
	
	
	public void setOnLoadListener(TemplateMgr.OnLoadListener onLoadListener) {
		this.onLoadListener = onLoadListener;
	}


	/**
	 * A call whose script id is still loading is dropped silently, along with its _cbid and
	 * useCache.
	 */
	public void postTask(String script_id, int content_id, String absPath, boolean useCache, String _cbid) {

    	do {
    		if(mTasks.contains(script_id)) {
    			break;
    		}
    		
    		mTasks.add(script_id);
    		
			TemplateInfo tempInfo = new TemplateInfo(script_id, content_id, absPath, useCache);
			tempInfo.setCbid(_cbid);
			
    		startTask(tempInfo);
    		
    	}while(false);
    	
    }
  
    
	
	private void startTask(TemplateInfo tempInfo) { 
		new LoadAsyncTask().execute(tempInfo);
	} 
    
    
    private void endTask(TemplateInfo tempInfo) { 
    	mTasks.remove(tempInfo.getScriptId());
    	
    } 

    
    
	
    
    /**
     * Returns true when the directory yielded a template or a definite error. It returns false
     * only when neither index.html nor config.json exists, which lets _doLoadTemplate try a
     * subdirectory. index.html is checked first and wins over config.json.
     */
    private boolean _try_load_template_from_dir(TemplateInfo tempInfo, String absPath, String absRootDir, String absDir) {
    	
		String script_id = tempInfo.getScriptId();
		int content_id = tempInfo.getContentId();

		
    	boolean result = false;
    	do {
    		
    		String htmlPath = absDir + File.separator +"index.html";
        	if(FileUtil.existPath(htmlPath)) {
        		result = true;
        		
        		
				try {
					Bundle tempData = new Bundle();
					tempData.putString("temp_type", "html");
					tempData.putString("script_id", script_id);
					tempData.putInt("content_id", content_id);
					tempData.putString("html_path", "//"+ htmlPath);
					
					tempInfo.setTempData(tempData);
				} catch (Exception e) {
					e.printStackTrace();
					tempInfo.setError(1, "set html bundle err");
				}		
				
        		break;
        	}
    		
    		String configPath = absDir + File.separator +"config.json";
        	if(!FileUtil.existPath(configPath)) {
        		break;
        	}

    		String configContent = FileUtil.ReadContentFromFile(configPath);
    		// An empty config still counts as handled, so no subdirectory is tried.
    		if("".equals(configContent)) {
    			tempInfo.setError(1, "no config content");
    			result = true;
    			break;
    		}

    		String jsName;
    		String loadver;
    		try {
				JSONObject configObj = new JSONObject(configContent);
				// "name" is required and throws when absent, which is reported as a parse error;
				// "loadver" defaults to empty.
				jsName = configObj.getString("name");
				loadver = configObj.optString("loadver", ""); // v2
			} catch (Exception e) {
				e.printStackTrace();
				tempInfo.setError(1, "parse json err");
				result = true;
				break;
			}
    		
    		String jsPath = absDir + File.separator +jsName + ".js";
    		String jsDataBase64 = "";
    		
    		// Only non-v2 templates have the script read and inlined. For v2, jsDataBase64 stays
    		// empty and jsPath is passed alongside it.
    		if(!loadver.equals("v2")) {
	        	byte[] buf = FileUtil.ReadBytesFromFile(jsPath);
	        	if(buf == null) {
	        		tempInfo.setError(1, "read buf null");
	        		result = true;
	        		break;
	        	}
	        	
	        	// NO_WRAP keeps the encoded script free of line breaks.
	        	jsDataBase64 = Base64.encodeToString(buf, Base64.NO_WRAP);
    		}
    		
    		try {
				Bundle tempData = new Bundle();
				tempData.putString("script_id", script_id);
				tempData.putInt("content_id", content_id);
				tempData.putString("conf", configContent);
				tempData.putString("tempDir", "//"+ absDir);
				// The assets directory is a sibling of the package file, "<absPath>.assets", not
				// part of the extracted tree.
				tempData.putString("assetsDir", "//"+ absPath +".assets");
				
				tempData.putString("jsDataBase64", jsDataBase64);
				tempData.putString("jsPath", "//"+ jsPath);
				
				tempData.putString("loadver", loadver);
				
				tempInfo.setTempData(tempData);
			} catch (Exception e) {
				e.printStackTrace();
				tempInfo.setError(1, "set temp bundle err");
			}
    		result = true;

    		
    	}while(false);
    	
    	return result;
    	
    }
    
    
	/**
	 * An existing "<absPath>.temp" directory is reused without looking at the zip, so the package
	 * is extracted only when that directory is absent.
	 */
	private void _doLoadTemplate(TemplateInfo tempInfo) {
		
		String absPath = tempInfo.getAbsPath();
		
		do {

    		String absRootDir = absPath +".temp";
    		
			File zipF = new File(absPath);
			File tempF = new File(absRootDir);
	    	
	    	if(!tempF.exists()) {
	    		if(!zipF.exists()) {
		    		tempInfo.setError(1, "file not exists");
		    		break;
	    		}
				try {
					FileUtil.UnZipFolder(absPath, absRootDir);
				} catch (Exception e) {
					e.printStackTrace();
					// A partial extraction is removed, so the next load unzips again.
					FileUtil.delFileOrFolder(absRootDir);
		    		tempInfo.setError(1, "UnZipFolder err");
					break;
				}
	    	}
			
			
    		boolean handled = _try_load_template_from_dir(tempInfo, absPath, absRootDir, absRootDir);
			if(!handled) {
				// fall back to the first sub directory
				ArrayList<String> all = FileUtil.getAllDirs(absRootDir);
				if(all == null || all.size() <= 0) {
					tempInfo.setError(1, "no sub dir");
				}
				else {
					String absTempDataDir = absRootDir + File.separator + all.get(0);
					if(!_try_load_template_from_dir(tempInfo, absPath, absRootDir, absTempDataDir)) {
						tempInfo.setError(1, "no template in sub dir");
					}
				}
			}	
			
				
		}while(false);

	}
	
    private void _postStart(TemplateInfo tempInfo) {
		Message message = Message.obtain();
		message.what = 0;
		message.obj = tempInfo;
		mHandler.sendMessage(message);
    }
    
    private void _postEnd(TemplateInfo tempInfo) {
		Message message = Message.obtain();
		message.what = 2;
		message.obj = tempInfo;
		mHandler.sendMessage(message);
    }
	
	
    /**
     * doInBackground posts start before doing the work, and onPostExecute posts end afterwards, so
     * loadStart is queued before loadEnd for the same task.
     */
    private class LoadAsyncTask extends AsyncTask<TemplateInfo, Void, Void> {
		
    	TemplateInfo tempInfo;

		@Override
		protected Void doInBackground(TemplateInfo... params) {
			tempInfo = params[0];
			// Unzipping and reading run here, off the main thread.
			_postStart(tempInfo);
			_doLoadTemplate(tempInfo);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			_postEnd(tempInfo);
		}
	} 

    
    public interface OnLoadListener {
    	public void loadStart(TemplateMgr.TemplateInfo tempInfo);
    	public void loadEnd(TemplateMgr.TemplateInfo tempInfo);
    }
    
    
	/**
	 * A non-static inner class, so each instance belongs to a TemplateMgr. code 0 means success.
	 * setError clears tempData and setTempData resets code to 0, so whichever is called last
	 * decides the outcome.
	 */
	public class TemplateInfo {
		
		String script_id;
		int content_id;
		String absPath;
		boolean useCache;
		String _cbid;
		
		int code;
		String msg;
		
		Bundle tempData;
		
		public TemplateInfo(String script_id, int content_id, String absPath, boolean useCache) {
			this.script_id = script_id;
			this.content_id = content_id;
			this.absPath = absPath;
			this.useCache = useCache;
			
			this._cbid = "";
			
			this.code = 0;// 默认成功
			this.msg = "";
			this.tempData = null;
		}
		
		public String getAbsPath() {
			return this.absPath;
		}
		
		
		public String getScriptId() {
			return this.script_id;
		}

		public int getContentId() {
			return this.content_id;
		}

		
		public boolean getUseCache() {
			return this.useCache;
		}

		public void setCbid(String cbid) {
			this._cbid = cbid;
		}
		
		public String getCbid() { 
			return this._cbid;
		}
		
		
		public void setError(int code, String msg) {
			this.code = code;
			this.msg = msg;
			this.tempData = null;
		}
		
		public int getCode() {
			return this.code;
		}
		
		public String getMsg() {
			return this.msg;
		}
		
		
		public void setTempData(Bundle tempData) {
			this.code = 0;
			this.tempData = tempData;
		}
		
		public Bundle getTempData() {
			return this.tempData;
		}
		
	}  	
    
    
}
