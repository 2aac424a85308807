/*
 * Holds one client authorization record that links a user, an authority and a client over an
 * optional validity window, and converts it to and from a StringHash keyed by the
 * accredit_client_* column names. setInfo reads the stored columns, and getInfo writes them back
 * on top of the parent's hash. The related User, Authority and Client are loaded lazily through a
 * Host and are dropped whenever their id is reset. GetAccreditClient loads a record by id, then
 * CheckAccreditClient recomputes its status from the host clock, so callers see a status derived
 * from the start and end times rather than the stored column.
 */
package net.milalin.accredit;

import net.milalin.object.ObjectStructure;
import net.milalin.object.TObject;
import net.milalin.system.Authority;
import net.milalin.system.Client;
import net.milalin.system.Host;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/**
 * 客户端授权信息
 */
public class AccreditClient extends ObjectStructure
{
    public static final String OBJECT = "AccreditClient";

    public static final String TABLE  = "accredit_client";

    public static final String FIELD_ID        = "accredit_client_id";
    public static final String FIELD_CODE      = "accredit_client_code";
    public static final String FIELD_NAME      = "accredit_client_name";
    public static final String FIELD_USER      = "accredit_client_user";
    public static final String FIELD_AUTHORITY = "accredit_client_authority";
    public static final String FIELD_CLIENT    = "accredit_client_client";
    public static final String FIELD_START     = "accredit_client_start";
    public static final String FIELD_END       = "accredit_client_end";
    public static final String FIELD_STATUS    = "accredit_client_status";

    public static final int STATUS_VALID   = 1;
    /**
     * Set only by CheckAccreditClient, which compares the start and end times with the host clock.
     */
    public static final int STATUS_INVALID = -1;

    private long         userId;
    private User         user;
    private long         authorityId;
    private Authority    authority;
    private long         clientId;
    private Client       client;
    private long         start;
    private long         end;
    /**
     * Stays 0 until setInfo reads the stored status or CheckAccreditClient replaces it with
     * STATUS_VALID or STATUS_INVALID.
     */
    private int          status    = 0;

    public AccreditClient(StringHash info)
    {
        super(info);
    }

    public void setInfo(StringHash info)
    {
        super.setInfo(info);
        // 授权标识
        setId(DataUtility.StringToLong(info.get(FIELD_ID)));
        // 授权代码
        setCode(info.get(FIELD_CODE));
        // 授权名称
        setName(info.get(FIELD_NAME));
        // 用户
        setUserId(DataUtility.StringToLong(info.get(FIELD_USER)));
        // 授权
        setAuthorityId(DataUtility.StringToLong(info.get(FIELD_AUTHORITY)));
        // 授权客户端
        setClientId(DataUtility.StringToLong(info.get(FIELD_CLIENT)));
        // 有效起始时间
        setStart(DataUtility.StringToLong(info.get(FIELD_START)));
        // 有效终点时间
        setEnd(DataUtility.StringToLong(info.get(FIELD_END)));
        // 状态
        setStatus(DataUtility.StringToInt(info.get(FIELD_STATUS)));
    }

    /**
     * Returns null when the parent returns null. Otherwise the parent's hash is returned with
     * every accredit_client_* column overwritten from the current fields, including the status
     * computed by CheckAccreditClient.
     */
    public StringHash getInfo()
    {
        StringHash info = super.getInfo();
        if (info != null) {
            // 授权标识
            info.put(FIELD_ID, getId());
            // 授权代码
            info.put(FIELD_CODE, getCode());
            // 授权名称
            info.put(FIELD_NAME, getName());
            // 用户
            info.put(FIELD_USER, getUserId());
            // 授权
            info.put(FIELD_AUTHORITY, getAuthorityId());
            // 授权客户端
            info.put(FIELD_CLIENT, getClientId());
            // 有效起始时间
            info.put(FIELD_START, getStart());
            // 有效终点时间
            info.put(FIELD_END, getEnd());
            // 状态
            info.put(FIELD_STATUS, getStatus());
        }
        return info;
    }

    public void setUserId(long userId)
    {
        this.userId = userId;
        // Clearing the cached User makes the next getUser load the user for the new id instead of
        // returning the old one.
        this.user = null;
    }

    public long getUserId()
    {
        return this.userId;
    }

    /**
     * Loads the user on first call and caches it until setUserId runs again. A null result is not
     * cached, so it is looked up again on the next call.
     */
    public User getUser(Host host)
    {
        if (this.user == null) {
            this.user = User.GetUser(host, getUserId());
        }
        return this.user;
    }

    public void setAuthorityId(long authorityId)
    {
        this.authorityId = authorityId;
        this.authority = null;
    }

    public long getAuthorityId()
    {
        return this.authorityId;
    }

    public Authority getAuthority(Host host)
    {
        // With a null host nothing is loaded and null is returned; the next call with a host tries
        // the lookup again.
        if (this.authority == null && host != null) {
            this.authority = Authority.GetAuthority(host, getAuthorityId());
        }
        return this.authority;
    }

    public void setClientId(long clientId)
    {
        this.clientId = clientId;
        this.client = null;
    }

    public long getClientId()
    {
        return this.clientId;
    }

    public Client getClient(Host host)
    {
        if (this.client == null && host != null) {
            this.client = Client.GetClient(host, getClientId());
        }
        return this.client;
    }

    public void setStart(long start)
    {
        this.start = start;
    }

    public long getStart()
    {
        return this.start;
    }

    public void setEnd(long end)
    {
        this.end = end;
    }

    public long getEnd()
    {
        return this.end;
    }

    private void setStatus(int status)
    {
        this.status = status;
    }

    public int getStatus()
    {
        return this.status;
    }

    /**
     * A normal user gets 31, which sets the five low bits, when the client is normal and of the
     * auth or login category and the user owns an access authority. Failing that, a supervisor
     * gets 3. Everyone else gets 0.
     */
    protected int _getRight(Host host, User user)
    {
        int right = 0;
        if (user != null && user.isNormalUser(host)) {
            Client client = getClient(host);
            Authority authority = getAuthority(host);
            if (client != null && client.isNormalClient()
                    && (client.isAuthCategory() || client.isLoginCategory())
                    && authority != null && authority.isAccessAuthority()
                    && user.getId() == authority.getUserId()) {
                right = 31;
            }
            else if (user.isSupervisor(host)) {
                right = 3;
            }
        }
        return right;
    }

    public String getObjectName()
    {
        return OBJECT;
    }

    public static AccreditClient GetAccreditClient(Host host,
            long accreditClientId)
    {
        // An id of 0 is treated as no record.
        if (host == null || accreditClientId == 0) {
            return null;
        }
        TObject tobject = host.getObject(AccreditClient.OBJECT);
        if (tobject == null) {
            return null;
        }
        AccreditClient accreditClient = null;
        StringHash info = host.getInfo(tobject, accreditClientId);
        if (info != null) {
            // The loaded record is passed through CheckAccreditClient so its status reflects the
            // current time, not only the stored value.
            accreditClient = CheckAccreditClient(host, new AccreditClient(info));
        }
        return accreditClient;
    }

    /**
     * A start or end of 0 or below means that side of the window is open. For example, with start
     * 1000 and end 0 the record is valid only when now is above 1000. With both set to 0 it is
     * always valid. A now exactly equal to start or end counts as invalid.
     */
    public static AccreditClient CheckAccreditClient(Host host,
            AccreditClient accreditClient)
    {
        if (host == null || accreditClient == null) {
            return null;
        }
        long now = host.currentTimeMillis();
        long start = accreditClient.getStart();
        long end = accreditClient.getEnd();
        boolean valid = false;
        if (start > 0) {
            if (now > start && (end <= 0 || now < end)) {
                valid = true;
            }
        }
        else {
            if (end <= 0 || now < end) {
                valid = true;
            }
        }
        if (valid) {
            // The status is set on the passed object itself, and that same object is returned.
            accreditClient.setStatus(STATUS_VALID);
        }
        else {
            accreditClient.setStatus(STATUS_INVALID);
        }
        return accreditClient;
    }
}
