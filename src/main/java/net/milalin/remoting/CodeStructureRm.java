/*
 * Builds the read response for an object operation as an ObjectResult. It checks, in order, the
 * object, the command, the object info, the read right and the structure. The first check that
 * fails sets code 500, 500, 404, 403 or 404 along with a localized message. On success it makes
 * one Record per structure, with fields, optional icon, blobs and attachments. When "up" is set,
 * it repeats this for each CodeStructure parent and joins all the ids into the result value.
 */
package net.milalin.remoting;

import java.util.ArrayList;
import java.util.Hashtable;

import net.milalin.object.CodeStructure;
import net.milalin.object.Command;
import net.milalin.object.ObjectOp;
import net.milalin.object.ObjectStructure;
import net.milalin.object.TObject;
import net.milalin.system.Right;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public abstract class CodeStructureRm extends ObjectRm{
	public final static String KEY_UP = "up";

	/**
	 * Returns null only when op is null; otherwise it returns the result, which is also registered
	 * as op's listener and passed to getAttachments, so everything is collected in one object.
	 */
	protected ObjectResult readInfo(ObjectOp op, StringHash parameters,
			String commandClassName) {
		ObjectResult result = null;
		if (op == null)
			return null;
		// An ObjectResult that is already op's listener is reused; otherwise a new one is created
		// and registered.
		if (op.getListener() != null && op.getListener() instanceof ObjectResult) {
			result = (ObjectResult) op.getListener();
		} else {
			result = new ObjectResult();
			op.setListener(result);
		}
		// A null parameter map is replaced by an empty one, so the later get calls need no null
		// checks.
		if (parameters == null)
			parameters = new StringHash();

		/**********************************************************************************
		 * analyze objectClass data structure
		 **********************************************************************************/

		result.setObjectName(op.getObjectName());
		TObject object = op.getObject();
		if (object != null) {
			// Without a command class name, the "read" command is looked up.
			if (commandClassName == null)
				commandClassName = "read";
			Command command = op.getCommand(commandClassName);
			if (command != null) {
				op.setCommand(command);
				StringHash objectInfo = op.getObjectInfo();
				if (objectInfo != null) {
					// The right is stored before it is checked, so a 403 response still reports
					// it.
					int right = op.getIdRight();
					result.setRight(right);
					if (Right.IsCanRead(right)) {
						ObjectStructure objectStructure = op
								.getStructure(objectInfo);
						if (objectStructure != null) {
							op.setAccess(op.getObject(), objectInfo);
							// Code 0 marks success; the records and value are filled in below.
							result.setCode(0);
							StringBuilder value = new StringBuilder();
							boolean delim = false;
							boolean detail = DataUtility.StringToBoolean(parameters
									.get("field-detail"));
							boolean blob = DataUtility.StringToBoolean(parameters
									.get("blob"));
							boolean up = DataUtility.StringToBoolean(parameters
									.get(KEY_UP));
							// Each pass turns the current structure into one Record, so the list
							// runs from the starting structure up through its parents.
							ArrayList<Record> list = new ArrayList<Record>();
							// walk up the code hierarchy while "up" is requested
							do {
								long id = objectStructure.getId();
								String name = objectStructure.getName();
								StringHash info = objectStructure.getInfo();
								Record record = new Record();
								record.setId(id);
								record.setName(name);
								boolean isIcon = DataUtility.StringToBoolean(parameters.get("icon"));
								if (isIcon) record.setIcon(op.getIconURL(objectStructure));
								Field fields[] = op.getFields(op.getObject(), info,
										op.getItemUnits(), detail);
								record.setFields(fields);
								if (blob) {
									Blob b[] = getObjectBlobs(op, id, info);
									record.setBlobs(b);
								}
								// Fresh tables are made for each record and attached only when
								// getAttachments fills them.
								Hashtable<String, Record[]> subRecords = new Hashtable<String, Record[]>();
								Hashtable<String, String> subTotals = new Hashtable<String, String>();
								getAttachments(op, commandClassName, id, info, parameters,
										subRecords, subTotals, result);
								if (subRecords.size() > 0)
									record.setSubRecords(subRecords);
								if (subTotals.size() > 0)
									record.setSubValues(subTotals);
								list.add(record);
								// The delim flag keeps a separator off the first id, so ids 12, 7
								// and 3 produce "12;7;3".
								if (delim) {
									value.append(";");
								} else {
									delim = true;
								}
								value.append(objectStructure.getId() + "");
								// The walk continues only while "up" is true and the structure is
								// a CodeStructure with parent info. Otherwise the loop ends after
								// this record.
								if (up && objectStructure instanceof CodeStructure) {
									CodeStructure codeStructure = (CodeStructure) objectStructure;
									StringHash upInfo = codeStructure
											.getUp(op.getHost());
									if (upInfo != null)
										objectStructure = op.getStructure(upInfo);
									else
										objectStructure = null;
								} else {
									objectStructure = null;
								}
							} while (objectStructure != null);
							result.setRecords(list.toArray(new Record[list.size()]));
							result.setValue(value.toString());
							// The command is recorded only on this success path.
							op.recordCommand();
						} else {
							// The info exists but no structure was found for it.
							result.setCode(404);
							if (op.getHost() != null)
								result.appendln(op.getHost()
										.getForegroundMessage(true));
							result.appendln(op
									.getLocaleObjectString("message.error.infoNotFound"));
						}
					} else {
						// Without the read right, nothing about the object is returned.
						result.setCode(403);
						if (op.getHost() != null)
							result.appendln(op.getHost()
									.getForegroundMessage(true));
						result.appendln(op.getLocaleString("message.NoRight"));
					}
				} else {
					result.setCode(404);
					result.appendln(op
							.getLocaleObjectString("message.error.infoNotFound"));
				}
			} else {
				result.setCode(500);
				if (op.getHost() != null)
					result.appendln(op.getHost().getForegroundMessage(true));
				result.append(op
						.getLocaleObjectString("message.error.commandNotFound"));
			}
		} else {
			// The operation has no object.
			result.setCode(500);
			if (op.getHost() != null)
				result.appendln(op.getHost().getForegroundMessage(true));
			result.append(op
					.getLocaleObjectString("message.error.objectNotFound"));
		}
		return result;
	}

}
