/*
 * Restores backed-up object data into the database from timestamped directories under the root
 * path's program/restore folder. The public restore walks each backup directory and reads its
 * manifest.conf for the time range and the list of objects. For each object it opens
 * <object>/<object>.milalin and reads three sections in order from one buffered stream: a table
 * section that is skipped, an info section of records to write, and a remove section of ids to
 * delete. Success and failure counts are summed from record to object to directory to total, and
 * each level reports through foregroundMessage. isCanRestore is a separate check that requires
 * both a system-category client and an auditor user.
 */
package net.milalin.transfer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import net.milalin.database.SQLExecuter;
import net.milalin.database.Table;
import net.milalin.object.BLOBStructure;
import net.milalin.object.Operation;
import net.milalin.object.TObject;
import net.milalin.object.transfer.TransferCount;
import net.milalin.system.Client;
import net.milalin.system.Credentials;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.system.MilaLin;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.FileUtility;
import net.milalin.util.StringHash;

/**
 * 资料恢复作业类。
 */
public class RestoreOp extends Operation {
	
/**
 * 构造函数。
 * @param host Host型态，主机。
 */
  public RestoreOp(Host host) {
    super(host);
  }

/**
 * 构造函数。
 * @param tokenCode String型态，使用者登入时的代码。
 * @param clientIp String型态，用户端的ip位址。
 * @param msgListener MessageListener型态，信息接收器。
 */
  public RestoreOp(String tokenCode, String clientIp, MessageListener msgListener) {
    super(tokenCode, clientIp, msgListener);
  }

/**
 * 构造函数。
 * @param tokenCode String型态，使用者登入时的代码。
 * @param clientIp String型态，用户端的ip位址。
 * @param parameters StringHash型态，传递参数集合。
 * @param msgListener MessageListener型态，信息接收器。
 */
  public RestoreOp(String tokenCode, String clientIp, StringHash parameters, MessageListener msgListener) {
    super(tokenCode, clientIp, parameters, msgListener);
  }
  
/**
 * 确认资料恢复作业是否有权限使用。
 * @return boolean型态，true表示可使用，false表示无权限。
 */
  public boolean isCanRestore() {
	// Each helper returns false on any null along the host, credentials, client or user chain, so
	// a missing login denies access rather than throwing.
	if (isLoginClient() && isAuditorRole()) {
      return true;
    }
    return false;
  }  

/**
 * 执行恢复备份的资料。
 * @return boolean型态，true表示恢复成功，false表示恢复失败。
 */
  public boolean restore() {
    Host host = getHost();
    // Missing infrastructure (host, executer, MilaLin) returns false, while a missing root path,
    // restore folder or backup directory returns true, because having nothing to restore still
    // counts as success.
    if (host == null || !host.isAlive()) {
      foregroundMessage(getLocaleString("message.error.hostIsNull"));
      return false;
    }
    SQLExecuter executer = host.getSQLExecuter();
    if (executer == null) {
      foregroundMessage(getLocaleString("message.error.sqlExecuterIsNull"));
      return false;
    }
    host.getForegroundMessage(true);
    
    MilaLin milaLin = getMilaLin();
    if (milaLin == null) {
      foregroundMessage(getLocaleString("message.error.milalinIsNull"));
      return false;
    }
    // An unset or empty root path means there is no restore area, so the method ends quietly with
    // true.
    String rootPath = host.getMilaLinProperties().get("milalin.path.root", "path");
    if (rootPath == null || rootPath.length() <= 0) {
      return true;
    }
    File dirRestore = new File(rootPath + File.separator + "program");
    dirRestore = new File(dirRestore, "restore");
    if (!dirRestore.exists() || !dirRestore.isDirectory()) {
      return true;
    }
    // 只处理以14位数字(yyyyMMddHHmmss)命名的备份目录
    File[] files = dirRestore.listFiles(new FileFilter() {
      public boolean accept(File pathname) {
        if (pathname == null) {
          return false;
        }
        if (!pathname.isDirectory()) {
          return false;
        }
        String name = pathname.getName();
        // The private restore slices the name by position up to index 14 without checking its
        // length, so this exact-length match is what keeps those substrings in range.
        if (name == null || !name.matches("[0-9]{14}")) {
          return false;
        }
        return true;
      }
    });
    // listFiles returns null when the folder cannot be read, which is treated the same as an empty
    // folder.
    if (files == null || files.length <= 0) {
      return true;
    }
    TransferCount count = new TransferCount();
    // The override parameter decides whether records already in the database are overwritten or
    // left alone and still counted as successes.
    boolean override = DataUtility.StringToBoolean(getParameterValue("override"));
    for (File subdir : files) {
      // A null result (manifest missing, unreadable or naming no objects) adds nothing to the
      // totals.
      TransferCount subcount = restore(host, subdir, override, executer);
      if (subcount != null) {
        count.plusSuccessCount(subcount.getSuccessCount());
        count.plusFailureCount(subcount.getFailureCount());
      }
    }
    StringBuilder sb = new StringBuilder();
    sb.append(getLocaleString("message.restore.total"));
    sb.append(" (success: ").append(count.getSuccessCount() + "");
    sb.append("  failure: ").append(count.getFailureCount() + "");
    sb.append(")");
    foregroundMessage(sb.toString());
    
    // true is returned even when failures were counted; the counts appear only in the message.
    return true;
  }
  
/**
 * 恢复备份的资料。
 * @param host Host型态，主机。
 * @param subdir File型态，备份路径。
 * @param override boolean型态，true表示覆盖资料，false表示读取资料并新增。
 * @param executer SQLExecuter型态，资料库的处理器。
 * @return TransferCount型态，资料交换计数。
 */
  private TransferCount restore(Host host, File subdir, boolean override, SQLExecuter executer) {
    // count stays null on every early exit, so the caller skips this directory; it becomes
    // non-null only once object names have been read.
    TransferCount count = null;
    StringBuilder sb = new StringBuilder();
    sb.append(getLocaleString("message.restore.time"));
    sb.append(": ");
    String dirname = subdir.getName();
    // The name is reformatted by position into yyyy-MM-dd HH:mm:ss for display.
    sb.append(dirname.substring(0, 4)).append("-").append(dirname.substring(4, 6)).append("-").append(dirname.substring(6, 8));
    sb.append(" ");
    sb.append(dirname.substring(8, 10)).append(":").append(dirname.substring(10, 12)).append(":").append(dirname.substring(12, 14));
    foregroundMessage(sb.toString());
    File manifest = new File(subdir, "manifest.conf");
    if (!manifest.exists() || !manifest.isFile()) {
      foregroundMessage(getLocaleString("message.restore.error.manifestNotFound"));
      return count;
    }
    FileInputStream fis = null;
    try {
      // If opening fails, the exception message is shown and fis stays null, so the null check
      // below ends the method.
      fis = new FileInputStream(manifest);
    } catch (IOException e) {
      StringBuilder sbex = new StringBuilder();
      sbex.append("IOException when construct FileInputStream[");
      sbex.append(manifest.getAbsolutePath());
      if (e != null) {
        sbex.append(e.getMessage());
      }
      foregroundMessage(e.getMessage());
    }
    if (fis == null) {
      return count;
    }
    sb = new StringBuilder();
    sb.append(getLocaleString("message.restore.infoTime"));
    sb.append(": ");
    BufferedInputStream bis = new BufferedInputStream(fis);
    // The manifest is read in a fixed order: a start: line, an end: line, then an objectName:
    // line. A line without the expected prefix leaves that part blank, and a missing objectName
    // line leads to a null return.
    byte[] s = FileUtility.ReadLine(bis);
    if (s != null && s.length > 0) {
      String line = new String(s);
      if (line != null && line.startsWith("start:")) {
        sb.append(line.substring("start:".length()));
      }
    }
    sb.append(" ~ ");
    s = FileUtility.ReadLine(bis);
    if (s != null && s.length > 0) {
      String line = new String(s);
      if (line != null && line.startsWith("end:")) {
        sb.append(line.substring("end:".length()));
      }
    }
    foregroundMessage(sb.toString());
    Vector<String> objectNames = null;
    s = FileUtility.ReadLine(bis);
    if (s != null && s.length > 0) {
      String line = new String(s);
      if (line != null && line.startsWith("objectName:")) {
        // The text after the prefix is passed to StringToVector with ';' as the separator to give
        // the object names.
        objectNames = DataUtility.StringToVector(line.substring("objectName:".length()), ";");
      }
    }
    try {
      // Closing the underlying file stream is enough here, since the buffered stream only wraps
      // it.
      fis.close();
    } catch (IOException e) {
      StringBuilder sbex = new StringBuilder();
      sbex.append("IOException when close fis[");
      sbex.append(manifest.getAbsolutePath());
      sbex.append("] - ");
      if (e != null) {
        sbex.append(e.getMessage());
      }
      foregroundMessage(e.getMessage());
    }
    if (objectNames == null || objectNames.size() <= 0) {
      return count;
    }
    count = new TransferCount();
    for (String objectname : objectNames) {
      // Empty entries, such as those from a trailing separator, are skipped rather than resolved
      // to the backup directory itself.
      if (objectname == null || objectname.isEmpty()) {
        continue;
      }
      // Each object's backup lives in a subdirectory of the backup named after the object.
      File objectDir = new File(subdir, objectname);
      TransferCount subcount = restoreObjectFile(host, objectDir, override, executer);
      if (subcount != null) {
        count.plusSuccessCount(subcount.getSuccessCount());
        count.plusFailureCount(subcount.getFailureCount());
      }
    }
    sb = new StringBuilder();
    // The leading spaces indent the subtotal under the per-object lines, which use the same
    // indent.
    sb.append("                      ");
    sb.append(getLocaleString("message.restore.subtotal"));
    sb.append("(success: ").append(count.getSuccessCount() + "");
    sb.append("  failure: ").append(count.getFailureCount() + "");
    sb.append(")");
    foregroundMessage(sb.toString());
    
    return count;
  }

/**
 * 恢复备份的物件资料。
 * @param host Host型态，主机。
 * @param objectDir File型态，备份路径。
 * @param override boolean型态，true表示覆盖资料，false表示读取资料并新增。
 * @param executer SQLExecuter型态，资料库的处理器。
 * @return TransferCount型态，资料交换计数。
 */
  private TransferCount restoreObjectFile(Host host, File objectDir, boolean override, SQLExecuter executer) {
    // Returns null when the object's directory is missing, but a zero count when the host knows no
    // such object or table. The caller skips the first and adds the second.
    String objectName = objectDir.getName();
    StringBuilder sb = new StringBuilder();
    sb.append("                      ");
    sb.append(objectName).append(": ");
    if (!objectDir.exists() || !objectDir.isDirectory()) {
      sb.append(getLocaleString("message.file.nofound"));
      sb.append("\r\n");
      foregroundMessage(sb.toString());
      return null;
    }
    TransferCount count = new TransferCount();
    TObject tobject = host.getObject(objectName);
    if (tobject == null) {
    	sb.append(getLocaleString("message.error.objectNotFound"));
      sb.append("\r\n");
      foregroundMessage(sb.toString());
      return count;
    }
    Table table = tobject.getTable();
    if (table == null) {
    	sb.append(getLocaleString("message.error.tableNotFound"));
      sb.append("\r\n");
      foregroundMessage(sb.toString());
      return count;
    }
    StringBuilder warning = new StringBuilder();
    // The data file is <objectDir>/<objectName>.milalin. If it is absent the object is reported
    // with zero counts.
    File infoFile = new File(objectDir, objectDir.getName() + ".milalin");
    if (infoFile.exists() && infoFile.isFile()) {
      FileInputStream fis = null;
      try {
        // An open failure only adds to the warning text, so the object is still reported with zero
        // counts.
        fis = new FileInputStream(infoFile);
      } catch (IOException e) {
        if (e != null) {
          warning.append(e.getMessage()).append("\r\n");
        }
      }
      if (fis != null) {
        BufferedInputStream bis = new BufferedInputStream(fis);
        // The first line is always consumed here. The info: header must therefore follow a table
        // section, because restoreInfos reads the next line and expects it to be that header.
        byte[] s = FileUtility.ReadLine(bis);
        if (s != null && s.length > 0) {
          String line = new String(s);
          // 跳过资料表结构段落
          if (line != null && line.startsWith("table:")) {
            // Skipping stops at the [end table] marker. A null or zero-length line also stops it,
            // so the loop cannot run past the end of the file.
            while (true) {
              s = FileUtility.ReadLine(bis);
              if (s != null && s.length > 0) {
                line = new String(s);
                if (line.startsWith("[end table]")) {
                  break;
                }
              }
              if (s == null || s.length <= 0) {
                break;
              }
            }
          }
        }
        // restoreInfos must consume the stream through [end info] before restoreRemovedInfo runs,
        // because both read the same stream in sequence.
        TransferCount subcount = restoreInfos(host, bis, tobject, 
          objectDir, 
          override, 
          executer, 
          table, warning);
        if (subcount != null) {
          count.plusSuccessCount(subcount.getSuccessCount());
          count.plusFailureCount(subcount.getFailureCount());
        }
        // The remove section is read from wherever restoreInfos left the stream, so its header
        // must be the very next line after the info section ends.
        subcount = restoreRemovedInfo(host, bis, tobject, objectDir, warning);
        if (subcount != null) {
          count.plusSuccessCount(subcount.getSuccessCount());
          count.plusFailureCount(subcount.getFailureCount());
        }
        try {
          fis.close();
        } catch (IOException e) {
          if (e != null) {
            warning.append(e.getMessage()).append("\r\n");
          }
        }
      }
    }
    sb.append(" (success: ").append(count.getSuccessCount() + "");
    sb.append("  failure: ").append(count.getFailureCount() + "");
    sb.append(")");
    sb.append("\r\n");
    // Per-record warnings are printed after the object's count line, already indented by
    // restoreInfos.
    if (warning.length() > 0) {
      sb.append(warning.toString());
    }
    foregroundMessage(sb.toString());
    return count;
  }
  
/**
 * 恢复备份的资料。
 * @param host Host型态，主机。
 * @param is InputStream型态，输入串流。
 * @param tobject TObject型态，物件。
 * @param objectDir File型态，备份路径。
 * @param override boolean型态，true表示覆盖资料，false表示读取资料并新增。
 * @param executer SQLExecuter型态，资料库的处理器。
 * @param table Table型态，资料表。
 * @param warning StringBuilder型态，警告信息。
 * @return TransferCount型态，资料交换计数。
 */
  private TransferCount restoreInfos(Host host, InputStream is, TObject tobject, File objectDir, boolean override, SQLExecuter executer, Table table, StringBuilder warning) {
    TransferCount count = new TransferCount();
    // The next line must be the info: header. Otherwise that line is consumed and zero counts are
    // returned, leaving restoreRemovedInfo to read the line after it.
    byte[] s = FileUtility.ReadLine(is);
    if (s == null || s.length <= 0) {
      return count;
    }
    String line = new String(s);
    if (line == null || !line.startsWith("info:")) {
      return count;
    }
    String identity = tobject.getIdentity();
    String nameIdentity = tobject.getNameIdentity();
    BLOBStructure blob = tobject.getBLOBStructure();
    Vector<String> pwdFields = tobject.getParsePasswordFields();
    // The loop ends at [end info], at end of file, or at the first zero-length line.
    do {
      s = FileUtility.ReadLine(is);
      if (s != null && s.length > 0) {
        line = new String(s);
        if (line.startsWith("[end info]")) {
          break;
        }
        // Each data line is parsed by StringToInfo with ';' as the separator into a map of field
        // values.
        StringHash info = DataUtility.StringToInfo(line, ";");
        if (info != null) {
          // Password fields are passed through MilaLin.deCode before being written, for every
          // field named by getParsePasswordFields that has a non-empty value.
          if (pwdFields != null && pwdFields.size() > 0) {
            for (String pwdField : pwdFields) {
              if (pwdField == null || pwdField.isEmpty()) {
                continue;
              }
              String pwd = info.get(pwdField);
              if (pwd != null && !pwd.isEmpty()) {
                String origin = getMilaLin().deCode(pwd);
                info.put(pwdField, origin);
              }
            }
          }
          // code: 0 失败，1 已存在未覆盖，2 已写入资料库
          int code = 0;
          // A record whose identity field parses to 0 keeps code 0 and is counted as a failure
          // without touching the database.
          long id = DataUtility.StringToLong(info.get(identity));
          if (id != 0L) {
            // Existing records are found by id. With override they are updated through
            // executer.set keyed on the identity field; without it they stay untouched and get
            // code 1.
            StringHash inf = host.getInfo(tobject, id);
            if (inf != null) {
              if (override) {
                boolean flag = executer.set(table, info, tobject.getIdentity(), id);
                if (flag) {
                  code = 2;
                }
              } else {
                code = 1;
              }
            } else {
              // A record not already present is added as Host.addInfo adds one (with the rows of
              // its other tables), and counts as written only if an id comes back.
              long lid = host.addInfo(tobject, info, true);
              // The BLOB step below looks up its file and content by the id from the backup, not
              // by this returned id.
              if (lid != 0L) {
                code = 2;
              }
            }
          }
          // Code 1 counts as a success but skips the BLOB step, since the record was not
          // rewritten.
          if (code > 0) {
            count.plusSuccessCount();
            if (code == 2 && blob != null) {
              // The BLOB file is named by the record id inside the object directory; for example,
              // id 42 reads <objectDir>/42. Its length and MIME type come from the fields that the
              // object's BLOB structure names.
              File file = new File(objectDir, id + "");
              if (file.exists() && file.isFile()) {
                int length = DataUtility.StringToInt(info.get(blob.getLengthField()));
                FileInputStream fis = null;
                try {
                  fis = new FileInputStream(file);
                } catch (IOException e) {
                  if (e != null) warning.append(e.getMessage()).append("\r\n");
                }
                if (fis != null) {
                  // A failed content write only adds a warning; the record has already been
                  // counted as a success.
                  boolean flag = host.setContent(tobject, id, info.get(blob.getMimeField()), null, fis, length, 0, true);
                  if (!flag) {
                    String name = info.get(nameIdentity);
                    warning.append("                      ");
                    warning.append("                      ");
                    warning.append(getLocaleString("message.restore.error.blob"));
                    warning.append("[id=").append(id + "");
                    warning.append(", name=").append(name);
                    warning.append("]\r\n");
                  }
                  try {
                    fis.close();
                  } catch (IOException e) {
                    if (e != null) warning.append(e.getMessage()).append("\r\n");
                  }
                }
              }
            }
          }
          else {
            // The failure line shows the id and name fields when the object defines those
            // identities.
            count.plusFailureCount();
            warning.append("                      ");
            warning.append("                      ");
            warning.append(getLocaleString("message.restore.error.info"));
            warning.append("[");
            if (identity != null && !identity.isEmpty()) {
              warning.append("id=").append(info.get(identity));
            }
            if (nameIdentity != null && !nameIdentity.isEmpty()) {
              warning.append(", name=");
              warning.append(info.get(nameIdentity));
            }
            warning.append("]\r\n");
          }
        }
      }
    }while (s != null && s.length > 0);
    return count;
  }
  
  private TransferCount restoreRemovedInfo(Host host, InputStream is, TObject tobject, File objectDir, StringBuilder warning) {
    TransferCount count = new TransferCount();
    byte[] s = FileUtility.ReadLine(is);
    if (s == null || s.length <= 0) {
      return count;
    }
    String line = new String(s);
    if (line == null || !line.startsWith("remove:")) {
      return count;
    }
    do {
      s = FileUtility.ReadLine(is);
      if (s != null && s.length > 0) {
        line = new String(s);
        if (line.startsWith("[end remove]")) {
          break;
        }
        Vector<String> vector = DataUtility.StringToVector(line, ";");
        if (vector != null && !vector.isEmpty()) {
          for (int i = 0; i < vector.size(); i++) {
            long id = DataUtility.StringToLong(vector.get(i));
            boolean flag = host.delete(tobject, id, null);
            if (flag) {
              count.plusSuccessCount();
            } else {
              count.plusFailureCount();
            }
          }
        }
      }
    }while (s != null && s.length > 0);
    return count;
  }
  
  /**
   * True only when the host's credentials carry a client whose category is system.
   */
  private boolean isLoginClient() {
    boolean flag = false;
    Host host = getHost();
    if (host != null) {
      Credentials credentials = host.getCredentials();
      if (credentials != null) {
        Client client = credentials.getClient();
        if (client != null && 
          client.isSystemCategory()) {
          flag = true;
        }
      }
    }
    return flag;
  }
  
  /**
   * Takes the auditor flag from the credentials' user; any missing link yields false.
   */
  private boolean isAuditorRole() {
    boolean flag = false;
    Host host = getHost();
    if (host != null) {
      Credentials credentials = host.getCredentials();
      if (credentials != null) {
        User user = credentials.getUser();
        if (user != null) {
          flag = user.isAuditorRole();
        }
      }
    }
    return flag;
  }
}
