/*
 * Carries out the remote system operations: file download, uploading and removing temporary files,
 * server time, auth URLs, object and command metadata, record lists and cache clearing. Most
 * methods follow one pattern. They wrap the token and client IP in an Operation, check that its
 * Host exists (and usually that it is alive), then check the parameters and the user's role.
 * Failures are reported as a numeric code plus a message appended to the result: 418 for a missing
 * host, 419 for bad parameters, 403 for no right, 417 for missing targets or file failures, and
 * 500 for internal failures. Success sets code 0. File access is confined to the host's private
 * directories.
 */
package net.milalin.remoting;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import net.milalin.database.Condition;
import net.milalin.object.Command;
import net.milalin.object.ObjectOp;
import net.milalin.object.Operation;
import net.milalin.object.TObject;
import net.milalin.object.Unit;
import net.milalin.system.Host;
import net.milalin.system.MilaLin;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.FileUtility;
import net.milalin.util.StringHash;

public class SystemRm extends Rm {
	/**
	 * Parameter key for the download path, which must contain the name of the host's private
	 * directory followed by the path below it.
	 */
	public static final String KEY_FILE_PATH = "file-path";
	public static final String KEY_FILE_NAME = "file-name";
	/**
	 * Parsed with DataUtility.StringToBoolean in uploadTempFile; when true, the whole upload temp
	 * directory is emptied before the new file is written.
	 */
	public static final String KEY_CLEAR_TEMP = "clear-temp";
	/**
	 * Parsed as a boolean and passed to getAuthClientProperty together with the requested property
	 * name.
	 */
	public static final String KEY_RESET = "reset";

	/**
	 * 下载一个文件
	 */
	@Deprecated
    public FileResult download(String tokenCode, String clientIp, String[] keys, String[] values) {
    	// Builds a StringHash from parallel key and value arrays, then delegates to the StringHash
    	// overload.
    	return this.download(tokenCode, clientIp, DataUtility.ArrayToInfo(keys, values));
    }
    
	/**
	 * 下载一个文件
	 */
	@Deprecated
    public FileResult download(String tokenCode, String clientIp, StringHash parameters) {
		FileResult result = new FileResult();
		// These checks run before any Operation is built, so an empty token, IP or parameter set
		// gets 419 without any host lookup.
		if (tokenCode == null || tokenCode.isEmpty() || clientIp == null ||  clientIp.isEmpty() || parameters == null) {
        	result.setCode(419);
            result.append("419").appendln(" - Parameters error!");
            return result;
		}
		String fileRelativePath = parameters.get(KEY_FILE_PATH);
		if (fileRelativePath == null || fileRelativePath.isEmpty()) {
			result.setCode(419);
            result.append("419").appendln(" - Parameters error!");
            return result;
		}
		// The Operation resolves the host from the token and IP and writes its messages into
		// result; the parameters are attached so skip and count can be read through op later.
		Operation op = new Operation(tokenCode, clientIp, result);
		op.setParameters(parameters);
        Host host = op.getHost();
        if (host == null) {
        	result.setCode(418);
            result.append("418").appendln(" - Host is null!");
            return result;
        }
        // Only files under the host's private directory can be served; a host without one gets
        // 403.
        File hostDownloadDir = host.getPrivateHostDir();
        if (hostDownloadDir == null) {
        	result.setCode(403);
        	result.appendln(op.getLocaleString("message.noRight"));
            return result;
        }
        // Forward slashes become the platform's separator and one leading separator is dropped, so
        // "/a/b" and "a/b" are matched the same way below.
        fileRelativePath = fileRelativePath.replace('/', File.separatorChar);
        if (fileRelativePath.startsWith(File.separator)) {
        	fileRelativePath = fileRelativePath.substring(1);
        }
        // The path must contain the private directory's name followed by at least one more
        // character, and the part after the name and one separator is taken as relative to
        // hostDownloadDir. For example, with the directory named "priv", "x/priv/a.txt" gives
        // index 2, 2+4=6 < 12, and substring(7) is "a.txt". "x/priv" is refused because 6 >= 6.
        String downloadDirName = hostDownloadDir.getName();
        int downloadDirNameIdx = fileRelativePath.indexOf(downloadDirName);
        if (downloadDirNameIdx < 0 || downloadDirNameIdx + downloadDirName.length() >= fileRelativePath.length()) {
        	result.setCode(403);
        	result.appendln(op.getLocaleString("message.noRight"));
            return result;
        }
        File file = new File(hostDownloadDir, fileRelativePath.substring(downloadDirNameIdx + downloadDirName.length() + 1));
        // the resolved file must stay inside the host directory
        boolean inside = false;
        try {
        	// Canonical paths resolve ".." and links, so a relative part that climbs out fails the
        	// prefix test. Adding the separator stops a sibling such as "priv2" from matching
        	// "priv", and it also refuses the directory itself.
        	inside = file.getCanonicalPath().startsWith(hostDownloadDir.getCanonicalPath() + File.separator);
        } catch (IOException e) {
        	// A path that cannot be resolved canonically is treated as outside and refused.
        	inside = false;
        }
        if (!inside) {
        	result.setCode(403);
        	result.appendln(op.getLocaleString("message.noRight"));
            return result;
        }
        if (!file.exists()) {
        	result.setCode(417);
        	result.appendln(op.getLocaleString("message.error.fileNotFound"));
            return result;
        }
        // If opening fails, the error is logged through backgroundMessage and bis stays null,
        // which leads to code 500 below.
        BufferedInputStream bis = null;
        try {
			bis = new BufferedInputStream(new FileInputStream(file));
		} catch (IOException e) {
			StringBuilder error = new StringBuilder();
			error.append("IOException when construct FileInputStream![file=");
			error.append(file.getAbsolutePath());
			error.append("] - ");
			if (e != null) error.append(e.getMessage());
	        host.backgroundMessage(3, error.toString(), 1);
		}
		if (bis != null) {
	        // The name and full file length are set before the slice is read, so the client learns
	        // the total size even when it asks for only part of the file.
	        result.setCode(0);
	        result.setFileName(file.getName());
	        result.setLength(file.length());
	        // Skip and count are the parameters' values, read through op.
	        long skip = DataUtility.StringToLong(op.getParameterValue("skip"));
	        int readCount = DataUtility.StringToInt(op.getParameterValue("count"));
	        result.setSkip(skip);
	        int available = 0;
	        try {
	        	bis.skip(skip);
				// After the skip, available() gives the bytes readable without blocking, and that
				// count is the upper bound for this read.
				available = bis.available();
			} catch (IOException e) {
				StringBuilder error = new StringBuilder();
				error.append("IOException when set skip or available on FileInputStream![file=");
				error.append(file.getAbsolutePath());
				error.append("] - ");
				if (e != null) error.append(e.getMessage());
		        host.backgroundMessage(3, error.toString(), 1);
			}
	        // A count of zero or less, or one past what is available, means "read the rest". For
	        // example, a 1000-byte file with skip 200 leaves 800 available: count 0 gives 800,
	        // count 300 gives 300, and count 5000 gives 800.
	        if (readCount <= 0 || readCount > available) readCount = available;
	        if (readCount > 0) {
        		byte[] bs = new byte[readCount];
                try {
    				bis.read(bs);
    			} catch (IOException e) {
    				StringBuilder error = new StringBuilder();
    				error.append("IOException when get bytes from FileInputStream![file=");
    				error.append(file.getAbsolutePath());
    				error.append("] - ");
    				if (e != null) error.append(e.getMessage());
    		        host.backgroundMessage(4, error.toString(), 1);
    			}
                // The buffer is attached even if the read threw, since the error is only logged.
                result.setBytes(bs);
	        }
			// Close failures are only logged; the result code stays 0.
			try {
				bis.close();
			} catch (IOException e) {
				StringBuilder error = new StringBuilder();
				error.append("IOException when close FileInputStream![file=");
				error.append(file.getAbsolutePath());
				error.append("] - ");
				if (e != null) error.append(e.getMessage());
				host.backgroundMessage(4, error.toString(), 1);
			}
		} else {
           	// Reached only when the file existed but could not be opened.
           	result.setCode(500);
		}
        return result;
    }
    
	/**
	 * 上传一个临时文件
	 */
	public Result uploadTempFile(String tokenCode, String clientIp, 
			StringHash parameters, InputStream is) {
		Result result = new Result();
		Operation op = new Operation(tokenCode, clientIp, result);
		Host host = op.getHost();
        // Unlike download, the host must also be alive here.
        if (host == null || !host.isAlive()) {
        	result.setCode(418);
            result.appendln("418 - Host is null or is not alive!");
            return result;
        }
		if (parameters == null || is == null) {
        	result.setCode(419);
        	result.appendln(host.getLocaleString("message.resultMessage.error.param"));
            return result;
		}
		String tmpFileName = parameters.get(KEY_FILE_NAME);
		if (tmpFileName == null || tmpFileName.isEmpty()) {
			result.setCode(419);
            result.appendln(host.getLocaleString("message.resultMessage.error.param"));
            return result;
		}
		File dir = host.getPrivateUploadTempDir();
		if (dir == null) {
        	result.setCode(417);
            result.appendln(host.getLocaleString("message.error.private"));
            return result;
		}
		boolean b = true;
		// b records whether clearing succeeded; a failed clear blocks the write below.
		boolean clearTemp = DataUtility.StringToBoolean(parameters.get(KEY_CLEAR_TEMP));
		if (clearTemp) {
			b = FileUtility.ClearDir(dir);
		}
		// Only the last name component of file-name is kept, so "a/b/c.tmp" is written as "c.tmp"
		// directly inside the temp directory.
		File file = new File(dir, new File(tmpFileName).getName());
		if (file.exists()) {
			// An existing file of that name is deleted first; &= keeps any earlier clearing
			// failure.
			b &= file.delete();
		}
		// If clearing or deletion failed, nothing is written and the deleteTempFiles message is
		// returned with 417.
		if (b) {
			BufferedOutputStream bos = null;
			try {
				bos = new BufferedOutputStream(new FileOutputStream(file));
			} catch (IOException e) {
				b = false;
				StringBuilder error = new StringBuilder();
				error.append("IOException when construct FileOutputStream!");
				error.append("[file=");
				error.append(file.getAbsolutePath());
				error.append("] - ");
				if (e != null) error.append(e.getMessage());
		        host.backgroundMessage(3, error.toString(), 1);
			}
			if (bos != null) {
				BufferedInputStream bins = new BufferedInputStream(is);
				// Copies in 8 KiB chunks until read returns -1 or 0, or until an IOException
				// forces length to 0 and b to false. The input stream is left for the caller to
				// close.
				byte[] bytes = new byte[8*1024];
				int length = 0;
				do {
					try {
						length = bins.read(bytes);
						if (length > 0) bos.write(bytes, 0, length);
					} catch (IOException e) {
						length = 0;
						b = false;
						StringBuilder error = new StringBuilder();
						error.append("IOException when copy bytes from InputStream to FileInputStream![file=");
						error.append(file.getAbsolutePath());
						error.append("] - ");
						if (e != null) error.append(e.getMessage());
				        host.backgroundMessage(3, error.toString(), 1);
					}
				} while (length > 0);
				// Closing flushes the buffered bytes to the file; a failure here is logged but
				// does not change b.
				try {
					bos.close();
				} catch (IOException e) {
					StringBuilder error = new StringBuilder();
					error.append("IOException when close FileOutputStream![file=");
					error.append(file.getAbsolutePath());
					error.append("] - ");
					if (e != null) error.append(e.getMessage());
					host.backgroundMessage(3, error.toString(), 1);
				}
			}
		    // b is false if the output file could not be opened or the copy threw.
		    if (b) {
		        result.setCode(0);
	        	result.appendln(host.getLocaleString("message.resultMessage.ok"));
		    } else {
	        	result.setCode(417);
	            result.appendln(host.getLocaleString("message.error.uploadTempFile"));
		    }
		} else {
        	result.setCode(417);
            result.appendln(host.getLocaleString("message.error.deleteTempFiles"));
		}
        return result;
    }
	
	/**
	 * 删除一个临时文件
	 */
	public Result removeTempFile(String tokenCode, String clientIp, StringHash parameters) {
		Result result = new Result();
		Operation op = new Operation(tokenCode, clientIp, result);
		Host host = op.getHost();
        if (host == null || !host.isAlive()) {
        	result.setCode(418);
            result.appendln("418 - Host is null or is not alive!");
            return result;
        }
		if (parameters == null) {
        	result.setCode(419);
        	result.appendln(host.getLocaleString("message.resultMessage.error.param"));
            return result;
		}
		String tmpFileName = parameters.get(KEY_FILE_NAME);
		if (tmpFileName == null || tmpFileName.isEmpty()) {
			result.setCode(419);
            result.appendln(host.getLocaleString("message.resultMessage.error.param"));
            return result;
		}
		File dir = host.getPrivateUploadTempDir();
		if (dir == null) {
        	result.setCode(417);
            result.appendln(host.getLocaleString("message.error.private"));
            return result;
		}
		boolean b = true;
		// The name is stripped to its last component as in uploadTempFile; a file that does not
		// exist counts as removed.
		File file = new File(dir, new File(tmpFileName).getName());
		if (file.exists()) {
			b = file.delete();
		}
		if (b) {
	        result.setCode(0);
        	result.appendln(host.getLocaleString("message.resultMessage.ok"));
		} else {
        	result.setCode(417);
            result.appendln(host.getLocaleString("message.error.deleteTempFiles"));
		}
        return result;
    }
	
    /**
     * 服务器当前时间
     */
    public Result getServerTime(String tokenCode, String clientIp) {
    	Result result = new Result();
    	Operation op = new Operation(tokenCode, clientIp, result);
        Host host = op.getHost();
        if (host == null) {
        	result.setCode(418);
            result.append("418").appendln(" - Host is null!");
        } else {
            result.setCode(0);
            // The time comes from the host's clock as milliseconds, not from this method.
            result.setValue(host.currentTimeMillis());
        }
        return result;
    }
    
    /**
     * 获得授权码链接
     */
    public Result getAuthUrl(String tokenCode, String clientIp, StringHash parameters) {
    	Result result = new Result();
    	Operation op = new Operation(tokenCode, clientIp, result);
        op.setParameters(parameters);
        Host host = op.getHost();
        if (host == null || !host.isAlive()) {
        	result.setCode(418);
            result.appendln("418 - Host is null!");
            return result;
        }
        MilaLin milalin = op.getMilaLin();
        if (milalin == null) {
        	result.setCode(500);
        	result.appendln(op.getLocaleString("message.resultMessage.error.inside"));
            return result;
        }
        String url = null;
        // The "name" parameter selects the auth client property. The names tokenCode, root,
        // tokenSecret, callbackURL and ssl are never looked up and end in 419, as does an unknown
        // name.
        String type = parameters.get("name");
        if (type != null && !type.isEmpty() && !type.equals("tokenCode") 
        		&& !type.equals("root") 
        		&& !type.equals("tokenSecret")
        		&& !type.equals("callbackURL")
        		&& !type.equals("ssl")
        				) {
		    boolean reset = DataUtility.StringToBoolean(parameters.get(KEY_RESET));
        	url = milalin.getAuthClientProperty(type, reset);
        }
        // A null or empty URL, whatever the cause, is reported as a parameter error.
        if (url != null && !url.isEmpty()) {
        	result.setCode(0);
            result.setValue(url);
        } else {
        	result.setCode(419);
        	result.appendln(op.getLocaleString("message.resultMessage.error.param"));
        }
        return result;
    }
    
    /**
     * 获得对象名称集合
     */
    public Result getObjectNames(String tokenCode, String clientIp, StringHash parameters) {
    	Result result = new Result();
    	Operation op = new Operation(tokenCode, clientIp, result);
    	op.setParameters(parameters);
    	Host host = op.getHost();
    	if (host == null || !host.isAlive()) {
        	result.setCode(418);
            result.append("418").appendln(" - Host is null!");
            return result;
    	}
		User user = host.getUser();
		// Listing object names requires the auditor role.
		if (user == null || !user.isAuditorRole()) {
        	result.setCode(403);
        	result.appendln(op.getLocaleString("message.resultMessage.error.noRight"));
			return result;
		}
        result.setCode(0);
        StringBuilder sb = new StringBuilder();
        boolean delim = false;
        // The output has the form "name=LocaleName" joined by ";". For example, objects A and B
        // named Alpha and Beta give "A=Alpha;B=Beta", in Hashtable iteration order. With no usable
        // entries the value is an empty string.
        Hashtable<String, TObject> hash = host.getObjects();
        if (hash != null) {
            Iterator<Map.Entry<String, TObject>> it = hash.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, TObject> e = it.next();
                String objectName = e.getKey();
                TObject tobject = e.getValue();
                if (objectName == null || objectName.isEmpty() || tobject == null) continue;
                // The delim flag puts ";" only between entries, never before the first one.
                if (delim) sb.append(";"); else delim = true;
                sb.append(objectName).append("=").append(tobject.getLocaleName(host.getLocaleManager()));
            }
        }
        result.setValue(sb.toString());
        return result;
    }
    
    /**
     * 获得Command对象的Item单位
     */
    public Result getCommandItems(String tokenCode, String clientIp, StringHash parameters) {
    	Result result = new Result();
    	Operation op = new Operation(tokenCode, clientIp, result);
    	op.setParameters(parameters);
    	Host host = op.getHost();
    	if (host == null || !host.isAlive()) {
        	result.setCode(418);
            result.append("418").appendln(" - Host is null!");
            return result;
    	}
		User user = host.getUser();
		if (user == null || !user.isAuditorRole()) {
        	result.setCode(403);
        	result.appendln(op.getLocaleString("message.resultMessage.error.noRight"));
			return result;
		}
		String objectName = parameters.get("objectName");
        TObject tobject = host.getObject(objectName);
        if (tobject == null) {
        	result.setCode(417);
            result.append(objectName).append(":")
                  .appendln(op.getLocaleString("message.error.objectNotFound"));
            return result;
        }
        // The command is looked up by the "command" parameter on the object named by "objectName".
        Command command = tobject.getCommand(parameters.get("command"));
        if (command == null) {
        	result.setCode(417);
            result.appendln(op.getLocaleString("message.error.commandNotFound"));
            return result;
        }
        result.setCode(0);
        StringBuilder sb = new StringBuilder();
        boolean delim = false;
        // Unit names are joined with ";"; null units and empty names are skipped.
        Unit[] units = command.getItemUnits();
        if (units != null) {
        	for (Unit unit: units) {
        		if (unit == null) continue;
        		String name = unit.getName();
        		if (name == null || name.isEmpty()) continue;
        		if (delim) sb.append(";"); else delim = true;
        		sb.append(name);
        	}
        }
        result.setValue(sb.toString());
        return result;
    }

    /**
     * 获得对象记录的列表
     */
    public ObjectResult getList(String tokenCode, String clientIp, StringHash parameters) {
    	ObjectResult result = new ObjectResult();
    	Operation op = new Operation(tokenCode, clientIp, result);
    	op.setParameters(parameters);
    	Host host = op.getHost();
        if (host == null || !host.isAlive()) {
        	result.setCode(418);
            result.append("418").appendln(" - Host is null!");
            return result;
        }
		User user = host.getUser();
        if (user == null) {
        	result.setCode(403);
        	result.appendln(op.getLocaleString("message.resultMessage.error.noRight"));
        	return result;
        }
		String objectName = parameters.get("objectName");
        TObject tobject = host.getObject(objectName);
        if (tobject == null) {
        	result.setCode(417);
            result.append(objectName).append(":")
            	  .appendln(op.getLocaleString("message.error.objectNotFound"));
            return result;
        }
    	boolean hasPermission = false;
    	// The ObjectRecord object requires the comptroller role; every other object requires the
    	// auditor role.
    	if (objectName.equals("ObjectRecord")) {
    		if (user.isComptrollerRole()) {
    			hasPermission = true;
    		}
    	} else {
    		if (user.isAuditorRole()) {
    			hasPermission = true;
    		}
    	}
    	if (!hasPermission) {
        	result.setCode(403);
        	result.appendln(op.getLocaleString("message.resultMessage.error.noRight"));
        	return result;
    	}
        // The object's own ObjectRm class is instantiated to get an ObjectOp, which supplies the
        // quick-search condition and the field layout for each record.
        Object obj = host.makeInstance(tobject.getObjectRmClass());
        if (obj == null || !(obj instanceof ObjectRm)) {
        	result.setCode(500);
        	result.appendln(op.getLocaleString("message.error.rmClassNotFound"));
            return result;
        }
        ObjectOp objectOp = ((ObjectRm) obj).getObjectOp(tokenCode, clientIp, parameters, result);
        if (objectOp == null) {
        	result.setCode(500);
        	result.appendln(op.getLocaleString("message.error.opNotFound"));
            return result;
        }
        result.setCode(0);
        // The "list" command and the parameters are set on the op before it builds the
        // quick-search condition and the fields.
        objectOp.setCommand("list");
        objectOp.setParameters(parameters);
        // The condition starts empty; quick-search adds a clause only when the op returns one for
        // the text.
        Condition condition = new Condition();
        String quickSearch = parameters.get("quick-search");
        if (quickSearch != null && !quickSearch.isEmpty()) {
        	Condition qsCond = objectOp.getQuickSearchCondition(quickSearch);
        	if (qsCond != null) {
        		condition.add(qsCond);
        	}
        }
        // The total is counted with only the filter, before skip, count and order are set, so the
        // value is the full match count. With 53 matches and skip 50, for instance, the value is
        // still 53.
        int total = host.getTotalRecords(tobject, condition);
        result.setValue(total);
        // When nothing matches, no search runs and the records stay unset.
        if (total > 0) {
	        int skip = DataUtility.StringToInt(parameters.get("skip"));
	        condition.setSkip(skip);
	        int count = DataUtility.StringToInt(parameters.get("count"));
	        condition.setCount(count);
	        String order = parameters.get("order");
	        condition.setOrder(order);
	        boolean desc = DataUtility.StringToBoolean(parameters.get("desc"));
	        condition.setDesc(desc);
	        Object[] objs = host.search(tobject, condition);
	        if (objs != null) {
	            // Each search hit is a StringHash; a null hit leaves a null slot, so record
	            // indexes line up with the search results.
	            Record[] records = new Record[objs.length];
	        	for (int i = 0; i < objs.length; i++) {
	        		StringHash info = (StringHash) objs[i];
	        		if (info == null) continue;
	        		// The id and display name are read from the object's identity and
	        		// name-identity columns.
	        		long id = DataUtility.StringToLong(info.get(tobject.getIdentity()));
	        		records[i] = new Record();
		            Field[] fields = objectOp.getFields(tobject, info, objectOp.getItemUnits(), false);
		            records[i].setFields(fields);
		            records[i].setId(id);
		            records[i].setName(info.get(tobject.getNameIdentity()));
	        	}
	            result.setRecords(records);
	        }
        }
		return result;
    }
    
    /**
     * 清除一个对象的属性和列表缓存
     */
    public Result clearCache(String tokenCode, String clientIp, StringHash parameters) {
    	// The result is created as an ObjectResult but used only through the Result interface.
    	Result result = new ObjectResult();
    	Operation op = new Operation(tokenCode, clientIp, result);
    	op.setParameters(parameters);
    	Host host = op.getHost();
        if (host == null || !host.isAlive()) {
        	result.setCode(418);
            result.append("418").appendln(" - Host is null!");
            return result;
        }
		User user = host.getUser();
        if (user == null || !user.isAuditorRole()) {
        	result.setCode(403);
        	result.appendln(op.getLocaleString("message.resultMessage.error.noRight"));
        	return result;
        }
        MilaLin milalin = host.getMilaLin();
        if (milalin == null) {
        	result.setCode(500);
        	result.appendln(op.getLocaleString("message.resultMessage.error.inside"));
            return result;
        }
		String objectName = parameters.get("objectName");
		// A missing or empty objectName clears nothing, yet the call still reports code 0 with the
		// ok message.
		if (objectName != null && !objectName.isEmpty()) {
			milalin.clearCache(objectName);
		}
        result.setCode(0);
        result.appendln(op.getLocaleString("message.resultMessage.ok"));
        return result;
    }
}
