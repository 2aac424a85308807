/*
 * Deletes aged icon files under the host's icon directory. For each folder there, remove builds a
 * name prefix from FileUtility.GetFilePrefix of the folder plus a dot and passes it to
 * removeIconFiles. That method looks one level further down, deletes files in each inner folder
 * whose names start with the prefix and whose last-modified time is before the cut-off, and then
 * deletes inner folders left empty. Files lying directly in a top-level folder, and the top-level
 * folders themselves, are never deleted.
 */
package net.milalin.system.service.remove;

import java.io.File;

import net.milalin.system.Host;
import net.milalin.util.FileUtility;

/**
 * <p>Title: RemoveIcon</p>
 * <p>Description: 删除过期的图标</p>
 *
 */
public class RemoveIcon extends Remove {
	
	public RemoveIcon() {
		super();
	}

	@Override
	public boolean remove(long removeTime) {
		Host host = getHost();
		if (host!=null&&host.isAlive()){
			File iconDir = getHost().getIconDir();
			if (iconDir.exists() && iconDir.isDirectory()) {	
				File[] iconDirs = iconDir.listFiles();
				
				if (iconDirs!=null && iconDirs.length>0){
					for (File file:iconDirs){
						
						if (file!=null&&file.isDirectory()){
							
							removeIconFiles(file, FileUtility.GetFilePrefix(file)+".", removeTime);
						}
					}
				}
			}
		}
		else{
			return false;
		}
		return true;
	}

	/**
	 * 清理图片文件夹中过期的图标
	 * @param dir 图片文件夹
	 * @param iconName 图标文件名前缀
	 * @param removeTime 删除图标最后修改时间的界限
	 * @return true 成功，false 失败
	 */
	private boolean removeIconFiles(File dir, String iconName, long removeTime){

		if (dir!=null && dir.isDirectory()){
			
			boolean flag = true;
			
			File[] files = dir.listFiles();
			
			if (files!=null && files.length>0){
				for (File file:files){
					if (file!=null&&file.isDirectory() && file.exists()){
						boolean dirFlag = true;
						File[] subFiles = file.listFiles();
						if (subFiles!=null && subFiles.length>0){
							for (File subFile:subFiles){
								if (subFile!=null && subFile.isFile() && subFile.exists()){
									String name = subFile.getName();
									if (name!=null&&name.startsWith(iconName)){
										long time = subFile.lastModified();
										if (time>0 && time<removeTime){
											dirFlag = subFile.delete();
										}
									}
								}
							}
						}
						if (dirFlag){
							String[] list = file.list();
							if (list==null||list.length<=0){
								dirFlag = file.delete();
							}
						}
						// dirFlag keeps only the last deletion in its folder, but flag combines
						// all folders, so any failure makes the result false.
						flag = flag && dirFlag;
					}
				}
			}
			return flag;
		}
		return false;
	}
}
