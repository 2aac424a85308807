/*
 * Sends queued SMS message records in batches each time execute runs. execute stops the service
 * when the host or the MessageRecord object is missing. Otherwise sendSMS() searches with the
 * cached type 2 base condition plus an ontime condition on the current time. It sends each row
 * through Device.SendSMS, writes the new send count and status back, and pauses 100 ms between
 * records. An interrupt ends the batch early.
 */
package net.milalin.message.service;

import net.milalin.database.Condition;
import net.milalin.message.MessageRecord;
import net.milalin.object.TObject;
import net.milalin.resource.Device;
import net.milalin.service.IpsayService;
import net.milalin.util.StringHash;

public class SMSService extends IpsayService {
	
	private TObject tobject;
	private Condition condition;

    @Override
	protected void execute() {
		if (getHost() == null) {
			foregroundMessage("Host is null");
			setStop(true);
		}
		else if (getObject() == null) {
			StringBuilder sb=new StringBuilder();
			sb.append("MessageRecord").append(": ");
			sb.append(getHost().getLocaleObjectString("MessageRecord", "message.error.objectNotFound"));
			foregroundMessage(sb.toString());
			setStop(true);
		}
		else
			sendSMS();
	}
    
    private void sendSMS() {
    	Condition condition=getCondition();
    	if (condition!=null) {
    		// The time condition goes onto the getCopy result, so the cached base from
    		// getCondition does not gain one more condition per run.
    		Condition c=condition.getCopy();
        	c.add("message_record_ontime", getHost().currentTimeMillis(), -2);
        	Object[] obs=getHost().search(getObject(), c);
        	if (obs!=null && obs.length>0) {
        		MessageRecord message;
        		// The interrupt check lets an interrupt caught during the pause end the batch.
        		// Records not yet reached keep their stored state for a later run.
        		for (int i=0; i<obs.length && !Thread.currentThread().isInterrupted(); i++)
        			if (obs[i]!=null) {
        				message=new MessageRecord((StringHash)obs[i]);
        				sendSMS(message);
        			}
        	}
    	}
    }
    
    private void sendSMS(MessageRecord message) {
    	boolean flag=Device.SendSMS(getHost(), message.getNumber(), message.getContent());
    	StringHash info=new StringHash();
    	
    	// A failed send sets status -1 only once the new count passes 3: times 3 becomes 4 and the
    	// record is closed. Earlier failures write no status, so the record is searched again.
    	int times=message.getTimes()+1;
    	info.put("message_record_times", times);
    	if (flag) {
    		info.put("message_record_time", getHost().currentTimeMillis());
    		info.put("message_record_status", 1);
    	}
    	else if (times>3)
    		info.put("message_record_status", -1);
    	
    	getHost().setInfo(getObject(), message.getId(), info);
    	
    	try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			StringBuilder error=new StringBuilder();
			error.append("InterruptedException when thread sleep! - ");
			if (e!=null)
				error.append(e.getMessage());
			backgroundMessage(3, error.toString(), 1);
			// The loop condition in sendSMS() reads the restored flag. Without it, the remaining
			// records would still be sent after an interrupt.
			Thread.currentThread().interrupt();
		}
    }
    

    @Override
	protected void close() {}
	
	private TObject getObject() {
		if (tobject==null)
			tobject=getHost().getObject("MessageRecord");
		return tobject;
	}
    
    private Condition getCondition() {
    	if (condition!=null)
    		return condition;
    	
    	condition=new Condition();
    	condition.add("message_record_type", 2L);
    	condition.add("message_record_mode", 1L);
    	condition.add("message_record_status", 0L);
    	condition.setCount(50);
    	return condition;
    }
    
}
