/*
 * Runs create, read, update and delete operations on ObjectCatalog records, adding catalog rules
 * on top of CodeStructureOp. Per-target-object settings (catalog_config, base, depth, digit, step,
 * tree) are loaded once from ObjectOption records into the cached option hash. From those settings
 * getCodeOption builds one CodeOption that code validation, child counting, booking cascades and
 * code conditions all share. Adds and edits first check the owner against catalog_config, then
 * checkInfo validates owner, name, code shape and code uniqueness before the parent writes. An
 * edit that flips the booking flag cascades to descendant nodes, and removing a node is refused
 * while it still has children.
 */
package net.milalin.classification;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import net.milalin.database.Condition;
import net.milalin.object.CodeStructure;
import net.milalin.object.CodeStructureOp;
import net.milalin.object.Property;
import net.milalin.object.TObject;
import net.milalin.object.Unit;
import net.milalin.object.code.CodeOperation;
import net.milalin.object.code.CodeOperationFactory;
import net.milalin.object.code.CodeOption;
import net.milalin.remoting.Field;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.system.Right;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/**
 * <p>此类实现特征对象分类操作接口，继承自CodeStructureOp类，
 * 实现ObjectCatalog的增、删、改、查等CRUD操作定义</p>
 */
public class ObjectCatalogOp extends CodeStructureOp {
    /** 操作扩展参数：是否读取当前分类体系配置 */
    public static final String KEY_READ_OPTION = "read-option";

    /** 分类目录所属对象分类体系配置 */
    private StringHash option;

    /**
     * 构造函数：给定主机
     * 
     * @param host
     */
    public ObjectCatalogOp(Host host) {
        super(host);
    }

    /**
     * 构造函数：给定操作令牌代码、客户端地址和事件监听器
     * 
     * @param tokenCode
     * @param clientIp
     * @param listener
     */
    public ObjectCatalogOp(String tokenCode, String clientIp, MessageListener listener) {
        super(tokenCode, clientIp, listener);
    }

    /**
     * 构造函数：给定操作令牌代码、客户端地址、扩展参数及事件监听器
     * 
     * @param tokenCode
     * @param clientIp
     * @param parameters
     * @param listener
     */
    public ObjectCatalogOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {
        super(tokenCode, clientIp, parameters, listener);
    }

    /**
     * 获取特征对象分类目录
     * 
     * @param info
     */
    @Override
    public CodeStructure getCodeStructure(StringHash info) {
        // Delegates so parent code that asks for a code structure receives an ObjectCatalog; a
        // null hash yields null.
        return getObjectCatalog(info);
    }

    /**
     * 对参数哈希集进行封装并转换为特征对象分类目录对象，如果参数为空，则返回null。
     * 
     * @param info 含有特征对象分类目录值的StringHash对象/null
     */
    public ObjectCatalog getObjectCatalog(StringHash info) {
        if (info != null) {
            return new ObjectCatalog(info);
        }
        return null;
    }

    /**
     * Adds bit 2 to the parent's id-level right only when the command is read and the read-option
     * parameter parses as true. That is the same case in which getObjectInfo returns the
     * configuration hash in place of a stored record.
     */
    @Override
    protected int _getIdRight() {
        int right = super._getIdRight();
        if ("read".equals(getCommandName())
                && DataUtility.StringToBoolean(getParameterValue(KEY_READ_OPTION))) {
            right = right | 2;
        }
        return right;
    }

    /**
     * 获得操作权限
     * 
     * @return
     */
    @Override
    protected int _getRight() {
        // Every user starts with bit 1, and only a normal user on this host can gain more bits
        // below.
        int right = 1;
        User user = getUser();
        if (user != null && user.isNormalUser(getHost())) {
            // When the catalog's config is "0x01", a normal user gets bit 4 (the bit the add
            // command maps to below) and the method returns at once, without consulting the right
            // set.
            if ("0x01".equals(getOption("catalog_config"))) {
                right = right | 4;
                return right;
            } else if (!Right.IsCanCreate(right)) {
                // 权限约束
                StringBuilder condition = new StringBuilder();
                // The right-set lookup is scoped by the requested catalog_object and by
                // catalog_owner; the owner is written as a parsed long, not as the raw parameter
                // text.
                condition.append("catalog_object").append("=")
                         .append(getParameterValue("catalog_object"));
                condition.append(",");
                condition.append("catalog_owner").append("=")
                         .append(DataUtility.StringToLong(getParameterValue("catalog_owner")));
                // Each command name found in the returned set ORs in one bit: add 4, edit 8, read
                // 2, remove 0x10. For example, a set holding read and edit gives 1|2|8 = 11, and a
                // null set leaves only 1.
                Vector<String> commands = getHost().getRightSet(getObjectName(), condition.toString());
                if (commands != null) {
                    if (commands.contains("add")) {
                        right = right | 4;
                    }
                    if (commands.contains("edit")) {
                        right = right | 8;
                    }
                    if (commands.contains("read")) {
                        right = right | 2;
                    }
                    if (commands.contains("remove")) {
                        right = right | 0x10;
                    }
                }
            }
        }
        return right;
    }

    /**
     * 获取当前操作的主键值
     */
    @Override
    public long getObjectId() {
        // The resolved id is cached in objectId; once it is nonzero, later calls skip every lookup
        // below.
        if (objectId != 0) {
            return objectId;
        }
        TObject tobject = getObject();
        if (tobject == null) {
            return objectId;
        }
        String identity = tobject.getIdentity();
        if (identity == null || identity.isEmpty()) {
            return objectId;
        }

        // 如果主键值为0，则尝试获取特征对象分类目录代码
        objectId = DataUtility.StringToLong(getParameterValue(identity));
        if (objectId != 0) {
            return objectId;
        }

        // 如果代码为空或当前对象分类为null，则不作处理
        String codeField = getCodeField();
        if (codeField == null || codeField.isEmpty()) {
            return objectId;
        }
        // Fallback lookup by code, because a code alone does not name a catalog: it is matched
        // together with catalog_object, and with the owner field when one is defined. Both the
        // code and the object parameter must be non-empty, otherwise objectId stays 0.
        String code = getParameterValue(getCodeField());
        String object = getParameterValue("catalog_object");
        if (code == null || code.isEmpty() || object == null || object.isEmpty()) {
            return objectId;
        }

        Condition condition = new Condition();
        condition.add(codeField, code);
        condition.add("catalog_object", object);

        String ownerField = getOwnerField();
        if (ownerField != null && !ownerField.isEmpty()) {
            condition.add(ownerField, getParameterValue(ownerField));
        }
        // At most one row is requested. On a hit, that row is stored in objectInfo and its
        // identity value becomes the id; with no hit, objectId stays 0.
        condition.setCount(1);
        Object[] obs = getHost().search(getObject(), condition);
        if (obs != null && obs.length > 0 && obs[0] != null) {
            objectInfo = (StringHash) obs[0];
            objectId = DataUtility.StringToLong(objectInfo.get(identity));
        }

        return objectId;
    }

    /**
     * 获取操作对应的实体名称
     * 
     * @return 实体名称字符串
     */
    @Override
    public String getObjectName() {
        // This entity name also scopes the right-set lookup in _getRight.
        return "ObjectCatalog";
    }

    /**
     * 添加特征对象分类目录操作
     * 
     * @param info 用于添加特征对象分类目录的哈希集
     * @return id 特征对象分类目录主键值
     */
    @Override
    public long addInfo(StringHash info) {
        // Returns 0 without adding when the new record has no catalog_owner, or when no
        // catalog_config can be read for the target object.
        long id = 0;
        // 检查参数
        String owner = info.get("catalog_owner");
        if (owner == null || owner.isEmpty()) {
            return id;
        }
        String config = getOption("catalog_config");
        if (config == null || config.isEmpty()) {
            return id;
        }
        // The owner must fit the config: "0x00" accepts only owner 0 and "0x01" only a nonzero
        // owner. For example, owner "15" under "0x00" posts a message and returns 0. When they
        // match, the parent add runs and its id is returned.
        if (config.equals("0x00")
                && DataUtility.StringToLong(owner) != 0L) {
            foregroundMessage(getLocaleObjectString("message.error.publicCatalogOnly"));
        } else if (config.equals("0x01")
                && DataUtility.StringToLong(owner) == 0L) {
            foregroundMessage(getLocaleObjectString("message.error.privateCatalogOnly"));
        } else {
            id = super.addInfo(info);
        }
        return id;
    }

    /**
     * 设置特征对象分类目录信息
     * 
     * @param info
     */
    @Override
    public boolean setInfo(StringHash info) {
        // Unlike addInfo, the owner-versus-config check runs only when the update carries
        // catalog_owner; an update without it goes straight to the parent write.
        boolean flag = false;
        // 检查参数
        String owner = info.get("catalog_owner");
        if (owner != null && !owner.isEmpty()) {
            String config = getOption("catalog_config");
            if (config == null || config.isEmpty()) {
                return flag;
            }
            if (config.equals("0x00")
                    && DataUtility.StringToLong(owner) != 0L) {
                foregroundMessage(getLocaleObjectString("message.error.publicCatalogOnly"));
                return flag;
            } else if (config.equals("0x01")
                    && DataUtility.StringToLong(owner) == 0L) {
                foregroundMessage(getLocaleObjectString("message.error.privateCatalogOnly"));
                return flag;
            }
        }

        // The stored record is captured before the parent write so that its booking flag can be
        // compared with the record read again after a successful write.
        ObjectCatalog originCatalog = getObjectCatalog(getObjectInfo());

        flag = super.setInfo(info);

        // 如果modify成功，如果预定状态和数据库中的原来值不同，则更新树中子节点
        if (flag && originCatalog != null) {
            ObjectCatalog newCatalog = getObjectCatalog(getObjectInfo());
            // Only a change in booking, such as false to true, starts the cascade. The cascade's
            // boolean result is ignored, so setInfo still returns the parent's result.
            if (newCatalog != null && originCatalog.isBooking() != newCatalog.isBooking()) {
                // 更新子节点预定状态
                updateSubCatalogBooking(newCatalog);
            }
        }
        return flag;
    }

    /**
     * 更新子节点预定状态
     * 
     * @param catalog
     */
    private boolean updateSubCatalogBooking(ObjectCatalog catalog) {
        // The bulk update is limited to catalogs with the same target object and owner as the
        // changed node.
        Condition condition = new Condition();
        condition.add("catalog_object", catalog.getTargetObject());
        condition.add("catalog_owner", catalog.getOwnerId());
        CodeOption codeOption = getCodeOption();
        CodeOperation codeOperation = CodeOperationFactory.GetCodeOperation(codeOption);
        if (codeOption == null || codeOperation == null) {
            return false;
        }
        // CodeOperation builds the code condition from this node's code with selector 3. Without a
        // code option, an operation or a condition, nothing is updated and false is returned.
        Condition c = codeOperation.getCodeCondition(getCodeField(), catalog.getCode(), 3, codeOption);
        if (c == null) {
            return false;
        }
        condition.add(c);
        StringHash info = new StringHash();
        // Every matching row receives the changed node's new booking value in a single host
        // setInfo call.
        info.put("booking", catalog.isBooking());
        return getHost().setInfo(getObject(), condition, info);
    }

    /**
     * 检查目录代码是否合法：
     * 1. catalog_name不为空
     * 2. catalog_code与codeOption一致
     * 3. catalog_code不与数据库已有分类目录代码重复
     */
    @Override
    protected StringHash checkInfo(StringHash originInfo, StringHash checkInfo, boolean isAdd) {
        // A null return means the data was rejected. Each failed check posts a foreground message
        // and returns at once, in the order owner, name, code presence, code shape, then
        // uniqueness.
        StringHash info = null;
        // 检查catalog的catalog_owner是否合法
        long ownerId = DataUtility.StringToLong(getInfoValue("catalog_owner", checkInfo, originInfo));
        // Owner 0 is always valid; any other id must resolve to an existing User on this host.
        if (!ownerIsValid(ownerId)) {
            StringBuilder msg = new StringBuilder();
            msg.append(getLocaleObjectString("message.error.paramCatalogObject")).append(
                    getLocaleObjectString("message.conj.or"));
            msg.append(getLocaleObjectString("message.error.paramCatalogOwner"));
            foregroundMessage(msg.toString());
            return info;
        }
        // 检查catalog_name是否合法
        String name = getInfoValue("catalog_name", checkInfo, originInfo);
        if (name == null || name.isEmpty()) {
            foregroundMessage(getLocaleObjectString("message.error.nameIsNotEmpty"));
            return info;
        }
        // 检查catalog_code是否合法
        String code = getInfoValue("catalog_code", checkInfo, originInfo);
        if (code == null || code.isEmpty()) {
            foregroundMessage(getLocaleObjectString("message.error.codeIsNotEmpty"));
            return info;
        }
        // The code-shape checks are chained through checkFlag, so a later check runs only when
        // every earlier one has passed; a null codeOption fails the whole chain.
        boolean checkFlag = true;
        CodeOption codeOption = getCodeOption();
        //1.CodeOption合法
        if (checkFlag && codeOption == null) {
            checkFlag = false;
        }
        String base = codeOption == null ? null : codeOption.getBase();
        base = base == null ? "" : base;
        //2.代码基值合法
        if (checkFlag && !base.isEmpty() && !code.startsWith(base)) {
            checkFlag = false;
        }
        //3.代码基值后的长度合法：（长度-基值长度）%有效长度=0
        String codeValue = checkFlag ? code.substring(base.length()) : "";
        if (checkFlag && (codeValue.length() % codeOption.getDigit()) != 0) {
            checkFlag = false;
        }
        //4.代码长度为MaxCodeLength
        if (checkFlag
                && codeOption.getTree().equals("dewey")
                && code.length() != codeOption.getMaxCodeLength()) {
            checkFlag = false;
        }
        if (!checkFlag) {
            foregroundMessage(getLocaleObjectString("message.error.codeIsWrongful"));
            return info;
        }

        // 检查代码是否重复
        int repeatNum = codeExistCheck(originInfo, checkInfo, isAdd);
        if (repeatNum == -1) {
            StringBuilder msg = new StringBuilder();
            msg.append(getLocaleObjectString("message.error.paramError")).append(
                    getLocaleObjectString("message.conj.or"));
            msg.append(getLocaleObjectString("message.error.paramFault"));
            foregroundMessage(msg.toString());
        } else if (repeatNum > 0) {
            foregroundMessage(getLocaleObjectString("message.error.codeExisted"));
        } else if (repeatNum == 0) {
            // 以上所有检查完毕
            info = super.checkInfo(originInfo, checkInfo, isAdd);
        }
        return info;
    }

    /**
     * 检查分类目录代码重复
     * 
     * @return: -1 参数错误
     *           0 无重复
     *          >0 有重复 
     */
    private int codeExistCheck(StringHash originInfo, StringHash checkInfo, boolean isAdd) {
        // Duplicates are counted only within the same catalog_object and catalog_owner; a missing
        // object gives -1 before any search.
        int flag = -1;
        String object = getInfoValue("catalog_object", checkInfo, originInfo);
        long ownerId = DataUtility.StringToLong(getInfoValue("catalog_owner", checkInfo,
                originInfo));
        String code = getInfoValue("catalog_code", checkInfo, originInfo);
        if (object == null || object.isEmpty()) {
            return flag;
        }
        Condition condition = new Condition();
        condition.add("catalog_object", object);
        condition.add("catalog_owner", ownerId);
        condition.add("catalog_code", code);
        Host host = getHost();
        TObject tobject = getObject();
        // A missing or dead host, a missing entity definition, or a null search result yields -1.
        if (host == null || !host.isAlive() || tobject == null) {
            return flag;
        }
        Object[] objs = host.search(tobject, condition);
        if (objs == null) {
            return flag;
        }
        // On an edit, rows whose id equals the current getObjectId are skipped, along with entries
        // that are not hashes. Re-saving a catalog under its own code therefore counts 0, and two
        // matches of which one is itself count 1. On an add, every returned entry counts.
        if (!isAdd) {
            //modify情况，需要排除不同id的同名情况，有一个即可。
            flag = 0;
            for (int i = 0; i < objs.length; i++) {
                if (!(objs[i] instanceof StringHash)) {
                    continue;
                }
                ObjectCatalog oc = getObjectCatalog((StringHash) objs[i]);
                if (oc != null && getObjectId() != oc.getId()) {
                    flag += 1;
                }
            }
        } else {
            //add时，只要相同代码数量>0即可
            flag = objs.length;
        }
        return flag;
    }

    /**
     * 删除当前选中的目录
     * 
     * @return true/false
     * 如果当前目录拥有子节点，则false，否则true
     */
    @Override
    public boolean removeInfo() {
        // Only a leaf node is removed. If getSubCatalogTotal finds children, a message is posted;
        // if it finds none, the parent removes the node; if it returns -1, nothing is removed and
        // false is returned with no message.
        boolean flag = false;
        ObjectCatalog removeCatalog = getObjectCatalog(getObjectInfo());
        int children = getSubCatalogTotal(removeCatalog);
        if (children > 0) {
            foregroundMessage(getLocaleObjectString("message.error.existChildNode"));
        } else if (children == 0) {
            flag = super.removeInfo();
        }
        return flag;
    }

    /**
     * 删除指定条件的目录
     * 
     * @return int 删除的目录总数
     */

    @Override
    public int removeList() {
        // Delegates unchanged, so bulk removal does not apply the child check that removeInfo
        // applies.
        return super.removeList();
    }

    /**
     * 根据分类树的层次结构关系以及删除条件获得要删除的树节点总数
     * 
     * @return 要删除的目录总数，如果异常，返回-1
     */
    private int getSubCatalogTotal(ObjectCatalog parentCatalog) {
        // Counts catalogs in the parent's object-and-owner scope that match the selector-2 code
        // condition built from the parent's code. Returns -1 when the catalog, code option,
        // operation, host or entity definition is missing, and 0 when no condition can be built.
        if (parentCatalog == null) {
            return -1;
        }
        Condition condition = new Condition();
        condition.add("catalog_object", parentCatalog.getTargetObject());
        condition.add("catalog_owner", parentCatalog.getOwnerId());
        CodeOption codeOption = getCodeOption();
        CodeOperation codeOperation = CodeOperationFactory.GetCodeOperation(codeOption);
        if (codeOption == null || codeOperation == null) {
            return -1;
        }
        Condition c = codeOperation.getCodeCondition(getCodeField(), parentCatalog.getCode(), 2, codeOption);
        if (c == null) {
            return 0;
        }
        condition.add(c);
        Host host = getHost();
        TObject tobject = getObject();
        if (host == null || !host.isAlive() || tobject == null) {
            return -1;
        }
        return host.getTotalRecords(tobject, condition);
    }

    /**
     * 获得objectInfo
     * (如果操作类型为read，并且扩展参数中增加了read-option，则读取objectOption)
     * 
     * @return StringHash
     */
    @Override
    public StringHash getObjectInfo() {
        // For a read with read-option set, returns the catalog configuration hash in place of the
        // stored record. This pairs with getFields, which then shows only the configuration
        // fields.
        StringHash info = null;
        if ("read".equals(getCommandName())
                && DataUtility.StringToBoolean(getParameterValue(KEY_READ_OPTION))) {
            info = getOptionFromObjectOption();
        } else {
            info = super.getObjectInfo();
        }
        return info;
    }

    /**
     * 获取代码条件语句
     * (添加操作时增加所属对象和拥有者的约束)
     * 
     * @param referenceCode 需要条件约束的参考代码
     * @param codeOption 代码结构定义
     * @return Condition
     */

    @Override
    protected Condition getCodeCondition(String referenceCode, CodeOption codeOption) {
        // For an add, the parent's condition is wrapped with catalog_object and catalog_owner, so
        // it only matches catalogs of the same target object and owner. The owner may be -1 when
        // it is absent or invalid. Other commands get the parent's condition unchanged.
        Condition condition = super.getCodeCondition(referenceCode, codeOption);
        if (condition != null && "add".equals(getCommandName())) {
            Condition c = new Condition();
            c.add("catalog_object", getFieldValueOfCatalogObject());
            c.add("catalog_owner", getFieldValueOfCatalogOwner());
            c.add(condition);
            condition = c;
        }
        return condition;
    }

    /**
     * 获得字段信息
     * 
     * @param tobject
     * @param info
     * @param items
     * @param detail
     * @return Field[]
     */
    @Override
    public Field[] getFields(TObject tobject, StringHash info, Unit[] items, boolean detail) {
        // Six configuration field names split the unit list. A read with read-option keeps only
        // those six, a plain read drops them, and both drop null units and unnamed units. Any
        // other command passes the items to the parent unfiltered.
        Field[] fields = null;
        // 如果当前操作类型为READ并且扩展参数read-option=true，则只显示配置字段，否则排除配置字段
        if ("read".equals(getCommandName())) {
            if (DataUtility.StringToBoolean(getParameterValue(KEY_READ_OPTION))) {
                List<Unit> ls = new ArrayList<Unit>();
                for (int i = 0; i < items.length; i++) {
                    Unit item = items[i];
                    if (item == null || item.getName() == null) {
                        continue;
                    }
                    if (item.getName().equals("catalog_config")
                            || item.getName().equals("catalog_base")
                            || item.getName().equals("catalog_depth")
                            || item.getName().equals("catalog_digit")
                            || item.getName().equals("catalog_step")
                            || item.getName().equals("catalog_tree")) {
                        ls.add(item);
                    }
                }
                items = ls.toArray(new Unit[ls.size()]);
            } else {
                List<Unit> ls = new ArrayList<Unit>();
                for (int i = 0; i < items.length; i++) {
                    Unit item = items[i];
                    if (item == null || item.getName() == null) {
                        continue;
                    }
                    if (item.getName().equals("catalog_config")
                            || item.getName().equals("catalog_base")
                            || item.getName().equals("catalog_depth")
                            || item.getName().equals("catalog_digit")
                            || item.getName().equals("catalog_step")
                            || item.getName().equals("catalog_tree")) {
                        continue;
                    }
                    ls.add(item);
                }
                items = ls.toArray(new Unit[ls.size()]);
            }
            fields = super.getFields(tobject, info, items, detail);
        } else {
            fields = super.getFields(tobject, info, items, detail);
        }

        return fields;
    }

    /**
     * 构建CodeOption
     * 
     * @return CodeOption
     */
    @Override
    protected CodeOption getCodeOption() {
        // Built once and cached in codeOption; a null result is rebuilt on the next call.
        if (codeOption == null) {
            // 获得base
            String base = getOption("catalog_base");
            // 获得depth
            int depth = DataUtility.StringToInt(getOption("catalog_depth"));
            // 获得digit
            int digit = DataUtility.StringToInt(getOption("catalog_digit"));
            // 获得step
            int step = DataUtility.StringToInt(getOption("catalog_step"));
            // 获得tree
            String tree = getOption("catalog_tree");
            // 获得最大长度
            int codeFieldMaxlength = 0;
            // The maximum length comes from the code field's property and stays 0 when that
            // property is missing, which leaves maxDepth at 0.
            Property p = getObject().getProperty(getCodeField());
            if (p != null) {
                codeFieldMaxlength = p.getMaxlength();
            }
            // 计算最大深度，该值=（maxlength - 基值长度) / digit；未定义深度时取最大深度
            int maxDepth = 0;
            // For example, a max length of 12, base "A" and digit 2 give maxDepth (12 - 1) / 2 =
            // 5, and an undefined depth (0 or less) becomes 5.
            if (digit > 0 && codeFieldMaxlength > digit) {
                //如果digit小于maxlength才有意义
                maxDepth = (codeFieldMaxlength - base.length()) / digit;
                if (depth <= 0) {
                    depth = maxDepth;
                }
            }
            // A CodeOption is created only when depth, digit and step are positive and the tree is
            // default or dewey. Otherwise the result is null, which makes checkInfo reject every
            // code and makes the child count and the booking cascade give up.
            if (base != null
                    && depth > 0
                    && digit > 0
                    && step > 0
                    && (tree.equals("default") || tree.equals("dewey"))) {
                codeOption = new CodeOption(base, maxDepth, depth, digit, step, tree);
            }
        }
        return codeOption;
    }

    /**
     * 获取option值
     * 
     * @return String
     */
    private String getOption(String key) {
        // Returns null when the option hash could not be built, for instance when the target
        // object is unknown.
        StringHash option = getOptionFromObjectOption();
        return option == null ? null : option.get(key);
    }

    /**
     * 获取option哈希集
     * 
     * @return StringHash
     */
    private StringHash getOptionFromObjectOption() {
        // Cached in option for the rest of this operation once it is built.
        if (option == null) {
            String config = null;
            String base = null;
            String depth = null;
            String digit = null;
            String step = null;
            String tree = null;
            // The target object comes from the request parameter or from the stored record.
            // Without it, a message is posted and all six values stay null, so option stays null
            // and the next call tries again.
            String catalogObject = getFieldValueOfCatalogObject();
            if (catalogObject == null || catalogObject.isEmpty()) {
                foregroundMessage(getLocaleObjectString("message.error.paramCatalogObject"));
            } else {
                // Only global settings match, meaning objectId 0 and owner 0, and the option name
                // is limited to the six catalog keys through an OR clause.
                Condition condition = new Condition();
                condition.add("option_objectName", catalogObject);
                condition.add("option_objectId", 0L);
                condition.add("option_owner", 0L);
                String s = "(" + "option_name" + "='"
                        + "catalog_config" + "')" + " OR ";
                s += "(" + "option_name" + "='" + "catalog_base"
                        + "')" + " OR ";
                s += "(" + "option_name" + "='" + "catalog_depth"
                        + "')" + " OR ";
                s += "(" + "option_name" + "='" + "catalog_digit"
                        + "')" + " OR ";
                s += "(" + "option_name" + "='" + "catalog_step"
                        + "')" + " OR ";
                s += "(" + "option_name" + "='" + "catalog_tree"
                        + "')";
                condition.addCommand(s);
                TObject objectOptionObject = getHost().getObject("ObjectOption");
                Object[] objs = getHost().search(objectOptionObject, condition);
                if (objs != null && objs.length > 0) {
                    for (int i = 0; i < objs.length; i++) {
                        if (!(objs[i] instanceof StringHash)) {
                            continue;
                        }
                        StringHash objectOptionInfo = (StringHash) objs[i];
                        String name = objectOptionInfo.get("option_name");
                        String value = objectOptionInfo.get("option_value");
                        value = value == null ? "" : value;
                        if (name == null) {
                            continue;
                        }
                        // Values are normalized: a config other than "0x00" or "0x01" becomes
                        // empty, numbers pass through StringToInt and back to text, and an unknown
                        // tree becomes default.
                        if (name.equals("catalog_config")) {
                            config = value.equals("0x00") || value.equals("0x01") ? value : "";
                        } else if (name.equals("catalog_base")) {
                            base = value;
                        } else if (name.equals("catalog_depth")) {
                            depth = DataUtility.StringToInt(value) + "";
                        } else if (name.equals("catalog_digit")) {
                            digit = DataUtility.StringToInt(value) + "";
                        } else if (name.equals("catalog_step")) {
                            step = DataUtility.StringToInt(value) + "";
                        } else if (name.equals("catalog_tree")) {
                            tree = value.equals("default")
                                    || value.equals("dewey") ? value
                                    : "default";
                        }
                    }
                }
                // Missing settings get defaults: config "0x00", an empty base and the default
                // tree. Depth, digit and step stay null when they are absent.
                if (config == null) {
                    config = "0x00";
                }
                if (base == null) {
                    base = "";
                }
                if (tree == null) {
                    tree = "default";
                }
            }
            // Once the target object is known, config, base and tree are never null, so this skips
            // only the case where no lookup ran.
            if (!(config == null && base == null && depth == null && digit == null && step == null && tree == null)) {
                option = new StringHash();
                option.put("catalog_config", config);
                option.put("catalog_base", base);
                option.put("catalog_depth", depth);
                option.put("catalog_digit", digit);
                option.put("catalog_step", step);
                option.put("catalog_tree", tree);
            }
        }
        return option;
    }

    /**
     * 获取catalog_object
     * 
     * @return String
     */
    private String getFieldValueOfCatalogObject() {
        // The request parameter wins. Otherwise the parent's record is read through super, not
        // through the overridden getObjectInfo, which could itself call back here through
        // getOptionFromObjectOption.
        String objectName = getParameterValue("catalog_object");
        if (objectName == null || objectName.isEmpty()) {
            StringHash info = super.getObjectInfo();
            if (info != null) {
                objectName = info.get("catalog_object");
            }
        }
        return objectName;
    }

    /**
     * 获取catalog_owner
     * 
     * @return long
     */
    private long getFieldValueOfCatalogOwner() {
        // Returns -1 when no owner is found or when the id fails ownerIsValid, and 0 for a valid
        // public owner.
        String owner = getParameterValue("catalog_owner");
        if (owner == null || owner.isEmpty()) {
            StringHash info = getObjectInfo();
            if (info != null) {
                owner = info.get("catalog_owner");
            }
        }
        if (owner == null || owner.isEmpty()) {
            return -1;
        }
        long ownerId = DataUtility.StringToLong(owner);
        if (!ownerIsValid(ownerId)) {
            ownerId = -1;
        }
        return ownerId;
    }

    /**
     * 检查用户主键值是否合法
     * 
     * @param ownerId
     * @return
     */
    private boolean ownerIsValid(long ownerId) {
        // Owner 0 is accepted without a lookup; any other id must resolve through User.GetUser.
        if (ownerId == 0L) {
            return true;
        }
        User owner = User.GetUser(getHost(), ownerId);
        if (owner != null) {
            return true;
        }
        return false;
    }

    /**
     * 为指定condition增加目录对象查询条件。
     * 该方法主要用于增加在查找某个特征对象分类目录下面的分类特征对象列表时的查询条件。
     * @param host
     * @param tobject 对象名称，如 Product, Clause。
     * @param fieldName 分类字段名，如 Product的product_class字段。
     * @param value 分类条件，分类字段的具体分类代码值。
     * @param catalogObject 分类条件，对应的目录对象。
     * @param condition 需要增加的查询条件。
     * @return 添加查询条件后的Condition。
     */
    public static Condition AppendCatalogCondition(Host host, TObject tobject,
            String fieldName, String value, String catalogObject, Condition condition) {
        // Any missing input returns the caller's condition unchanged, and so does a missing
        // property, option hash or code option below.
        if (host == null
                || tobject == null
                || fieldName == null || fieldName.isEmpty()
                || value == null || value.isEmpty()
                || catalogObject == null || catalogObject.isEmpty()
                || condition == null) {
            return condition;
        }
        //1. 根据tobject和fieldName获取设置Property
        Property property = tobject.getProperty(fieldName);
        if (property == null) {
            return condition;
        }
        //2. 根据catalogObject获取option
        StringHash option = ObjectCatalog.GetOptionFromObjectOption(host, catalogObject);
        if (option == null) {
            return condition;
        }
        //3. 根据option和property的maxlength获取CodeOption
        CodeOption codeOption = ObjectCatalog.GetCodeOption(option, property.getMaxlength());
        if (codeOption == null) {
            return condition;
        }
        //4. 根据CodeOption 获取CodeOperation
        CodeOperation codeOperation = CodeOperationFactory.GetCodeOperation(codeOption);
        //5. 根据fieldName和value获取Condition
        if (codeOperation != null && codeOption != null) {
            // The selector-4 code condition for the value is added to the caller's condition, and
            // that same object is returned.
            Condition cond = codeOperation.getCodeCondition(fieldName, value, 4, codeOption);
            if (cond != null) {
                condition.add(cond);
            }
        }
        //6. 同condition并return
        return condition;
    }
}
