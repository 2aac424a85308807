/*
 * Clears aged files under the host's home directory, skipping any directory named db. remove
 * visits only the subdirectories of the home directory and passes each to removeHomeFiles. That
 * method recursively deletes files last modified before the cut-off, then deletes directories left
 * empty, including the visited subdirectory itself. remove returns true whenever the host is
 * alive, whatever the deletions achieve.
 */
package net.milalin.system.service.remove;

import java.io.File;

import net.milalin.system.Host;

/**
 * <p>Title: RemoveHome</p>
 * <p>Description: 清理Home目录下面的文件</p>
 *
 */
public class RemoveHome extends Remove {

	public RemoveHome() {
		super();
	}

	@Override
	public boolean remove(long removeTime) {

		Host host = getHost();
		if (host!=null&&host.isAlive()){
			File homeDir = getHost().getHomeDir();
			if (homeDir.exists() && homeDir.isDirectory()) {		
				File[] subFiles = homeDir.listFiles();
				if (subFiles!=null&&subFiles.length>0){
					for (File subFile:subFiles){
						if (subFile==null||!subFile.isDirectory()){
							continue;
						}
						String subName = subFile.getName();
						if (subName==null||subName.equals("db")){
							continue;
						}
						removeHomeFiles(subFile, removeTime);				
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
	 * 清理Home目录下面的文件
	 * @param dir 文件目录
	 * @param removeTime 删除最后修改时间的界限
	 * @return true 成功，false 失败
	 */
	private boolean removeHomeFiles(File dir, long removeTime){

		if (dir!=null && dir.isDirectory()){
			
			boolean flag = true;
			
			File[] files = dir.listFiles();
			
			if (files!=null && files.length>0){
				for (File file:files){
					if (file!=null && file.exists()){
						if (file.isFile()){
							long time = file.lastModified();
							if (time>0 && time<removeTime){
								flag = file.delete();
							}
						}
						else if (file.isDirectory() && !"db".equals(file.getName())){
							flag = removeHomeFiles(file, removeTime);
						}
					}
				}
			}
			
			// flag holds only the result of the last entry handled, so the directory is deleted
			// only when that entry succeeded and nothing is left in it.
			if (flag){
				String[] list = dir.list();
				if (list==null||list.length<=0){
					return dir.delete();
				}
			}

			return flag;
		}
		return false;
	}
}
