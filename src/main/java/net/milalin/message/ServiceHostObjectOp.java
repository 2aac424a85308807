/*
 * Base for request handlers whose records belong to one ServiceHost. Each subclass names the
 * linking column through getServiceHostField. The class resolves the current ServiceHost, caches
 * it, and uses its ID both to prefill new records in getInitInfo and to limit queries in
 * getObjectCondition to that host's rows.
 */
package net.milalin.message;

import net.milalin.database.Condition;
import net.milalin.object.ObjectOp;
import net.milalin.object.TObject;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/**
 * 该抽象类是提供关联某一个ServiceHost对象的各种对象的操作
 * 
 */

public abstract class ServiceHostObjectOp extends ObjectOp {

    /**
     * Cached result of getServiceHost; it stays null until a lookup succeeds, so a failed lookup
     * is retried on the next call.
     */
    private ServiceHost serviceHost;

    /**
     * 构造函数
     * 
     * @param host 当前平台管理器
     */
    public ServiceHostObjectOp(Host host) {
        super(host);
    }

    /**
     * 构造函数
     * 
     * @param tokenCode 当前交易的凭证Code
     * @param clientIp 当前交易的IP
     * @param parameters 交易参数
     * @param listener 交易的监听对象
     */
    public ServiceHostObjectOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {
        super(tokenCode, clientIp, parameters, listener);
    }

    /*
     * 获取某对象的初始化信息
     */
    @Override
    public StringHash getInitInfo() {
        StringHash initInfo = super.getInitInfo();

        // 获取当前的ServiceHost
        ServiceHost serviceHost = getServiceHost();

        // 将当前ServiceHost的ID设置为初始值
        if (serviceHost != null) {
            initInfo.put(getServiceHostField(), serviceHost.getId());
        }

        return initInfo;
    }

    /**
     * 获取该请求操作的条件
     */
    @Override
    public Condition getObjectCondition(TObject tobject, StringHash para) {
        // 当前的servicehost在该对象中的字段名
        String hostField = getServiceHostField();
        // 当前的servicehost的值
        ServiceHost serviceHost = getServiceHost();

        // Without a link column name or a resolved host, null is returned and this method adds no
        // host restriction.
        if (hostField != null && !hostField.isEmpty() && serviceHost != null) {
            Condition condition = new Condition();
            condition.add(hostField, serviceHost.getId());

            return condition;
        }

        return null;
    }

    /**
     * 获取该对象对应的ServiceHost对象
     * 
     * @return ServiceHost对象
     */
    public ServiceHost getServiceHost() {
        if (serviceHost == null) {
            // 先从当前请求的信息中获取ServiceIntendant的信息
            ServiceIntendant intendant = (ServiceIntendant) getStructure(getObjectInfo());
            if (intendant != null) {
                serviceHost = intendant.getServiceHost(getHost());
            } else {
                // 根据请求可能携带的ServiceHost的ID信息,获取对应的ServiceHost的对象
                long sHostId = DataUtility.StringToLong(getParameterValue(ServiceHost.FIELD_ID));
                if (sHostId != 0) {
                    serviceHost = ServiceHost.GetServiceHost(getHost(), sHostId);
                }
            }
        }

        return serviceHost;
    }

    /**
     * 获取该对象与ServiceHost挂钩的字段名称
     * 
     * @return 字段名称
     */
    public abstract String getServiceHostField();

}
