/*
 * Builds a timestamped backup folder under the MilaLin backup directory, writes a manifest.conf
 * listing the time window and object names, and then writes one text file per data object. The
 * public backup() reads the request parameters, picks the object names and time window, and hands
 * them to the private backup methods, which run in a fixed order: manifest first, then for each
 * object its table layout, its records changed in the window (copying any blob files beside them),
 * and the ids of records removed in the window. Each object's output goes to <name>.milalin inside
 * its own subfolder, with lines ended by "\r". Success and failure counts travel back in
 * TransferCount objects and are reported through foregroundMessage, once per object and once as a
 * total.
 */
package net.milalin.transfer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import net.milalin.database.Condition;
import net.milalin.database.Table;
import net.milalin.object.BLOBStructure;
import net.milalin.object.BlobRecord;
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
 * 备份操作类。<br />
 * <code>
 *   是对象流备份操作。<br />
 * </code>
 */
public class BackupOp extends Operation {

	public BackupOp(Host host) {
		super(host);
	}

	public BackupOp(String token, String clientIP, MessageListener ml) {
		super(token, clientIP, ml);
	}
	
	/**
	 * backup() reads the keys object-names, all, start and end through getParameterValue.
	 */
	public BackupOp(String token, String clientIP, StringHash parameters, MessageListener ml) {
		super(token, clientIP, parameters, ml);
	}

	/**
	 * True only when the host's client is a system client and its user holds the auditor role;
	 * backup() does not call this check itself, so a caller that needs the gate must call it
	 * first.
	 */
	public boolean isCanBackup() {
		boolean result = false;
		result = isLoginClient() && isAuditorRole();
		return result;
	}

	/**
	 * 备份操作过程。<br />
	 * <code>
	 * 	  执行备份操作须有审计员角色，注意对未创建的基础审计对象做处理；<br />
	 * </code>
	 * @return 返回备份是否成功。
	 */
	public boolean backup() {
		// Stays false on every early exit, so a missing host, missing names or a failed directory
		// step all return false.
		boolean result = false;
		Host host = getHost();
		if (host != null && host.isAlive()) {
			host.getForegroundMessage(true);
			Vector<String> objectVector = null;
			// 指定的请求对象数据
			String value = getParameterValue("object-names");
			if (value != null && !value.isEmpty()) {
				// Names are split on ";", so "a;b" gives the list [a, b].
				objectVector = DataUtility.StringToVector(value, ";");
			}
			// The "all" flag is consulted only when no explicit names were given, so explicit
			// names take precedence over it.
			if (objectVector == null || objectVector.size() <= 0) {
				boolean all = DataUtility.StringToBoolean(getParameterValue("all"));
				if (all) {
					// 所有的请求对象数据
					Hashtable<String, TObject> objects = host.getObjects();
					if (objects != null) {
						objectVector = new Vector<String>();
						Enumeration<String> is = objects.keys();
						while (is.hasMoreElements()) {
							String name = is.nextElement();
							if (name != null && !name.isEmpty()) {
								objectVector.add(name);
							}
						}
					}
				}
			}
			if (objectVector != null && objectVector.size() > 0) {
				// 备份开始和截止时间
				long start = DataUtility.StringToLong(getParameterValue("start"));
				long end = DataUtility.StringToLong(getParameterValue("end"));
				// A missing or non-positive end defaults to the host's current time, so the
				// manifest's end line is normally a formatted date.
				if (end <= 0) {
					end = host.currentTimeMillis();
				}
				// 备份操作
				result = backup(host, objectVector, start, end);
			} else {
				// Reached when no names were given and "all" was false or the host returned no
				// objects.
				StringBuilder error = new StringBuilder();
				error.append(getLocaleString("message.export.error.objectNameMissing"));
				foregroundMessage(error.toString());
			}
		} else {
			StringBuilder error = new StringBuilder();
			error.append("418 - Host is null!");
			foregroundMessage(error.toString());
		}
		return result;
	}

	/**
	 * 备份操作。<br />
	 * @param Host host Host主机接口
	 * @param Vector<String> objectNames 备份的数据对象名
	 * @param long start 备份开始时间
	 * @param long end 备份截止时间
	 * @return 返回备份目录和清单文件是否创建成功。
	 */
	private boolean backup(Host host, Vector<String> objectNames, long start, long end) {
		boolean result = false;
		MilaLin milaLin = getMilaLin();
		if (milaLin != null) {
			// The ObjectRecord object is looked up once and passed to every object's
			// removed-record query; without it no directory or file is created.
			TObject infoRecordOb = host.getObject("ObjectRecord");
			if (infoRecordOb != null) {
				File bakDir = milaLin.getBackupDir();
				if (bakDir != null) {
					// The folder name follows the host clock to the second, so a run at 14:05:09
					// gets a name ending in 140509, and two runs in the same second share a name.
					String directoryName = DataUtility.DateToString(new Date(host.currentTimeMillis()), "yyyyMMddHHmmss");
					File directory = new File(bakDir, directoryName);
					result = true;
					// An existing folder of the same name is deleted first; if that fails, result
					// turns false and nothing is written.
					if (directory.exists()) {
						result = FileUtility.DeleteFile(directory);
						if (!result) {
							StringBuilder error = new StringBuilder();
							error.append(directoryName).append(": ").append(getLocaleString("message.file.directory.notnull"));
							foregroundMessage(error.toString());
						}
					}
					if (result) {
						directory.mkdirs();
						// Success is judged by the folder existing afterwards, not by the return
						// value of mkdirs.
						result = directory.exists();
						if (result) {
							// manifest.conf备份文件
							result = backupManifest(host, objectNames, start, end, directory);
							if (result) {
								result = true;
								TransferCount totalTransferCount = new TransferCount();
								// Objects are handled in list order; a failing or unknown object
								// does not stop the rest, and it still produces its own status
								// line with zero counts.
								Iterator<String> iterator = objectNames.iterator();
								while (iterator.hasNext()) {
									String objectName = iterator.next();
									if (objectName != null) {
										TransferCount backupCount = backup(host, objectName, start, end, directory, infoRecordOb);
										if (backupCount != null) {
											// Per-object counts are summed, so objects reporting
											// 3/0 and 2/1 give a total of success 5, failure 1.
											totalTransferCount.plusSuccessCount(backupCount.getSuccessCount());
											totalTransferCount.plusFailureCount(backupCount.getFailureCount());
										}
									}
								}
								// The total message follows all per-object messages, because each
								// per-object call reports before returning.
								StringBuilder stateMessage = new StringBuilder();
								stateMessage.append(getLocaleString("message.backup.total"));
								stateMessage.append(" (success:").append(String.valueOf(totalTransferCount.getSuccessCount()));
								stateMessage.append("  failure:").append(String.valueOf(totalTransferCount.getFailureCount()));
								stateMessage.append(")");
								foregroundMessage(stateMessage.toString());
							}
						} else {
							StringBuilder error = new StringBuilder();
							error.append(directory.getName()).append(": ").append(getLocaleString("message.file.directory.noexist"));
							foregroundMessage(error.toString());
						}
					}
				} else {
					foregroundMessage(getLocaleString("message.error.rootPathIsNull"));
				}
			} else {
				StringBuilder error = new StringBuilder();
				error.append("ObjectRecord").append(": ").append(getLocaleString("message.error.objectNotFound"));
				foregroundMessage(error.toString());
			}
		} else {
			foregroundMessage(getLocaleString("message.error.milalinIsNull"));
		}
		return result;
	}

	/**
	 * 写入备份清单文件。<br />
	 * @param Host host Host主机接口
	 * @param Vector<String> objectNames 备份的数据对象名
	 * @param long start 备份开始时间
	 * @param long end 备份截止时间
	 * @param File root 备份根路径
	 * @return 返回清单文件是否写入成功。
	 */
	private boolean backupManifest(Host host, Vector<String> objectNames, long start, long end, File root) {
		boolean result = false;
		// The manifest sits directly in the timestamped folder, beside the per-object subfolders.
		File storage = new File(root, "manifest.conf");
		// Any old manifest is removed and existence is checked again, so a file that could not be
		// deleted yields the manifestHaveExist message and false.
		if (storage.exists()) {
			storage.delete();
		}
		if (!storage.exists()) {
			try {
				// A creation failure is only reported here; the existence check that follows
				// decides whether writing goes on.
				storage.createNewFile();
			} catch (IOException e) {
				StringBuilder error = new StringBuilder();
				error.append("IOException when create new file[");
				error.append(storage.getAbsolutePath());
				error.append("]! - ");
				if (e != null) {
					error.append(e.getMessage());
				}
				foregroundMessage(e.getMessage());
			}
			if (storage.exists()) {
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(storage);
				} catch (IOException e) {
					StringBuilder error = new StringBuilder();
					error.append("IOException when construct FileOutputStream[");
					error.append(storage.getAbsolutePath());
					error.append("]! - ");
					if (e != null) {
						error.append(e.getMessage());
					}
					foregroundMessage(e.getMessage());
				}
				if (fos != null) {
					BufferedOutputStream bos = new BufferedOutputStream(fos);
					
					// 备份开始时间
					StringBuilder start_str = new StringBuilder();
					start_str.append("start:");
					// A non-positive start is written as the literal "0" instead of a date.
					if (start > 0) {
						start_str.append(DataUtility.LongToDateString(start, "yyyy-MM-dd HH:mm:ss"));
					} else {
						start_str.append("0");
					}
					try {
						bos.write(start_str.toString().getBytes());
						bos.write("\r".getBytes());
						bos.flush();
					} catch (IOException e) {
						StringBuilder error = new StringBuilder();
						error.append("IOException when write start time bytes to bos[");
						error.append(storage.getAbsolutePath());
						error.append("]! - ");
						if (e != null) {
							error.append(e.getMessage());
						}
						foregroundMessage(e.getMessage());
					}
					
					// 备份截止时间
					StringBuilder end_str = new StringBuilder();
					end_str.append("end:");
					if (end > 0) {
						end_str.append(DataUtility.LongToDateString(end, "yyyy-MM-dd HH:mm:ss"));
					} else {
						end_str.append("0");
					}
					try {
						bos.write(end_str.toString().getBytes());
						bos.write("\r".getBytes());
						bos.flush();
					} catch (IOException e) {
						StringBuilder error = new StringBuilder();
						error.append("IOException when write end time bytes to bos[");
						error.append(storage.getAbsolutePath());
						error.append("]! - ");
						if (e != null) {
							error.append(e.getMessage());
						}
						foregroundMessage(e.getMessage());
					}
					
					// 备份对象名数据
					StringBuilder objectnames_str = new StringBuilder();
					objectnames_str.append("objectName:");
					// Every name is followed by ";", so [a, b] is written as "objectName:a;b;",
					// with a trailing separator.
					if (objectNames != null && objectNames.size() > 0) {
						for(int i = 0; i < objectNames.size(); i++) {
							objectnames_str.append(objectNames.get(i)).append(";");
						}
					}
					try {
						bos.write(objectnames_str.toString().getBytes());
						bos.write("\r".getBytes());
						bos.flush();
					} catch (IOException e) {
						StringBuilder error = new StringBuilder();
						error.append("IOException when write objectName bytes to bos[");
						error.append(storage.getAbsolutePath());
						error.append("]! - ");
						if (e != null) {
							error.append(e.getMessage());
						}
						foregroundMessage(e.getMessage());
					}
					
					try {
						// Each write above was flushed, so the bytes are already in fos; result
						// becomes true once close succeeds, and a failed write is reported without
						// clearing it.
						fos.close();
						result = true;
					} catch (IOException e) {
						StringBuilder error = new StringBuilder();
						error.append("IOException when close fos[");
						error.append(storage.getAbsolutePath());
						error.append("]! - ");
						if (e != null) {
							error.append(e.getMessage());
						}
						foregroundMessage(e.getMessage());
					}
				}
			} else {
				foregroundMessage(getLocaleString("message.backup.error.notCreateMmanifest"));
			}
		} else {
			foregroundMessage(getLocaleString("message.backup.error.manifestHaveExist"));
		}
		return result;
	}

	/**
	 * 数据对象流备份操作。<br />
	 * @param Host host Host主机接口
	 * @param String objectName 备份数据对象名
	 * @param long start 备份开始时间
	 * @param long end 备份截止时间
	 * @param File root 备份根路径
	 * @param TObject infoRecordOb 基础审计对象
	 * @return 返回备份对象的成功和失败计数。
	 */
	private TransferCount backup(Host host, String objectName, long start, long end, File root, TObject infoRecordOb) {
		// Holds the sum of the info and removed-record counts for this one object.
		TransferCount transferCount = new TransferCount();
		StringBuilder stateInfo = new StringBuilder();
		stateInfo.append(objectName).append(":");
		// Shared with backupTables, backupInfos and backupRemovedInfos, which append their
		// messages here so that one status message carries all of them.
		StringBuilder error = new StringBuilder();
		TObject tobject = host.getObject(objectName);
		if (tobject != null) {
			File directory = new File(root, objectName);
			// A single-level mkdir is enough because the timestamped parent folder was created
			// earlier.
			directory.mkdir();
			if (directory.exists()) {
				FileOutputStream fos = null;
				// Per-object layout: <backup dir>/<timestamp>/<objectName>/<objectName>.milalin.
				// Any blob copies go in the same folder.
				File storage = new File(directory, (new StringBuilder(String.valueOf(objectName))).append(".milalin").toString());
				try {
					// If creating or opening the file fails, fos stays null, every section is
					// skipped, and only the zero-count status is reported.
					storage.createNewFile();
					fos = new FileOutputStream(storage);
				} catch (IOException e) {
					if (e != null) {
						error.append(e.getMessage()).append("\r\n");
					}
				}
				if (fos != null) {
					BufferedOutputStream bos = new BufferedOutputStream(fos);
					// 备份表数据
					backupTables(host, tobject, bos, error);
					// 备份info信息数据
					TransferCount infoCount = backupInfos(host, tobject, start, end, bos, directory, error);
					if (infoCount != null) {
						transferCount.plusSuccessCount(infoCount.getSuccessCount());
						transferCount.plusFailureCount(infoCount.getFailureCount());
					}
					// 备份被删除的info信息数据
					TransferCount removeCount = backupRemovedInfos(host, objectName, start, end, bos, infoRecordOb, error);
					if (removeCount != null) {
						transferCount.plusSuccessCount(removeCount.getSuccessCount());
						transferCount.plusFailureCount(removeCount.getFailureCount());
					}
					try {
						// The buffer was flushed after each write, so closing fos alone loses no
						// buffered bytes.
						fos.close();
					} catch (IOException e) {
						if (e != null) {
							stateInfo.append(e.getMessage());
						}
					}
				}
			} else {
				error.append(getLocaleString("message.file.directory.notnull")).append("\r\n");
			}
		} else {
			error.append(getLocaleString("message.error.objectNotFound")).append("\r\n");
		}

		// The status reads like "orders: (success:12  failure:0)\r\n", followed by any collected
		// error lines.
		stateInfo.append(" (success:").append(String.valueOf(transferCount.getSuccessCount()));
		stateInfo.append("  failure:").append(String.valueOf(transferCount.getFailureCount()));
		stateInfo.append(")\r\n");
		if (error.length() > 0) {
			stateInfo.append(error.toString());
		}
		foregroundMessage(stateInfo.toString());
		return transferCount;
	}

	/**
	 * 备份表数据。<br />
	 * @param Host host Host主机接口
	 * @param TObject tobject 数据对象
	 * @param OutputStream os 备份文件输出流
	 * @param StringBuilder error 错误信息
	 */
	private void backupTables(Host host, TObject tobject, OutputStream os, StringBuilder error) {
		Table[] tables = tobject.getTables();
		// Only the first table of the object is written; a missing table skips this section, but
		// info and remove still follow.
		if (tables != null && tables.length > 0 && tables[0] != null) {
			StringBuilder table_str = new StringBuilder();
			table_str.append("table:").append(tables[0].getName());
			try {
				os.write(table_str.toString().getBytes());
				os.write("\r".getBytes());
				os.flush();
			} catch (IOException e) {
				if (e != null) {
					error.append(e.getMessage()).append("\r\n");
				}
			}
			Properties columns = tables[0].getColumns();
			if (columns != null) {
				String column = null;
				String column_type = null;
				// Properties gives no fixed enumeration order, so column lines may appear in any
				// order; entries with an empty name or type are left out.
				Enumeration<?> column_enums = columns.propertyNames();
				while (column_enums.hasMoreElements()) {
					column = (String)column_enums.nextElement();
					column_type = columns.getProperty(column);
					if (column != null && !column.isEmpty() && column_type != null && !column_type.isEmpty()) {
						table_str = new StringBuilder();
						table_str.append(column).append("=").append(column_type);
						try {
							os.write(table_str.toString().getBytes());
							os.write("\r".getBytes());
							os.flush();
						} catch (IOException e) {
							if (e != null) {
								error.append(e.getMessage()).append("\r\n");
							}
						}
					}
				}
			}
			try {
				os.write("[end table]".getBytes());
				os.write("\r".getBytes());
				os.flush();
			} catch (IOException e) {
				if (e != null) {
					error.append(e.getMessage()).append("\r\n");
				}
			}
		} else {
			error.append(getLocaleString("message.error.tableNotFound")).append("\r\n");
		}
	}

	/**
	 * 备份info信息数据。<br />
	 * @param Host host Host主机接口
	 * @param TObject tobject 数据对象
	 * @param long start 数据开始时间
	 * @param long end 数据截止时间
	 * @param OutputStream os 备份文件输出流
	 * @param File tobjectDir 数据对象根目录
	 * @param StringBuilder error 错误信息
	 * @return 返回备份info信息数据的结果。
	 */
	private TransferCount backupInfos(Host host, TObject tobject, long start, long end, OutputStream os, File tobjectDir, StringBuilder error) {
		TransferCount transferCount = new TransferCount();
		try {
			os.write("info:".getBytes());
			os.write("\r".getBytes());
			os.flush();
		} catch (IOException e) {
			if (e != null) {
				error.append(e.getMessage()).append("\r\n");
			}
		}
		// 条件
		Condition condition = new Condition();
		if (start > 0) {
			condition.add("modifyTime", start, 2);
		}
		if (end > 0) {
			condition.add("modifyTime", end, -1);
		}
		// When no records match, only the "info:" header and the "[end info]" marker are written.
		int totalCount = host.getTotalRecords(tobject, condition);
		if (totalCount > 0) {
			BLOBStructure blobStructure = tobject.getBLOBStructure();
			// Pages of 20 are read by moving skip forward by each page's length; with 45 matches
			// the skips are 0, 20 and 40, and the page of 5 ends the loop, while with exactly 40 a
			// third search with fewer than 20 results ends it.
			condition.setCount(20);
			int skip = 0;
			Object[] objects = null;
			do {
				condition.setSkip(skip);
				objects = host.search(tobject, condition);
				if (objects != null && objects.length > 0) {
					int length = objects.length;
					for (int i = 0; i < length; i++) {
						if (objects[i] != null) {
							StringHash info = (StringHash)objects[i];
							// Each record becomes one ";"-joined line; a record whose string is
							// empty is neither written nor counted.
							String infoStr = DataUtility.InfoToString(info, ";");
							if (infoStr != null && !infoStr.isEmpty()) {
								try {
									os.write(infoStr.getBytes());
									os.write("\r".getBytes());
									os.flush();
								} catch (IOException e) {
									if (e != null) {
										error.append(e.getMessage()).append("\r\n");
									}
								}
								// 备份blob数据信息
								if (blobStructure != null) {
									// The id names the blob copy, and the name field is used only
									// in the blob error message.
									long objectId = DataUtility.StringToLong(info.get(tobject.getIdentity()));
									String objectName = info.get(tobject.getNameIdentity());
									BlobRecord blobRecord = host.getBlobRecord(tobject, objectId, info);
									if (blobRecord != null && blobRecord.isFull()) {
										File blobFile = blobRecord.getFile();
										if (blobFile != null && blobFile.exists()) {
											// The copy is named by the record id inside the
											// object's folder, so id 57 becomes a file called 57
											// beside the .milalin file.
											File targetFile = new File(tobjectDir, (new StringBuilder()).append(objectId).toString());
											// 目标文件已存在，删除原有备份文件
											if (targetFile.exists()) {
												targetFile.delete();
											}
											// 拷贝源blob文件到备份文件路径下
											boolean blobResult = FileUtility.CopyFile(blobFile, targetFile, true);
											if (!blobResult) {
												error.append(getLocaleString("message.backup.error.blob"));
												error.append("[id=").append((new StringBuilder()).append(objectId).toString());
												error.append(", name=").append(objectName).append("]").append("\r\n");
											}
										}
									}
								}
								// The record is counted once its line was attempted, even if that
								// write raised an IOException.
								transferCount.plusSuccessCount();
							}
						}
					}
					skip = skip + length;
				}
			} while (objects != null && objects.length == condition.getCount());
		}
		try {
			os.write("[end info]".getBytes());
			os.write("\r".getBytes());
			os.flush();
		} catch (IOException e) {
			if (e != null) {
				error.append(e.getMessage()).append("\r\n");
			}
		}

		return transferCount;
	}

	/**
	 * 备份被删除的info信息数据。<br />
	 * @param Host host Host主机接口
	 * @param String objectName 数据对象名
	 * @param long start 数据开始时间
	 * @param long end 数据截止时间
	 * @param OutputStream os 备份文件输出流
	 * @param TObject infoRecordOb 基础审计对象
	 * @param StringBuilder error 错误信息
	 * @return 返回备份info信息数据的结果。
	 */
	private TransferCount backupRemovedInfos(Host host, String objectName, long start, long end, OutputStream os, TObject infoRecordOb, StringBuilder error) {
		TransferCount transferCount = new TransferCount();
		try {
			os.write("remove:".getBytes());
			os.write("\r".getBytes());
			os.flush();
		} catch (IOException e) {
			if (e != null) {
				error.append(e.getMessage()).append("\r\n");
			}
		}
		// 条件
		Condition condition = new Condition();
		// Removed records are found in the ObjectRecord object by object name and the "remove"
		// command, with time bounds on record_time using the same operator codes as above.
		condition.add("record_object", objectName);
		condition.add("record_command", "remove");
		if (start > 0) {
			condition.add("record_time", start, 2);
		}
		if (end > 0) {
			condition.add("record_time", end, -1);
		}
		int totalCount = host.getTotalRecords(infoRecordOb, condition);
		if (totalCount > 0) {
			condition.setCount(20);
			int skip = 0;
			Object[] objects = null;
			do {
				condition.setSkip(skip);
				objects = host.search(infoRecordOb, condition);
				if (objects != null && objects.length > 0) {
					int length = objects.length;
					// Each page becomes one line of ids, so ids 7 and 9 give "7;9;"; entries
					// without an id are skipped in the line.
					StringBuilder info_str = new StringBuilder();
					for (int i = 0; i < length; i++) {
						if (objects[i] != null) {
							StringHash stringHash = (StringHash)objects[i];
							String objectId = stringHash.get("record_objectid");
							if (objectId != null && !objectId.isEmpty()) {
								info_str.append(objectId).append(";");
							}
						}
					}
					try {
						os.write(info_str.toString().getBytes());
						os.write("\r".getBytes());
						os.flush();
						// Success grows by the whole page length, including entries that had no
						// id, and only when the line was written without an exception.
						transferCount.plusSuccessCount(length);
					} catch (IOException e) {
						if (e != null) {
							error.append(e.getMessage()).append("\r\n");
						}
					}
					// Skip moves forward by the actual page length, so the 20-per-page loop ends
					// on the first short or empty page.
					skip = skip + length;
				}
			} while (objects != null && objects.length == condition.getCount());
		}
		try {
			os.write("[end remove]".getBytes());
			os.write("\r".getBytes());
			os.flush();
		} catch (IOException e) {
			if (e != null) {
				error.append(e.getMessage()).append("\r\n");
			}
		}

		return transferCount;
	}

	/**
	 * 判断系统客户端是否已登录。
	 *
	 * @return 返回系统客户端是否已登录。
	 */
	private boolean isLoginClient() {
		boolean result = false;
		Host host = getHost();
		if (host != null) {
			Credentials credentials = host.getCredentials();
			if (credentials != null) {
				Client client = credentials.getClient();
				if (client != null) {
					// True only when host, credentials and client are all present and the client
					// reports the system category.
					result = client.isSystemCategory();
				}
			}
		}
		return result;
	}

	/**
	 * 判断用户是否具有审计员角色。
	 *
	 * @return 返回用户是否具有审计员角色。
	 */
	private boolean isAuditorRole() {
		boolean result = false;
		Host host = getHost();
		if (host != null) {
			Credentials credentials = host.getCredentials();
			if (credentials != null) {
				User user = credentials.getUser();
				if (user != null) {
					// True only when host, credentials and user are all present and the user
					// reports the auditor role.
					result = user.isAuditorRole();
				}
			}
		}
		return result;
	}
}
