/*
 * Stores offline channel data as plain files in two directories set by prepare: per-device channel
 * lists and default channel data in the data directory, and per-channel program and stat backups
 * keyed by channel id, revision and day in the channel directory. prepare must run first, because
 * the writers and several readers return false or an empty string until both directories exist.
 * Saving program data splits off its "__stat" object into a separate stat file and deletes that
 * channel's backups for other revisions. prepare also deletes backups whose day suffix is older
 * than today. All state is static and shared by every caller.
 */
package com.bg.ipcrenderer2;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class RKData {

	/**
	 * The channel prefix is used both for the per-device default file in the data directory and
	 * for the backup and stat files in the channel directory.
	 */
	private static String offline_channellist_filename_prefix = "channel-list";
	private static String offline_channel_filename_prefix = "channel";

	private static Logger log4android = Logger.getLogger(RKData.class);
    
	/**
	 * True only when both paths are non-empty and exist as directories; it gates the writes and
	 * most reads.
	 */
	private static boolean _ready = false;
	private static String _dataDir = "";
    private static String _channelDir = "";
    
    
	/**
	 * Each call replaces both directories and recomputes _ready, then prunes backups whose day
	 * suffix is before today; pruning runs even when _ready comes out false.
	 */
	public static void prepare(String dataDir, String channelDir) { // 离线预准备
    	_dataDir = dataDir;
    	_channelDir = channelDir;
		_ready = !_dataDir.isEmpty() && FileUtil.existDirPath(_dataDir) && !_channelDir.isEmpty() && FileUtil.existDirPath(_channelDir);
		
		log4android.info("prepare "+ (_ready? "yes" : "no"));
		
		_clearOne();
	}
	
	
	
	/**
	 * Returns false without writing when not ready or when content is empty, so an existing list
	 * is not overwritten with nothing.
	 */
	public static boolean save_device_channel_list(String deviceId, String content) {
		boolean ok = false;
		if(_ready && !content.isEmpty()) {
			String filePath = _formatDeviceChannelListFilePath(deviceId);
			ok = FileUtil.writeContentToFile(filePath, content);
			log4android.info("save_device_channel_list "+ deviceId +(ok?"ok":"err"));
		}
		return ok;
	}
	
	/**
	 * Not gated by _ready, so before prepare the path is built on an empty data directory; a
	 * missing file gives an empty string.
	 */
	public static String load_device_channel_list(String deviceId) {
		String filePath = _formatDeviceChannelListFilePath(deviceId);
		if(!FileUtil.existPath(filePath)) {
			return "";
		}
		return FileUtil.ReadContentFromFile(filePath);
	}
	

	/**
	 * Copies one exact backup (channel, revision, day) over the device's default channel data,
	 * which load_channel_data_by_default and the channelId 0 path of load_channel_data then
	 * return. A missing or empty backup leaves the default untouched and returns false.
	 */
	public static boolean try_update_device_channel_default(String deviceId, long channelId, String revision, String day) {
		boolean ok = false;
		if(_ready) {
			String filePath = _formatChannelBackupFilePath(channelId, revision, day); // 独有的
			if(!FileUtil.existPath(filePath)) {
				log4android.info("ignore "+ deviceId +" update "+ filePath +" not exist");
			}
			else {
				String content = FileUtil.ReadContentFromFile(filePath);
				if(!content.isEmpty()) {
					String defaultFilePath = _formatDeviceChannelDataFilePath(deviceId); // 默认的
					ok = FileUtil.writeContentToFile(defaultFilePath, content);
					log4android.info("try_update_device_channel_default  "+ deviceId +(ok?"ok":"err"));
				}
			}
		}
		return ok;
	}	
	
	
	/**
	 * Gives three string states: empty when not ready, "yes" only when both the data and the stat
	 * backup exist, "no" otherwise.
	 */
	public static String exist_channel_data(long channelId, String revision, String day) {
		String result = "";
		if(!_ready) {
			result = "";
		}
		else {
			String filePath = _formatChannelBackupFilePath(channelId, revision, day);
			boolean exist = FileUtil.existPath(filePath);
			
			String filePathStat = _formatChannelStatFilePath(channelId, revision, day);
			boolean existStat = FileUtil.existPath(filePathStat);
			
			boolean allExist = exist && existStat;
			
			result = (allExist)? "yes" : "no";
		}
		return result;
	}


	/**
	 * Rejects input without a "__stat" object. The stat object goes to the stat file and the rest
	 * goes to the data file. programInfo itself is changed in place, with "__stat" left as an
	 * empty string.
	 */
	public static boolean save_channel_data(long channelId, String revision, String day, JSONObject programInfo) {
		boolean allOK = false;
		if(!_ready) {
			allOK = false;
		}
		else {
			if(programInfo == null) {
				allOK = false;
			}
			else {
				JSONObject stat = programInfo.optJSONObject("__stat");
				if(stat == null) {
					allOK = false;
				}
				else {
					
					try {
						// stat was already read into its own variable, so blanking the key keeps
						// it out of the data file without losing it.
						programInfo.put("__stat", "");
					} catch (Exception e) {
						e.printStackTrace();
						return false;
					}
					
					String content = programInfo.toString();
					String statContent = stat.toString();
					if(content.isEmpty() || statContent.isEmpty()) {
						allOK = false;
					}
					else {
						
						String filePath = _formatChannelBackupFilePath(channelId, revision, day);
						// Both writes are attempted even if the first fails.
						boolean ok = FileUtil.writeContentToFile(filePath, content);
					
						String filePathStat = _formatChannelStatFilePath(channelId, revision, day);
						boolean ok2 = FileUtil.writeContentToFile(filePathStat, statContent);
						
						// clear other versions of the 'channelId'
						_clearBackupOutofDate(channelId, revision);
						
						// The cleanup above runs even when a write failed; allOK reports only the
						// two writes.
						allOK = ok && ok2;
						log4android.info("save_channel_data  "+ channelId +"-"+revision +"-"+day+ ": " + (allOK? "ok" : "err"));
					}
				}
			}
		}
		
		return allOK;

	}
	
	/**
	 * A channelId of 0 or an empty revision falls back to the device's default file; otherwise
	 * only the exact backup is read, and it is empty when absent.
	 */
	public static String load_channel_data(String deviceId, long channelId, String revision, String day) {
		String result = "";
		if(!_ready) {
			result = "";
		}
		else {
			if(channelId == 0 || revision.isEmpty()) {
				result = load_channel_data_by_default(deviceId);
			}
			else {
				String filePath = _formatChannelBackupFilePath(channelId, revision, day);
				if(!FileUtil.existPath(filePath)) {
					result = "";
				}
				else {
					result = FileUtil.ReadContentFromFile(filePath);
				}
			}
		}
		return result;
	}	
	
	
	/**
	 * Unlike load_channel_data, this does not check _ready.
	 */
	public static String load_channel_data_by_default(String deviceId) {
		String defaultFilePath = _formatDeviceChannelDataFilePath(deviceId);
		if(!FileUtil.existPath(defaultFilePath)) {
			return "";
		}
		return FileUtil.ReadContentFromFile(defaultFilePath);
	}
	
	
	
	/**
	 * There is no default fallback here: channelId 0 or an empty revision gives an empty string.
	 */
	public static String load_channel_stat_data(long channelId, String revision, String day) {
		String result = "";
		if(!_ready) {
			result = "";
		}
		else {
			if(channelId == 0 || revision.isEmpty()) {
				result = "";
			}
			else {
				String filePath = _formatChannelStatFilePath(channelId, revision, day);
				if(!FileUtil.existPath(filePath)) {
					result = "";
				}
				else {
					result = FileUtil.ReadContentFromFile(filePath);
				}
			}
		}
		return result;
	}	
	
	
	/**
	 * Overwrites the stat file whether or not the matching data backup exists; empty content
	 * writes nothing and returns false.
	 */
	public static boolean update_channel_stat_data(long channelId, String revision, String day, String content) {
		boolean ok = false;
		if(_ready) {
			if(!content.isEmpty()) {	
				String filePath = _formatChannelStatFilePath(channelId, revision, day); // 有内容的情况下才能写入
				
				ok = FileUtil.writeContentToFile(filePath, content);
				log4android.info("update_channel_stat_data  "+ channelId +"-"+revision +"-"+day+ ": " + (ok? "ok" : "err"));
			}
		}
		return ok;
	}	
	
	
	
	// delete channel files whose trailing date is before today
	private static void _clearOne() {
		// Today as a yyyyMMdd number, so a file's day suffix can be compared as a plain integer.
		String _today = (new SimpleDateFormat("yyyyMMdd")).format(new Date());
        long todayInt = Long.parseLong(_today);
        
		ArrayList<String> all = FileUtil.getAllFiles(_channelDir);
		for(int i = 0; i < all.size(); ++i) {
			String fileName = all.get(i);
			
            // Names that start with "channel-list" do not match, because the character after
            // "channel" is '-' and not '.'.
            if (fileName.startsWith(offline_channel_filename_prefix +".")) {
            	String filePath = _channelDir + File.separator + fileName;
            	// The text after the last dot is the day for both "channel.<id>.<rev>.data.<day>"
            	// and ".stat.<day>" names. A non-numeric suffix throws, is logged, and leaves the
            	// file in place, and a suffix of 0 is kept.
            	int dotIndex = filePath.lastIndexOf(".");
            	if(dotIndex >= 0) {
            		String dateStr = filePath.substring(dotIndex+1);
            		try {
						long dateInt = Long.parseLong(dateStr);
						if(dateInt != 0 && dateInt < todayInt) {
							FileUtil.delFileOrFolder(filePath);
							log4android.info("_clearOnce["+fileName+"] ok");
						}
					} catch (Exception e) {
						e.printStackTrace();
						log4android.error("_clearOnce["+fileName+"] failed");
					}
            		
            	}
            }
			
		}
	}

	/**
	 * Deletes every file of this channel with another revision, across all days and both kinds.
	 * Example: channelId 7, revision r2 deletes channel.7.r1.data.<day> but keeps
	 * channel.7.r2.stat.<day>. The dot after the id stops 7 from matching 70.
	 */
	private static void _clearBackupOutofDate(long channelId, String revision) {
		if(_ready) {
			ArrayList<String> all = FileUtil.getAllFiles(_channelDir);
			for(int i = 0; i < all.size(); ++i) {
				String fileName = all.get(i);
				
	            if (fileName.startsWith(offline_channel_filename_prefix +"."+ channelId +".")
	            	&& !fileName.startsWith(offline_channel_filename_prefix +"."+ channelId +"."+ revision +".") ) {
	            	
	            	String filePath = _channelDir + File.separator + fileName;
	            	 
					try {
						FileUtil.delFileOrFolder(filePath);
						log4android.info("_clearBackupOutofDate["+fileName+"] ok");
					} catch (Exception e) {
						e.printStackTrace();
						log4android.error("_clearBackupOutofDate["+fileName+"] failed");
					}
	                        
	            }
			}
		}
	}
	
    
	private static String _formatDeviceChannelListFilePath(String deviceId) {
    	return _dataDir + File.separator + offline_channellist_filename_prefix +"."+ deviceId +".data";
    }
	private static String _formatDeviceChannelDataFilePath(String deviceId) {
    	return _dataDir + File.separator + offline_channel_filename_prefix +"."+ deviceId +".data";
    }
	
	/**
	 * The day goes last so _clearOne can read it after the final dot.
	 */
	private static String _formatChannelBackupFilePath(long channelId, String revision, String day) {
    	return _channelDir + File.separator + offline_channel_filename_prefix +"."+ channelId +"."+ revision +".data"+"."+day;
    }
	
	private static String _formatChannelStatFilePath(long channelId, String revision, String day) {
    	return _channelDir + File.separator + offline_channel_filename_prefix +"."+ channelId +"."+ revision +".stat"+"."+day;
    }
	
}
