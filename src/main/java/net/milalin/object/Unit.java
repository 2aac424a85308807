/*
 * Builds permission-bearing units from MilaLinProperties entries. Each unit name under an xml path
 * gets a hint, user security, role list, needed right, editable flag and login-client flag, read
 * from keys below "xmlpath.name". GetUnits first lists the child names and then builds one Unit
 * per name with the matching constructor; the object-name variants pair up with each other, and so
 * do the plain ones. Role names become integers by looking them up in the User object's role
 * enumeration.
 */
package net.milalin.object;

import java.util.ArrayList;
import java.util.Vector;

import net.milalin.system.Right;
import net.milalin.system.MilaLinProperties;
import net.milalin.util.DataUtility;

public class Unit {
	/**
	 * Attribute names read under each unit's key; FORBIDEDIT is stored inverted as the editable
	 * flag.
	 */
	public final static String HINT = "hint";
	public final static String RIGHT_USER = "rightuser";
	public final static String RIGHT_ROLE = "rightrole";
	public final static String RIGHT_NEED = "right";
	public final static String FORBIDEDIT = "forbidEdit";
	public final static String LOGINCLIENT = "loginclient";
	
	private String name;
	private int userSecurity;
	private int userRoles[];
	private int right;

	private String hint;
	private boolean editable;
	private boolean loginClient;

	public Unit(String name) {
		this.name = name;
	}
	public Unit(MilaLinProperties xp, String xmlpath, String name) {
		
		// If any argument is null nothing is read, so the unit keeps a null name, zero security
		// and right, no roles and false flags.
		if (xp != null && xmlpath != null && name != null) {
			this.name = name;
			String key = xmlpath + "." + name;
			hint = xp.get(key, HINT);
			String rightuser = xp.get(key, RIGHT_USER);
			userSecurity = Right.GetSecurity(rightuser);
			String roles = xp.get(key, RIGHT_ROLE);
			userRoles = getRoles(xp, roles);
			String rightneed = xp.get(key, RIGHT_NEED);
			right = Right.GetRight(rightneed);
			editable = !DataUtility.StringToBoolean(xp.get(key, FORBIDEDIT));
			loginClient = DataUtility.StringToBoolean(xp.get(key, LOGINCLIENT));
		}
	}
	public Unit(MilaLinProperties xp, String objectName, String xmlpath, String name) {
		
		// Same reads as the three-argument constructor, each through the object-specific lookup;
		// objectName itself is not part of the null check.
		if (xp != null && xmlpath != null && name != null) {
			this.name = name;
			String key = xmlpath + "." + name;
			hint = xp.getObjectProperty(objectName,key, HINT);
			String rightuser = xp.getObjectProperty(objectName,key, RIGHT_USER);
			userSecurity = Right.GetSecurity(rightuser);
			String roles = xp.getObjectProperty(objectName,key, RIGHT_ROLE);
			userRoles = getRoles(xp, roles);
			String rightneed = xp.getObjectProperty(objectName,key, RIGHT_NEED);
			right = Right.GetRight(rightneed);
			editable = !DataUtility.StringToBoolean(xp.getObjectProperty(objectName,key, FORBIDEDIT));
			loginClient = DataUtility.StringToBoolean(xp.getObjectProperty(objectName,key, LOGINCLIENT));
		}
	}
	/**
	 * Walk example: for "a.b.c" the names tried are "a.b.c", "a.b", "a", then "Default", and the
	 * result is null if "Default" has none either. A name with no dot after its first character
	 * jumps straight to "Default". The units are built with the original objectName, not the
	 * ancestor at which the list was found.
	 */
	public static Unit [] GetUnits(MilaLinProperties xp, String objectName, String xmlpath) {
		Unit [] units = null;
		// Walk up the dotted object name, falling back to "Default", until properties are found
		String myObjectName = objectName;
		// A null objectName skips the loop and yields null.
		while (myObjectName != null) {
			Vector<String> v = xp.getObjectProperties(myObjectName,xmlpath);
			if (v != null && v.size()>=1) {
				units = new Unit[v.size()];
				for (int i=0; i<v.size(); i++) {
					String name = v.get(i);	
					units[i] = new Unit(xp, objectName, xmlpath,name);
				}
				return units;
			} else if (myObjectName.equalsIgnoreCase("Default")) {
				break;
			} else {
				int loc = myObjectName.lastIndexOf(".");
				if (loc > 0) {
					myObjectName = myObjectName.substring(0, loc);
					continue;
				} else {
					myObjectName = "Default";
				}
			}
		}
		
		return units;
	}
	/**
	 * Returns null, not an empty array, when an argument is null or the path has no child names.
	 */
	public static Unit [] GetUnits(MilaLinProperties xp,String xmlpath) {
		Unit [] units = null;
		if (xp != null && xmlpath != null) {
			Vector<String> v = xp.getProperties(xmlpath);
			if (v != null && v.size()>=1) {
				units = new Unit[v.size()];
				for (int i=0; i<v.size(); i++) {
					String name = v.get(i);
					units[i] = new Unit(xp, xmlpath, name);
				}
			}
		}
		
		return units;
	}

	/**
	 * Example: for roles "admin;guest", where only admin is listed under the User object's
	 * property.user_role with value "3", the result is {3} and guest is dropped. Order follows the
	 * input, duplicates are kept, and null comes back when nothing matches.
	 */
	private int [] getRoles(MilaLinProperties xp, String roles) {
		int ret[] = null;
		String roleNames[] = DataUtility.StringToArray(roles, ";");
		if (roleNames != null && roleNames.length>0) {
			ArrayList<Integer> list = new ArrayList<>();
			String objName = "User";
			String mypath = "property" + "." + "user_role";
			Vector<String> roleEnums = xp.getObjectProperties(objName, mypath);
			if (roleEnums != null && roleEnums.size()>0) {
				for (String role:roleNames) {
					if (role != null && !role.isEmpty() && roleEnums.contains(role)) {
						String key = mypath + "." + role;
						String enumValue = xp.getObjectProperty(objName, key, "value");
						if (enumValue != null && !enumValue.isEmpty()) {
							list.add(DataUtility.StringToInt(enumValue));
						}
					}
				}

			}
			if (list.size()>0) {
				int size = list.size();
				ret = new int[size];
				for (int i=0; i<size; i++) {
					ret[i] = list.get(i).intValue();
				}
			}
		}
		return ret;
	}
	public String getName() {
		return name;
	}
	@Override
	public String toString() {
		return getName();

	}
	public int getRight() {
		return right;
	}
	public void setRight(int right) {
		this.right = right;
	}
	public boolean isEditable() {
		return editable;
	}
	public void setEditable(boolean editable) {
		this.editable = editable;
	}
	public int getUserSecurity() {
		return userSecurity;
	}
	public void setUserSecurity(int userSecurity) {
		this.userSecurity = userSecurity;
	}
	public int[] getUserRoles() {
		return userRoles;
	}
	public void setUserRoles(int[] userRoles) {
		this.userRoles = userRoles;
	}
	public String getHint() {
		return hint;
	}
	public void setHint(String hint) {
		this.hint = hint;
	}
	public boolean isAllowLoginClient() {
		return loginClient;
	}
	public void setAllowLoginClient(boolean loginClient) {
		this.loginClient = loginClient;
	}
	/**
	 * The copy gets the same userRoles array, not a clone, so changing its elements affects both
	 * units.
	 */
	public Unit getCopy() {
		Unit unit = new Unit(getName());
		unit.setUserSecurity(getUserSecurity());
		unit.setRight(getRight());
		unit.setHint(getHint());
		unit.setEditable(isEditable());
		unit.setAllowLoginClient(isAllowLoginClient());
		unit.setUserRoles(getUserRoles());
		
		 return unit;
	}
}
