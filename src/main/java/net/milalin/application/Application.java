/*
 * Maps an application record between a StringHash row keyed by the FIELD_ column names and typed
 * fields. It also works out access rights for a user and loads records through a Host. setInfo
 * layers this class's columns over whatever the superclass reads, turning numeric columns from
 * strings with DataUtility, and getInfo writes them back onto the superclass's hash. The static
 * GetApplication lookups ask the host for the table named OBJECT, either fetch by id or search for
 * a single row, and wrap the result in a new Application. The owning User is loaded on first
 * request and cached until the owner id changes.
 */
package net.milalin.application;

import net.milalin.database.Condition;
import net.milalin.object.ObjectStructure;
import net.milalin.object.TObject;
import net.milalin.system.Host;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/**
 * 应用基础信息表
 *
 */
public class Application extends ObjectStructure {

    /**
     * Table name handed to host.getObject by every lookup here; getObjectName reports the same
     * value.
     */
    public static final String OBJECT = "Application";

    /**
     * Column keys of a row: setInfo and getInfo cover every key from FIELD_IDNAME onward, while
     * FIELD_ID and FIELD_NAME are not used by this class and FIELD_CODE appears only in the code
     * search.
     */
    public static final String FIELD_ID = "application_id";

    public static final String FIELD_CODE = "application_code";

    public static final String FIELD_NAME = "application_name";

    public static final String FIELD_IDNAME = "application_idname";

    public static final String FIELD_VERSION = "application_version";

    public static final String FIELD_TAGS = "application_tags";

    public static final String FIELD_OS = "application_os";

    /**
     * Candidate values for FIELD_OS; neither setOS nor the searches check that os is one of them.
     */
    public static final String OS_ANDROID = "Android";

    public static final String OS_IOS = "IOS";

    public static final String OS_WINDOWS_PHONE = "WindowsPhone";

    public static final String FIELD_MINI = "application_mini";

    public static final String FIELD_REMARK = "application_remark";

    public static final String FIELD_ORG = "application_org";

    public static final String FIELD_URL = "application_url";

    public static final String FIELD_SIZE = "application_size";

    public static final String FIELD_TIME = "application_time";

    public static final String FIELD_STATUS = "application_status";

    /**
     * Status values tested by the is...Application methods; in _getRight, STATUS_APPLY is the only
     * state in which users other than a normal-user owner get no rights.
     */
    public static final int STATUS_APPLY = 0;

    public static final int STATUS_RELEASE = 1;

    public static final int STATUS_USE = 2;

    public static final int STATUS_STOP = -1;

    public static final String FIELD_OWNER = "application_owner";

    public static final String FIELD_INSTALL = "application_install";

    public static final String FIELD_UNINSTALL = "application_uninstall";

    private String idname;
    private long version;
    private String tags;
    private String os;
    private String mini;
    private String remark;
    private String org;
    private String url;
    private long size;
    private long time;
    private int status;
    private long ownerId;
    /**
     * Cached result of getOwner, cleared by setOwnerId so it never outlives the id it was loaded
     * for.
     */
    private User owner;
    private int install;
    private int uninstall;

    public Application(StringHash info) {
        super(info);
    }

    @Override
    public void setInfo(StringHash info) {
        // The superclass reads its share of the row first, then each of this class's columns is
        // copied into the matching setter.
        super.setInfo(info);
        setIdName(info.get(FIELD_IDNAME));
        setVersion(DataUtility.StringToLong(info.get(FIELD_VERSION)));
        setTags(info.get(FIELD_TAGS));
        setOS(info.get(FIELD_OS));
        setMini(info.get(FIELD_MINI));
        setRemark(info.get(FIELD_REMARK));
        setOrg(info.get(FIELD_ORG));
        setUrl(info.get(FIELD_URL));
        setSize(DataUtility.StringToLong(info.get(FIELD_SIZE)));
        setTime(DataUtility.StringToLong(info.get(FIELD_TIME)));
        setStatus(DataUtility.StringToInt(info.get(FIELD_STATUS)));
        setOwnerId(DataUtility.StringToLong(info.get(FIELD_OWNER)));
        setInstall(DataUtility.StringToInt(info.get(FIELD_INSTALL)));
        setUninstall(DataUtility.StringToInt(info.get(FIELD_UNINSTALL)));
    }

    @Override
    public StringHash getInfo() {
        StringHash info = super.getInfo();
        // The superclass may hand back null, so a fresh hash is made and the subclass columns are
        // still written.
        if (info == null) {
            info = new StringHash();
        }
        info.put(FIELD_IDNAME, getIdName());
        info.put(FIELD_VERSION, getVersion());
        info.put(FIELD_TAGS, getTags());
        info.put(FIELD_OS, getOS());
        info.put(FIELD_MINI, getMini());
        info.put(FIELD_REMARK, getRemark());
        info.put(FIELD_ORG, getOrg());
        info.put(FIELD_URL, getUrl());
        info.put(FIELD_SIZE, getSize());
        info.put(FIELD_TIME, getTime());
        info.put(FIELD_STATUS, getStatus());
        info.put(FIELD_OWNER, getOwnerId());
        info.put(FIELD_INSTALL, getInstall());
        info.put(FIELD_UNINSTALL, getUninstall());
        return info;
    }

    @Override
    protected int _getRight(Host host, User user) {
        int right = 0;
        if (user != null) {
            if (user.isNormalUser(host)) {
                if (getOwnerId() == user.getId()) {
                    right = 127;
                } else {
                    if (!isApplyApplication()) {
                        right = 35;
                    }
                }
            } else {
                if (!isApplyApplication()) {
                    right = 35;
                }
            }
        } else {
            if (!isApplyApplication()) {
                right = 35;
            }
        }
        return right;
    }

    public void setIdName(String idname) {
        this.idname = idname;
    }

    public String getIdName() {
        return idname;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public long getVersion() {
        return version;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getTags() {
        return tags;
    }

    public void setOS(String os) {
        this.os = os;
    }

    public String getOS() {
        return os;
    }

    public void setMini(String mini) {
        this.mini = mini;
    }

    public String getMini() {
        return mini;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getRemark() {
        return remark;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public String getOrg() {
        return org;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getSize() {
        return size;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public boolean isApplyApplication() {
        if (getStatus() == STATUS_APPLY) {
            return true;
        }
        return false;
    }

    public boolean isReleaseApplication() {
        if (getStatus() == STATUS_RELEASE) {
            return true;
        }
        return false;
    }

    public boolean isUseApplication() {
        if (getStatus() == STATUS_USE) {
            return true;
        }
        return false;
    }

    public boolean isStopApplication() {
        if (getStatus() == STATUS_STOP) {
            return true;
        }
        return false;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
        // Dropping the cached User forces the next getOwner call to load the owner for the new id.
        this.owner = null;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public User getOwner(Host host) {
        // With a null host nothing is loaded and the cached value, possibly null, is returned; a
        // lookup that yields null leaves the cache empty, so the next call tries again.
        if (owner == null && host != null) {
            owner = User.GetUser(host, getOwnerId());
        }
        return owner;
    }

    public void setInstall(int install) {
        this.install = install;
    }

    public int getInstall() {
        return install;
    }

    public void setUninstall(int uninstall) {
        this.uninstall = uninstall;
    }

    public int getUninstall() {
        return uninstall;
    }

    public static Application GetApplication(Host host, long applicationId) {
        // Returns null when the host or the table is missing or the host finds no row for the id;
        // the id itself is not range-checked.
        if (host == null) {
            return null;
        }
        TObject tobject = host.getObject(OBJECT);
        if (tobject == null) {
            return null;
        }
        StringHash info = host.getInfo(tobject, applicationId);
        if (info != null) {
            return new Application(info);
        }
        return null;
    }

    public static Application GetApplication(Host host, String code) {
        // Null or empty codes are rejected before any search is made.
        if (host == null || code == null || code.isEmpty()) {
            return null;
        }
        TObject tobject = host.getObject(OBJECT);
        if (tobject == null) {
            return null;
        }
        Condition condition = new Condition();
        condition.add(FIELD_CODE, code);
        // Only one row is asked for, and the first element of the result is treated as a
        // StringHash row.
        condition.setCount(1);
        Object[] obs = host.search(tobject, condition);
        if (obs != null && obs.length > 0 && obs[0] != null) {
            return new Application((StringHash) obs[0]);
        }
        return null;
    }

    public static Application GetApplication(Host host, String idname, long version, String os) {
        // All three keys must be present and the version strictly positive; the search then
        // requires idname, version and os to match together and returns the first such row.
        if (host == null || idname == null || idname.isEmpty() || version <= 0 || os == null || os.isEmpty()) {
            return null;
        }
        TObject tobject = host.getObject(OBJECT);
        if (tobject == null) {
            return null;
        }
        Condition condition = new Condition();
        condition.add(FIELD_IDNAME, idname);
        condition.add(FIELD_VERSION, version);
        condition.add(FIELD_OS, os);
        condition.setCount(1);
        Object[] obs = host.search(tobject, condition);
        if (obs != null && obs.length > 0 && obs[0] != null) {
            return new Application((StringHash) obs[0]);
        }
        return null;
    }

    @Override
    public String getObjectName() {
        return OBJECT;
    }

}
