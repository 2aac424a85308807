/*
 * Filters directory entries by the text after the last dot, compared without regard to case
 * against a list. HasSuffix is shared with FileSuffixNoFilter, so both filters agree on what a
 * suffix is.
 */
package net.milalin.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * 文件后缀过滤器：接受后缀（最后一个"."之后的部分，不区分大小写）在列表中的文件，如 {"xml"}、{"jar"}。
 * <p>子目录不接受，子目录由FileSuffixNoFilter接受，两者合起来正好是目录下的全部条目。
 */
public class FileSuffixFilter implements FilenameFilter {
	private String[] suffixes;

	/**
	 * @param suffixes 要接受的后缀，不带"."
	 */
	public FileSuffixFilter(String[] suffixes) {
		this.suffixes = suffixes;
	}

	public boolean accept(File dir, String name) {
		if (new File(dir, name).isDirectory()) {
			return false;
		}
		return HasSuffix(name, suffixes);
	}

	/**
	 * 文件名的后缀是否在列表中
	 */
	static boolean HasSuffix(String name, String[] suffixes) {
		// Only the last dot counts: "a.tar.gz" has suffix "gz", and a name with no dot never
		// matches.
		int loc = name.lastIndexOf(".");
		if (loc < 0) {
			return false;
		}
		String suffix = name.substring(loc + 1);
		for (int i = 0; i < suffixes.length; i++) {
			if (suffix.equalsIgnoreCase(suffixes[i])) {
				return true;
			}
		}
		return false;
	}
}
