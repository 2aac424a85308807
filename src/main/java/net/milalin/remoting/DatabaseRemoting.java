package net.milalin.remoting;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;

import net.milalin.database.Condition;
import net.milalin.database.SQLExecuter;
import net.milalin.database.Table;
import net.milalin.object.BlobInfo;
import net.milalin.object.BlobObject;
import net.milalin.object.Command;
import net.milalin.object.EnumValue;
import net.milalin.object.Property;
import net.milalin.object.TObject;
import net.milalin.object.Unit;
import net.milalin.object.transfer.Export;
import net.milalin.object.transfer.ExportTemplet;
import net.milalin.object.transfer.TransferCount;
import net.milalin.object.transfer.TransferFactory;
import net.milalin.object.transfer.TransferInfo;
import net.milalin.system.Client;
import net.milalin.system.Credentials;
import net.milalin.system.Host;
import net.milalin.system.LocaleManager;
import net.milalin.system.LoginCountManager;
import net.milalin.system.LoginCountOp;
import net.milalin.system.MilaLinProperties;
import net.milalin.system.User;
import net.milalin.transfer.BackupOp;
import net.milalin.transfer.RestoreOp;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/**
 * Database 操作方法
 */
public class DatabaseRemoting extends Remoting {
	/**
	 * 获得所有表名
	 * 
	 * @param tokenCode token code
	 * @param clientIP 客户端IP
	 * @return 所有表名
	 */
	public StringResult getTableNames(final String tokenCode, final String clientIP) {
		// Builds one comma-separated string from every non-empty table name key in the database
		// manager's table map, e.g. keys "user" and "dept" give "user,dept" or "dept,user",
		// because Hashtable enumeration order is not defined.
		StringResult result = new StringResult();
		Host host = getHost(tokenCode, clientIP, result);
		if(host == null) {
			// With no host there is no locale to look up, so the code and a literal English
			// message are written directly.
			result.setCode(418);
			result.append("418");
			result.appendln(" - Host is null!");
			return result;
		}
		/** 每次操作都取一下前台消息，置空前台消息 */
		host.getForegroundMessage(true);
		// 判断是否是TekInfo客户端
		if(!isMilaLinClient(host, result)) {
			return result;
		}
		// 判断是否是管理员
		if(!isSupervisor(host, result)) {
			return result;
		}
		
		// The foreground message was read and discarded before the checks, so the read after this
		// work returns only what the listing itself produced.
		Hashtable<String, Table> tableHash = host.getTObjectManager().getDatabaseManager().getTables();
		if(tableHash != null) {
			StringBuilder tables = new StringBuilder();
			// A comma is written before every name except the first one written, so the string
			// never starts or ends with a comma.
			boolean delim = false;
			Enumeration<String> e = tableHash.keys();
			while(e.hasMoreElements()) {
				String name = e.nextElement();
				// Null or empty keys are skipped before the delimiter decision, so they never
				// cause a doubled comma.
				if(name != null && name.length() > 0) {
					if(delim) {
						tables.append(",");
					} else {
						delim = true;
					}
					tables.append(name);
				}
			}
			result.setCode(0);
			result.appendln(host.getLocaleString("message.resultMessage.ok"));
			/** 只给出操作后前台传来的消息 */
			String error = host.getForegroundMessage(true);
			if(error != null) {
				result.append(error);
			}
			// The joined names go in the value, separate from the message text, so the client can
			// split the value on commas.
			result.setValue(tables.toString());
		} else {
			// A missing table map is reported as an internal error, not as an empty list.
			result.setCode(500);
			/** 只给出操作后前台传来的消息 */
			String error = host.getForegroundMessage(true);
			if(error != null) {
				result.append(error);
			}
			result.append(host.getLocaleString("message.resultMessage.error.inside"));
			result.append(" - ");
			result.appendln(host.getLocaleString("message.error.noTables"));
		}
		return result;
	}

	/**
	 * 建立tables
	 * 
	 * @param tokenCode token code
	 * @param clientIP 客户端IP
	 * @param tableNames tableNames表名
	 * @return 返回说明
	 */
	public Result createTables(final String tokenCode, final String clientIP, final String[] tableNames) {
		// Creates each requested table that the database manager knows about and reports
		// "created/requested". Null, empty or unknown names are skipped but still count in the
		// requested total, so they force code 417; e.g. ["a", "", "b"] with both tables created
		// gives "2/3" and 417.
		Result result = new Result();
		Host host = getHost(tokenCode, clientIP, result);
		if(host == null) {
			result.setCode(418);
			result.append("418");
			result.appendln(" - Host is null!");
			return result;
		}
		/** 每次操作都取一下前台消息，置空前台消息 */
		host.getForegroundMessage(true);
		// 判断是否是TekInfo客户端
		if(!isMilaLinClient(host, result)) {
			return result;
		}
		// 判断是否是管理员
		if(!isSupervisor(host, result)) {
			return result;
		}
		
		// A null or empty name array is rejected with 419 before any table lookup is made.
		if(tableNames == null || tableNames.length <= 0) {
			result.setCode(419);
			result.appendln(host.getLocaleString("message.resultMessage.error.param"));
			return result;
		}
		
		Credentials credentials = host.getCredentials();
		if(credentials == null) {
			result.setCode(403);
			result.appendln(host.getLocaleString("message.resultMessage.error.noRight"));
			return result;
		}

		// The table definitions come from the same map that getTableNames lists, so only names
		// reported there can be created.
		Hashtable<String, Table> tableHash = host.getTObjectManager().getDatabaseManager().getTables();
		if(tableHash == null) {
			result.setCode(500);
			result.append(host.getLocaleString("message.resultMessage.error.inside"));
			result.append(" - ");
			result.appendln(host.getLocaleString("message.error.noTables"));
			return result;
		}
		// success counts only tables for which host.createTable returns true; length is the full
		// request size, including skipped entries.
		int success = 0;
		int length = tableNames.length;
		for(int i = 0; i < length; i++) {
			if(tableNames[i] == null || tableNames[i].length() <= 0) {
				continue;
			}
			Table table = tableHash.get(tableNames[i]);
			if(table == null) {
				continue;
			}
			boolean flag = host.createTable(table);
			if(flag) {
				success++;
			}
		}
		StringBuilder msg = new StringBuilder();
		// 创建表个数
		msg.append(host.getLocaleString("message.createTableCounts"));
		msg.append(": ");
		// 成功表个数/需要导入表个数
		msg.append(success).append("/").append(length);
		msg.append("\r\n");
		
		// Code 0 requires every entry of the request to succeed; any skipped or failed table gives
		// 417.
		if(success == length) {
			result.setCode(0);
		} else {
			result.setCode(417);
		}
		/** 只给出操作后前台传来的消息 */
		String error = host.getForegroundMessage(true);
		if(error != null) {
			result.append(error);
		}
		result.appendln(msg.toString());
		
		return result;
	}

	/**
	 * 初始化数据
	 * 
	 * @param tokenCode token code
	 * @param clientIP 客户端IP
	 * @param password 导入数据时需要输入的密码
	 * @return 返回说明
	 */
	public Result initial(final String tokenCode, final String clientIP, final String password) {
		// Imports every ".milalin" file found under "<root>/program" and its subdirectories. The
		// root comes from the properties section "milalin.path.root", key "path", and the caller's
		// password is passed on to each file's import.
		Result result = new Result();
		Host host = getHost(tokenCode, clientIP, result);
		if(host == null) {
			result.setCode(418);
			result.append("418");
			result.appendln(" - Host is null!");
			return result;
		}
		/** 每次操作都取一下前台消息，置空前台消息 */
		host.getForegroundMessage(true);
		// 判断是否是TekInfo客户端
		if(!isMilaLinClient(host, result)) {
			return result;
		}
		// 判断是否是管理员
		if(!isSupervisor(host, result)) {
			return result;
		}

		int[] count = null;
		
		// 取root path
		String root = host.getMilaLinProperties().get("milalin.path" + "." + "root", "path");
		if(root != null && root.length() > 0) {
			File rootFile = new File(root + File.separator + "program");
			// If the root is unset or the program directory is missing, count stays null and the
			// call ends with 500 instead of an import summary.
			if(rootFile != null && rootFile.exists() && rootFile.isDirectory()) {
				count = importData(host, rootFile.listFiles(), password, result);
			}
		}
		// importData returns a two-element array whenever it is called, so the 500 branch here is
		// reached only when the program directory was not found.
		if(count != null && count.length >= 2) {
			StringBuilder msg = new StringBuilder();
			// 导入成功个数
			msg.append(host.getLocaleString("message.import.successCounts")).append(": ").append(count[0]).append("\r\n");
			// 导入失败个数
			msg.append(host.getLocaleString("message.import.errorCounts")).append(": ").append(count[1]);
			
			// Code 0 means no failures. This includes the case where nothing was imported at all,
			// such as when no ".milalin" file was found.
			if(count[1] <= 0) {
				result.setCode(0);
			} else {
				result.setCode(417);
			}
			/** 只给出操作后前台传来的消息 */
			String error = host.getForegroundMessage(true);
			if(error != null) {
				result.append(error);
			}
			result.appendln(msg.toString());
		} else {
			result.setCode(500);
			/** 只给出操作后前台传来的消息 */
			String error = host.getForegroundMessage(true);
			if(error != null) {
				result.append(error);
			}
			result.append(host.getLocaleString("message.resultMessage.error.inside"));
			result.append(" - ");
			result.appendln(host.getLocaleString("message.error.invalidImportCounts"));
		}
		
		return result;
	}
	
	/**
	 * 导入文件名为tekinfo的文件
	 * 
	 * @param tokenCode token code
	 * @param clientIP 客户端IP
	 * @param fileName	导入文件名
	 * @param size		分段大小
	 * @param bytes		数据内容
	 * @return Result	返回参数结果
	 */
	public Result inport(final String tokenCode, final String clientIP, final String fileName, final long size, final byte[] bytes) {
		// Writes the uploaded bytes to a file of the same bare name in the host's private
		// directory, imports that one file with no password, then deletes it. This entry point
		// neither clears nor reads the host's foreground message.
		Result result = new Result();
		Host host = getHost(tokenCode, clientIP, result);
		if(host == null) {
			result.setCode(418);
			result.append("418");
			result.appendln(" - Host is null!");
			return result;
		}
		// 判断是否是TekInfo客户端
		if(!isMilaLinClient(host, result)) {
			return result;
		}
		// 判断是否是管理员
		if(!isSupervisor(host, result)) {
			return result;
		}
		
		// The name, a positive size and a non-empty byte array are all required; any one missing
		// gives 419 before anything is written to disk.
		if(fileName == null || fileName.length() <= 0 || size <= 0 || bytes == null || bytes.length <= 0) {
			result.setCode(419);
			result.appendln(host.getLocaleString("message.resultMessage.error.param"));
			return result;
		}
		
		// private目录下创建文件
		File file = createFile(host, fileName, size, 0, bytes, false, result);
		if(file == null || !file.exists()) {
			return result;
		}
		
		int[] count = null;
		
		// 导入private目录下文件
		File[] listFiles = new File[1];
		// A one-element array lets importData apply its usual per-file rules. If the name does not
		// end in ".milalin", nothing is imported, count is {0, 0} and the code is 0.
		listFiles[0] = file;
		// 导入无需密码
		count = importData(host, listFiles, null, result);
		
		if(count != null && count.length >= 2) {
			StringBuilder msg = new StringBuilder();
			// 导入成功个数
			msg.append(host.getLocaleString("message.import.successCounts")).append(": ").append(count[0]).append("\r\n");
			// 导入失败个数
			msg.append(host.getLocaleString("message.import.errorCounts")).append(": ").append(count[1]);
			
			if(count[1] <= 0) {
				result.setCode(0);
			} else {
				result.setCode(417);
			}
			result.appendln(msg.toString());
		} else {
			result.setCode(500);
			result.append(host.getLocaleString("message.resultMessage.error.inside"));
			result.append(" - ");
			result.appendln(host.getLocaleString("message.error.invalidImportCounts"));
		}
		
		// The temporary file is removed whatever the import outcome. The return value of delete is
		// not checked.
		file.delete();
		
		return result;
	}
		
	/**
	 * 导入，根据对象名称返回文件信息列表。
	 * 
	 * @param host Host
	 * @param files 目录列表
	 * @param password 导入数据时需要输入的密码
	 * @param result Result
	 * @return int[] 成功条数和失败条数
	 */
	private int[] importData (final Host host, final File[] files, final String password, final Result result) {
		// count[0] collects successes and count[1] collects failures across all files. A null
		// array, such as listFiles on an unreadable directory, gives {0, 0}.
		int[] count = new int[2];
		if(files == null) {
			return count;
		}
		int length = files.length;
		for(int i = 0; i < length; i++) {
			if(files[i] == null) {
				continue;
			}
			if(files[i].isFile()) {
				String name = files[i].getName();
				if(name != null && name.endsWith(".milalin")) {
					// Strips the ".milalin" suffix, which is 8 characters, to get the object name;
					// "user.milalin" becomes "user". Only files ending in exactly ".milalin" reach
					// this line, so the substring never goes negative.
					String objectName = name.substring(0, name.length() - 8);
					TObject tobject = host.getObject(objectName);
					// A file whose object name is unknown to the host is reported in the message
					// and skipped. It adds to neither count, so by itself it does not turn the
					// code into 417.
					if(tobject == null) {
						if(result != null) {
							result.append(objectName).append(":");
							result.appendln(host.getLocaleString("message.error.objectNotFound"));
						}
						continue;
					}
					// Every file is read as "milalin" format through the engine class named here.
					// TransferCount may be null, in which case that file adds nothing to either
					// total.
					TransferCount c = TransferFactory.Inport(host, "milalin", "net.milalin.object.transfer.DBImportEngine", null, tobject, files[i], password, true, null, result);
					if(c != null) {
						count[0] += c.getSuccessCount();
						count[1] += c.getFailureCount();
					}
				}
			} else if(files[i].isDirectory()) {
				// Subdirectories are imported recursively with the same password. Counts from
				// every level are added into the same two totals.
				int[] subCount = importData(host, files[i].listFiles(), password, result);
				count[0] += subCount[0];
				count[1] += subCount[1];
			}
		}
		return count;
	}
	
	/**
	 * 在private目录下创建文件
	 * 
	 * @param host Host
	 * @param fileName 文件名
	 * @param size 分段大小
	 * @param skip 分段索引
	 * @param bytes 文件数据
	 * @param append 是否在原文件尾部追加
	 * @param result Result
	 * @return File 
	 */
	private File createFile(final Host host, final String fileName, final long size, final long skip, final byte[] bytes, final boolean append, final Result result) {
		// Resolves the private directory and creates it with mkdir when it is missing. A path that
		// exists as a plain file, or a mkdir that fails, leaves dir null and ends the call with
		// 500.
		File dir = null;
		// 取private目录
		String path = host.getPrivateHostPath();
		if(path != null && path.length() > 0) {
			dir = new File(path);
			if(!dir.exists() || dir.isDirectory()) {
				if(!dir.exists()) {
					// mkdir creates only the last path segment, so a missing parent directory
					// makes this fail and the next check sets dir to null.
					dir.mkdir();
				}
				if(!dir.exists()) {
					dir = null;
				}
			} else {
				dir = null;
			}
		}
		if(dir == null) {
			result.setCode(500);
			result.appendln(host.getLocaleString("message.error.privateHostPath"));
			return null;
		}

		// 创建文件，只取文件名部分，不允许指向private目录以外
		File file = new File(dir, new File(fileName).getName());
		// append为false时，原文件存在要删除
		if(!append && file.exists()) {
			if(file.delete() == false) {
				StringBuilder msg = new StringBuilder();
				msg.append("Delete file error.[path=");
				msg.append(file.getAbsolutePath());
				msg.append("]");
				host.backgroundMessage(4, msg.toString(), 1);
				result.setCode(500);
				result.append(host.getLocaleString("message.resultMessage.error.inside"));
				result.append(" - ");
				result.appendln(host.getLocaleString("message.error.deleteFile"));
				return null;
			}
		}
		// A createNewFile failure is only logged here; the exists check that follows turns it into
		// a 500 result.
		if(!file.exists()) {
			try {
				file.createNewFile();
			} catch(IOException e) {
				StringBuilder error = new StringBuilder();
				error.append("IOException when create new file![file=");
				error.append(file.getAbsolutePath());
				error.append("] - ");
				if(e != null) {
					error.append(e.getMessage());
				}
				host.backgroundMessage(4, error.toString(), 1);
			}
		}
		if(!file.exists()) {
			result.setCode(500);
			result.append(host.getLocaleString("message.resultMessage.error.inside"));
			result.append(" - ");
			result.appendln(host.getLocaleString("message.file.notexist"));
			return null;
		}
		
		boolean flag = false;
		FileOutputStream fos = null;
		try {
			// The stream is opened without the append flag, so the bytes replace whatever the file
			// held before.
			fos = new FileOutputStream(file);
		} catch(IOException e) {
			StringBuilder error = new StringBuilder();
			error.append("IOException when construct FileOutputStream![file=");
			error.append(file.getAbsolutePath());
			error.append("] - ");
			if(e != null) {
				error.append(e.getMessage());
			}
			host.backgroundMessage(4, error.toString(), 1);
		}
		if(fos != null) {
			// flag becomes true only after both the write and the flush complete, so a failure in
			// either one gives the 500 result below.
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			try {
				bos.write(bytes);
				bos.flush();
				flag = true;
			} catch(IOException e) {
				StringBuilder error = new StringBuilder();
				error.append("IOException when write and flush FileOutputStream![file=");
				error.append(file.getAbsolutePath());
				error.append("] - ");
				if(e != null) {
					error.append(e.getMessage());
				}
				host.backgroundMessage(4, error.toString(), 1);
			}
			if(fos != null) {
				try {
					// Closing the buffered stream also closes the FileOutputStream it wraps.
					bos.close();
				} catch(IOException e) {
					StringBuilder error = new StringBuilder();
					error.append("IOException when close FileOutputStream![file=");
					error.append(file.getAbsolutePath());
					error.append("] - ");
					if(e != null) {
						error.append(e.getMessage());
					}
					host.backgroundMessage(4, error.toString(), 1);
				}
			}
		}
		
		// On any write failure the method returns null, so callers stop before importing a partial
		// file.
		if(!flag) {
			file = null;
			result.setCode(500);
			result.append(host.getLocaleString("message.resultMessage.error.inside"));
			result.append(" - ");
			result.append(host.getLocaleString("message.file.write.failure"));
		}
		
		return file;
	}
	
	/**
	 * 导出数据。
	 * 
	 * @param tokenCode token code
	 * @param clientIP 客户端IP
	 * @param parameters StringHash 参数，具体导出数据对象名称
	 * @return BlobResult 导出的文件信息列表
	 */
	public BlobResult export(final String tokenCode, final String clientIP, final StringHash parameters) {
		// Splits "object-names" on ";" and exports each name in turn with no password. Only the
		// last call's BlobResult is returned, e.g. "user;dept" runs two exports and returns the
		// one for "dept". The result is null when the list is empty.
		BlobResult blobResult = null; 
		String[] objectNames = DataUtility.StringToArray(parameters.get("object-names"), ";");
		if(objectNames == null || objectNames.length <= 0) {
			return blobResult;
		}
		for(String objectName: objectNames) {
			blobResult = export(tokenCode, clientIP, objectName, null);
		}
		return blobResult;
	}
			
	/**
	 * 导出数据。
	 * 
	 * @param tokenCode token code
	 * @param clientIP 客户端IP
	 * @param objectName 具体导出数据对象名称
	 * @param password 导出数据时需要输入的密码
	 * @return BlobResult 导出的文件信息列表
	 */
	public BlobResult export(final String tokenCode, final String clientIP, final String objectName, final String password) {
		BlobResult result = new BlobResult();
		Host host = getHost(tokenCode, clientIP, result);
		if(host == null) {
			// A missing host, or a host without an SQL executer, gives 401 with no message text.
			result.setCode(401);
			return result;
		}
		SQLExecuter sqlExecuter = host.getSQLExecuter();
		if(sqlExecuter == null) {
			result.setCode(401);
			return result;
		}
		// 判断是否是TekInfo客户端
		if(!isMilaLinClient(host, result)) {
			return result;
		}
		// 需要登录
		if(!isLoginClient(host, result)) {
			return result;
		}
		
		if(objectName == null || objectName.length() <= 0) {
			result.setCode(419);
			result.appendln(host.getLocaleString("message.resultMessage.error.param"));
			return result;
		}
		
		/** 每次操作都取一下前台消息，置空前台消息 */
		host.getForegroundMessage(true);
		
		// 取private目录
		File dir = host.getPrivateHostDir();
		if(dir == null) {
			result.setCode(500);
			result.appendln(host.getLocaleString("message.error.privateHostPath"));
			return result;
		}
		
		// 导出private目录下文件
		String[] objectNames = new String[1];
		objectNames[0] = objectName;
		// exportData returns one slot per requested name. A slot is null when that object could
		// not be exported.
		File[] files = exportData(host, objectNames, dir, password, sqlExecuter, result);
		if(files == null || files.length <= 0) {
			/** 只给出操作后前台传来的消息 */
			result.appendln(host.getForegroundMessage(true));
			return result;
		}
		
		// blobs keeps the positions of files, so a null file leaves a null Blob at the same index.
		result.setCode(0);
		int length = files.length;
		Blob[] blobs = new Blob[length];
		for(int i = 0; i < length; i++) {
			if(files[i] == null) {
				continue;
			}
			blobs[i] = new Blob();
			blobs[i].setFileName(files[i].getName());
			// Both the file name and the path hold only the bare name, not the file's absolute
			// location in the private directory.
			blobs[i].setPath(files[i].getName());
			blobs[i].setLength(files[i].length());
		}
		result.setBlobs(blobs);

		/** 只给出操作后前台传来的消息 */
		result.appendln(host.getForegroundMessage(true));
		result.appendln(host.getLocaleString("message.resultMessage.ok"));
		
		return result;
	}
	
	/**
	 * 导出，根据对象名称返回文件信息列表。
	 * 
	 * @param host Host
	 * @param objectNames 对象名称
	 * @param dir 导出临时保存目录
	 * @param password 导出数据时需要输入的密码
	 * @param sqlExecuter SQLExecuter
	 * @param result Result
	 * @return File[] 文件列表
	 */
	private File[] exportData(final Host host, final String[] objectNames, final File dir, final String password, final SQLExecuter sqlExecuter, final Result result) {
		// Slot i is set only when object i produced a TransferCount. Names that are null, unknown,
		// lack an exporter or fail to open leave their slot null.
		int length = objectNames.length;
		File[] files = new File[length];
		
		/** 取登录用户名 */
		String issue = null;
		// The logged-in user's name, or null without a user, is passed as the issuer to
		// export.initial for every file.
		User user = getUser(host);
		if(user != null) {
			issue = user.getName();
		}

		// One Condition is shared by all objects. The private export sets its count to 20 and
		// restarts skip at 0 on every call, so paging from one object does not carry over to the
		// next.
		Condition condition = new Condition();
		for(int i = 0; i < length; i++) {
			if(objectNames[i] == null) {
				continue;
			}
			TObject tobject = host.getObject(objectNames[i]);
			if(tobject == null) {
				result.append(objectNames[i]).append(":");
				result.appendln(host.getLocaleString("message.error.invalidObjectName"));
				continue;
			}
			
			// The file name matches what importData expects, e.g. object "user" gives
			// "user.milalin". An existing file of that name is overwritten when the stream is
			// opened.
			String fileName = tobject.getName() + ".milalin";
			
			File file = new File(dir, fileName);
			// A new Export is fetched for each object because the private export closes it after
			// writing.
			Export export = TransferFactory.GetExport(host, "milalin", null, result);
			if(export == null) {
				if(result != null) {
					result.append(objectNames[i]).append(":");
					result.appendln(host.getLocaleObjectString(objectNames[i], "message.export.error.exportNotFound"));
				}
				continue;
			}
			ExportTemplet templet = export.getExportTemplet();
			// When the exporter's templet names a different object, this object is skipped rather
			// than written in the wrong layout.
			if(templet != null && !TObject.match(objectNames[i], templet.getObjectName())) {
				if(result != null) {
					result.append(objectNames[i]).append(":");
					result.appendln(host.getLocaleString("message.import.error.templetIsNotMatch"));
				}
				continue;
			}
			
			TransferCount count = null;
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file);
			} catch(FileNotFoundException e) {
				if(result != null) {
					result.appendln(host.getLocaleString("message.export.error.file"));
				}
				StringBuilder error = new StringBuilder();
				error.append("FileNotFoundException when construct FileOutputStream![file=");
				error.append(file.getAbsolutePath());
				error.append("] - ");
				if(e != null) {
					error.append(e.getMessage());
				}
				host.backgroundMessage(4, error.toString(), 1);
			}
			if(fos != null) {
				BufferedOutputStream os = new BufferedOutputStream(fos);
				
				// Rows are written only when initial succeeds. If it fails, count stays null and
				// this object's slot stays null.
				if(export.initial(os, tobject, issue, password)) {
					count = export(host, export, tobject, condition, true, sqlExecuter);
				}

				if(fos != null) {
					try {
						// The file stream is closed here, after the private export has already
						// called export.close().
						fos.close();
					} catch(IOException e) {
						StringBuilder error = new StringBuilder();
						error.append("IOException when close FileOutputStream![file=");
						error.append(file.getAbsolutePath());
						error.append("] - ");
						if(e != null) {
							error.append(e.getMessage());
						}
						host.backgroundMessage(4, error.toString(), 1);
					}
				}
			}
			
			// A file is returned whenever a count exists, even if every row failed; the success
			// and failure counts go into the message text.
			if(count != null) {
				files[i] = file;
				if(result != null) {
					StringBuilder msg = new StringBuilder();
					msg.append(host.getLocaleString("message.export")).append(": ").append(tobject.getLocaleName(host.getLocaleManager())).append("\r\n");
					// 导出成功个数
					msg.append(host.getLocaleString("message.export.successCounts")).append(": ");
					msg.append(count.getSuccessCount()).append("\r\n");
					// 导出失败个数
					msg.append(host.getLocaleString("message.export.errorCounts")).append(": ");
					msg.append(count.getFailureCount()).append("\r\n"); 
					result.append(msg.toString());
				}
			}
		}
		
		return files;
	}
	
	/**
	 * 导出数据
	 * 
	 * @param host Host
	 * @param export Export
	 * @param tobject TObject
	 * @param condition Condition
	 * @param withLocalFile 是否同时导出本地文件
	 * @param sqlExecuter SQLExecuter
	 * @return TransferCount 导出成功和失败条数 
	 */
	private TransferCount export(final Host host, final Export export, final TObject tobject, final Condition condition, final boolean withLocalFile, final SQLExecuter sqlExecuter) {
		// Reads the object's table in pages of 20 rows and writes each row through the exporter,
		// optionally with its blob data. It counts each row as a success or a failure by the
		// return value of write, then closes the exporter.
		if(export == null || condition == null) {
			return null;
		}
		TransferCount count = new TransferCount();
		int skip = 0;
		// 分段进行导出
		condition.setCount(20);
		Object[] obs = null;
		// The loop continues only while a page comes back full. For 45 rows the pages are 20, 20
		// and 5, and the loop stops after the 5. For exactly 40 rows a third, empty page is read
		// before it stops. A null page also ends the loop.
		do {
			condition.setSkip(skip);
			obs = sqlExecuter.get(tobject.getTable(), condition);
			
			if(obs != null && obs.length > 0) {
				int length = obs.length;
				for(int i = 0; i < length; i++) {
					if(obs[i] == null) {
						continue;
					}
					
					TransferInfo transferInfo = new TransferInfo();
					// Each row is cast to a StringHash of column values, so the executer must
					// return rows in that form.
					StringHash info = (StringHash) obs[i];
					// 设置数据内容
					transferInfo.setInfo(info);
					// 是否同时导出本地文件
					if(withLocalFile) {
						// The row's identity column is parsed as a long and used to fetch the blob
						// belonging to that row.
						long objectId = DataUtility.StringToLong(info.get(tobject.getIdentity()));
						// 读取本地文件信息内容
						BlobObject blobObject = host.getBlobObject(tobject, objectId, info);
						// 设置本地文件信息内容
						if(blobObject != null) {
							// A row without a blob object is still written, just without blob
							// info.
							BlobInfo blobInfo = new BlobInfo(objectId, blobObject);
							transferInfo.setBlobInfo(blobInfo);
						}
					}
					
					boolean flag = export.write(tobject, transferInfo, withLocalFile);
					if(flag) {
						count.plusSuccessCount();
					} else {
						count.plusFailureCount();
					}
				}
				// skip advances by the number of rows actually returned, so the next query starts
				// right after this page.
				skip += length;
			}
		} while(obs != null && obs.length == condition.getCount());
		// 关闭Export
		export.close();
		
		return count;
	}
	
	/**
	 * 是否是管理员
	 * 
	 * @param host Host
	 * @param result Result
	 * @return boolean true: 是管理员；false: 不是管理员
	 */
	private boolean isSupervisor(final Host host, final Result result) {
		// Returns false when the credentials or the user is missing, or when the user is not a
		// supervisor. False also sets code 403 on the result, so result must not be null here,
		// unlike in isLoginClient.
		boolean flag = false;
		Credentials credentials = host.getCredentials();
		if(credentials != null) {
			User user = credentials.getUser();
			if(user != null) {
				flag = user.isSupervisor(host);
			}
		}
		if(!flag) {
			result.setCode(403);
			result.appendln(host.getLocaleString("message.noRight"));
		}
		return flag;
	}
	
	/**
	 * 取得指定对象的共有属性描述
	 * 
	 * @param tokenCode tokenCode
	 * @param clientIP 客户端IP
	 * @param objectName 对象名称
	 * @return PropertyResult 属性结果 
	 */
	public PropertyResult getObjectDefine(final String tokenCode, final String clientIP, final String objectName) {
		// Describes one object for a logged-in system client: its version fields, one Attribute
		// per property and one Mission per named command, with the field names that command
		// exposes.
		PropertyResult result = new PropertyResult();
		result.setObjectName(objectName);
		Host host = getHost(tokenCode, clientIP, result);
		if(host == null) {
			result.setCode(418);
			result.append("418");
			result.appendln(" - Host is null!");
			return result;
		}
		// 判断是否登录用户
		if(!isLoginClient(host, result)) {
			return result;
		}
		TObject tobject = host.getObject(objectName);
		if(tobject == null) {
			// An unknown object gives 500, with the object-localized "not found" text prefixed by
			// the name.
			result.setCode(500);
			StringBuilder error = new StringBuilder();
			error.append(objectName).append(": ");
			error.append(host.getLocaleObjectString(objectName, "message.error.objectNotFound"));
			error.append("\r\n");
			result.append(error.toString());
			return result;
		}
		// The version and field identities are set before the properties check, so a 500 for
		// missing properties still carries them.
		result.setVersion(tobject.getVersion());
		result.setResourceVersion(tobject.getResourceVersion());
		result.setIdField(tobject.getIdentity());
		result.setCodeField(tobject.getCodeIdentity());
		result.setNameField(tobject.getNameIdentity());
		
		Property[] properties = tobject.getProperties();
		if(properties == null || properties.length <= 0) {
			result.setCode(500);
			result.append(host.getLocaleObjectString(objectName, "message.error.propertyNotFound"));
			result.append("\r\n");
			return result;
		}
	
		result.setCode(0);
		result.appendln(host.getLocaleString("message.resultMessage.ok"));
		
		// attributes lines up with properties; a null property gives a null attribute at the same
		// index.
		Attribute[] attributes = new Attribute[properties.length];
		for(int i = 0; i < properties.length; i++) {
			attributes[i] = getAttribute(tobject, properties[i], host.getLocaleManager());
		}
		result.setAttributes(attributes);
	
		Command[] commands = tobject.getCommands();
		if(commands == null || commands.length <= 0) {
			return result;
		}
		int length = commands.length;
		// missions lines up with commands. Commands that are null or have an empty name leave a
		// null slot.
		Mission[] missions = new Mission[length];
		for(int i = 0; i < length; i++) {
			if(commands[i] == null) {
				continue;
			}
			String name = commands[i].getName();
			if(name == null || name.length() <= 0) {
				continue;
			}
			missions[i] = new Mission();
			missions[i].setName(name);
			
			int fieldLen = 0;
			Unit[] items = commands[i].getItemUnits();
			if(items != null && items.length > 0) {
				fieldLen = items.length; 
			}
			// fieldNames lines up with the command's item units. Null items and items with user
			// security above 0 leave null entries, e.g. A(0), B(2), C(0) give [A, null, C].
			String[] fieldNames = new String[fieldLen];
			if(fieldLen > 0) {
				for(int j = 0; j < fieldLen; j++) {
					if(items[j] == null) {
						continue;
					}
					if(items[j].getUserSecurity() > 0) {
						continue;
					}
					fieldNames[j] = items[j].getName();
				}
			}
			missions[i].setFieldNames(fieldNames);
		}
		result.setMissions(missions);
		
		return result;
	}
	
	/**
	 * 取得属性对象
	 * 
	 * @param tobject TObject
	 * @param property Property 属性
	 * @param localeManager LocaleManager 多语言管理器
	 * @return Attribute 属性对象
	 */
	private Attribute getAttribute(final TObject tobject, final Property property, final LocaleManager localeManager) {
		// Copies a property's name, localized display, variable, parse and format into a transport
		// Attribute. Enum names, values and localized shows go into three parallel arrays.
		Attribute attribute = null;
		if(tobject == null || property == null) {
			return attribute;
		}
		attribute = new Attribute();
		attribute.setName(property.getName());
		attribute.setDisplay(property.getLocaleName(localeManager));
		attribute.setVariable(property.getVariable());
		attribute.setParse(property.getParse());
		attribute.setFormat(property.getFormat());
		
		EnumValue[] enums = property.getEnums();
		if(enums != null && enums.length > 0) {
			int length = enums.length;
			String[] names = new String[length];
			String[] values = new String[length];
			String[] shows = new String[length];
			for(int i = 0; i < length; i++) {
				// A null enum leaves null at that index in all three arrays, keeping them aligned.
				if(enums[i] == null) {
					continue;
				}
				names[i] = enums[i].getName();
				values[i] = enums[i].getValue();
				shows[i] = enums[i].getDisplayValue(localeManager);
			}
			attribute.setEnums(names);
			attribute.setValues(values);
			attribute.setShows(shows);
		}
		attribute.setAffet(property.getTriggerField());

		return attribute;
	}
	
	/**
	 * 取得指定对象版本和资源文件信息
	 * 
	 * @param tokenCode tokenCode
	 * @param clientIP 客户端IP
	 * @param objectNames 对象名称列表
	 * @return VersionsResult 版本结果 
	 */
	public VersionsResult getVersions(final String tokenCode, final String clientIP, final String[] objectNames) {
		// Returns object and resource versions as arrays parallel to objectNames; a name that
		// cannot be resolved leaves null in both arrays.
		VersionsResult result = new VersionsResult();
		Host host = getHost(tokenCode, clientIP, result);
		if(host == null) {
			result.setCode(418);
			result.append("418");
			result.append(" - Host is null!");
			return result;
		}
		// 判断是否登录用户
		if(!isLoginClient(host, result)) {
			return result;
		}
		
		if(objectNames == null || objectNames.length <= 0) {
			result.setCode(419);
			result.appendln(host.getLocaleString("message.resultMessage.error.param"));
			return result;
		}
		
		result.setObjectNames(objectNames);
		// Code 0 is set before any lookup, so unknown names still give success with null versions.
		result.setCode(0);
		result.appendln(host.getLocaleString("message.resultMessage.ok"));

		int length = objectNames.length;
		String[] tobjectVersions = new String[length];
		String[] resourceVersions = new String[length];
		for(int i = 0; i < length; i++) {
			if(objectNames[i] == null) {
				continue;
			}
			// TekInfo特殊处理
			if(objectNames[i].equals("milalin")) {
				MilaLinProperties tp = host.getMilaLinProperties();
				if(tp == null) {
					continue;
				}
				String version = tp.get("milalin", "version");
				if(version != null && version.length() > 0) {
					tobjectVersions[i] = version;
				}
				String rVersion = tp.get("milalin", "resourceVersion");
				if(rVersion != null && rVersion.length() > 0) {
					resourceVersions[i] = rVersion;
				}
			} else {
				TObject tobject = host.getObject(objectNames[i]);
				if(tobject == null) {
					continue;
				}
				tobjectVersions[i] = tobject.getVersion();
				resourceVersions[i] = tobject.getResourceVersion();
			}
		}
		result.setTObjectVersions(tobjectVersions);
		result.setResourceVersions(resourceVersions);
		
		return result;
	}
	
	/**
	 * 获得资源文件属性和值
	 * 
	 * @param tokenCode 对方传来的键值
	 * @param clientIP 客户端IP
	 * @param objectName 要获取信息的模块名称
	 * @return ShowResult 返回包含属性名称和值的列表对象
	 */
	public ShowResult getResource(final String tokenCode, final String clientIP, final String objectName) {
		// Returns every key of the object's resource bundle with its localized value, as two
		// arrays of the same length.
		ShowResult result = new ShowResult();
		result.setObjectName(objectName);
		Host host = getHost(tokenCode, clientIP, result);
		if(host == null) {
			result.setCode(418);
			result.append("418");
			result.appendln(" - Host is null!");
			return result;
		}
		LocaleManager localeManager = host.getLocaleManager();
		// The locale manager is checked before login, because the messages below use it directly
		// rather than going through the host.
		if(localeManager == null) {
			result.setCode(500);
			result.append("500");
			result.appendln(" - LocaleManager is null!");
			return result;
		}
		// 判断是否登录用户
		if(!isLoginClient(host, result)) {
			return result;
		}
	
		// A missing bundle is treated as a bad object name and gives 419.
		ResourceBundle rb = localeManager.getObjectResourceBundle(objectName);
		if(rb != null) {
			result.setCode(0);
			result.appendln(localeManager.getString("message.resultMessage.ok"));
			
			ArrayList<String> names = new ArrayList<String>();
			ArrayList<String> shows = new ArrayList<String>();
			// ResourceBundle.getKeys also yields keys from parent bundles, so inherited entries
			// are included.
			Enumeration<String> e = rb.getKeys();
			if(e != null) {
				String key = null;
				while(e.hasMoreElements()) {
					key = e.nextElement();
					if(key == null || key.length() <= 0) {
						continue;
					}
					names.add(key);
					String value = rb.getString(key);
					if(value == null) {
						value = "";
					}
					// Adding to both lists in the same step keeps names and shows aligned; a null
					// value becomes "".
					shows.add(value);
				}
			}
			
			result.setNames(names.toArray(new String[names.size()]));
			result.setShows(shows.toArray(new String[shows.size()]));
		} else {
			result.setCode(419);
			result.appendln(localeManager.getString("message.resultMessage.error.param"));
		}
		
		return result;
	}
	
	/**
	 * 判断是否是Client客户端 system category
	 * 
	 * @param host Host
	 * @param result Result
	 * @return boolean true: 是；false：否
	 */
	private boolean isLoginClient(final Host host, final Result result) {
		// Passes only when the credentials carry a client of system category. Failure gives code
		// 400, and a null result is allowed, in which case nothing is written.
		boolean flag = false;
		Credentials credentials = host.getCredentials();
		if(credentials != null) {
			Client client = credentials.getClient();
			/** system类型：表示是系统级桌面客户端 */
			if(client != null && client.isSystemCategory()) {
				flag = true;
			}
		}
		if(!flag && result != null) {
			result.setCode(400);
			result.append(host.getLocaleString("message.noRight"));
			result.append("\r\n");
		}
		return flag;
	}
	
	/**
	 * 判断是否是TekInfo客户端
	 * 
	 * @param host Host
	 * @param result Result
	 * @return boolean true: 是；false：否
	 */
	private boolean isMilaLinClient(final Host host, final Result result) {
		// Same shape as isLoginClient, but the test is on the client's user name. Failure also
		// gives code 400.
		boolean flag = false;
		Credentials credentials = host.getCredentials();
		if(credentials != null) {
			Client client = credentials.getClient();
			// 判断是否是TekInfo客户端
			if(client != null) {
				String userName = client.getUserName();
				// Only a client whose user name is exactly "MilaLin", case-sensitive, passes.
				if(userName != null && userName.equals("MilaLin")) {
					flag = true;
				}
			}
		}
		if(!flag && result != null) {
			result.setCode(400);
			result.append(host.getLocaleString("message.noRight"));
			result.append("\r\n");
		}
		return flag;
	}

	/**
	 * 备份数据库
	 * @param tokenCode
	 * @param clientIP
	 * @param parameters
	 * @return Result
	 */
	public Result backup(final String tokenCode, final String clientIP, final StringHash parameters) {
		// BackupOp resolves the host and decides whether backup is allowed. It receives result so
		// it can add its own messages. The code is 0 or 417 by the backup outcome, or 403 when
		// backup is not allowed.
		Result result = new Result();
		BackupOp op = new BackupOp(tokenCode, clientIP, parameters, result);
		if(op.isCanBackup()) {
			boolean flag = op.backup();
			if(flag) {
				result.setCode(0);
			} else {
				result.setCode(417);
			}
		} else {
			result.setCode(403);
			if(op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleString("message.NoRight"));
		}
		return result;
	}
	
	/**
	 * 恢复数据库
	 * @param tokenCode
	 * @param clientIP
	 * @param parameters
	 * @return Result
	 */
	public Result restore(final String tokenCode, final String clientIP, final StringHash parameters) {
		// Mirrors backup through RestoreOp: 0 or 417 by the restore outcome, 403 when restore is
		// not allowed.
		Result result = new Result();
		RestoreOp op = new RestoreOp(tokenCode, clientIP, parameters, result);
		if(op.isCanRestore()) {
			boolean flag = op.restore();
			if(flag) {
				result.setCode(0);
			} else {
				result.setCode(417);
			}
		} else {
			result.setCode(403);
			if(op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleString("message.NoRight"));
		}
		return result;
	}
	
	/**
	 * 取得客户端IP或者User的登录次数列表
	 * 
	 * @param tokenCode
	 * @param clientIP
	 * @param parameters
	 * @return ObjectResult
	 */
	public ObjectResult getLoginCounts(final String tokenCode, final String clientIP, final StringHash parameters) {
		// Lists login counts for supervisors as records of three fields: id, times and latest
		// time. When no host is found, or the host is not alive, the result is returned without
		// any code being set here.
		ObjectResult result = new ObjectResult();
		LoginCountOp op = new LoginCountOp(tokenCode, clientIP, parameters, result);
		Host host = op.getHost();
		if(host == null || !host.isAlive()) {
			return result;
		}
		if(op.isSupervisor()) {
			op.clear();
			Object[] obs = op.search();
			if(obs != null) {
				result.setCode(0);
				result.appendln(op.getLocaleString("message.resultMessage.ok"));

				// The "type" parameter picks the id field's label, while op.getType() picks how
				// the id is shown. A type that is neither IP nor User leaves the label unset.
				int type = DataUtility.StringToInt(parameters.get("type"));
				// records lines up with obs; a null entry leaves a null record.
				Record[] records = new Record[obs.length];
				for(int i = 0; i < obs.length; i++) {
					if(obs[i] == null) {
						continue;
					}
					StringHash info = (StringHash) obs[i];
					records[i] = new Record();
					Field[] fields = new Field[3];
					fields[0] = new Field();
					fields[0].setFormat(Field.FORMAT_TEXTFIELD);
					fields[0].setName("count_id");
					// LoginCount store类型：1为IP，2为User
					if(type == LoginCountManager.TYPE_IP) {
						fields[0].setDisplay(host.getLocaleString("property.loginCount.count_id.ip"));
					} else if(type == LoginCountManager.TYPE_USER) {
						fields[0].setDisplay(host.getLocaleString("property.loginCount.count_id.user"));
					}
					String id = info.get("count_id");
					fields[0].setValue(id);
					// LoginCount store类型为IP时显示IP地址
					if(op.getType() == LoginCountManager.TYPE_IP) {
						// For IP counts the id holds the address as a number, converted to dotted
						// text for display while the raw id is kept as the value.
						fields[0].setShow(DataUtility.LongToIp(DataUtility.StringToLong(id)));
					} else {
						fields[0].setShow(id);
					}
					
					fields[1] = new Field();
					fields[1].setFormat(Field.FORMAT_TEXTFIELD);
					fields[1].setName("count_times");
					fields[1].setDisplay(host.getLocaleString("property.loginCount.count_times"));
					int times = DataUtility.StringToInt(info.get("count_times"));
					fields[1].setValue(times);
					fields[1].setShow(times + "");
					
					fields[2] = new Field();
					fields[2].setFormat(8);
					fields[2].setName("count_latest");
					fields[2].setDisplay(host.getLocaleString("property.loginCount.count_latest"));
					// The latest time is kept as a long value and shown through LongToDateString.
					long latest = DataUtility.StringToLong(info.get("count_latest"));
					fields[2].setValue(latest);
					fields[2].setShow(DataUtility.LongToDateString(latest));
					
					records[i].setFields(fields);
				}
				result.setRecords(records);
			} else {
				result.setCode(417);
				result.appendln(host.getForegroundMessage(true));
			}
		} else {
			result.setCode(403);
			if(op.getHost() != null) {
				result.appendln(host.getForegroundMessage(true));
			}
			result.appendln(op.getLocaleString("message.NoRight"));
		}
		return result;
	}

	/**
	 * 从库中删除数据
	 * 
	 * @param tokenCode
	 * @param clientIP
	 * @param parameters
	 * @return Result
	 */
	public Result removeLoginCount(final String tokenCode, final String clientIP, final StringHash parameters) {
		// Removes one login count entry by the "count_id" parameter for supervisors. Code 0 is set
		// once op.remove returns.
		Result result = new Result();
		LoginCountOp op = new LoginCountOp(tokenCode, clientIP, parameters, result);
		Host host = op.getHost();
		if(host == null || !host.isAlive()) {
			return result;
		}
		if(op.isSupervisor()) {
			String id = parameters.get("count_id");
			op.remove(id);
			result.setCode(0);
			result.appendln(op.getLocaleString("message.resultMessage.ok"));
		} else {
			result.setCode(403);
			if(op.getHost() != null) {
				result.appendln(host.getForegroundMessage(true));
			}
			result.appendln(op.getLocaleString("message.NoRight"));
		}
		return result;
	}
	
	/**
	 * 清空LoginCount
	 * 
	 * @param tokenCode
	 * @param clientIP
	 * @param parameters
	 * @return Result
	 */
	public Result clearLoginCount(final String tokenCode, final String clientIP, final StringHash parameters) {
		// Supervisor-only call that runs op.clear() and reports 0. Others get 403 with the host's
		// pending message.
		Result result = new Result();
		LoginCountOp op = new LoginCountOp(tokenCode, clientIP, parameters, result);
		Host host = op.getHost();
		if(host == null || !host.isAlive()) {
			return result;
		}
		if(op.isSupervisor()) {
			op.clear();
			result.setCode(0);
			result.appendln(op.getLocaleString("message.resultMessage.ok"));
		} else {
			result.setCode(403);
			if(op.getHost() != null) {
				result.appendln(host.getForegroundMessage(true));
			}
			result.appendln(op.getLocaleString("message.NoRight"));
		}
		return result;
	}
}
