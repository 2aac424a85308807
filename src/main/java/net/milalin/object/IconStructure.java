/*
 * Holds the settings for storing an object's icon: table and blob table names, field names for
 * URL, blob content, MIME type, length and time, accepted file suffixes, size and scale limits,
 * and an adapt flag. The values come either straight from the first constructor or from the
 * object's icon section of MilaLinProperties through the second. Getters expose them, and only the
 * two scale limits can change afterwards.
 */
package net.milalin.object;

import net.milalin.system.MilaLinProperties;
import net.milalin.util.DataUtility;

public class IconStructure {
	/**
	 * Property group under which every attribute below is looked up for an object.
	 */
	public final static String KEY_ICON = "icon";
	/**
	 * Attribute names inside that group; each one feeds one field of this class.
	 */
	public final static String ATTR_TABLE = "table";
	public final static String ATTR_BLOB_TABLE = "blobTable";
	public final static String ATTR_URL = "urlField";
	public final static String ATTR_BLOB = "blobField";
	public final static String ATTR_MIME = "mimeField";
	public final static String ATTR_LENGTH = "lengthField";
	public final static String ATTR_TIME = "timeField";
	public final static String ATTR_SUPPORT_SUFFIX = "supportSuffix";
	public final static String ATTR_MAX_LENGTH = "maxLength";
	public final static String ATTR_MIN_WIDTH = "minWidth";
	public final static String ATTR_MAX_WIDTH = "maxWidth";
	public final static String ATTR_MIN_HEIGHT = "minHeight";
	public final static String ATTR_MAX_HEIGHT = "maxHeight";
	public final static String ATTR_MIN_SCALE = "minScale";
	public final static String ATTR_MAX_SCALE = "maxScale";
	public final static String ATTR_ADAPT = "adapt";
	private String tableName;
	private String blobTableName;
	private String urlField;
	private String blobField;
	private String mimeField;
	private String lengthField;
	private String timeField;
	/**
	 * Parsed from one comma-separated property; for example, jpg,png gives two entries.
	 */
	private String[] supportSuffix;
	/**
	 * Size limits are parsed from their properties as integers, and the scale limits as floats,
	 * through DataUtility.
	 */
	private int maxLength;
	private int minWidth;
	private int maxWidth;
	private int minHeight;
	private int maxHeight;
	private float minScale;
	private float maxScale;
	private boolean adapt;
	
	
	/**
	 * Stores every argument as given, including the suffix array reference, without checking
	 * ranges such as min not exceeding max.
	 */
	public IconStructure(String tableName, String blobTableName,
			String urlField, String blobField, String mimeField,
			String lengthField, String timeField, String[] supportSuffix,
			int maxLength, int minWidth, int maxWidth, int minHeight,
			int maxHeight, float minScale, float maxScale, boolean adapt) {
		super();
		this.tableName = tableName;
		this.blobTableName = blobTableName;
		this.urlField = urlField;
		this.blobField = blobField;
		this.mimeField = mimeField;
		this.lengthField = lengthField;
		this.timeField = timeField;
		this.supportSuffix = supportSuffix;
		this.maxLength = maxLength;
		this.minWidth = minWidth;
		this.maxWidth = maxWidth;
		this.minHeight = minHeight;
		this.maxHeight = maxHeight;
		this.minScale = minScale;
		this.maxScale = maxScale;
		this.adapt = adapt;
	}
	
	/**
	 * Reads each setting as objectName, icon, attribute from the properties; xp is dereferenced
	 * for every field, so it must not be null.
	 */
	public IconStructure(MilaLinProperties xp, String objectName) {
		this.tableName =  xp.getObjectProperty(objectName , KEY_ICON , ATTR_TABLE);
		this.blobTableName = xp.getObjectProperty(objectName , KEY_ICON , ATTR_BLOB_TABLE);
		this.urlField =  xp.getObjectProperty(objectName , KEY_ICON , ATTR_URL);
		this.blobField = xp.getObjectProperty(objectName , KEY_ICON , ATTR_BLOB);
		this.mimeField = xp.getObjectProperty(objectName , KEY_ICON , ATTR_MIME);
		this.lengthField = xp.getObjectProperty(objectName , KEY_ICON , ATTR_LENGTH);
		this.timeField = xp.getObjectProperty(objectName , KEY_ICON , ATTR_TIME);
		// How missing or malformed values convert depends on DataUtility, so no particular default
		// should be assumed here.
		this.supportSuffix = DataUtility.StringToArray(xp.getObjectProperty(objectName , KEY_ICON , ATTR_SUPPORT_SUFFIX) , ",");
		this.maxLength = DataUtility.StringToInt(xp.getObjectProperty(objectName , KEY_ICON , ATTR_MAX_LENGTH));
		this.minWidth = DataUtility.StringToInt(xp.getObjectProperty(objectName , KEY_ICON , ATTR_MIN_WIDTH));
		this.maxWidth =  DataUtility.StringToInt(xp.getObjectProperty(objectName , KEY_ICON , ATTR_MAX_WIDTH));
		this.minHeight = DataUtility.StringToInt(xp.getObjectProperty(objectName , KEY_ICON , ATTR_MIN_HEIGHT));
		this.maxHeight = DataUtility.StringToInt(xp.getObjectProperty(objectName , KEY_ICON , ATTR_MAX_HEIGHT));
		this.minScale = DataUtility.StringToFloat(xp.getObjectProperty(objectName , KEY_ICON , ATTR_MIN_SCALE));
		this.maxScale = DataUtility.StringToFloat(xp.getObjectProperty(objectName , KEY_ICON , ATTR_MAX_SCALE));
		this.adapt = DataUtility.StringToBoolean(xp.getObjectProperty(objectName , KEY_ICON , ATTR_ADAPT));
		
	}
	
	/**
	 * @return the tableName
	 */
	public String getTableName() {
		return tableName;
	}
	/**
	 * @return the blobTableName
	 */
	public String getBlobTableName() {
		return blobTableName;
	}
	/**
	 * @return the mimeField
	 */
	public String getMimeField() {
		return mimeField;
	}
	/**
	 * @return the lengthField
	 */
	public String getLengthField() {
		return lengthField;
	}
	/**
	 * @return the timeField
	 */
	public String getTimeField() {
		return timeField;
	}
	/**
	 * @return the urlField
	 */
	public String getUrlField() {
		return urlField;
	}
	/**
	 * @return the blobField
	 */
	public String getBlobField() {
		return blobField;
	}
	/**
	 * @return the supportSuffix
	 */
	public String[] getSupportSuffix() {
		// Returns the internal array itself, so changes made by the caller alter this structure.
		return supportSuffix;
	}
	/**
	 * @return the maxLength
	 */
	public int getMaxLength() {
		return maxLength;
	}
	/**
	 * @return the minWidth
	 */
	public int getMinWidth() {
		return minWidth;
	}
	/**
	 * @return the maxWidth
	 */
	public int getMaxWidth() {
		return maxWidth;
	}
	/**
	 * @return the minHeight
	 */
	public int getMinHeight() {
		return minHeight;
	}
	/**
	 * @return the maxHeight
	 */
	public int getMaxHeight() {
		return maxHeight;
	}
	
	/**
	 * @param minScale the minScale to set
	 */
	public void setMinScale(float minScale) {
		// The scale limits are the only settings with setters; everything else is fixed after
		// construction.
		this.minScale = minScale;
	}

	/**
	 * @return the minScale
	 */
	public float getMinScale() {
		return minScale;
	}

	/**
	 * @param maxScale the maxScale to set
	 */
	public void setMaxScale(float maxScale) {
		this.maxScale = maxScale;
	}

	/**
	 * @return the maxScale
	 */
	public float getMaxScale() {
		return maxScale;
	}
	
	/**
	 * Flag read from the adapt attribute; this class only stores it and does not act on it.
	 */
	public boolean isAdapt(){
		return adapt;
	}
	
	
}
