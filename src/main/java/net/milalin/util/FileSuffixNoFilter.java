/*
 * Inverts FileSuffixFilter for files through the shared HasSuffix, but accepts every directory, so
 * a listing keeps subfolders along with files of other suffixes.
 */
package net.milalin.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * 文件后缀反向过滤器：接受后缀不在列表中的文件以及全部子目录（FileSuffixFilter的补集）。
 */
public class FileSuffixNoFilter implements FilenameFilter {
	private String[] suffixes;

	/**
	 * @param suffixes 要排除的后缀，不带"."
	 */
	public FileSuffixNoFilter(String[] suffixes) {
		this.suffixes = suffixes;
	}

	public boolean accept(File dir, String name) {
		if (new File(dir, name).isDirectory()) {
			return true;
		}
		return !FileSuffixFilter.HasSuffix(name, suffixes);
	}
}
