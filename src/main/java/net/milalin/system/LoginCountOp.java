package net.milalin.system;

import java.util.ArrayList;

import net.milalin.object.Operation;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/**
 * Operation over LoginCountManager that lists, sweeps or removes failed-login entries of the kind
 * chosen by the type parameter.
 */
public class LoginCountOp extends Operation {
    
    /** PARA_CLEAR */
    private static final String PARA_CLEAR = "clear";
    /** PARA_ALL */
    private static final String PARA_ALL = "all";
    
    /** type */
    private int type;
    
    /**
     * construct LoginCountOp by token code, client ip address, parameters and message listener.
     * @param tokenCode token code
     * @param clientIp client ip address
     * @param parameters StringHash
     * @param listener MessageListener
     */
    public LoginCountOp(String tokenCode, String clientIp,
            StringHash parameters, MessageListener listener) {
        super(tokenCode, clientIp, parameters, listener);
    }
    
    /**
     * test the user is super user.
     * @return boolean
     */
    public boolean isSupervisor() {
        // false whenever the host, credentials or user is missing.
        boolean flag = false;
        Host host = getHost();
        if (host != null) {
            Credentials credentials = host.getCredentials();
            if (credentials != null) {
                User user = credentials.getUser();
                if (user != null) {
                    flag = user.isSupervisor(host);
                }
            }
        }
        return flag;
    }
    
    /**
     * search login count collection.
     * @return Object[]
     */
    public Object[] search(){
        MilaLin milalin = getMilaLin();
        if (milalin == null) {
            return null;
        }
        LoginCountManager lcManager = milalin.getLoginCountManager();
        if (lcManager == null) {
            return null;
        }
        
        // With clear set, expired entries are swept before listing, so the result leaves them out.
        boolean clear = DataUtility.StringToBoolean(getParameterValue(PARA_CLEAR));
        if (clear) {
            lcManager.clearLoginCount(getHost());
        }
        
        ArrayList<StringHash> list = new ArrayList<StringHash>();
        boolean all = DataUtility.StringToBoolean(getParameterValue(PARA_ALL));
        LoginCount[] loginCounts = lcManager.getLoginCounts(getHost(), getType(), all);
        if(loginCounts != null && loginCounts.length > 0){
            StringHash info;
            for (int i = 0; i < loginCounts.length; i++) {
                if (loginCounts[i] != null) {
                    info = new StringHash();
                    info.put(LoginCount.FIELD_ID, loginCounts[i].getId());
                    info.put(LoginCount.FIELD_TIMES, loginCounts[i].getTimes());
                    info.put(LoginCount.FIELD_LATEST, loginCounts[i].getLatest());
                    list.add(info);
                }
            }
        }
        // Empty array when nothing matches; null only when MilaLin or its manager is missing.
        return list.toArray(new StringHash[list.size()]);
    }
    
    /**
     * remove LoginCount
     * @param id String
     */
    public void remove(String id) {
        MilaLin milalin = getMilaLin();
        if (milalin == null) {
            return;
        }
        LoginCountManager lcManager = milalin.getLoginCountManager();
        if (lcManager != null) {
            // For IP entries, id must be the decimal form of the address, as the manager stores
            // it.
            lcManager.removeLoginCount(getType(), id);
        }
    }
    
    /**
     * clear LoginCount
     */
    public void clear() {
        MilaLin milalin = getMilaLin();
        if (milalin == null) {
            return;
        }
        LoginCountManager lcManager = milalin.getLoginCountManager();
        if (lcManager != null) {
            lcManager.clearLoginCount(getHost());
        }
    }
    
    /**
     * get type
     * @return int
     */
    public int getType() {
        // 0 marks the type as not yet read, so it is parsed once and cached. 1 selects IP entries
        // and 2 user entries; any other value makes the manager do nothing or return null.
        if (type == 0) {
            type = DataUtility.StringToInt(getParameterValue("type"));
        }
        return type;
    }
    
}
