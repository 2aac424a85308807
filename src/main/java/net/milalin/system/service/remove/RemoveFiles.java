/*
 * Deletes aged files from directories described by parameter sets whose names come from a
 * comma-separated list. For each set, remove reads its directory and type, then walks every
 * combination of prefix, suffix and time format and hands it to removeTime, which judges files by
 * last-modified time, or to removeName, which parses a timestamp embedded in the file name. A
 * positive save-days value replaces the caller's cut-off with one counted back from the host
 * clock. Problems with one set are reported through the host's foreground messages, and the loop
 * moves on to the next set.
 */
package net.milalin.system.service.remove;

import java.io.File;
import java.util.Date;

import net.milalin.system.Host;
import net.milalin.system.MilaLin;
import net.milalin.util.DataUtility;
import net.milalin.util.FileUtility;

/**
 * <p>Title: RemoveFiles</p>
 * <p>Description: 删除系统中文件的类</p>
 *
 */
public class RemoveFiles extends Remove {
	
	/**
	 * Each name N in this list is combined with the prefix and suffixes below to form keys such as
	 * remove_file_N_dir and remove_file_N_type.
	 */
	private static final String KEY_REMOVE_FILE_NAME = "remove_file_name"; // 删除文件类型关键字

	/**
	 * These are the values accepted for remove_file_N_type; any other positive number reaches the
	 * error-message branches.
	 */
	private static final int TYPE_MODIFY = 1; // 根据文件修改时间进行删除的类型						
	private static final int TYPE_FILENAME = 2; // 根据文件名进行删除的类型
	
	private static final String KEY_REMOVE_FILE = "remove_file_";	// 删除文件类型的前缀
	private static final String KEY_DIR = "_dir"; // 删除文件目录的后缀
	private static final String KEY_TYPE = "_type"; // 删除文件类型的后缀
	private static final String KEY_PREFIX = "_prefix"; // 文件前缀的后缀
	private static final String KEY_TIME = "_time"; // 文件时间格式的后缀
	private static final String KEY_SUFFIX = "_suffix"; // 文件后缀的后缀
	private static final String KEY_SAVE_DAYS = "_save_days"; // 文件保留天数的后缀

	@Override
	public boolean remove(long removeTime) {
		Host host = getHost();
		if (host!=null&&host.isAlive()){
			MilaLin milaLin = getHost().getMilaLin();
			
			if (milaLin==null){
				return false;
			}
			
			// A missing or empty list ends the run with false. Once the list has entries, the
			// method returns true whatever happens to each set, because the helpers' results are
			// not checked.
			String[] removeFileNames = DataUtility.StringToArray(getParameter(KEY_REMOVE_FILE_NAME), ",");  
			
			if (removeFileNames!=null && removeFileNames.length>0){
				for(String removeName:removeFileNames){
					String dirName = getParameter(KEY_REMOVE_FILE + removeName + KEY_DIR);
					int type = DataUtility.StringToInt(getParameter(KEY_REMOVE_FILE + removeName + KEY_TYPE));
					// A set needs a non-empty directory and a positive type; otherwise it is
					// reported and skipped.
					if (dirName==null||dirName.isEmpty()||type<=0){
						getHost().foregroundMessage(getHost().getLocaleString("message.error.paramIsNull") + "[" + KEY_REMOVE_FILE + removeName + KEY_DIR + ", " + KEY_REMOVE_FILE + removeName + KEY_TYPE + "]");
						continue;
					}
					File dir = new File(dirName);
				
					if (!dir.exists()||!dir.isDirectory()){
						getHost().foregroundMessage(getHost().getLocaleString("message.file.directory.noexist") + "[" + dir + "]");
						continue;
					}
					
					
					String[] prefixs = DataUtility.StringToArray(getParameter(KEY_REMOVE_FILE + removeName + KEY_PREFIX), ",");  
					
					if (prefixs!=null && prefixs.length>0){
						for (String prefix:prefixs){
							
							// Suffixes are read again for each prefix, so a missing suffix list
							// produces one message per prefix.
							String[] suffixs = DataUtility.StringToArray(getParameter(KEY_REMOVE_FILE + removeName + KEY_SUFFIX), ",");  
							
							if (suffixs!=null && suffixs.length>0){
								for (String suffix:suffixs){
									
									String[] formats = DataUtility.StringToArray(getParameter(KEY_REMOVE_FILE + removeName + KEY_TIME), ",");  
									
									if (formats!=null&&formats.length>0){
										for (String format:formats){
		
											int saveDays = DataUtility.StringToInt(getParameter(KEY_REMOVE_FILE + removeName + KEY_SAVE_DAYS));
											
											if (saveDays>0){
												// The long literal keeps the product in long
												// arithmetic: for 7 days the cut-off is 7 ×
												// 86,400,000 = 604,800,000 ms before the host's
												// current time.
												long beginTime = getHost().currentTimeMillis() - saveDays*(24*60*60*1000L);
												
												// A non-positive cut-off, which needs a very large
												// day count, skips this combination instead of
												// falling back to removeTime.
												if (beginTime>0){
													if (type==TYPE_MODIFY){	
														removeTime(dir, prefix, suffix, beginTime, format);
													}
													else if (type==TYPE_FILENAME) {
														removeName(dir, prefix, suffix, beginTime, format);
													}
													else{
														getHost().foregroundMessage(getHost().getLocaleString("message.service.removeLogs.error.type") + "[" + KEY_REMOVE_FILE + removeName + KEY_TYPE + "]");
													}
												}
											}
											else{
												// Without a positive save-days value, the cut-off
												// passed in by the caller is used.
												if (type==TYPE_MODIFY){
													removeTime(dir, prefix, suffix, removeTime, format);
												}
												else if (type==TYPE_FILENAME) {
													removeName(dir, prefix, suffix, removeTime, format);
												}
												else{
													getHost().foregroundMessage(getHost().getLocaleString("message.service.removeLogs.error.type") + "[" + KEY_REMOVE_FILE + removeName + KEY_TYPE + "]");
												}
											}
										}
									}
									else{
										getHost().foregroundMessage(getHost().getLocaleString("message.error.paramIsNull") + "[" + KEY_REMOVE_FILE + removeName + KEY_TIME + "]");
									}
								}
							}
							else{
								getHost().foregroundMessage(getHost().getLocaleString("message.error.paramIsNull") + "[" + KEY_REMOVE_FILE + removeName + KEY_SUFFIX + "]");
								continue;
							}
						}
					}
					else{
						getHost().foregroundMessage(getHost().getLocaleString("message.error.paramIsNull") + "[" + KEY_REMOVE_FILE + removeName + KEY_PREFIX + "]");
						continue;
					}			
				}
				return true;
			}
			else{
				getHost().foregroundMessage(getHost().getLocaleString("message.error.paramIsNull") + "[" + KEY_REMOVE_FILE_NAME + "]");
				return false;
			}
		}
		else{
			return false;
		}
	}
	
	/**
	 * 根据时间删除文件
	 * @param dir File 需要删除的目录
	 * @param prefix String 文件名字前缀
	 * @param suffix String 文件名字后缀
	 * @param time long 文件删除最后修改时间 
	 * @param format String 时间格式
	 * @return boolean 成功 true 失败 false
	 */
	private boolean removeTime(File dir, String prefix, String suffix, long time, String format){
		// flag is overwritten by each deletion, so it reports the last attempt, or true when
		// nothing was deleted.
		boolean flag = true;
		
		File[] files = dir.listFiles();
		if (files!=null&&files.length>0){
			for(File file:files){
				if (file==null||!file.exists()){
					continue;
				}
				String name = file.getName();
				if (name==null||prefix==null||suffix==null||format==null){
					continue;
				}
				int nlen = name.length();
				int plen = prefix.length();
				int slen = suffix.length();
				int flen = format.length();
				
				// A candidate must be a regular file named as prefix, then time text as long as
				// the format pattern, then one separator character, then suffix: prefix a_, an
				// 8-character format and suffix log need a 14-character name.
				if (file.isFile() && nlen==(plen + flen + slen + 1) && name.startsWith(prefix) && name.endsWith(suffix)){

					long modifyTime = file.lastModified();
					// A zero modified time, which File.lastModified returns when it cannot read
					// the time, is never treated as old.
					if (modifyTime>0 && modifyTime<time){
						flag = FileUtility.DeleteFile(file);
					}
				}
			}
		}
		return flag;
	}
	
	/**
	 * 根据文件名字中包含的文件名字判断是否删除
	 * @param dir File 需要删除的目录
	 * @param prefix String 文件名字前缀
	 * @param suffix String 文件名字后缀
	 * @param time long 文件删除最后修改时间 
	 * @param format String 时间格式
	 * @return boolean 成功 true 失败 false
	 */
	private boolean removeName(File dir, String prefix, String suffix, long time, String format){
		boolean flag = true;
		
		File[] files = dir.listFiles();
		if (files!=null&&files.length>0){
			for(File file:files){
				if (file==null||!file.exists()){
					continue;
				}
				String name = file.getName();
				if (name==null||prefix==null||suffix==null||format==null){
					continue;
				}
				int nlen = name.length();
				int plen = prefix.length();
				int slen = suffix.length();
				int flen = format.length();
				
				if (file.isFile() && nlen==(plen + flen + slen + 1) && name.startsWith(prefix) && name.endsWith(suffix)){

					// Cuts the time text out from the end: for the 14-character example,
					// substring(14-12, 14-4) gives characters 2 to 9, just before the separator
					// and suffix.
					String time1 = name.substring(nlen-(flen+slen+1), nlen-(slen+1));
					Date date = null;
					date = DataUtility.StringToDate(time1, format);
					// A file whose time text does not parse is kept; otherwise it is deleted when
					// its parsed time is before the cut-off.
					if (date!=null && time > date.getTime()){
						flag = FileUtility.DeleteFile(file);
					}
				}
			}
		}
		return flag;
	}
}
