/*
 * Sets up Log4J and manages the files it writes. configure uses LogConfigurator with size-based
 * rolling, while configure_v2 and configure_v3 attach a LogCat appender and daily rolling file
 * appenders straight to the root logger. configure_v3 also adds separate device and play loggers
 * that write only to a history folder. Daily files are named base plus a dot plus a yyyy-MM-dd
 * date; the path helpers rebuild those names to collect existing files, and clearDaysLog deletes
 * old rolled main logs.
 */
package com.bg.ipcrenderer2;

import android.util.Log;

import de.mindpipe.android.logging.log4j.LogCatAppender;
import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Configures Log4J.
 */
public class ConfigureLog4J {

	/**
	 * Date pattern for DailyRollingFileAppender; the quoted dot is a literal separator, so a
	 * rolled main log is named rktv.log. plus yyyy-MM-dd, the same form _LOG_DATEFILE_FULL_NAME
	 * builds.
	 */
	private static final String _LOG_DATEFILE_PATTERN = "'.'yyyy-MM-dd";
	/**
	 * Plain date format used to rebuild rolled file names; it must match _LOG_DATEFILE_PATTERN
	 * without the dot, or lookups find nothing.
	 */
	private static final String _LOG_DATE_FORMAT = "yyyy-MM-dd";
	
	private static final String _LOG_NAME = "rktv";
	private static final String _LOG_SUFFIX = "log";
	private static final String _PLAY_NAME = "play";
	private static final String _DEVICE_NAME = "device";
	private static final String _LOG_DATEFILE_NAME = _LOG_NAME+"."+_LOG_SUFFIX;
	private static final String _PLAY_DATEFILE_NAME = _PLAY_NAME+"."+_LOG_SUFFIX;
	private static final String _DEVICE_DATEFILE_NAME = _DEVICE_NAME+"."+_LOG_SUFFIX;

	/**
	 * Retention window for clearDaysLog, counted from each file's last modification time.
	 */
	private static final int _KEEP_DAYS = 30;
	private static final String _TAG = "ConfigureLog4J";

	/**
	 * Configure the Log4J setup with a size-rolling file appender and a LogCat appender.
	 *
	 * @param logLevel The Logger level, if it can't be parsed the default is INFO level.</br>
	 * "WARN", "ERROR", "INFO", "DEBUG"</br>
	 *
	 * @param logDir The Logger directory.</br>
	 *
	 * @param logFileName The Logger log file name.</br>
	 *
	 */
	public static void configure(String logLevel,String logDir,String logFileName)
	{
		final LogConfigurator logConfigurator = new LogConfigurator();

		String fileName = logDir + File.separator + logFileName;
		logConfigurator.setFileName(fileName);

		// Level.toLevel falls back to INFO for null or unrecognised text, so a bad level string
		// never stops setup.
		Level lvl = Level.toLevel(logLevel,Level.INFO);
		logConfigurator.setRootLevel(lvl);
		logConfigurator.setLevel("org.apache", lvl);
		logConfigurator.setFilePattern("%d %-5p [%c{2}]-[%L] %m%n");
		logConfigurator.setLogCatPattern("%m%n");
		// Size rolling: each file holds up to 2,097,152 bytes (2 MB), with up to 10 backup files
		// kept beside the current one.
		logConfigurator.setMaxFileSize(1024 * 1024 * 2);
		logConfigurator.setMaxBackupSize(10);
		logConfigurator.setImmediateFlush(true);
		logConfigurator.setUseLogCatAppender(true);
		logConfigurator.setUseFileAppender(true);
		// Resetting clears any earlier Log4J configuration first, so calling configure again does
		// not stack appenders.
		logConfigurator.setResetConfiguration(true);
		logConfigurator.setInternalDebugging(false);

        // None of the settings above take effect until this call applies them.
        logConfigurator.configure();

	}

	/**
	 * Attaches a LogCat appender and a daily rolling rktv.log appender to the root logger. Nothing
	 * is reset first, so each extra call adds more appenders and every event is written once more.
	 */
	public static void configure_v2(String logLevel, String logDir) {

		Logger root = Logger.getRootLogger();
		Level lvl = Level.toLevel(logLevel,Level.INFO);
		String logFileName = logDir + File.separator + _LOG_DATEFILE_NAME;
		root.setLevel(lvl);
		Logger.getLogger("org.apache").setLevel(lvl);

		Layout logCatLayout = new PatternLayout("%m%n");
		LogCatAppender logCatAppender = new LogCatAppender(logCatLayout);
		root.addAppender(logCatAppender);

		try {
			Layout fileLayout = new PatternLayout("%d %-5p [%c{2}]-[%L] %m%n");
			// The constructor opens the file and throws IOException if it cannot; in that case
			// only the LogCat appender stays attached and setup continues.
			DailyRollingFileAppender dailyRollingFileAppender = new DailyRollingFileAppender(fileLayout, logFileName, _LOG_DATEFILE_PATTERN);
			dailyRollingFileAppender.setImmediateFlush(true);
			root.addAppender(dailyRollingFileAppender);
		} catch (IOException e) {
			e.printStackTrace();
		}


	}

	/**
	 * Deletes rolled main log files older than _KEEP_DAYS. Recent files, and files whose names do
	 * not start with rktv.log., are kept; the live rktv.log never matches because it lacks the
	 * trailing dot.
	 */
	public static void clearDaysLog(String logDir) {
		Date today = new Date();
		long todayTime = today.getTime();
		SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateStr = datefmt.format(today);
		Log.d(_TAG, "today:" + dateStr);

		// A null listing skips the loop, so nothing is deleted.
		File[] files = FileUtil.getAllFiles2(logDir);
		if(files!=null)for(File _file:files){
			String fileName = _file.getName();
			// The 24L forces long arithmetic, because 30 days is 2,592,000,000 ms, which exceeds
			// the int range. A rolled log last modified 31 days ago fails the age test and is
			// deleted.
			long fileModifiedTime = _file.lastModified();
			// 保留最近_KEEP_DAYS天内修改过的文件
			if(fileModifiedTime + _KEEP_DAYS * 24L * 3600 * 1000 > todayTime) {
				Log.d(_TAG, "fileName:" + _file.getName() + " in days, ignore!");
				continue;
			} else if(!fileName.startsWith(_LOG_DATEFILE_NAME +".")) {//"rktv.log."
				Log.d(_TAG, "fileName:" + fileName + " not a log, ignore!");
				continue;
			} else {
				Log.d(_TAG, "del log fileName:" + fileName);
			}
			// The path to delete is rebuilt from logDir and the file name rather than taken from
			// the File object.
			FileUtil.delFileOrFolder(logDir + File.separator + fileName);
		}

	}

	/**
	 * These wrappers bind _getLastDayPaths or _getAllLogPaths to one of the three base names.
	 */
	public static String[] getLastDayLogPaths(String dir, boolean needToday, int days, long[] dateArr) {
		return _getLastDayPaths(dir, _LOG_DATEFILE_NAME,needToday, days, dateArr);
	}

	public static String[] getLastDayDevicePaths(String dir, boolean needToday, int days, long[] dateArr) {
		return _getLastDayPaths(dir, _DEVICE_DATEFILE_NAME,needToday, days, dateArr);

	}

	public static String[] getLastDayPlayPaths(String dir, boolean needToday, int days, long[] dateArr) {
		return _getLastDayPaths(dir, _PLAY_DATEFILE_NAME,needToday, days, dateArr);

	}

	public static String[] getAllDeviceLoggerPaths(String dir) {
		return _getAllLogPaths(dir, _DEVICE_DATEFILE_NAME);
	}

	public static String[] getAllPlayLoggerPaths(String dir) {
		return _getAllLogPaths(dir, _PLAY_DATEFILE_NAME);
	}

	/**
	 * Collects existing files for the base name under dir: today's live file if needToday, one
	 * rolled file for each of the previous days, and one for each date in dateArr. With days 2 it
	 * checks name.yyyy-MM-dd for yesterday and the day before. Missing paths are skipped and
	 * duplicates merge in the set, so the array order is not defined.
	 */
	public static String[] _getLastDayPaths(String dir, String name, boolean needToday, int days, long[] dateArr) {
		HashSet<String> allLogFiles = new HashSet<>();
		Date today = new Date();
		if(needToday)_tryAddTo(allLogFiles, dir + File.separator + name);//rktv.log

		for(int i=0;i<days;i++) {
			// Steps back whole 24-hour spans from now; the formatter, in the default time zone,
			// then picks the calendar day.
			Date day = new Date(today.getTime() - (i+1) * 3600 * 1000L * 24);
			String dayStr = new SimpleDateFormat(_LOG_DATE_FORMAT).format(day);
			_tryAddTo(allLogFiles, _LOG_DATEFILE_FULL_PATH(dir, name,dayStr));
		}

		for(int i=0; dateArr!=null && i<dateArr.length; i++) {
			// Any time within a day maps to the same file because only the date part is formatted;
			// dates that repeat the previous loop are added once.
			long dateMilliseSecond = dateArr[i];
			Date day = new Date(dateMilliseSecond);
			String dayStr = new SimpleDateFormat(_LOG_DATE_FORMAT).format(day);
			_tryAddTo(allLogFiles, _LOG_DATEFILE_FULL_PATH(dir, name,dayStr));
		}

		String[] array = new String[allLogFiles.size()];
		allLogFiles.toArray(array);
		return array;

	}

	/**
	 * Returns each non-empty dated file for name, such as play.log.yyyy-MM-dd, or null when the
	 * folder listing is null. Empty matches are deleted instead of returned, and the undated live
	 * file is excluded.
	 */
	public static String[] _getAllLogPaths(String dir, String name) {
		File[] files = FileUtil.getAllFiles2(dir);
		if(files==null)return null;

		// String.matches needs the whole file name to fit, so any extra suffix after the date
		// leaves a file out.
		String regExp = name + "\\."+"\\d{4}-\\d{2}-\\d{2}";
		HashSet<String> excludes = new HashSet<>();
		excludes.add(name);

		HashSet<String> allLogFiles = new HashSet<>();
		for(File _file:files){
			if(!_file.isFile())continue;
			String _fileName = _file.getName();
			if(!_fileName.matches(regExp)||excludes.contains(_fileName))continue;
			String fullPath = dir + File.separator + _fileName;
			if(_file.length()==0) FileUtil.delFileOrFolder(fullPath);
			else _tryAddTo(allLogFiles, fullPath);
		}
		String[] array = new String[allLogFiles.size()];
		allLogFiles.toArray(array);
		return array;
	}

	private static String _LOG_DATEFILE_FULL_NAME(String name,String dayStr) {
		return name + "."+dayStr;//"rktv.log."
	}

	private static String _LOG_DATEFILE_FULL_PATH(String dir, String name, String dayStr) {
		return dir + File.separator + _LOG_DATEFILE_FULL_NAME(name, dayStr);
	}

	/**
	 * Only paths that exist on disk are added, and the contains check keeps repeats out of the
	 * set.
	 */
	private static void _tryAddTo(HashSet<String> s,String fullPath) {
		File f = new File(fullPath);
		if(!f.exists() || s.contains(fullPath))return;
		s.add(fullPath);
	}

	// rktv.log rktv.log.yyyy-MM-dd device.log device.log.yyyy-MM-dd play.log play.log.yyyy-MM-dd
	public static void configure_v3(String logLevel,String logDir,String historyDir)
	{
		// 默认日志
		Logger root = Logger.getRootLogger();
		// Root setup matches configure_v2: LogCat output plus a daily rolling rktv.log in logDir
		// at the parsed level.
		Level lvl = Level.toLevel(logLevel,Level.INFO);
		root.setLevel(lvl);
		Logger.getLogger("org.apache").setLevel(lvl);
		Layout logCatLayout = new PatternLayout("%m%n");
		LogCatAppender logCatAppender = new LogCatAppender(logCatLayout);
		root.addAppender(logCatAppender);
		try {
			Layout fileLayout = new PatternLayout("%d %-5p [%c{2}]-[%L] %m%n");
			String fileName = logDir + File.separator + _LOG_DATEFILE_NAME;
			DailyRollingFileAppender dailyRollingFileAppender = new DailyRollingFileAppender(fileLayout, fileName, _LOG_DATEFILE_PATTERN);
			dailyRollingFileAppender.setImmediateFlush(true);
			root.addAppender(dailyRollingFileAppender);
		} catch (IOException e) {
			e.printStackTrace();
		}

		//上报的设备历史日志
		Logger deviceLogger = Logger.getLogger(_DEVICE_NAME);
		// Device history is logged at INFO whatever logLevel says, into device.log in historyDir,
		// rolling daily like the main log.
		deviceLogger.setLevel(Level.INFO);
		deviceLogger.setAdditivity(false); // 不向父logger逐级上报
		try{
			Layout fileLayout = new PatternLayout("%m%n"); //这里就只需要输出文本就行了
			String fileName = historyDir + File.separator + _DEVICE_DATEFILE_NAME;
			DailyRollingFileAppender dailyRollingFileAppender = new DailyRollingFileAppender(fileLayout, fileName, _LOG_DATEFILE_PATTERN);
			dailyRollingFileAppender.setImmediateFlush(true);
			deviceLogger.addAppender(dailyRollingFileAppender);
		}catch(IOException e){
			e.printStackTrace();
		}

		//上报一次的播放历史
		Logger playLogger = Logger.getLogger(_PLAY_NAME);
		// Play history follows the same scheme as device history, writing play.log, whose rolled
		// files getAllPlayLoggerPaths and getLastDayPlayPaths read back.
		playLogger.setLevel(Level.INFO);
		playLogger.setAdditivity(false); // 不向父logger逐级上报
		try{
			Layout fileLayout = new PatternLayout("%m%n"); //这里就只需要输出文本就行了
			String fileName = historyDir + File.separator + _PLAY_DATEFILE_NAME;
			DailyRollingFileAppender dailyRollingFileAppender = new DailyRollingFileAppender(fileLayout, fileName, _LOG_DATEFILE_PATTERN);
			dailyRollingFileAppender.setImmediateFlush(true);
			playLogger.addAppender(dailyRollingFileAppender);
		}catch(IOException e){
			e.printStackTrace();
		}

	}
}
