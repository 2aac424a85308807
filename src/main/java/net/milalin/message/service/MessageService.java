/*
 * Sends pending message records of one configured account type, and calls receiveMessages on a
 * cycle given in minutes. Each execute run fetches up to once_count pending records and offers
 * each to its valid accounts until one sends. It writes the send count, status, account and time
 * back, then disconnects every account connected during the run. Connected accounts are shared
 * across the records of one run through the accounts map, which disconnectAccounts empties at the
 * end of each run and on close. Configuration values are read lazily from service parameters and
 * cached in fields.
 */
package net.milalin.message.service;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import net.milalin.database.Condition;
import net.milalin.message.MessageAccount;
import net.milalin.message.MessageRecord;
import net.milalin.object.TObject;
import net.milalin.service.CommandService;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public class MessageService extends CommandService {
	/** 每次执行发送的记录条数 */ 
	private static final String KEY_ONCE_COUNT = "once_count";
	/** 最大发送次数 */ 
	private static final String KEY_MAX_SEND_TIMES = "max_send_times";
	/** 接收频率（CommanderService） */ 
	private static final String KEY_RECEIVE_CYCLE = "receive_cycle";
	
	/** 每次执行发送的记录条数 */ 
	private int onceCount;
	/** 最大发送次数 */ 
	private int maxSendTimes;
	/**
	 * Account type read from the message_account_type parameter. A value of 0 means it has not
	 * been read yet.
	 */
	private int type;
	/** 接收频率（CommanderService） */ 
	private long receiveCycle;
	/**
	 * Time in milliseconds at which receiveMessages is next due. It stays 0 until the first run
	 * with a positive cycle sets it.
	 */
	private long nextReceiveTime;
	
	/**
	 * Per-run cache of connected accounts, keyed by the account id of the records they serve.
	 * getValidAccounts fills it and disconnectAccounts empties it.
	 */
	private Hashtable<Long, ArrayList<MessageAccount>> accounts;
	
	private TObject recordObject;
	private TObject accountObject;
	
    @Override
	protected void execute() {
    	// The first run with a cycle only schedules, so receiving starts one cycle later. With
    	// receive_cycle 5, nextReceiveTime becomes now+300000, and receiveMessages runs on the
    	// first execute after that time.
    	if (getReceiveCycle()>0) {
    		long now=getHost().currentTimeMillis();
    		if (nextReceiveTime>0) {
    			if (nextReceiveTime<now) {
    				receiveMessages();
    				nextReceiveTime=now+getReceiveCycle();
    			}
    		}
    		else {
    			nextReceiveTime=now+getReceiveCycle();
    		}
    	}
    	
    	sendMessages();
    	
    	// Called even when no record was found. It returns at once if the map is empty.
    	disconnectAccounts();
	}
    
    private int receiveMessages() {
    	// TODO 服务器接收短信
    	return 0;
    }
    
    private int sendMessages() {
    	int count=0;
    	MessageRecord[] messageRecords=getMessages();
    	if (messageRecords!=null && messageRecords.length>0) {
    		boolean flag;
    		for (MessageRecord record:messageRecords)
    			if (record!=null) {
    				flag=sendMessage(record);
    				if (flag)
    					count++;
    			}
    	}
    	return count;
    }
    
    private MessageRecord[] getMessages() {
    	TObject tobject=getMessageRecordObject();
    	if (tobject==null)
    		return null;
    	int type=getType();
    	// A missing or non-positive type fetches nothing, so no record is sent or updated.
    	if (type<=0)
    		return null;
    	
    	Condition condition=new Condition();
    	condition.add("message_record_mode", 1L);
    	condition.add("message_record_type", type);
    	// ontime
    	condition.add("message_record_ontime", getHost().currentTimeMillis(), -2);
    	// status
    	condition.add("message_record_status", 0L);
    	
    	// order
    	StringBuilder order=new StringBuilder();
    	order.append("message_record_times");
    	order.append(",");
    	order.append("message_record_id").append(" DESC");
    	// Rows are sorted first by send count, then by id descending, and capped at getOnceCount
    	// (default 50).
    	condition.setOrder(order.toString());
    	
    	condition.setCount(getOnceCount());
    	
    	MessageRecord[] messages=null;
    	Object[] obs=getHost().search(tobject, condition);
    	if (obs!=null && obs.length>0) {
    		int length=obs.length;
    		// The array length matches the search result. A null row leaves a null slot, which
    		// sendMessages skips.
    		messages=new MessageRecord[length];
    		for (int i=0; i<length; i++)
    			if (obs[i]!=null)
    				messages[i]=new MessageRecord((StringHash)obs[i]);
    	}
    	return messages;
    }
    
    private boolean sendMessage(MessageRecord record) {
    	if (record==null)
    		return false;
    	
    	boolean sendFlag=false;
    	StringHash info=new StringHash();

    	int sendTimes=record.getTimes();
    	// 增加发送次数
    	info.put("message_record_times", sendTimes+1);
    	
    	// The count is already raised even if no account turns out to be usable, so a record with
    	// no working account still moves toward getMaxSendTimes.
    	ArrayList<MessageAccount> validAccounts=getValidAccounts(record);
    	if (validAccounts!=null && validAccounts.size()>0)
    		for (MessageAccount acc:validAccounts) {
    			if (acc==null)
    				continue;
    			// Valid accounts are asked to send in turn until the first success. The account
    			// that sent is the one recorded.
    			int count=acc.sendMessages(getHost(), new MessageRecord[]{record});
    			if (count>0) {
    				info.put("message_record_account", acc.getId());
    				sendFlag=true;
    				break;
    			}
    		}
    	
    	// On failure the status changes only when the new count reaches getMaxSendTimes. With the
    	// default 5, a record at times 4 that fails gets times 5 and status -1. Otherwise no
    	// status is written and the record is fetched again on a later run.
    	if (sendFlag) {
    		// 发送成功
    		info.put("message_record_status", 1);
    		info.put("message_record_time", getHost().currentTimeMillis());
    	}
    	else if (sendTimes+1>=getMaxSendTimes())
    		// 发送达到最大次数，发送失败
    		info.put("message_record_status", -1);
    	
    	getHost().setInfo(getMessageRecordObject(), record.getId(), info);
    	
    	return sendFlag;
    }
    
    private ArrayList<MessageAccount> getValidAccounts(MessageRecord record) {
    	if (accounts==null)
    		accounts=new Hashtable<Long, ArrayList<MessageAccount>>();
    	
    	ArrayList<MessageAccount> list=null;
    	long accountId=record.getAccountId();
    	// Lists are cached by account id for one run (disconnectAccounts drops them). Key 0 holds the system
    	// accounts. getMessages fetches only one type, so one list serves all records under that
    	// key.
    	list=accounts.get(accountId);
    	
    	// An empty cached list is rebuilt. So if every system account failed to connect for one
    	// record, the next record tries connecting them again.
    	if (list==null || list.isEmpty()) {
    		if (accountId!=0) {
    			// 指定账号
    			MessageAccount acc=record.getAccount(getHost());
    			// A specific account is used only when it exists, is not in stop status and
    			// connects. Otherwise the list stays null and nothing is cached, so each later
    			// record for that id repeats the lookup.
    			if (acc!=null && !acc.isStopStatus() && acc.connect(getHost())) {
    				list=new ArrayList<MessageAccount>();
    				list.add(acc);
    			}
    		}
    		else {
    			// 系统账号
        		MessageAccount[] accs=getValidSystemAccounts(record.getType());
        		if (accs!=null && accs.length>0) {
        			list=new ArrayList<MessageAccount>();
        			for (int i=0; i<accs.length; i++)
        				if (accs[i]!=null && accs[i].connect(getHost()))
        					list.add(accs[i]);
        		}
    		}
    		
    		if (list!=null)
    			accounts.put(accountId, list);
    	}
    	
    	return list;
    }
    
    private MessageAccount[] getValidSystemAccounts(int type) {
    	// For type 2, the system SMS account from GetSystemSMSAccount is used alone when present.
    	// Otherwise, and for every other type, up to 20 accounts of the type are searched, ordered
    	// by status descending; null slots are skipped by getValidAccounts.
    	if (type==2) {
    		MessageAccount account=MessageAccount.GetSystemSMSAccount(getHost());
    		if (account!=null)
    			return new MessageAccount[]{account};
    	}
    	
    	TObject tobject=getMessageAccountObject();
    	if (tobject==null)
    		return null;
    	
    	Condition condition=new Condition();
    	condition.add("message_account_type", type);
    	condition.add("message_account_status", -1L, 10);
    	condition.setOrder("message_account_status");
    	condition.setDesc(true);
    	condition.setCount(20);
    	
    	MessageAccount[] accs=null;
    	Object[] obs=getHost().search(tobject, condition);
        if (obs!=null && obs.length>0) {
        	int length=obs.length;
        	accs=new MessageAccount[length];
        	for (int i=0; i<length; i++)
        		if (obs[i]!=null)
        			accs[i]=new MessageAccount((StringHash)obs[i]);
        }
    	return accs;
    }
    
    private void disconnectAccounts() {
    	if (accounts==null || accounts.isEmpty())
    		return;
    	
    	Iterator<ArrayList<MessageAccount>> iterator=accounts.values().iterator();
    	ArrayList<MessageAccount> list;
    	while (iterator.hasNext()) {
    		list=iterator.next();
    		if (list!=null && !list.isEmpty()) {
    			for (MessageAccount acc:list) {
    				if (acc!=null)
    					acc.disconnect(getHost());
    			}
    		}
    	}
    	// disconnect wipes a device's credentials: the next run connects anew
    	accounts.clear();
    }

    @Override
	protected void close() {
    	disconnectAccounts();
	}

	private int getOnceCount() {
		// Zero or less means unread. A missing or non-positive parameter falls back to 50, and the
		// fallback is cached.
		if (onceCount<=0) {
			onceCount=DataUtility.StringToInt(getParameter(KEY_ONCE_COUNT));
			if (onceCount<=0)
				onceCount=50;
		}
		return onceCount;
	}

	private int getMaxSendTimes() {
		// Same lazy read as getOnceCount, with a fallback of 5.
		if (maxSendTimes<=0) {
			maxSendTimes=DataUtility.StringToInt(getParameter(KEY_MAX_SEND_TIMES));
			if (maxSendTimes<=0)
				maxSendTimes=5;
		}
		return maxSendTimes;
	}

	private int getType() {
		if (type==0) {
			type=DataUtility.StringToInt(getParameter("message_account_type"));
			// A parsed 0 leaves the field at 0, so the parameter is read and the error reported
			// again on every run. A negative value is kept and reported once.
			if (type<=0) {
	    		StringBuilder message=new StringBuilder();
	    		message.append("send MessageAccount type is not defined!");
	    		getHost().foregroundMessage(message.toString());
	    		getHost().backgroundMessage(4, message.toString(), 1);
	    	}
		}
		return type;
	}

	private long getReceiveCycle() {
		// Minutes are converted to milliseconds, so 5 becomes 300000. A missing or non-positive
		// value is stored as -1, so it is not read again and execute skips receiving.
		if (receiveCycle==0) {
			int cycle=DataUtility.StringToInt(getParameter(KEY_RECEIVE_CYCLE));
			if (cycle>0)
				receiveCycle=cycle*60000;
			else
				receiveCycle=-1;
		}
		return receiveCycle;
	}

	private TObject getMessageRecordObject() {
    	// The lookup is retried on each call while the object is missing, and each failed lookup
    	// reports the error again.
    	if (recordObject==null) {
    		recordObject=getHost().getObject("MessageRecord");
    		if (recordObject==null) {
        		StringBuilder message=new StringBuilder();
        		message.append("MessageRecord").append(":");
        		message.append(getHost().getLocaleObjectString("MessageRecord", "message.error.objectNotFound"));
        		getHost().foregroundMessage(message.toString());
        		getHost().backgroundMessage(4, message.toString(), 1);
        	}
    	}
        return recordObject;
    }
    
    private TObject getMessageAccountObject() {
    	// Same lazy lookup and error reporting as getMessageRecordObject, for MessageAccount.
    	if (accountObject==null) {
    		accountObject=getHost().getObject("MessageAccount");
    		if (accountObject==null) {
        		StringBuilder message=new StringBuilder();
        		message.append("MessageAccount").append(":");
        		message.append(getHost().getLocaleObjectString("MessageAccount", "message.error.objectNotFound"));
        		getHost().foregroundMessage(message.toString());
        		getHost().backgroundMessage(4, message.toString(), 1);
        	}
    	}
        return accountObject;
    }

}
