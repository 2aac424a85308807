package net.milalin.object;

import net.milalin.system.Host;

/**
 * Attachment
 * 
 */
public class Attachment {
    public static final String PARA_REMOVE = "remove";

    // remove
    public static final int REMOVE_YES = 0;
    public static final int REMOVE_NO = 1;
    public static final int REMOVE_FORBID = 2;

    // attachment name
    private String name;
    // attachment object name
    private String objectName;
    // foreign key column of attachment object table
    private String column;
    // if the attachment delete flage
    // 0 - yes, 1 - no, 2 - forbid
    private int remove;

    // [ Structural object
    private TObject attObject;

    // ]

    /**
     * The constructor
     * 
     * @param name
     *            the attachment name
     * @param objectName
     *            the attachment object name
     * @param column
     *            the column of table of object
     * @param remove
     *            the flag of attachment information remove
     */
    public Attachment(String name, String objectName, String column, int remove) {
        this.name = name;
        this.objectName = objectName;
        this.column = column;
        this.remove = remove;
    }

    /**
     * Get the name of attachment
     * 
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Get the name of attachment object
     * 
     * @return the name of attachment object
     */
    public String getObjectName() {
        return objectName;
    }

    /**
     * Get the column name of attachment object
     * 
     * @return the column name
     */
    public String getColumn() {
        return column;
    }

    /**
     * Get the flag of naming attachment remove
     * 
     * @return the flage
     */
    public int getRemove() {
        return remove;
    }

    /**
     * Get the structure object of attachment
     * 
     * @param host
     *            the Host object
     * @return the TObject of attachment object
     */
    public TObject getObject(Host host) {
        if (host == null) {
            return null;
        }

        if (attObject == null) {
            attObject = host.getObject(getObjectName());
        }
        return attObject;
    }

}
