/*
 * Holds where and how an object's binary content is stored: the BLOB object name, the table, and
 * the fields for a file address, the binary value, the mime type, the length and the modify time,
 * plus a default mime type. Values come either directly from the caller or from MilaLinProperties
 * under the "blob" key of an object's configuration.
 */
package net.milalin.object;

import net.milalin.system.MilaLinProperties;

public class BLOBStructure {
    public static final String KEY_BLOB = "blob";
    /**
     * Attribute names read under KEY_BLOB by the properties constructor, one per field.
     */
    public static final String ATTR_BLOB_OBJECT = "blobObject";
    public static final String ATTR_TABLE = "table";
    public static final String ATTR_URL = "urlField";
    public static final String ATTR_BLOB = "blobField";
    public static final String ATTR_MIME = "mimeField";
    public static final String ATTR_LENGTH = "lengthField";
    public static final String ATTR_TIME = "timeField";
    public static final String ATTR_TYPE = "mimeType";

    // the database see as BLOB/binary of object
    String blobObjectName;
    // the table name for set the blob object for storage
    String tableName;
    // field name for store the blob address of file system
    String urlField;
    // field name for store blob value
    String blobField;
    // field for store mime type
    String mimeField;
    // field for store the length of blob
    String lengthField;
    // field for store the last modifiy
    String timeField;
    // mime type
    String mimeType;

    /**
     * Takes every value as given, with no defaults; mimeType may stay null until getMimeType fills
     * it.
     */
    public BLOBStructure(String blobObjectName, String tableName, String urlField, String blobField, String mimeField,
            String lengthField, String timeField, String mimeType) {
        this.blobObjectName = blobObjectName;
        this.tableName = tableName;
        this.urlField = urlField;
        this.blobField = blobField;
        this.mimeField = mimeField;
        this.lengthField = lengthField;
        this.timeField = timeField;
        this.mimeType = mimeType;
    }

    public BLOBStructure(MilaLinProperties xp, String objectName) {
        // Each attribute is read from objectName's "blob" section; xp must be non-null.
        blobObjectName = xp.getObjectProperty(objectName, BLOBStructure.KEY_BLOB, BLOBStructure.ATTR_BLOB_OBJECT);
        tableName = xp.getObjectProperty(objectName, BLOBStructure.KEY_BLOB, BLOBStructure.ATTR_TABLE);
        urlField = xp.getObjectProperty(objectName, BLOBStructure.KEY_BLOB, BLOBStructure.ATTR_URL);
        blobField = xp.getObjectProperty(objectName, BLOBStructure.KEY_BLOB, BLOBStructure.ATTR_BLOB);
        mimeField = xp.getObjectProperty(objectName, BLOBStructure.KEY_BLOB, BLOBStructure.ATTR_MIME);
        lengthField = xp.getObjectProperty(objectName, BLOBStructure.KEY_BLOB, BLOBStructure.ATTR_LENGTH);
        timeField = xp.getObjectProperty(objectName, BLOBStructure.KEY_BLOB, BLOBStructure.ATTR_TIME);
        mimeType = xp.getObjectProperty(objectName, BLOBStructure.KEY_BLOB, BLOBStructure.ATTR_TYPE);
    }

    /**
     * Getters return the configured names unchanged; only getMimeType applies a default.
     */
    public String getBlobObjectName() {
        return blobObjectName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getMimeField() {
        return mimeField;
    }

    public String getLengthField() {
        return lengthField;
    }

    public String getTimeField() {
        return timeField;
    }

    public String getUrlField() {
        return urlField;
    }

    public String getBlobField() {
        return blobField;
    }

    public String getMimeType() {
        // A null mime type is replaced with "text/plain" on the first call and stored, so later
        // calls return the same default.
        if (mimeType == null) {
            mimeType = "text/plain";
        }
        return mimeType;
    }

}
