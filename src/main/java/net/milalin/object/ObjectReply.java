package net.milalin.object;

import net.milalin.system.Host;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/**
 * Container for object reply data
 *
 * @see net.milalin.object.ObjectStructure
 * @see net.milalin.object.TObject
 */

public class ObjectReply extends ObjectStructure {

    /** Object Name */
    public static final String OBJECT = "ObjectReply";

    /** ObjectReply Field: ID */
    public static final String FIELD_ID       = "object_reply_id";

    /** ObjectReply Field: Code */
    public static final String FIELD_CODE     = "object_reply_code";

    /** ObjectReply Field: Name */
    public static final String FIELD_NAME     = "object_reply_name";

    /** ObjectReply Field: Remark */
    public static final String FIELD_REMARK   = "object_reply_remark";

    /** ObjectReply Field: Score */
    public static final String FIELD_SCORE    = "object_reply_score";

    /** ObjectReply Field: Useful */
    public static final String FIELD_USEFUL   = "object_reply_useful";


    /** ObjectReply Field: Status */
    public static final String FIELD_STATUS    = "object_reply_status";

    /** ObjectReply Status: Apply */
    public static final int STATUS_APPLY  = 0;

    /** ObjectReply Status: Normal */
    public static final int STATUS_NORMAL = 1;

    /** ObjectReply Status: Stop */
    public static final int STATUS_STOP   = -1;


    /** ObjectReply Field: User */
    public static final String FIELD_USER     = "object_reply_user";

    /** ObjectReply Field: LinkName */
    public static final String FIELD_LINKNAME     = "object_reply_linkName";

    /** ObjectReply Field: LinkId */
    public static final String FIELD_LINKID       = "object_reply_linkId";


    private String remark;
    private int status;
    private String linkName;
    private long linkId;
    /**
     * Cached result of getLink; cleared whenever the link name or id changes.
     */
    private ObjectStructure link;
    private long userId;
    /**
     * Cached result of getUser; cleared by setUserId.
     */
    private User user;
    private int score;
    private int useful;

    /**
     * Constructor
     */
    public ObjectReply(StringHash info) {
        super(info);
    }

    @Override
    public void setInfo(StringHash info) {
        super.setInfo(info);

        // With null info only the parent state is set; reply fields keep their current values.
        if (info == null) {return;}

        setRemark(info.get(FIELD_REMARK));
        setStatus(DataUtility.StringToInt(info.get(FIELD_STATUS)));
        setScore(DataUtility.StringToInt(info.get(FIELD_SCORE)));
        setUseful(DataUtility.StringToInt(info.get(FIELD_USEFUL)));
        setUserId(DataUtility.StringToLong(info.get(FIELD_USER)));
        // Must stay before setLinkId, since setLinkName resets linkId to 0 and would discard an id
        // set earlier.
        setLinkName(info.get(FIELD_LINKNAME));
        setLinkId(DataUtility.StringToLong(info.get(FIELD_LINKID)));
    }

    @Override
    public StringHash getInfo() {
        StringHash info = super.getInfo();

        if (info != null) {
            info.put(FIELD_REMARK, getRemark());
            info.put(FIELD_STATUS, getStatus());
            info.put(FIELD_SCORE, getScore());
            info.put(FIELD_USEFUL, getUseful());
            info.put(FIELD_USER, getUserId());
            info.put(FIELD_LINKNAME, getLinkName());
            info.put(FIELD_LINKID, getLinkId());
        }

        return info;
    }

    @Override
    protected int _getRight(Host host, User user) {
        // Anyone, including a null user, may list and read a reply. Only its own user, a normal
        // user, may also write and delete it.
        int right = 0x03;
        if (user != null && user.isNormalUser(host) && user.getId() == getUserId()) {
            right |= 0x18;
        }

        return right;
    }

    /**
     * Get Status
     *
     * @return    Status
     */
    public int getStatus() {
        return this.status;
    }

    /**
     * Set Status
     *
     * @param status Status
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * is Released
     *
     * @return    Released
     */
    public boolean isRelease() {
        // Only STATUS_NORMAL (1) counts as released; apply (0) and stop (-1) do not.
        if (this.status == STATUS_NORMAL) {return true;}
        return false;
    }

    public boolean isApplyStatus() {
        if (this.getStatus() == ObjectReply.STATUS_APPLY) {
            return true;
        }
        return false;
    }

    public boolean isStopStatus() {
        if (this.getStatus() == ObjectReply.STATUS_STOP) {
            return true;
        }
        return false;
    }

    public boolean isNormalStatus() {
        if (this.getStatus() == ObjectReply.STATUS_NORMAL) {
            return true;
        }
        return false;
    }

    /**
     * Get Score
     *
     * @return    Score
     */
    public int getScore() {
        return score;
    }

    /**
     * Set Score
     *
     * @param score Score
     */
    public void setScore(int score) {
        this.score = score;
    }

    /**
     * Get Useful
     *
     * @return    Useful
     */
    public int getUseful() {
        return useful;
    }

    /**
     * Set Useful
     *
     * @param useful Useful
     */
    public void setUseful(int useful) {
        this.useful = useful;
    }

    /**
     * Get UserId
     *
     * @return    UserId
     */
    public long getUserId() {
        return userId;
    }

    /**
     * Set UserId
     *
     * @param userId UserId
     */
    public void setUserId(long userId) {
        this.userId = userId;
        // Drops the cached user so the next getUser loads the new id.
        this.user = null;
    }

    /**
     * Get User
     *
     * @return    User
     */
    public User getUser(Host host) {
        if (this.user == null) {
            // A null lookup result is not cached, so each call repeats the lookup.
            this.user = User.GetUser(host, this.getUserId());
        }
        return this.user;
    }

    /**
     * Get Link Name
     *
     * @return    Link Name
     */
    public String getLinkName() {
        return linkName;
    }

    /**
     * Set Link Name
     *
     * @param linkName Link Name
     */
    public void setLinkName(String linkName) {
        this.linkName = linkName;
        // A new link name invalidates the stored id; callers set the id after the name.
        this.linkId = 0;
        this.link = null;
    }

    /**
     * Get LinkId
     *
     * @return    LinkId
     */
    public long getLinkId() {
        return linkId;
    }

    /**
     * Set LinkId
     *
     * @param linkId LinkId
     */
    public void setLinkId(long linkId) {
        this.linkId = linkId;
        this.link = null;
    }

    /**
     * Get Link
     *
     * @return    Link
     */
    public ObjectStructure getLink(Host host) {
        if (this.link == null) {
            // As with the user, a null result is not cached and is looked up again next call.
            link = ObjectStructure.GetObjectStructure(host, this.getLinkName(), this.getLinkId());
        }
        return this.link;
    }

    /**
     * Get remark
     *
     * @return    remark
     */
    public String getRemark() {
        return remark;
    }

    /**
     * Set remark
     *
     * @param remark remark
     */
    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Get Object Reply
     *
     * @return    Object Reply
     */
    public static ObjectReply GetObjectReply(Host host, long replyId) {
        // Id 0 is treated as no reply; null is also returned when the object definition or row is
        // missing.
        if (host == null || replyId == 0) {return null;}

        TObject tobject = host.getObject(OBJECT);

        if (tobject == null) {return null;}

        ObjectReply reply = null;

        StringHash info = host.getInfo(tobject, replyId);

        if (info != null) { reply = new ObjectReply(info);}

        return reply;
    }

    /**
     * Get Object Name
     *
     * @return    Object Name
     */
    @Override
    public String getObjectName() {
        return OBJECT;
    }
}
