/*
 * Handles a new-message indication. The indication gives an index, and every stored message from
 * that index down to 1 is read from the device and recorded in the MobileRecvQueue object. Once a
 * message is recorded, it is deleted from the device. AddRecvQueue returns the id of an existing
 * record with the same time, device, phone and text, or else adds a new record with status 0, so
 * rereading a message does not duplicate it.
 */
package net.milalin.message.mobile.command;

import net.milalin.comm.mobile.MobileCommDevice;
import net.milalin.comm.mobile.ReceivedMessage;
import net.milalin.database.Condition;
import net.milalin.message.mobile.MobileRecvQueue;
import net.milalin.object.ObjectStructure;
import net.milalin.object.TObject;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.util.StringHash;

public class CMTICommand implements ATCommand{

	@Override
	public void execute(Host host, MobileCommDevice comm, String comstr, MessageListener list) {
		if(host == null || comm == null || comstr == null || comstr.length()<=0)
			return;
		CMTIStructure cmti = CMTIStructure.GetCMTIStructure(comstr);
		if(cmti == null)
			return;
		if(list != null){
			StringBuilder builder = new StringBuilder();
			builder.append("Receivcd CMTI message -");
			builder.append(cmti.getNumber());
			builder.append("[").append(cmti.getMemoryName()).append("]");
			list.appendln(builder.toString());
		}
		// Without a positive device id nothing is read, since every record is keyed by device.
		long deviceid = comm.getDeviceId();
		if(deviceid <= 0)
			return;
		// Counts down from the indicated index, e.g. 3 reads slots 3, 2 and 1; empty slots are
		// skipped.
		for(int i=cmti.getNumber();i>0;i--){
			ReceivedMessage message = comm.readMessage(i);
			if(message == null)
				continue;
			long queueid = AddRecvQueue(host, message, deviceid, list);
			// Removal follows the queue call only when it returned a valid id.
			if(queueid > 0)
				comm.removeMessage(i);
		}
	}
	
	/**
	 * Returns 0 when nothing could be stored, which leaves the message on the device.
	 */
	public static long AddRecvQueue(Host host,ReceivedMessage message,long deviceid,MessageListener list){
		if(host == null || message == null || deviceid <= 0)
			return 0;
		TObject tobject = host.getObject("MobileRecvQueue");
		if(tobject == null)
			return 0;
		long objectid = 0;
		String content = message.getContent();
		Condition cond = new Condition();
		cond.add("queue_time", message.getTime());
		cond.add("queue_device", deviceid);
		cond.add("queue_phone", message.getPhone());
		cond.add("queue_message", content);
		cond.setCount(1);
		Object objs[] = host.search(tobject, cond);
		// A match returns the existing id, so a message that is already stored is still removed by
		// the caller.
		if(objs != null && objs.length>0 && objs[0] != null){
			MobileRecvQueue queue = new MobileRecvQueue((StringHash)objs[0]);
			objectid = queue.getId();
		}else{
			// New records start from the object's initial field values, then receive a localized
			// name and status 0.
			StringHash info = ObjectStructure.GetInitInfo(host, tobject, null);
			if(info != null){
				info.put("queue_name", host.getLocaleManager().getObjectString("MobileAccount", "message.message"));
				info.put("queue_device", deviceid);
				info.put("queue_time", message.getTime());
				info.put("queue_phone", message.getPhone());
				info.put("queue_message", content);
				info.put("queue_status", 0);
				objectid = host.addInfo(tobject, info);
			}
		}
		return objectid;
	}

}
