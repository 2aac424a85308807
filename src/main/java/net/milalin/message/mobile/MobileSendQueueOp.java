/*
 * Stores and manages text messages queued for sending to mobile phones. It works out access
 * rights, fills default values for a new record, checks and prepares records before saving, builds
 * list and quick-search conditions, and adds extra detail to read views. The send object, send id,
 * sender id and the caller's mobile account are read on first use, mostly from request parameters,
 * and kept in fields; _getRight, getInitInfo and getObjectCondition all depend on these lazy
 * getters. getReceivers turns a receiver object name and a list of ids separated by ';' into
 * "name=phone;" pairs. getFields replaces the stored list of per-phone status codes with one
 * summary label, and for the read command it adds five fields for each phone.
 */
package net.milalin.message.mobile;

import net.milalin.database.Condition;
import net.milalin.object.Command;
import net.milalin.object.EnumValue;
import net.milalin.object.ObjectOp;
import net.milalin.object.ObjectStructure;
import net.milalin.object.Property;
import net.milalin.object.TObject;
import net.milalin.object.Unit;
import net.milalin.remoting.Field;
import net.milalin.system.Authority;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/**
 * The cached fields below are filled by their getters on first use and are not cleared by those
 * getters, so later calls reuse the first value unless a setter replaces it.
 */
public class MobileSendQueueOp extends ObjectOp
{
    public static final String COMMAND_SEND = "send";

    /**
     * Boolean flag in the checked info: true means a scheduled send at queue_ontime, which
     * checkInfo requires to be in the future; false means send now, and the time is set to the
     * current time.
     */
    public static final String FIELD_REGULAR = "queue_regular";
    /**
     * Property names used for the per-phone fields that plusVirtureFields adds to read views. Each
     * is filled from a copy of the record info.
     */
    public static final String FIELD_VIRTURE_PHONE = "queue_virture_phone";
    public static final String FIELD_VIRTURE_RECEIVER = "queue_virture_receiver";
    public static final String FIELD_VIRTURE_TIME = "queue_virture_time";
    public static final String FIELD_VIRTURE_STATUS = "queue_virture_status";
    public static final String FIELD_VIRTURE_SENDCODE = "queue_virture_sendcode";

    /**
     * Request parameter keys read by getSendObject, getSendId and getReceivers.
     */
    public static final String KEY_SEND_OBJECT = "send-object";
    public static final String KEY_SEND_ID = "send-id";
    public static final String KEY_RECEIVER_OBJECT = "receiver-object";
    public static final String KEY_RECEIVER_IDS = "receiver-ids";

    /**
     * Lazy caches: an empty send object, or a send or sender id that is not positive, makes its
     * getter read the parameters again.
     */
    private String sendObject;
    private long sendId;
    private long senderId;
    /**
     * Set by getMobileAccount. It stays null for anonymous users and users who are not normal, so
     * for them the lookup repeats on each call.
     */
    private MobileAccount account;

    public MobileSendQueueOp(Host host)
    {
        super(host);
    }

    public MobileSendQueueOp(String tokenCode, String clientIp,
            StringHash parameters, MessageListener listener)
    {
        super(tokenCode, clientIp, parameters, listener);
    }

    /**
     * Bit 1 goes to any normal user. Bit 4 is added only when that user has a valid mobile account
     * and the send object is User with an id equal to the user's own. Since getSendId falls back
     * to the user's id, a normal user with id 7 and a valid account who passes send-object=User
     * and no send-id gets 1|4=5. Without an account the result is 1, and an anonymous user gets 0.
     */
    protected int _getRight()
    {
        int right = 0;
        User user = getUser();
        if (user != null && user.isNormalUser(getHost()))
        {
            MobileAccount account = getMobileAccount();
            if (account != null && account.isValid())
            {
                String sendObject = getSendObject();
                long sendId = getSendId();
                if (sendObject != null && sendObject.equals("User")
                        && sendId == user.getId())
                {
                    right |= 4;
                }
            }
            right |= 1;
        }
        return right;
    }

    /**
     * Adds defaults on top of the parent's init info. Sender and queue name are filled only for a
     * normal user, and queue_account only when that user's account is valid; checkInfo later reads
     * queue_account from the original info.
     */
    public StringHash getInitInfo()
    {
        StringHash initInfo = super.getInitInfo();
        if (initInfo != null)
        {
            initInfo.put("queue_object", getSendObject());
            initInfo.put("queue_objectid", getSendId());

            User user = getUser();
            if (user != null && user.isNormalUser(getHost()))
            {
                initInfo.put("queue_name",
                        getLocaleObjectString("message.sendmessage"));
                initInfo.put("queue_sender", user.getId());

                MobileAccount account = getMobileAccount();
                if (account != null && account.isValid())
                {
                    initInfo.put("queue_account", account.getId());
                }
            }
        }
        return initInfo;
    }

    /**
     * 接收者格式：
     * [用户姓名]＝[电话号码];[用户姓名]＝[电话号码];......
     * 
     * @return 格式化的接收者字符串
     */
    public String getReceivers()
    {
        // An unknown receiver object name is reported to the user and gives null.
        String targetObject = getParameterValue(KEY_RECEIVER_OBJECT);
        TObject tobject = getHost().getObject(targetObject);
        if (tobject == null)
        {
            StringBuilder error = new StringBuilder();
            error.append(targetObject).append(":");
            error.append(getLocaleObjectString("message.error.objectNotFound"));
            foregroundMessage(error.toString());
            return null;
        }
        // Receiver ids are split on ';'. A missing or empty list is reported as having no
        // receivers.
        String[] receiverIds = DataUtility.StringToArray(
                getParameterValue(KEY_RECEIVER_IDS), ";");
        if (receiverIds == null || receiverIds.length <= 0)
        {
            foregroundMessage(getLocaleObjectString("message.error.noReceivers"));
            return null;
        }

        String receivers = null;
        // Only the User object is handled. Any other object leaves receivers null and ends in the
        // no-receivers message, as does an empty result from getUserReceivers.
        if (TObject.match(targetObject, "User"))
        {
            receivers = getUserReceivers(tobject, receiverIds);
        }
        if (receivers != null && !receivers.isEmpty())
        {
            return receivers;
        }
        foregroundMessage(getLocaleObjectString("message.error.noReceivers"));
        return null;
    }

    /**
     * Looks up names and mobile numbers for the given user ids and returns them as "name=phone;"
     * pairs. Returns null when no id is numeric, for example ids {"", "x"}.
     */
    private String getUserReceivers(TObject tobject, String[] ids)
    {
        boolean or = false;
        StringBuilder sql = new StringBuilder();
        for (int i = 0; i < ids.length; i++)
        {
            // 只接受数字编号，避免拼入SQL的内容被注入
            if (ids[i] == null || ids[i].isEmpty()
                    || !DataUtility.IsNumber(ids[i]))
            {
                continue;
            }

            // The first kept id starts the condition and each later one is joined with OR, so ids
            // {"3","x","5"} give user_id='3' OR user_id='5'.
            if (or)
            {
                sql.append(" OR ");
            }
            else
            {
                or = true;
            }
            sql.append("user_id").append("='")
                    .append(ids[i]).append("'");
        }

        if (sql.length() <= 0)
        {
            return null;
        }

        StringBuilder receivers = new StringBuilder();
        Condition condition = new Condition();
        condition.addCommand(sql.toString());
        // The page size of 20 is also the test that ends the paging loop below.
        condition.setCount(20);

        StringBuilder select = new StringBuilder();
        select.append("user_name,user_id");
        condition.setSelect(select.toString());

        int skip = 0;
        Object[] obs = null;
        // Fetches pages until one comes back shorter than the page size. For example, 45 matches
        // are read as 20, 20 and 5; 40 matches need a third search that returns nothing.
        do
        {
            condition.setSkip(skip);
            obs = getHost().search(tobject, condition);
            if (obs != null && obs.length > 0)
            {
                int length = obs.length;
                for (int i = 0; i < length; i++)
                {
                    if (obs[i] != null)
                    {
                        User user = User.GetUser(getHost(),
                                (StringHash) obs[i]);
                        String name = user.getName();
                        // the user's active mobile authority (type 1)
                        Authority authority = Authority.getIdentityAuthority(getHost(), 1, user);
                        String mobile = authority != null ? authority.getTokenCode() : null;
                        // Users without a name are left out. A named user without a mobile
                        // authority still appears, with an empty phone, as "name=;".
                        if (name != null && !name.isEmpty())
                        {
                            receivers.append(name).append("=");
                            if (mobile == null)
                            {
                                mobile = "";
                            }
                            receivers.append(mobile).append(";");
                        }
                    }
                }
                // The skip advances by the number of rows returned, null rows included, so the
                // next page starts after this one.
                skip += length;
            }
        } while (obs != null && obs.length == condition.getCount());
        return receivers.toString();
    }

    /**
     * On add, checks run in order and the first failure shows a message and returns null to stop
     * the save. The message prefix and length step runs on both add and edit, before the parent's
     * check.
     */
    protected StringHash checkInfo(StringHash originInfo, StringHash checkInfo,
            boolean isAdd)
    {
        if (isAdd)
        {
            // The send object name must resolve to a known object, otherwise the add is refused
            // with the name in the error.
            String sendObjectName = getInfoValue(
                    "queue_object", checkInfo, originInfo);
            TObject sendObject = getHost().getObject(sendObjectName);
            if (sendObject == null)
            {
                StringBuilder error = new StringBuilder();
                error.append(getLocaleObjectString("message.error.invalidSendObject"));
                error.append(":").append(sendObjectName).append("!");
                foregroundMessage(error.toString());
                return null;
            }

            // 正常发送允许时间早于当前时间；常规发送时检查时间
            boolean regular = DataUtility.StringToBoolean(checkInfo
                    .get(MobileSendQueueOp.FIELD_REGULAR));
            if (regular)
            {
                long sendTime = DataUtility.StringToLong(checkInfo
                        .get("queue_ontime"));
                // A scheduled time equal to or earlier than the host's current time is refused.
                if (sendTime <= getHost().currentTimeMillis())
                {
                    foregroundMessage(getLocaleObjectString("message.error.exceedTime"));
                    return null;
                }
            }
            else
            // 正常发送时设置发送时间=当前时间
            {
                checkInfo.put("queue_ontime",
                        getHost().currentTimeMillis());
            }

            // 检查是否有足够的短信配额
            long accountId = DataUtility.StringToLong(originInfo
                    .get("queue_account"));
            // A missing or invalid account, or a zero allowance, stops the add. See
            // checkMobileAccount for which of these show a message.
            if (!checkMobileAccount(accountId))
            {
                return null;
            }

            // 检查接收者电话号码
            String[] phones = DataUtility.StringToArray(
                    checkInfo.get("queue_phone"), ";");
            if (phones == null || phones.length <= 0)
            {
                foregroundMessage(getLocaleObjectString("message.error.noPhone"));
                return null;
            }

            String[] recvs = DataUtility.StringToArray(
                    checkInfo.get("queue_receiver"),
                    ";");
            // Receiver names must pair one to one with phones, because an invalid phone is
            // reported using the receiver at the same index.
            if (recvs == null || recvs.length != phones.length)
            {
                foregroundMessage(getLocaleObjectString("message.error.countNotEqual"));
                return null;
            }

            StringBuilder msg = new StringBuilder();
            boolean flag = false;
            // Collects the receivers of all non-numeric phones into one list separated by commas.
            // For example, phones "123;x1;4y" with receivers "A;B;C" give an invalid-phone message
            // ending in ":B, C".
            for (int i = 0; i < phones.length; i++)
            {
                if (phones[i] == null || !DataUtility.IsNumber(phones[i]))
                {
                    if (flag)
                    {
                        msg.append(", ");
                    }
                    else
                    {
                        flag = true;
                    }
                    msg.append(recvs[i]);
                }
            }

            if (msg.length() > 0)
            {
                StringBuilder error = new StringBuilder();
                error.append(getLocaleObjectString("message.error.invalidPhone"));
                error.append(":");
                error.append(msg);
                foregroundMessage(error.toString());
                return null;
            }

            // 设置每个号码的初始发送状态
            StringBuilder status = new StringBuilder();
            // One initial status of 10 for each phone, in phone order, so three phones give
            // "10;10;10". getStatusField later folds this list into one summary value.
            for (int i = 0; i < phones.length; i++)
            {
                if (i > 0)
                {
                    status.append(";");
                }
                status.append(10);
            }
            checkInfo.put("queue_status", status.toString());
        }

        // 设定信息
        int length = 0;
        String message = checkInfo.get("queue_message");
        if (message != null && !message.isEmpty())
        {
            String header = null;
            User user = getUser();
            if (user != null)
            {
                header = user.getName();
            }
            else
            {
                header = getLocaleObjectString("message.user.anonymous");
            }
            // The header is added only when the message does not already start with it, so saving
            // an edited record again does not stack prefixes. With header H and message "hi", the
            // stored message is "H:hi".
            if (!message.startsWith(header))
            {
                message = new StringBuilder(header).append(":")
                        .append(message).toString();
                checkInfo.put("queue_message", message);
            }

            // The stored length includes the header prefix, so "H:hi" gives 4.
            length = message.length();
            checkInfo.put("queue_length", length);
        }

        return super.checkInfo(originInfo, checkInfo, isAdd);
    }

    // 检查短信账户的余量
    private boolean checkMobileAccount(long accountId)
    {
        boolean flag = false;
        MobileAccount account = MobileAccount.GetMobileAccount(getHost(), accountId);
        if (account != null && account.isValid())
        {
            // 检查短信余额情况
            int count = account.getAllowCount(getHost());
            if (count != 0)
            {
                flag = true;
            }
        }
        else
        {
            String error = getLocaleObjectString("MobileAccount", "message.error.noInvalidAccount");
            foregroundMessage(error);
        }
        return flag;
    }

    /**
     * Narrows list searches: by send object and, when positive, send id. For a normal user, the
     * "my" view limits rows to that user as sender. Outside that view, auditors see every sender,
     * or only the one given by the user_id parameter, and other normal users see only their own
     * rows. Anyone else gets a queue_id=0 filter.
     */
    public Condition getObjectCondition(TObject tobject, StringHash para)
    {
        Condition condition = new Condition();
        if (condition != null)
        {
            // 从界面上取得引用对象
            String sendObject = getSendObject();
            if (sendObject != null && !sendObject.isEmpty())
            {
                condition.add("queue_object", sendObject);

                long sendId = getSendId();
                if (sendId > 0)
                {
                    condition.add("queue_objectid", sendId);
                }
            }

            User user = getUser();
            if (user != null && user.isNormalUser(getHost()))
            {
                if (isMy())
                {
                    condition.add("queue_sender", user.getId());
                }
                else
                {
                    if (user.isAuditorRole())
                    {
                        if (getSenderId() != 0)
                        {
                            condition.add("queue_sender", getSenderId());
                        }
                    }
                    else
                    {
                        condition.add("queue_sender", user.getId());
                    }
                }
            }
            else
            {
                condition.add("queue_id", 0L);
            }
        }
        return condition;
    }

    /**
     * Matches the text anywhere in phone, receiver or message with three LIKE clauses joined by
     * OR. Null, empty or the literal "null" gives an empty condition. The text goes through
     * Condition.GetLikeValue before it is quoted into the clauses.
     */
    public Condition getQuickSearchCondition(String quickSearch)
    {
        Condition condition = new Condition();
        if (quickSearch != null && !quickSearch.isEmpty()
                && !quickSearch.equals("null"))
        {
            StringBuilder sql = new StringBuilder();
            quickSearch = Condition.GetLikeValue(quickSearch, getHost());

            sql.append("queue_phone").append(" LIKE ")
                    .append('\'').append("%")
                    .append(quickSearch).append("%")
                    .append('\'');
            sql.append(" OR ");
            sql.append("queue_receiver").append(" LIKE ")
                    .append('\'').append("%")
                    .append(quickSearch).append("%")
                    .append('\'');
            sql.append(" OR ");
            sql.append("queue_message").append(" LIKE ")
                    .append('\'').append("%")
                    .append(quickSearch).append("%")
                    .append('\'');

            condition.addCommand(sql.toString());
        }
        return condition;
    }

    /**
     * Every queue_status field gets a summary display. Only the read command gets the extra
     * per-phone fields, appended after the status is replaced.
     */
    public Field[] getFields(TObject tobject, StringHash info, Unit[] items,
            boolean detail)
    {
        Field[] fields = super.getFields(tobject, info, items, detail);
        if (fields != null && fields.length > 0)
        {
            for (int i = 0; i < fields.length; i++)
            {
                if (fields[i] != null && fields[i].getName() != null
                        && fields[i].getName()
                                .equals("queue_status"))
                {
                    fields[i] = getStatusField(tobject, fields[i]);
                }
            }

            Command command = getCommand();
            if (command != null && command.getName() != null
                    && command.getName().equals("read"))
            {
                fields = plusVirtureFields(tobject, info, fields);
            }
            return fields;
        }
        return fields;
    }

    // 根据各号码的发送状态汇总出整体状态的显示值
    private Field getStatusField(TObject tobject, Field field)
    {
        if (tobject != null && field != null)
        {
            Property property = tobject
                    .getProperty("queue_status");
            if (property == null)
            {
                return field;
            }

            int status = 20;
            String[] values = DataUtility.StringToArray(field.getValue(),
                    ";");
            if (values != null && values.length > 0)
            {
                for (String st : values)
                {
                    int s = DataUtility.StringToInt(st);
                    if (s == 10)
                    {
                        if (status == 20)
                        {
                            status = 10;
                        }
                    }
                    else if (s == 11)
                    {
                        if (status != 99)
                        {
                            status = 11;
                        }
                    }
                    else if (s == 99)
                    {
                        status = 99;
                        break;
                    }
                }
            }

            // Shows the enum label whose value equals the summary code. If no enum matches, or the
            // property has none, the field is returned unchanged.
            EnumValue[] enumValues = property.getEnums();
            if (enumValues != null && enumValues.length > 0)
            {
                for (EnumValue ev : enumValues)
                {
                    if (ev != null
                            && status == DataUtility.StringToInt(ev.getValue()))
                    {
                        field.setShow(ev.getDisplayValue(getLocaleManager()));
                        return field;
                    }
                }
                return field;
            }
            return field;
        }
        return field;
    }

    // 增加消息发送的具体状态
    private Field[] plusVirtureFields(TObject tobject, StringHash info,
            Field[] fields)
    {
        Field[] newFields = null;
        MobileSendQueue queue = new MobileSendQueue(info);
        String[] phones = queue.getMatchPhones();
        if (phones != null && phones.length > 0)
        {
            int length = fields.length;
            int len = phones.length;
            newFields = new Field[length + len * 5];

            for (int i = 0; i < length; i++)
            {
                newFields[i] = fields[i];
            }

            // The receiver, time, status and send-code arrays are read at the same index i as the
            // phone array.
            String[] recv = queue.getMatchReceivers();
            long[] time = queue.getMatchTime();
            int[] status = queue.getMatchStatus();
            int[] sendcode = queue.getMatchSendCode();

            for (int i = 0; i < len; i++)
            {
                // The virtual values are put into vInfo rather than into info, and each one is
                // formatted through its own virtual property.
                StringHash vInfo = info.getCopy();
                vInfo.put(FIELD_VIRTURE_PHONE, phones[i]);
                vInfo.put(FIELD_VIRTURE_RECEIVER, recv[i]);
                vInfo.put(FIELD_VIRTURE_TIME, time[i]);
                vInfo.put(FIELD_VIRTURE_STATUS, status[i]);
                vInfo.put(FIELD_VIRTURE_SENDCODE, sendcode[i]);

                Property vPhone = tobject.getProperty(FIELD_VIRTURE_PHONE);
                newFields[length + (i * 5)] = getFormat().getRead(tobject,
                        vPhone, vInfo, false);

                Property vRecv = tobject.getProperty(FIELD_VIRTURE_RECEIVER);
                newFields[length + (i * 5 + 1)] = getFormat().getRead(tobject,
                        vRecv, vInfo, false);

                Property vTime = tobject.getProperty(FIELD_VIRTURE_TIME);
                newFields[length + (i * 5 + 2)] = getFormat().getRead(tobject,
                        vTime, vInfo, false);

                Property vStatus = tobject.getProperty(FIELD_VIRTURE_STATUS);
                newFields[length + (i * 5 + 3)] = getFormat().getRead(tobject,
                        vStatus, vInfo, false);

                Property vSendcode = tobject
                        .getProperty(FIELD_VIRTURE_SENDCODE);
                newFields[length + (i * 5 + 4)] = getFormat().getRead(tobject,
                        vSendcode, vInfo, false);
            }
        }
        else
        {
            newFields = fields;
        }

        return newFields;
    }

    /**
     * Wraps the record info in a MobileSendQueue, or returns null when there is no info.
     */
    public ObjectStructure getStructure(StringHash info)
    {
        if (info != null)
        {
            return new MobileSendQueue(info);
        }
        return null;
    }

    /**
     * The account may be invalid, so callers check isValid before using it.
     */
    public MobileAccount getMobileAccount()
    {
        if (account == null)
        {
            User user = getUser();
            if (user != null && user.isNormalUser(getHost()))
            {
                account = MobileAccount.GetUserMobileAccount(getHost(),
                        user.getId());
            }
        }
        return account;
    }

    public String getObjectName()
    {
        return "MobileSendQueue";
    }

    public void setSendObject(String sendObject)
    {
        this.sendObject = sendObject;
    }

    /**
     * Falls back to the send-object parameter while no send object is set or it is empty.
     */
    public String getSendObject()
    {
        if (sendObject == null || sendObject.isEmpty())
        {
            sendObject = getParameterValue(KEY_SEND_OBJECT);
        }
        return sendObject;
    }

    public void setSendId(long sendId)
    {
        this.sendId = sendId;
    }

    /**
     * Resolution order: the set value if positive; else the send-id parameter; else, when the send
     * object is User, the current user's id. Otherwise the parsed parameter value is kept.
     */
    public long getSendId()
    {
        if (sendId <= 0)
        {
            sendId = DataUtility.StringToLong(getParameterValue(KEY_SEND_ID));
            if (sendId <= 0)
            {
                String sendObject = getSendObject();
                if (sendObject != null && sendObject.equals("User"))
                {
                    User user = getUser();
                    if (user != null)
                    {
                        sendId = user.getId();
                    }
                }
            }
        }
        return sendId;
    }

    /**
     * Read from the user_id parameter. getObjectCondition uses it so an auditor can filter by one
     * sender; 0 means no filter.
     */
    public long getSenderId()
    {
        if (senderId <= 0)
        {
            senderId = DataUtility.StringToLong(getParameterValue("user_id"));
        }
        return senderId;
    }
}
