/*
 * Helpers for files and streams: fixing path separators, copying streams, files and folders,
 * packing and unpacking zip archives, guessing and converting text charsets, mapping characters
 * between two tables, deleting trees, splitting file names, and making JPEG thumbnails and QR code
 * images. Failures come back as return values (false, null, a count or a partial result), and
 * caught exceptions are printed or ignored rather than rethrown; only CopyStream declares
 * IOException. Zip packing runs PathToZip into the recursive FileToZip, which ends in CopyStream
 * for each file. CopyFolder recurses into CopyFile, and ConvertToUTF8 chains GetFileCharsetName,
 * CharsetConvert and CopyFile. All the line and segment readers end in the four-argument
 * ReadSegment, which polls available() instead of blocking on read.
 */
package net.milalin.util;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipException;

import javax.imageio.ImageIO;

import net.milalin.system.Host;
import net.milalin.system.MilaLin;

import org.apache.commons.io.FileUtils;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

/**
 * 文件操作工具类
 */
public final class FileUtility {

    /**
     * Default byte limit for the one-argument ReadLine: a segment that reaches 4096 bytes is
     * returned without waiting for a delimiter.
     */
    public static final int MAXLENGTH = 4096;

    /**
     * Size in bytes of the copy buffers in CopyStream and ZipToPath, and of the chunks CopyStream
     * writes and flushes.
     */
    public static final int MAXBUFFER = 8192;

    /**
     * 根据操作系统修正路径中的分隔符
     * @param path
     * @return
     */
    public static final String CheckPath(String path) {
        String np = path;
        // On systems whose separator is '/', the path is returned as given, not even trimmed;
        // elsewhere every '/' becomes the platform separator and outer whitespace is trimmed, so "
        // a/b " becomes "a\b" where the separator is '\'. Null passes through as null.
        if( np != null && File.separatorChar != '/' ) {
            np = np.replace('/', File.separatorChar).trim();
        }
        return np;
    }

    /**
     * 流复制
     * @param ins 输入流
     * @param out 输出流
     * @param isWait 是否等待输入流
     * @return 复制的字节数
     * @throws IOException
     */
    public static int CopyStream(InputStream ins, OutputStream out, boolean isWait) throws IOException {
        // Returns the total bytes written, or 0 when either stream is null. Neither stream is
        // closed, so the caller keeps ownership of both.
        int length = 0;
        if( ins != null && out != null ) {
            BufferedInputStream bis = new BufferedInputStream(ins);
            BufferedOutputStream bos = new BufferedOutputStream(out);
            byte[] buffer = new byte[MAXBUFFER];
            int count = 0;
            // The loop ends only when read returns -1. A count of 0, for streams that report one,
            // stops the copy when isWait is false; when isWait is true, the loop pauses 500 ms and
            // polls again.
            do {
                count = bis.read(buffer);
                if( count > 0 ) {
                    bos.write(buffer, 0, count);
                    // Each chunk is flushed before the next read. The BufferedOutputStream wrapper
                    // is never flushed or closed after the loop, so without this the last buffered
                    // bytes would never reach out.
                    bos.flush();
                    length += count;
                } else if( count == 0 ) {
                    if( !isWait ) {       // 不等待输入流
                        break;
                    }
                    try {
                        // An interrupt during the pause is printed and the copy keeps waiting.
                        // Catching InterruptedException leaves the thread's interrupt status
                        // cleared.
                        Thread.sleep(500);
                    } catch(InterruptedException e) {
                        if( e != null ) {
                            e.printStackTrace();
                        }
                    }
                }
            } while( count >= 0 );
        }
        return length;
    }

    /**
     * 将路径或者文件打包成一个zip文件
     * <p>如果src是一个文件，则直接将文件打包成zip文件<br>
     * 如果src是一个目录，则先打包目录下的xml文件，再打包其余文件和子目录
     * @param src 目录或者文件
     * @param zipfile 输出的zip文件绝对路径
     * @param isDir true时条目使用相对路径，false时条目仅使用文件名
     * @return true操作完成，false中途失败
     */
    public static boolean PathToZip(File src, String zipfile, boolean isDir) {
        // Stays false for null arguments, for an output file that cannot be opened, and for a
        // directory that yields no packed file. Otherwise it holds the result of the last
        // FileToZip call.
        boolean flag = false;
        if( src != null && zipfile != null ) {
            FileOutputStream fout = null;
            try {
                // CheckPath lets the caller pass the zip path with '/' separators on any platform.
                fout = new FileOutputStream(CheckPath(zipfile));
            } catch(FileNotFoundException fe) {
                System.err.println("ERR: zipfile="+zipfile+"\r\n"+fe.toString());
            }
            if( fout == null ) {
                return flag;
            }
            ZipOutputStream zout = new ZipOutputStream(fout);
            // For a directory, src's own path is the base, so entry names start inside src and
            // src's name does not appear. Example with isDir true: /data/pkg holding a.xml and
            // img/b.png gives the entries a.xml and then img<sep>b.png. Files in subdirectories
            // keep their relative paths even when isDir is false, because FileToZip recurses with
            // true.
            if( src.isDirectory()==true ) {
                String[] subxmlfile = src.list( new FileSuffixFilter(new String[]{"xml"}) );      //查找所有的xml文件
                if( subxmlfile != null && subxmlfile.length > 0 ) {
                    for( int i=0; i<subxmlfile.length; i++ ) {
                        File subf = new File( src.getPath()+File.separator+subxmlfile[i] );
                        flag = FileToZip( src.getPath(), subf, zout, isDir );
                        // The first xml file that fails to pack stops the xml pass.
                        if( flag == false ) { break; }
                    }
                }
                String[] subfile = src.list( new FileSuffixNoFilter(new String[]{"xml"}) );      //查找所有非xml的文件和子目录
                // The non-xml pass runs only if the xml pass succeeded or found no xml files, so
                // one failed xml entry leaves every other file out. An empty directory packs
                // nothing and returns false.
                if( subfile != null && subfile.length > 0 && (flag || subxmlfile == null || subxmlfile.length == 0) ) {
                    for( int i=0; i<subfile.length; i++ ) {
                        File subf = new File( src.getPath()+File.separator+subfile[i] );
                        flag = FileToZip( src.getPath(), subf, zout, isDir );
                        if( flag == false ) { break; }
                    }
                }
            } else {
                // A single file uses its parent directory as the base. With isDir true, stripping
                // parent plus separator leaves just the file name, the same as isDir false.
                flag = FileToZip( src.getParent(), src, zout, isDir );
            }
            try {
                // A close failure is printed and does not change the returned flag.
                zout.close();
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
        return flag;
    }

    /**
     * 将ZIP文件解压到一个目录下
     * @param src ZIP文件
     * @param path 输出目录
     * @return true成功，false失败
     */
    public static boolean ZipToPath(File src, String path) {
        // flag holds the outcome of the most recent step: the mkdirs result for a directory entry,
        // and true after a chunk of a file entry is written. The result therefore reflects the
        // last entry handled. The exception is a break, which returns false at once and keeps the
        // files already written.
        boolean flag = false;
        if( src != null && src.exists() && src.isFile() && path != null ) {
            ZipFile zip = null;
            try {
                // An unreadable or non-zip file leaves zip null, and false is returned.
                zip = new ZipFile(src);
            } catch(IOException e) {
                e.printStackTrace();
            }
            if( zip != null ) {
                Enumeration<?> e = zip.getEntries();
                while( e.hasMoreElements() ) {
                    ZipEntry zipEntry = (ZipEntry) e.nextElement();
                    // A directory entry that already exists as a directory leaves flag unchanged;
                    // one that is absent is created, and flag takes the mkdirs result.
                    if( zipEntry.isDirectory() ) {
                        File dir = new File(CheckPath(path+"/"+zipEntry.getName()));
                        if( dir.exists() && dir.isDirectory() ) {

                        } else {
                            flag = dir.mkdirs();
                        }
                        continue;
                    } else {
                        // Entry names use '/' separators, which CheckPath converts for the local
                        // platform.
                        File file = new File(CheckPath(path+"/"+zipEntry.getName()));
                        try {
                            // The entry's canonical path must start with the target's canonical
                            // path plus a separator. With path /out, an entry named ../x resolves
                            // to /x, fails the prefix /out/, and stops all extraction with false.
                            // Because the separator is appended, a sibling such as /out2 does not
                            // pass either.
                            String base = new File(path).getCanonicalPath();
                            if( !file.getCanonicalPath().startsWith(base.endsWith(File.separator) ? base : base+File.separator) ) {
                                flag = false;
                                break;
                            }
                        } catch(IOException e1) {
                            e1.printStackTrace();
                            flag = false;
                            break;
                        }
                        // Creates the parent folders for file entries that come before their
                        // directory entry, or that have no directory entry at all.
                        File dir = new File( file.getParent() );
                        if( dir != null && (!dir.exists()) && (!dir.exists()) ) {
                            dir.mkdirs();
                        }
                        FileOutputStream fout = null;
                        try {
                            // An existing file at the target path is overwritten without a check.
                            fout = new FileOutputStream(file);
                        } catch(FileNotFoundException e1) {
                            e1.printStackTrace();
                            flag = false;
                            break;
                        }
                        if( fout != null ) {
                            BufferedInputStream ins = null;
                            try {
                                // If the entry's data cannot be opened, the output file stays as
                                // the empty file just created, and extraction moves on to the next
                                // entry.
                                ins = new BufferedInputStream(zip.getInputStream(zipEntry));
                            } catch(ZipException e1) {
                                e1.printStackTrace();
                            } catch(IOException e1) {
                                e1.printStackTrace();
                            }
                            if( ins != null ) {
                                byte[] bs = new byte[MAXBUFFER];
                                int count = 0;
                                // Copies until read returns 0 or -1. A read error sets flag false
                                // and ends only this entry; the loop still goes on to the next
                                // entry, which can set flag true again.
                                do {
                                    try {
                                        count = ins.read(bs);
                                    } catch (IOException e1) {
                                        count = -1;
                                        flag = false;
                                        e1.printStackTrace();
                                    }
                                    if(count>0) {
                                        try {
                                            fout.write(bs, 0, count);
                                            // A zero-length entry never reaches this line, so it
                                            // leaves flag as the previous entry left it, and that
                                            // is false if it is the first entry.
                                            flag = true;
                                        } catch (IOException e1) {
                                            flag = false;
                                            e1.printStackTrace();
                                        }
                                    }
                                } while( count>0 );
                                try {
                                    ins.close();
                                } catch(IOException e1) {
                                    e1.printStackTrace();
                                }
                            }
                            try {
                                fout.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                }
                try {
                    // Runs after all entries, and after an early break, so the archive is released
                    // in both cases.
                    zip.close();
                } catch(IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return flag;
    }

    /**
     * 取出ZIP文件的全部内容大小（byte为单位）
     * @param zip ZIP文件
     * @return 字节数
     */
    public static long ZipFileFullSize(File zip) {
        // Adds getSize() of every non-directory entry, so the sum is the uncompressed size as
        // recorded in the archive. Null, missing or non-file input gives 0. If opening or
        // iterating fails partway, the sum so far is returned.
        long size = 0;
        if( zip != null && zip.exists() && zip.isFile() ) {
            ZipFile zf = null;
            try {
                zf = new ZipFile( zip );
                Enumeration<?> e = zf.getEntries();
                while( e.hasMoreElements() ){
                    ZipEntry ze = (ZipEntry)e.nextElement();
                    if( ze.isDirectory() ) {

                    } else {
                        size += ze.getSize();
                    }
                }
            } catch(IOException e1) {
                e1.printStackTrace();
            }
            try {
                if( zf != null ) {
                    zf.close();
                }
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
        return size;
    }

    /**
     * 压缩文件
     * @param path 外层路径
     * @param file 当前操作文件或目录
     * @param zout ZIP文件输出流
     * @param isDir true时条目使用相对于外层路径的路径，false时条目仅使用文件名
     * @return 执行结果 true执行成功，false中间出错
     */
    public static boolean FileToZip( String path, File file, ZipOutputStream zout, boolean isDir ) {
        // A directory adds no entry for itself, only its files, xml names first. Every nested call
        // passes isDir true, so nested files keep paths relative to path. A directory with no
        // children returns false, which makes its caller stop.
        boolean flag = false;
        if( file != null && file.exists() && zout != null ) {
            if( file.isDirectory() ) {
                String[] subxmlfile = file.list( new FileSuffixFilter(new String[]{"xml"}) );      //查找所有的xml文件
                if( subxmlfile != null && subxmlfile.length > 0 ) {
                    for( int i=0; i<subxmlfile.length; i++ ) {
                        File subf = new File( file.getPath()+File.separator+subxmlfile[i] );
                        flag = FileToZip( path, subf, zout, true );
                        if( flag == false ) { break; }
                    }
                }
                String[] subfile = file.list( new FileSuffixNoFilter(new String[]{"xml"}) );      //查找所有非xml的文件和子目录
                // Unlike PathToZip, this pass runs even after an xml failure, and its last result
                // replaces flag.
                if( subfile != null && subfile.length > 0 ) {
                    for( int i=0; i<subfile.length; i++ ) {
                        File subf = new File( file.getPath()+File.separator+subfile[i] );
                        flag = FileToZip( path, subf, zout, true );
                        if( flag == false ) { break; }
                    }
                }
            } else {
                String filepath = file.getPath();
                ZipEntry entry = null;
                // With isDir, when path plus separator occurs in the file path, the first
                // mainpath.length() characters are dropped. For example, path /data and file
                // /data/img/a.png give img/a.png. If it does not occur, the whole file path
                // becomes the entry name.
                if( isDir ) {
                    String mainpath = path + File.separator;
                    int loc = filepath.indexOf( mainpath );
                    if( loc >= 0 ) {
                        filepath = filepath.substring( mainpath.length(), filepath.length() );
                        entry = new ZipEntry( filepath );
                    } else {
                        entry = new ZipEntry( filepath );
                    }
                } else {
                    entry = new ZipEntry( file.getName() );
                }
                try {
                    // A failed putNextEntry is only reported, and the copy below is still
                    // attempted.
                    zout.putNextEntry( entry );
                } catch( IOException e ) {
                    System.out.println( "ERR:cant create entry for "+file.getName()+"\r\n" + e.toString() );
                }
                FileInputStream fin = null;
                try {
                    fin = new FileInputStream( file );
                } catch( IOException ie ) {
                    System.out.println( "ERR:cant open file" +file.getName()+"\r\n"+ ie.toString() );
                }
                if( fin != null ) {
                    try {
                        // With isWait false the copy stops at end of file. CopyStream leaves zout
                        // open for later entries, and closeEntry below ends this entry.
                        CopyStream(fin, zout, false);
                        flag = true;
                    } catch( IOException e ) {
                        System.err.println( "ERR:cant open file" +file.getName()+"\r\n"+ e.toString() );
                    }
                    try {
                        // Errors from closing the entry or the file are ignored and do not change
                        // the result.
                        zout.closeEntry();
                    } catch( IOException e ) {
                    }
                    try {
                        fin.close();
                    } catch( IOException e ) {
                    }
                }
            }
        }
        return flag;
    }

    /**
     * 拷贝文件，无条件覆盖
     * @param sfile 源文件
     * @param tfile 目标文件
     * @return 是否拷贝成功
     */
    public static boolean CopyFile(File sfile, File tfile) {
        // With update false, timestamps are not compared and any existing target is replaced.
        return CopyFile(sfile, tfile, false);
    }

    /**
     * 拷贝文件，通过update指定是否更新文件
     * @param sfile 源文件
     * @param tfile 目标文件
     * @param update true表示源文件更新则拷贝，否则不复制
     * @return 是否拷贝成功
     */
    public static boolean CopyFile(File sfile, File tfile, boolean update) {
        boolean flag = false;
        if( sfile != null && sfile.exists() && tfile != null ) {
            // The same absolute path counts as success without touching the file. Absolute paths
            // are compared, not canonical ones.
            if( sfile.getAbsolutePath().equals(tfile.getAbsolutePath()) ) {
                return true;
            }
            // With update, a target strictly newer than the source is left alone and false is
            // returned. Equal times are still copied: target time 200 and source time 100 give
            // false, while both at 100 give a copy.
            if( update && tfile.exists() && tfile.lastModified() > sfile.lastModified() ) {
                return false;
            }
            // The target is deleted first. If it still exists afterwards (File.delete fails on a
            // non-empty directory, for example), false is returned.
            if(tfile.exists()) {tfile.delete();}// 更新目标文件
            if( tfile.exists() ) { return false; }
            try {
                // A createNewFile failure is ignored; opening the FileOutputStream below decides
                // whether the copy goes ahead.
                tfile.createNewFile();
            } catch(IOException e) {
            }
            FileInputStream ins = null;
            try {
                ins = new FileInputStream(sfile);
            } catch( IOException e ) {
            }
            if( ins != null ) {
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream( tfile );
                } catch( IOException e ) {
                }
                if( out != null ) {
                    FileChannel ifc = ins.getChannel();
                    FileChannel ofc = out.getChannel();
                    if( ifc != null && ofc != null )
                    {
                        try {
                            // Copies in one call from position 0 for the full source size. flag
                            // becomes true whenever transferTo returns without an exception,
                            // whatever count it returns.
                            ifc.transferTo( 0, ifc.size(), ofc );
                            flag = true;
                        } catch( IOException e ) {
                            e.printStackTrace();
                        }
                        try {
                            ifc.close();
                        } catch( IOException e ) {
                            e.printStackTrace();
                        }
                        try {
                            ofc.close();
                        } catch( IOException e ) {
                            e.printStackTrace();
                        }
                    }
                    // Gives the target the source's modification time, which the update check
                    // compares on later calls. This runs after the output channel is closed, and
                    // also when the transfer failed.
                    tfile.setLastModified(sfile.lastModified());
                    try {
                        out.close();
                    } catch( IOException e ) {
                    }
                }
                try {
                    ins.close();
                } catch( IOException e ) {
                }
            }
        }
        return flag;
    }

    /**
     * 输出一个文件
     * @param sInputStream 输入流
     * @param file 目标文件
     * @param over 目标文件已存在时是否覆盖
     * @return 操作结果
     */
    public static boolean OutputFile(InputStream sInputStream, File file, boolean over) {
        // A null stream, a null file or an existing directory is rejected at once.
        if( sInputStream == null || file == null || file.isDirectory() ) {
            return false;
        }
        // An existing file is kept, with false returned, unless over is true; then it is deleted
        // first, and false is returned if it survives.
        if( file.exists() ) {
            if( over ) {
                file.delete();
                if( file.exists() ) {
                    return false;
                }
            } else {
                return false;
            }
        }
        try {
            // A creation failure is printed; the exists check below then skips the write and
            // returns false.
            file.createNewFile( );
        } catch(IOException e) {
            e.printStackTrace();
        }
        boolean flag = false;
        if( file.exists() ) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream( file );
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if( fos != null ) {
                try {
                    // Copies up to end of stream without closing sInputStream, which stays the
                    // caller's to close. Zero bytes copied still counts as success.
                    CopyStream(sInputStream, fos, false);
                    flag = true;
                } catch(IOException e) {
                    e.printStackTrace();
                }
                try {
                    fos.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return flag;
    }

    /**
     * 将源目录下的文件拷贝到目标目录（无条件覆盖）
     * @param oldPath 源目录
     * @param newPath 目标目录
     * @return 拷贝了多少个文件
     */
    public static int CopyFolder( File oldPath, File newPath) {
        return CopyFolder(oldPath, newPath, false);
    }

    /**
     * 将源目录下的文件拷贝到目标目录（由update指定是否更新目标目录）
     * @param oldPath 源目录
     * @param newPath 目标目录
     * @param update true表示源目录文件更新后才拷贝，否则无条件拷贝覆盖
     * @return 拷贝了多少个文件
     */
    public static int CopyFolder( File oldPath, File newPath, boolean update ) {
        // Counts the files CopyFile reports as copied, across all nesting levels. Directories are
        // not counted, and with update true, files skipped because the target was newer are not
        // counted either.
        int count=0;
        if( oldPath.exists() && oldPath.isDirectory() ) {
            // Creates the target tree when it is absent or not a directory, before any child is
            // copied into it.
            if( (!newPath.exists()) || (!newPath.isDirectory()) ) {
                newPath.mkdirs();
            }
            String[] file = oldPath.list();
            if( file != null && file.length > 0 ) {
                for( int i = 0; i < file.length; i++ ) {
                    File temp = new File( oldPath, file[i]);
                    if( temp.exists() ) {
                        // Each child keeps its name under newPath. Subdirectories recurse with the
                        // same update flag, and their counts are added in.
                        File newFile = new File( newPath, file[i]);
                        if( temp.isFile() ) {
                            if( CopyFile(temp, newFile, update) ) {
                                count++;
                            }
                        } else if (temp.isDirectory()) { // 如果是子文件夹
                            count += CopyFolder(temp, newFile, update);
                        }
                    }
                }
            }
        }
        return count;

    }

    /**
     * 将Image对象缩放后转换为JPEG字节
     * @param image 待转换的图片
     * @param maxwidth 最大宽度
     * @param maxheight 最大高度
     * @param forbid 是否禁止缩放
     * @return JPEG字节
     */
    public static byte[] ImageToIcon(final Image image, final int maxwidth, final int maxheight, final boolean forbid) {
        // With forbid, the image is stretched to exactly maxwidth by maxheight. Otherwise it is
        // only shrunk, width first and then height, keeping the ratio. Example with a 200 by 200
        // limit: 800 by 600 gives ratio 4, so 200 by 150, and 150 needs no second step. 300 by 900
        // gives ratio 4.5 on height, so 66 by 200 (300 / 4.5 = 66.67 truncated).
        int width = 0;
        int height = 0;
        if( forbid ) {
            width = maxwidth;
            height = maxheight;
        } else {
            // Image.getWidth and getHeight with a null observer return -1 while the size is not
            // yet known, so the image must already be loaded.
            width = image.getWidth(null);
            height = image.getHeight(null);
            // 计算并设置缩放比例
            if( width > maxwidth ) {
                double ratio = (double) width / maxwidth;
                width = maxwidth;
                // The int cast truncates, so a very flat image can drop to height 0: 1000 by 3
                // limited to width 100 gives 100 by 0, and the BufferedImage constructor rejects a
                // 0 size.
                height = (int) (height / ratio);
            }
            if( height > maxheight ) {
                double ratio = (double) height / maxheight;
                height = maxheight;
                width = (int) (width / ratio);
            }
        }
        // TYPE_INT_RGB has no alpha and its pixels start at 0, so transparent parts of image come
        // out black.
        BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        bufferedImage.getGraphics().drawImage(image, 0, 0, width, height, null);
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(bout);
        JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(bufferedImage);
        // Quality 1.0 is the top of the 0.0 to 1.0 JPEG quality scale.
        param.setQuality((float)1.0, false);
        encoder.setJPEGEncodeParam(param);
        try {
            encoder.encode(bufferedImage);
        } catch(IOException e) {
            System.err.println("ERR:"+e.toString());
        }
        // If encoding fails, whatever bytes were written before the error are returned, possibly
        // none.
        return bout.toByteArray();
    }

    /**
     * Reads one CR- or LF-ended segment of at most 4096 bytes from bytes already available, with
     * no idle wait. The result is null when nothing is available.
     */
    public static byte[] ReadLine( final InputStream ins ) {
        return ReadSegment( ins, (char[])null, MAXLENGTH );
    }

    /**
     * Same as the one-argument form, but with the caller's byte limit and an idle wait in seconds.
     * The raw bytes go to DataUtility.BytesToString with the given charset.
     */
    public static final String ReadLine( InputStream ins, int maxlength, long idle_seconds, String charset ) {
        byte[] bs = ReadSegment(ins,(char[])null,maxlength,idle_seconds);
        return DataUtility.BytesToString(bs, charset);
    }

    /**
     * An idle time of 0 makes the read return at once when no bytes are available.
     */
    public static byte[] ReadSegment( InputStream ins, char[] delim, int maxlength ) {
        return ReadSegment(ins,delim,maxlength,0);
    }

    /**
     * Reads and discards whatever available() reports, repeating until it reports 0, read returns
     * -1, or an error occurs. Bytes that arrive after the last check stay in the stream.
     */
    public static void ClearInputStream( InputStream ins ) {
        if( ins != null ) {
            int b = 0;
            while( b!=-1 ) {
                int count = 0;
                try {
                    count = ins.available();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if( count > 0 ) {
                    // The buffer is sized to each available count; a shorter read simply leads to
                    // another pass.
                    byte[] buf = new byte[count];
                    try {
                        b = ins.read(buf);
                    } catch (IOException e) {
                        b = -1;
                    }
                } else {
                    b = -1;
                }
            }
        }
    }

    /**
     * 从输入流中读出一段数据，直到碰到分割字符、达到最大长度、无数据时达到等待时间，返回一段数据
     * @param ins 输入流
     * @param delim 分割字符（为null时使用回车和换行）
     * @param maxlength 最大长度 超出该长度自动返回
     * @param idle_seconds 最大等待时间 当没有数据时最大等待时间
     * @return 一段数据 不包括分隔字符
     */
    public static byte[] ReadSegment( InputStream ins, char[] delim, final int maxlength, long idle_seconds ) {
        // Works by polling. Each pass asks available() and reads up to that many bytes one at a
        // time. A delimiter or the length limit ends the segment. With nothing available, the
        // method returns if idle_seconds is 0 or less or the idle time has passed, and otherwise
        // sleeps 10 ms and polls again.
        byte[] bs = null;
        if( ins != null ) {
            if( delim == null ) {
                // Either CR or LF alone ends a segment. With input "ab\r\n", the first call
                // returns "ab" and leaves the LF behind, so the next call meets the LF first and
                // returns an empty array.
                delim = new char[]{'\r','\n'};
            }
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            int b;
            long sstime = System.currentTimeMillis();
            boolean flag = true;
            boolean isDelim = false;
            while(flag){
                int avicount = 0;
                try {
                    avicount = ins.available();
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
                if( avicount > 0 ) {
                    for( int i=0; i<avicount; i++ ) {
                        b=0;
                        try {
                            // If read throws, b keeps the 0 set above, and a zero byte is
                            // appended.
                            b = ins.read();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        for( int j=0; j<delim.length; j++ ) {
                            // read yields 0 to 255, so a delimiter char above 255 can never match.
                            if( b==delim[j] ) {
                                flag = false;
                                isDelim=true;
                                break;
                            }
                        }
                        if( flag == false ) { break; }
                        bout.write(b);
                        // A maxlength of 0 or less means no limit. With maxlength 4 and "abcdef"
                        // available, "abcd" is returned and "ef" stays in the stream for the next
                        // call.
                        if( maxlength > 0 && bout.size() >= maxlength ) {
                            flag = false;
                            break;
                        }
                    }
                    sstime = System.currentTimeMillis();
                } else {
                    // Elapsed milliseconds are divided by 1000 in integer arithmetic, so with
                    // idle_seconds 2 the wait lasts until 3000 ms have passed (3 > 2).
                    if( idle_seconds <= 0 || ( System.currentTimeMillis() - sstime )/1000 > idle_seconds ) {
                        break;
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        // An interrupt ends the read, and whatever was gathered is returned.
                        e.printStackTrace();
                        break;
                    }
                }
            }
            // Null means no data and no delimiter, from a timeout or an empty stream. An empty
            // array means the delimiter came first. This lets callers tell "no line" from "empty
            // line".
            if( isDelim || bout.size()>0 ) {
                bs = bout.toByteArray();
            }
            try {
                bout.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        return bs;
    }

    /**
     * Null stays null and an empty segment becomes "". An unknown charset is printed, and the
     * platform default charset is used instead.
     */
    public static final String ReadLine( InputStream ins, String characterEncoding ) {
        byte[] bs = ReadLine( ins );
        String s = null;
        if( bs == null ) {
            return s;
        } else if( bs.length < 1 ) {
            return "";
        } else {
            if( characterEncoding != null ) {
                try {
                    s = new String( bs, characterEncoding );
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    s = new String(bs);
                }
            } else {
                s = new String( bs );
            }
        }
        return s;
    }
    /**
     * Same decoding rules as the two-argument ReadLine, applied to the four-argument ReadSegment
     * with the caller's delimiters, limit and idle seconds.
     */
    public static final String ReadSegment( InputStream ins, String characterEncoding, char[] delim, int maxlength, long seconds ) {
        byte[] bs = ReadSegment( ins, delim, maxlength, seconds );
        String s = null;
        if( bs == null ) {
            return s;
        } else if( bs.length < 1 ) {
            return "";
        } else {
            if( characterEncoding != null ) {
                try {
                    s = new String( bs, characterEncoding );
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    s = new String(bs);
                }
            } else {
                s = new String( bs );
            }
        }
        return s;
    }

    /**
     * 批量文件字符集转换
     * @param sourcePath 源文件基目录
     * @param sourceCharset 源文件字符集
     * @param suffix 源文件后缀
     * @param targetPath 目标文件基目录
     * @param targetCharset 目标文件字符集
     * @return 转换的文件个数
     */
    public static int FileCharsetConvert(String sourcePath, String sourceCharset, String suffix, String targetPath, String targetCharset) {
        // Any null path or charset gives 0 without touching the file system.
        int count = 0;
        if( sourcePath == null || sourceCharset == null || targetPath == null || targetCharset == null ) {
            return count;
        }

        File sourceFile = new File(sourcePath);
        // Commons IO lists, at every depth under sourcePath, the files whose extension matches
        // suffix (given without a dot).
        Collection<File> sourceCol = FileUtils.listFiles(sourceFile, new String[]{suffix}, true);
        if( sourceCol != null ) {
            for( File srcfile : sourceCol ) {
                // The target keeps the file's path relative to the source base: sourcePath /src,
                // targetPath /out and file /src/a/b.txt give /out/a/b.txt.
                String tarp = targetPath+srcfile.getAbsolutePath().substring(sourceFile.getAbsolutePath().length());
                try {
                    // The whole file is read into lines in sourceCharset and written back in
                    // targetCharset. writeLines ends each line with the platform line separator,
                    // so original line endings are replaced.
                    FileUtils.writeLines(new File(tarp), targetCharset, FileUtils.readLines(srcfile,sourceCharset));
                    // Only files written without an IOException are counted; one failing file does
                    // not stop the others.
                    count++;
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return count;
    }

    /**
     * UTF-8文件编码转换，将简体字UTF-8文件编码转换为繁体字的UTF-8文件编码
     * @param spath 源文件或目录
     * @param opath 输出文件或者目录
     * @param filter 文件过滤器
     * @return 转换的文档数
     */
    public static int UTF8ConvertJ2F(final String spath, final String opath, FileSuffixFilter filter) {
        // Passes UTF8HZ.JT as the source table and UTF8HZ.FT as the target; UTF8ConvertF2J passes
        // the same two tables the other way round.
        return UTF8Convert( spath, opath, filter, UTF8HZ.JT, UTF8HZ.FT );
    }

    /**
     * UTF-8文件编码转换，将繁体字UTF-8文件编码转换为简体字的UTF-8文件编码
     * @param spath 源文件或目录
     * @param opath 输出文件或者目录
     * @param filter 文件过滤器
     * @return 转换的文档数
     */
    public static int UTF8ConvertF2J( String spath, String opath, FileSuffixFilter filter ) {
        return UTF8Convert( spath, opath, filter, UTF8HZ.FT, UTF8HZ.JT );
    }

    /**
     * UTF-8文件编码转换 对目录下的所有文件进行转换
     * @param spath 源文件或目录
     * @param opath 输出文件或者目录
     * @param filter 文件过滤器
     * @param source 源字符表
     * @param target 目标字符表
     * @return 转换的文档数
     */
    public static int UTF8Convert( final String spath, final String opath, FileSuffixFilter filter, StringBuilder source, StringBuilder target ) {
        // Null paths or a missing input give 0. The output directory is created up front only when
        // the input is a directory.
        int count = 0;
        if( spath ==null || opath == null ) {
            return count;
        }
        File infile = new File(spath);
        if( !infile.exists() ) {
            return count;
        }
        File outfile = new File(opath);
        if( (!outfile.exists()) && infile.isDirectory() ) {
            outfile.mkdirs();
        }
        // The total starts at 0 and is threaded through the recursive File overload, which adds
        // one per converted file.
        count = UTF8Convert( infile, outfile, filter, source, target, count );
        return count;
    }

    /**
     * UTF-8文件编码转换 对目录下的所有文件进行转换，或者文件与文件转换（如果输出为目录，则文件名不变）
     * <p>进行对位置转换，即转换的源文件字符与目的字符处于相同的位置，因此采用字符流实现
     * @param infile 源文件或目录
     * @param outfile 输出文件或目录
     * @param filter 文件过滤器
     * @param source 源字符表
     * @param target 目标字符表
     * @param count 转换数量
     * @return 转换的文档数
     */
    public static int UTF8Convert( File infile, File outfile, FileSuffixFilter filter, StringBuilder source, StringBuilder target, int count ) {
        // count comes in as the running total and goes out with one added for each file converted
        // here or below.
        if( infile == null || outfile == null ) {
            return count;
        }
        if( infile.isFile() ) {
            // When a file is sent to an existing directory, the output keeps the input's file name
            // inside that directory.
            if( outfile.isDirectory() ) {
                File newout = new File(outfile,infile.getName());
                count = UTF8Convert( infile, newout, filter, source, target, count );
            } else {
                // filter is called without a null check, so callers that reach a file must supply
                // one. Files it rejects are skipped without being counted.
                if( filter.accept(infile, infile.getName()) ) {
                    Reader fin = null;
                    try {
                        // Both sides are read and written as UTF-8, so only the mapped characters
                        // change.
                        fin = new InputStreamReader(new FileInputStream(infile), "UTF-8");
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    if( fin != null ) {
                        Writer fout = null;
                        try {
                            // The output file is created or truncated before any character is
                            // read.
                            fout = new OutputStreamWriter(new FileOutputStream(outfile), "UTF-8");
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if( fout != null ) {
                            BufferedWriter out = new BufferedWriter(fout);
                            BufferedReader ins = new BufferedReader(fin);
                            // Success counts even for an empty file, since UTF8Convert returns
                            // true once end of stream is reached.
                            if( UTF8Convert(ins,out,source,target) ) {
                                count++;
                            }
                            try {
                                // Closing the BufferedWriter closes fout as well, so the next
                                // close finds it already closed.
                                out.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                            try {
                                fout.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            try {
                                ins.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        try {
                            fin.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else {
            // A missing output directory is created. If outfile exists as a plain file,
            // isDirectory is false and nothing inside this directory is converted.
            if( !outfile.exists() ) {
                outfile.mkdirs();
            }
            if( outfile.isDirectory() ) {
                File[] infiles = infile.listFiles();
                if( infiles != null && infiles.length > 0 ) {
                    for( int i=0; i<infiles.length; i++ ) {
                        // Each child is mapped to the same name under outfile. The filter applies
                        // only to files; every subdirectory is walked.
                        File newout = new File(outfile,infiles[i].getName());
                        count = UTF8Convert(infiles[i],newout,filter,source,target,count);
                    }
                }
            }
        }
        return count;
    }

    /**
     * 字符流的对位字符转换
     * @param ins 输入字符流
     * @param out 输出字符流
     * @param source 要转换的源字符表
     * @param target 对应的目标字符表
     * @return 是否转换成功
     */
    public static boolean UTF8Convert( Reader ins, Writer out, StringBuilder source, StringBuilder target ) {
        // Reads up to 1024 characters at a time, writes what UTF8HZ.Convert returns for each
        // chunk, and flushes it. The result is true once end of stream is reached without an
        // IOException; neither stream is closed here.
        boolean flag = false;
        if( ins == null || out == null ) {
            return false;
        } else {
            int num = 0;
            char[] buf = new char[1024];
            try {
                do {
                    num = ins.read(buf);
                    if( num > 0 ) {
                        out.write(UTF8HZ.Convert(buf, 0, num, source, target));
                        out.flush();
                    }
                } while( num != -1 );
                flag = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return flag;
    }

    /**
     * 字符集转换
     * @param source 要转换的源文件
     * @param sCharset 源文件的字符集
     * @param target 目标文件
     * @param tcharset 目标文件的字符集
     * @return 是否转换成功
     */
    public static boolean CharsetConvert( String source, String sCharset, String target, String tcharset ) {
        // Null paths give false; otherwise both paths become File objects for the File overload.
        boolean flag = false;
        if(source==null||target==null) {return flag;}
        File fin = new File(source);
        File fout = new File(target);
        flag = CharsetConvert( fin, sCharset, fout, tcharset );
        return flag;
    }

    /**
     * 字符集转换
     * @param fin 源文件对象
     * @param sCharset 源文件字符集
     * @param fout 要输出的文件对象
     * @param tcharset 输出文件的字符集
     * @return 是否转换成功
     */
    public static boolean CharsetConvert(File fin, String sCharset, File fout, String tcharset ) {
        // Needs a readable source and a source charset. A null target charset is replaced with
        // UTF-8 further down.
        boolean flag = false;
        if( fin == null || (!(fin.canRead())) || fout == null || sCharset == null ) {
            return false;
        }
        FileInputStream ins = null;
        try {
            ins = new FileInputStream(fin);
        } catch( FileNotFoundException e1 ) {
            e1.printStackTrace();
        }
        if( ins != null ) {
            // An existing target is not deleted; the FileOutputStream below truncates it.
            if( !fout.exists() ) {
                try {
                    fout.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(fout);
            } catch(FileNotFoundException e1) {
                e1.printStackTrace();
            }
            if( out != null ) {
                if( tcharset == null ) { tcharset = "UTF-8"; }
                InputStreamReader ir = null;
                try {
                    ir = new InputStreamReader( ins, sCharset );
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                if( ir != null ) {
                    BufferedReader bin = new BufferedReader(ir);
                    OutputStreamWriter ow = null;
                    try {
                        ow = new OutputStreamWriter(out,tcharset);
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }
                    if( ow != null ) {
                        // flag is set before copying, so an empty source gives true and an empty
                        // target.
                        flag=true;
                        BufferedWriter bout = new BufferedWriter(ow);
                        String s = null;
                        try {
                            // readLine strips \n, \r or \r\n, and every line is written back with
                            // \r\n. So "a\nb" becomes "a\r\nb\r\n": all line endings become CRLF
                            // and a final one is added.
                            while( (s=bin.readLine()) != null ) {
                                try {
                                    bout.write(s);
                                    bout.write("\r\n");
                                    bout.flush();
                                } catch (IOException e) {
                                    flag = false;
                                    e.printStackTrace();
                                    break;
                                }
                            }
                        } catch (IOException e) {
                            flag=false;
                            e.printStackTrace();
                        }
                        try {
                            // Closing bout also closes ow and out beneath it, so their later
                            // closes find them already closed.
                            bout.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        try {
                            ow.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        bin.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        ir.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                ins.close();
            } catch( IOException e ) {
                e.printStackTrace();
            }
        }
        return flag;
    }

    /**
     * 获取文件的字符集（GBK,UTF-16LE,UTF-16BE,UTF-8）
     * @param filePath 文件路径
     * @return 字符集 路径为空或文件不可用时返回null
     */
    public static String GetFileCharsetName(String filePath) {
        // A null or empty path gives null before any file access.
        if( filePath == null || filePath.isEmpty() ) {
            return null;
        }
        return GetFileCharsetName( new File(filePath) );
    }

    /**
     * 获取文件的字符集
     * @param file 文件
     * @return 字符集 文件不可用时返回null，无法判断时默认为GBK
     */
    public static String GetFileCharsetName(File file) {
        // Byte order marks are checked first. Otherwise the bytes are scanned until the first one
        // that decides the result. The default is GBK, which is also returned for an empty file or
        // when no rule matches; null is returned only when the file is unusable or cannot be
        // opened.
        if( file == null || (!file.exists()) || (!file.isFile()) ) {
            return null;
        }
        String charset = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if( fis != null ) {
            charset = "GBK";
            byte[] bytes = new byte[3];
            BufferedInputStream bis = new BufferedInputStream(fis);
            // reset below returns to the start even with a read limit of 0. The first read fills
            // the 8192-byte buffer and only 3 bytes are consumed before the reset, so the mark is
            // still inside the buffer.
            bis.mark(0);
            int available = -1;
            try {
                // For a file of 1 or 2 bytes, the unread slots stay 0, and the checks below
                // compare against those zeros.
                available = bis.read(bytes, 0, 3);
            } catch(IOException e) {
                e.printStackTrace();
            }
            if( available == -1 ) { // 如果文件为空文件，默认返回GBK字符集
            } else if( bytes[0] == -1 && bytes[1] == -2 ) {
                charset = "UTF-16LE";
            } else if( bytes[0] == -2 && bytes[1] == -1 ) {
                charset = "UTF-16BE";
            } else if( bytes[0] == -17 && bytes[1] == -69 && bytes[2] == -65 ) {
                charset = "UTF-8";
            } else {
                int b = -1;
                try {
                    bis.reset();
                    // Bytes below 0x80 are skipped. A byte of 0xF0 or above, or a stray 0x80 to
                    // 0xBF byte, ends the scan as GBK. A 0xC0 to 0xDF lead needs one continuation
                    // byte to keep scanning; otherwise GBK. The first 0xE0 to 0xEF lead decides:
                    // two continuation bytes give UTF-8. So E4 B8 AD gives UTF-8, while D6 D0
                    // gives GBK.
                    while( (b=bis.read()) != -1 ) {
                        if(b >= 0xF0) {break;}
                        if( 0x80 <= b && b <= 0xBF) {
                            break;
                        } else if( 0xC0 <= b && b <= 0xDF ) {
                            b = bis.read();
                            if( 0x80 <= b && b <= 0xBF ) {
                                continue;
                            } else {
                                break;
                            }
                        } else if( 0xE0 <= b && b <= 0xEF ) {
                            b = bis.read();
                            if( 0x80 <= b && b <= 0xBF ) {
                                b = bis.read();
                                if( 0x80 <= b && b <= 0xBF ) {
                                    charset = "UTF-8";
                                }
                            }
                            break;
                        }
                    }
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                // Only fis is closed; bis holds no resource of its own.
                fis.close();
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
        return charset;
    }

    /**
     * 判断一个文件名是否为文本文件名（纯文本文件）
     * @param fileName 文件名或者路径
     * @return 是否为文本文件名
     */
    public static boolean isTextFile(String fileName) {
        // A null or empty name gives false.
        if( fileName == null || fileName.isEmpty() ) {
            return false;
        }
        // The last dot must be neither first nor last: "a.txt" passes, while ".txt" and "a." give
        // false.
        int loc = fileName.lastIndexOf(".");
        if( loc <= 0 || loc >= fileName.length()-1 ) {
            return false;
        }
        String str = fileName.substring(loc+1);
        MilaLin milalin = MilaLin.getInstance();
        if( milalin == null ) {
            return false;
        }
        // The extension after the last dot is compared, ignoring case, with each non-null entry of
        // getTextSuffix(). With no instance or an empty list, the result is false.
        String[] array = milalin.getTextSuffix();
        if( array != null && array.length > 0 ) {
            for( int i=0; i<array.length; i++ ) {
                if( array[i] != null && str.equalsIgnoreCase(array[i]) ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 将文件的字符集转换为UTF-8
     * @param host 宿主
     * @param file 文件
     * @return 是否转换成功（已是UTF-8时返回true）
     */
    public static boolean ConvertToUTF8(Host host, File file) {
        if( host == null || file == null || (!file.exists()) || (!file.isFile()) ) {
            return false;
        }
        boolean flag = false;
        // When detection returns null, the file is treated as UTF-8, left unchanged, and true is
        // returned.
        String charset = GetFileCharsetName(file);
        if( charset == null || charset.isEmpty() ) {
            charset = "UTF-8";
        }
        if( charset.equals("UTF-8") ) {
            flag = true;
        }
        else {
            File dir = host.getPrivateHostDir();
            if( dir != null ) {
                // The converted text goes to a temporary file in the host's private directory,
                // named by host.currentTimeMillis(). It is then copied over the original by
                // CopyFile, which also gives the original the temporary file's modification time.
                File tfile = new File(dir,host.currentTimeMillis()+""); // 临时文件
                flag = FileUtility.CharsetConvert(file, charset, tfile, "UTF-8");
                if( flag ) {
                    flag = CopyFile(tfile, file);
                    // The temporary file is removed only after a successful copy; if conversion or
                    // copy fails, it stays in the private directory and false is returned.
                    if( flag ) { tfile.delete(); }
                }
            }
        }
        return flag;
    }

    /**
     * 清空一个目录（简单删除）
     * @param dirPath 待清空的目录全路径
     * @return 是否操作成功
     */
    public static boolean ClearDir(String dirPath) {
        if( dirPath == null || dirPath.isEmpty() ) {
            return false;
        }
        return ClearDir(new File(dirPath));
    }

    /**
     * 清空一个目录（简单删除）
     * @param file 待清空的目录
     * @return 是否操作成功
     */
    public static boolean ClearDir(File file) {
        // Deletes every child recursively but keeps the directory itself. It stops at the first
        // failure and leaves later children in place. An empty directory gives true; a missing
        // path or a non-directory gives false.
        if( file != null && file.exists() && file.isDirectory() ) {
            boolean flag = true;
            File[] subfile = file.listFiles();
            if( subfile != null && subfile.length > 0 ) {
                for( int i=0; flag && i<subfile.length; i++ ) {
                    flag = DeleteFile(subfile[i]);
                }
            }
            return flag;
        }
        return false;
    }

    /**
     * 删除文件
     * @param path 文件（或者目录）路径全名
     * @return 是否删除成功
     */
    public static boolean DeletePath(String path) {
        // A null or empty path gives false; anything else goes to DeleteFile.
        if( path != null && (!path.isEmpty()) ) {
            return FileUtility.DeleteFile(new File(path));
        } else {
            return false;
        }
    }

    /**
     * 删除一个文件，若目录则递归删除
     * @param file 删除的文件
     * @return true删除成功，false删除失败
     */
    public static boolean DeleteFile(File file) {
        if( file == null ) { return false; } // 文件无法识别
        // A path that does not exist counts as already deleted.
        if( !(file.exists()) ) { return true; } // 文件不存在
        boolean flag = true;
        if( file.isDirectory() ) {
            File[] subfile = file.listFiles();
            if( subfile != null && subfile.length > 0 ) {
                // Children are deleted first, stopping at the first failure. The directory itself
                // is deleted only if every child went, since File.delete fails on a non-empty
                // directory.
                for( int i=0; flag && i<subfile.length; ) {
                    flag = DeleteFile(subfile[i]);
                    i++;
                }
            }
        }
        if( flag ) {
            flag = file.delete();
        }
        return flag;
    }

    /**
     * 获取文件名的前缀部分
     * @param file 文件名称
     * @return 前缀部分，如果无法进行拆分，返回完整的文件名称
     */
    public static String GetFilePrefix(File file) {
        if( file != null ) {
            return GetFilePrefix(file.getName());
        }
        return null;
    }

    /**
     * 获取文件名的前缀部分
     * @param fileName 文件名称
     * @return 前缀部分，如果无法进行拆分，返回完整的文件名称；文件名为空返回null
     */
    public static String GetFilePrefix(String fileName) {
        if( fileName == null || fileName.isEmpty() ) {
            return null;
        }
        // The last dot must come after position 0: "a.b.txt" gives "a.b", while ".xml" and "name"
        // come back whole.
        int loc = fileName.lastIndexOf(".");
        if( loc > 0 ) {
            return fileName.substring(0, loc);
        } else { // 如果无法进行拆分，返回完整的文件名称
            return fileName;
        }
    }

    /**
     * 获取文件名的后缀部分（无效文件名，如.xml则返回null）
     * @param file 文件名称
     * @param point true获取后缀的时候，包括.，否则不包括.
     * @return 后缀部分，无后缀返回null
     */
    public static String GetFileSuffix(File file, boolean point) {
        if( file != null ) {
            return GetFileSuffix(file.getName(),point);
        }
        return null;
    }

    /**
     * 获取文件名的后缀部分（无效文件名，如.xml则返回null）
     * @param fileName 文件名称
     * @param point true获取后缀的时候，包括.，否则不包括.
     * @return 后缀部分，无后缀返回null
     */
    public static String GetFileSuffix(String fileName, boolean point) {
        if( fileName == null || fileName.isEmpty() ) {
            return null;
        }
        // The last dot must come after position 0: "a.b.txt" gives ".txt" or "txt". ".xml" and
        // "name" give null, while "a." gives "." or "".
        int loc = fileName.lastIndexOf(".");
        if( loc > 0 ) {
            if( point ) {
                return fileName.substring(loc);
            } else {
                return fileName.substring(loc+1);
            }
        } else {
            return null;
        }
    }

    /**
     * 生成一个QRCODE文件（PNG格式，文件名qrcode.png）
     * @param host 宿主对象
     * @param text 二维码文本内容
     * @param width 宽度
     * @param height 高度
     * @return 生成的二维码图片文件
     */
    public static File BuildQrcodeFile(Host host, String text, int width, int height ) {
        // A null host, empty text or non-positive size gives null before anything is written.
        if( host == null || text == null || text.isEmpty() || width <= 0 || height <= 0 ) {
            return null;
        }
        File dir = host.getPrivateTempDir();
        if( dir == null ) {
            return null;
        }

        String suffix = "png";
        // The name is fixed, so each call replaces the previous qrcode.png in the host's private
        // temp directory, and callers share that one file.
        File file = new File( dir, "qrcode."+suffix );

        HashMap<EncodeHintType, String> hints= new HashMap<EncodeHintType, String>();
        // The character-set hint makes the encoder put the text into the code as UTF-8 bytes.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix bitMatrix = null;
        try {
            bitMatrix = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints);
        } catch(WriterException e) {
            StringBuilder error = new StringBuilder();
            error.append("WriterException when encode text to qrcode![");
            error.append("text=").append(text);
            error.append("] - ");
            if( e != null ) {
                error.append(e.getMessage());
            }
            // Encoding errors are reported through host.backgroundMessage with the text included,
            // and no file is written.
            host.backgroundMessage(3, error.toString(), 1);
            return null;
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        try {
            // The blank RGB image is written to the file first. MatrixToImageWriter then writes
            // the code matrix to the same path, so the returned file holds the matrix image.
            ImageIO.write(image, suffix, file);
            MatrixToImageWriter.writeToFile(bitMatrix, suffix, file);
        } catch(IOException e) {
            StringBuilder error = new StringBuilder();
            error.append("IOException when write qrcode to file![");
            error.append("file=").append(file.getAbsolutePath());
            error.append("] - ");
            if( e != null ) {
                error.append(e.getMessage());
            }
            host.backgroundMessage(3, error.toString(), 1);
            return null;
        }
        return file;
    }
}
