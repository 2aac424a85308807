/*
 * Handles operations on client authorization records: it computes the caller's right mask, fills
 * in submitted records, and builds search and count queries. The related client, authority and
 * owner are resolved lazily, first from the client_id, authority_id and user_id request parameters
 * and otherwise from the current record, then cached in fields for the rest of the operation. When
 * the authority_type parameter is non-zero, searches and counts join the Authority object and
 * filter on its type; otherwise the parent's query runs. Each returned row and the current record
 * is rebuilt through getStructure, so its status is recomputed from the host clock.
 */
package net.milalin.accredit;

import net.milalin.database.Condition;
import net.milalin.object.EnumValue;
import net.milalin.object.ObjectOp;
import net.milalin.object.ObjectStructure;
import net.milalin.object.Property;
import net.milalin.object.TObject;
import net.milalin.system.Authority;
import net.milalin.system.Client;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/**
 * 客户端授权信息处理类
 */
public class AccreditClientOp extends ObjectOp
{
    /**
     * 客户端授权信息处理对象构造函数
     * 
     * @param host
     *            系统主引导程序
     */
    public AccreditClientOp(Host host)
    {
        super(host);
    }

    /**
     * 客户端授权信息处理对象构造函数
     * 
     * @param tokenCode
     *            会话秘钥
     * @param clientIp
     *            系统访问IP
     * @param listener
     *            前台消息监听器
     */
    public AccreditClientOp(String tokenCode, String clientIp,
            MessageListener listener)
    {
        super(tokenCode, clientIp, listener);
    }

    /**
     * 客户端授权信息处理对象构造函数
     * 
     * @param tokenCode
     *            会话秘钥
     * @param clientIp
     *            系统访问IP
     * @param para
     *            扩展参数
     * @param listener
     *            前台消息监听器
     */
    public AccreditClientOp(String tokenCode, String clientIp,
            StringHash para, MessageListener listener)
    {
        super(tokenCode, clientIp, para, listener);
    }

    /**
     * Rights are granted only to a normal user, and the helper checks below rely on that, because
     * they dereference the user without a null test. For example, an auditor who is not the owner
     * gets only 1. An owner with a valid client and access authority gets 4|1|0x10 = 21.
     */
    protected int _getRight()
    {
        int right = 0;
        User user = getUser();
        if (user != null && user.isNormalUser(getHost())) {
            if (haveCreateRight()) {
                right |= 4;
            }
            if (haveListRight()) {
                right |= 1;
            }
            if (haveDeleteRight()) {
                right |= 0x10;
            }
        }
        return right;
    }

    /**
     * Creating requires all of the following: the caller is the owner; the client is normal and of
     * the auth or login category; and the authority is an access authority of the accredit
     * category that belongs to that same owner.
     */
    private boolean haveCreateRight()
    {
        User user = getUser();
        User owner = getOwner();
        if (owner == null || user.getId() != owner.getId()) {
            return false;
        }
        Client client = getClient();
        if (client == null || !client.isNormalClient()
                || !(client.isAuthCategory() || client.isLoginCategory())) {
            return false;
        }
        Authority authority = getAuthority();
        if (authority == null || !authority.isAccessAuthority()
                || authority.getUserId() != owner.getId()
                || !authority.isAccreditCategory()) {
            return false;
        }
        return true;
    }

    /**
     * Listing is allowed for the owner or for any user with the auditor role. Without a resolved
     * owner nobody may list.
     */
    private boolean haveListRight()
    {
        User user = getUser();
        User owner = getOwner();
        if (owner == null) {
            return false;
        }
        if (user.getId() == owner.getId()) {
            return true;
        }
        if (user.isAuditorRole()) {
            return true;
        }
        return false;
    }

    /**
     * Only the owner may delete, so an auditor who can list still cannot delete.
     */
    private boolean haveDeleteRight()
    {
        User user = getUser();
        User owner = getOwner();
        if (owner == null) {
            return false;
        }
        if (user.getId() == owner.getId()) {
            return true;
        }
        return false;
    }

    /**
     * On add, checkAddInfo may return null to reject the record, and the name is then skipped. On
     * add and on update alike, the name column is overwritten with the resolved authority's name
     * whenever an authority is found.
     */
    public StringHash checkInfo(StringHash originInfo, StringHash checkInfo,
            boolean isAdd)
    {
        if (isAdd) {
            checkInfo = checkAddInfo(originInfo, checkInfo);
        }
        Authority authority = getAuthority();
        if (authority != null && checkInfo != null) {
            checkInfo.put(AccreditClient.FIELD_NAME, authority.getName());
        }
        return checkInfo;
    }

    /**
     * Client, authority and user ids come from the resolved objects, not from the submitted
     * values. The user id is the authority's owner, not the caller. If the client or the authority
     * cannot be resolved, a message is shown and null rejects the add.
     */
    private StringHash checkAddInfo(StringHash originInfo,
            StringHash checkInfo)
    {
        if (originInfo == null || checkInfo == null) {
            return checkInfo;
        }
        Client client = getClient();
        if (client == null) {
            foregroundMessage(
                    getLocaleObjectString("message.error.clientIsInvalid"));
            return null;
        }
        Authority authority = getAuthority();
        if (authority == null) {
            foregroundMessage(
                    getLocaleObjectString("message.error.clientIsInvalid"));
            return null;
        }
        checkInfo.put(AccreditClient.FIELD_CLIENT, client.getId());
        checkInfo.put(AccreditClient.FIELD_AUTHORITY, authority.getId());
        checkInfo.put(AccreditClient.FIELD_USER, authority.getUserId());
        return checkInfo;
    }

    /**
     * Each filter is added only when its object resolves, so with no parameters and no current
     * record the condition is empty.
     */
    public Condition getObjectCondition(TObject tobject, StringHash para)
    {
        Condition condition = new Condition();
        Client client = getClient();
        if (client != null) {
            condition.add(AccreditClient.FIELD_CLIENT, client.getId());
        }
        Authority authority = getAuthority();
        if (authority != null) {
            condition.add(AccreditClient.FIELD_AUTHORITY, authority.getId());
        }
        User owner = getOwner();
        if (owner != null) {
            condition.add(AccreditClient.FIELD_USER, owner.getId());
        }
        return condition;
    }

    /**
     * A non-zero authority_type parameter switches the count to the joined Authority query so the
     * total matches what searchHostInfos returns.
     */
    protected int getHostTotalRecords(Host host, TObject tobject,
            Condition condition)
    {
        int total = 0;
        int type = getParameterType();
        if (type != 0) {
            total = getAuthorityTotalRecords(host, condition, type);
        }
        else {
            total = super.getHostTotalRecords(host, tobject, condition);
        }
        return total;
    }

    private int getAuthorityTotalRecords(Host host, Condition condition,
            int type)
    {
        if (host == null) {
            return 0;
        }
        // Index 0 is this object and index 1 is Authority; both must exist for the joined query to
        // run.
        TObject[] tobjects = new TObject[2];
        tobjects[0] = getObject();
        tobjects[1] = host.getObject("Authority");
        if (tobjects[0] == null || tobjects[1] == null) {
            return 0;
        }
        int total = 0;
        Condition cond = getAuthorityCondition(condition, type);
        if (cond != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("COUNT('")
                    .append(AccreditClient.FIELD_ID).append("') count");
            // Replaces the select list with a single aliased count column, which is read back
            // below as "count" from the first row.
            cond.setSelect(sb.toString());
            Object[] obs = host.search(tobjects, cond);
            if (obs != null && obs.length > 0 && obs[0] != null) {
                total = DataUtility.StringToInt(((StringHash) obs[0])
                        .get("count"));
            }
        }
        return total;
    }

    /**
     * Each row is rebuilt through getStructure, which runs CheckAccreditClient, and is then
     * replaced by its getInfo. As a result, the status column in the results is computed from the
     * current time. Null rows and rows that produce no structure are left as they are.
     */
    protected Object[] searchHostInfos(Host host, TObject tobject,
            Condition condition)
    {
        Object[] obs = null;
        int type = getParameterType();
        if (type != 0) {
            obs = searchAuthorityInfos(host, condition, type);
        }
        else {
            obs = super.searchHostInfos(host, tobject, condition);
        }
        if (obs != null && obs.length > 0) {
            for (int i = 0; i < obs.length; i++) {
                if (obs[i] == null) {
                    continue;
                }
                AccreditClient accreditClient = (AccreditClient)getStructure(
                        (StringHash)obs[i]);
                if (accreditClient != null) {
                    obs[i] = accreditClient.getInfo();
                }
            }
        }
        return obs;
    }

    private Object[] searchAuthorityInfos(Host host, Condition condition,
            int type)
    {
        if (host == null) {
            return null;
        }
        TObject[] tobjects = new TObject[2];
        tobjects[0] = getObject();
        tobjects[1] = host.getObject("Authority");
        if (tobjects[0] == null || tobjects[1] == null) {
            return null;
        }
        Object[] obs = null;
        Condition cond = getAuthorityCondition(condition, type);
        if (cond != null) {
            // When the condition already carries a select list it is kept. Otherwise one is built
            // from this object's real properties.
            String select = cond.getSelect();
            if (select == null || select.isEmpty()) {
                Property[] properties = tobjects[0].getRealProperties();
                if (properties != null && properties.length > 0) {
                    StringBuilder sb = new StringBuilder();
                    boolean delim = false;
                    for (Property property : properties) {
                        if (property == null) {
                            continue;
                        }
                        String name = property.getName();
                        if (name == null || name.isEmpty()) {
                            continue;
                        }
                        if (delim) {
                            sb.append(",");
                        }
                        else {
                            delim = true;
                        }
                        // 非授权字段加表名前缀
                        if (!name.startsWith("accredit_")) {
                            sb.append(AccreditClient.TABLE)
                                    .append(".");
                        }
                        sb.append(name);
                    }
                    cond.setSelect(sb.toString());
                }
            }
            obs = host.search(tobjects, cond);
        }
        return obs;
    }

    /**
     * Works on getCopy of the passed condition when there is one, otherwise on a new Condition. It
     * adds the authority_type filter and the join command accredit_client_authority=authority_id.
     */
    private Condition getAuthorityCondition(Condition condition, int type)
    {
        Condition cond = null;
        if (condition != null) {
            cond = condition.getCopy();
        }
        else {
            cond = new Condition();
        }
        if (type != 0) {
            cond.add("authority_type", type);
        }
        cond.addCommand(new StringBuilder()
                .append(AccreditClient.FIELD_AUTHORITY).append("=")
                .append("authority_id").toString());
        return cond;
    }

    /**
     * Only the status property gets its own SQL; every other property, including one with no name
     * or a null property, uses the parent's quick search.
     */
    protected String getQuickSearchCondition(Property property, String value)
    {
        String sql = null;
        if (property != null) {
            String fieldName = property.getName();
            if (fieldName == null || fieldName.isEmpty()) {
                sql = super.getQuickSearchCondition(property, value);
            }
            else {
                if (fieldName.equals(AccreditClient.FIELD_STATUS)) {
                    sql = getStatusQuickSearchCondition(property, value);
                }
                else {
                    sql = super.getQuickSearchCondition(property, value);
                }
            }
        }
        else {
            sql = super.getQuickSearchCondition(property, value);
        }
        return sql;
    }

    /**
     * The typed value is matched against each enum's localized display text, and that enum's value
     * picks the SQL, with the current time inlined. For example, valid at now 5000 gives
     * (accredit_client_start<=0 AND 5000<accredit_client_end) OR (5000>accredit_client_start AND
     * (accredit_client_end<=0 OR 5000<accredit_client_end)). Null is returned when no display text
     * matches, or when the matching value is neither STATUS_VALID nor STATUS_INVALID.
     */
    private String getStatusQuickSearchCondition(Property property, String value)
    {
        EnumValue[] enumValues = property.getEnums();
        if (enumValues == null || enumValues.length <= 0) {
            return null;
        }
        for (EnumValue ev : enumValues) {
            if (ev == null) {
                continue;
            }
            int val = DataUtility.StringToInt(ev.getValue());
            String display = ev.getDisplayValue(getLocaleManager());
            if (display != null && display.equals(value)) {
                if (val == AccreditClient.STATUS_VALID) {
                    long now = getHost().currentTimeMillis();
                    StringBuilder sql = new StringBuilder();
                    sql.append("(");
                    sql.append(AccreditClient.FIELD_START)
                            .append("<=0")
                            .append(" AND ").append(now)
                            .append("<").append(AccreditClient.FIELD_END);
                    sql.append(")");
                    sql.append(" OR ");
                    sql.append("(");
                    sql.append(now).append(">")
                            .append(AccreditClient.FIELD_START)
                            .append(" AND ").append("(")
                            .append(AccreditClient.FIELD_END)
                            .append("<=0")
                            .append(" OR ").append(now)
                            .append("<").append(AccreditClient.FIELD_END)
                            .append(")");
                    sql.append(")");
                    return sql.toString();
                }
                else if (val == AccreditClient.STATUS_INVALID) {
                    // Invalid means the start is still in the future, or an end is set and has
                    // already passed.
                    long now = getHost().currentTimeMillis();
                    StringBuilder sql = new StringBuilder();
                    sql.append("(");
                    sql.append(now).append("<")
                            .append(AccreditClient.FIELD_START);
                    sql.append(")");
                    sql.append(" OR ");
                    sql.append("(");
                    sql.append(AccreditClient.FIELD_END).append(">0")
                            .append(" AND ").append(now)
                            .append(">")
                            .append(AccreditClient.FIELD_END);
                    sql.append(")");
                    return sql.toString();
                }
            }
        }
        return null;
    }

    public StringHash getObjectInfo()
    {
        // The current record is converted once and cached in objectInfo, so its status is computed
        // from the time of the first call.
        if (this.objectInfo == null) {
            AccreditClient accreditClient = (AccreditClient)getStructure(super.getObjectInfo());
            if (accreditClient != null) {
                this.objectInfo = accreditClient.getInfo();
            }
        }
        return this.objectInfo;
    }

    @Override
    public ObjectStructure getStructure(StringHash info)
    {
        // Every structure this operation produces goes through CheckAccreditClient, so its status
        // is always freshly derived from the host time.
        if (info != null) {
            return AccreditClient.CheckAccreditClient(getHost(),
                    new AccreditClient(info));
        }
        else {
            return null;
        }
    }

    public String getObjectName()
    {
        return AccreditClient.OBJECT;
    }

    /**
     * Cached client. Once set, it is never re-resolved during this operation; a null result is
     * looked up again on each call.
     */
    private Client client;

    private Client getClient()
    {
        if (this.client == null) {
            long clientId = DataUtility
                    .StringToLong(getParameterValue("client_id"));
            // A client_id parameter takes precedence over the client of the current record.
            if (clientId != 0) {
                this.client = Client.GetClient(getHost(), clientId);
            }
            else {
                AccreditClient accreditClient = (AccreditClient)getStructure(getObjectInfo());
                if (accreditClient != null) {
                    this.client = accreditClient.getClient(getHost());
                }
            }
        }
        return this.client;
    }

    private User owner;

    private User getOwner()
    {
        // The owner is resolved in order: the user_id parameter, then the user of the current
        // record's authority, then the caller when the my parameter is true. If all of these fail,
        // it stays null.
        if (this.owner == null) {
            long ownerId = DataUtility
                    .StringToLong(getParameterValue("user_id"));
            if (ownerId != 0) {
                this.owner = User.GetUser(getHost(), ownerId);
            }
            else {
                AccreditClient accreditClient = (AccreditClient)getStructure(getObjectInfo());
                if (accreditClient != null) {
                    Authority authority = accreditClient.getAuthority(getHost());
                    if (authority != null) {
                        this.owner = authority.getUser(getHost());
                    }
                }
                if (this.owner == null) {
                    if (DataUtility
                            .StringToBoolean(getParameterValue("my"))) {
                        this.owner = getUser();
                    }
                }
            }
        }
        return this.owner;
    }

    private Authority authority;

    private Authority getAuthority()
    {
        if (this.authority == null) {
            // An authority_id parameter takes precedence over the authority of the current record.
            long authorityId = DataUtility.StringToLong(getParameterValue("authority_id"));
            if (authorityId != 0) {
                this.authority = Authority.GetAuthority(getHost(), authorityId);
            }
            else {
                AccreditClient accreditClient = (AccreditClient)getStructure(getObjectInfo());
                if (accreditClient != null) {
                    this.authority = accreditClient.getAuthority(getHost());
                }
            }
        }
        return this.authority;
    }

    private int getParameterType()
    {
        // A missing or zero authority_type gives 0, which selects the parent's unjoined search and
        // count.
        return DataUtility.StringToInt(getParameterValue("authority_type"));
    }
}
