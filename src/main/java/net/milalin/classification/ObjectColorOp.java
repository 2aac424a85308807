/*
 * Manages "ObjectColor" records, which are color labels tied to a target object name and an owner
 * id, where owner 0 marks a public label. It adds to the base rights: a read with the read-option
 * flag gains bit 2 on id rights. A normal user gains 4 when the target object's color_private
 * option is 1, and 0x10 when they own every record being acted on. Before saving, checkInfo checks
 * the owner, the private permission and duplicate code or name. A read with read-option returns
 * the target's color_enforce and color_private options instead of the record, and getFields trims
 * its fields to match.
 */
package net.milalin.classification;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
import net.milalin.util.StringHash;

public class ObjectColorOp extends ObjectOp {
	
	/**
	 * A true value switches read into option mode; _getIdRight, getObjectInfo and getFields each
	 * test it the same way, so they must change together.
	 */
	private static String KEY_READ_OPTION = "read-option";
	
	private static String KEY_COLOR_CHOOSE_LIST = "color-choose";
	
	/**
	 * Cached options for the target object; once built they are never reloaded for the life of
	 * this operation.
	 */
	private StringHash option;

	public ObjectColorOp(Host host) {
		super(host);
	}
	
	public ObjectColorOp(String token, String request, MessageListener listener) {
		super(token, request, listener);
	}
	
	public ObjectColorOp(String token, String request, StringHash parameter, MessageListener listener) {
		super(token, request, parameter, listener);
	}
	
	@Override
	protected int _getIdRight() {
		
		int right = super._getIdRight();
		
		// Only a read in option mode gains bit 2; every other command keeps the inherited id
		// rights.
		if ("read".equals(this.getCommandName()) && DataUtility.StringToBoolean(this.getParameterValue(KEY_READ_OPTION)))
			right = right | 2;
		return right;
		
	}
	
	/**
	 * @see net.milalin.object.ObjectOp#_getRight()
	 * 
	 */
	@Override
	protected int _getRight() {
		// Bit 1 is granted to every caller, including a null or non-normal user.
		int right = 1;
		User user = this.getUser();
		
		if ( user != null && user.isNormalUser(getHost()) ) {
			
			//has private rights
			if ( DataUtility.StringToInt(this.getOption("color_private")) == 1 ) {
				right = right | 4;
			}
			
			// isRightForRemoveList also returns true when there are no ids or no target type, so a
			// normal user then gets 0x10 too.
			if ( isRightForRemoveList() ) {
				right = right | 0x10;
			}
			
		}
		
		return right;		
	}
	
	/**
	 * 查询要删除的Id数组，拥有者列表
	 * @return
	 */
	private boolean isRightForRemoveList() {
		
		// Starts true and turns false only when a found record has a different owner; a null user,
		// missing type, empty ids or no search hits all leave it true.
		boolean flag = true;
		User user = this.getUser();
		long[] ids = this.getObjectIds();
		TObject tobject = this.getHost().getObject(this.getObjectName());
		
		if ( user != null && user.isNormalUser(this.getHost()) 
				&& tobject != null && ids!= null && ids.length > 0) {
			
			Condition condition = new Condition();
			
			StringBuilder sql = new StringBuilder();
			// For ids {5, 9} this builds "<identity>='5' OR <identity>='9'".
			for ( int i =0;i<ids.length;i++ ) {
				if (i > 0 ) sql.append(" OR ");
				sql.append(tobject.getIdentity()).append("='").append(ids[i]).append("'");
			}
			
			condition.addCommand(sql.toString());
			
			Object[] obs = this.getHost().search(tobject, condition);
			
			if ( obs != null && obs.length > 0 ) {
				for ( int j=0;j<obs.length;j++ ) {
					if (obs[j] instanceof StringHash) {
						StringHash info = (StringHash) obs[j];
						// Owners are compared by value, so a public record with owner 0 blocks the
						// right unless the user id is also 0.
						if ( DataUtility.StringToLong(info.get("color_owner")) != user.getId() ) {
							flag = false;
							break;
						}
					}
				}
			}

		}
		
		return flag;
	}

	public String getObjectName() {
		return "ObjectColor";
	}

	public ObjectStructure getStructure(StringHash info) {
		return getObjectColor(info);
	}
	
	public ObjectColor getObjectColor(StringHash info) {
		if (info != null)
			return new ObjectColor(info);
		return null;
	}
	
	/**
	 * @see net.milalin.object.ObjectOp#checkInfo(net.milalin.util.StringHash, net.milalin.util.StringHash, boolean)
	 * 
	 * add :: 不允许是私有的标签
	 */
	protected StringHash checkInfo(StringHash originInfo, StringHash checkInfo, boolean isAdd) {
		
StringHash info = null;
		
		// Checks run in order: owner exists, private permission, then duplicates. Each failure
		// shows a message and returns null, and only a clean record reaches super.checkInfo.
		long ownerId = DataUtility.StringToLong(getInfoValue("color_owner", checkInfo, originInfo));
		
		//允许为0，0是公共的标签
		if ( !ownerIsValid(ownerId) ) {
			//"参数缺少或错误"
			StringBuilder msg = new StringBuilder()
			.append(getLocaleObjectString("message.error.paramColorObject"))
			.append(getLocaleObjectString("message.conj.or"))
			.append(getLocaleObjectString("message.error.paramColorOwner"));
			
			foregroundMessage(msg.toString());
			
			return info;
		}
		
		//not contains permission of public
		if ( ownerId != 0 ) {
			// A non-public owner is allowed only when the target object's color_private option is
			// exactly 1.
			if (DataUtility.StringToInt(this.getOption("color_private")) != 1) {
				//"未定义为非公有标签"
				foregroundMessage(getLocaleObjectString("message.error.notDefinedPrivate"));
				return info;
			}
		}
		
		// recordExistCheck returns -1 for missing input or a failed search, 0 for no clash, and
		// the clash count otherwise.
		int repeatNum = recordExistCheck(originInfo, checkInfo, isAdd);
		
		if (repeatNum == -1) {
			//"参数错误或缺失"
			StringBuilder msg = new StringBuilder()
			.append(getLocaleObjectString("message.error.paramError"))
			.append(getLocaleObjectString("message.conj.or"))
			.append(getLocaleObjectString("message.error.paramFault"));
			
			foregroundMessage(msg.toString());
		} else if (repeatNum > 0) {
			//"已存在代码或名称"
			StringBuilder msg = new StringBuilder()
			.append(getLocaleObjectString("message.error.codeExisted"))
			.append(getLocaleObjectString("message.conj.or"))
			.append(getLocaleObjectString("message.error.nameExisted"));
			
			foregroundMessage(msg.toString());
		} else if (repeatNum == 0) {
			info = super.checkInfo(originInfo, checkInfo, isAdd);
		}
		
		return info;
	}

	/**
	 * check fields target object, owner ID, code and name is repeat or not
	 * -1 -- no enough parameters,
	 * 0 -- correct,
	 * >0 -- repeat, the number of repeated items
	 * 
	 * @param originInfo
	 * @param checkInfo
	 * @param isAdd 
	 * @return
	 */
	private int recordExistCheck(StringHash originInfo, StringHash checkInfo, boolean isAdd) {
		
		// Also stays -1 when the host is missing or not alive, or when the type cannot be
		// resolved.
		int flag = -1;
		
		String object = getInfoValue("color_object", checkInfo, originInfo);
		long ownerId = DataUtility.StringToLong(getInfoValue("color_owner", checkInfo, originInfo));
		String code = getInfoValue("color_code", checkInfo, originInfo);
		String name = getInfoValue("color_name", checkInfo, originInfo);

		//need target object
		if ( object == null || object.isEmpty() ) return flag;
		
		Host host = getHost();
		TObject tobject = getObject();
		
		if ( host !=null && host.isAlive() && tobject != null ) {
			
			// Code and name are searched separately, and each search is limited to labels the
			// owner can see on the same target object.
			Object[] byCode = searchExisting(host, tobject, object, ownerId, "color_code", code);
			Object[] byName = searchExisting(host, tobject, object, ownerId, "color_name", name);
			// A null result from either search is treated as failure, not as "no match".
			if ( byCode == null || byName == null ) return flag;
			
			List<Object> found = new ArrayList<Object>();
			// Deduplicates by id, so a record that matches both code and name counts once. For
			// example, record 7 in both lists gives one entry. Entries that are not StringHash are
			// added without this check.
			Set<Long> foundIds = new HashSet<Long>();
			for (Object[] part : new Object[][] { byCode, byName }) {
				for (int i=0; i<part.length; i++) {
					if (part[i] instanceof StringHash) {
						ObjectColor oc = getObjectColor((StringHash) part[i]);
						if ( oc != null && !foundIds.add(oc.getId()) ) continue;
					}
					found.add(part[i]);
				}
			}
			Object[] objs = found.toArray();
			
			// On add, every match counts. On edit, the record being edited is skipped, so editing
			// 7 with matches {7, 9} gives 1.
			if (isAdd) {
				flag = objs.length;
			} else {
//				只是修改时不包括自身的ID
				flag = 0;
				for (int i=0; i<objs.length; i++) {
					if (objs[i] instanceof StringHash) {
						ObjectColor oc = getObjectColor((StringHash) objs[i]);
						if ( oc != null && getObjectId() != oc.getId())
							flag++;
					}
				}
			}
		}
		
		return flag;
	}
	
	// records of the target object visible to the owner whose given field equals the value
	private Object[] searchExisting(Host host, TObject tobject, String object, long ownerId, String field, String value) {
		// A null value means no clash on that field; an empty string is still searched.
		if ( value == null ) return new Object[0];
		
		Condition condition = new Condition();
		condition.add("color_object", object);
		
		// A private owner clashes with public labels and with their own labels; owner 0 is checked
		// only against public labels.
		if ( ownerId != 0 ) {
			String s = new StringBuilder().append("(color_owner='0')")
			.append(" OR ")
			.append(new StringBuilder().append("(color_owner='").append(ownerId).append("')").toString())
			.toString();
			
			condition.addCommand(s);
		} else {
			condition.add("color_owner", ownerId);
		}
		
		condition.add(field, value);
		
		return host.search(tobject, condition);
	}
	
	/**
	 * @see net.milalin.object.ObjectOp#getObjectInfo()
	 * 
	 * fields include ObjectOption, when read ObjectColor
	 * 
	 */
	public StringHash getObjectInfo() {
		
		StringHash info = null;
		
		// This must test the same condition as _getIdRight so that the extra read right matches
		// the option data returned.
		if ("read".equals(this.getCommandName())
				&& DataUtility.StringToBoolean(this.getParameterValue(KEY_READ_OPTION)) ) {
			info = this.getOptionFromObjectOption();
		} else {
			info = super.getObjectInfo();
		}
		
		return info;
	}
	
	/**
	 * @see net.milalin.object.ObjectOp#getFields(TObject, net.milalin.util.StringHash, Unit[], boolean)
	 */
	public Field[] getFields(TObject tobject, StringHash info, Unit[] items, boolean detail) {
		
		Field[] fields = null;
		
		// Trimming applies only to read. Option mode keeps only color_enforce and color_private,
		// and plain read drops those two. Both drop null items and items with null names.
		if ("read".equals(this.getCommandName())) {
			if ( DataUtility.StringToBoolean(this.getParameterValue(KEY_READ_OPTION)) ) {
				List<Unit> ls = new ArrayList<Unit>();
				for (int i=0;i<items.length;i++) {
					Unit item = items[i];
					if ( item != null && item.getName() != null) {
						String field = item.getName();
						if (field.equals("color_enforce") || field.equals("color_private")) {
							ls.add(item);
						}
					}
				}
				items = ls.toArray(new Unit[ls.size()]);
			} else {
				List<Unit> ls = new ArrayList<Unit>();
				for (int i=0;i<items.length;i++) {
					Unit item = items[i];
					if ( item != null && item.getName() != null) {
						String field = item.getName();
						if (!field.equals("color_enforce") && !field.equals("color_private")) {
							ls.add(item);
						}
					}
				}
				items = ls.toArray(new Unit[ls.size()]);
			}
			
			fields = super.getFields(tobject, info, items, detail);
		} else {
			fields = super.getFields(tobject, info, items, detail);
		}
		
		return fields;
	}

	@Override
	public Condition getObjectCondition(TObject tobject, StringHash para) {
		
		Condition condition = super.getObjectCondition(tobject, para);
		
		// Only a list request that sets the color-choose parameter is narrowed to public labels
		// plus the caller's own.
		if ( condition != null && "list".equals(getCommandName())
				&& DataUtility.StringToBoolean(para.get(KEY_COLOR_CHOOSE_LIST)) ) {
			
			User user = getUser();
			
			if ( user != null && user.isNormalUser(getHost()) ) {
				
				/**
				 * (color_owner='0')  OR (color_owner='userId')
				 */
				String s = new StringBuilder().append("(color_owner='0')")
				.append(" OR ")
				.append(new StringBuilder().append("(color_owner='").append(user.getId()).append("')").toString())
				.toString();
				
				condition.addCommand(s);
			} else {
				// A missing or non-normal user sees only public labels.
				condition.add("color_owner", 0L);
			}
			
		}
		
		return condition;
	}
	
	private String getOption(String key) {
		// Returns null when no color_object could be found.
		StringHash option = this.getOptionFromObjectOption();
		return option == null ? null : option.get(key);
	}
	
	private StringHash getOptionFromObjectOption() {
		
		if (this.option == null) {
			
			// These stay null only when color_object is missing. Otherwise they become at least
			// "", so the cache is built even when no ObjectOption rows exist.
			String enforce = null;
			String privat = null;
			
			String colorObject = this.getFieldValueOfColorObject();
			
			if (colorObject != null && !colorObject.isEmpty() ) {
				
				// Only the object-wide defaults are read: objectId 0 and owner 0 for the target
				// object name.
				Condition condition = new Condition();
				condition.add("option_objectName", colorObject);
				condition.add("option_objectId", 0L);
				condition.add("option_owner", 0L);
				
				String s = new StringBuilder().append("(option_name='color_enforce')")
				.append(" OR ")
				.append("(option_name='color_private')")
				.toString();
				
				condition.addCommand(s);
				
				TObject objectOptionObject = getHost().getObject("ObjectOption");
				Object[] objs = getHost().search(objectOptionObject, condition);
				
				if ( objs != null && objs.length > 0 ) {
					for ( int i=0;i<objs.length;i++ ) {
						if (objs[i] instanceof StringHash) {
							StringHash objectOptionInfo = (StringHash) objs[i];
							String name = objectOptionInfo.get("option_name");
							String value = objectOptionInfo.get("option_value");
							value = value == null ? "" : value;
							if (name != null) {
								if (name.equals("color_enforce")) {
									// The value is normalized through StringToInt and back to
									// text. A null value is first turned into "", and if there are
									// duplicate rows the later one wins.
									enforce = new StringBuilder().append(DataUtility.StringToInt(value)).toString();
								}
								if (name.equals("color_private")) {
									privat = new StringBuilder().append(DataUtility.StringToInt(value)).toString();
								}
							}					
						}
					}
				}
				
				enforce = enforce == null ? "" : enforce;
				privat = privat == null ? "" : privat;
			} else {
				foregroundMessage(getLocaleObjectString("message.error.paramColorObject"));
			}
			
			// False only when color_object was missing. The cache then stays null, so later calls
			// search again and show the error message again.
			if (enforce != null || privat != null ) {
				this.option = new StringHash();
				option.put("color_enforce", enforce);
				option.put("color_private", privat);
			}
		}
		
		return this.option;
	}
	
	private String getFieldValueOfColorObject() {
		// The request parameter takes precedence; the stored record's color_object is the
		// fallback.
		String objectName = this.getParameterValue("color_object");
		if ( objectName == null || objectName.isEmpty() ) {
			StringHash info = super.getObjectInfo();
			if (info != null) {
				objectName = info.get("color_object");
			}
		}
		
		return objectName;
	}
	
	private boolean ownerIsValid(long ownerId) {
		
		// Owner 0 (public) is always valid; any other id must resolve to an existing User.
		if ( ownerId == 0 ) return true;
		
		User owner = User.GetUser(getHost(), ownerId);
		
		if (owner != null) return true;
		
		return false;
	}
}
