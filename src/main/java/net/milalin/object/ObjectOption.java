package net.milalin.object;

import net.milalin.database.Condition;
import net.milalin.system.Host;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/**
 * Option attached to an object.
 * 
 */
public class ObjectOption extends ObjectStructure {

	/** 对象名称 */
	public final static String OBJECT = "ObjectOption";
	
	/** 属性名称 */
	public final static String FIELD_ID = "option_id";
	public final static String FIELD_CODE = "option_code";
	public final static String FIELD_NAME = "option_name";
	public final static String FIELD_OBJECTNAME = "option_objectName";
	public final static String FIELD_OBJECTID = "option_objectId";
	public final static String FIELD_OWNER = "option_owner";
	public final static String FIELD_VALUE = "option_value";

	private String targetObjectName;   // 目标对象名称
	private long targetObjectId;       // 目标对象ID
	private long ownerId;              // 所属人ID
	private User owner;                // 所属人
	private String value;

	/**
	 * Creates object.
	 * 
	 * @param info
	 *            Information.
	 */
	public ObjectOption(StringHash info) {
		super(info);
	}

	/**
	 * Sets information.
	 * 
	 * @param info
	 *            Information.
	 */
	@Override
	public void setInfo(StringHash info) {
		super.setInfo(info);
		// Null info leaves the option fields as they were.
		if (info == null)
			return;
		setTargetObjectName(info.get(FIELD_OBJECTNAME));
		setTargetObjectId(DataUtility.StringToLong(info.get(FIELD_OBJECTID)));
		setOwnerId(DataUtility.StringToLong(info.get(FIELD_OWNER)));
		setValue(info.get(FIELD_VALUE));
	}

	/**
	 * Gets information.
	 * 
	 * @return Information.
	 */
	@Override
	public StringHash getInfo() {
		StringHash info = super.getInfo();
		if (info != null) {
			info.put(FIELD_OBJECTNAME, getTargetObjectName());
			info.put(FIELD_OBJECTID, getTargetObjectId());
			info.put(FIELD_OWNER, getOwnerId());
			info.put(FIELD_VALUE, getValue());
		}
		return info;
	}

	/**
	 * Gets target object name.
	 * 
	 * @return Target object name.
	 */
	public String getTargetObjectName() {
		return targetObjectName;
	}

	/**
	 * Sets target object name.
	 * 
	 * @param targetObjectName
	 *            Target object name.
	 */
	public void setTargetObjectName(String targetObjectName) {
		this.targetObjectName = targetObjectName;
	}

	/**
	 * Gets target object ID.
	 * 
	 * @return Target object ID.
	 */
	public long getTargetObjectId() {
		return targetObjectId;
	}

	/**
	 * Sets target object ID.
	 * 
	 * @param targetObjectId
	 *            Target object ID.
	 */
	public void setTargetObjectId(long targetObjectId) {
		this.targetObjectId = targetObjectId;
	}

	/**
	 * Gets owner ID.
	 * 
	 * @return Owner ID.
	 */
	public long getOwnerId() {
		return ownerId;
	}

	/**
	 * Sets owner ID.
	 * 
	 * @param ownerId
	 *            Owner ID.
	 */
	public void setOwnerId(long ownerId) {
		this.ownerId = ownerId;
		// Drops the cached owner so getOwner loads the user for the new id.
		this.owner = null;
	}

	/**
	 * Gets owner.
	 * 
	 * @param host
	 *            Host.
	 * @return Owner.
	 */
	public User getOwner(Host host) {
		// The owner is loaded once and cached until setOwnerId. A null result is not cached, so
		// the lookup is retried on the next call.
		if (this.owner == null) {
			this.owner = User.GetUser(host, this.getOwnerId());
		}
		return this.owner;
	}

	/**
	 * Gets value.
	 * 
	 * @return Value.
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Sets value.
	 * 
	 * @param value
	 *            Value.
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Gets role right of user to this object.
	 * 
	 * @param host
	 *            Host.
	 * @param user
	 *            User.
	 * @return Right.
	 */
	@Override
	protected int _getRight(Host host, User user) {
		int right = 0;
		if (user != null) {
			// Owner id 0 marks a public option. Any normal user gets right 2, and so does a call
			// with no user. The owner gets 255. Everyone else, including any user when the owner
			// cannot be loaded, gets 0.
			if (this.getOwnerId() == 0) {
				if (user.isNormalUser(host)) {
					right = 2;
				}
			} else {
				User o = getOwner(host);
				if (o != null && user.getId() == o.getId()) {
					right = 255;
				}
			}
		} else {
			if (this.getOwnerId() == 0) {
				right |= 2;
			}
		}
		return right;
	}

	/**
	 * Gets object name this class operating.
	 * 
	 * @return Object name.
	 */
	@Override
	public String getObjectName() {
		return OBJECT;
	}

	/**
	 * 获取对象的选项
	 * @param host
	 *            Host.
	 * @param objectName
	 *            目标对象名称
	 * @param objectId
	 *            目标对象ID
	 * @return 选项，不存在时为 null
	 */
	public static ObjectOption GetObjectOption(Host host, String objectName, long objectId) {
		// Returns null for a missing host, a missing or empty target name, an unknown schema or no
		// match. Target id 0 is still searched.
		if (host == null || objectName == null || objectName.isEmpty()) {
			return null;
		}
		
		TObject optionObject = host.getObject(OBJECT);
		if (optionObject == null) {
			return null;
		}
		Condition condition = new Condition();
		condition.add(FIELD_OBJECTNAME, objectName);
		condition.add(FIELD_OBJECTID, objectId);
		// Only the first match is taken. If several options share the same target, the one
		// returned depends on search order.
		condition.setCount(1);
		Object[] obs = host.search(optionObject, condition);
		if (obs != null && obs.length > 0 && obs[0] != null) {
			return new ObjectOption((StringHash) obs[0]);
		} else {
			return null;
		}
	}
}
