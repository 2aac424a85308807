/*
 * Describes an application device record: identifying flag and code, owner, status, token code and
 * secret with a token time, OS details, location and IP. Rights depend on whether the host's
 * credentials come from an application device. With device credentials, access hinges on the
 * presented token equalling this record's token; otherwise ownership and the user's roles decide.
 * The static lookups find a device by id, by its stored token, by a caller-supplied temporary
 * token, or by flag and code. Token and code columns are searched and compared only in the form
 * produced by host.passwordEncode, and the token lookups first AES-decode a caller-sent device
 * code with a token secret. The owner User is cached and reset whenever the owner id is set.
 */
package net.milalin.application;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import net.milalin.algorithm.AlgorithmFactory;
import net.milalin.database.Condition;
import net.milalin.object.ObjectStructure;
import net.milalin.object.TObject;
import net.milalin.system.Credentials;
import net.milalin.system.Host;
import net.milalin.system.Token;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/**
 * 应用设备信息表
 *
 */
public class ApplicationDevice extends ObjectStructure {

    /**
     * Table name passed to host.getObject by each lookup and returned by getObjectName.
     */
    public static final String OBJECT = "ApplicationDevice";

    public static final String FIELD_ID = "application_device_id";

    public static final String FIELD_CODE = "application_device_code";

    public static final String FIELD_FLAG = "application_device_flag";

    /**
     * Expected values for FIELD_FLAG; GetDevice by flag and code searches with the flag as given
     * and does not check it against these.
     */
    public static final String FLAG_IMEI = "IMEI";

    public static final String FLAG_UUID = "UUID";

    public static final String FLAG_MAC = "MAC";

    public static final String FIELD_NAME = "application_device_name";

    public static final String FIELD_ALIAS = "application_device_alias";

    public static final String FIELD_OWNER = "application_device_owner";

    public static final String FIELD_STATUS = "application_device_status";

    public static final int STATUS_FORBID = 0;

    public static final int STATUS_SELF = 1;

    public static final int STATUS_EVERYONE = 2;

    public static final String FIELD_TOKEN = "application_device_token";

    public static final String FIELD_TOKENSECRET = "application_device_tokenSecret";

    public static final String FIELD_TOKENTIME = "application_device_tokenTime";

    public static final String FIELD_OSTYPE = "application_device_ostype";

    public static final String OSTYPE_ANDROID = "Android";

    public static final String OSTYPE_IOS = "IOS";

    public static final String OSTYPE_WINDOWS_PHONE = "WindowPhone";

    public static final String FIELD_OSVERSION = "application_device_osversion";

    public static final String FIELD_LONGITUDE = "application_device_longitude";

    public static final String FIELD_LATITUDE = "application_device_latitude";

    public static final String FIELD_REGION = "application_device_region";

    public static final String FIELD_IP = "application_device_ip";

    private String flag;
    private String alias;
    private long ownerId;
    /**
     * Lazily loaded owner, cleared by setOwnerId.
     */
    private User owner;
    private int status;
    /**
     * Token code and secret together form the Token that getToken builds for the rights check, and
     * the secret is also the AES key in GetTokenDevice.
     */
    private String tokenCode;
    private String tokenSecret;
    private long tokenTime;
    private String ostype;
    private String osversion;
    private double longitude;
    private double latitude;
    private String region;
    private long ip;

    public ApplicationDevice() {
        super();
    }

    public ApplicationDevice(StringHash info) {
        super(info);
    }

    @Override
    public void setInfo(StringHash info) {
        // The superclass reads its columns first; then every column of this class is copied
        // through its setter, with numeric ones converted by DataUtility.
        super.setInfo(info);
        setFlag(info.get(FIELD_FLAG));
        setAlias(info.get(FIELD_ALIAS));
        setOwnerId(DataUtility.StringToLong(info.get(FIELD_OWNER)));
        setStatus(DataUtility.StringToInt(info.get(FIELD_STATUS)));
        setTokenCode(info.get(FIELD_TOKEN));
        setTokenSecret(info.get(FIELD_TOKENSECRET));
        setTokenTime(DataUtility.StringToLong(info.get(FIELD_TOKENTIME)));
        setOSType(info.get(FIELD_OSTYPE));
        setOSVersion(info.get(FIELD_OSVERSION));
        setLongitude(DataUtility.StringToDouble(info.get(FIELD_LONGITUDE)));
        setLatitude(DataUtility.StringToDouble(info.get(FIELD_LATITUDE)));
        setRegion(info.get(FIELD_REGION));
        setIp(DataUtility.StringToLong(info.get(FIELD_IP)));
    }

    @Override
    public StringHash getInfo() {
        StringHash info = super.getInfo();
        // A null hash from the superclass is replaced so this class's columns are still written.
        if (info == null) {
            info = new StringHash();
        }
        info.put(FIELD_FLAG, getFlag());
        info.put(FIELD_ALIAS, getAlias());
        info.put(FIELD_OWNER, getOwnerId());
        info.put(FIELD_STATUS, getStatus());
        info.put(FIELD_TOKEN, getTokenCode());
        info.put(FIELD_TOKENSECRET, getTokenSecret());
        info.put(FIELD_TOKENTIME, getTokenTime());
        info.put(FIELD_OSTYPE, getOSType());
        info.put(FIELD_OSVERSION, getOSVersion());
        info.put(FIELD_LONGITUDE, getLongitude());
        info.put(FIELD_LATITUDE, getLatitude());
        info.put(FIELD_REGION, getRegion());
        info.put(FIELD_IP, getIp());
        return info;
    }

    /**
     * Only a MilaLin user holding both the system role and the auditor role gets 154. This applies
     * only when the request is not made with application device credentials.
     */
    @Override
    protected int _getSystemRoleRight(Host host, User user) {
        int right = 0;
        // Without a host there are no credentials to inspect, so no right is granted.
        if (host == null) {
            return right;
        }
        // Missing credentials count as a non-device request, leaving the role checks to decide. A
        // qualifying user gets 154, which is bits 2, 8, 16 and 128.
        boolean device = false;
        Credentials credentials = host.getCredentials();
        if (credentials != null) {
            device = credentials.isApplicationDevice();
        }
        if (!device && user != null && user.isMilaLinUser(host) && user.isSystemRole() && user.isAuditorRole()) {
            right = 154;
        }
        return right;
    }

    /**
     * With device credentials, rights depend only on the presented device token matching this
     * record's token. Bit 2 is granted for a match, and bit 8 is added when the user also owns the
     * device. Without device credentials, only a normal MilaLin user who owns the device gets 138,
     * which includes those same bits 2 and 8 plus 128. Everyone else gets 0.
     */
    @Override
    protected int _getRight(Host host, User user) {
        int right = 0;
        if (host == null) {
            return right;
        }
        // The same credentials test as _getSystemRoleRight; device can only become true when
        // credentials is non-null, so the device branch may dereference it.
        boolean device = false;
        Credentials credentials = host.getCredentials();
        if (credentials != null) {
            device = credentials.isApplicationDevice();
        }
        if (device) {
            Token deviceToken = credentials.getApplicationDeviceToken();
            // The presented token is compared, through Token.equals, with a Token freshly built
            // from this record's code and secret. For example, a matching token from the owner
            // gives 2 | 8 = 10, and from anyone else gives 2.
            if (deviceToken != null && deviceToken.equals(getToken())) {
                right |= 2;
                if (user != null && user.getId() == getOwnerId()) {
                    right |= 8;
                }
            }
        } else {
            if (user != null && user.isMilaLinUser(host) && user.isNormalUser(host)) {
                if (user.getId() == getOwnerId()) {
                    // 138 is 128 + 8 + 2; a non-owner, or a user failing either role check, keeps
                    // 0.
                    right = 138;
                }
            }
        }
        return right;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getFlag() {
        return flag;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
        // Resetting the cache makes the next getOwner call load the user for the new id.
        this.owner = null;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public User getOwner(Host host) {
        // Unlike the id-only checks elsewhere, the host is not tested here and is passed to
        // User.GetUser as given; a null result leaves the cache empty for another attempt later.
        if (owner == null) {
            owner = User.GetUser(host, getOwnerId());
        }
        return owner;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setTokenCode(String tokenCode) {
        this.tokenCode = tokenCode;
    }

    public String getTokenCode() {
        return tokenCode;
    }

    public void setTokenSecret(String tokenSecret) {
        this.tokenSecret = tokenSecret;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }

    public Token getToken() {
        // A new Token is built on every call from the current code and secret fields, so changes
        // to either are seen at once.
        return new Token(getTokenCode(), getTokenSecret());
    }

    public void setTokenTime(long tokenTime) {
        this.tokenTime = tokenTime;
    }

    public long getTokenTime() {
        return tokenTime;
    }

    public void setOSType(String ostype) {
        this.ostype = ostype;
    }

    public String getOSType() {
        return ostype;
    }

    public void setOSVersion(String osversion) {
        this.osversion = osversion;
    }

    public String getOSVersion() {
        return osversion;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getRegion() {
        return region;
    }

    public void setIp(long ip) {
        this.ip = ip;
    }

    public long getIp() {
        return ip;
    }

    public static ApplicationDevice GetDevice(Host host, long deviceId) {
        // Id 0 is rejected up front without querying the host.
        if (host == null || deviceId == 0) {
            return null;
        }
        TObject tobject = host.getObject(OBJECT);
        if (tobject == null) {
            return null;
        }
        StringHash info = host.getInfo(tobject, deviceId);
        if (info != null) {
            return new ApplicationDevice(info);
        }
        return null;
    }

    /**
     * Finds the device whose stored token matches tokenCode, then accepts it only if encodeCode,
     * AES-decoded with that device's own token secret, yields the device's code. The caller must
     * therefore send the device code encrypted under the secret issued with the token.
     */
    public static ApplicationDevice GetTokenDevice(Host host, String tokenCode, String encodeCode) {
        if (host == null || tokenCode == null || tokenCode.isEmpty() || encodeCode == null || encodeCode.isEmpty()) {
            return null;
        }
        TObject tobject = host.getObject(OBJECT);
        if (tobject == null) {
            return null;
        }
        Condition condition = new Condition();
        // Stored token codes are held in encoded form, so the plain token code is encoded the same
        // way before searching.
        String encodeTokenCode = host.passwordEncode(tobject, FIELD_TOKEN, tokenCode);
        condition.add(FIELD_TOKEN, encodeTokenCode);
        condition.setCount(1);
        Object[] obs = host.search(tobject, condition);
        if (obs != null && obs.length > 0 && obs[0] != null) {
            ApplicationDevice device = new ApplicationDevice((StringHash) obs[0]);
            String code = null;
            try {
                code = AlgorithmFactory.Decode("AES", device.getTokenSecret(), encodeCode);
            } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException
                    | BadPaddingException e) {
            }
            // A failed decryption leaves code null, so the device is rejected rather than
            // returned. Device codes are stored encoded, so the plain code is encoded before matching.
            if (code != null && device.getCode().equals(host.passwordEncode(tobject, FIELD_CODE, code))) {
                return device;
            }
        }
        return null;
    }

    public static ApplicationDevice GetTempTokenDevice(Host host, String tokenCode, String encodeCode, Token token) {
        // The caller's token must carry exactly tokenCode; unlike GetTokenDevice, the token is not
        // looked up in the table, and its secret is used directly as the decryption key.
        if (host == null || tokenCode == null || tokenCode.isEmpty() || encodeCode == null || encodeCode.isEmpty()
                || token == null || !tokenCode.equals(token.getTokenCode())) {
            return null;
        }
        TObject tobject = host.getObject(OBJECT);
        if (tobject == null) {
            return null;
        }
        ApplicationDevice device = null;
        String code = null;
        try {
            // Any decryption exception is swallowed, leaving code null.
            code = AlgorithmFactory.Decode("AES", token.getTokenSecret(), encodeCode);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException
                | BadPaddingException e) {
        }
        // Both a failed decryption and an empty plaintext end the lookup here, before an encoded
        // empty code could be searched for.
        if (code == null || code.isEmpty()) {
            return null;
        }
        Condition condition = new Condition();
        // The decrypted code is encoded the way device codes are stored, and the device is then
        // found by code alone; null is returned when no row matches.
        String encode = host.passwordEncode(tobject, FIELD_CODE, code);
        condition.add(FIELD_CODE, encode);
        condition.setCount(1);
        Object[] obs = host.search(tobject, condition);
        if (obs != null && obs.length > 0 && obs[0] != null) {
            device = new ApplicationDevice((StringHash) obs[0]);
        }
        return device;
    }

    public static ApplicationDevice GetDevice(Host host, String flag, String code) {
        // Flag and plain code are both required; the code is encoded before the search, and the
        // matching row must agree on the flag as well as the encoded code.
        if (host == null || flag == null || flag.isEmpty() || code == null || code.isEmpty()) {
            return null;
        }
        TObject tobject = host.getObject(OBJECT);
        if (tobject == null) {
            return null;
        }
        Condition condition = new Condition();
        condition.add(FIELD_FLAG, flag);
        String encode = host.passwordEncode(tobject, FIELD_CODE, code);
        condition.add(FIELD_CODE, encode);
        condition.setCount(1);
        Object[] obs = host.search(tobject, condition);
        if (obs != null && obs.length > 0 && obs[0] != null) {
            return new ApplicationDevice((StringHash) obs[0]);
        }
        return null;
    }

    @Override
    public String getObjectName() {
        return OBJECT;
    }

}
