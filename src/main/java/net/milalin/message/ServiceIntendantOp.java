/*
 * Request handler for ServiceIntendant records, scoped to one ServiceHost through the
 * ServiceHostObjectOp base with service_intendant_host as the link column. Before a save,
 * checkInfo first checks that the referenced user exists. It then rejects the record if another
 * intendant of the same host already uses its user, email or mobile, copies the user's name into
 * the record, and finally passes it to the base checks.
 */
package net.milalin.message;

import net.milalin.database.Condition;
import net.milalin.object.ObjectStructure;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/**
 * 相应客户请求的ServiceIntendant服务封装类 提供对ServiceIntendant的各种相应常见的请求服务
 */

public class ServiceIntendantOp extends ServiceHostObjectOp {

    /**
     * 该对象ServiceIntendantOp的构造函数
     * 
     * @param host 平台管理器
     */
    public ServiceIntendantOp(Host host) {
        super(host);
    }

    /**
     * 该对象ServiceIntendantOp的构造函数
     * 
     * @param tokenCode 客户端凭证
     * @param clientIp 客户端IP
     * @param parameters 消息参数
     * @param listener 消息监听者
     */
    public ServiceIntendantOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {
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

        ServiceHost serviceHost = getServiceHost();

        if (serviceHost != null) {
            getUser();
        }

        return right;
    }

    /**
     * 检查提交的信息,并将用户的名字同步给该ServiceIntendant
     */
    @Override
    public StringHash checkInfo(StringHash originInfo, StringHash checkInfo, boolean isAdd) {
        if (originInfo != null && checkInfo != null) {
            // 获取该当前管理员属性
            long ownerId = DataUtility.StringToLong(getInfoValue(ServiceIntendant.FIELD_USER, checkInfo, originInfo));

            User owner = User.GetUser(getHost(), ownerId);
            if (owner == null) {
                // 该对象的主人不存在
                foregroundMessage(getLocaleObjectString("message.error.intendantIsInvalid"));
                // Returning null rejects the save, and the foreground message tells the client
                // why.
                return null;
            }

            // 先检查系统是否存在该对象
            if (infoIsExist(originInfo, checkInfo, isAdd)) {
                // 该对象已经存在,不能重复添加
                foregroundMessage(getLocaleObjectString("message.error.intendantIsExist"));
                return null;
            }

            // 将用户的名字同步给该ServiceIntendant
            checkInfo.put(ServiceIntendant.FIELD_NAME, owner.getName());

            // 交易基类进一步检查
            return super.checkInfo(originInfo, checkInfo, isAdd);
        }

        // Null is also returned, rejecting the save, when either info hash is missing.
        return null;
    }

    /**
     * 检查该对象是否存在
     * 
     * @param originInfo 对象原始的信息
     * @param checkInfo 当前提交的信息
     * @param isAdd 是否是增加
     */
    private boolean infoIsExist(StringHash originInfo, StringHash checkInfo, boolean isAdd) {
        // 获取ServiceHost对象
        ServiceHost serviceHost = getServiceHost();
        // With no resolvable ServiceHost the check reports a duplicate, so checkInfo rejects the
        // record.
        if (serviceHost == null) {
            return true;// 异常情况
        }

        boolean flag = true;
        // 构建搜索对象
        Condition condition = new Condition();
        // Duplicates are looked for only within the same ServiceHost.
        condition.add(ServiceIntendant.FIELD_HOST, serviceHost.getId());

        // 检查角色的唯一对象
        StringBuilder sql = new StringBuilder();

        // 添加ID到SQL中
        long ownerId = DataUtility.StringToLong(getInfoValue(ServiceIntendant.FIELD_USER, checkInfo, originInfo));
        // Builds an OR clause that matches on user, email or mobile. For user 5 and email a'b it
        // reads service_intendant_user=5 OR service_intendant_email='a''b', with single quotes
        // doubled so that each value stays inside its SQL literal.
        sql.append(ServiceIntendant.FIELD_USER).append("=").append(ownerId);

        // 添加Email到SQL中
        String email = getInfoValue(ServiceIntendant.FIELD_EMAIL, checkInfo, originInfo);
        // A null email or mobile is left out of the clause rather than compared.
        if (email != null) {
            sql.append(" OR ");
            sql.append(ServiceIntendant.FIELD_EMAIL).append("='").append(email.replace("'", "''")).append("'");
        }

        // 添加Mobile到SQL中
        String mobile = getInfoValue(ServiceIntendant.FIELD_MOBILE, checkInfo, originInfo);
        if (mobile != null) {
            sql.append(" OR ");
            sql.append(ServiceIntendant.FIELD_MOBILE).append("='").append(mobile.replace("'", "''")).append("'");
        }

        // The raw clause is added alongside the host condition, so a match needs the same host and
        // any one of the three values.
        condition.addCommand(sql.toString());

        // 检查是否是唯一情况
        if (!isAdd) {
            // 如果是更新,需要排除该对象自身
            condition.add(ServiceIntendant.FIELD_ID, getObjectId(), 10);
        }

        // 获取存在符合条件的条目数目
        int total = getHost().getTotalRecords(getObject(), condition);
        // Any matching row counts as a duplicate; only zero rows clears the flag.
        if (total <= 0) {
            flag = false;
        }

        return flag;
    }

    @Override
    public ObjectStructure getStructure(StringHash info) {
        if (info != null) {
            // Builds a ServiceIntendant from request info, which
            // ServiceHostObjectOp.getServiceHost relies on when it casts the result.
            return new ServiceIntendant(info);
        }

        return null;
    }

    @Override
    public String getObjectName() {
        return ServiceIntendant.OBJECT;
    }

    @Override
    public String getServiceHostField() {
        // Names the column that ties intendants to their ServiceHost, used by the base class for
        // filters and initial values.
        return ServiceIntendant.FIELD_HOST;
    }

}
