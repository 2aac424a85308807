/*
 * Base class for typed object records: it copies the values of a StringHash into fields and back,
 * decides access rights, and creates the structure class configured for a TObject through
 * reflection. setInfo and getInfo find each subclass's own id, code and name keys through its
 * public static FIELD_ID, FIELD_CODE and FIELD_NAME fields, while the seven time, ip and count
 * keys are the same for every object. The stored info hash is shared state: getInfo writes into it
 * and getOwnerUser reads the owner id from it, so it must be set before an owner lookup.
 * GetInitInfo builds the starting values of a new object from caller input, auto values and
 * property defaults.
 */
package net.milalin.object;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

import net.milalin.system.Host;
import net.milalin.system.MilaLin;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

//this class provides some common variables and some common functions.
//It will be specific to every object.
public abstract class ObjectStructure {
    /**
     * Name of the default TObject.
     */
    public static final String OBJECT = "default";

    /**
     * These are not info keys themselves but names of public static String fields a subclass
     * declares; the value of such a field is the info key for that subclass's id, code or name, so
     * each object type can name its keys differently.
     */
    private static final String KEY_ID = "FIELD_ID";
    private static final String KEY_CODE = "FIELD_CODE";
    private static final String KEY_NAME = "FIELD_NAME";

    /**
     * Unlike the id, code and name keys, these keys are fixed, and setInfo and getInfo read and
     * write them directly.
     */
    public static final String FIELD_CREATE_TIME = "createTime";
    public static final String FIELD_CREATE_IP = "createIp";
    public static final String FIELD_MODIFY_TIME = "modifyTime";
    public static final String FIELD_MODIFY_IP = "modifyIp";
    public static final String FIELD_ACCESS_TIME = "accessTime";
    public static final String FIELD_ACCESS_IP = "accessIp";
    public static final String FIELD_ACCESS_COUNT = "accessCount";

    //filled through setInfo
    long id;
    String code;
    String name;
    long createTime;
    long createIp;
    long accessTime;
    long accessIp;
    long modifyTime;
    long modifyIp;
    int accessCount;
    /**
     * Holds the hash last passed to setInfo, or the one getInfo created; getInfo writes into this
     * same object, so a hash handed to setInfo is updated in place by later getInfo calls.
     */
    StringHash info;
    /**
     * Cached by getOwnerUser once found; it stays null while no owner id is known, so the lookup
     * is retried on each call.
     */
    User owner;
    /**
     * Cache filled by getInformUsers; assigning null makes the next call build it again.
     */
    protected User[] informUsers;

    public ObjectStructure () {
    }

    /**
     * Same as the no-argument constructor followed by setInfo, so a null info leaves every field
     * at its default.
     */
    public ObjectStructure (StringHash info) {
        setInfo(info);
    }

    public void setInfo (StringHash info) {
        // A null info leaves all fields and the stored hash unchanged.
        if (info == null) {
            return;
        }

        this.info = info; //save this info in this instance, in case any other info needed.

        // getClass gives the runtime subclass, so getField finds the public static key fields
        // declared there or inherited; each is looked up in its own try, so a subclass lacking one
        // still gets the other two filled.
        Class<?> clazz = getClass();
        if (clazz != null) {
            Field fId = null;
            Field fCode = null;
            Field fName = null;
            try {
                fId = clazz.getField(KEY_ID);
            } catch (NoSuchFieldException | SecurityException e) {
                MilaLin milalin = MilaLin.getInstance();
                if (milalin != null) {
                    StringBuilder error = new StringBuilder();
                    error.append("NoSuchFieldException or SecurityException when get field![");
                    error.append(KEY_ID);
                    error.append("] - ");
                    if (e != null) {
                        error.append(e.getMessage());
                    }
                    // The missing key field is logged and stays null, so its setter below is not
                    // called.
                    milalin.appendMessage(1, error.toString(), 1);
                }
            }
            try {
                fCode = clazz.getField(KEY_CODE);
            } catch (NoSuchFieldException | SecurityException e) {
                MilaLin milalin = MilaLin.getInstance();
                if (milalin != null) {
                    StringBuilder error = new StringBuilder();
                    error.append("NoSuchFieldException or SecurityException when get field![");
                    error.append(KEY_CODE);
                    error.append("] - ");
                    if (e != null) {
                        error.append(e.getMessage());
                    }
                    milalin.appendMessage(1, error.toString(), 1);
                }
            }
            try {
                fName = clazz.getField(KEY_NAME);
            } catch (NoSuchFieldException | SecurityException e) {
                MilaLin milalin = MilaLin.getInstance();
                if (milalin != null) {
                    StringBuilder error = new StringBuilder();
                    error.append("NoSuchFieldException or SecurityException when get field![");
                    error.append(KEY_NAME);
                    error.append("] - ");
                    if (e != null) {
                        error.append(e.getMessage());
                    }
                    milalin.appendMessage(1, error.toString(), 1);
                }
            }

            String f_id = null;
            String f_code = null;
            String f_name = null;
            try {
                if (fId != null) {
                    // The key fields are static, so the object passed to get is not used for them;
                    // their String values are the info keys, and one failing read skips the reads
                    // after it because all three share this try.
                    f_id = (String) fId.get(clazz);
                }
                if (fCode != null) {
                    f_code = (String) fCode.get(clazz);
                }
                if (fName != null) {
                    f_name = (String) fName.get(clazz);
                }
            } catch (IllegalArgumentException | IllegalAccessException e) {
                MilaLin milalin = MilaLin.getInstance();
                if (milalin != null) {
                    StringBuilder error = new StringBuilder();
                    error.append("IllegalArgumentException or IllegalAccessException when get field!");
                    error.append(" - ");
                    if (e != null) {
                        error.append(e.getMessage());
                    }
                    milalin.appendMessage(4, error.toString(), 1);
                }
            }

            if (f_id != null) {
                // Example: a subclass whose FIELD_ID is "itemId" takes its id from
                // info.get("itemId"), converted to a long by DataUtility.
                setId(DataUtility.StringToLong(info.get(f_id)));
            }
            if (f_code != null) {
                setCode(info.get(f_code));
            }
            if (f_name != null) {
                setName(info.get(f_name));
            }
        }

        // The common keys are read whatever the reflective lookup found, so even a subclass
        // without key fields gets its times, ips and access count.
        setCreateTime(DataUtility.StringToLong(info.get(FIELD_CREATE_TIME)));
        setCreateIp(DataUtility.StringToLong(info.get(FIELD_CREATE_IP)));
        setModifyTime(DataUtility.StringToLong(info.get(FIELD_MODIFY_TIME)));
        setModifyIp(DataUtility.StringToLong(info.get(FIELD_MODIFY_IP)));
        setAccessTime(DataUtility.StringToLong(info.get(FIELD_ACCESS_TIME)));
        setAccessIp(DataUtility.StringToLong(info.get(FIELD_ACCESS_IP)));
        setAccessCount(DataUtility.StringToInt(info.get(FIELD_ACCESS_COUNT)));
    }

    //Transfers this instance into a StringHash,
    //using reflection to find the key field names of the sub class.
    public StringHash getInfo () {
        // Reuses the hash from setInfo when there is one, so keys this class does not handle are
        // kept and every call returns the same object.
        if (info == null) {
            info = new StringHash();
        }
        Class<?> clazz = getClass();
        if (clazz != null) {
            Field fId = null;
            Field fCode = null;
            Field fName = null;
            try {
                // Unlike setInfo, the three lookups share one try: a missing field stops the
                // lookups after it, so a subclass without FIELD_ID gets none of the three written.
                fId = clazz.getField(KEY_ID);
                fCode = clazz.getField(KEY_CODE);
                fName = clazz.getField(KEY_NAME);
            } catch (NoSuchFieldException | SecurityException e) {
                MilaLin milalin = MilaLin.getInstance();
                if (milalin != null) {
                    StringBuilder error = new StringBuilder();
                    error.append("NoSuchFieldException or SecurityException when get field![");
                    error.append(KEY_ID);
                    error.append(", ");
                    error.append(KEY_CODE);
                    error.append(", or ");
                    error.append(KEY_NAME);
                    error.append("] - ");
                    if (e != null) {
                        error.append(e.getMessage());
                    }
                    milalin.appendMessage(4, error.toString(), 1);
                }
            }

            String f_id = null;
            String f_code = null;
            String f_name = null;
            try {
                if (fId != null) {
                    f_id = (String) fId.get(clazz);
                }
                if (fCode != null) {
                    f_code = (String) fCode.get(clazz);
                }
                if (fName != null) {
                    f_name = (String) fName.get(clazz);
                }
            } catch (IllegalArgumentException | IllegalAccessException e) {
                MilaLin milalin = MilaLin.getInstance();
                if (milalin != null) {
                    StringBuilder error = new StringBuilder();
                    error.append("IllegalArgumentException or IllegalAccessException when get field!");
                    error.append(" - ");
                    if (e != null) {
                        error.append(e.getMessage());
                    }
                    milalin.appendMessage(4, error.toString(), 1);
                }
            }

            if (f_id != null) {
                // Written back under the subclass's own key names, so getInfo followed by setInfo
                // on another instance of the same class carries id, code and name across.
                info.put(f_id, getId());
            }
            if (f_code != null) {
                info.put(f_code, getCode());
            }
            if (f_name != null) {
                info.put(f_name, getName());
            }
        }

        // These overwrite whatever the stored hash held under the same keys with the current field
        // values.
        info.put(FIELD_CREATE_TIME, getCreateTime());
        info.put(FIELD_CREATE_IP, getCreateIp());
        info.put(FIELD_MODIFY_TIME, getModifyTime());
        info.put(FIELD_MODIFY_IP, getModifyIp());
        info.put(FIELD_ACCESS_TIME, getAccessTime());
        info.put(FIELD_ACCESS_IP, getAccessIp());
        info.put(FIELD_ACCESS_COUNT, getAccessCount());

        return info;
    }

    /**
     * Returns 0 for a null or dead host. A normal user with a system role is judged by
     * _getSystemRoleRight; every other case, including a host with no user, goes to the subclass's
     * _getRight.
     */
    public int getRight (Host host) {
        int right = 0;
        if (host != null && host.isAlive()) {
            User user = host.getUser();
            if (user != null && user.isNormalUser(host) && user.isSystemRole()) {
                right = _getSystemRoleRight(host, user);
            } else {
                right = _getRight(host, user);
            }
        }
        return right;
    }

    //default will be forbidden, except auditor
    protected int _getSystemRoleRight (Host host, User user) {
        // Any system-role user that is not an auditor gets 0 here; a subclass can override this to
        // grant more.
        int right = 0;
        if (user != null && user.isAuditorRole()) {
            right = 255;
        }
        return right;
    }

    /**
     * Called by getRight for each live host whose user is not a normal system-role user, so user
     * may be null here.
     */
    protected abstract int _getRight (Host host, User user);

    //only normal users get a login right
    public int getLoginRight (Host host, User user) {
        // Returns 34 for a user that isNormalUser accepts on this host and 0 otherwise; unlike
        // getRight, host liveness is not checked.
        int right = 0;
        if (user != null && user.isNormalUser(host)) {
            right = 34;
        }
        return right;
    }

    /**
     * getOwnerUser uses this name to look the TObject up on the host, and toString prints it.
     */
    public abstract String getObjectName ();

    //basic getters/setters
    public long getId () {
        return id;
    }

    public void setId (long id) {
        this.id = id;
    }

    public String getCode () {
        return code;
    }

    public void setCode (String code) {
        this.code = code;
    }

    public String getName () {
        // Never returns null, so toString and getInfo write "" for an unset name.
        if (name == null) {
            return "";
        }
        return name;
    }

    public void setName (String name) {
        this.name = name;
    }

    public long getCreateTime () {
        return createTime;
    }

    public void setCreateTime (long createTime) {
        this.createTime = createTime;
    }

    public long getCreateIp () {
        return createIp;
    }

    public void setCreateIp (long createIp) {
        this.createIp = createIp;
    }

    public long getAccessTime () {
        return accessTime;
    }

    public void setAccessTime (long accessTime) {
        this.accessTime = accessTime;
    }

    public long getAccessIp() {
        return accessIp;
    }

    public void setAccessIp (long accessIp) {
        this.accessIp = accessIp;
    }

    public long getModifyTime () {
        return modifyTime;
    }

    public void setModifyTime (long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public long getModifyIp () {
        return modifyIp;
    }

    public void setModifyIp (long modifyIp) {
        this.modifyIp = modifyIp;
    }

    public int getAccessCount () {
        return accessCount;
    }

    public void setAccessCount (int accessCount) {
        this.accessCount = accessCount;
    }

    //builds the initial info of a new object from the given para,
    //the property defaults and the auto values.
    public static StringHash GetInitInfo (Host host, TObject tobject, StringHash para) {
        // Returns null unless the host is alive and a TObject is given; the empty if-body is the
        // accept path.
        if (host != null && host.isAlive() && tobject != null) {
        } else {
            return null;
        }

        StringHash info = new StringHash();

        // First pass, in property order: entries with no name, no variable type or the variable
        // "blob" are skipped. Because auto values are computed from the info built so far, an auto
        // value can only see properties listed before it.
        Property[] properties = tobject.getProperties();
        if (properties != null && properties.length > 0) {
            int length = properties.length;
            for (int i = 0; i < length; i++) {
                if (properties[i] != null) {
                    String name = properties[i].getName();
                    String variable = properties[i].getVariable();
					if (variable != null && variable.length() > 0 && !variable.equals("blob")
						&& name != null && name.length() > 0) {
                    } else {
                        continue;
                    }

					String defaultValue = null;
					if (para != null) {
						// A value in para is used as given, even an empty string, and is not
						// converted by variable type below.
						defaultValue = para.get(name);
                    }

					if (defaultValue == null) {
						String parse = properties[i].getParse();
						// For country and language parses the locale-derived value replaces the
						// property's default before it is read below, so it wins over a configured
						// default but still loses to an auto value.
						if (parse != null && !parse.isEmpty()) {
							if (parse.equalsIgnoreCase("country")) {
								properties[i].setDefaultValue(GetDefaultCountry (host));
							} else if (parse.equalsIgnoreCase("language")) {
								properties[i].setDefaultValue(host.getLocaleManager().getLocale().getLanguage());
							}
	                    }

						AutoValue autoValue = tobject.getAutoValue(name);
						if (autoValue != null) {
							// An auto value that yields null falls through to the property
							// default.
							defaultValue = host.getAutoValue(tobject, info, autoValue);
						}

						if (defaultValue == null) {
							defaultValue = properties[i].getDefaultValue();

							if (defaultValue != null && defaultValue.length() > 0) {
								// Converts the default to the property's variable type through
								// DataUtility; a boolean becomes the text "1" or "0".
								if (variable.equals("int")) {
									defaultValue = ""+DataUtility.StringToInt(defaultValue);
								} else if (variable.equals("boolean")) {
									defaultValue = (DataUtility.StringToBoolean(defaultValue) ? "1":"0");
								} else if (variable.equals("long")) {
									//supports "now" and "now+seconds"
									if (defaultValue.startsWith("now")) {
										long time = host.currentTimeMillis();
										if (defaultValue.startsWith("now+")) {
											long plus = DataUtility.StringToLong(defaultValue.substring(4)) * 1000L;
											time = time+plus;
	                                    }
										defaultValue = ""+time;
									} else {
										defaultValue = ""+DataUtility.StringToLong(defaultValue);
									}
								} else if (variable.equals("float")) {
									defaultValue = ""+DataUtility.StringToFloat(defaultValue);
								} else if (variable.equals("double")) {
									defaultValue = ""+DataUtility.StringToDouble(defaultValue);
								} else if (parse != null && (parse.equals("date") || parse.equals("datetime")) && defaultValue.startsWith("now")) {
									long time = host.currentTimeMillis();
									String format = properties[i].getFormat();
									if (format == null) {
										format = "yyyy-MM-dd HH:mm:ss";
									}
									defaultValue = DataUtility.LongToDateString(time, format);
								}
							}
						}
					}

					// A property that ends with no value gets no key at all.
					if (defaultValue != null) {
						info.put(name, defaultValue);
					}
				}
			}
		}

		//fill the still empty autovalues
		AutoValue[] autovalues = tobject.getAutoValues();
		// Second pass: each auto value whose key is still missing or only whitespace is computed
		// from the full first-pass info, so it also fills keys with no property behind them and
		// replaces blank values taken from para.
		if (autovalues != null) {
			for (int i = 0; i < autovalues.length; i++) {
				String autoName = autovalues[i].getName();
				String autovalue_value = info.get(autoName);
				if (autovalue_value == null || autovalue_value.trim().length() <= 0) {
					String newvalue = host.getAutoValue(tobject, info, autovalues [i]);
					if (newvalue != null) {
						info.put(autoName, newvalue);
					}
				}
            }
            return info;
        } else {
            return info;
        }
    }

    /**
     * Takes the country of the host locale; when it has only a language, the country of the first
     * entry in Locale.getAvailableLocales() with that language, ignoring case, is used instead, so
     * that list's order decides the result. Returns null when the locale is null.
     */
    private static String GetDefaultCountry (Host host) {
        if (host == null) {
            return null;
        }

        String country = null;

        Locale lo = host.getLocaleManager().getLocale();
        if (lo != null) {
            country = lo.getCountry();
            if (country == null || country.isEmpty()) {
                String language = lo.getLanguage();
                Locale[] locales = Locale.getAvailableLocales();
                if (language != null && !language.isEmpty() && locales != null && locales.length > 0) {
                    for (int i = 0; i < locales.length; i++) {
                        if (locales[i] != null && language.equalsIgnoreCase(locales[i].getLanguage())) {
                            country = locales[i].getCountry();
                            break;
                        }
                    }
                }
            }
        }

        return country;
    }

    public static ObjectStructure GetObjectStructure (Host host, String objectName, long objectId) {
        // Id 0 is accepted; only negative ids are rejected. The info from host.getInfo is passed
        // on unchanged, so a null info yields a structure with default fields.
        if (host == null || objectName == null || objectId < 0) {
            return null;
        }

        TObject object = host.getObject(objectName);
        if (object == null) {
            return null;
        }

        StringHash info = host.getInfo(object, objectId);

        return GetObjectStructure (host, objectName, info);
    }

    public static ObjectStructure[] GetObjectStructures (Host host, String objectName, String[] objectIds) {
        // Returns null for a null or empty list; otherwise one slot per id in the same order, null
        // where that id gives no structure.
        if (objectIds == null || objectIds.length <= 0) {
            return null;
        }

        int length = objectIds.length;
        long[] ids = new long[length];
        for (int i = 0; i < length; i++) {
            ids[i] = DataUtility.StringToLong(objectIds[i]);
        }

        return GetObjectStructures(host, objectName, ids);
    }

    public static ObjectStructure[] GetObjectStructures (Host host, String objectName, long[] objectIds) {
        if (objectIds == null || objectIds.length <= 0) {
            return null;
        }

        int length = objectIds.length;
        ObjectStructure[] structures = new ObjectStructure[length];
        for (int i = 0; i < length; i++) {
            // Each id is fetched on its own through host.getInfo, so n ids mean n lookups.
            structures [i] = GetObjectStructure (host, objectName, objectIds [i]);
        }

        return structures;
    }

    //Creates an instance of the structure class configured for the object, via reflection.
    //@return
    //will return null if there is no such class.
    public static ObjectStructure GetObjectStructure (Host host, String objectName, StringHash info) {
        // Returns null for null arguments, an unknown object name, an empty structure class, or a
        // class that cannot be loaded or built.
        if (host == null || objectName == null) {
            return null;
        }

        TObject object = host.getObject(objectName);
        if (object == null) {
            return null;
        }

        String path = object.getStructureClass();

        if (path != null && path.length() > 0) {
            Class<?> cl = null;
            try {
                // The structure class is loaded by its fully qualified name with Class.forName, so
                // it must be reachable from this class's loader.
                cl = Class.forName(path);
            } catch (ClassNotFoundException e) {
                StringBuilder error = new StringBuilder();
                error.append("ClassNotFoundException when create new class![class=");
                error.append(path);
                error.append("] - ");
                if (e != null)
                    error.append(e.getMessage());
                host.backgroundMessage(4, error.toString(), 1);
            }
            if (cl == null) {
                return null;
            }

            Constructor<?> constructor = null;
            //Construct with StringHash
            Class[] paramTypes = new Class[1];
            paramTypes[0] = StringHash.class;
            try {
                // getConstructor sees only public constructors, so the class needs a public
                // StringHash or public no-argument constructor; the StringHash one is preferred
                // and its absence is logged at a lower level before falling back.
                constructor = cl.getConstructor(paramTypes);
            } catch (NoSuchMethodException e) {
                StringBuilder error = new StringBuilder();
                error.append("NoSuchMethodException when get Constructor[class=");
                error.append(path);
                error.append(", paramType=StringHash] - ");
                if (e != null)
                    error.append(e.getMessage());
                host.backgroundMessage(2, error.toString(), 1);
            }

            ObjectStructure objectStructure = null;
            if (constructor != null) {
                objectStructure = ConstructWithStringHash (host, constructor, info, path);
            } else {
                //Construct with default
                try {
                    constructor = cl.getConstructor();
                } catch (NoSuchMethodException e) {
                    StringBuilder error = new StringBuilder();
                    error.append("NoSuchMethodException when get Constructor[class=");
                    error.append(path);
                    error.append(", paramType=StringHash] - ");
                    if (e != null)
                        error.append(e.getMessage());
                    host.backgroundMessage(2, error.toString(), 1);
                }

                if (constructor != null) {
                    // The no-argument path calls setInfo afterwards, so both paths end with fields
                    // filled from the same info.
                    objectStructure = ConstructWithDefault (host, constructor, info, path);
                }
            }

            return objectStructure;
        }

        return null;
    }

    /**
     * An exception thrown inside the subclass constructor arrives wrapped in
     * InvocationTargetException; it is logged with the class path and info and gives null, as does
     * an instance that is not an ObjectStructure.
     */
    private static ObjectStructure ConstructWithStringHash (Host host, Constructor<?> constructor, StringHash info, String path) {
        Object obj = null;
        //construct with StringHash
        Object[] param = new Object[1];
        param[0] = info;

        try {
            obj = constructor.newInstance(param);
        } catch (InvocationTargetException | IllegalAccessException | InstantiationException e) {
            StringBuilder error = new StringBuilder();
            error.append("Exception when create new class instance![class=");
            error.append(path);
            error.append(", parameters=");
            error.append(info);
            error.append("] - ");
            if (e != null)
                error.append(e.getMessage());
            host.backgroundMessage(4, error.toString(), 1);
        }
        if (obj != null && obj instanceof ObjectStructure) {
            return (ObjectStructure) obj;
        } else {
            return null;
        }
    }

    private static ObjectStructure ConstructWithDefault (Host host, Constructor<?> constructor, StringHash info, String path) {
        Object obj = null;

        //Here, we force to use the default constructor
        try {
            obj = constructor.newInstance();
        } catch (InvocationTargetException | IllegalAccessException | InstantiationException e) {
            StringBuilder error = new StringBuilder();
            error.append("Exception when create new class instance![class=");
            error.append(path);
            error.append(", parameters=");
            error.append(info);
            error.append("] - ");
            if (e != null) {
                error.append(e.getMessage());
            }
            host.backgroundMessage(4, error.toString(), 1);
        }
        if (obj != null && obj instanceof ObjectStructure) {
            ObjectStructure objectStructure = (ObjectStructure) obj;
            //here do a StringHash set.
            objectStructure.setInfo(info);
            return objectStructure;
        } else {
            return null;
        }
    }

    //informing users are the owner and the auditors.
    public User[] getInformUsers (Host host) {
        // Built once and cached; when neither owner nor auditors are found the cache stays null
        // and the lookup repeats on each call. The owner is put first, ahead of the users GetRoles
        // returns for the value 8.
        if (informUsers == null) {
            User owner = getOwnerUser(host);
            User[] audits = User.GetRoles(host, 8);
            if (owner == null && audits == null) {
                informUsers = null;
            } else if (owner == null && audits != null) {
                informUsers = audits;
            } else if (owner != null && audits == null) {
                informUsers = new User[] {owner};
            } else if (owner != null && audits != null) {
                informUsers = DataUtility.PlusArray(new User[] {owner}, audits, User.class);
            }
        }

        return informUsers;
    }

    //This one is used to get Owner.
    public User getOwnerUser (Host host) {
        // Needs info to be set through setInfo, the constructor or getInfo; the owner id is read
        // from info under the key the TObject names as its owner identity, and an id of 0 leaves
        // owner unset.
        if (owner == null && host != null && host.isAlive()) {
            TObject object = host.getObject(getObjectName());
            if (object != null && object.getOwnerIdentity() != null && info != null) {
                long ownerId = DataUtility.StringToLong(info.get(object.getOwnerIdentity()));
                if (ownerId != 0) {
                    owner = User.GetUser(host, ownerId);
                }
            }
        }
        return owner;
    }

    @Override
    public String toString () {
        // Example: for object name "note", id 42 and no name, the Object.toString text is followed
        // by " - note:42," because getName gives "".
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append(" - ");
        sb.append(getObjectName());
        sb.append(':');
        sb.append(getId());
        sb.append(',');
        sb.append(getName());
        return sb.toString();
    }
}
