/*
 * Maps a ServiceMessage row. setInfo reads account, flag, owner, reserved text and type from a
 * string hash, and getInfo writes them back under the same keys. The owning User and the
 * ServiceAccount are loaded lazily through the Host and cached on first use. In _getRight, normal
 * users get a base right and the message's owner gets extra bits on top.
 */
package net.milalin.message;

import net.milalin.object.ObjectStructure;
import net.milalin.system.Host;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/**
 * 该对象封装了ServiceMessage在数据库中对应的表中对应的信息
 */
public class ServiceMessage extends ObjectStructure {
    /**
     * ServiceMessage 对应数据库中的对应的表名
     */
    public static final String OBJECT = "ServiceMessage";

    /**
     * ServiceMessage唯一对应的ID字段名
     */
    public static final String FIELD_ID = "message_id";

    /**
     * ServiceMessage对应的Code字段名
     */
    public static final String FIELD_CODE = "message_code";

    /**
     * ServiceMessage在数据库中对应的Name字段名
     */
    public static final String FIELD_NAME = "message_name";

    /**
     * 该信息中用于保留留用的内容
     */
    public static final String FIELD_OTHER = "message_other";

    /**
     * ServiceMessage是属于哪一个Account,该字段是对应ServiceAccount的ID号
     */
    public static final String FIELD_ACCOUNT = "message_account";

    /**
     * ServiceMessage在数据库中对应的Type字段名
     */
    public static final String FIELD_TYPE = "message_type";

    /* 回收站 */
    public static final int TYPE_TRASH = 0;
    /* 该消息是接收的 */
    public static final int TYPE_RECEIVE = 0x00;
    /* 该消息是用于发出去 */
    public static final int TYPE_SENT = 0x10;
    /* 该消息准备发送 */
    public static final int TYPE_READY = 0x20;
    /* 草稿 */
    public static final int TYPE_DRAFT = 0x1000;
    /* 归档 */
    public static final int TYPE_ARCHIVE = 0x8000;

    /**
     * 消息的标签对应的字段名
     */
    public static final String FIELD_FLAG = "message_flag";

    /**
     * 该消息的主人User在数据库的ID号
     */
    public static final String FIELD_OWNER = "message_owner";

    /**
     * 该消息的信息
     */
    int type;
    /**
     * Label bits read from FIELD_FLAG.
     */
    int flag;
    /**
     * ID of the owning user, compared with the caller's ID in _getRight.
     */
    long ownerId;
    /**
     * ID of the ServiceAccount this message belongs to.
     */
    long accountId;
    String other;

    /**
     * Caches filled on the first call to getOwner and getAccount.
     */
    User owner;
    ServiceAccount account;

    /**
     * 创建一个ServiceMessage的对象
     * 
     * @param info ServiceMessage对应的信息
     */
    public ServiceMessage(StringHash info) {
        super(info);
        // Fills the message fields from info after the base constructor has run.
        setInfo(info);
    }

    @Override
    public void setInfo(StringHash info) {
        super.setInfo(info);

        // With null info only the base fields are handled.
        if (info == null) {
            return;
        }

        // Numeric columns arrive as strings and are parsed: type and flag as int, account and
        // owner as long IDs.
        setAccountId(DataUtility.StringToLong(info.get(ServiceMessage.FIELD_ACCOUNT)));
        setFlag(DataUtility.StringToInt(info.get(ServiceMessage.FIELD_FLAG)));
        setOwnerId(DataUtility.StringToLong(info.get(ServiceMessage.FIELD_OWNER)));
        setOther(info.get(ServiceMessage.FIELD_OTHER));
        setType(DataUtility.StringToInt(info.get(ServiceMessage.FIELD_TYPE)));
    }

    @Override
    public StringHash getInfo() {
        StringHash info = super.getInfo();
        // If the base returns null, null is returned with nothing added.
        if (info != null) {
            info.put(ServiceMessage.FIELD_ACCOUNT, getAccountId());
            info.put(ServiceMessage.FIELD_FLAG, getFlag());
            info.put(ServiceMessage.FIELD_OWNER, getOwnerId());
            info.put(ServiceMessage.FIELD_OTHER, getOther());
            info.put(ServiceMessage.FIELD_TYPE, getType());
        }
        return info;
    }

    /**
     * 设置当前消息的类型
     * 
     * @param type 消息的类型
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * 获取当前消息的类型
     * 
     * @return 当前消息的类型
     */
    public int getType() {
        return type;
    }

    // 返回消息的标签
    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    public String getOther() {
        return other;
    }

    /**
     * 设置留用的内容
     * 
     * @param other 将需要设置为other的信息(字符串格式)
     */
    public void setOther(String other) {
        this.other = other;
    }

    @Override
    protected int _getRight(Host host, User user) {
        int right = 0;

        if (user != null && user.isNormalUser(host)) {
            // 4 is the base right for any normal user.
            right = 4;
            // The owner also gets bits 0x1a, so the right becomes 4 | 0x1a = 0x1e (30); a normal
            // user who is not the owner keeps 4, and any other caller gets 0.
            if (getOwnerId() == user.getId()) {
                // 消息的拥有者拥有更多的权限
                right |= 0x1a;
            }
        }

        return right;
    }

    @Override
    public String getObjectName() {
        return ServiceMessage.OBJECT;
    }

    /**
     * 获取本条消息对应的User对象(消息的拥有者)
     * 
     * @param host 当前平台的平台管理器
     * @return User对象
     */
    public User getOwner(Host host) {
        if (owner == null) {
            // Loaded through User.GetUser; a null result is not cached, so later calls query
            // again.
            owner = User.GetUser(host, getOwnerId());
        }
        return owner;
    }

    /**
     * 获取当前消息所属的Account对象
     * 
     * @param host 当前平台的平台管理器
     * @return ServiceAccount对象
     */
    public ServiceAccount getAccount(Host host) {
        if (account == null) {
            // Loaded on first use by account ID through ServiceAccount.GetServiceAccount and kept
            // for later calls.
            account = ServiceAccount.GetServiceAccount(host, getAccountId());
        }
        return account;
    }

}
