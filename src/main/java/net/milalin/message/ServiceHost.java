/*
 * Maps one row of the ServiceHost table to a typed object. setInfo copies url, status, protocol,
 * version, default flag, param and appid from a string hash into fields, and getInfo writes them
 * back on top of the base fields, so both methods must use the same keys. The status checks each
 * compare against one fixed code. GetServiceHost loads one record by ID through the Host.
 * getServiceIntendants searches the ServiceIntendant table for this host's intendants of one type
 * with status 1, keeping only those whose user is a normal user.
 */
package net.milalin.message;

import java.util.ArrayList;

import net.milalin.database.Condition;
import net.milalin.object.ObjectStructure;
import net.milalin.object.TObject;
import net.milalin.system.Host;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/**
 * 该对象封装了ServiceHost在数据库中对应的表中对应的信息
 * <p>
 * 支持网络的类型可以是:不安全的:HTTP(HyperText Transfer Protocol), FTP (File Transfer
 * Protocol), POP3(Post Office Protocol 3), IMAP(Internet Message Access Protocol), SMTP (Simple Mail
 * Transfer Protocal),安全的HTTPS(Secure Hypertext Transfer Protocol),即时通信XMPP(Extensible Messaging
 * and Presence Protocol)及SIP(Session Initiation Protocol)
 */
public class ServiceHost extends ObjectStructure {
    /**
     * ServiceHost 对应数据库中的对应的表名
     */
    public static final String OBJECT = "ServiceHost";

    /**
     * ServiceHost唯一对应的ID字段名
     */
    public static final String FIELD_ID = "service_host_id";

    /**
     * ServiceHost对应的Code字段名
     */
    public static final String FIELD_CODE = "service_host_code";

    /**
     * ServiceHost在数据库中对应的Name字段名
     */
    public static final String FIELD_NAME = "service_host_name";

    /**
     * ServiceHost在数据库中对应的URL字段名,该字段对应的值为该ServiceHost的地址
     */
    public static final String FIELD_URL = "service_host_url";

    /**
     * ServiceHost在数据库中对应的Status字段名
     */
    public static final String FIELD_STATUS = "service_host_status";

    /* 该字段对应的状态为停止 */
    public static final int STATUS_STOP = -1;
    /* 该字段对应的状态为申请中 */
    public static final int STATUS_APPLY = 0;
    /* 该字段对应的状态为有效 */
    public static final int STATUS_VALID = 1;

    /**
     * Name of the protocol column; its stored value is one of the PROTOCOL_ codes below.
     */
    public static final String FIELD_PROTOCOL = "service_host_protocol";
    /**
     * The protocol codes reuse each protocol's well-known port number, for example 80 for HTTP and
     * 443 for HTTPS.
     */
    public static final int PROTOCOL_HTTP = 80;
    public static final int PROTOCOL_HTTPS = 443;
    /* 邮局协议第3版 */
    public static final int PROTOCOL_POP3 = 110;
    /* 因特网信息访问协议 */
    public static final int PROTOCOL_IMAP = 143;
    /* Simple Mail Transfer Protocol */
    public static final int PROTOCOL_SMTP = 25;
    /* SIP基于用户数据报协议（UDP）或传输控制协议（TCP） */
    public static final int PROTOCOL_SIP = 5061;
    /* 一个基于XML的IM（Instant Messaging）标准 */
    public static final int PROTOCOL_XMPP = 5269;
    /* File Transfer Protocol协议 */
    public static final int PROTOCOL_FTP = 21;
    public static final int PROTOCOL_IPSEE = 9091;

    public static final String FIELD_VERSION = "service_host_version";

    /* 表示系统默认的提供服务的平台ServiceHost */
    public static final String FIELD_DEFAULT = "service_host_default";

    public static final String FIELD_PARAM = "service_host_param";

    public static final String FIELD_APPID = "service_host_appid";

    // 该字段对应的值为在互联网上服务的URL地址,可以为网址,IP地址+Port,等
    private String url;
    // 该字段对应的值为ServiceHost的状态信息
    private int status;

    /**
     * Holds one of the PROTOCOL_ codes, parsed as an integer from FIELD_PROTOCOL.
     */
    private int protocol;

    private String version;

    private boolean defaultHost;

    private String param;

    private String appid;

    /**
     * 创建一个ServiceHost的对象
     * 
     * @param info ServiceHost对应的信息
     */
    public ServiceHost(StringHash info) {
        super(info);
        // Fills this class's own fields from the same info after the base constructor has run.
        setInfo(info);
    }

    @Override
    public void setInfo(StringHash info) {
        // The base class handles the shared fields before this method reads the host-specific
        // ones.
        super.setInfo(info);

        // With null info only the base step runs, and the host-specific fields keep their current
        // values.
        if (info == null) {
            return;
        }

        setUrl(info.get(ServiceHost.FIELD_URL));
        // Status and protocol arrive as text in the hash and are converted to int here; getInfo
        // writes them back as numbers.
        setStatus(DataUtility.StringToInt(info.get(ServiceHost.FIELD_STATUS)));
        setProtocol(DataUtility.StringToInt(info.get(ServiceHost.FIELD_PROTOCOL)));
        setVersion(info.get(ServiceHost.FIELD_VERSION));
        setDefaultHost(DataUtility.StringToBoolean(info.get(ServiceHost.FIELD_DEFAULT)));
        setParam(info.get(ServiceHost.FIELD_PARAM));
        setAppid(info.get(ServiceHost.FIELD_APPID));
    }

    @Override
    public StringHash getInfo() {
        // Starts from the base hash and adds one entry for each field that setInfo reads, under
        // the same keys, so a record read with setInfo and written with getInfo keeps these
        // fields.
        StringHash info = super.getInfo();

        // If the base returns null, null is returned and nothing is added.
        if (info != null) {
            info.put(ServiceHost.FIELD_URL, getUrl());
            info.put(ServiceHost.FIELD_STATUS, getStatus());
            info.put(ServiceHost.FIELD_PROTOCOL, getProtocol());
            info.put(ServiceHost.FIELD_VERSION, getVersion());
            info.put(ServiceHost.FIELD_DEFAULT, isDefaultHost());
            info.put(ServiceHost.FIELD_PARAM, getParam());
            info.put(ServiceHost.FIELD_APPID, getAppid());
        }

        return info;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    /**
     * isStop, isApply and isValid each compare status with one constant, so a status other than
     * -1, 0 or 1 makes all three false.
     */
    public boolean isStop() {
        if (status == STATUS_STOP) {
            return true;
        }

        return false;
    }

    public boolean isApply() {
        if (status == STATUS_APPLY) {
            return true;
        }

        return false;
    }

    public boolean isValid() {
        if (status == STATUS_VALID) {
            return true;
        }

        return false;
    }

    public int getProtocol() {
        return protocol;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isDefaultHost() {
        return defaultHost;
    }

    public void setDefaultHost(boolean defaultHost) {
        this.defaultHost = defaultHost;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getAppid() {
        return appid;
    }

    /**
     * 设置 appid的值
     * 
     * @param appid appid 的值
     */
    public void setAppid(String appid) {
        this.appid = appid;
    }

    @Override
    protected int _getRight(Host host, User user) {
        int right = 0;

        return right;
    }

    @Override
    public String getObjectName() {
        return ServiceHost.OBJECT;
    }

    /**
     * 获取该ServiceHost指定类型的所有有效管理员(ServiceIntendant)对象
     * 
     * @param host 当前运行的平台
     * @param type 管理员类型，值为ServiceIntendant.TYPE_MANAGER或ServiceIntendant.TYPE_ADMIN
     * 
     * @return ServiceIntendant的数组对象
     */
    public ServiceIntendant[] getServiceIntendants(Host host, int type) {
        // Returns null, not an empty array, when the host, the object definition or every
        // qualifying intendant is missing; callers must check for null.
        if (host == null) {
            return null;
        }

        // 获取ServiceIntendant对应的Object对象
        TObject tobject = host.getObject(ServiceIntendant.OBJECT);
        if (tobject == null) {
            return null;
        }

        Condition condition = new Condition();
        // The search matches this host's ID, the requested type (for example TYPE_MANAGER 10 or
        // TYPE_ADMIN 100) and status 1.
        condition.add(ServiceIntendant.FIELD_HOST, getId());
        condition.add(ServiceIntendant.FIELD_TYPE, type);
        condition.add(ServiceIntendant.FIELD_STATUS, 1L);

        ArrayList<ServiceIntendant> list = new ArrayList<ServiceIntendant>();

        //搜索该ServiceHost对应类型的有效管理员
        Object[] obs = host.search(tobject, condition);

        //将每一个管理员信息转化为ServiceIntendant,对应正常用户的添加到集合中
        if (obs != null && obs.length > 0) {
            for (int i = 0; i < obs.length; i++) {
                if (obs[i] != null) {
                    // Each search result is cast to StringHash, so host.search must return info
                    // hashes for this object.
                    ServiceIntendant si = new ServiceIntendant((StringHash) obs[i]);

                    //获取该管理员对应的user对象
                    User user = si.getUser(host);                
                    // Intendants whose user is missing or not a normal user are dropped, so the
                    // result can be shorter than the search result.
                    if (user != null && user.isNormalUser(host)) {
                        list.add(si);
                    }
                }
            }
        }

        if (list != null && list.size() > 0) {
            // Copies the list into a typed array sized to the number of kept intendants.
            return list.toArray(new ServiceIntendant[list.size()]);
        }
        return null;
    }

    /**
     * 获取唯一的ServiceHost对象
     * 
     * @param host 当前平台
     * @param serviceHostId ServiceHost的ID号
     * @return ServiceHost对象
     */
    public static ServiceHost GetServiceHost(Host host, long serviceHostId) {
        ServiceHost serviceHost = null;
        // The lookup needs a non-null host that reports itself alive and a non-zero ID; otherwise
        // null is returned without a query.
        if (host != null && host.isAlive() && serviceHostId != 0) {
            // 获取ServiceHost对应的Object对象
            TObject tobject = host.getObject(ServiceHost.OBJECT);
            if (tobject != null) {
                // 获取该id对应的ServiceHost的信息
                StringHash info = host.getInfo(tobject, serviceHostId);
                if (info != null) {
                    serviceHost = new ServiceHost(info);
                }
            }
        }

        return serviceHost;
    }

}
