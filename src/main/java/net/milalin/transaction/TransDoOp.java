/*
 * Performs the write-side operations for reply records over a Host connection. A new reply passes
 * through addInfo: its type must be one that getChoiceType allows for this user and transaction.
 * The HTML content is cut into a plain-text summary before saving. Afterwards the stored record is
 * reloaded to close a finished transaction, upload the content as a blob file and email the
 * transaction owner. addHostInfo recounts the replies on the owning transaction. On edits,
 * checkInfo rewrites a requested correction type, and setHostInfo then removes the correction bit
 * from the transaction's other corrected answers. getField narrows the selectable types and
 * statuses shown to the user.
 */
package net.milalin.transaction;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.milalin.database.Condition;
import net.milalin.http.HttpUtility;
import net.milalin.object.EnumValue;
import net.milalin.object.ObjectOp;
import net.milalin.object.ObjectStructure;
import net.milalin.object.Property;
import net.milalin.object.TObject;
import net.milalin.object.Unit;
import net.milalin.remoting.Field;
import net.milalin.system.AuthorityOp;
import net.milalin.system.Host;
import net.milalin.system.LocaleManager;
import net.milalin.system.MessageListener;
import net.milalin.system.Right;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/**
 * 问求知记录对象操作
 * 
 */
public class TransDoOp extends ObjectOp {

    /**
     * 使用服务器访问对象的初始化函数。
     * 
     * @param host 已经连接上远程服务器的服务器访问对象
     */
    public TransDoOp(Host host) {
        super(host);
    }

    /**
     * 使用授权代码作为登录对象的初始化函数。
     * 
     * @param tokenCode String 授权代码
     * @param clientIp String 操作者的IP
     * @param listener MessageListener 消息监听者
     */
    public TransDoOp(String tokenCode, String clientIp, MessageListener listener) {
        super(tokenCode, clientIp, listener);
    }

    /**
     * 使用授权代码作为登录对象的初始化函数。
     * 
     * @param tokenCode String 授权代码
     * @param clientIp String 操作者的IP
     * @param parameters StringHash
     * @param listener MessageListener 消息监听者
     */
    public TransDoOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {
        super(tokenCode, clientIp, parameters, listener);
    }

    /**
     * 根据操作员返回事项回复权限。 (non-Javadoc)
     * 
     * @see ObjectOp#_getRight()
     */
    @Override
    protected int _getRight() {
        // No user, or a user who is not a normal user, gets 0. Every normal user gets the fixed
        // mask 0x045.
        int right = 0x000;
        User user = getUser();
        if (user == null || !user.isNormalUser(getHost())) {
            return right;
        }
        // 职员能够看到回复
        right = 0x045;
        return right;
    }

    /**
     * @see ObjectOp#getObjectName()
     */
    @Override
    public String getObjectName() {
        return TransDo.OBJECT;
    }

    /**
     * @see ObjectOp#getStructure(StringHash)
     */
    @Override
    public ObjectStructure getStructure(StringHash info) {
        // Returns null for null info, as getTransDo does.
        return getTransDo(info);
    }

    /** 根据对象的信息生成一个对象结构 */
    private TransDo getTransDo(StringHash info) {
        if (info != null) {
            return new TransDo(info);
        }
        return null;
    }

    /**
     * 获取可以选择的回复类型。
     * 
     * @param transactionId 预选择的事项ID
     * @return 可以被选择的回复类型
     */
    private List<EnumValue> getChoiceType(long transactionId) {
        // 获取可以回复的类型
        List<EnumValue> types = new ArrayList<EnumValue>();
        // Returns an empty list when the type property, user or host is missing, the host is not
        // alive, or the transaction cannot be loaded. Only values defined as enums on the type
        // property are candidates, and CORRECT is never offered. The owner branch is tested first,
        // so an owner who is also an auditor still gets only values below 32 (FINISH, EMEND,
        // AUGMENT). Other auditors get every value of 32 or more. Remaining users who can read the
        // transaction get values from 32 up to 127, that is ANSWER and REQUEST.
        Property property = this.getObject().getProperty(TransDo.FIELD_TYPE);
        User user = getUser();
        Host host = getHost();
        if (property == null || user == null || host == null || !host.isAlive()) {
            return types;
        } else {
            // 所有回复类型
            EnumValue[] evs = property.getEnums();
            // 先获取问事项，如果不能读取问事项，也不能回应的
            Transaction transaction = Transaction.GetTransaction(host, transactionId);
            if (transaction == null) {
                return types;
            }
            for (int i = 0; i < evs.length; i++) {
                EnumValue ev = evs[i];
                // Enum values must be numeric strings, since Integer.parseInt throws
                // NumberFormatException otherwise.
                int v = Integer.parseInt(ev.getValue());
                // 修改类型不能转换
                if (v == TransDo.TYPE_CORRECT) {
                    continue;
                }
                if (transaction.getOwnerId() == user.getId()) {
                    // 拥有者只能使用回答以下的类型
                    if (v < TransDo.TYPE_ANSWER) {
                        types.add(ev);
                    }
                } else if (user.isNormalUser(getHost()) && user.isAuditorRole()) {
                    // 所有的审计者都能够发表的内容
                    if (v >= TransDo.TYPE_ANSWER) {
                        types.add(ev);
                    }
                } else if (Right.IsCanRead(transaction.getRight(host))) {
                    // 如果可以读取事项的，添加回答与请求类型
                    if (v >= TransDo.TYPE_ANSWER && v < TransDo.TYPE_TRANSFER) {
                        types.add(ev);
                    }
                }
            }
            return types;
        }
    }

    /**
     * 增加新的回复。 (non-Javadoc)
     * 
     * @see ObjectOp#addInfo(StringHash)
     */
    @Override
    public long addInfo(StringHash info) {
        // Returns 0 without saving when the requested type is not in the allowed list. The info
        // must be non-null, because it is read before any check.
        long id = 0;
        // 权限判断：回复类型必须在可选择的类型中
        boolean isRight = false;
        // Compared as an int, so "32" and "032" both match the enum value 32.
        int transDotype = DataUtility.StringToInt(info.get(TransDo.FIELD_TYPE));
        // 获取能够增添的回复类型
        List<EnumValue> types = this.getChoiceType(DataUtility.StringToLong(info.get(TransDo.FIELD_TRANSACTION)));
        for (EnumValue ev : types) {
            int type = Integer.parseInt(ev.getValue());
            if (transDotype == type) {
                isRight = true;
                break;
            }
        }
        // 有能力处理的回复记录
        if (isRight) {
            // 获取详细信息
            String content = this.getContentAndCutSummaryInInfo(info);
            // 提交服务器保存
            id = super.addInfo(info);
            // 保存详细到文件,并设定事项状态.
            if (id != 0) {
                // Reloads the saved record so the follow-up steps use the stored id and
                // transaction id. If the reload fails, the id is still returned but no follow-up
                // step runs.
                TransDo transDo = TransDo.GetTransDo(getHost(), id);
                if (transDo != null) {
                    // 设置判断是否应该增加状态
                    this.setTransactionFinish(transDo);
                    // 把回复内容转化为文件保存
                    this.addBlobContent(transDo, content);
                    // 发送信息给拥有者的E-mail
                    if (transDo.getType() >= TransDo.TYPE_ANSWER) {
                        this.sendNotifyEmail(transDo);
                    }
                }
            }
        }
        return id;
    }

    /**
     * 在数组中获取详细信息，并把概要信息与详细信息分开。
     * 
     * @param info 要提交的回复信息
     * @return 详细信息
     */
    private String getContentAndCutSummaryInInfo(StringHash info) {
        // The content stays in info unchanged, and only FIELD_SUMMARY is added. Null or empty
        // content is returned as is and no summary is written. Otherwise the HTML is converted to
        // text and limited to the larger of 300 and the summary property's max length, in bytes.
        // For example, a max length of 200 still gives 300 and a max length of 500 gives 500.
        if (info == null) {
            return null;
        }
        // 获取详细信息
        String content = info.get(TransDo.FIELD_CONTENT);
        if (content == null || content.isEmpty()) {
            return content;
        }
        String summary = HttpUtility.HtmlToString(content);
        // 默认概要长度（字节）
        int length = 300;
        // 由字段长度判断最大字符串
        Property property = this.getObject().getProperty(TransDo.FIELD_SUMMARY);
        if (property != null) {
            int max = property.getMaxlength();
            if (max > length) {
                length = max;
            }
        }
        // The limit is checked against byte length in the platform default charset, so multi-byte
        // text is shortened at fewer characters than the limit.
        if (summary.getBytes().length > length) {
            summary = DataUtility.GetSubstring(summary, length);
        }
        // 在第一回车符位置截取(第一行文本）
        if (summary != null && !summary.isEmpty()) {
            // Only a CRLF after the first character cuts the summary. One at position 0 leaves the
            // whole summary unchanged, and a bare LF never cuts it.
            int index = summary.indexOf("\r\n");
            if (index > 0) {
                summary = summary.substring(0, index);
            }
        }
        info.put(TransDo.FIELD_SUMMARY, summary);
        return content;
    }

    /**
     * 如果是结束类型的回复的，设置问事项的结束时间。
     * 
     * @param transDo TransDo 回复记录
     * @return boolean 是否会成功
     */
    public boolean setTransactionFinish(TransDo transDo) {
        // Acts only when the type is exactly FINISH (0). It writes the current host time into the
        // owning transaction's transaction_end and returns the result of that update. Every other
        // case returns false.
        boolean flag = false;
        if (transDo == null) {
            return flag;
        }
        if (transDo.isFinishType()) {
            Host host = getHost();
            if (host == null || !host.isAlive()) {
                return flag;
            }
            // 设置事项结束时间
            StringHash transactionInfo = new StringHash();
            transactionInfo.put("transaction_end", host.currentTimeMillis());
            // 设置状态
            TObject transactionObject = host.getObject("Transaction");
            flag = host.setInfo(transactionObject, transDo.getTransactionId(), transactionInfo);
        }
        return flag;
    }

    /**
     * 把详细内容文本变成文件上传保存。
     * 
     * @param transDo TransDo 回复对象
     * @param contect String 内容
     * @return boolean 是否会成功
     */
    private boolean addBlobContent(TransDo transDo, String contect) {
        // Nothing is uploaded for a missing record, a zero id, or null or empty content.
        if (transDo == null || transDo.getId() == 0 || contect == null || contect.isEmpty()) {
            return false;
        }
        // 设置记录的相对路径变量，服务器端接到此变量后，会对应的保存到具体的路径中去
        StringHash parameters = this.getParameters();
        // The file name is built from the record id, so id 42 gives "TranDo_42.html". The
        // parameter is set on the operation's parameters before setContent is called.
        parameters.put(TransDo.FIELD_BLOB, "TranDo_" + transDo.getId() + ".html");
        // 把内容变成InputStream
        InputStream is = new ByteArrayInputStream(contect.getBytes());
        // 上传保存内容
        return this.setContent(is, true);
    }

    /**
     * 发送一份通知邮件。
     * 
     * @param transDo TransDo 回复对象
     * @return boolean 是否会成功
     */
    private boolean sendNotifyEmail(TransDo transDo) {
        // The recipient is the owner of the reply's transaction. The method returns false when the
        // host, transaction or owner is unavailable, or when the built body is empty, and
        // otherwise returns the result of SendEmail.
        boolean flag = false;
        Host host = getHost();
        if (transDo == null || host == null || !host.isAlive()) {
            return flag;
        }
        Transaction transaction = transDo.getTransaction(host);
        if (transaction == null) {
            return flag;
        }
        User user = transaction.getOwner(host);
        if (user == null) {
            return flag;
        }
        String content = this.buildEmailContent(user, transaction);
        if (content != null && !content.isEmpty()) {
            flag = AuthorityOp.SendEmail(host, user, "[通知]问答新动态", content);
        }
        return flag;
    }

    /** 根据操作者和问题生成一段html源码 */
    private String buildEmailContent(User user, Transaction transaction) {
        // The link stays "#" unless both the url-root and uri-path parameters are non-empty. For
        // example, root R and path P with transaction 7 give R + P + "?transaction_id=7". The type
        // label is the localized display value of the transaction type enum whose value string
        // equals the type. When none matches, the label and its colon are left out.
        if (user == null || transaction == null) {
            return "";
        }
        String url = "#";
        String root = this.getParameterValue("url-root");
        String uri = this.getParameterValue("uri-path");
        if (root != null && !root.isEmpty() && uri != null && !uri.isEmpty()) {
            url = root + uri + "?transaction_id=" + transaction.getId();
        }
        String type = "";
        TObject tobject = this.getHost().getObject("Transaction");
        Property pro = tobject.getProperty("transaction_type");
        for (EnumValue ev : pro.getEnums()) {
            if (ev.getValue().equals(transaction.getType() + "")) {
                type = ev.getDisplayValue(getLocaleManager());
                break;
            }
        }
        StringBuilder content = new StringBuilder();
        content.append("<div style='max-width: 600px;margin: 0 auto;'>");
        content.append("尊敬的&nbsp;<span style='font-weight: bold;");
        content.append("color: blue;'>").append(user.getName()).append("</span>：");
        content.append("<br><br>");
        content.append("<div style='margin-left: 30px;'>");
        content.append("您发起的&nbsp;");
        content.append("<a style='color: red;' target='_blank' href='");
        content.append(url).append("'>");
        if (type != null && !type.isEmpty()) {
            content.append(type).append("：");
        }
        content.append(transaction.getName()).append("</a>");
        content.append("&nbsp;有新的回复，请您尽快查看。");
        content.append("</div>");
        content.append("<br>");
        content.append("<p style='margin: 0;color: rgb(119,119,119);'>");
        content.append("<hr style='margin: 10px 0;border-style: outset;'>");
        content.append("此邮件由系统自动发送，无需回复！");
        content.append("<hr style='margin: 10px 0;border-style: outset;'>");
        content.append("</p>");
        content.append("<p style='font-size: 12px;color: rgb(119,119,119);");
        content.append("margin: 0;display: block;text-align: right;'>");
        content.append("Powered by <a href='http://www.orbisoft.example' title='orbisoft'");
        content.append(" target='_blank'><img src='http://www.assets-host.example/http/orbisoft/logo/o");
        content.append("rbisoft-color-tradmark-128.png' height='22' alt='orbisoft'></a>");
        content.append("&nbsp;&nbsp;｜&nbsp;&nbsp;");
        content.append("Supported by <a href='http://www.lumenworks.example' title='LUMENWORKS' target='_blank'>");
        content.append("<img src='http://www.assets-host.example/http/lumenworks/logo/lumenworks-128.png' height='18' alt='LUMENWORKS'></a>");
        content.append("</p>");
        content.append("</div>");
        return content.toString();
    }

    /**
     * 提交一个回复增加一个事件，应该增加相应的记录数目。
     * 
     * @param host 服务器访问对象
     * @param info 要提交的回复的信息
     * @return 记录的ID
     */
    @Override
    public long addHostInfo(Host host, StringHash info) {
        // The recount runs only after a successful insert. The transaction id is taken from the
        // submitted info, not from the stored record.
        long id = super.addHostInfo(host, info);
        if (id != 0) {
            long transactionId = DataUtility.StringToLong(info.get(TransDo.FIELD_TRANSACTION));
            this.updateTransactionField(host, transactionId, true);
        }
        return id;
    }

    /**
     * 修改事项中的某个字段。
     * 
     * @param host 服务器访问对象
     * @param transactionId 事项ID
     * @param isAdd 是否为增加得新回复，是则修改最新回复时间
     */
    private void updateTransactionField(Host host, long transactionId, boolean isAdd) {
        // Counts every reply of any type that belongs to the transaction, and stores that count as
        // transaction_answer. It also sets transaction_latestTime to the host time when isAdd is
        // true. Nothing is written when the count is 0 or the Transaction object cannot be found.
        if (host == null || !host.isAlive() || transactionId <= 0) {
            return;
        }
        // 回复的数量
        int answerNum = 0;
        // 查找
        Condition condition = new Condition();
        condition.add(TransDo.FIELD_TRANSACTION, transactionId);
        answerNum = this.getHost().getTotalRecords(this.getObject(), condition);
        TObject transactionObject = host.getObject("Transaction");
        if (answerNum > 0 && transactionObject != null) {
            StringHash transactionInfo = new StringHash();
            transactionInfo.put("transaction_answer", answerNum);
            if (isAdd) {
                transactionInfo.put("transaction_latestTime", host.currentTimeMillis());
            }
            host.setInfo(transactionObject, transactionId, transactionInfo);
        }
    }

    /**
     * 修改校正类型关闭原有答复类型
     * @param originInfo StringHash
     * @param checkInfo StringHash
     * @param isAdd boolean
     * @return StringHash
     */
    @Override
    public StringHash checkInfo(StringHash originInfo, StringHash checkInfo, boolean isAdd) {
        // Acts only when the checked type is exactly CORRECT. An original of type ANSWER becomes
        // 2080, keeping the answer bit and adding the correction bit. Any other original type is
        // restored, so only answers can be marked as corrected.
        StringHash info = super.checkInfo(originInfo, checkInfo, isAdd);
        if (info == null || info.get(TransDo.FIELD_TYPE) == null) {
            return info;
        }
        TransDo td = new TransDo(info);
        if (!td.isCorrectType()) {
            return info;
        }
        //修改为校正类型
        TransDo origin = new TransDo(originInfo);
        if (origin.isAnswerType()) {
            info.put(TransDo.FIELD_TYPE, TransDo.TYPE_ANSWER | TransDo.TYPE_CORRECT);
        } else {
            info.put(TransDo.FIELD_TYPE, origin.getType());
        }
        return info;
    }

    /**
     * 修改校正类型关闭原有答复类型
     * @param host Host
     * @param id long
     * @param info StringHash
     * @return boolean
     */
    @Override
    public boolean setHostInfo(Host host, long id, StringHash info) {
        boolean flag = false;
        // When the saved type carries the correction bit, every other corrected answer in the same
        // transaction loses that bit afterwards. A failure there shows a localized message and
        // makes this method return false, although the record itself has already been saved.
        flag = super.setHostInfo(host, id, info);
        if (!flag || host == null || !host.isAlive()
                || info.get(TransDo.FIELD_TYPE) == null) {
            return flag;
        }
        //设置校正类型
        TransDo td = new TransDo(info);
        if (td.haveCorrectType()) {
            // Reloaded from the host because the edited info need not contain the transaction id.
            TransDo transDo = TransDo.GetTransDo(host, id);
            boolean clearFlag = clearCorrectType(host, transDo);
            if (!clearFlag) {
                foregroundMessage(getLocaleObjectString("message.error.setCorrectType"));
                flag = clearFlag;
            }
        }
        return flag;
    }

    /** 添加或者修改校正类型分兩步操作，这里关闭原有校正类型 */
    private boolean clearCorrectType(Host host, TransDo transDo) {
        // Returns true when the search finds nothing. The results are filtered again here: the
        // record itself is skipped, and only records with both the answer and correction bits are
        // reset to plain ANSWER (32). The loop stops at the first failed update and returns false,
        // and records updated before it keep their new type.
        boolean flag = true;
        if (host == null || !host.isAlive() || transDo == null || transDo.getTransactionId() == 0) {
            return false;
        }
        Condition condition = new Condition();
        condition.add(TransDo.FIELD_TRANSACTION, transDo.getTransactionId());
        condition.add(TransDo.FIELD_TYPE, (long) TransDo.TYPE_CORRECT, 2);
        Object[] obs = host.search(getObject(), condition);
        StringHash[] infos = null;

        if (obs != null) {
            infos = new StringHash[obs.length];
            for (int i = 0; i < obs.length; i++) {
                // Results that are not StringHash leave null slots, which the loop below skips.
                if (obs[i] instanceof StringHash) {
                    infos[i] = (StringHash) obs[i];
                }
            }
        }
        if (infos != null) {
            for (int i = 0; i < infos.length; i++) {
                StringHash info = infos[i];
                if (info == null) {
                    continue;
                }
                TransDo td = new TransDo(info);
                if (td.getId() == transDo.getId()) {
                    continue;
                }
                if (td.haveAnswerType() && td.haveCorrectType()) {
                    StringHash newInfo = new StringHash();
                    newInfo.put(TransDo.FIELD_TYPE, TransDo.TYPE_ANSWER);
                    flag = host.setInfo(getObject(), td.getId(), newInfo);
                }
                if (!flag) {
                    return flag;
                }
            }
        }
        return flag;
    }

    @Override
    public Field getField(TObject tobject, StringHash info, Unit unit, boolean detail) {
        // The command name decides the change. For "add", the type field's options are replaced by
        // getChoiceType for the transaction in info, and an empty value defaults to the first
        // allowed option. For "list", an auditor who is a normal user gets every status enum as an
        // option, with localized labels.
        Field field = super.getField(tobject, info, unit, detail);
        if (field == null)
            return field;
        String cmd = command.getName();
        if (cmd.equals("add")) {
            if (unit.getName().equals(TransDo.FIELD_TYPE)) {
                // 获取可以回复的类型
                List<EnumValue> types = this.getChoiceType(DataUtility.StringToLong(info.get(TransDo.FIELD_TRANSACTION)));
                // 选项释义
                int i = 0;
                String[] selects = new String[types.size()];
                String[] shows = new String[types.size()];
                LocaleManager lm = this.getLocaleManager();
                for (EnumValue ev : types) {
                    selects[i] = ev.getValue();
                    shows[i] = ev.getDisplayValue(lm);
                    i++;
                }
                // 修改选项
                field.setSelects(selects);
                field.setShows(shows);
                // With no allowed types the selects are empty and the value is left as it was.
                if (field.getValue().isEmpty() && selects.length > 0) {
                    field.setValue(selects[0]);
                    field.setShow(shows[0]);
                }
            }
        } else if (cmd.equals("list")) {
            // 审计者列出内容时，设置状态字段的选项
            User user = getUser();
            if (user != null && user.isNormalUser(getHost()) && user.isAuditorRole()) {
                if (TransDo.FIELD_STATUS.equals(unit.getName())) {
                    Property pro = tobject.getProperty(unit.getName());
                    EnumValue[] evs = pro.getEnums();
                    List<String> selects = new ArrayList<String>();
                    List<String> shows = new ArrayList<String>();
                    LocaleManager lm = this.getLocaleManager();
                    for (int i = 0; i < evs.length; i++) {
                        EnumValue ev = evs[i];
                        if (ev.getValue().equals(TransDo.STATUS_STOP + "")) {
                            selects.add(ev.getValue());
                            shows.add(ev.getDisplayValue(lm));
                        } else {
                            selects.add(ev.getValue());
                            shows.add(ev.getDisplayValue(lm));
                        }
                    }
                    // 修改选项
                    field.setSelects(selects.toArray(new String[selects.size()]));
                    field.setShows(shows.toArray(new String[shows.size()]));
                }
            }
        }
        return field;
    }

}
