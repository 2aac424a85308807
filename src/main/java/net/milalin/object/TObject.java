/*
 * Holds the settings of one configured object and answers lookups on them. The constructor reads
 * each section from MilaLinProperties: tables and their identity columns, unique and auto-numbered
 * fields, rights, properties, commands, BLOB and icon storage, and attachments. Table names are
 * resolved through DatabaseManager. Getters then search these arrays by name. getTables,
 * getSelectColumns and getBlobTable combine the table list with the BLOB and icon settings to tell
 * data tables from storage tables. Static match helpers compare dotted type names by prefix, and
 * setters exist for auto values, owner identity and locale identity.
 */
package net.milalin.object;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import net.milalin.database.DatabaseManager;
import net.milalin.database.Table;
import net.milalin.system.LocaleManager;
import net.milalin.system.MilaLinProperties;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/**
 * Configuration of one named object, read once from MilaLinProperties in the constructor. Most
 * fields stay null when their setting is absent, and the getters return them as they are, so
 * callers must expect null rather than empty arrays.
 */
public class TObject {
  public static final String OBJECT_DEFAULT = "Default";
	public static final String KEY_RIGHT = "right";
	public static final String KEY_RIGHT_SET = "rightSet";
	public static final String KEY_TABLE = "table";
	public static final String KEY_PROPERTY = "property";
	public static final String KEY_AUTO = "autovalue";
	public static final String KEY_NOSAME = "nosamevalue";
	public static final String KEY_INDEX = "index";
	public static final String KEY_COMMAND = "command";
	public static final String KEY_ATTACHMENT = "attachment";
	String name;
	String structure; // Structure.class
	String rm; // ObjectRM.class
	String version;
	String resourceVersion; // Resource Version
	String ownerIdentity;
	String localIdentity=null;
	Table[] tables;
	StringHash tableIdentities;
	String nameIdentity;
	String codeIdentity;
	String timeIdentity;
	BLOBStructure blobStructure;
	IconStructure iconStructure;
	String[] nosameValues;
	AutoValue[] autoValues;
	String openCommand;
	String[] rightSetKeys;
	Property[] properties;
	protected Command[] commands;
	protected Attachment[] attachments;

	/**
	 * With a null properties source every field except name stays null, including version and
	 * timeIdentity, which otherwise receive defaults below.
	 */
	public TObject(String name, MilaLinProperties xp, DatabaseManager databaseManager) {
		this.name = name;

		if (xp == null)
			return;

		// Get the Structure and ObjectRM
		structure=xp.getObjectAttribute(name,"Structure");
		rm=xp.getObjectAttribute(name,"ObjectRm");
		version=xp.getObjectAttribute(name,"version");
		if (version==null) version="1.0";
		resourceVersion=xp.getObjectAttribute(name,"resourceVersion");
		if (resourceVersion==null) resourceVersion="1.0";

		// An empty value or the literal text "null" in any case counts as unset for the name,
		// locale and code identities. timeIdentity gets no such check and falls back to
		// "modifyTime" only when the setting is absent.
		nameIdentity=xp.getObjectProperty(name,KEY_TABLE,"nameIdentity");
		if ( (nameIdentity != null) && ((nameIdentity.length()<1) || nameIdentity.equalsIgnoreCase("null")) ) {
			nameIdentity = null;
		}
		localIdentity=xp.getObjectProperty(name,KEY_TABLE,"localeIdentity");
		if ( (localIdentity != null) && ((localIdentity.length()<1) || localIdentity.equalsIgnoreCase("null")) ) {
			localIdentity = null;
		}
		codeIdentity=xp.getObjectProperty(name,KEY_TABLE,"codeIdentity");
		if ( (codeIdentity != null) && ((codeIdentity.length()<1) || codeIdentity.equalsIgnoreCase("null")) ) {
			codeIdentity = null;
		}
		timeIdentity=xp.getObjectProperty(name,KEY_TABLE,"timeIdentity");
		if ( timeIdentity == null ) {
			timeIdentity = "modifyTime";
		}

		// Table
		Vector<String> s_tables = xp.getObjectProperties(name,KEY_TABLE);
		// Tables load only when a DatabaseManager is supplied. A null name leaves its slot null,
		// so lookups must skip null entries. Identity columns are keyed by the configured table
		// name; for example, table "item" with identity "itemId" maps "item" to "itemId".
		if ((s_tables!=null)&&(s_tables.size()>0)&&(databaseManager!=null)) {
			int len=s_tables.size();
			tables = new Table[len];
			tableIdentities = new StringHash();
			for (int i=0;i<len;i++) {
				String table_name=s_tables.get(i);
				if (table_name!=null) {
					tables[i]=databaseManager.getTable(table_name);
					String identity = xp.getObjectProperty(name,KEY_TABLE+"."+table_name,"identity");
					if (identity!=null) {
						tableIdentities.put(table_name,identity);
					}
				}
			}
		}

		// NoSame Values
		Vector<String> s_nosame=xp.getObjectProperties(name,KEY_NOSAME);
		// Entries are copied in their configured order; an empty section leaves nosameValues null
		// rather than a zero-length array.
		if (s_nosame!=null) {
			Vector<String> v_nosame=new Vector<String>();
			Enumeration<String> e=s_nosame.elements();
			while (e.hasMoreElements()) {
				String s_nosamevalue=e.nextElement();
				v_nosame.add(s_nosamevalue);
			}
			if (v_nosame.size()>0) {
				nosameValues=new String[v_nosame.size()];
				for (int i=0;i<v_nosame.size();i++) {
					nosameValues[i]=v_nosame.get(i);
				}
			}
		}

		// Auto Values
		Vector<String> s_auto = xp.getObjectProperties(name,KEY_AUTO);
		if (s_auto!=null) {
			Vector<AutoValue> v_auto = new Vector<AutoValue>();
			Enumeration<String> e = s_auto.elements();
			while (e.hasMoreElements()) {
				String auto_name = e.nextElement();
				// Each auto value reads base, digit, step and tree from its own subsection, for
				// example "autovalue.code" for the field "code".
				String key=KEY_AUTO+"."+auto_name;
				String auto_base = xp.getObjectProperty(name,key,"base");
				int digit = DataUtility.StringToInt(xp.getObjectProperty(name,key,"digit"));
				int step = DataUtility.StringToInt(xp.getObjectProperty(name,key,"step"));
				String treeName = xp.getObjectProperty(name,key,"tree");
				AutoValue autoValue = new AutoValue(auto_name, auto_base, digit, step, treeName);
				v_auto.add(autoValue);
			}
			if (v_auto.size()>0) {
				autoValues=new AutoValue[v_auto.size()];
				for (int i=0;i<v_auto.size();i++) {
					autoValues[i]=v_auto.get(i);
				}
			}
		}

		// Right Set
		rightSetKeys=DataUtility.StringToArray(xp.getObjectProperty(name,KEY_RIGHT_SET,"keys"),",");

		// Property
		Vector<String> s_property = xp.getObjectProperties(name,KEY_PROPERTY);
		// Unlike the sections above, an existing but empty property section yields a zero-length
		// array here, not null.
		if ( s_property != null ) {
			int len_p = s_property.size();
			properties = new Property[len_p];
			for (int i=0;i<len_p;i++) {
				Property property = new Property(name,s_property.get(i),xp);
				properties[i]=property;
			}
		}

		// Commands are gathered through DataUtility.PlusStringVector starting from an empty
		// vector. When the result is non-null but empty, commands becomes a zero-length array.
		Vector<String> s_commands = new Vector<String>();
		String myObjectName = name;
		if (myObjectName != null) {
			Vector<String> v_command = xp.getObjectProperties(myObjectName,KEY_COMMAND);
			s_commands = DataUtility.PlusStringVector(s_commands,v_command);
		}
		if (s_commands != null) {
			int len_c = s_commands.size();
			commands = new Command[len_c];
			for (int i=0;i<len_c;i++) {
				Command command = new Command(name,s_commands.get(i),xp);
				commands[i] = command;
			}
		}

		// BLOBTable
		blobStructure = new BLOBStructure(xp,name);
		// The BLOB structure is kept only if at least one of blob field, blob object name or URL
		// field is configured; otherwise getBLOBStructure returns null.
		if ((blobStructure.getBlobField()==null)&&(blobStructure.getBlobObjectName()==null)&&(blobStructure.getUrlField()==null)) {
			blobStructure = null;
		}

		// Icon Table
		iconStructure = new IconStructure(xp,name);
		// Icon storage needs both its table and its BLOB table, so either name missing discards
		// the whole structure.
		if ((iconStructure.getTableName()==null)||(iconStructure.getBlobTableName()==null)) {
			iconStructure = null;
		}

		// Attachment
		Vector<String> s_att = xp.getObjectProperties(name,KEY_ATTACHMENT);
    // A slot stays null when its name is empty or its object or column setting is missing, so the
    // array can hold gaps that getAttachment and getObjectAttachment skip.
    if ((s_att!=null)&&(s_att.size()>0)) {
      int len=s_att.size();
      attachments = new Attachment[len];

      for (int i=0;i<len;i++) {
        String attName=s_att.get(i);
        if ((attName!=null)&&!attName.isEmpty()) {
          String key = KEY_ATTACHMENT+"."+attName;
          String attObjectName = xp.getObjectProperty(name,key,"object");
          String attColumn = xp.getObjectProperty(name,key,"column");
          int remove = DataUtility.StringToInt(xp.getObjectProperty(name,key,"remove"));
          if ((attObjectName!=null)&&!attObjectName.isEmpty() && (attColumn!=null)&&!attColumn.isEmpty()) {
            attachments[i]=new Attachment(name, attObjectName, attColumn, remove);
          }
        }
      }
    }
	}

	public String getName() {
		return name;
	}

	public String getStructureClass() {
		return structure;
	}

	public String getObjectRmClass() {
		return rm;
	}

	public String getVersion() {
		return version;
	}

	public String getResourceVersion() {
		return resourceVersion;
	}

	/**
	 * The display name comes from the locale resources keyed by this object name and "name", not
	 * from the configuration read above.
	 */
	public String getLocaleName(LocaleManager localeManager) {
		return localeManager.getObjectString(name,"name");
	}

	/**
	 * The first configured table acts as the main table; getIdentity also reads its identity.
	 */
	public Table getTable() {
		if ((tables!=null)&&(tables.length>0)) return tables[0];
		return null;
	}

	/**
	 * Matches on the name reported by each loaded Table, skipping slots left null. It returns null
	 * for a null or empty name or when nothing matches.
	 */
	public Table getTable(String tableName) {
		if ((tableName != null)&&!tableName.isEmpty() && (tables!=null)&&(tables.length>0)) {
			for (int i=0;i<tables.length;i++) {
				if ((tables[i]!=null)&&tableName.equals(tables[i].getName())) {
					return tables[i];
				}
			}
		}
		return null;
	}

	/**
	 * Finds the BLOB table among this object's own tables by the name the BLOB structure gives, so
	 * a BLOB table not listed in the table section yields null.
	 */
	public Table getBlobTable() {
		if ((tables!=null)&&(tables.length>0)) {
			BLOBStructure blobStructure = getBLOBStructure();
			if (blobStructure != null) {
				return getTable(blobStructure.getTableName());
			}
		}
		return null;
	}

	public Table[] getAllTables() {
		return tables;
	}

	/**
	 * Returns only data tables by dropping the BLOB table and both icon tables by name. When
	 * nothing is excluded, the original array comes back as is. If every table is excluded, the
	 * result is null, not an empty array.
	 */
	public Table[] getTables() {
		Table[] tables = getAllTables();
		if ((tables!=null)&&(tables.length>0)) {
			ArrayList<String> notDataTables = new ArrayList<String>();
			BLOBStructure blobStructure = getBLOBStructure();
			if (blobStructure != null) {
				String table = blobStructure.getTableName();
				if (table != null) {
					notDataTables.add(table);
				}
			}
			IconStructure iconStructure = getIconStructure();
			if (iconStructure != null) {
				String table = iconStructure.getTableName();
				if (table != null) {
					notDataTables.add(table);
				}
				table = iconStructure.getBlobTableName();
				if (table != null) {
					notDataTables.add(table);
				}
			}
			if (notDataTables.isEmpty()) return tables;
			ArrayList<Table> list = new ArrayList<Table>();
			for (Table tab:tables) {
				if (tab != null) {
					String tableName = tab.getName();
					if (!notDataTables.contains(tableName)) {
						list.add(tab);
					}
				}
			}
			if (list.size()>0) {
				return list.toArray(new Table[list.size()]);
			}
			else {
				return null;
			}
		}
		return tables;
	}

	/**
	 * Falls back to the main table's identity column and stores it in nameIdentity, so later calls
	 * return that cached value.
	 */
	public String getNameIdentity() {
		if (nameIdentity == null) {
			nameIdentity=getIdentity();
		}
		return nameIdentity;
	}

	public String getCodeIdentity() {
		return codeIdentity;
	}

	public String getTimeIdentity() {
	  return timeIdentity;
	}

	/**
	 * Returns "id" only when there is no usable first table. Otherwise it returns whatever
	 * identity was configured for that table's name.
	 */
	public String getIdentity() {
		if ((tables!=null)&&(tables.length>0)&&(tables[0]!=null)) {
			return tableIdentities.get(tables[0].getName());
		}
		else {
			return "id";
		}
	}

	/**
	 * Returns null when no tables were loaded, since tableIdentities is created only together with
	 * the tables.
	 */
	public String getIdentity(String tableName) {
		if (tableIdentities == null) return null;
		return tableIdentities.get(tableName);
	}

	/**
	 * Keeps the text after the last dot: "a.b.c" gives "c", a name without dots is returned whole,
	 * and null gives "".
	 */
	public static String getLastestType(String type) {
		String otype="";
		if (type!=null) {
			int loc = type.lastIndexOf(".");
			if (loc>=0) {
				otype = type.substring(loc+1,type.length());
			}
			else {
				otype=type;
			}
		}
		return otype;
	}

	/**
	 * Trims, then keeps the text before the first dot: " a.b.c " gives "a". A leading dot ("\.x",
	 * where the dot is at index 0) returns the whole trimmed string, and null gives "".
	 */
	public static String getMainType(String type) {
		String otype="";
		if (type!=null) {
			type = type.trim();
			int loc = type.indexOf(".");
			if (loc>0) {
				otype = type.substring(0,loc);
			}
			else {
				otype=type;
			}
		}
		return otype;
	}

	public Property[] getProperties() {
		return properties;
	}

	/**
	 * Matching is exact and case-sensitive; the first property with that name wins.
	 */
	public Property getProperty(String name) {
		if ((properties!=null)&&(name!=null)) {
			for (int i=0;i<properties.length;i++) {
				if (name.equals(properties[i].name)) return properties[i];
			}
		}
		return null;
	}

	/**
	 * Keeps the properties whose parsed object name, as resolved by
	 * ObjectFormat.GetParseObjectName, matches objectType by the prefix rule in match. For
	 * example, "doc" keeps a property naming "doc.invoice". Returns null when nothing matches.
	 */
	public Property[] getObjectProperties(StringHash info, String objectType) {
		Property[] objectProperties=null;
		Property[] properties=getProperties();
		if ((properties!=null)&&(objectType!=null)) {
			Vector<Property> v=new Vector<Property>();
			for (int i=0;i<properties.length;i++) {
				String oname = ObjectFormat.GetParseObjectName(this,info,properties[i]);
				if ((oname!=null)&&match(oname,objectType)) {
					v.add(properties[i]);
				}
			}
			if (v.size()>0) {
				objectProperties = new Property[v.size()];
				for (int i=0;i<v.size();i++) {
					objectProperties[i]=v.get(i);
				}
			}
		}
		return objectProperties;
	}

	public BLOBStructure getBLOBStructure() {
		return blobStructure;
	}

	public IconStructure getIconStructure() {
		return iconStructure;
	}

	public String[] getNoSameValues() {
		return nosameValues;
	}

	/**
	 * A null field never matches, because the comparison calls equals on the stored name.
	 */
	public AutoValue getAutoValue(String field) {
		AutoValue autoValue=null;
		if ((autoValues!=null)&&(autoValues.length>0)) {
			for (int i=0;i<autoValues.length;i++) {
				if (autoValues[i].getName().equals(field)) {
					autoValue=autoValues[i];
					return autoValue;
				}
			}
		}
		return autoValue;
	}

	/**
	 * Replaces the first entry with the same name in place. Otherwise it builds a new array one
	 * element longer with the new value at the end. Null arguments are ignored.
	 */
	public void setAutoValue(String field, AutoValue autoValue) {
		boolean flag=false;
		if ((field!=null)&&(autoValue!=null)) {
			if ((autoValues!=null)&&(autoValues.length>0)) {
				for (int i=0;i<autoValues.length;i++) {
					if (autoValues[i].getName().equals(field)) {
						autoValues[i]=autoValue;
						flag=true;
						break;
					}
				}
			}
			if (!flag) {
				AutoValue[] newValues;
				if ((autoValues!=null)&&(autoValues.length>0)) {
					newValues=new AutoValue[autoValues.length+1];
					for (int i=0;i<autoValues.length;i++) {
						newValues[i]=autoValues[i];
					}
					newValues[autoValues.length]=autoValue;
				}
				else {
					newValues=new AutoValue[1];
					newValues[0]=autoValue;
				}
				autoValues=newValues;
			}
		}
	}

	public AutoValue[] getAutoValues() {
		return autoValues;
	}

	public String[] getRightSetKeys() {
		return rightSetKeys;
	}

	public Command[] getCommands() {
		return commands;
	}

	public Command getCommand(String commandName) {
		if ((commands!=null)&&(commandName!=null)) {
			for (int i=0;i<commands.length;i++) {
				if ((commands[i]!=null)&&commandName.equals(commands[i].getName())) {
					return commands[i];
				}
			}
		}
		return null;
	}

	/**
	 * True for an exact match or for oname extending tname by a dotted suffix: "doc.invoice"
	 * matches "doc", but "document" does not.
	 */
	public static boolean match(String oname, String tname) {
		if ((oname!=null)&&(tname!=null)) {
			if (oname.equals(tname)||(oname.indexOf(tname+".")==0)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True if objectType matches any listed type under the single-pair rule; a null vector gives
	 * false.
	 */
	public static boolean match(String objectType, Vector<String> v) {
		if ((objectType!=null)&&(v!=null)) {
			for (int i=0;i<v.size();i++) {
				if (match(objectType,v.get(i))) return true;
			}			
		}
		return false;
	}

	/**
	 * Same rule as the Vector form, applied to an array.
	 */
	public static boolean match(String objectType, String[] matchTypes) {
		if ((objectType!=null)&&(matchTypes!=null)) {
			for (int i=0;i<matchTypes.length;i++) {
				if (match(objectType,matchTypes[i])) return true;
			}			
		}
		return false;
	}

	public String getOwnerIdentity() {
		return ownerIdentity;
	}

	public String getLocalIdentity() {
		return localIdentity;
	}

	public void setLocalIdentity(String localIdentity) {
		this.localIdentity = localIdentity;
	}

	public void setOwnerIdentity(String ownerIdentity) {
		this.ownerIdentity=ownerIdentity;
	}

	/**
	 * Lists the names of properties whose parse mode is exactly "password"; returns null rather
	 * than an empty vector when there are none.
	 */
	public Vector<String> getParsePasswordFields() {
		Vector<String> v=null;
		Property[] properties=getProperties();
		if (properties!=null) {
			for (int i=0;i<properties.length;i++) {
				if (properties[i]!=null) {
					String parse=properties[i].getParse();
					if ((parse!=null)&&parse.equals("password")) {
						if (v==null) v=new Vector<String>();
						v.add(properties[i].getName());
					}
				}
			}
		}
		return v;
	}

	/**
	 * Narrower than getParsePasswordFields: a password property is listed only when it also has a
	 * non-empty format.
	 */
	public Vector<String> getFormatPasswordFields() {
		Vector<String> v=null;
		Property[] properties=getProperties();
		if (properties!=null) {
			for (int i=0;i<properties.length;i++) {
				if (properties[i]!=null) {
					String parse=properties[i].getParse();
					if ((parse!=null)&&parse.equals("password")) {
						String format=properties[i].getFormat();
						if ((format!=null)&&!format.isEmpty()) {
							if (v==null) v=new Vector<String>();
							v.add(properties[i].getName());
						}
					}
				}
			}
		}
		return v;
	}

	/**
	 * A field counts as real when any loaded table reports a non-empty column property for it.
	 */
	public boolean isRealField(String fieldName) {
		if ((fieldName != null)&&!fieldName.isEmpty() && (tables!=null)&&(tables.length>0)) {
			for (int j=0;j<tables.length;j++) {
				if (tables[j] != null) {
					String value = tables[j].getColumnProperty(fieldName);
					if ((value!=null)&&(value.length()>0)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Uses the same test as isRealField but keeps property order and adds each property once,
	 * breaking at the first table that has the column. Returns null when none qualify.
	 */
	public Property[] getRealProperties() {
		if ((properties!=null)&&(properties.length>0)&&(tables!=null)&&(tables.length>0)) {
			ArrayList<Property> list = new ArrayList<Property>();
			for (int i=0; i<properties.length; i++) {
				if (properties[i] != null) {
					String fieldName = properties[i].getName();
					if ((fieldName!=null)&&(fieldName.length()>0)) {
						for (int j=0;j<tables.length;j++) {
							if (tables[j] != null) {
								String value = tables[j].getColumnProperty(fieldName);
								if ((value!=null)&&(value.length()>0)) {
									list.add(properties[i]);
									break;
								}
							}
						}
					}
				}
			}
			int size=list.size();
			if (size>0) {
                return list.toArray(new Property[size]);
			}
		}
		return null;
	}

  public Attachment[] getAttachments() {
    return attachments;
  }

  /**
   * Matches the attachment's own name, while getObjectAttachment below matches the object it
   * points to.
   */
  public Attachment getAttachment(String name) {
    if ((name!=null)&&!name.isEmpty()) {
      if ((attachments!=null)&&(attachments.length>0)) {
        for (int i=0;i<attachments.length;i++) {
          if ((attachments[i]!=null)&&name.equals(attachments[i].getName())) {
            return attachments[i];
          }
        }
      }
    }
    return null;
  }

  public Attachment getObjectAttachment(String objectName) {
    if ((objectName!=null)&&!objectName.isEmpty()) {
      if ((attachments!=null)&&(attachments.length>0)) {
        for (int i=0;i<attachments.length;i++) {
          if ((attachments[i]!=null)&&objectName.equals(attachments[i].getObjectName())) {
            return attachments[i];
          }
        }
      }
    }
    return null;
  }

  /**
   * Joins the select columns of the data tables only, because getTables drops the BLOB and icon
   * tables. Tables with empty column lists are skipped, and the delim flag keeps commas between
   * entries only. The result is "" when nothing remains.
   */
  public String getSelectColumns() {
	  StringBuilder sb = new StringBuilder();
	  boolean delim = false;
	  Table[] tables = getTables();
	  if ((tables!=null)&&(tables.length>0)) {
	  	for (int i=0;i<tables.length; i++) {
	  		if (tables[i]!=null) {
	  			String columns = tables[i].getSelectColumns();
	  			if ((columns!=null)&&!columns.isEmpty()) {
	  				if (delim) {
	  					sb.append(",");
		          }
	  				else {
	  					delim = true;
	          }
	  				sb.append(columns);
	        }
        }
      }
    }
    return sb.toString();
  }
}
