/*
 * Runs a dump program through the parent service and then prunes old dump output in a configured
 * directory. Files and directories whose names hold the prefix and a digit timestamp older than
 * the retention period are deleted, except one expired entry that is kept. Directory, retention
 * days and prefix come from service parameters and are cached on first use. Pruning is skipped
 * when the thread was interrupted while the program ran.
 */
package net.milalin.system.service;

import java.io.File;
import java.util.Date;

import net.milalin.util.DataUtility;
import net.milalin.util.FileUtility;

public class MysqlDumpService extends RunProgramService {
	
	private static final String PARA_SAVE_DIR = "save_dir";
	private static final String PARA_SAVE_DAYS = "save_days";
	private static final String PARA_FILE_PREFIX = "file-prefix";
	
	private File saveDir;
	private long saveTime;
	private String prefix;
	
	@Override
	protected void execute() {
		super.execute();
		// monitor re-sets the interrupt flag when its wait is interrupted, and that flag is what
		// this check sees.
		if( !Thread.currentThread().isInterrupted() ) {
			cleanExceedDump();
		}
	}
	
	private void cleanExceedDump() {
		File dir = getSaveDir();
		if( dir == null || !dir.isDirectory() || !dir.exists() ) {
			return;
		}
		File[] list = dir.listFiles();
		if( list == null || list.length <= 0 ) {
			return;
		}
		long removeTime = getHost().currentTimeMillis() - getSaveTime();
		File lastFile = null;
		//检查所有文件和目录
		//删除过期的文件和目录, 只保留一个过期的文件或目录
		for( int i=list.length-1;i>=0;--i ) {
			if( list[i] == null || !list[i].exists() ) {
				continue;
			}
			String name = list[i].getName();
			if( name == null || name.isEmpty() ) {
				continue;
			}
			long time = getFileTime(name);
			if( time <= 0 ) {
				continue;
			}
			if( time < removeTime && ( list[i].isDirectory() || (list[i].isFile() && name.endsWith(".sql")) ) ) {	//有过期的文件或目录
				if( lastFile == null ) {
					lastFile = list[i];
				}
				else {
					FileUtility.DeleteFile(list[i]);
				}
			}
		}
	}
	
	private long getFileTime(String fileName) {
		if( fileName == null || !fileName.startsWith(getPrefix()) ) {
			return 0;
		}
		// After the prefix and everything from the last dot are removed, the rest must be all
		// digits; lengths 14, 8 and 12 are read as yyyyMMddHHmmss, yyyyMMdd and yyyyMMddHHmm, and
		// any other length yields 0, so the entry is skipped.
		fileName = fileName.substring(getPrefix().length());
		int loc = fileName.lastIndexOf(".");
		if( loc >= 0 ) {
			fileName = fileName.substring(0, loc);
		}
		if( !DataUtility.IsNumber(fileName) ) {
			return 0;
		}
		Date date = null;
		if( fileName.length() == 14 ) {
			date = DataUtility.StringToDate(fileName, "yyyyMMddHHmmss");
		}
		else if( fileName.length() == 8 ) {
			date = DataUtility.StringToDate(fileName, "yyyyMMdd");
		}
		else if( fileName.length() == 12 ) {
			date = DataUtility.StringToDate(fileName, "yyyyMMddHHmm");
		}
		if( date != null ) {
			return date.getTime();
		}
		return 0;
	}
	
	private long getSaveTime() {
		if( saveTime <= 0 ) {
			int day = DataUtility.StringToInt(getParameter(PARA_SAVE_DAYS));
			if( day <= 0 ) {
				day = 90;
			}
			// The 90-day default gives 90 * 86400000 = 7,776,000,000 ms; the long literal keeps
			// the product from overflowing int.
			saveTime = day * 86400000L;
		}
		return saveTime;
	}
	
	private File getSaveDir() {
		if( saveDir == null ) {
			String dir = getParameter(PARA_SAVE_DIR);
			if( dir == null || dir.isEmpty() ) {
				return null;
			}
			saveDir = new File(dir);
		}
		return saveDir;
	}
	
	private String getPrefix() {
		if( prefix == null ) {
			prefix = getParameter(PARA_FILE_PREFIX);
			if( prefix == null ) {
				prefix = "";
			}
		}
		return prefix;
	}
}
