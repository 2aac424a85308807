/*
 * Holds only constants: the object name Link and the field names of its records, which pair an
 * object name and id with a linked-to object and id, plus an owner.
 */
package net.milalin.object;

public class Link {
	public final static String OBJECT = "Link";
	public final static String FIELD_ID = "link_id";
	public final static String FIELD_CODE = "link_code";
	public final static String FIELD_NAME = "link_name";
	public final static String FIELD_OBJECT = "object_name";
	public final static String FIELD_OBJECTID = "object_id";
	public final static String FIELD_LINKTO = "linkto_object";
	public final static String FIELD_LINKTOID = "linkto_id";
	public final static String FIELD_OWNER = "owner";
}
