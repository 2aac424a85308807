package net.milalin.message;

import net.milalin.object.ObjectOp;
import net.milalin.object.ObjectStructure;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.util.StringHash;

/**
 * 相应客户请求的ServiceHost服务封装类
 * 提供对ServiceHost的各种相应常见的请求服务
 */

public class ServiceHostOp extends ObjectOp {

    /**
     * 该对象ServiceHostOp的构造函数
     * 
     * @param host 平台管理器
     */
    public ServiceHostOp(Host host) {
        super(host);
    }

    /**
     * 该对象ServiceHostOp的构造函数
     * 
     * @param tokenCode 客户端凭证
     * @param clientIp 客户端IP
     * @param listener 消息监听者
     */
    public ServiceHostOp(String tokenCode, String clientIp, MessageListener listener) {
        super(tokenCode, clientIp, listener);
    }

    /**
     * 该对象ServiceHostOp的构造函数
     * 
     * @param tokenCode 客户端凭证
     * @param clientIp 客户端IP
     * @param parameters 消息参数
     * @param listener 消息监听者
     */
    public ServiceHostOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {
        super(tokenCode, clientIp, parameters, listener);
    }

    /**
     * 获取客户在对该对象的操作权限
     * 
     * @return 操作权限
     */
    @Override
    protected int _getRight() {
        int right = 0;

        return right;
    }

    @Override
    public String getObjectName() {
        return ServiceHost.OBJECT;
    }

    @Override
    public ObjectStructure getStructure(StringHash info) {
        return getServiceHost(info);
    }

    /**
     * 根据信息获取ServiceHost对象
     * 
     * @param info ServiceHost对应的信息
     * @return ServiceHost对象
     */
    public ServiceHost getServiceHost(StringHash info) {
        if (info != null) {
            return new ServiceHost(info);
        }

        return null;
    }

}
