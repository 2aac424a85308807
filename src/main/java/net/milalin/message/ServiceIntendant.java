/*
 * Maps a ServiceIntendant row, which links one user to one ServiceHost with a type (manager or
 * admin), a contact email and mobile, and a status flag. setInfo and getInfo convert between the
 * string hash and typed fields using matching keys. The linked ServiceHost and User are loaded
 * lazily through the Host and cached, and setting either ID clears its cached object. The static
 * GetServiceIntendant overloads find a record either by its own ID or by the pair of host ID and
 * user ID, and only the record's own user receives rights on it.
 */
package net.milalin.message;

import net.milalin.database.Condition;
import net.milalin.object.ObjectStructure;
import net.milalin.object.TObject;
import net.milalin.system.Host;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/**
 * 该对象封装了ServiceIntendant在数据库中对应的表中对应的信息
 * ServiceIntendant类型: 1. manager用户,负责管理对应的ServiceHost 2. admin用户,负责系统的运行和维护
 * 
 */
public class ServiceIntendant extends ObjectStructure {
    /**
     * ServiceIntendant 对应数据库中的对应的表名
     */
    public static final String OBJECT = "ServiceIntendant";

    /**
     * ServiceIntendant唯一对应的ID字段名
     */
    public static final String FIELD_ID = "service_intendant_id";

    /**
     * ServiceIntendant对应的Code字段名
     */
    public static final String FIELD_CODE = "service_intendant_code";

    /**
     * ServiceIntendant在数据库中对应的Name字段名
     */
    public static final String FIELD_NAME = "service_intendant_name";

    // 数据库中表示所属的Host字段名
    public static final String FIELD_HOST = "service_intendant_host";
    // 数据库中User个人帐号的字段名
    public static final String FIELD_USER = "service_intendant_user";
    // 数据库中邮箱（Email）的字段名
    public static final String FIELD_EMAIL = "service_intendant_email";
    // 数据库中手机号（Mobile）的字段名
    public static final String FIELD_MOBILE = "service_manager_mobile";
    // 该对象类型的字段名
    public static final String FIELD_TYPE = "service_intendant_type";
    // 该对象类型对应为manager用户
    public static final int TYPE_MANAGER = 10;
    // 该对象类型对应为系统管理用户
    public static final int TYPE_ADMIN = 100;

    // 该对象状态字段名
    public static final String FIELD_STATUS = "service_intendant_status";

    /**
     * ID of the owning ServiceHost; serviceHost caches the object loaded for this ID.
     */
    private long serviceHostId;
    private ServiceHost serviceHost;

    /**
     * ID of the linked user; user caches the User loaded for this ID.
     */
    private long userId;
    private User user;

    private String email;
    private String mobile;
    private int type;
    /**
     * Status flag parsed from FIELD_STATUS; ServiceHost.getServiceIntendants searches for status
     * 1.
     */
    private boolean status;

    /**
     * 创建一个ServiceIntendant的对象
     * 
     * @param info ServiceIntendant对应的信息
     */
    public ServiceIntendant(StringHash info) {
        super(info);
    }

    @Override
    public void setInfo(StringHash info) {
        super.setInfo(info);

        if (info != null) {
            // 与该ServiceIntendant关联的ServiceHost表的ID号
            setServiceHostId(DataUtility.StringToLong(info.get(ServiceIntendant.FIELD_HOST)));
            // 该ServiceIntendant对应的User表中的ID号
            setUserId(DataUtility.StringToLong(info.get(ServiceIntendant.FIELD_USER)));

            setEmail(info.get(ServiceIntendant.FIELD_EMAIL));
            setMobile(info.get(ServiceIntendant.FIELD_MOBILE));
            // Type holds the row's value, such as TYPE_MANAGER (10) or TYPE_ADMIN (100).
            setType(DataUtility.StringToInt(info.get(ServiceIntendant.FIELD_TYPE)));
            setStatus(DataUtility.StringToBoolean(info.get(ServiceIntendant.FIELD_STATUS)));
        }
    }

    @Override
    public StringHash getInfo() {
        StringHash info = super.getInfo();

        if (info != null) {
            // Writes back the same keys that setInfo reads, so loading and saving a record keeps
            // these fields.
            info.put(ServiceIntendant.FIELD_HOST, getServiceHostId());
            info.put(ServiceIntendant.FIELD_USER, getUserId());
            info.put(ServiceIntendant.FIELD_EMAIL, getEmail());
            info.put(ServiceIntendant.FIELD_MOBILE, getMobile());
            info.put(ServiceIntendant.FIELD_TYPE, getType());
            info.put(ServiceIntendant.FIELD_STATUS, getStatus());
        }

        return info;
    }

    @Override
    protected int _getRight(Host host, User user) {
        int right = 0;

        // Access needs all three conditions: a user, who is a normal user on this host, and whose
        // ID matches this record's user. For example, user 42 gets rights on a record with user 42
        // and none on a record with user 43.
        if (user != null && user.isNormalUser(host) && user.getId() == getUserId()) {
            // 只有对应的用户本人拥有操作权限
            right = ServiceIntendant.TYPE_MANAGER;
        }

        return right;
    }

    public long getServiceHostId() {
        return serviceHostId;
    }

    public void setServiceHostId(long serviceHostId) {
        this.serviceHostId = serviceHostId;
        // Clearing the cache keeps getServiceHost from returning the host for the old ID.
        this.serviceHost = null;
    }

    /**
     * 获取对应的ServiceHost对象
     * 
     * @param host 当前的平台
     * @return ServiceHost对象
     */
    public ServiceHost getServiceHost(Host host) {
        if (serviceHost == null) {
            // Loaded on first use and then reused; if the lookup returns null, the next call
            // queries again.
            serviceHost = ServiceHost.GetServiceHost(host, getServiceHostId());
        }

        return serviceHost;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
        // Same cache reset as for the ServiceHost link, so getUser reloads for the new ID.
        this.user = null;
    }

    /**
     * 获取对应的User对象
     * 
     * @param host 当前的平台
     * @return User对象
     */
    public User getUser(Host host) {
        if (user == null) {
            // Loaded on first use through User.GetUser and reused until setUserId changes the ID.
            user = User.GetUser(host, getUserId());
        }

        return user;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean getStatus() {
        return status;
    }

    private void setStatus(boolean status) {
        this.status = status;
    }

    @Override
    public String getObjectName() {
        return ServiceIntendant.OBJECT;
    }

    /**
     * 根据ServiceIntendant的ID号获取对应的ServiceIntendant对象
     * 
     * @param host 当前的平台
     * @param id ServiceIntendant的ID号
     * @return ServiceIntendant对象
     */
    public static ServiceIntendant GetServiceIntendant(Host host, long id) {
        ServiceIntendant si = null;
        // A null host or an ID of 0 returns null without a query.
        if (host != null && id != 0) {
            // 获取ServiceIntendant对应的Object对象
            TObject tobject = host.getObject(ServiceIntendant.OBJECT);
            if (tobject != null) {
                // 获取该id对应的ServiceIntendant的信息
                StringHash info = host.getInfo(tobject, id);
                if (info != null) {
                    si = new ServiceIntendant(info);
                }
            }
        }

        return si;
    }

    /**
     * 根据ServiceHost的ID号和用户的ID号获取对应的ServiceIntendant对象
     * 
     * @param host 当前的平台
     * @param serviceHostId ServiceHost的ID号
     * @param userId 用户的ID号
     * @return ServiceIntendant对象
     */
    public static ServiceIntendant GetServiceIntendant(Host host, long serviceHostId, long userId) {
        ServiceIntendant si = null;
        // Both IDs must be non-zero; if several rows match the pair, only the first search result
        // is used.
        if (host != null && serviceHostId != 0 && userId != 0) {
            // 获取ServiceIntendant对应的Object对象
            TObject tobject = host.getObject(ServiceIntendant.OBJECT);
            if (tobject != null) {
                // 设置搜索条件
                Condition condition = new Condition();
                condition.add(ServiceIntendant.FIELD_HOST, serviceHostId);
                condition.add(ServiceIntendant.FIELD_USER, userId);

                Object[] obs = host.search(tobject, condition);
                if (obs != null && obs.length > 0 && obs[0] != null) {
                    si = new ServiceIntendant((StringHash) obs[0]);
                }
            }
        }

        return si;
    }

    /**
     * 根据ServiceHost对象和User对象获取对应的ServiceIntendant对象
     * 
     * @param host 当前的平台
     * @param serviceHost ServiceHost对象
     * @param user User对象
     * @return ServiceIntendant对象
     */
    public static ServiceIntendant GetServiceIntendant(Host host, ServiceHost serviceHost, User user) {
        ServiceIntendant si = null;
        if (host != null && serviceHost != null && user != null) {
            // Delegates to the ID-based overload, so a null host, service host or user gives null.
            si = ServiceIntendant.GetServiceIntendant(host, serviceHost.getId(), user.getId());
        }

        return si;
    }

}
