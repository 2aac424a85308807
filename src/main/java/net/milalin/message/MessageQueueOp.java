/*
 * Handles operations on MessageQueue objects: it builds MessageQueue structures from info maps,
 * names the object type and decides rights from the entry's owner. Owner and owner id come from
 * the loaded object info when there is one, otherwise from request parameters. Both are cached in
 * fields after the first successful read.
 */
package net.milalin.message;

import net.milalin.database.Condition;
import net.milalin.object.ObjectOp;
import net.milalin.object.ObjectStructure;
import net.milalin.object.TObject;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public class MessageQueueOp extends ObjectOp
{
	public MessageQueueOp(Host host)
	{
		super(host);
	}
	
	public MessageQueueOp(String tcode, String ip, MessageListener ml)
	{
		super(tcode, ip, ml);
	}
	
	public MessageQueueOp(String tcode, String ip, StringHash para, MessageListener ml)
	{
		super(tcode, ip, para, ml);
	}

	/**
	 * Yields 33 only when a normal user matches an owner of kind "User" with the same id, for
	 * example ownerId 12 and user id 12; every other case yields 0.
	 */
	protected int _getRight()
	{
		int right = 0;
		User user = getUser();
		if (user != null && user.isNormalUser(getHost()))
		{
			if ("User".equals(getOwner()) && user.getId() == getOwnerId()) right = 33;
		}
		return right;
	}
	
	public StringHash checkInfo(StringHash oinfo, StringHash info, boolean b)
	{
		info = super.checkInfo(oinfo, info, b);
		return info;
	}	

	public Condition getObjectCondition(TObject tobject, StringHash para)
	{
		Condition c = new Condition();
		return c;
	}

	public ObjectStructure getStructure(StringHash info)
	{
		return getMessageQueue(info);
	}
	
	public MessageQueue getMessageQueue(StringHash info)
	{
		if (info != null) return new MessageQueue(info);
		return null;
	}

	public String getObjectName()
	{
		return MessageQueue.OBJECT;
	}
	
	private String owner;
	
	private String getOwner()
	{
		if (owner != null) return owner;
		
		StringHash info = getObjectInfo();
		if (info != null) 
		{
			owner = info.get(MessageQueue.FIELD_OWNER);
		}
		else
		{
			owner = getParameterValue(MessageQueue.FIELD_OWNER);
		}
		return owner;
	}
	
	/**
	 * -1 marks the id as not yet read. If neither the object info nor the parameter supplies it,
	 * it stays -1 and the lookup runs again on the next call.
	 */
	private long ownerId = -1;
	
	private long getOwnerId()
	{
		if (ownerId != -1) return ownerId;

		StringHash info = getObjectInfo();
		if (info != null) 
		{
			ownerId = DataUtility.StringToLong(info.get(MessageQueue.FIELD_OWNERID));
		}
		else
		{
			String oid = getParameterValue(MessageQueue.FIELD_OWNERID);
			if (oid != null) ownerId = DataUtility.StringToLong(oid);
		}
		return ownerId;
	}
}
