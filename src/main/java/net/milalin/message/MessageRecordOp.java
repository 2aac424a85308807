/*
 * Creates, queries and displays message records on top of the generic object operation base class.
 * Records are added through addInfo, which for system-type records also writes a matching receive
 * record and marks the original as sent, or through the static AddMessageRecord helpers, which
 * fill an init map from the given values. The owner, link name, link and message type are worked
 * out lazily from the current object info or the request parameters and cached in fields. Together
 * they drive the rights, the list conditions and the field labels. BuildContent separately
 * assembles message text from template files under the program's message directory and replaces
 * {key} placeholders.
 */
package net.milalin.message;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;

import net.milalin.database.Condition;
import net.milalin.object.ObjectOp;
import net.milalin.object.ObjectStructure;
import net.milalin.object.TObject;
import net.milalin.object.Unit;
import net.milalin.remoting.Field;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.FileUtility;
import net.milalin.util.StringHash;

/**
 * MessageRecordOp
 * operation class for message records.
 */
public class MessageRecordOp extends ObjectOp {

	public static final int MAX_SEND_TIMES = 3;
	
	public MessageRecordOp(Host host) {
		super(host);
	}
	
	public MessageRecordOp(String tokenCode, String clientIp, MessageListener listener) {
		super(tokenCode, clientIp, listener);
	}

	public MessageRecordOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {
		super(tokenCode, clientIp, parameters, listener);
	}
	
	/**
	 * Grants the value 4 when a normal number is configured for this link and type. Otherwise only
	 * a normal user working with type 100 messages gets 4, and everyone else gets 0.
	 */
	protected int _getRight() {
		int right = 0;

		String number = getNormalNumber();
		if (number != null && !number.isEmpty())
		{
			right |= 4;
		}
		else
		{
			User user = getUser();
			if (user != null && user.isNormalUser(this.getHost()))
			{
				int type = this.getMessageType();
				if (type == 100)
				{
					right = 4;
				}
			}
		}

		return right;
	}
	
	/**
	 * Extends the base init map. With a configured normal number it fills the number field and
	 * uses the host's locale name as receiver. Without one it stores the message type, and type
	 * 100 also gets the localized system name. When there is a current user, that user becomes the
	 * sender in both cases.
	 */
	public StringHash getInitInfo() {
		StringHash initInfo = super.getInitInfo();
		if (initInfo != null)
		{
			String number = getNormalNumber();
			if (number != null && !number.isEmpty())
			{
				// The configured number is split at its first comma; a comma at index 0 is not
				// treated as a separator because loc must be greater than 0.
				int loc = number.indexOf(",");
				if(loc > 0){
					initInfo.put("message_record_number", number.substring(0, loc));
					initInfo.put("message_record_number", number.substring(loc+1));
				} else {
					initInfo.put("message_record_number", number);
				}
				initInfo.put("message_record_receiver", this.getHost().getLocaleString("name"));
			}
			else
			{
				int type = this.getMessageType();
				initInfo.put("message_record_type", type);
				if (type == 100)
				{
					initInfo.put("message_record_name", this.getLocaleObjectString("property.message_record_type.system"));
				}
			}
			User user = this.getUser();
			if (user != null)
			{
				initInfo.put("message_record_senderUser", user.getId());
				initInfo.put("message_record_sender", user.getName());
			}
		}
		return initInfo;
	}

	/**
	 * Takes the receiver user id from the new or the original values and fills in the receiver
	 * name only when that id resolves to a normal user. The base check then runs on the updated
	 * map.
	 */
	public StringHash checkInfo(StringHash originInfo, StringHash checkInfo, boolean isAdd) {
		if(originInfo != null || checkInfo != null) {
			long receiverUserId = DataUtility.StringToLong(getInfoValue("message_record_receiverUser", checkInfo, originInfo));
			User receiverUser = User.GetUser(getHost(), receiverUserId);
			if (receiverUser != null && receiverUser.isNormalUser(getHost())) {
				checkInfo.put("message_record_receiver", receiverUser.getName());
			}
		}
		return super.checkInfo(originInfo, checkInfo, isAdd);
	}

	/**
	 * Saves the record through the base class and returns its id, or 0 when the save or any
	 * follow-up step fails.
	 */
	public long addInfo(StringHash info) {
		long idA = super.addInfo(info);
		if(idA != 0) 
		{
			boolean flag = false;
			//对系统信息自动增加接收信息
			MessageRecord sendRecord = getMessageRecord(this.getObjectInfo());
			// Only system-type records need a companion receive record; every other type counts as
			// done at once through flag = true.
			if (sendRecord != null && sendRecord.isSystemType())
			{
				// A fresh op with the same listener supplies the init values for the companion
				// record.
				MessageRecordOp op = new MessageRecordOp(this.getHost());
				op.setCommand("add");
				op.setListener(this.getListener());
				
				StringHash infoB = op.getInitInfo();
				if(infoB != null) 
				{
					long now = this.getHost().currentTimeMillis();
					infoB.put("message_record_name", sendRecord.getName());
					infoB.put("message_record_content", sendRecord.getContent());
					infoB.put("message_record_senderUser", sendRecord.getSenderUserId());
					infoB.put("message_record_sender", sendRecord.getSender());
					infoB.put("message_record_receiverUser", sendRecord.getReceiverUserId());
					infoB.put("message_record_receiver", sendRecord.getReceiver());
					infoB.put("message_record_mode", 2);
					infoB.put("message_record_type", sendRecord.getType());
					infoB.put("message_record_ontime", now);
					infoB.put("message_record_status", 0);//ready to send
					
					//写入收件箱入库记录
					long idB = this.getHost().addInfo(this.getObject(), infoB);
					if (idB != 0)
					{
						// On success the original record gets status 1 and the same time used as
						// the copy's ontime, and its send count goes up by one, for example from 0
						// to 1.
						StringHash infoUpdate = new StringHash();
						infoUpdate.put("message_record_status", 1);//status ok
						infoUpdate.put("message_record_time", now);//send time
						infoUpdate.put("message_record_times", sendRecord.getTimes()+1);//send times add 1
						
						 flag = this.getHost().setInfo(this.getObject(), idA, infoUpdate, true);
					}
					else
					{
						this.foregroundMessage(this.getLocaleObjectString("message.error.notCreateRecvMessage"));
					}
				}
				else
				{
					this.foregroundMessage(this.getLocaleObjectString("message.error.notCreateRecvMessage"));
				}
			}
			else
			{
				flag = true;
			}

			// A failure at any step above leaves flag false. The record just stored under idA is
			// then removed and 0 is returned; only that original record is removed here.
			if (!flag)
			{
				//删除已经入库的发件箱记录
				MessageRecordOp op = new MessageRecordOp(this.getHost());
				op.setCommand("remove");
				op.setListener(this.getListener());
				op.setObjectId(idA);
				
				op.removeInfo();

				idA = 0;
			}
		}
		return idA;
	}

	/**
	 * Limits queries to records whose sender is the owner. When a link name is known, it is added
	 * as a filter, and so is the link id if the link resolves. Without an owner, no extra filter
	 * is applied.
	 */
	public Condition getObjectCondition(TObject tobject, StringHash para) {
		Condition condition = super.getObjectCondition(tobject, para);
		if(condition != null) {
			User owner = this.getOwner();
			if (owner != null)
			{
				condition.add("message_record_senderUser", owner.getId());
				
				String linkName = this.getLinkName();
				if (linkName != null && !linkName.isEmpty())
				{
					condition.add("message_record_linkName", linkName);
					
					ObjectStructure link = this.getLink();
					if (link != null)
						condition.add("message_record_linkId", link.getId());
				}
			}
		}
		
		return condition;
	}

	/**
	 * Adjusts the display labels of selected fields after the base class builds them; most of the
	 * helpers choose their label from message_record_mode.
	 */
	public Field getField(TObject tobject, StringHash info, Unit unit, boolean detail) {
		Field field = super.getField(tobject, info, unit, detail);
		if (field != null)
		{
			if("message_record_number".equals(field.getName())) 
			{
				field = this.modifyNumberField(info, field);
			} 
			else if("message_record_time".equals(field.getName())) 
			{
				field = this.modifyTimeField(info, field);
			} 
			else if("message_record_ontime".equals(field.getName())) 
			{
				field = this.modifyOntimeField(info, field);
			} 
			else if("message_record_status".equals(field.getName())) 
			{
				field = this.modifyStatusField(info, field);
			} 
			else if("message_record_account".equals(field.getName())) 
			{
				field = this.modifyAccountField(info, field);
			} 
			else if("message_record_type".equals(field.getName())) 
			{
				// Type options are reduced only in detail views and only when a normal number is
				// configured.
				String value = this.getNormalNumber();
				if(value != null && !value.isEmpty() && detail)
				{
					field = this.modifyNormalTypeField(field);
				}
			}
		}
		return field;
	}
	
	/**
	 * 收发件时调整序号字段显示
	 */
	private Field modifyNumberField(StringHash info, Field field) {
		// Labels change only outside the list command. Mode 1 uses the recv label and mode 2 the
		// send label; other modes keep the base label.
		if(info != null && field != null && !"list".equals(this.getCommandName())) 
		{
			int mode = DataUtility.StringToInt(info.get("message_record_mode"));
			if(mode == 1)
			{
				field.setDisplay(this.getLocaleObjectString("message.message_record_number.recv"));
			}
			else if(mode == 2)
			{
				field.setDisplay(this.getLocaleObjectString("message.message_record_number.send"));
			}
		}
		return field;
	}
	
	/**
	 * 收发件时调整时间字段显示，对于收件就是已收时间，对于发件则是已发时间
	 */
	private Field modifyTimeField(StringHash info, Field field) {
		// Mode 1 maps to the send label and mode 2 to the recv label. List views and other modes
		// keep the default label.
		if(info != null && field != null && !"list".equals(this.getCommandName())) 
		{
			int mode = DataUtility.StringToInt(info.get("message_record_mode"));
			if(mode == 1)
			{
				field.setDisplay(this.getLocaleObjectString("message.message_record_time.send"));
			}
			else if(mode == 2)
			{
				field.setDisplay(this.getLocaleObjectString("message.message_record_time.recv"));
			}
		}
		return field;
	}
	
	/**
	 * 收发件时调整创建字段显示
	 */
	private Field modifyOntimeField(StringHash info, Field field) {
		// Same mode rule as the time field: mode 1 shows the send label and mode 2 the recv label,
		// and list views are left unchanged.
		if(info != null && field != null && !"list".equals(this.getCommandName())) 
		{
			int mode = DataUtility.StringToInt(info.get("message_record_mode"));
			if(mode == 1)
			{
				field.setDisplay(this.getLocaleObjectString("message.message_record_ontime.send"));
			}
			else if(mode == 2)
			{
				field.setDisplay(this.getLocaleObjectString("message.message_record_ontime.recv"));
			}
		}
		return field;
	}
	
	/**
	 * 收发件时，按收发模式调整状态字段显示
	 */
	private Field modifyStatusField(StringHash info, Field field) {
		// Six labels cover modes 1 and 2 combined with status -1, 0 or 1. For example, mode 2 with
		// status 1 shows the finish.recv text. Any other mode or status keeps the base label.
		if(info != null && field != null && !"list".equals(this.getCommandName())) 
		{
			int mode = DataUtility.StringToInt(info.get("message_record_mode"));
			int status = DataUtility.StringToInt(info.get("message_record_status"));
			
			if(mode == 1)
			{
				if (status == -1)
				{
					field.setDisplay(this.getLocaleObjectString("message.message_record_status.failure.send"));
				}
				else if (status == 0)
				{
					field.setDisplay(this.getLocaleObjectString("message.message_record_status.ready.send"));
				}
				else if (status == 1)
				{
					field.setDisplay(this.getLocaleObjectString("message.message_record_status.finish.send"));
				}
			}
			else if(mode == 2)
			{
				if (status == -1)
				{
					field.setDisplay(this.getLocaleObjectString("message.message_record_status.failure.recv"));
				}
				else if (status == 0)
				{
					field.setDisplay(this.getLocaleObjectString("message.message_record_status.ready.recv"));
				}
				else if (status == 1)
				{
					field.setDisplay(this.getLocaleObjectString("message.message_record_status.finish.recv"));
				}
			}
		}
		return field;
	}
	
	/**
	 * 收发件时，账号字段显示为发件账号/收件账号
	 */
	private Field modifyAccountField(StringHash info, Field field) {
		// Mode 1 shows the send-account label and mode 2 the receive-account label; list views and
		// other modes keep the base label.
		if(info != null && field != null && !"list".equals(this.getCommandName())) 
		{
			int mode = DataUtility.StringToInt(info.get("message_record_mode"));
			if(mode == 1)
			{
				field.setDisplay(this.getLocaleObjectString("message.message_record_account.send"));
			}
			else if(mode == 2)
			{
				field.setDisplay(this.getLocaleObjectString("message.message_record_account.recv"));
			}
		}
		return field;
	}

	/**
	 * 只保留与当前值相同的类型选项，隐藏其它选择类型
	 */
	private Field modifyNormalTypeField(Field field)
	{
		String[] selects = field.getSelects();
		String[] shows = field.getShows();
		
		// Options whose numeric value differs from the current value are set to null in both
		// arrays. For example, selects {1, 2, 100} with value 2 become {null, 2, null}. shows is
		// indexed at the same positions, so it must be at least as long as selects.
		if(selects != null && selects.length > 0)
		{
			int value = DataUtility.StringToInt(field.getValue());
			for(int i = 0; i < selects.length; i++)
			{
				if(DataUtility.StringToInt(selects[i]) != value)
				{
					selects[i] = null;
					shows[i] = null;
				}
			}
		}

		field.setSelects(selects);
		field.setShows(shows);

		return field;
	}
	
	/**
	 * get list of units then modify it
	 */
	public Unit[] getItemUnits() {
		// The result is cached in the inherited items field, so the normal-number check runs only
		// on the first call.
		if(items != null) {
			return items;
		}
		
		items = super.getItemUnits();
		if(items == null || items.length <= 0) 
		{
			return items;
		}
		
		String value = this.getNormalNumber();
		if(value != null && !value.isEmpty()) 
		{
			items = this.checkNormalItems(items);
		}
		
		return items;
	}
	
	private Unit[] checkNormalItems(Unit[] items) {
		Vector<String> invalid = new Vector<String>();
		invalid.add("message_record_receiver");
		invalid.add("message_record_number");
		invalid.add("message_record_box");
		invalid.add("message_record_account");
		
		return items;
	}
	
	public String getObjectName() {
		return "MessageRecord";
	}
	
	public ObjectStructure getStructure(StringHash info) {
		return getMessageRecord(info);
	}

	/**
	 * Returns null for null info, so callers such as getOwner and getLink can test for a missing
	 * record.
	 */
	public MessageRecord getMessageRecord(StringHash info) {
		if (info != null)
		{
			return new MessageRecord(info);
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Cached sender user; a null lookup is retried on the next call.
	 */
	private User owner;
	
	/**
	 * For a stored record, the owner is the record's sender user. Without an object id, the owner
	 * comes from the user_id request parameter, which list requests supply.
	 */
	private User getOwner() {
		if (owner != null)
		{
			return owner;
		}

		long recordId = this.getObjectId();
		if (recordId != 0)
		{
			MessageRecord record = getMessageRecord(this.getObjectInfo());
			if (record != null)
			{
				owner = record.getSenderUser(this.getHost());
			}
		}
		else
		{
			long ownerId = DataUtility.StringToInt(this.getParameterValue("user_id"));//for list
			if (ownerId != 0)
			{
				owner = User.GetUser(this.getHost(), ownerId);
			}
		}
		
		return owner;
	}
	
	private String linkName;
	
	/**
	 * Caches the link name taken from the stored record, or from the request parameter when there
	 * is no object info; a null result is looked up again next time.
	 */
	private String getLinkName() {
		if (linkName != null)
		{
			return linkName;
		}
		
		StringHash record = this.getObjectInfo();
		if (record != null)
		{
			linkName = record.get("message_record_linkName");
		}
		else
		{
			linkName = this.getParameterValue("message_record_linkName");
		}
		
		return linkName;
	}
	
	private ObjectStructure link;
	
	/**
	 * Resolves the linked object from the stored record, or from the linkName and linkId
	 * parameters. A parameter lookup needs both, with a non-zero id.
	 */
	private ObjectStructure getLink() {
		if (link != null)
		{
			return link;
		}
		
		MessageRecord record = getMessageRecord(this.getObjectInfo());
		if (record != null)
		{
			link = record.getLink(this.getHost());
		}
		else
		{
			// This also overwrites the cached linkName field with the parameter value.
			linkName = this.getParameterValue("message_record_linkName");
			long linkId = DataUtility.StringToLong(this.getParameterValue("message_record_linkId"));
			
			if (linkName != null && linkId != 0)
			{
				link = ObjectStructure.GetObjectStructure(this.getHost(), linkName, linkId);
			}
		}

		return link;
	}

	/**
	 * 0 also means not yet loaded, so a stored type of 0 is read again on every call.
	 */
	private int messageType = 0;
	
	private int getMessageType() {
		if (messageType != 0)
		{
			return messageType;
		}
	
		long objectId = this.getObjectId();
		if (objectId != 0)
		{
			StringHash objectInfo = this.getObjectInfo();
			if (objectInfo != null)
			{
				messageType = DataUtility.StringToInt(objectInfo.get("message_record_type"));
			}
		}
		else
		{
			messageType = DataUtility.StringToInt(this.getParameterValue("message_record_type"));
		}
		
		return messageType;
	}
	
	/**
	 * Looks up a system parameter whose key is the link name followed by the type number; for
	 * example, link name Order with type 2 gives the key Order2. Java string concatenation turns a
	 * null link name into the text null.
	 */
	private String getNormalNumber() {
		return this.getSystemParameterValue(this.getLinkName()+this.getMessageType());
	}

	/**
	 * Queues an outgoing message with mode 1 and no receiver, number, forward, account or box. The
	 * link id is 0, and ontime is 0 so that AddMessageRecord stamps the current time.
	 */
	public static long AddSendMessageRecord(Host host, String name, String content, User senderUser, String sender, 
			int type, String linkName, MessageListener listener) {
		return AddMessageRecord(host,
				name,
				content,
				senderUser,
				sender,
				null,
				null,
				null,
				null,
				1,
				type, 
				0,
				0,
				0,
				0,
				linkName,
				0,
				listener);
	}
	
	public static long AddMessageRecord(Host host,
			String name,
			String content, 
			User senderUser, 
			String sender, 
			User receiverUser, 
			String receiver, 
			String number, 
			String forward,
			int mode, 
			int type,
			long ontime,
			int archive,
			long accountId,
			long boxId,
			String linkName,
			long linkId,
			MessageListener listener) {
		// Returns 0 without a host, the same value used for a failed add.
		if(host == null) return 0;
		
		MessageRecordOp op = new MessageRecordOp(host);
		
		// Parameters must be set before getInitInfo. With no object id yet, getMessageType and
		// getLinkName read the type and link name from these parameters, and those choose the
		// normal number and the init values.
		StringHash params = new StringHash();
		params.put("message_record_mode", mode);
		params.put("message_record_type", type);
		params.put("message_record_linkName", linkName);
		op.setParameters(params);
		
		op.setCommand("add");
		op.setListener(listener);
		
		long id = 0;
		
		StringHash info = op.getInitInfo();
		if(info != null) 
		{
			info.put("message_record_name", name);
			info.put("message_record_content", content);
			if(senderUser != null) 
			{
				info.put("message_record_senderUser", senderUser.getId());
				// An empty or missing sender or receiver name falls back to the given user's own
				// name.
				if(sender == null || sender.isEmpty()) {
					sender = senderUser.getName();
				}
			}
			info.put("message_record_sender", sender);
			
			if(receiverUser != null) {
				info.put("message_record_receiverUser", receiverUser.getId());
				if(receiver == null || receiver.isEmpty()) {
					receiver = receiverUser.getName();
				}
			}
			info.put("message_record_receiver", receiver);
			info.put("message_record_number", number);
			info.put("message_record_forward", forward);

			info.put("message_record_type", type);
			// An ontime of zero or less means send now.
			if (ontime <= 0L) {
				ontime = host.currentTimeMillis();
			}
			info.put("message_record_ontime", ontime);//待发送时间
			info.put("message_record_status", 0);//待发送状态
			info.put("message_record_archive", archive);
			info.put("message_record_account", accountId);
			info.put("message_record_box", boxId);
			info.put("message_record_linkName", linkName);
			info.put("message_record_linkId", linkId);
			
			// Goes through this class's addInfo, so system-type records also get their receive
			// copy here.
			id = op.addInfo(info);
		}

		return id;
	}
	
	/**
	 * Build the message content from the template files in the given path
	 * under the "message" directory of the program root.<br>
	 * Header and footer templates missing in the path are looked up in its
	 * parent directories up to the "message" directory.<br>
	 * "{key}" placeholders are replaced by the parameter values.
	 */
	public static String BuildContent(Host host, int type, String path, boolean head, boolean foot, StringHash parameters) {
		// Returns null when the host, parameters or path is missing. The template directory is
		// resolved as program root, then message, then path.
		if(host == null || parameters == null || path == null || path.isEmpty()) {
			return null;
		}

		File dir = new File(DataUtility.CheckPath(host.getKeyRootPath("program")));
		if(!dir.exists() || !dir.isDirectory()) {
			host.backgroundMessage(4, host.getLocaleString("message.error.programDirNotFound"), 1);
			return null;
		}

		dir = new File(dir, "message");
		if(!dir.exists() || !dir.isDirectory()) {
			StringBuilder error = new StringBuilder();
			error.append(dir.getAbsolutePath());
			error.append(host.getLocaleString("message.file.nofound"));
			host.backgroundMessage(4, error.toString(), 1);
			return null;
		}

		// A missing path directory is only reported and the lookup continues with it; header and
		// footer templates can still be found in its parent directories.
		dir = new File(dir, path);
		if(!dir.exists() || !dir.isDirectory()) {
			StringBuilder error = new StringBuilder();
			error.append(dir.getAbsolutePath());
			error.append(host.getLocaleString("message.file.nofound"));
			host.backgroundMessage(4, error.toString(), 1);
			//no dir and use parent
		}

		return BuildContent(host, type, head, foot, dir, parameters);
	}
	
	/**
	 * Concatenates header, content and footer in that order. The email type uses the .html
	 * templates and every other type the .txt ones. Header and footer are searched up the
	 * directory tree, while content is read only from dir, so a missing content file leaves that
	 * part empty.
	 */
	private static String BuildContent(Host host, int type, boolean head, boolean foot, File dir, StringHash parameters) {
		parameters = AppendContentParameters(host, parameters);
		
		StringBuilder content = new StringBuilder();
		
		if(head) {
			String name = null;
			switch(type) {
			case MessageRecord.TYPE_EMAIL:
				name = "header_email.html";
				break;
			default:
				name = "header.txt";
				break;
			}
			
			String headcontent = GetContent(host, dir, name, parameters, true);
			if(headcontent != null) {
				content.append(headcontent);
			}
		}

		String name = null;
		switch(type) {
		case MessageRecord.TYPE_EMAIL:
			name = "content_email.html";
			break;
		default:
			name = "content.txt";
			break;
		}
		
		String viewcontent = GetContent(host, dir, name, parameters, false);
		if(viewcontent != null) {
			content.append(viewcontent);
		}								

		if(foot) {
			String name2 = null;
			switch(type) {
			case MessageRecord.TYPE_EMAIL:
				name2 = "footer_email.html";
				break;
			default:
				name2 = "footer.txt";
				break;
			}
			
			String footcontent = GetContent(host, dir, name2, parameters, true);
			if(footcontent != null) {
				content.append(footcontent);
			}
		}

		return content.toString();
	}
	
	/**
	 * Adds shared placeholders to the caller's map in place. name is always overwritten with the
	 * locale name, while user_name and date are added only when absent.
	 */
	private static StringHash AppendContentParameters(Host host, StringHash parameters) {
		parameters.put("name", host.getLocaleString("name"));
		
		if(!parameters.containsKey("user_name")) {
			String username = null;
			User user = host.getUser();
			
			// user_name takes the form Name(login), leaving out either part that is null; without
			// a current user, the localized anonymous text is used.
			if(user != null) {
				StringBuilder us = new StringBuilder();
				if(user.getName() != null) {
					us.append(user.getName());
				}
				String login = user.getLogin(host);
				if(login != null) {
					us.append("(").append(login).append(")");
				}
				username = us.toString();
			} else {
				username = host.getLocaleString("message.anonymous");
			}
			
			parameters.put("user_name", username);
		}
		
		if(!parameters.containsKey("date")) {
			// The date comes from the host clock, formatted with the pattern yyyy-MM-dd.
			parameters.put("date", DataUtility.LongToDateString(host.currentTimeMillis(), "yyyy-MM-dd"));
		}
		
		return parameters;
	}
	
	/**
	 * Returns the template text with placeholders filled in, or null when the file is missing,
	 * cannot be opened or is empty.
	 */
	private static String GetContent(Host host, File dir, String name, StringHash parameters, boolean all) {
		String content = null;
		
		File file = new File(dir, name);
		if(file.exists()) 
		{
			//Translate file to string
			StringBuilder str = new StringBuilder();
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
			} catch(FileNotFoundException e) {
				if(host != null) {
					StringBuilder error = new StringBuilder();
					error.append("FileNotFoundException when construct FileInputStream![file=");
					error.append(file.getAbsolutePath());
					error.append("]! - ");
					
					if(e != null) {
						error.append(e.getMessage());
					}
					host.backgroundMessage(3, error.toString(), 1);
				}
			}
			
			if(fis != null) {
				BufferedInputStream bis = new BufferedInputStream(fis);
				// Lines are joined exactly as ReadLine returns them, with nothing added between
				// them.
				String line = FileUtility.ReadLine(bis, "UTF-8");
				while(line != null) {
					str.append(line);
					line = FileUtility.ReadLine(bis, "UTF-8");
				}
				
				try {
					fis.close();
				} catch(IOException e) {
					if(host != null) {
						StringBuilder error = new StringBuilder();
						error.append("IOException when close FileInputStream![file=");
						error.append(file.getAbsolutePath());
						error.append("]! - ");
						
						if(e != null) {
							error.append(e.getMessage());
						}
						
						host.backgroundMessage(3, error.toString(), 1);
					}
				}
			}
			
			if(str.length() > 0) {
				content = str.toString();
				
				Iterator<Map.Entry<String, String>> set = parameters.entrySet().iterator();
				while(set.hasNext()) {
					Map.Entry<String, String> entry = set.next();
					// Each key is wrapped in escaped braces to form a regex, so {user_name} is
					// replaced by the user_name value. quoteReplacement keeps $ and backslashes in
					// values literal.
					String key = "\\{"+entry.getKey()+"\\}";
					content = content.replaceAll(key, Matcher.quoteReplacement(entry.getValue()));
				}
			}
		} 
		else if(all && !"message".equals(dir.getName())) 
		{
			dir = dir.getParentFile();
			content = GetContent(host, dir, name, parameters, all);
		}
		
		return content;
	}
}
