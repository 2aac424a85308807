/*
 * Represents one reply record attached to a Transaction and maps its fields to and from the
 * key/value StringHash used by the host backend. setInfo reads each field from the hash and
 * getInfo writes the same fields back on top of the base structure's info. The owning transaction
 * and the author are loaded lazily through a Host and cached, and changing either id drops the
 * cache. Type and status are plain ints tested by exact comparison or by bit masks, and read
 * access is derived from the owning transaction.
 */
package net.milalin.transaction;

import net.milalin.object.ObjectStructure;
import net.milalin.object.TObject;
import net.milalin.system.Host;
import net.milalin.system.Right;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/**
 * 问求知记录对象
 * 
 */
public class TransDo extends ObjectStructure {
	/**
	 * Object name used both to look up the backend TObject in GetTransDo and as the value of
	 * getObjectName.
	 */
	public static final String OBJECT = "TransDo";
	public static final String FIELD_ID = "trans_do_id";
	public static final String FIELD_CODE = "trans_do_code";
	public static final String FIELD_NAME = "trans_do_name";
	public static final String FIELD_SUMMARY = "trans_do_summary";
	public static final String FIELD_LENGTH = "trans_do_length";
	public static final String FIELD_MIME = "trans_do_mime";
	public static final String FIELD_PATH = "trans_do_path";
	public static final String FIELD_BLOB = "trans_do_blob";
	public static final String FIELD_TRANSACTION = "trans_do_transaction";
	public static final String FIELD_TYPE = "trans_do_type";
	/**
	 * Type values. TransDoOp stores TYPE_ANSWER | TYPE_CORRECT (32 | 2048 = 2080) for a corrected
	 * answer, so a stored type is not always one of these constants.
	 */
	public static final int TYPE_FINISH = 0;
	public static final int TYPE_EMEND = 1;
	public static final int TYPE_AUGMENT = 16;
	public static final int TYPE_ANSWER = 32;
	public static final int TYPE_REQUEST = 33;
	public static final int TYPE_TRANSFER = 128;
	public static final int TYPE_CORRECT = 2048;
	public static final String FIELD_OBJECT = "trans_do_object";
	public static final String FIELD_OBJECTID = "trans_do_objectId";
	public static final String FIELD_TIME = "trans_do_time";
	public static final String FIELD_USER = "trans_do_user";
	public static final String FIELD_STATUS = "trans_do_status";
	/**
	 * Status values, compared exactly by isStopStatus, isApplyStatus and isReleaseStatus.
	 */
	public static final int STATUS_STOP = -1;
	public static final int STATUS_APPLY = 0;
	public static final int STATUS_RELEASE = 1;
	public static final String FIELD_SUPPORT = "trans_do_support";
	public static final String FIELD_ANTI = "trans_do_anti";
	public static final String FIELD_CONTENT = "trans_do_content";

	private String summary;
	private long length;
	private String mime;
	private String path;
	// 所属事项ID。
	private long transactionId;
	// 回复的事项。
	private Transaction transaction;
	/**
	 * May hold a combined value such as 2080, which matches no is*Type check and only the
	 * have*Type bit checks.
	 */
	private int type;
	private String transferObjectName;
	// 转给对象ID，比如谁的ID
	private long transferObjectId;
	private int time;
	private long userId;
	/**
	 * Cache filled by getUser and reset by setUserId.
	 */
	private User user;
	private int status;
	private int support;
	private int anti;

	/** 根据对象信息初始化 */
	public TransDo(StringHash info) {
		super(info);
	}

	@Override
	public void setInfo(StringHash info) {
		// The base fields are filled first, and a null hash leaves this record's own fields
		// unchanged. FIELD_CONTENT and FIELD_BLOB are not read here.
		super.setInfo(info);
		if (info == null) {
			return;
		}
		setSummary(info.get(FIELD_SUMMARY));
		setLength(DataUtility.StringToLong(info.get(FIELD_LENGTH)));
		setMime(info.get(FIELD_MIME));
		setPath(info.get(FIELD_PATH));
		setTransactionId(DataUtility.StringToLong(info.get(FIELD_TRANSACTION)));
		setType(DataUtility.StringToInt(info.get(FIELD_TYPE)));
		setTransferObjectName(info.get(FIELD_OBJECT));
		setTransferObjectId(DataUtility.StringToLong(info.get(FIELD_OBJECTID)));
		setTime(DataUtility.StringToInt(info.get(FIELD_TIME)));
		setUserId(DataUtility.StringToLong(info.get(FIELD_USER)));
		setStatus(DataUtility.StringToInt(info.get(FIELD_STATUS)));
		setSupport(DataUtility.StringToInt(info.get(FIELD_SUPPORT)));
		setAnti(DataUtility.StringToInt(info.get(FIELD_ANTI)));
	}

	@Override
	public StringHash getInfo() {
		// Adds this record's fields to the base info. The same keys read by setInfo are written,
		// so a record rebuilt from this hash keeps its values. Content and blob are not written.
		StringHash info = super.getInfo();
		if (info != null) {
			info.put(FIELD_SUMMARY, getSummary());
			info.put(FIELD_LENGTH, getLength());
			info.put(FIELD_MIME, getMime());
			info.put(FIELD_PATH, getPath());
			info.put(FIELD_TRANSACTION, getTransactionId());
			info.put(FIELD_TYPE, getType());
			info.put(FIELD_OBJECT, getTransferObjectName());
			info.put(FIELD_OBJECTID, getTransferObjectId());
			info.put(FIELD_TIME, getTime());
			info.put(FIELD_USER, getUserId());
			info.put(FIELD_STATUS, getStatus());
			info.put(FIELD_SUPPORT, getSupport());
			info.put(FIELD_ANTI, getAnti());
		}
		return info;
	}

	/**
	 * set the summary
	 * @param summary
	 */
	public void setSummary(String summary) {
		this.summary = summary;
	}

	/**
	 * get the summary
	 * @return summary
	 */
	public String getSummary() {
		return summary;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public String getMime() {
		return mime;
	}

	public void setMime(String mime) {
		this.mime = mime;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setTransactionId(long transactionId) {
		this.transactionId = transactionId;
		// Dropping the cache makes the next getTransaction call load the transaction for the new
		// id rather than return the old one.
		transaction = null;
	}

	public long getTransactionId() {
		return transactionId;
	}

	public Transaction getTransaction(Host host) {
		if (transaction == null) {
			// A failed lookup leaves the cache null, so every later call tries the host again.
			transaction = Transaction.GetTransaction(host, getTransactionId());
		}
		return transaction;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public boolean isFinishType() {
		return getType() == TYPE_FINISH;
	}

	public boolean isEmendType() {
		return getType() == TYPE_EMEND;
	}

	public boolean isAugmentType() {
		return getType() == TYPE_AUGMENT;
	}

	public boolean isAnswerType() {
		return getType() == TYPE_ANSWER;
	}

	public boolean isRequestType() {
		return getType() == TYPE_REQUEST;
	}

	public boolean isTransferType() {
		return getType() == TYPE_TRANSFER;
	}

	public boolean isCorrectType() {
		return getType() == TYPE_CORRECT;
	}

	public boolean haveAnswerType() {
		// Bit test rather than equality. Type 33 (REQUEST) & 32 = 32 and 2080 & 32 = 32, so both
		// count as having the answer bit, while isAnswerType is true only for exactly 32.
		return (getType() & TYPE_ANSWER) == TYPE_ANSWER;
	}

	public boolean haveCorrectType() {
		// 2080 & 2048 = 2048, so a corrected answer passes this check although isCorrectType is
		// false for it.
		return (getType() & TYPE_CORRECT) == TYPE_CORRECT;
	}

	public void setTransferObjectName(String objectName) {
		this.transferObjectName = objectName;
	}

	public String getTransferObjectName() {
		return transferObjectName;
	}

	public void setTransferObjectId(long objectId) {
		this.transferObjectId = objectId;
	}

	public long getTransferObjectId() {
		return transferObjectId;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public int getTime() {
		return time;
	}

	public void setUserId(long userId) {
		this.userId = userId;
		this.user = null;
	}

	public long getUserId() {
		return userId;
	}

	public User getUser(Host host) {
		if (user == null) {
			// Same lazy loading as getTransaction: a null result is not cached and is retried on
			// the next call.
			user = User.GetUser(host, getUserId());
		}
		return user;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isStopStatus() {
		return getStatus() == STATUS_STOP;
	}

	public boolean isApplyStatus() {
		return getStatus() == STATUS_APPLY;
	}

	public boolean isReleaseStatus() {
		return getStatus() == STATUS_RELEASE;
	}

	public int getSupport() {
		return support;
	}

	public void setSupport(int support) {
		this.support = support;
	}

	public int getAnti() {
		return anti;
	}

	public void setAnti(int anti) {
		this.anti = anti;
	}

	/**
	 * 根据ID获取对象。
	 * @param host 服务器访问对象
	 * @param transDoId 事件记录ID
	 * @return 事件记录对象，错误时返回null
	 */
	public static TransDo GetTransDo(Host host, long transDoId) {
		// Returns null for a zero id without contacting the host.
		if (host == null || transDoId == 0) {
			return null;
		}
		// 获取对象信息
		TObject tobject = host.getObject(OBJECT);
		if (tobject == null) {
			return null;
		}
		TransDo transDo = null;
		// 从后台获取对象相关信息
		StringHash info = host.getInfo(tobject, transDoId);
		if (info != null) {
			transDo = new TransDo(info);
		}
		return transDo;
	}

	/**
	 * 根据操作员返回事项权限。 (non-Javadoc)
	 * @see ObjectStructure#_getRight(Host,User)
	 */
	@Override
	protected int _getRight(Host host, User user) {
		// Both branches return 0 when the transaction cannot be loaded. A normal user gets 0x022
		// only when the transaction's own right allows reading. Any other user, including null,
		// gets 0x022 only when the transaction allows anonymous reading.
		int right = 0x000;
		if (user != null && user.isNormalUser(host)) {
			Transaction transaction = getTransaction(host);
			if (transaction == null) {
				return right;
			}
			// 如果能够读取事项，就拥有读取的权限。
			if (Right.IsCanRead(transaction.getRight(host))) {
				right = 0x022;
			}
		} else {
			// 匿名用户只有在事项允许匿名读取时才能读取
			Transaction transaction = getTransaction(host);
			if (transaction == null) {
				return right;
			}
			if (transaction.isAnonymousRead()) {
				right = 0x022;
			}
		}
		return right;
	}

	/**
	 * @see ObjectStructure#getObjectName()
	 */
	@Override
	public String getObjectName() {
		// Same value as OBJECT, so the base structure resolves this record to the TransDo object
		// definition.
		return OBJECT;
	}
}
