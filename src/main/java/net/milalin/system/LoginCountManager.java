/*
 * Tracks failed login attempts per IP address and per user name, and decides whether a new login
 * may go ahead. plusLoginCount records a failure by raising an entry's count and setting its
 * latest time. getStatus reads both tables and returns STATUS_FORBID while an entry is past its
 * retry limit and within its forbid time, and it drops entries older than their clear time. Both
 * windows come from LoginCount.getForbidTime and getClearTime, using this manager's retry counts
 * and delays. The tables are created lazily by getLoginCount and setLoginCount, and are pruned
 * every 101 counted status checks and by clearLoginCount. While an entry is forbidden, every
 * second extra failure sends a warning message, and normal users are also stored as forbidden with
 * an audit record.
 */
package net.milalin.system;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import net.milalin.message.MessageRecordOp;
import net.milalin.object.ObjectRecord;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/**
 * LoginCountManager is loginCount manager.
 * A IP address will be forbidden login after IP login failed retryIpTimes on any users.
 * And a user will be forbidden login after the user login failed retryUserTimes on any IPs.
 */
public class LoginCountManager {

    /** TYPE_IP */
    public static final int TYPE_IP = 1;
    
    /** TYPE_USER */
    public static final int TYPE_USER = 2;
    
    /** STATUS_FORBID */
    public static final int STATUS_FORBID = -1;
    
    /** STATUS_WARNING */
    public static final int STATUS_WARNING = 0;
    
    /** STATUS_VALID */
    public static final int STATUS_VALID = 10;
    
    /** ipCounts */
    private Hashtable<String, LoginCount> ipCounts;
    
    /** userCounts */
    private Hashtable<String, LoginCount> userCounts;
    
    /** retryIpTimes */
    private int retryIpTimes;
    
    /** retryIpDelay */
    private long retryIpDelay;
    
    /** retryUserTimes */
    private int retryUserTimes;
    
    /** retryUserDelay */
    private long retryUserDelay;
    
    /** times */
    private int times;
    
    /**
     * construct login count manager.
     * @param retryIpTimes int
     * @param retryIpDelay long
     * @param retryUserTimes int
     * @param retryUserDelay long
     */
    public LoginCountManager(int retryIpTimes, long retryIpDelay, int retryUserTimes, long retryUserDelay){
        // Non-positive retry counts fall back to 6, so the later retryTimes > 0 checks hold.
        // Delays are kept as given: in LoginCount, 0 means an exponential forbid time and a
        // negative value means no forbid time, leaving only the CLEAR_TIME floor.
        if (retryIpTimes <= 0) {
            retryIpTimes = 6;
        }
        if (retryUserTimes <= 0) {
            retryUserTimes = 6;
        }
        this.retryIpTimes = retryIpTimes;
        this.retryIpDelay = retryIpDelay;
        this.retryUserTimes = retryUserTimes;
        this.retryUserDelay = retryUserDelay;
    }
    
    /**
     * get login status by ip address, return -1(prohibit) or other value(allow).
     * 1.check ip login retry times.
     * 2.check user login retry times.
     * @param host host
     * @param ip long
     * @param u String
     * @return int
     */
    public int getStatus(Host host, long ip, String u){
        // With a null host or an ip of 0, both the IP and the user checks are skipped and
        // STATUS_VALID is returned.
        if(host != null && ip != 0){
            //clear login status every 100times.
            times++;
            // The counter only advances past the guard above, so after 101 such calls both tables
            // are pruned of expired entries and the counter starts again.
            if(times > 100){
                clearLoginCount(host);
                times = 0;
            }
            
            //current time
            long now = host.currentTimeMillis();
            // IP entries are keyed by the decimal digits of the long address, e.g. 3232235777
            // becomes "3232235777". sendIpEmail parses this key back into a long.
            String sip = new StringBuilder().append(ip).toString();
            
            //ip
            LoginCount ipCount = getLoginCount(TYPE_IP, sip);
            if(ipCount != null){
                // delay is the time since the latest recorded failure, in host milliseconds.
                long delay = now - ipCount.getLatest();
                long clearTime = ipCount.getClearTime(retryIpTimes, retryIpDelay);
                // Example with retryIpTimes 6, retryIpDelay 0 and 8 failures: the forbid time is
                // 2^2*60000 = 240000 ms and the clear time is 2^3*60000 = 480000 ms, raised to
                // CLEAR_TIME (1800000). A login 3 minutes later is forbidden. Between 4 and 30
                // minutes it is allowed but the count is kept. After 30 minutes the entry is
                // dropped.
                if (retryIpTimes > 0 && ipCount.getTimes() > retryIpTimes) {
                    if (delay < ipCount.getForbidTime(retryIpTimes, retryIpDelay)) {
                        // This local shadows the times field. Excess failures of 2, 4, 6 and so on
                        // send the administrator message; odd excesses send none.
                        int times = ipCount.getTimes() - retryIpTimes;
                        if (times > 0 && times%2 == 0) {
                            sendIpEmail(host, ipCount);
                        }
                        host.foregroundMessage(host.getLocaleString("message.error.ipIsForbid"));
                        return STATUS_FORBID;
                    } else if (delay > clearTime) {
                        // An expired entry is removed so the IP starts again from zero, and the
                        // user check still runs.
                        ipCounts.remove(sip);
                    }
                } else {
                    // Below the limit, the clear time is at least CLEAR_TIME, so a few failures
                    // are remembered for 30 minutes unless pruned later.
                    if (delay > clearTime) {
                        ipCounts.remove(sip);
                    }
                }
            }
            
            //user
            LoginCount userCount = getLoginCount(TYPE_USER, u);
            // getLoginCount returns null for a null or empty u, which skips the user check.
            if(userCount != null){
                long delay = now - userCount.getLatest();
                long clearTime = userCount.getClearTime(retryUserTimes, retryUserDelay);
                if (retryUserTimes > 0 && userCount.getTimes() > retryUserTimes) {
                    long forbidTime = userCount.getForbidTime(retryUserTimes, retryUserDelay);
                    if (delay < forbidTime) {
                        // Every account found for the name u is processed, and each account's user
                        // gets its own message and forbid record.
                        Account[] accounts = Account.GetAccounts(host, u, null);
                        if(accounts != null && accounts.length > 0){
                            for (Account acc : accounts) {
                                if(acc != null){
                                    User user = acc.getUser(host);
                                    if(user != null){
                                        int times = userCount.getTimes() - retryUserTimes;
                                        if (times > 0 && times%2 == 0) {
                                            sendUserEmail(host, userCount, user);
                                        }
                                        // Only normal users get a stored forbid status. user_start
                                        // is the latest failure and user_end adds the same forbid
                                        // time enforced here, so the stored window matches this
                                        // check.
                                        if (user.isNormalUser(host)) {
                                            StringHash info = new StringHash();
                                            info.put("user_status", STATUS_FORBID);
                                            info.put("user_start", userCount.getLatest());
                                            long end = userCount.getLatest() + forbidTime;
                                            info.put("user_end", end);
                                            boolean flag = host.setInfo(
                                                    host.getObject(User.class.getSimpleName()),
                                                    user.getId(), info, true);
                                            // The audit record is added only when setInfo reports
                                            // success.
                                            if (flag) {
                                                //record
                                                StringHash recordInfo = new StringHash();
                                                recordInfo.put("record_name", host.getLocaleString(
                                                        "message.error.loginIsForbid"));
                                                recordInfo.put("record_object", User.class.getSimpleName());
                                                recordInfo.put("record_objectid", user.getId());
                                                recordInfo.put("record_command", "exception");
                                                StringBuilder remark = new StringBuilder();
                                                remark.append(host.getLocaleString("message.error.userIsForbid"));
                                                remark.append("\r\n");
                                                remark.append(host.getLocaleString("message.error.forbidLoginTo"));
                                                remark.append(":").append(DataUtility.LongToDateString(end));
                                                remark.append("\r\n");
                                                recordInfo.put("record_remark", remark.toString());
                                                ObjectRecord.AddRecord(host, recordInfo);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The forbid message and status are returned whether or not any account
                        // was found for u.
                        host.foregroundMessage(host.getLocaleString("message.error.userIsForbid"));
                        return STATUS_FORBID;
                    } else if (delay > clearTime) {
                        userCounts.remove(u);
                    }
                } else {
                    if (delay > clearTime) {
                        userCounts.remove(u);
                    }
                }
            }
        }
        return STATUS_VALID;
    }
    
    /**
     * clear login count.
     * @param host Host
     */
    public void clearLoginCount(Host host) {
        if (host == null) {
            return;
        }
        
        //current time
        long now = host.currentTimeMillis();
        // Each table is pruned with its own retry count and delay, against one shared time.
        clearLoginCount(ipCounts, retryIpTimes, retryIpDelay, now);
        clearLoginCount(userCounts, retryUserTimes, retryUserDelay, now);
    }
    
    /**
     * clear login count from hash table.
     * @param hash Hashtable
     * @param retryTimes int
     * @param retryDelay long
     * @param now long
     */
    private void clearLoginCount(Hashtable<String, LoginCount> hash,
            int retryTimes, long retryDelay, long now) {
        // A null or empty table is left untouched.
        if (hash != null && hash.size() > 0) {
            // Expired ids are gathered during the walk and removed only after it ends.
            ArrayList<String> list = new ArrayList<String>();
            long delay;
            long clearTime;
            Enumeration<LoginCount> enums = hash.elements();
            while (enums.hasMoreElements()) {
                LoginCount loginCount = enums.nextElement();
                if (loginCount == null) {
                    continue;
                }
                delay = now - loginCount.getLatest();
                clearTime = loginCount.getClearTime(retryTimes, retryDelay);
                if (delay > clearTime) {
                    // The entry's id is used as the key; setLoginCount stores entries under getId,
                    // so they match.
                    list.add(loginCount.getId());
                }
            }
            for (String key : list) {
                hash.remove(key);
            }
        }
    }
    
    /**
     * plus login count.
     * @param type int
     * @param id String
     * @param now long
     */
    public synchronized void plusLoginCount(int type, String id, long now) {
        // Failures with a null or empty id are not counted.
        if (id == null || id.isEmpty()) {
            return;
        }
        
        LoginCount loginCount = getLoginCount(type, id);
        // A first failure creates a new entry, which the next step brings to a count of 1.
        if (loginCount == null) {
            loginCount = new LoginCount(id);
        }
        loginCount.setTimes(loginCount.getTimes() + 1);
        loginCount.setLatest(now);
        // Existing entries are put back under the same id; new ones are added, creating the table
        // if it was never made.
        setLoginCount(type, loginCount);
    }
    
    /**
     * remove login count.
     * @param type int
     * @param id String
     */
    public void removeLoginCount(int type, String id) {
        // Type values other than TYPE_IP and TYPE_USER are ignored.
        if (type == TYPE_IP) {
            if (ipCounts != null) {
                ipCounts.remove(id);
            }
        } else if (type == TYPE_USER) {
            if (userCounts != null) {
                userCounts.remove(id);
            }
        }
    }
    
    /**
     * get login counts.
     * @param host Host
     * @param type int
     * @param all boolean
     * @return LoginCount[]
     */
    public LoginCount[] getLoginCounts(Host host, int type, boolean all) {
        if (host == null) {
            return null;
        }
        
        LoginCount[] loginCounts = null;
        long now = host.currentTimeMillis();
        // null is returned for an unknown type or a table that was never created; otherwise the
        // helper returns an array, possibly empty.
        if (type == TYPE_IP) {
            if (ipCounts != null) {
                loginCounts = getLoginCounts(ipCounts.elements(),
                        retryIpTimes, retryIpDelay, now, all);
            }
        } else if (type == TYPE_USER) {
            if (userCounts != null) {
                loginCounts = getLoginCounts(userCounts.elements(),
                        retryUserTimes, retryUserDelay, now, all);
            }
        }
        return loginCounts;
    }
    
    /**
     * get login counts from enumeration.
     * @param enums Enumeration<LoginCount>
     * @param retryTimes int
     * @param retryDelay long
     * @param now long
     * @param all boolean
     * @return LoginCount[]
     */
    private LoginCount[] getLoginCounts(Enumeration<LoginCount> enums,
            int retryTimes, long retryDelay, long now,  boolean all) {
        ArrayList<LoginCount> list = new ArrayList<LoginCount>();
        if(enums != null){
            LoginCount loginCount;
            while(enums.hasMoreElements()){
                loginCount = enums.nextElement();
                if(loginCount != null){
                    // Without all, only entries past the retry limit whose latest failure is less
                    // than their forbid time ago are listed.
                    if (all || (loginCount.getTimes() > retryTimes
                            && now < (loginCount.getLatest()
                                    + loginCount.getForbidTime(retryTimes, retryDelay)))) {
                        list.add(loginCount);
                    }
                }
            }
        }
        // The array follows the Hashtable's enumeration order and is not sorted.
        return list.toArray(new LoginCount[list.size()]);
    }
    
    /**
     * set login count.
     * @param type int
     * @param loginCount LoginCount
     */
    private synchronized void setLoginCount(int type, LoginCount loginCount) {
        if (loginCount != null) {
            if (type == TYPE_IP) {
                if (ipCounts == null) {
                    ipCounts = new Hashtable<String, LoginCount>();
                }
                ipCounts.put(loginCount.getId(), loginCount);
            } else if (type == TYPE_USER) {
                if (userCounts == null) {
                    userCounts = new Hashtable<String, LoginCount>();
                }
                userCounts.put(loginCount.getId(), loginCount);
            }
        }
    }
    
    /**
     * get login count.
     * @param type int
     * @param id String
     * @return LoginCount
     */
    private synchronized LoginCount getLoginCount(int type, String id) {
        // Reading also creates the matching table if it is missing, so later removals in getStatus
        // find a non-null table.
        LoginCount loginCount = null;
        if (id != null && !id.isEmpty()) {
            if (type == TYPE_IP) {
                if (ipCounts == null) {
                    ipCounts = new Hashtable<String, LoginCount>();
                }
                loginCount = ipCounts.get(id);
            } else if (type == TYPE_USER) {
                if (userCounts == null) {
                    userCounts = new Hashtable<String, LoginCount>();
                }
                loginCount = userCounts.get(id);
            }
        }
        return loginCount;
    }
    
    /**
     * send email to administrators.
     * @param host Host
     * @param ipCount LoginCount
     * @return boolean
     */
    private boolean sendIpEmail(Host host, LoginCount ipCount) {
        long recordId;
        String name = host.getLocaleString("message.login.warning.email.name");
        StringHash parameters = new StringHash();
        // The key is parsed back into a long and formatted by DataUtility.LongToIp for the message
        // text.
        parameters.put("forbid_ip", DataUtility.LongToIp(DataUtility.StringToLong(ipCount.getId())));
        parameters.put("forbid_time", DataUtility.LongToDateString(ipCount.getLatest()));
        parameters.put("forbid_times", ipCount.getTimes());
        String content = MessageRecordOp.BuildContent(host, 1, "ipWarning", false, false, parameters);
        // When the content builds to null or empty, no message record is added and false is
        // returned.
        if(content != null && !content.isEmpty()){
            String sender = host.getLocaleString("system");
            String receiver = host.getLocaleString("administrator");
            recordId = MessageRecordOp.AddMessageRecord(host, name, content, null, sender,
                    null, receiver, null, null, 1, 1,
                    0l, 0, 0l, 0l, "system", 0l, null);
            if(recordId != 0){
                return true;
            }
            return false;
        }
        return false;
    }
    
    /**
     * send warning email to the user.
     * @param host Host
     * @param userCount LoginCount
     * @param user User
     * @return boolean
     */
    private boolean sendUserEmail(Host host, LoginCount userCount, User user) {
        // Users with no access authority from getIdentityAuthority with 2, or with no token code,
        // get no message, yet true is still returned.
        Authority authority = Authority.getIdentityAuthority(
                host, 2, user);
        if(authority == null || !authority.isAccessAuthority()){
            return true;
        }
        
        String number = authority.getTokenCode();
        if(number == null || number.isEmpty()){
            return true;
        }
        
        long recordId;
        String name = host.getLocaleString("message.login.warning.email.name");
        StringHash parameters = new StringHash();
        parameters.put("forbid_time", DataUtility.LongToDateString(userCount.getLatest()));
        parameters.put("forbid_times", userCount.getTimes());
        // user_name stays null when the user has no name; otherwise it is the name, followed by
        // the login in parentheses when there is one.
        String userName = null;
        StringBuilder sb = new StringBuilder();
        if (user.getName() != null) {
            sb.append(user.getName());
            String login = user.getLogin(host);
            if (login != null) {
                sb.append("(").append(login).append(")");
            }
            userName = sb.toString();
        }
        parameters.put("user_name", userName);
        String content = MessageRecordOp.BuildContent(host, 1, "loginWarning", false, false, parameters);
        String sender = host.getLocaleString("system");
        // Unlike sendIpEmail, the content is not checked before the record is added, and the user
        // object is passed as the receiver instead of a receiver string.
        recordId = MessageRecordOp.AddMessageRecord(host, name, content, null,
                sender, user, null, null, null, 1, 1,
                0l, 0, 0l, 0l, "system", 0l, null);
        // A nonzero record id counts as a sent message.
        if(recordId != 0){
            return true;
        }
        return false;
    }
    
}
