/*
 * Holds what a view needs to show one node: id, name, display text, format, optional enum,
 * commands, security and right, icon and image paths, child nodes and screen location. Localized
 * labels come from a LocaleManager keyed by xmlPath. They are tried first under objectName and
 * then globally, with the stored content or hint as the last fallback. Child structures form a
 * tree through subViewStructures, which is stored and returned as given.
 */
package net.milalin.object;

import net.milalin.system.LocaleManager;
import net.milalin.util.StringHash;

public class ViewStructure {
	long id;
	String name;
	String content;
	/**
	 * Holds one of the FORMAT_ codes below; the setter accepts any int and nothing here checks it.
	 */
	int displayFormat;
	EnumStructure enumStructure;
	String target;
	public final static int FORMAT_TEXTFIELD=0;
	public final static int FORMAT_PASSWORD=1;
	public final static int FORMAT_BOOLEAN=2;
	public final static int FORMAT_PULLDOWNONE=8;
	public final static int FORMAT_MULTISELECT=6;
	public final static int FORMAT_MULTISELECTONE=4;
	public final static int FORMAT_MULTISELECTMULTI=5;
	public final static int FORMAT_DATETIME=16;
	public final static int FORMAT_DATE=17;
	public final static int FORMAT_TIME=18;
	public final static int FORMAT_BLOB_OPEN=32;
	public final static int FORMAT_BLOB_DOWNLOAD=33;
	public final static int FORMAT_URL_OPEN=34;
	public final static int FORMAT_URL_DOWNLOAD=36;
	public final static int FORMAT_INETADDRESS=65;
	public final static int FORMAT_MAC=64;
	String iconPath;
	String imagePath;
	ViewStructure [] subViewStructures;
	StringHash info;
	Command command;
	Command quickCommand;
	boolean valid;
	String userSevice;
	int security;
	int right;
	String objectName;
	String xmlPath;
	String hint;
	StringHash conditionInfo;
	int locationx;
	int locationy;
	/**
	 * Content starts as the name, so toString and the last fallback of getLocaleName give the name
	 * until setContent is called.
	 */
	public ViewStructure(long id, String name) {
		this.id = id;
		this.name = name;
		this.content = name;
		valid = true;
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getContent() {
		return content;
	}
	public void setEnum(EnumStructure enumStructure) {
		this.enumStructure = enumStructure;
	}
	public EnumStructure getEnum() {
		return enumStructure;
	}
	public void setValid(boolean valid) {
		this.valid = valid;
	}
	public boolean isValid() {
		return valid;
	}
	public void setDisplayFormat(int format) {
		this.displayFormat = format;
	}
	public int getDisplayFormat() {
		return displayFormat;
	}
	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}
	public String getObjectName() {
		return objectName;
	}
	public void setXmlPath(String xmlPath) {
		this.xmlPath = xmlPath;
	}
	public String getXmlPath() {
		return xmlPath;
	}
	public void setIconPath(String iconPath) {
		this.iconPath = iconPath;
	}
	public String getImagePath() {
		return imagePath;
	}
	public String getIconPath() {
		return iconPath;
	}
	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
	public void setCommand(Command command) {
		this.command = command;
	}
	/**
	 * Hands out what the stored command's getCopy returns, whereas getQuickCommand returns its own
	 * field directly.
	 */
	public Command getCommand() {
		if (command != null) {
			return command.getCopy();
		}
		return null;
	}
	public void setQuickCommand(Command quickCommand) {
		this.quickCommand = quickCommand;
	}
	/**
	 * True only when a quick command was set; when this is false, getQuickCommand still returns a
	 * command via getCommand.
	 */
	public boolean isQuickCommand() {
		if (quickCommand != null) {
			return true;
		}
		return false;
	}
	public Command getQuickCommand() {
		if (quickCommand != null) {
			return quickCommand;
		} else {
			return getCommand();
		}
	}
	public void setTarget(String target) {
		this.target = target;
	}
	public String getTarget() {
		return target;
	}
	public void setSecurity(int security) {
		this.security = security;
	}
	public int getSecurity() {
		return security;
	}
	public void setRight(int right) {
		this.right= right;
	}
	public int getRight() {
		return right;
	}
	public void setSubViewStructures(ViewStructure [] subViewStructures) {
		this.subViewStructures = subViewStructures;
	}
	public ViewStructure [] getSubViewStructures() {
		return subViewStructures;
	}
	/**
	 * With objectName set, an object string equal to xmlPath is treated as untranslated and
	 * replaced by the global string for xmlPath. The global lookup runs again if the result is
	 * still null or equal to xmlPath. Only a null result falls back to content, so a key echoed
	 * back by the manager is returned as is. A null localeManager yields content.
	 */
	public String getLocaleName(LocaleManager localeManager) {
		String localeName = null;
		if (localeManager != null) {
			if (objectName != null) {
				localeName = localeManager.getObjectString(objectName, xmlPath);
				if (localeName != null && localeName.equals(xmlPath)) {
					localeName = localeManager.getString(xmlPath);
				}
			} 
			if (xmlPath != null && (localeName==null || (localeName != null && localeName.equals(xmlPath)))) {
				localeName = localeManager.getString(xmlPath);
			}
			
		}
		if (localeName == null) {
			localeName = getContent();
		}
		return localeName;
	}
	/**
	 * Looks up the key xmlPath + ".hint", first under objectName and then globally. Unlike
	 * getLocaleName, a result equal to that key also falls back, here to getHint. Callers must
	 * pass a non-null localeManager whenever objectName or xmlPath is set.
	 */
	public String getLocaleHint(LocaleManager localeManager) {
		String mypath = xmlPath + "." + Unit.HINT;
		String localeHint = null;
		if (objectName != null) {
			localeHint = localeManager.getObjectString(objectName, mypath);
		} 
		if (xmlPath != null && (localeHint==null || (localeHint != null && localeHint.equals(mypath)))) {
			localeHint = localeManager.getString(mypath);
		}
		if (localeHint==null || (localeHint != null && localeHint.equals(mypath))) {
			localeHint = getHint();
		}
		return localeHint;
	}

	@Override
	public String toString() {
		return getContent();
	}
	public void setConditionInfo(StringHash info) {
		this.conditionInfo = info;
	}
	public StringHash getConditionInfo() {
		return conditionInfo;
	}
	public StringHash getInfo() {
		return info;
	}
	public void setInfo(StringHash info) {
		this.info = info;
	}
	public String getUserSevice() {
		return userSevice;
	}
	public void setUserSevice(String userSevice) {
		this.userSevice = userSevice;
	}
	public int getLocationX() {
		return locationx;
	}
	public void setLocationX(int x) {
		this.locationx = x;
	}
	public int getLocationY() {
		return locationy;
	}
	public void setLocationY(int y) {
		this.locationy = y;
	}
	/**
	 * The first call with no hint stores the name into hint, so a later setName does not change
	 * the hint.
	 */
	public String getHint() {
		if (hint == null) {
			hint = getName();
		}
		return hint;
	}
	public void setHint(String hint) {
		this.hint = hint;
	}
}
