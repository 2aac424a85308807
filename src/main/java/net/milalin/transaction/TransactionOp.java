/*
 * Handles operations on "Transaction" records. On add, it derives a plain-text summary from the
 * HTML content, saves the content as a blob file named after the new id, and emails the inform
 * users. On edit, it emails them only when the status value changes. Reading an unfinished record
 * whose latest time is past the 90-day limit adds a closing "TransDo" entry, sets the end and
 * latest time, and reloads the info. List queries get filters chosen by page flags, and auditors
 * reading a record get the status field's choices rebuilt from its enum values.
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
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public class TransactionOp extends ObjectOp {	

	/**
	 * Parameter keys whose boolean value picks the list filter in getObjectCondition; they are
	 * tested in this order, and the first one that applies wins.
	 */
	private static final String KEY_PAGE_INDEX = "indexPage";
	private static final String KEY_PAGE_AUTHOR = "authorPage";
	private static final String KEY_PAGE_ADMIN = "adminPage";

	//默认的90天没有操作时间
	private static final long DEAULT_FINISH_TIME = 86400L * 1000 * 90;
	//默认的30天的一个休息时间
	private static final long DEAULT_REST_TIME = 86400L * 1000 * 30;

	public TransactionOp(Host host) {
		super(host);
	}
	
	public TransactionOp(String tokenCode, String clientIp, MessageListener listener) {
		super(tokenCode, clientIp, listener);
	}

	public TransactionOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {
		super(tokenCode, clientIp, parameters, listener);
	}

	/**
	 * A user who is missing or is not a normal user of the host gets right 0.
	 */
	@Override
	protected int _getRight() {
		int right = 0;

		User user = getUser();
		if (user != null && user.isNormalUser(getHost())) {
			right = 69;
		}
		
		return right;
	}

	@Override
	public String getObjectName() {
		return "Transaction";
	}

	@Override
	public ObjectStructure getStructure(StringHash info) {
		return getTransaction(info);
	}
	
	/**
	 * Returns null for null info, so callers of getStructure must handle a null structure.
	 */
	private Transaction getTransaction(StringHash info) {
		Transaction transaction = null;
		
		if (info != null) {
			transaction = new Transaction(info);
		}
		
		return transaction;
	}

	@Override
	public long addInfo(StringHash info) {
		// The summary must be put into info before super.addInfo stores it, so the content is read
		// and summarized first.
		String content = getContentAndCutSummaryInInfo(info);

		long id = super.addInfo(info);

		// The blob and the email need a stored record, so both are skipped when the add returns id
		// 0 or the record cannot be loaded back.
		if (id != 0) {
			Transaction transaction = Transaction.GetTransaction(getHost(), id);
			
			if (transaction != null) {
				addBlobContent(transaction, content);
				
				sendNotifyEmail(transaction, true);
			}
		}
		
		return id;
	}
	
	/**
	 * Returns the content unchanged and writes the summary into info as a side effect; info
	 * without content gets no summary, and null info gives null.
	 */
	private String getContentAndCutSummaryInInfo(StringHash info) {
		if (info == null) {
			return null;
		}

		String content = info.get("transaction_content");

		if (content != null && !content.isEmpty()) {
			String summary = HttpUtility.HtmlToString(content);
			
			// The limit is at least 300. A property maxlength of 500 raises it to 500, but a
			// maxlength of 200 leaves it at 300.
			int length = 300;
			Property property = getObject().getProperty("transaction_summary");
			if (property != null) {
				int max = property.getMaxlength();
				if (max > length) {
					length = max;
				}
			}

			// The length is measured in bytes from getBytes with the platform charset, so
			// multi-byte text can be cut while its character count is still under the limit.
			if (summary.getBytes().length > length) {
				summary = DataUtility.GetSubstring(summary, length);
			}

			if (summary != null && !summary.isEmpty()) {
				int index = summary.indexOf("\r\n");
				// The test is index > 0, so a summary that starts with CRLF keeps all of its
				// lines.
				if (index > 0) {
					summary = summary.substring(0, index);
				}
			}
			
			info.put("transaction_summary", summary);
		}

		return content;		
	}
	
	/**
	 * The blob name comes from the id, so id 42 gives Transaction_42.html. It goes into the
	 * request parameters before setContent receives the content bytes. Returns false when there is
	 * no id or no content.
	 */
	private boolean addBlobContent(Transaction transaction, String contect) {
		boolean flag = false;
		
		if (transaction != null && transaction.getId() != 0 && contect != null && !contect.isEmpty()) {
			StringHash parameters = getParameters();
			parameters.put("transaction_blob", "Transaction_" + transaction.getId() + ".html");
			
			InputStream is = new ByteArrayInputStream(contect.getBytes());
			flag = setContent(is, true);
		}

		return flag;
	}

	/**
	 * The old status is read before the update. A change counts only when both the old and new
	 * status are present and differ, so an info without a status sends no email.
	 */
	@Override
	public boolean setInfo(StringHash info) {
		boolean isChangeStatus = false;
		
		StringHash originInfo = getObjectInfo();
		String newStatic = info.get("transaction_status");
		String originStatic = originInfo.get("transaction_status");
		if (newStatic != null && originStatic != null && !newStatic.equals(originStatic)) {
			isChangeStatus = true;
		}

		boolean flag = super.setInfo(info);
		
		if (flag && isChangeStatus) {
			StringHash newInfo = getObjectInfo();
			if (newInfo != null) {
				// The mail is built from the info read after the update, so it shows the new
				// values.
				Transaction transaction = new Transaction(newInfo);
				
				sendNotifyEmail(transaction, false);
			}
		}
		
		return flag;
	}
	
	/**
	 * The current user is skipped, so whoever added or changed the record gets no mail about it.
	 * The return value reflects only the last send attempt, because each send overwrites the flag.
	 */
	private boolean sendNotifyEmail(Transaction transaction, boolean isAdd) {
		boolean flag = false;

		Host host = getHost();
		if (transaction != null && host != null && host.isAlive()) {
			User[] informUsers = transaction.getInformUsers(host);
			if (informUsers == null) {
				return flag;
			}
			
			if (isAdd) {
				User ownerUser = getUser();
				for (int i = 0; i < informUsers.length; i++) {
					User user = informUsers[i];
					
					if (user != null && (ownerUser == null || ownerUser.getId() != user.getId())) {
						String content = buildEmailContent(user, transaction, isAdd);
						if (content != null && !content.isEmpty()) {
							flag = AuthorityOp.SendEmail(host, user, "[通知]问答新动态", content);
						}
					}
				}
			} else {
				User changerUser = getUser();
				for (int i = 0; i < informUsers.length; i++) {
					User user = informUsers[i];
					
					if (user != null && (changerUser == null || changerUser.getId() != user.getId())) {
						String content = buildEmailContent(user, transaction, isAdd);
						if (content != null && !content.isEmpty()) {
							flag = AuthorityOp.SendEmail(host, user, "[通知]问答新动态", content);
						}
					}
				}
			}
		}

		return flag;
	}
	
	private String buildEmailContent(User user, Transaction transaction, boolean isAdd) {
		if (user != null && transaction != null) {
			String url = "#";
			
			String root = getParameterValue("url-root");
			String uri = getParameterValue("uri-path");
			if (root != null && !root.isEmpty() && uri != null && !uri.isEmpty()) {
				url = root + uri + "?transaction_id=" + transaction.getId();
			}

			String type = "";
			TObject tobject = getHost().getObject("Transaction");
			Property pro = tobject.getProperty("transaction_type");
			// Enum values are strings, so the numeric type is turned into text for the match. With
			// no match, type stays empty and the "type：" prefix is left out.
			for (EnumValue ev : pro.getEnums()) {
				if (ev.getValue().equals("" + transaction.getType())) {
					type = ev.getDisplayValue(getLocaleManager());
					
					break;
				}
			}
			
			StringBuilder content = new StringBuilder();
			
			content.append("<div style='max-width: 600px;margin: 0 auto;'>");
			content.append("尊敬的&nbsp;<span style='font-weight: bold;color: blue;'>").append(HttpUtility.EscapeHtml(user.getName())).append("</span>：");
			content.append("<br><br>");
			if (isAdd) {
				content.append("<div style='margin-left: 30px;'>");
				content.append(HttpUtility.EscapeHtml(transaction.getOwner(getHost()).getName())).append("&nbsp;发起了新的&nbsp;");
				content.append("<a style='color: red;' target='_blank' href='").append(url).append("'>");
				if (type != null && !type.isEmpty()) {
					content.append(type).append("：");
				}
				content.append(HttpUtility.EscapeHtml(transaction.getName()));
				content.append("</a>");
				content.append("&nbsp;，请您尽快查看。</div>");
			} else {
				content.append("<div style='margin-left: 30px;'>");
				// In a status-change mail the owner is addressed as "您" instead of by name.
				content.append(user.getId() == transaction.getOwnerId() ? "您" : HttpUtility.EscapeHtml(transaction.getOwner(getHost()).getName())).append("&nbsp;发起的&nbsp;");
				content.append("<a style='color: red;' target='_blank' href='").append(url).append("'>");
				if (type != null && !type.isEmpty()) {
					content.append(type).append("：");
				}
				content.append(HttpUtility.EscapeHtml(transaction.getName()));
				content.append("</a>");
				content.append("&nbsp;状态被管理员更改，请您尽快查看。</div>");				
			}
			content.append("<br>");
			content.append("<div>");
			content.append("<hr style='margin: 10px 0;border-style: outset;'><p style='margin: 0;color: rgb(119,119,119);'>");
			content.append("此邮件由系统自动发送，无需回复！");
			content.append("</p><hr style='margin: 10px 0;border-style: outset;'>");
			content.append(
					"<p style='font-size: 12px;color: rgb(119,119,119);margin: 0;display: block;text-align: right;'>");
			content.append("Powered by <a href='http://www.acme.example' title='acme' target='_blank'><img src='")
					.append(root).append("/http/milalin/logo/milalin-color-tradmark-128.png' ")
					.append("height='22' alt='acme'></a>");
			content.append("&nbsp;&nbsp;｜&nbsp;&nbsp;");
			content.append("Supported by <a href='http://www.globex.example' title='GLOBEX' target='_blank'><img src='")
					.append(root).append("/http/takall/logo/takall-128.png' ")
					.append("height='18' alt='GLOBEX'></a>");
			content.append("</p>");
			content.append("</div>");
			content.append("</div>");

			return content.toString();
		}
		
		return "";
	}


	@Override
	public StringHash getInitInfo() {
		// The read value is 4 when the record is linked to another object: the name is present and
		// the id is neither empty nor "0". Otherwise it is 16.
		StringHash initInfo = super.getInitInfo();

		if (initInfo != null) {
			String objectName = initInfo.get("transaction_objectName");
			String objectId = initInfo.get("transaction_objectId");
			if (objectName != null && objectId != null && !objectId.isEmpty() && !objectId.equals("0")) {
				initInfo.put("transaction_read", 4);
			} else {
				initInfo.put("transaction_read", 16);
			}

			//初始化增加一个最后操作时间的字段，用来后台自动结束用
			initInfo.put("transaction_latestTime", initInfo.get("transaction_start"));
		}
		
		return initInfo;
	}

	@Override
	public StringHash getObjectInfo() {
		StringHash info = super.getObjectInfo();

		if (info != null && command.getName().equalsIgnoreCase("read")) {
			Transaction transaction = getTransaction(info);

			if (transaction != null) {
				//判断是否大于结束的正常时间
				if (transaction.getEnd() <= 0) {
					Host host = getHost();
					TObject transactionObject = getObject();
					// For example, with latest time T the record closes on the first read at or
					// after T + 7,776,000,000 ms, which is 90 days.
					long limit = transaction.getLatestTime() + DEAULT_FINISH_TIME;
					
					if (host != null && host.isAlive() && transactionObject != null && limit <= host.currentTimeMillis()) {
						//增加系统结束消息
						long id = addTransDoFinishBySystem(transaction);
						
						// If the closing TransDo cannot be added (id 0), the transaction stays
						// open and is checked again on the next read.
						if (id != 0) {
							StringHash transactionInfo = new StringHash();
							long ct = host.currentTimeMillis();
							transactionInfo.put("transaction_end", ct);
							transactionInfo.put("transaction_latestTime", ct);
							
							//调用超类的setInfo方式是重复调用了sendEmail
							boolean success = host.setInfo(transactionObject, transaction.getId(), transactionInfo);
							if (success) {
								// Clears the inherited objectInfo field and calls the superclass
								// again, so the returned info comes from after the update.
								objectInfo = null;
								info = super.getObjectInfo();
							}
						}
					}
				}
			}
		}

		return info;
	}

	/**
	 * The summary's day count is 7,776,000,000 / 86,400,000 = 90. Returns 0 when the host is not
	 * alive or has no TransDo object.
	 */
	private long addTransDoFinishBySystem(Transaction transaction) {
		long id = 0;

		Host host = getHost();
		if (host != null && host.isAlive()) {
			TObject transDoObject = host.getObject("TransDo");
			if (transDoObject != null) {
				StringHash transDoInfo = new StringHash();
				transDoInfo.put("trans_do_name", "结束");
				transDoInfo.put("trans_do_summary",
						"【该问题超过" + (DEAULT_FINISH_TIME / (1000 * 60 * 60 * 24)) + "天没有更新，系统自动结束！】");
				transDoInfo.put("trans_do_transaction", transaction.getId());
				transDoInfo.put("trans_do_type", 0);
				transDoInfo.put("trans_do_status", 1);
				
				id = host.addInfo(transDoObject, transDoInfo);
			}
		}
		
		return id;
	}
	
	/**
	 * Applies only to reads by auditors who are normal users, and only to the transaction_status
	 * unit. Its selects and shows are refilled with every enum value, -1 included, in property
	 * order, each shown with its localized text.
	 */
	@Override
	public Field getField(TObject tobject, StringHash info, Unit unit, boolean detail) {
		Field field = super.getField(tobject, info, unit, detail);

		if (field != null) {
			String command = getCommandName();
			if ("read".equals(command)) {
				User user = getUser();
				if (user != null && user.isNormalUser(getHost()) && user.isAuditorRole()) {
					if ("transaction_status".equals(unit.getName())) {
						Property pro = tobject.getProperty(unit.getName());
						EnumValue[] evs = pro.getEnums();

						List<String> selects = new ArrayList<String>();
						List<String> shows = new ArrayList<String>();
						LocaleManager lm = getLocaleManager();
						for (int i = 0; i < evs.length; i++) {
							EnumValue ev = evs[i];
							if (ev.getValue().equals("-1")) {
								selects.add(ev.getValue());
								shows.add(ev.getDisplayValue(lm));
							} else {
								selects.add(ev.getValue());
								shows.add(ev.getDisplayValue(lm));
							}
						}
						field.setSelects(selects.toArray(new String[selects.size()]));
						field.setShows(shows.toArray(new String[shows.size()]));
						
						return field;
					}
				}
			}
		}

		return field;
	}
	
	@Override
	public Condition getObjectCondition(TObject tobject, StringHash para) {
		// A missing condition from the superclass is replaced by an empty one, so the filters
		// below always have a target.
		Condition condition = super.getObjectCondition(tobject, para);
		if (condition == null) {
			condition = new Condition();
		}
		
		if (condition != null) {
			String cmd = command.getName();
			User user = getUser();

			// Only list commands are filtered, and a request with no user gets no extra filter.
			if (cmd.equals("list")) {
				if (user != null) {
					if (DataUtility.StringToBoolean(para.get(KEY_PAGE_INDEX)) && user.isNormalUser(getHost())) {
						//首页的查询条件
						String s = 
								"(transaction_owner=" + user.getId() + ")"
								+ " OR " + "(" 
								+ "(transaction_owner<>" + user.getId() + ")"
								+ " AND " + "(transaction_status=1)"
								+ ")";
						condition.addCommand(s);
					} else if (DataUtility.StringToBoolean(para.get(KEY_PAGE_AUTHOR)) && user.isNormalUser(getHost()) && user.isAuditorRole()) {
						//审核的查询条件，两个状态
						String s = 
								"(transaction_status=0)"
								+ " OR " + "(" 
								+ "(transaction_status=1)"
								+ " AND " + "(transaction_end<transaction_start)"
								+ " AND " + "(transaction_latestTime<" + (getHost().currentTimeMillis() - DEAULT_REST_TIME) + ")"
								+ ")";
						condition.addCommand(s);
					} else if (DataUtility.StringToBoolean(para.get(KEY_PAGE_ADMIN)) && user.isNormalUser(getHost()) && user.isAuditorRole()) {
						//管理页不做任何限制
					} else {
						// Any other list request falls through to a condition on transaction_id
						// with value 0. This includes a page flag set by a user without the
						// auditor role.
						condition.add("transaction_id", 0L, 0);
					}
				}
			}
		}

		return condition;
	}
}
