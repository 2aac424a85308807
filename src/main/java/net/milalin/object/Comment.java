/*
 * Plain data record for a comment: string constants name the object and its fields, int constants
 * give status codes, and public fields hold one record's values. FIELD_SOURCE maps to
 * "comment_subject", matching the subject field.
 */
package net.milalin.object;

public class Comment {
	public static final String OBJECT = "Comment";
	public static final String FIELD_ID = "comment_id";
	public static final String FIELD_CODE = "comment_code";
	public static final String FIELD_NAME = "comment_name";
	public static final String FIELD_REMARK = "comment_remark";
	public static final String FIELD_SOURCE = "comment_subject";
	public static final String FIELD_LENGTH = "comment_length";
	public static final String FIELD_STATUS = "status";
	public static final int STATUS_APPLY = 0;
	public static final int STATUS_NORMAL = 1;
	public static final int STATUS_STOP = -1;
	public static final String FIELD_OWNER = "owner";
	public long id;
	public String code;
	public String name;
	public String remark;
	public long subject;
	public long owner;

}
