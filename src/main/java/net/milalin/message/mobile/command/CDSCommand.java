/*
 * Handles a delivery status report from the mobile device. The line is parsed into a CDSStructure,
 * then MobileSendQueue records are searched page by page for one whose phone slot carries the
 * report's phone and send code. The first match has that slot's status and send code rewritten and
 * saved through the host, and the search stops there. DealAnswer separately reports a send result
 * to the queue's own object: it instantiates that object's answer command as a MessageAnswer and
 * calls it once per phone.
 */
package net.milalin.message.mobile.command;

import net.milalin.comm.mobile.MobileCommDevice;
import net.milalin.database.Condition;
import net.milalin.message.Message;
import net.milalin.message.MessageAnswer;
import net.milalin.message.mobile.MobileSendQueue;
import net.milalin.object.Command;
import net.milalin.object.TObject;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.util.StringHash;

public class CDSCommand implements ATCommand{

	@Override
	public void execute(Host host, MobileCommDevice comm, String comstr, MessageListener list) {
		// Nothing is logged on these early exits; only a report that parses reaches the listener.
		if(host == null || comm == null || comstr == null || comstr.length()<=0)
			return;
		TObject tobject = host.getObject("MobileSendQueue");
		if(tobject == null)
			return;
		CDSStructure cds = CDSStructure.GetCDSStructure(comstr);
		if(cds == null)
			return;
		{
			StringBuilder builder = new StringBuilder();
			builder.append("ATMobile command: CDS - received message[");
			builder.append(cds.getPhone());
			builder.append(";");
			builder.append(cds.getId());
			builder.append(";status=");
			builder.append(cds.getStatus());
			builder.append("]");
			if(list != null)
				list.appendln(builder.toString());
		}
		// Each filter value is wrapped in percent signs and given operator code 9. The phone first
		// goes through Condition.GetLikeValue, while the send code is appended as is. The search
		// only narrows the candidates, and the loop below rechecks phone and send code exactly for
		// each slot.
		Condition cond = new Condition();
		cond.add("queue_status", "%11%", 9);
		StringBuilder build = new StringBuilder();
		build.append("%");
		build.append(cds.getId());
		build.append("%");
		cond.add("queue_sendcode", build.toString(), 9);
		build = new StringBuilder();
		build.append("%");
		build.append(Condition.GetLikeValue(cds.getPhone(), host));
		build.append("%");
		cond.add("queue_phone", build.toString(), 9);
		// Newest records come first, 20 per page, so the most recent sending to that phone wins
		// when several records carry the same code.
		cond.setOrder("queue_ontime");
		cond.setDesc(true);
		cond.setCount(20);
		int skip = 0;
		Object objs[] = null;
		// Each page advances the skip by the number of rows returned. The loop ends on a null
		// result or a short page, e.g. pages of 20 and then 7 rows stop after the second page.
		do{
			cond.setSkip(skip);
			objs = host.search(tobject, cond);
			if(objs != null && objs.length>0){
				for(int i=0,len = objs.length;i<len;i++){
					if(objs[i] == null)
						continue;
					MobileSendQueue queue = new MobileSendQueue((StringHash)objs[i]);
					String phones[] = queue.getMatchPhones();
					if(phones == null || phones.length<=0)
						continue;
					// The phones, status and send-code arrays are read with the same index j, so
					// status and sendcode must be at least as long as phones.
					int index = -1;
					int status[] = queue.getMatchStatus();
					int sendcode[] = queue.getMatchSendCode();
					for(int j=0;j<phones.length;j++){
						if(phones[j] == null || (!phones[j].equals(cds.getPhone())))
							continue;
						if(sendcode[j] == cds.getId()){
							index = j;
							break;
						}
					}
					if(index >= 0){
						StringHash info = new StringHash();
						// Only STATUS_OK stores 20, while STATUS_FAILURE and every other code
						// store 99. The send code is reset to -1 in every case, so the slot no
						// longer holds the report's id.
						switch (cds.getStatus()) {
						case CDSStructure.STATUS_OK:
							status[index] = 20;
							sendcode[index] = -1;
							break;
						case CDSStructure.STATUS_FAILURE:
							status[index] = 99;
							sendcode[index] = -1;
							break;
						default:
							status[index] = 99;
							sendcode[index] = -1;
							break;
						}
						// The changed arrays go back into the queue so that getStatus and
						// getSendCode return the values saved below; only these two fields are
						// written.
						queue.setStatus(status);
						queue.setSendCode(sendcode);
						info.put("queue_status", queue.getStatus());
						info.put("queue_sendcode", queue.getSendCode());
						boolean suc = host.setInfo(tobject, queue.getId(), info);
						if(list != null){
							if(suc)
								list.appendln("ATMobile command: CDS - set info success");
							else
								list.appendln("ATMobile command: CDS - set info failure");
						}
						// One report updates at most one slot, so the whole search ends at the
						// first match.
						return;
					}
				}
				skip+=objs.length;
			}
		}while(objs != null && objs.length == cond.getCount());
	}
	
	/**
	 * A missing queue object returns quietly, while a missing answer command or a class that is
	 * not a MessageAnswer is logged before returning. One instance serves every phone, phones
	 * whose message cannot be built are skipped, and sent is passed through unchanged.
	 */
	public static void DealAnswer(Host host,MobileSendQueue queue,String phones[],int sent,MessageListener list){
		if(host == null || queue == null || phones == null || phones.length<=0)
			return;
		TObject tobject = host.getObject(queue.getObject());
		if(tobject == null)
			return;
		Command command = tobject.getCommand("answer");
		if(command == null){
			if(list != null)
				list.appendln(" CDSCommand : can't find answer");
			return;
		}
		if(list != null){
			StringBuilder builder = new StringBuilder();
			builder.append("SYS: CDSCommand : answer command -");
			builder.append(command.getName());
			builder.append("[").append(command.getClassName()).append("]");
			list.appendln(builder.toString());
		}
		Object objs = host.makeInstance(command.getClassName());
		if(objs == null || (!(objs instanceof MessageAnswer))){
			if(list != null){
				StringBuilder builder = new StringBuilder();
				builder.append("SYS: CDSCommand : answer command is not an instance of MessageAnswerInterface - ");
				builder.append(command.getName());
				builder.append("[").append(command.getClassName()).append("]");
				list.appendln(builder.toString());
			}
			return;
		}
		for(int i=0;i<phones.length;i++){
			Message msg = queue.toMessage(phones[i]);
			if(msg != null)
				((MessageAnswer)objs).sent(host, msg, msg.getReceiver(), sent, list);
		}
		return;
	}

}
