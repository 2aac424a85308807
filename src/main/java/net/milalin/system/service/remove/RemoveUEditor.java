/*
 * Deletes expired uploads from the directory named by the ueditor_backup parameter. remove stores
 * the cut-off in a field, because the inner filter reads it while listFiles runs, then deletes
 * every file the filter accepts. The result is true whenever the host is alive and has a MilaLin,
 * even when the directory is missing.
 */
package net.milalin.system.service.remove;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Date;

import net.milalin.system.Host;
import net.milalin.system.MilaLin;
import net.milalin.util.DataUtility;
import net.milalin.util.FileUtility;

/**
 * <p>Title: RemoveUEditor</p>
 * <p>Description: 删除UEditor文件的类</p>
 *
 */
public class RemoveUEditor extends Remove {
	

	public static final String KEY_UEDITOR_BACKUP = "ueditor_backup"; // 备份目录

	private static final String KEY_PREFIX = "prefix"; // 前缀
	
	private long removeTime;
	private File ueditorDir;

	public RemoveUEditor() {
		super();
	}

	@Override
	public boolean remove(long removeTime) {
		
		Host host = getHost();
		if (host!=null&&host.isAlive()){
			MilaLin milaLin = getHost().getMilaLin();
			
			if (milaLin==null){
				return false;
			}
			
			this.removeTime = removeTime;
			
			File ueditorDir = getUEditorDir();
			if (ueditorDir != null && ueditorDir.exists() && ueditorDir.isDirectory()) {	
				File[] files = ueditorDir.listFiles(new ExceedUEditorFileFilter());
				
				if (files!=null && files.length>0){
					for (File file:files){
						if (file!=null && file.exists()){
							FileUtility.DeleteFile(file);
						}
					}
				}
				return true;
			}
			else{
				return true;
			}
		}
		else{
			return false;
		}
	}
	
	/**
	 * The directory is resolved once and cached, so later changes to ueditor_backup are not seen
	 * by this instance.
	 */
	private File getUEditorDir(){
		if (ueditorDir==null){
			String backupDir = getParameter(KEY_UEDITOR_BACKUP);
			if (backupDir!=null){
				ueditorDir = new File(backupDir);
			}
		}
		return ueditorDir;
	}
	
	/**
	 * <p>Title: ExceedUEditorFileFilter</p>
	 * <p>Description: 过期文件过滤器</p>
	 *
	 */
	private class ExceedUEditorFileFilter implements FilenameFilter {

		@Override
		public boolean accept(File dir, String name) {

			// The prefix is read for every file; without a prefix parameter, nothing is accepted.
			String prefix = getParameter(KEY_PREFIX);
			
			if (prefix!=null && name!=null && name.startsWith(prefix)){
				
				int len = name.length();
				int prelen = prefix.length();
				
				if (len == prelen+18){//18位的长度，4位年数字，2位的月数字，2位的日期数字，6的随机数字，1个点号，3个文件后缀
				
					// The date is the eight characters right after the prefix: with prefix up, a
					// name is 20 characters long and substring(2, 10) is taken.
					String time = name.substring(len-18, len-10);
					Date date = null;
					date = DataUtility.StringToDate(time,"yyyyMMdd");
					
					if (date!=null && removeTime>date.getTime()){//如果不是天数超过保留天数则不进行处理
						return true;
					}
				}
			}
			return false;
		}
	}
}
