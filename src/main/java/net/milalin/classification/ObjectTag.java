/*
 * Wraps a tag record's StringHash and copies its target object, owner id and language into fields;
 * getInfo writes them back. It works out a default rights mask from the tag's owner and target,
 * and GetObjectTag loads one tag by id from the host.
 */
package net.milalin.classification;

import net.milalin.object.ObjectStructure;
import net.milalin.object.TObject;
import net.milalin.system.Host;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public class ObjectTag extends ObjectStructure {
	
	public static final String OBJECT = "ObjectTag";
	
	public static final String FIELD_ID = "tag_id";
	public static final String FIELD_CODE = "tag_code";
	public static final String FIELD_NAME = "tag_name";
	public static final String FIELD_OBJECT = "tag_object";
	public static final String FIELD_OWNER = "tag_owner";
	public static final String FIELD_LANGUAGE = "tag_language";
	public static final String FIELD_COUNT = "tag_count";
	public static final String FIELD_ENFORCE = "tag_enforce";
	public static final String FIELD_PRIVATE = "tag_private";

	private String targetObject;
	
	private long ownerId;
	
	/**
	 * Owner cache that getOwner fills; setOwnerId clears it whenever the id changes.
	 */
	User owner;
	
	private String language;
	
	public ObjectTag(StringHash info) {
		super(info);
	}
	
	/**
	 * @see net.milalin.object.ObjectStructure#setInfo(net.milalin.util.StringHash)
	 */
	public void setInfo(StringHash info) {
		// The base class is updated first. A null info then returns early and leaves the three
		// extra fields unchanged.
		super.setInfo(info);
		
		if (info == null ) return;
		
		this.setTargetObject(info.get(FIELD_OBJECT));
		this.setOwnerId(DataUtility.StringToLong(info.get(FIELD_OWNER)));
		this.setLanguage(info.get(FIELD_LANGUAGE));
	}
	
	/**
	 * @see net.milalin.object.ObjectStructure#getInfo()
	 */
	public StringHash getInfo() {
		// Writes the current field values over the three keys, so setter calls made after setInfo
		// appear in the result.
		StringHash info = super.getInfo();
		if (info != null ) {
			info.put(FIELD_OBJECT, this.getTargetObject());
			info.put(FIELD_OWNER, this.getOwnerId());
			info.put(FIELD_LANGUAGE, this.getLanguage());
		}
		return info;
	}
	
	public String getTargetObject() {
		return targetObject;
	}
	
	public void setTargetObject(String targetObject) {
		this.targetObject = targetObject;
	}
	
	/**
	 * 查询权限时，判断是否为拥有者。
	 * 0，不为特定归属，其他值为拥有者的用户ID
	 * @return
	 */
	public long getOwnerId() {
		return ownerId;
	}
	
	public void setOwnerId(long ownerId) {
		// The cache is cleared only on a real change, so setting the same id keeps the cached
		// User.
		if (this.ownerId != ownerId) owner = null;
		this.ownerId = ownerId;
	}

	
	/**
	 * The first non-null user found is cached until the owner id changes. Later calls ignore their host argument, and a null
	 * result is looked up again.
	 */
	public User getOwner(Host host) {
		if (owner == null ) {
			owner = User.GetUser(host, getOwnerId());
		}
		return owner;
	}
	
	public String getLanguage() {
		return language;
	}
	
	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * 根据标签归属的类型来返回一个默认的权限
	 * @see net.milalin.object.ObjectStructure#_getRight(net.milalin.system.Host, net.milalin.system.User)
	 * 
	 * 根据 标签的拥有者，来计算节点的权限
	 * 0：为所有用户拥有
	 * uid：用户为拥有者
	 */
	protected int _getRight(Host host, User user) {
		// A private tag on a target object gives 0x1a to its owner and 2 to a customer-service
		// normal user; for example owner 42 with user 42 gives 0x1a. A public tag gives 2 to
		// anyone, including a null user. A tag with no target gives 2 only to customer-service
		// normal users.
		int right = 0;
		String tagObject = this.getTargetObject();
		
		if ( tagObject != null && !tagObject.isEmpty() ) {
			long ownerId = this.getOwnerId();
			if ( ownerId != 0 ) {
				if ( user != null && user.isNormalUser(host) ) {
					if ( user.getId() == ownerId ) {
						right = right | 0x1a;
					} else if (user.isCustomerServiceRole()) {
						right = right | 2;
					}
				}
			} else {
				right = right | 2;
			}
		} else {
			if ( user != null && user.isNormalUser(host) && user.isCustomerServiceRole()) {
				right = right | 2;
			}
		}
		
		return right;
	}
	
	/**
	 * @see net.milalin.object.ObjectStructure#getObjectName()
	 */
	public String getObjectName() {
		return ObjectTag.OBJECT;
	}

	public static ObjectTag GetObjectTag(Host host, long tagId) {
		// Id 0 is treated as no tag. Null is also returned when the type is unknown or the record
		// is not found.
		if (host == null || tagId == 0) return null;
		
		TObject tobject = host.getObject(OBJECT);
		
		if (tobject == null ) return null;
		
		ObjectTag tag = null;
		
		StringHash info = host.getInfo(tobject, tagId);
		
		if ( info != null ) {
			tag = new ObjectTag(info);
		}
		
		return tag;
	}

}
