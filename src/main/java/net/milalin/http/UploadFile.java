/*
 * Receives one file from a multipart/form-data request body and stores it at a target path. upload
 * finds the part's filename in the headers and checks the name against the overwrite flag and the
 * allowed and forbidden extension lists. It then copies the part's bytes into a same-named
 * temporary file in the host's private directory, enforcing maxFileLength along the way. Only when
 * the whole part has been read is the temporary file moved onto the target. For text files it is
 * converted to UTF-8 instead of being moved. Failures are reported through the Host's foreground
 * or background messages and the method returns false.
 */
package net.milalin.http;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import net.milalin.system.Host;
import net.milalin.system.LocaleManager;
import net.milalin.util.DataUtility;
import net.milalin.util.FileUtility;

/**
 * 上传文件类
 * 
 */
public class UploadFile {
	/**
	 * Its length sets the trimming at the end of upload: a length of 1 selects two units, so two
	 * bytes (the CR LF before the closing boundary) are cut from the last data line.
	 */
	static String		newline			= "\n";			// 换行符

	Host				host;
	HttpServletRequest	request;
	/**
	 * Zero or a negative value means no limit, since upload only checks the size when this is
	 * greater than zero.
	 */
	private long				maxFileLength;				// 上传文件的最大长度
	/**
	 * When non-empty, this acts as an allow-list of extensions, compared without regard to case.
	 */
	private String[]			validFileTypes;				// 上传有效文件的扩展名
	private String[]			invalidFileTypes;			// 上传无效文件的扩展名
	/**
	 * upload assigns this just before calling isValidFile, which reads it.
	 */
	private boolean				overWrite;					// 是否覆盖已存在的文件

	public UploadFile(Host host, HttpServletRequest request) {
		setHost(host);
		setRequest(request);
	}

	/**
	 * 设置Host对象
	 * 
	 * @param host
	 *            <code>Host</code>对象
	 */
	public void setHost(Host host) {
		this.host = host;
	}

	/**
	 * 取得Host对象
	 * 
	 * @return <code>Host</code>对象
	 */
	public Host getHost() {
		return host;
	}

	/**
	 * 设置HttpServletRequest对象
	 * 
	 * @param request
	 *            <code>HttpServletRequest</code>对象
	 */
	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	/**
	 * 上传文件到file指定路径(file是绝对路径：可以是路径名称，当然可以是文件名称)
	 * 
	 * @param file
	 *            路径名称|文件名称
	 * @param isOverWrite
	 *            是否覆盖
	 * @return 成功失败
	 */
	public boolean upload(File file, boolean isOverWrite) {
		String prevLine = null;
		String nextLine;
		String line;
		String filename = null;
		byte[] lineBuf = new byte[4096];
		byte[] outLineBuf = new byte[4096];
		int[] lineLength = new int[1];
		int[] outLineLength = new int[1];
		ServletInputStream input;
		OutputStream os;
		String charset;
		String contentType = null;

		boolean flag = false;
		if (host != null && request != null && file != null) {
			// An existing regular file is refused early when overwriting is off; for a directory
			// target, the overwrite check happens later on the combined path.
			if (file.isFile() && !isOverWrite)
				return flag;

			// 设定读取文件的字符编码集
			LocaleManager lm = host.getLocaleManager();
			// The charset is only used to decode lines for text matching; the file bytes are
			// written exactly as read.
			charset = request.getCharacterEncoding();
			if (charset == null) {
				charset = lm.getCharacterEncoding();
			}
			// Holds the boundary marker, such as "--XyZ", which every delimiter line starts with.
			contentType = getcontentType();

			// 取得InputStream指针
			try {
				input = request.getInputStream();
			} catch (IOException e) {
				host.foregroundMessage(lm.getString("message.file.read.failure"));
				return flag;
			}
			// 查找含有filename的行
			// Content-Disposition: form-data; name="filename";
			// filename="C:\dir\sample.xls"
			while ((line = readLine(lineBuf, lineLength, input, charset)) != null) {
				int i = line.indexOf("filename=");
				if (i < 0)
					continue;
				// Adding 10 skips the text filename=" and the cut stops at the closing quote, so
				// filename="C:\dir\sample.xls" yields C:\dir\sample.xls.
				line = line.substring(i + 10);
				i = line.indexOf("\"");
				if (i >= 0)
					line = line.substring(0, i);
				break;
			}
			filename = line;

			// 没有文件名
			if (filename == null || filename.equals("\"")) {
				host.foregroundMessage(lm.getString("message.file.upload.fileNameIsNull"));
				return false;
			}

			// 取出文件名
			filename = getFileName(filename);
			// Names that would point at the directory itself or at its parent are refused.
			if (filename.isEmpty() || filename.equals(".") || filename.equals("..")) {
				host.foregroundMessage(lm.getString("message.file.upload.fileNameIsNull"));
				return false;
			}

			// 如果是目录,在目录下建立同名文件
			File outfile;
			if (file.isDirectory()) {
				outfile = new File(file, filename);
			} else {
				outfile = file;
			}

			overWrite = isOverWrite;
			if (!isValidFile(outfile))
				return false;

			// 获取主机临时目录
			File temp = getHost().getPrivateHostDir();
			if (temp == null)
				return false;
			temp = new File(temp, filename);

			// 如果存在删除
			if (temp.exists()) {
				// A stale temporary file is removed; if it cannot be removed, the upload fails.
				temp.delete();
				if (temp.exists()) {
					return false;
				}
			}

			flag = true;
			// 略去两行
			// Content-Type: text/xml\n
			// 空一行
			nextLine = readLine(lineBuf, lineLength, input, charset);
			if (nextLine.indexOf("Content-Type") >= 0) {
				readLine(lineBuf, lineLength, input, charset);
			}

			// 为读取的文件建立输出流
			os = null;
			try {
				os = new FileOutputStream(temp);
			} catch (FileNotFoundException e) {
				StringBuilder error = new StringBuilder();
				error.append(lm.getString("message.file.write.failure"));
				error.append("[");
				error.append(temp.getPath());
				error.append("] - ");
				if (error != null) {
					error.append(e.getMessage());
				}
				host.backgroundMessage(3, error.toString(), 1);
				flag = false;
			}

			// 取出数据，写入到FileOutputStream中
			if (flag) {
				// The two buffers alternate, and each line is written only after the next line has
				// been read and found not to be the boundary. The line just before the boundary is
				// held back so its trailing CR LF can be cut.
				long maxlength = getMaxFileLength();
				long size = 0;
				while (true) {
					nextLine = readLine(lineBuf, lineLength, input, charset);
					// 是否结束了
					if (nextLine == null || (nextLine.indexOf(contentType) == 0 && lineBuf[0] == '-'))
						break;
					if (prevLine != null) {
						// The size counts every byte already written plus the line about to be
						// written, so the limit stops the copy before it is exceeded.
						size += outLineLength[0];
						if (maxlength > 0 && size > maxlength) {
							StringBuilder error = new StringBuilder();
							error.append(getHost().getLocaleManager().getString("message.file.upload.fileLength")).append(":")
									.append(DataUtility.LongToFileLength(maxlength, null));
							host.foregroundMessage(error.toString());
							flag = false;
							break;
						}
						try {
							os.write(outLineBuf, 0, outLineLength[0]);
						} catch (IOException e) {
							host.backgroundMessage(3, lm.getString("message.file.write.failure"), 1);
							flag = false;
							break;
						}
					}
					// The second line of each pair is read into outLineBuf, keeping lineBuf's line
					// unwritten until this one is known not to be the boundary.
					prevLine = readLine(outLineBuf, outLineLength, input, charset);
					if (prevLine == null || (prevLine.indexOf(contentType) == 0 && outLineBuf[0] == '-')) {
						break;
					}
					size += lineLength[0];
					if (maxlength > 0 && size > maxlength) {
						StringBuilder error = new StringBuilder();
						error.append(getHost().getLocaleManager().getString("message.file.upload.fileLength")).append(":")
								.append(DataUtility.LongToFileLength(maxlength, null));
						host.foregroundMessage(error.toString());
						flag = false;
						break;
					}
					try {
						os.write(lineBuf, 0, lineLength[0]);
					} catch (IOException e) {
						host.backgroundMessage(3, lm.getString("message.file.write.failure"), 1);
						flag = false;
					}
				}

				// UNIX的结束是只有一个'\n'
				int newlineUnits;
				if (newline.length() == 1)
					newlineUnits = 2;
				else
					newlineUnits = 1;

				// This runs when the loop stopped on nextLine: the held-back line sits in
				// outLineBuf. For example, "abc\r\n" (5 bytes) writes "abc"; a bare "\r\n" writes
				// nothing.
				if (prevLine != null && !(prevLine.indexOf(contentType) == 0 && outLineBuf[0] == '-')) {
					if (outLineLength[0] > newline.length() * newlineUnits) {
						try {
							os.write(outLineBuf, 0, outLineLength[0] - newline.length() * newlineUnits);
						} catch (IOException e) {
							host.backgroundMessage(3, lm.getString("message.file.write.failure"), 1);
							flag = false;
						}
					}
				}

				// This is the mirror case: the loop stopped on prevLine, so the held-back line is
				// in lineBuf.
				if (nextLine != null && !(nextLine.indexOf(contentType) == 0 && lineBuf[0] == '-')) {
					if (lineLength[0] > newline.length() * newlineUnits) {
						try {
							os.write(lineBuf, 0, lineLength[0] - newline.length() * newlineUnits);
						} catch (IOException e) {
							host.backgroundMessage(3, lm.getString("message.file.write.failure"), 1);
							flag = false;
						}
					}
				}

				// 关闭输出流
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// 关闭输入流
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (flag) {
				// 最后将文件写入到指定的文件系统中
				// 如果是文本类型的文件需做编码变换
				if (FileUtility.isTextFile(outfile.getName())) {
					// 判断编码
					String charsetName = FileUtility.GetFileCharsetName(temp);
					if (charsetName == null || charsetName.isEmpty()) {
						// An undetected charset is treated as UTF-8, so the file is moved without
						// conversion.
						charsetName = "UTF-8";
					}
					if (!charsetName.equals("UTF-8")) {
						// 如果不是UTF-8,文件修改为UTF-8格式
						flag = FileUtility.CharsetConvert(temp, charsetName, outfile, "UTF-8");
						temp.delete();
					} else {
						// 如果是UTF-8的文件直接改名
						flag = moveFile(temp, outfile);
					}
				} else {
					// 直接改名
					flag = moveFile(temp, outfile);
				}
			} else {
				// On any failure only the temporary file is removed; the target is left untouched.
				temp.delete();
			}
		}
		return flag;
	}

	/**
	 * 判断该文件是否为一个有效的文件
	 * 
	 * @param file
	 *            文件
	 * @return 有效值
	 */
	private boolean isValidFile(File file) {
		if (file == null)
			return false;
		if (file.exists() && !overWrite) {
			getHost().foregroundMessage(getHost().getLocaleManager().getString("message.file.same"));
			return false;
		}
		String suffix = null;
		String fn = file.getName();
		// A dot at index 0, as in ".htaccess", gives an empty suffix, so such names match only an
		// empty entry in the lists.
		int loc = fn.lastIndexOf(".");
		if (loc > 0)
			suffix = fn.substring(loc + 1);
		if (suffix == null)
			suffix = "";
		// 如果存在有效文件类型，那么只允许存储指定的类型的文件
		String[] validTypes = getValidFileTypes();
		if (validTypes != null && validTypes.length > 0) {
			boolean flag = false;
			for (int i = 0, len = validTypes.length; i < len; i++) {
				if (suffix.equalsIgnoreCase(validTypes[i])) {
					flag = true;
					break;
				}
			}
			if (!flag) {
				StringBuilder error = new StringBuilder();
				error.append(getHost().getLocaleManager().getString("message.file.upload.invalidFileType"));
				error.append(":").append(fn);
				getHost().foregroundMessage(error.toString());
				return false;
			}
		}

		// 如果存在无效文件类型.不允许此类型的文件存储
		String[] invalidTypes = getInvalidFileTypes();
		if (invalidTypes != null && invalidTypes.length > 0) {
			for (int i = 0, len = invalidTypes.length; i < len; i++) {
				if (suffix.equalsIgnoreCase(invalidTypes[i])) {
					StringBuilder error = new StringBuilder();
					error.append(getHost().getLocaleManager().getString("message.file.upload.invalidFileType"));
					error.append(":").append(fn);
					getHost().foregroundMessage(error.toString());
					return false;
				}
			}
		} else {
			return true;
		}
		return true;
	}

	// 移动文件到目标位置
	private boolean moveFile(File from, File to) {
		try {
			// The overwrite decision was already made by isValidFile, so an existing target is
			// replaced here.
			Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			// The source is deleted so a failed move leaves no temporary file behind.
			from.delete();
			return false;
		}
	}

	// 读取一行
	String readLine(byte[] lineBuf, int[] lineLength, ServletInputStream input, String charset) {
		// 读取
		try {
			// Reading stops at a newline or when the buffer is full, so lines longer than 4096
			// bytes come back split across calls.
			lineLength[0] = input.readLine(lineBuf, 0, lineBuf.length);
			if (lineLength[0] == -1)
				return null;
		} catch (IOException ex) {
			return null;
		}

		// 返回
		try {
			// A charset that cannot be decoded also returns null, which callers treat like the end
			// of the stream.
			if (charset == null)
				return new String(lineBuf, 0, lineLength[0]);
			else
				return new String(lineBuf, 0, lineLength[0], charset);
		} catch (Exception ex) {
			return null;
		}
	}

	String getFileName(String name) {
		// 去掉路径,只留下文件名
		int i;
		// Both separators are handled, so "C:\dir\sample.xls" and "dir/sample.xls" both give
		// sample.xls.
		i = Math.max(name.lastIndexOf("\\"), name.lastIndexOf("/"));
		if (i < 0) {
			return name;
		}
		return name.substring(i + 1);
	}

	String getcontentType() {
		String contentType = null;
		String header;
		int i = -1;
		if (request != null) {
			header = request.getContentType();
			if (header != null) {
				// boundary=----------------
				contentType = header;
				// Adding 9 skips "boundary=", so "multipart/form-data; boundary=XyZ" becomes
				// "--XyZ"; without that text the whole header is returned.
				i = contentType.indexOf("boundary=");
				if (i >= 0) {
					contentType = contentType.substring(i + 9);
					// 前面加--
					contentType = "--" + contentType;
				}
			}
		}
		return contentType;
	}

	/**
	 *
	 * 说明：设置文件最大长度
	 *
	 * @param length
	 */
	public void setMaxFileLength(long length) {
		this.maxFileLength = length;
	}

	/**
	 * 说明：获取文件最大长度
	 *
	 * @return
	 */
	public long getMaxFileLength() {
		return this.maxFileLength;
	}

	/**
	 *
	 * 说明：设置允许上传的文件类型
	 *
	 * @param validFileTypes
	 */
	public void setValidFileTypes(String[] validFileTypes) {
		this.validFileTypes = validFileTypes;
	}

	/**
	 * 说明：获取允许上传的文件类型
	 *
	 * @return
	 */
	public String[] getValidFileTypes() {
		return validFileTypes;
	}

	/**
	 * 
	 * 说明：设置不允许上传的文件类型
	 *
	 * @param invalidFileTypes
	 */
	public void setInvalidFileTypes(String[] invalidFileTypes) {
		this.invalidFileTypes = invalidFileTypes;
	}

	/**
	 *
	 * 说明：返回不允许上传的文件类型
	 *
	 * @return
	 */
	public String[] getInvalidFileTypes() {
		return invalidFileTypes;
	}
}
