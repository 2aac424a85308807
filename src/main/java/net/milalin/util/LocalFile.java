/*
 * Wraps a file or directory and packs it into a zip archive. zipFile(boolean) names the archive by
 * replacing the extension with ".zip". zipFile(String,boolean) writes a fresh archive through
 * zipStream and the org.apache.tools.zip ZipOutputStream when the archive is missing or override
 * is set. Otherwise it syncs the existing archive: zipUpdate compares entry times read through
 * org.apache.tools.zip ZipFile and re-adds newer items with zip4j, and zipRemove drops entries
 * whose file no longer exists. The counts returned add up the files written, re-added or removed.
 */
package net.milalin.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

public class LocalFile 
{
	/**
	 * Replaces the file's extension to name its attachment directory.
	 */
	public final static String ATTACHFILES_SUFFIX = "files";
	File file;
	public LocalFile(File file)
	{
		this.setFile(file);
	}
	public File getFile() {
		return file;
	}
	public void setFile(File file) {
		this.file = file;
	}
	/**
	 * Returns the directory only when both the file and the derived directory exist, e.g.
	 * "report.html" maps to "report.files". Otherwise it returns null.
	 */
	public File getAttachDirectory()
	{
		File dirfile = null;
		if(this.file == null || !this.file.exists() || !this.file.isFile()) return dirfile;
		String path = replaceSuffix(this.file.getPath(), ATTACHFILES_SUFFIX);
		dirfile = new File(path);
		if(!dirfile.exists() || !dirfile.isDirectory()) dirfile = null;
		return dirfile;
	}
	/**
	 * Replaces the text after the last dot, so "a.b.txt" with "zip" gives "a.b.zip". A name with
	 * no dot gets ".suffix" appended.
	 */
	public String replaceSuffix(String fname,String suffix)
	{
		String newname = null;
		if(fname == null || suffix == null) return newname;
		int loc = fname.lastIndexOf(".");
		if(loc < 0) newname = new StringBuilder(fname).append(".").append(suffix).toString();
		else newname = new StringBuilder(fname.substring(0,loc + 1)).append(suffix).toString();
		return newname;
	}
	public int zipFile(boolean override)
	{
		int count = 0;
		if(this.file == null) return count;
		String path = this.file.getAbsolutePath();
		int loc = path.lastIndexOf(".");
		// The extension is stripped only when the last dot comes after the last separator. So
		// "/d/a.txt" gives "/d/a.zip", while "/d/v1.2/notes" gives "/d/v1.2/notes.zip".
		if(loc > path.lastIndexOf(File.separator)) path = path.substring(0, loc);
		String zipname = new StringBuilder(path).append(".zip").toString();
		return zipFile(zipname,override);
	}
	public int zipFile(String zipname,boolean override)
	{
		int count = 0;
		if(this.file == null || !this.file.canRead() || zipname == null) return count;
		File zipFile = new File(zipname);
		// A missing archive, or override, rebuilds the archive from scratch. Otherwise the
		// existing archive is updated in place.
		if(!zipFile.exists() || override)
		{
			FileOutputStream fout = null;
			try {
				fout = new FileOutputStream(zipname);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			if(fout != null)
			{
				ZipOutputStream zout = new ZipOutputStream(fout);
				if(zout != null)
				{
					// Passing the index of the last separator makes entry names relative to the
					// parent directory, so they start with the source's own name, e.g.
					// "/t/banner/x.png" becomes "banner/x.png".
					count = zipStream(this.file,zout,this.file.getAbsolutePath().lastIndexOf(File.separator),count);
					try 
					{
						//!!必须close
						zout.closeEntry();
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
					}
					try 
					{
						zout.close();
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
					}
				}
				try 
				{
					fout.close();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
		else
		{
			if(this.file.isFile())
			{
				ZipFile zipfile  = null;
				try
				{
					zipfile = new ZipFile(zipFile);
				}
				catch(IOException e) 
				{
					e.printStackTrace();
				}
				if(zipfile != null)
				{
					String rootpath = this.file.getPath();
					// For a single file, rootpath is its path without the extension, which is what
					// zipUpdate uses to compute entry names.
					if(rootpath.lastIndexOf(".") > rootpath.lastIndexOf(File.separator)) rootpath = rootpath.substring(0, rootpath.lastIndexOf("."));
					count = zipUpdate(this.file, zipfile,zipname,rootpath); 
					count += zipRemove(this.file, zipfile,zipname,rootpath); 
				}
			}
			else
			{
				// For a directory, every nested file and folder goes to zipUpdate with a newly
				// opened ZipFile, and zipRemove also runs once per item.
				List<File> allFilesAndFoldersList = new ArrayList<File>();
				allFilesAndFoldersList = readDirFilesAndFolders(this.file);
				if(allFilesAndFoldersList != null)
				{
					for (File f : allFilesAndFoldersList) 
					{			
						ZipFile zipfile  = null;
						try
						{
							zipfile = new ZipFile(zipFile);
						}
						catch(IOException e) 
						{
							e.printStackTrace();
						}
						if(zipfile != null)
						{
							String rootpath = this.file.getPath();
							count += zipUpdate(f, zipfile,zipname,rootpath); 
							count += zipRemove(this.file, zipfile,zipname,rootpath); 
						}
					}
				}
			}
		}
		return count;
	}
	/**
	 * Recursively writes entries: a directory gets a "name/" entry followed by its children, and a
	 * file is copied byte by byte. count rises once per file whose stream closed, and the running
	 * total is threaded through the recursion.
	 */
	protected int zipStream(File file,ZipOutputStream zout,int beginIndex,int count)
	{
		if(file == null || zout == null) return count;
		// Separators are normalized to "/", the separator zip entry names use.
		String pathname = file.getAbsolutePath().substring(beginIndex + 1).replace(File.separator, "/");
		if(file.isDirectory())
		{
			try 
			{
				zout.putNextEntry(new ZipEntry(new StringBuilder(pathname).append("/").toString()));
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			File[] files = file.listFiles();
			if(files != null && files.length > 0)
			{
				for(File f : files)
				{
					count = zipStream(f,zout,beginIndex,count);
				}
			}
		}
		else
		{
			try 
			{
				zout.putNextEntry(new ZipEntry(pathname));
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			FileInputStream fins = null;
			try 
			{
				fins = new FileInputStream(file);
			} 
			catch (FileNotFoundException e) 
			{
				e.printStackTrace();
			}
			if(fins != null)
			{
				BufferedInputStream bins = new BufferedInputStream(fins);
				if(bins != null)
				{
					try 
					{
						int c = 0;
						while((c = bins.read()) != -1)
						{
							zout.write(c);
						}
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
					}
					try 
					{
						bins.close();
						count++;
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
					}
				}
			}
		}
		return count;
	}
	public List<File> readDirFilesAndFolders()
	{
		return readDirFilesAndFolders(this.file);
	}
	/**
	 * Depth-first listing in which each directory comes before its contents. A missing path or an
	 * empty directory yields null rather than an empty list, so callers check for null.
	 */
	public List<File> readDirFilesAndFolders(File file) 
	{
		List<File> fileList = null;
		if(file == null || !file.exists()) return fileList;
		File[] files = file.listFiles();
		if(files == null || files.length <= 0) return fileList;
		fileList = new ArrayList<File>();
		for(int i=0;i<files.length;i++) 
		{
			File tempFile = files[i];
			if (tempFile.isDirectory()) 
			{
				fileList.add(tempFile);
				List<File> list = readDirFilesAndFolders(tempFile);
				if(list != null)
				{
					for(int j=0;j<list.size();j++)
					{
						fileList.add(list.get(j));
					}
				}
			}
			else if(tempFile.isFile()) 
			{
				fileList.add(tempFile);
            }
			if(i == files.length - 1) break;
		}
		return fileList;
	}
	/**
	 * Adds a file or folder to the archive with zip4j using deflate. zipDir, when given, is the
	 * folder it is placed under inside the archive, and entry names use the GBK charset. Returns 1
	 * on success and 0 on a ZipException.
	 */
	protected int zip4j(File file,String zipname,String zipDir)
	{
		int count = 0;
		
		ZipParameters parameters = new ZipParameters();
		//deflate
		parameters.setCompressionMethod(8);
		//normal deflate level
		parameters.setCompressionLevel(5);
        if(zipDir != null && !zipDir.isEmpty()) parameters.setRootFolderInZip(zipDir);
		try 
		{
			net.lingala.zip4j.core.ZipFile zipFile = new net.lingala.zip4j.core.ZipFile(zipname);
			zipFile.setFileNameCharset("GBK");
			if(file.isDirectory()) zipFile.addFolder(file, parameters);
			else zipFile.addFile(file, parameters);
			count++;
		} 
		catch (ZipException e) 
		{
			e.printStackTrace();
		}
		return count;
	}
	/**
	 * Removes the entry named zipDir, returning 1 on success and 0 on a ZipException.
	 */
	protected int zip4jRemove(String zipname,String zipDir)
	{
		int count = 0;
		net.lingala.zip4j.core.ZipFile zipFile = null;
		try 
		{
			zipFile = new net.lingala.zip4j.core.ZipFile(zipname);
		} 
		catch (ZipException e1) 
		{
			e1.printStackTrace();
		}
		if(zipFile != null)
		{
			try 
			{
				zipFile.setFileNameCharset("GBK");
			} 
			catch (ZipException e) 
			{
				e.printStackTrace();
			}
			try 
			{
				zipFile.removeFile(zipDir);
				count++;
			} 
			catch (ZipException e) 
			{
				e.printStackTrace();
			}
		}
		return count;
	}
	/**
	 * Entry names are computed relative to the parent of rootpath. For rootpath "/d/banner" and
	 * file "/d/banner/img/a.png", the entry is "banner/img/a.png" and the zip4j folder is
	 * "banner/img/".
	 */
	protected int zipUpdate(File file,ZipFile zipfile,String zipname,String rootpath)
	{
		int count = 0;
		if(file == null || zipfile == null) return count;
		String filepath = file.getPath();
		if(rootpath != null)
		{
			int from = rootpath.lastIndexOf(File.separator) + 1;
			int to = filepath.length();
			int to2 = filepath.lastIndexOf(File.separator);
			String fileForzipDir = null;
			String fileForzipPath = null;
			if(from < to) fileForzipDir = filepath.substring(from,to);
			else fileForzipDir = filepath.substring(from,from);
			if(from < to2) fileForzipPath = new StringBuilder(filepath.substring(from,to2)).append(File.separator).toString();
			else fileForzipPath = filepath.substring(from,from);
			if(fileForzipDir != null)
			{
				ZipEntry entry = null;
				if(file.isFile()) entry = zipfile.getEntry(fileForzipDir.replace(File.separator, "/"));
				else entry = zipfile.getEntry(new StringBuilder(fileForzipDir.replace(File.separator, "/")).append("/").toString());
				// The archive is closed after the lookup and before zip4j opens the same file to
				// write into it.
				if(zipfile != null) 
				{
					try {
						zipfile.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// The item is re-added when it has no entry or when its modification time is later
				// than the entry's time.
				if(entry == null || file.lastModified() > entry.getTime())
				{
					count = zip4j(file,zipname,fileForzipPath);
				}
			}
		}
		return count;
	}
	protected int zipRemove(File file,ZipFile zipfile,String zipname,String rootpath)
	{
		int count = 0;
		Enumeration<ZipEntry> e = zipfile.getEntries();
		while(e.hasMoreElements())
		{
			ZipEntry entry = e.nextElement();
			// Each entry name is resolved against the directory that holds file. For file
			// "/d/banner" and entry "banner/a.png", this gives "/d/banner/a.png".
			String path = new StringBuilder(file.getPath().substring(0, file.getPath().lastIndexOf(File.separator) + 1)).append(entry.getName()).toString();
			File mfile = new File(path.replace(File.separator, "/"));
			if(zipfile != null) 
			{
				try {
					zipfile.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			// An entry whose file is missing or unreadable is removed from the archive.
			if(!mfile.canRead() || !mfile.exists()) 
			{
				count += zip4jRemove(zipname,entry.getName().replace(File.separator, "/"));
			}
		}
		return count;
	}
	public int division(long size)
	{
		return division(file,size);
	}
	public int division(File file,long size)
	{
		int count = 0;
		return count;
	}
	public long combination(File index)
	{
		long length = 0;
		return length;
	}
	public int rename(File dir,String source)
	{
		int count = 0;
		return count;
	}
	public String[][] renamePreview(File dir,String source)
	{
		String[][] filenames = null;
		return filenames;
	}
	public int sortname(File dir,String base,int length,int start,int step,String suffix)
	{
		int count = 0;
		return count;
	}
	public String[][] sortnamePreview(String base,int length,int start,int step,String suffix)
	{
		String[][] filenames = null;
		return filenames;
	}
	/**
	 * Sample entry point that zips a fixed directory, overwriting any existing archive.
	 */
	public static void main(String[] args)
	{
		LocalFile lf = new LocalFile(new File("C:/temp/banner"));
		lf.zipFile(true);
	}
}
