/*
 * Holds one color mark on top of the ObjectStructure base. setInfo copies color_object,
 * color_owner and color_value from a hash into fields, and getInfo writes them back. The owner id
 * decides rights: the owner gets extra bits beyond the base right. The owner User is looked up
 * lazily and cached, and a static helper loads a mark by id through the host.
 */
package net.milalin.classification;

import net.milalin.object.ObjectStructure;
import net.milalin.object.TObject;
import net.milalin.system.Host;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/**
 * <p>此类实现颜色业务对象</p>
 */
public class ObjectColor extends ObjectStructure {

    /** 特性值对应的实体定义名 */
    public static final String OBJECT = "ObjectColor";

    /**
     * <p>特性值在指定范围内颜色标记字段：本对象主键字段，Long类</p>
     */
    public static final String FIELD_ID = "color_id";

    /**
     * <p>特性值在指定范围内颜色标记字段：本对象代码字段，string类</p>
     */
    public static final String FIELD_CODE = "color_code";

    /**
     * <p>特性值在指定范围内颜色标记字段：本对象名称字段，string类</p>
     */
    public static final String FIELD_NAME = "color_name";

    /**
     * <p>特性值在指定范围内颜色标记字段：所对应的实体字段，string类</p>
     */
    public static final String FIELD_OBJECT = "color_object";

    /**
     * <p>特性值在指定范围内颜色标记字段：所对应的实体拥有者字段，long类</p>
     */
    public static final String FIELD_OWNER = "color_owner";

    /**
     * <p>特性值在指定范围内颜色标记字段：RGB值字段，int类</p>
     */
    public static final String FIELD_VALUE = "color_value";

    /**
     * <p>特性值在指定范围内颜色标记字段：颜色标记是否约束字段，boolean类</p>
     */
    public static final String FIELD_ENFORCE = "color_enforce";

    /**
     * <p>特性值在指定范围内颜色标记字段：颜色标记是否仅自己可见字段，boolean类</p>
     */
    public static final String FIELD_PRIVATE = "color_private";

    /** 颜色标记所对应的实体 */
    private String targetObject; // object

    /** 颜色标记的拥有者id */
    private long ownerId; // owner

    /** 当前特性值所属的实体拥有者 */
    User owner;

    /** 当前颜色标记的RGB值 */
    int value;

    /**
     * 构造函数：根据给定的哈希集构造颜色标记对象。
     * 
     * @param info
     */
    public ObjectColor(StringHash info) {
        super(info);
    }

    /**
     * 设置颜色标记信息。
     * 
     * @param info
     */
    @Override
    public void setInfo(StringHash info) {
        super.setInfo(info);
        // The base always receives the hash first; a null hash leaves the three extra fields as
        // they were.
        if (info == null) {
            return;
        }
        setTargetObject(info.get(FIELD_OBJECT));
        // The owner and RGB value are parsed with DataUtility, so the fields always hold numbers
        // even when the hash held text.
        setOwnerId(DataUtility.StringToLong(info.get(FIELD_OWNER)));
        setValue(DataUtility.StringToInt(info.get(FIELD_VALUE)));
    }

    /**
     * 获得颜色标记的哈希集。
     */
    @Override
    public StringHash getInfo() {
        // A null base hash is replaced, so the returned hash always contains the object, owner and
        // value keys.
        StringHash info = super.getInfo();
        if (info == null) {
            info = new StringHash();
        }
        info.put(FIELD_OBJECT, getTargetObject());
        info.put(FIELD_OWNER, getOwnerId());
        info.put(FIELD_VALUE, getValue());
        return info;
    }

    /**
     * 获取目标实体名字。
     * 
     * @return targetObject
     */
    public String getTargetObject() {
        return targetObject;
    }

    /**
     * 设置目标实体名字。
     * 
     * @param targetObject
     */
    public void setTargetObject(String targetObject) {
        this.targetObject = targetObject;
    }

    /**
     * 获取实体所属用户主键值。
     */
    public long getOwnerId() {
        return ownerId;
    }

    /**
     * 设置实体所属用户主键值。
     * 
     * @param ownerId
     */
    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    /**
     * 获取特征对象所属用户。
     * 
     * @param host 当前对象所处的主机
     * @return
     */
    public User getOwner(Host host) {
        // Cached after the first successful lookup, so a host passed on a later call is ignored; a
        // null result is looked up again next time.
        if (owner == null) {
            owner = User.GetUser(host, getOwnerId());
        }
        return owner;
    }

    /**
     *获取颜色标记RGB值。
     * 
     * @return RGB值
     */
    public int getValue() {
        return value;
    }

    /**
     * 设置颜色标记RGB值。
     * 
     * @param value
     */
    public void setValue(int value) {
        this.value = value;
    }

    /**
     * 为当前用户对当前颜色标记定义操作权限。
     * 颜色标记的所属人拥有额外的操作权限，其他用户仅有基本权限。
     */
    @Override
    protected int _getRight(Host host, User user) {
        // Every caller gets 2. A normal user whose id equals color_owner also gets 0x98 ORed in,
        // giving 0x9A.
        int right = 2;
        if (user != null && user.isNormalUser(host)) {
            if (user.getId() == getOwnerId()) {
                right = right | 0x98;
            }
        }
        return right;
    }

    /**
     * 获得当前对象的名称。
     */
    @Override
    public String getObjectName() {
        return OBJECT;
    }

    /**
     * 根据指定的主机和颜色标记主键值取得颜色标记。
     * 
     * @param host
     * @param colorId
     * @return ObjectColor
     */
    public static ObjectColor GetObjectColor(Host host, long colorId) {
        // A null host or id 0 returns null without any lookup; null is also returned when the
        // entity definition or the record is missing.
        if (host == null || colorId == 0) {
            return null;
        }
        TObject tobject = host.getObject(OBJECT);
        if (tobject == null) {
            return null;
        }
        ObjectColor color = null;
        StringHash info = host.getInfo(tobject, colorId);
        if (info != null) {
            color = new ObjectColor(info);
        }
        return color;
    }

}
