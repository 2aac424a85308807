/*
 * Request handler for the ServiceAccount object. It grants rights only to a logged-in normal user
 * and names the object "ServiceAccount". Through getStructure it turns raw info hashes into
 * ServiceAccount structures whenever the ObjectOp base needs a typed record.
 */
package net.milalin.message;

import net.milalin.object.ObjectOp;
import net.milalin.object.ObjectStructure;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.system.Token;
import net.milalin.system.User;
import net.milalin.util.StringHash;

/**
 * 相应客户请求的Account服务封装类
 * 提供对Account的各种相应常见的请求服务
 */

public class ServiceAccountOp extends ObjectOp {

    /**
     * 该对象ServiceAccountOp的构造函数
     * 
     * @param host 平台管理器
     */
    public ServiceAccountOp(Host host) {
        super(host);
    }

    /**
     * 该对象ServiceAccountOp的构造函数
     * 
     * @param tokenCode 客户端凭证
     * @param clientIp 客户端IP
     * @param listener 消息监听者
     */
    public ServiceAccountOp(String tokenCode, String clientIp, MessageListener listener) {
        super(tokenCode, clientIp, listener);
    }

    /**
     * 该对象ServiceAccountOp的构造函数
     * 
     * @param tokenCode 客户端凭证
     * @param clientIp 客户端IP
     * @param parameters 消息参数
     * @param listener 消息监听者
     */
    public ServiceAccountOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {
        super(tokenCode, clientIp, parameters, listener);
    }

    /**
     * 获取客户在对该对象的操作权限
     * 
     * @return 操作权限
     */
    @Override
    protected int _getRight() {
        // Rights start at zero, so a missing user, or a user who is not a normal user on this
        // host, gets no access.
        int right = 0;

        // 获取当前用户
        User user = getUser();
        if (user != null && user.isNormalUser(getHost())) {
            // 4 is the right granted to ordinary users; ServiceMessage uses the same value as its
            // base right.
            right = 4;
        }

        return right;
    }

    public Token getAccountToken() {
        return null;
    }

    @Override
    public String getObjectName() {
        return "ServiceAccount";
    }

    @Override
    public ObjectStructure getStructure(StringHash info) {
        // Delegates to getServiceAccount so that the base class and direct callers build records
        // the same way.
        return getServiceAccount(info);
    }

    public ServiceAccount getServiceAccount(StringHash info) {
        ServiceAccount account = null;
        // Null info yields null rather than an empty ServiceAccount, so callers must check the
        // result.
        if (info != null) {
            account = new ServiceAccount(info);
        }
        return account;
    }

}
