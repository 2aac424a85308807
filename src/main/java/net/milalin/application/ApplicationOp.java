/*
 * Manages "Application" records on top of the generic object operation. It generates codes for new
 * records, checks that each idname and version pair is unique, and keeps one released record per
 * OS. It also filters listings by a tree node's code prefix and by owner, copies executable blobs
 * into a download folder under the application root, and allows install and uninstall only for an
 * authorised device. Creation data flows getInitInfo to initTreeInfo or initNewInfo. Saves flow
 * checkInfo to checkVersion, then addInfo or setInfo to setRelease. Downloads flow getContent to
 * setDownloadBlobRecord, which relies on getBlobPathDir and isInside. The fields treeId, tree,
 * record and codeAutoValue are filled lazily on first use and then reused within the instance.
 */
package net.milalin.application;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import net.milalin.database.Condition;
import net.milalin.object.AutoValue;
import net.milalin.object.BlobRecord;
import net.milalin.object.ObjectOp;
import net.milalin.object.ObjectRecord;
import net.milalin.object.ObjectStructure;
import net.milalin.object.TObject;
import net.milalin.object.Unit;
import net.milalin.remoting.Field;
import net.milalin.system.AuthCredentials;
import net.milalin.system.Credentials;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.system.MilaLin;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.FileUtility;
import net.milalin.util.StringHash;

public class ApplicationOp extends ObjectOp {

    /**
     * 安装命令。
     */
    public static final String COMMAND_INSTALL = "install";

    /**
     * 卸载命令。
     */
    public static final String COMMAND_UNINSTALL = "uninstall";

    /**
     * 节点标识参数(tree-id)，长整型。
     */
    public static final String PARA_TREE_ID = "tree-id";

    /**
     * 程序下载文件参数(blob-path)，文本。程序下载后的存放目录位于应用根目录下。
     */
    private static final String PARA_BLOB_PATH = "blob-path";

    /**
     * 下载文件参数(download)，布尔。如果为真，拷贝一份Application对象记录中的执行文件，并修改下载指向。
     */
    private static final String PARA_DOWNLOAD = "download";

    /**
     * 节点标识。
     */
    private long treeId;

    /**
     * 节点应用对象。
     */
    private Application tree;

    /**
     * 安装记录权限已验证标志。
     */
    private boolean record;

    /**
     * 标识代码自动值信息。
     */
    private AutoValue codeAutoValue;

    public ApplicationOp(Host host) {
        super(host);
    }

    public ApplicationOp(String tokenCode, String clientIp, MessageListener listener) {
        super(tokenCode, clientIp, listener);
    }

    public ApplicationOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {
        super(tokenCode, clientIp, parameters, listener);
    }

    @Override
    protected int _getRight() {
        int right = 3;
        return right;
    }

    /**
     * Install and uninstall get right 2 only after isRecord has passed, and 0 otherwise. Every
     * other command keeps the inherited rule.
     */
    @Override
    protected int _getIdRight() {
        int right = 0;
        if (Objects.equals(getCommandName(), ApplicationOp.COMMAND_INSTALL) || Objects.equals(getCommandName(), ApplicationOp.COMMAND_UNINSTALL)) {
            if (isRecord()) {
                right = 2;
            }
        } else {
            right = super._getIdRight();
        }
        return right;
    }

    @Override
    public StringHash getInitInfo() {
        StringHash initInfo = super.getInitInfo();
        if (initInfo != null) {
            Application tree = getTree();
            if (tree != null) {
                initInfo = initTreeInfo(tree, initInfo);
            } else {
                initInfo = initNewInfo(initInfo);
            }
        }
        if (initInfo != null) {
            User user = getUser();
            // Auditors always start with status 2 in the form, whichever branch filled the rest.
            if (user != null && user.isAuditorRole()) {
                initInfo.put("application_status", 2);
            }
        }
        return initInfo;
    }

    /**
     * Reuses the tree code's first digit+4 characters (year plus base) and appends the next
     * four-digit serial. With digit 3, tree code yyyy0070002 gives base yyyy007. A stored maximum
     * of yyyy0070005 then yields serial 5+1=6, and with no match the serial is 0001.
     */
    private StringHash initTreeInfo(Application tree, StringHash initInfo) {
        AutoValue autoValue = getCodeAutoValue();
        if (autoValue == null) {
            return null;
        }
        String code = tree.getCode();
        // A full code is a 4-character year, digit base characters and a 4-character serial, so
        // anything shorter than digit+8 cannot be split.
        if (code == null || code.length() < autoValue.getDigit() + 8) {
            foregroundMessage(getLocaleObjectString("message.error.code"));
            return null;
        }
        // An application_os request parameter overrides the tree's own OS. One of the two must be
        // present.
        String os = getParameterValue("application_os");
        if (os == null || os.isEmpty()) {
            os = tree.getOS();
            if (os == null || os.isEmpty()) {
                foregroundMessage(getLocaleObjectString("message.error.os"));
                return null;
            }
        }
        StringBuilder sb = new StringBuilder();
        String base = code.substring(0, autoValue.getDigit() + 4);
        sb.append(base);
        // The four underscores are single-character LIKE wildcards, so only codes with exactly
        // four characters after the base are considered for the maximum.
        String max = getHost().getMaxValue(getObject(), "application_code", base + "____");
        if (max == null || max.length() < autoValue.getDigit() + 8) {
            sb.append("0001");
        } else {
            int num = DataUtility.StringToInt(max.substring(autoValue.getDigit() + 4)) + 1;
            sb.append(DataUtility.IntToString(num, 4));
        }
        initInfo.put("application_code", sb.toString());
        initInfo.put("application_name", tree.getName());
        initInfo.put("application_idname", tree.getIdName());
        initInfo.put("application_tags", tree.getTags());
        initInfo.put("application_os", os);
        initInfo.put("application_mini", tree.getMini());
        initInfo.put("application_org", tree.getOrg());
        return initInfo;
    }

    /**
     * The OS parameter is optional here; the code is mandatory, and failure to build one aborts
     * initialisation.
     */
    private StringHash initNewInfo(StringHash initInfo) {
        String os = getParameterValue("application_os");
        if (os != null && !os.isEmpty()) {
            initInfo.put("application_os", os);
        }
        String code = getInitNewCode();
        if (code == null || code.isEmpty()) {
            foregroundMessage(getLocaleObjectString("message.error.code"));
            return null;
        }
        initInfo.put("application_code", code);
        return initInfo;
    }

    /**
     * Builds the current year, then a base one higher than the newest base used this year, then
     * serial 0001. With digit 3 and a newest code yyyy0060003, substring(4,7) is 006. That parses
     * to 6, and 7 is written back with IntToString at width digit before 0001 is appended.
     */
    private String getInitNewCode() {
        AutoValue autoValue = getCodeAutoValue();
        if (autoValue == null) {
            return null;
        }
        StringBuilder code = new StringBuilder();
        String year = DataUtility.LongToDateString(getHost().currentTimeMillis(), "yyyy");
        code.append(year);
        Condition condition = new Condition();
        StringBuilder where = new StringBuilder();
        where.append("application_code");
        where.append(" LIKE ");
        where.append('\'');
        where.append(Condition.GetLikeValue(year, getHost()));
        where.append("%");
        where.append('\'');
        condition.addCommand(where.toString());
        // Only the single highest code is needed, so the search is sorted descending and limited
        // to one row.
        condition.setCount(1);
        condition.setDesc(true);
        String base = null;
        Object[] obs = getHost().search(getObject(), condition);
        if (obs != null && obs.length > 0 && obs[0] != null) {
            Application application = new Application((StringHash) obs[0]);
            String old = application.getCode();
            // Codes too short to hold a base are ignored and treated as if no code existed this
            // year.
            if (old != null && old.length() >= autoValue.getDigit() + 4) {
                int num = DataUtility.StringToInt(old.substring(4, autoValue.getDigit() + 4)) + 1;
                base = DataUtility.IntToString(num, autoValue.getDigit());
            }
        }
        // The first base of a year is digit-1 zeros followed by 1, e.g. 001 for digit 3.
        if (base == null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < autoValue.getDigit() - 1; i++) {
                sb.append("0");
            }
            sb.append("1");
            base = sb.toString();
        }
        code.append(base);
        code.append("0001");
        return code.toString();
    }

    @Override
    public StringHash checkInfo(StringHash originInfo, StringHash checkInfo, boolean isAdd) {
        checkInfo = super.checkInfo(originInfo, checkInfo, isAdd);
        if (checkInfo != null) {
            checkInfo = checkVersion(originInfo, checkInfo, isAdd);
        }
        return checkInfo;
    }

    /**
     * Each field is read from the submitted info or the original record, so partial updates are
     * still checked. An empty idname, version or code rejects the save before the duplicate query
     * runs.
     */
    private StringHash checkVersion(StringHash originInfo, StringHash checkInfo, boolean isAdd) {
        String idname = getInfoValue("application_idname", checkInfo, originInfo);
        if (idname == null || idname.isEmpty()) {
            foregroundMessage(getFieldErrorString("application_idname", getLocaleObjectString("message.error.notNull")));
            return null;
        }
        String version = getInfoValue("application_version", checkInfo, originInfo);
        if (version == null || version.isEmpty()) {
            foregroundMessage(getFieldErrorString("application_version", getLocaleObjectString("message.error.notNull")));
            return null;
        }
        AutoValue codeAutoValue = getCodeAutoValue();
        if (codeAutoValue == null) {
            return null;
        }
        String code = getInfoValue("application_code", checkInfo, originInfo);
        // This check only requires digit+5 characters, looser than the digit+8 used when a code is
        // split for a tree.
        if (code == null || code.length() < codeAutoValue.getDigit() + 5) {
            foregroundMessage(getFieldErrorString("application_code", getLocaleObjectString("message.error.notNull")));
            return null;
        }
        Condition condition = new Condition();
        condition.add("application_idname", idname);
        condition.add("application_version", version);
        if (!isAdd) {
            // When the original info carries no id, the current object id is excluded instead.
            long id = DataUtility.StringToLong(originInfo.get("application_id"));
            if (id == 0) {
                id = getObjectId();
            }
            // 排除当前记录
            condition.add("application_id", id, 10);
        }
        // Any other record with the same idname and version blocks the save.
        int total = getHost().getTotalRecords(getObject(), condition);
        if (total > 0) {
            foregroundMessage(getLocaleObjectString("message.error.versionIsExist"));
            return null;
        }
        return checkInfo;
    }

    @Override
    public long addInfo(StringHash info) {
        // After a successful add or update, a record whose status equals STATUS_USE becomes the
        // released one for its OS.
        long id = super.addInfo(info);
        if (id != 0) {
            Application application = getApplication(getObjectInfo());
            if (application != null && application.getStatus() == Application.STATUS_USE) {
                setRelease(application);
            }
        }
        return id;
    }

    @Override
    public boolean setInfo(StringHash info) {
        boolean flag = super.setInfo(info);
        if (flag) {
            Application application = getApplication(getObjectInfo());
            if (application != null && application.getStatus() == Application.STATUS_USE) {
                setRelease(application);
            }
        }
        return flag;
    }

    /**
     * Sets status 1 on every record of the same OS that has status 2, excluding this record by id.
     * The trailing true argument is passed through to the host unchanged.
     */
    private boolean setRelease(Application application) {
        Condition condition = new Condition();
        // 同一系统下其他已发布的记录改为普通状态
        condition.add("application_id", application.getId(), 10);
        condition.add("application_os", application.getOS());
        condition.add("application_status", 2L);
        StringHash info = new StringHash();
        info.put("application_status", 1);
        return getHost().setInfo(getObject(), condition, info, true);
    }

    @Override
    public Condition getObjectCondition(TObject tobject, StringHash para) {
        Condition condition = new Condition();
        Application tree = getTree();
        if (tree != null) {
            condition = appendCondition(tree, condition);
            // If the tree code cannot be used, the filter becomes application_id = 0 instead of
            // listing everything.
            if (condition == null) {
                condition = new Condition();
                condition.add("application_id", 0L);
            }
        }
        if (isMy()) {
            User user = getUser();
            if (user != null) {
                condition.add("application_owner", user.getId());
            } else {
                // A personal listing without a logged-in user is also narrowed to application_id =
                // 0.
                condition.add("application_id", 0L);
            }
        }
        return condition;
    }

    private Condition appendCondition(Application tree, Condition condition) {
        AutoValue autoValue = getCodeAutoValue();
        if (autoValue == null) {
            return null;
        }
        String code = tree.getCode();
        if (code == null || code.length() < autoValue.getDigit() + 8) {
            foregroundMessage(getLocaleObjectString("message.error.code"));
            return null;
        }
        StringBuilder sql = new StringBuilder();
        sql.append("application_code");
        sql.append(" LIKE ");
        sql.append('\'');
        // GetLikeValue is applied to the prefix before the trailing % is added, so the prefix text
        // is handled by the host and not inserted raw.
        sql.append(Condition.GetLikeValue(code.substring(0, autoValue.getDigit() + 4), getHost()));
        sql.append("%");
        sql.append('\'');
        condition.addCommand(sql.toString());
        return condition;
    }

    @Override
    protected Field getField(TObject tobject, StringHash info, Unit unit, boolean detail) {
        Field field = super.getField(tobject, info, unit, detail);
        if (field != null && "application_version".equals(field.getName())) {
            // The stored integer version is shown as dotted parts through getVersionShow.
            int version = DataUtility.StringToInt(field.getValue());
            String v = getVersionShow(version);
            field.setShow(v);
        }
        return field;
    }

    @Override
    public BlobRecord[] getContent(long objectId, StringHash objectInfo) {
        BlobRecord[] blobRecords = super.getContent(objectId, objectInfo);
        if (blobRecords != null) {
            // Only a download request swaps the returned blob records for copies in the blob-path
            // folder.
            boolean download = DataUtility.StringToBoolean(getParameterValue(ApplicationOp.PARA_DOWNLOAD));
            if (download) {
                blobRecords = setDownloadBlobRecord(objectId, objectInfo, blobRecords);
            }
        }
        return blobRecords;
    }

    /**
     * For each full blob whose file exists, copies it to blob-path/idname, then replaces the entry
     * with a record pointing at that copy. The replacement keeps the original length, times,
     * charset, MIME type and full flag. Entries that are not full, or whose source file is
     * missing, are returned unchanged.
     */
    private BlobRecord[] setDownloadBlobRecord(long objectId, StringHash objectInfo, BlobRecord[] blobRecords) {
        Application application = getApplication(objectInfo);
        File dir = getBlobPathDir();
        if (application == null || dir == null) {
            return blobRecords;
        }
        for (int i = 0; i < blobRecords.length; i++) {
            if (blobRecords[i] != null && blobRecords[i].isFull()) {
                File sourceFile = blobRecords[i].getFile();
                if (sourceFile.exists()) {
                    boolean flag = false;
                    File targetFile = new File(dir, application.getIdName());
                    // An idname that resolves outside the download folder is never written; that
                    // entry ends up null.
                    if (!isInside(dir, targetFile)) {
                        flag = false;
                    } else if (targetFile.exists() && targetFile.length() == sourceFile.length()) {
                        flag = true;
                    } else {
                        flag = FileUtility.CopyFile(sourceFile, targetFile);
                    }
                    if (flag) {
                        BlobRecord br = new BlobRecord(getObjectName(), objectId);
                        // blobPath is non-empty here, because getBlobPathDir returns a folder only
                        // when the parameter is set.
                        String blobPath = getParameterValue(ApplicationOp.PARA_BLOB_PATH);
                        // The blob-path parameter string is joined to the file name, with a
                        // separator added when it lacks one.
                        if (!blobPath.endsWith("/") && !blobPath.endsWith(File.separator)) {
                            blobPath = blobPath + File.separator;
                        }
                        br.setFilePath(blobPath + targetFile.getName());
                        br.setLength(blobRecords[i].getLength());
                        br.setAccessTime(blobRecords[i].getAccessTime());
                        br.setCharset(blobRecords[i].getCharset());
                        br.setFull(blobRecords[i].isFull());
                        br.setMimeType(blobRecords[i].getMimeType());
                        br.setModifyTime(blobRecords[i].getModifyTime());
                        blobRecords[i] = br;
                    } else {
                        // A failed or refused copy is dropped from the result instead of falling
                        // back to the source file.
                        blobRecords[i] = null;
                    }
                }
            }
        }
        return blobRecords;
    }

    @Override
    public boolean removeInfo() {
        boolean flag = removeDownloadFile();
        if (flag) {
            flag = super.removeInfo();
        }
        return flag;
    }

    /**
     * Returns true when there is nothing to delete: no record, no blob-path folder, or no file
     * inside it.
     */
    private boolean removeDownloadFile() {
        boolean flag = true;
        Application application = getApplication(getObjectInfo());
        File dir = getBlobPathDir();
        if (application != null && dir != null) {
            File file = new File(dir, application.getIdName());
            if (isInside(dir, file) && file.exists()) {
                flag = file.delete();
            }
        }
        return flag;
    }

    /**
     * Resolves blob-path against the application root and creates the folder if needed. It returns
     * null if the parameter or root is absent, the path leaves the root, or the folder still does
     * not exist after mkdirs.
     */
    private File getBlobPathDir() {
        File dir = null;
        String blobPath = getParameterValue(ApplicationOp.PARA_BLOB_PATH);
        if (blobPath != null && !blobPath.isEmpty()) {
            MilaLin milalin = getMilaLin();
            if (milalin != null) {
                String pathRoot = milalin.getPathRoot();
                if (pathRoot != null && !pathRoot.isEmpty()) {
                    File root = new File(pathRoot);
                    if (root.exists()) {
                        File file = new File(root, blobPath);
                        if (isInside(root, file)) {
                            if (!file.exists()) {
                                file.mkdirs();
                            }
                            if (file.exists()) {
                                dir = file;
                            }
                        }
                    }
                }
            }
        }
        return dir;
    }

    /**
     * Compares canonical paths so that links and .. segments are resolved first. Appending the
     * separator stops /root/data2 from counting as inside /root/data. An IOException counts as
     * outside.
     */
    private static boolean isInside(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return path.equals(basePath) || path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes an ObjectRecord for the current object and command, using the localized command text
     * as both name and remark. Success is a non-zero record id.
     */
    public boolean record() {
        StringHash info = new StringHash();
        info.put("record_object", getObjectName());
        info.put("record_objectid", getObjectId());
        String commandName = getCommandName();
        info.put("record_command", commandName);
        String str = getLocaleObjectString("message.command." + commandName);
        info.put("record_name", str);
        info.put("record_remark", str);
        long recordId = ObjectRecord.AddRecord(getHost(), info);
        if (recordId != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only a successful check is cached. Each failure is re-evaluated on the next call and shows
     * its message again.
     */
    private boolean isRecord() {
        if (record) {
            return record;
        }
        MilaLin milalin = getMilaLin();
        if (milalin == null || !milalin.isAuthSystem()) {
            foregroundMessage(getLocaleString("message.error.notAuth"));
            return false;
        }
        Credentials credentials = getHost().getCredentials();
        // The host must hold AuthCredentials whose application device exists and is not
        // STATUS_FORBID.
        if (credentials != null && credentials instanceof AuthCredentials) {
            ApplicationDevice device = ((AuthCredentials) credentials).getApplicationDevice();
            if (device == null || device.getStatus() == ApplicationDevice.STATUS_FORBID) {
                foregroundMessage(getLocaleString("message.error.forbidApplicationDevice"));
                return false;
            }
        } else {
            foregroundMessage(getLocaleString("message.error.notAuth"));
            return false;
        }
        record = true;
        return record;
    }

    @Override
    public String getObjectName() {
        return "Application";
    }

    @Override
    public ObjectStructure getStructure(StringHash info) {
        return getApplication(info);
    }

    public Application getApplication(StringHash info) {
        Application application = null;
        if (info != null) {
            application = new Application(info);
        }
        return application;
    }

    @Override
    public long getObjectId() {
        if (objectId == 0) {
            objectId = super.getObjectId();
            if (objectId == 0) {
                String idname = getParameterValue("application_idname");
                long version = DataUtility.StringToLong(getParameterValue("application_version"));
                String os = getParameterValue("application_os");
                Application application = Application.GetApplication(getHost(), idname, version, os);
                if (application != null) {
                    objectId = application.getId();
                    objectInfo = application.getInfo();
                }
            }
        }
        return objectId;
    }

    /**
     * A missing or unparsable tree-id leaves treeId at 0, so the parameter is read again on each
     * call.
     */
    public long getTreeId() {
        if (treeId == 0) {
            treeId = DataUtility.StringToLong(getParameterValue(ApplicationOp.PARA_TREE_ID));
        }
        return treeId;
    }

    /**
     * Loaded once per instance. With no tree-id it stays null, and callers take the new-code path.
     */
    public Application getTree() {
        if (tree == null) {
            long treeId = getTreeId();
            if (treeId != 0) {
                tree = Application.GetApplication(getHost(), treeId);
            }
        }
        return tree;
    }

    /**
     * The autovalue's digit count sets the base width in every code calculation. A missing object
     * leaves it null, which aborts those calculations.
     */
    private AutoValue getCodeAutoValue() {
        if (codeAutoValue == null) {
            TObject tobject = getObject();
            if (tobject != null) {
                codeAutoValue = tobject.getAutoValue("application_code");
            }
        }
        return codeAutoValue;
    }

    /**
     * Splits a packed version into two-digit minor and tiny parts. For 10203, tiny is 10203 % 100
     * = 3, then 102 % 100 = 2, and 102 / 100 = 1, giving 1.2.3. Values of zero or below show the
     * localized unknown text.
     */
    private String getVersionShow(long version) {
        String v = null;
        if (version > 0) {
            String large = null;
            String small = null;
            String tiny = null;
            tiny = "" + (version % 100);
            version /= 100;
            small = "" + (version % 100);
            large = "" + (version / 100);
            v = large + "." + small + "." + tiny;
        } else {
            v = getLocaleObjectString("message.version.unknown");
        }
        return v;
    }
}
