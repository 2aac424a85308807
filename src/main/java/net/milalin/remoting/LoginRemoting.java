/*
 * Serves the remote login, logout and token calls for clients, users, accounts and bound services,
 * and hands the actual session work to the HostManager singleton. Each public entry point follows
 * the same order: it resolves HostManager, then the system Host, then checks its parameters, then
 * validates the calling client with checkRegisterClient against a list of allowed client types,
 * and only then logs in or out. Outcomes travel back in a Result or TokenResult as a numeric code
 * plus appended message lines, with 0 for success and 4xx or 500 for failures. The request-token
 * flow keeps its state in one Authority row. getRequestToken inserts the row with status 0,
 * userAuthority moves it to status 1, and getAccessToken moves it to status 10 with a fresh token.
 * Auto-login tokens are Authority rows of type 242, which CreateAutoLoginToken writes and
 * autoLogin and removeAutoLoginToken read back.
 */
package net.milalin.remoting;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;
import net.milalin.algorithm.AlgorithmFactory;
import net.milalin.application.ApplicationDevice;
import net.milalin.bind.BindFactory;
import net.milalin.bind.CASBind;
import net.milalin.database.Condition;
import net.milalin.http.HttpUtility;
import net.milalin.http.message.DefaultVisitMessage;
import net.milalin.http.message.VisitMessage;
import net.milalin.location.IPToLocation;
import net.milalin.location.Location;
import net.milalin.object.ObjectRecord;
import net.milalin.object.TObject;
import net.milalin.system.Account;
import net.milalin.system.Authority;
import net.milalin.system.AuthorityOp;
import net.milalin.system.Client;
import net.milalin.system.Credentials;
import net.milalin.system.Host;
import net.milalin.system.HostManager;
import net.milalin.system.LocaleManager;
import net.milalin.system.MessageListener;
import net.milalin.system.MilaLin;
import net.milalin.system.TemporaryToken;
import net.milalin.system.Token;
import net.milalin.system.User;
import net.milalin.system.UserOp;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/**
 * Login remoting.
 * Authorize and Login logic:
 * 1. Anonymous:
 *      anonymousLogin -> anonymousLogout
 * 2. User:
 *      userLogin -> userLogout
 *      autoLogin -> userLogout
 *      getRequestToken -> userAuthority -> getAccessToken -> authorityLogin -> authorityLogout -> authorityRemove
 * 3. Account:
 *      isAccount -> authorityLogin -> authorityLogout -> authorityRemove
 * 4. Bind:
 *      bindLogin -> bindLogout
 */
public class LoginRemoting
{
    /**
     * ssoLogout posts this parameter name and value to a login or auth client's URL to ask it to
     * end its session.
     */
    public static final String KEY_ACTION = "action";
    public static final String ACTION_LOGOUT = "logout";
    /**
     * Standard Java Cryptography Architecture name of the HMAC-SHA1 message authentication
     * algorithm.
     */
    public static final String SIGNATURE_METHOD_HMACSHA1 = "HmacSHA1";
    /**
     * The same length is used to generate auto-login tokens in CreateAutoLoginToken and to accept
     * them in autoLogin. If the value changes, tokens already handed out stop passing autoLogin's
     * length check.
     */
    private static final int AUTOLOGIN_TOKEN_LENGTH = 32;
    /**
     * Filled lazily by getHostManager. Most public methods call HostManager.getInstance() directly
     * instead of reading this field.
     */
    HostManager hostManager;
    /**
     * Cached by getLocaleManager for getLocaleString and getLocaleObjectString, which
     * setTokenResult and getShareLoginAuthority use for their messages.
     */
    LocaleManager localeManager;

    //
    // Get request token
    ////////////////////////////////////////////////////////////////////////////////////
    public TokenResult getRequestToken(String clientToken, String clientIp)
    {
        // Issues a request token to a client accepted under type list {17}. The token's code and
        // secret go into a new Authority row with status 0, and the same Token is returned in the
        // result. userAuthority later accepts only a status-0 row for this client, and
        // getAccessToken accepts it only after it has reached status 1.
        TokenResult result = new TokenResult();
        HostManager manager = HostManager.getInstance();
        // Without a HostManager there is no MilaLin to ask, so the MilaLin singleton is used for
        // the level-4 log entry and the call ends with 500.
        if (manager == null)
        {
            result.setCode(500);
            result.appendln("Host is null!");
            MilaLin milaLin = MilaLin.getInstance();
            if (milaLin != null)
            {
                milaLin.appendMessage(4, "HostManager is null!", 0);
            }
            return result;
        }
        Host systemHost = manager.getSystemHost();
        if (systemHost == null)
        {
            result.setCode(500);
            result.appendln("SystemHost is null!");
            MilaLin milaLin = manager.getMilaLin();
            if (milaLin != null)
            {
                milaLin.appendMessage(4, "SystemHost is null!", 0);
            }
            return result;
        }
        // The client token is checked after the host lookups, so an internal failure reports 500
        // before a missing parameter reports 419.
        if (clientToken == null || clientToken.isEmpty())
        {
            result.setCode(419);
            result.appendln(manager.getLocaleObjectString("Authority", "message.resultMessage.error.param"));
            return result;
        }
        // checkRegisterClient hands this list to manager.getClient to choose which registered
        // clients may request tokens here.
        int[] clientTypes = new int[] { 17 };
        Client client = checkRegisterClient(manager, systemHost, clientTypes, clientToken, result);
        if (client == null)
        {
            // Client information is invalid!
            systemHost.backgroundMessage(4, "System Client is not exist!", 0);
            return result;
        }
        long requestId = 0;
        // If no unique token can be produced, requestId stays 0 and the method ends with code 500.
        Token requestToken = HostManager.GetUniqueToken(systemHost);
        if (requestToken != null)
        {
            TObject clientAuthTable = systemHost.getObject("Authority");
            if (clientAuthTable != null)
            {
                StringHash request = new StringHash();
                request.put("authority_client", client.getId());
                request.put("authority_token", requestToken.getTokenCode());
                request.put("authority_tokenSecret", requestToken.getTokenSecret());
                // Status 0 marks a request that no user has approved yet. userAuthority moves it
                // to 1 and getAccessToken moves it to 10.
                request.put("authority_type", Authority.TYPE_LOGIN);
                request.put("authority_status", 0);
                // The lifetime is the system credentials' max idle time, or 300000 ms (five
                // minutes) when that is missing or not positive. For example, with start 1,000,000
                // and no idle time configured, requestEnd becomes 1,300,000.
                long requestStart = systemHost.currentTimeMillis();
                long requestEnd = 0;
                Credentials credentials = systemHost.getCredentials();
                if (credentials != null)
                {
                    requestEnd += credentials.getMaxIdleTime();
                }
                // This also covers a negative idle time: the default is added to it, so the sum
                // may differ from 300000, but it still starts from the configured value.
                if (requestEnd <= 0)
                {
                    requestEnd += 300000L;
                }
                requestEnd = requestStart + requestEnd;
                request.put("authority_start", requestStart);
                request.put("authority_end", requestEnd);
                // addInfo returns the new row id. Only a positive id counts as stored, and only
                // then are the success code and token set.
                requestId = systemHost.addInfo(clientAuthTable, request);
                if (requestId > 0)
                {
                    result.setCode(0);
                    result.appendln(manager.getLocaleObjectString("Authority", "message.resultMessage.ok"));
                    result.setToken(requestToken);
                }
            }
        }
        // One failure exit covers a null token, a missing Authority table and a failed insert. It
        // sets 500 but adds no message line.
        if (requestId <= 0)
        {
            result.setCode(500);
        }
        return result;
    }

    //
    // Anonymous login
    ////////////////////////////////////////////////////////////////////////////////////
    public TokenResult anonymousLogin(String clientToken, String language, String clientOS, String clientIp, String deviceToken, String deviceEncodeCode)
    {
        // Logs a client in anonymously and returns an access token plus a small MyInfo. An
        // application device is checked first when one is supplied. The client must pass type list
        // {1}, and the session itself is created by the private anonymousLogin overload.
        TokenResult result = new TokenResult();
        HostManager manager = HostManager.getInstance();
        if (manager == null)
        {
            result.setCode(500);
            result.appendln("HostManager is null!");
            MilaLin milaLin = MilaLin.getInstance();
            if (milaLin != null)
            {
                milaLin.appendMessage(4, "HostManager is null!", 0);
            }
            return result;
        }
        Host systemHost = manager.getSystemHost();
        if (systemHost == null)
        {
            result.setCode(500);
            // A localized generic message is used when a locale manager exists; otherwise a fixed
            // English text is used.
            LocaleManager localeManager = manager.getLocaleManager();
            if (localeManager != null)
            {
                result.appendln(manager.getLocaleString("message.resultMessage.error.inside"));
            }
            else
            {
                result.appendln("Host is null!");
            }
            MilaLin milaLin = manager.getMilaLin();
            if (milaLin != null)
            {
                milaLin.appendMessage(4, "SystemHost is null!", 0);
            }
            return result;
        }
        ApplicationDevice applicationDevice = null;
        // The device is checked only when deviceToken is non-empty and deviceEncodeCode is
        // non-null. An unknown device stops the call with 491, even before the client token is
        // checked.
        if (deviceToken != null && !deviceToken.isEmpty() && deviceEncodeCode != null)
        {
            applicationDevice = ApplicationDevice.GetTokenDevice(systemHost, deviceToken, deviceEncodeCode);
            if (applicationDevice == null)
            {
                result.setCode(491);
                result.appendln(manager.getLocaleString("message.error.invalidApplicationDevice"));
                return result;
            }
        }
        if (clientToken == null || clientToken.isEmpty())
        {
            result.setCode(419);
            result.appendln(manager.getLocaleObjectString("Authority", "message.resultMessage.error.param"));
            return result;
        }
        // A missing OS is replaced by a localized "unknown" label, so later steps always receive
        // some OS text.
        if (clientOS == null || clientOS.isEmpty())
        {
            clientOS = manager.getLocaleString("message.os.unknown");
        }
        int[] clientTypes = new int[] { 1 };
        Client client = checkRegisterClient(manager, systemHost, clientTypes, clientToken, result);
        if (client == null)
        {
            // Client information is invalid!
            systemHost.backgroundMessage(4, "System Client is not exist!", 0);
            return result;
        }
        // checkClientIp may replace the caller-supplied address with the remoting layer's own
        // address before it is converted to a number.
        clientIp = checkClientIp(clientIp);
        long clientIpLong = DataUtility.IpToLong(clientIp);
        // The overload sets 500 itself when no host comes back, so the else branch below only
        // needs to set 417.
        Host host = anonymousLogin(manager, systemHost, client, language, clientOS, clientIpLong, applicationDevice, result);
        if (host != null)
        {
            Credentials credentials = host.getCredentials();
            if (credentials != null)
            {
                String tokenSecret = credentials.getAccessTokenSecret();
                // The login counts as successful only when an access-token secret is present.
                // Otherwise no code is set here, and the result carries whatever code earlier
                // steps left.
                if (tokenSecret != null && !tokenSecret.isEmpty())
                {
                    // The anonymous MyInfo holds the requested language, the locale charset, the
                    // device name from the credentials and the device token exactly as the caller
                    // passed it.
                    MyInfo myInfo = MyInfo.BuildMyInfo();
                    if (myInfo != null)
                    {
                        myInfo.setLanguage(language);
                        LocaleManager localeManager = manager.getLocaleManager();
                        if (localeManager != null)
                        {
                            myInfo.setCharset(localeManager.getCharacterEncoding());
                        }
                        myInfo.setApplicationDeviceName(credentials.getApplicationDeviceName());
                        myInfo.setApplicationDeviceToken(deviceToken);
                    }
                    result.setMy(myInfo);
                    result.setCode(0);
                    result.appendln(manager.getLocaleString("message.resultMessage.ok"));
                    result.setToken(credentials.getAccessToken());
                }
                else
                {
                    // Anonymous token error!
                }
            }
            else
            {
                // Anonymous token is null!
            }
        }
        else
        {
            // Anonymous user is null!
            result.setCode(417);
        }
        return result;
    }

    public Result anonymousLogout(String clientToken, String accessToken, String clientIp)
    {
        // Ends an anonymous session. The host is found from the access token and client address,
        // the client is checked against that host with type list {1}, and manager.anonymousLogout
        // does the actual removal.
        Result tokenResult = new Result();
        HostManager manager = HostManager.getInstance();
        if (manager == null)
        {
            tokenResult.setCode(500);
            tokenResult.appendln("HostManager is null!");
            MilaLin milaLin = MilaLin.getInstance();
            if (milaLin != null)
            {
                milaLin.appendMessage(4, "HostManager is null!", 0);
            }
            return tokenResult;
        }
        Host systemHost = manager.getSystemHost();
        if (systemHost == null)
        {
            tokenResult.setCode(500);
            tokenResult.appendln("SystemHost is null!");
            MilaLin milaLin = manager.getMilaLin();
            if (milaLin != null)
            {
                milaLin.appendMessage(4, "SystemHost is null!", 0);
            }
            return tokenResult;
        }
        clientIp = checkClientIp(clientIp);
        long clientIpLong = DataUtility.IpToLong(clientIp);
        // The host is looked up before the token parameters are validated, so an empty access
        // token usually surfaces as 417 "Host is null!" rather than as the 419 parameter error.
        Host host = manager.getAnonymousHost(accessToken, clientIpLong, tokenResult);
        if (host == null)
        {
            tokenResult.setCode(417);
            tokenResult.appendln("Host is null!");
            return tokenResult;
        }
        Credentials credentials = host.getCredentials();
        if (credentials == null)
        {
            // Anonymous user isn't login!
            tokenResult.setCode(419);
            return tokenResult;
        }
        // setMessage is used here instead of appendln, so any text already in the result is
        // replaced rather than extended.
        if (clientToken == null || clientToken.isEmpty() || accessToken == null || accessToken.isEmpty())
        {
            tokenResult.setCode(419);
            tokenResult.setMessage(manager.getLocaleObjectString("Authority", "message.resultMessage.error.param"));
            return tokenResult;
        }
        int[] clientTypes = new int[] { 1 };
        // The client is resolved against the anonymous host rather than the system host.
        Client client = checkRegisterClient(manager, host, clientTypes, clientToken, tokenResult);
        if (client == null)
        {
            // Client information is invalid!
            host.backgroundMessage(4, "System Client is not exist!", 0);
            return tokenResult;
        }
        // Any result other than true is reported as 417, with whatever messages the manager
        // appended.
        boolean isLogout = manager.anonymousLogout(accessToken, clientIpLong, tokenResult);
        if (isLogout)
        {
            tokenResult.setCode(0);
            tokenResult.appendln(manager.getLocaleString("message.resultMessage.ok"));
        }
        else
        {
            tokenResult.setCode(417);
        }
        return tokenResult;
    }

    //
    // User login
    ////////////////////////////////////////////////////////////////////////////////////
    /**
     * User login
     *
     * @param clientToken
     *            Client token
     * @param loginName
     *            Login name, or auto login token code if term < 0
     * @param password
     *            Password, or auto login token secret if term < 0
     * @param language
     *            Language
     * @param clientOS
     *            OS
     * @param clientIp
     *            ClientIp
     * @param online
     *            Online
     * @param term
     *            Auto login token life time(millisecond), if <0 then log in with
     *            the auto login token, >0 then allocate an auto login token
     * @return Login to get the Result
     */
    public TokenResult userLogin(String clientToken, String loginName, String password, String language, String clientOS, String clientIp, int online, long term,
            String deviceToken, String deviceEncode)
    {
        // Public user login. A term of 0 or more means loginName and password are real
        // credentials, and a term above 0 also allocates an auto-login token for that many
        // milliseconds. A negative term means loginName and password carry an existing auto-login
        // token's code and secret. Both paths finish in setTokenResult.
        TokenResult result = new TokenResult();
        HostManager manager = HostManager.getInstance();
        if (manager == null)
        {
            result.setCode(500);
            result.appendln("HostManager is null!");
            MilaLin milaLin = MilaLin.getInstance();
            if (milaLin != null)
            {
                milaLin.appendMessage(4, "HostManager is null!", 0);
            }
            return result;
        }
        // A missing MilaLin is reported separately, and the singleton, named tek here, is used as
        // the fallback logger.
        MilaLin milaLin = manager.getMilaLin();
        if (milaLin == null)
        {
            result.setCode(500);
            result.appendln("MilaLin is null!");
            MilaLin tek = MilaLin.getInstance();
            if (tek != null)
            {
                tek.appendMessage(4, "MilaLin is null!", 0);
            }
            return result;
        }
        Host systemHost = manager.getSystemHost();
        if (systemHost == null)
        {
            result.setCode(500);
            result.appendln(manager.getLocaleString("message.resultMessage.error.inside"));
            milaLin.appendMessage(4, "SystemHost is null!", 0);
            return result;
        }
        ApplicationDevice applicationDevice = null;
        // The device check is the same as in anonymousLogin: an invalid device token ends the call
        // with 491 before the client is examined.
        if (deviceToken != null && !deviceToken.isEmpty() && deviceEncode != null)
        {
            applicationDevice = ApplicationDevice.GetTokenDevice(systemHost, deviceToken, deviceEncode);
            if (applicationDevice == null)
            {
                result.setCode(491);
                result.appendln(manager.getLocaleString("message.error.invalidApplicationDevice"));
                return result;
            }
        }
        if (clientToken == null || clientToken.isEmpty())
        {
            result.setCode(419);
            result.appendln(manager.getLocaleObjectString("Authority", "message.resultMessage.error.param"));
            return result;
        }
        // Type list {1} selects which clients may log users in through this call. The category of
        // the resolved client then decides which private path is taken.
        int[] clientTypes = new int[] { 1 };
        Client client = checkRegisterClient(manager, systemHost, clientTypes, clientToken, result);
        if (client == null)
        {
            // Client information is invalid!
            systemHost.backgroundMessage(4, "System Client is not exist!", 0);
            return result;
        }
        Host host = null;
        clientIp = checkClientIp(clientIp);
        long clientIpLong = DataUtility.IpToLong(clientIp);
        if (clientOS == null || clientOS.isEmpty())
        {
            clientOS = manager.getLocaleString("message.os.unknown");
        }
        // A term of exactly 0 takes the password path without allocating an auto-login token,
        // because the private userLogin only creates one when term > 0.
        if (term >= 0)
        {
            host = userLogin(manager, systemHost, client, loginName, password, language, clientOS, clientIpLong, online, term, applicationDevice, result);
        }
        else
        {
            host = autoLogin(manager, systemHost, client, loginName, password, language, clientOS, clientIpLong, online, applicationDevice, deviceEncode, result);
        }
        // This runs for both paths. A null host leaves the result as the login step filled it.
        setTokenResult(host, applicationDevice, result);
        return result;
    }

    private void setTokenResult(Host host, ApplicationDevice applicationDevice, TokenResult result)
    {
        // Turns a logged-in host into the result. With no host it returns at once, so failure
        // codes set during login are kept.
        if (host == null)
        {
            return;
        }
        Credentials credentials = host.getCredentials();
        if (credentials != null)
        {
            String tokenSecret = credentials.getAccessTokenSecret();
            // A non-empty access-token secret is the success mark. The MyInfo is then filled from
            // the host with initial(host).
            if (tokenSecret != null && !tokenSecret.isEmpty())
            {
                MyInfo myInfo = MyInfo.BuildMyInfo();
                if (myInfo != null)
                {
                    myInfo.initial(host);
                }
                result.setMy(myInfo);
                // An auto-login token is present only when this login allocated one (term > 0) or
                // reused one (autoLogin). Its code, secret and end time are then returned to the
                // caller.
                TemporaryToken autoToken = credentials.getAutoLoginToken();
                if (autoToken != null)
                {
                    result.setAutoLoginCode(autoToken.getTokenCode());
                    result.setAutoLoginSecret(autoToken.getTokenSecret());
                    result.setAutoLoginTime(autoToken.getEndTime());
                }
                result.setCode(0);
                // This uses the class's own locale lookup, which falls back to the raw key when no
                // LocaleManager is available.
                result.appendln(getLocaleString("message.resultMessage.ok"));
                result.setToken(credentials.getAccessToken());
            }
            else
            {
                // With no secret, the access-token code is read as a user id. A nonzero id gives
                // code 499 and a MyInfo carrying only that id. For example, a code of "42" yields
                // 499 with id 42, and a code that converts to 0 yields 417.
                long userId = DataUtility.StringToLong(credentials.getAccessTokenCode());
                if (userId != 0)
                {
                    result.setCode(499);
                    MyInfo myInfo = MyInfo.BuildMyInfo();
                    if (myInfo != null)
                    {
                        myInfo.setId(userId);
                    }
                    result.setMy(myInfo);
                }
                else
                {
                    // User token error!
                    result.setCode(417);
                }
            }
        }
        else
        {
            // User token is null!
            result.setCode(417);
        }
    }

    private Host userLogin(HostManager manager, Host systemHost, Client client, String loginName, String password, String language, String clientOS, long clientIp,
            int online, long term, ApplicationDevice applicationDevice, ResultInterface tokenResult)
    {
        Host host = null;
        // Empty credentials or a client address that converted to 0 are rejected with 417 before
        // any account lookup.
        if (loginName == null || loginName.isEmpty() || password == null || password.isEmpty() || clientIp == 0)
        {
            // Param is invalid!
            tokenResult.setCode(417);
            tokenResult.appendln(manager.getLocaleString("message.error.paramIsNull"));
            return host;
        }
        // getAccount prefers an account owned by the system client and may create one from a
        // single foreign match. A null return with an uninitialised database falls through to the
        // default-account login further down.
        Account account = getAccount(manager, systemHost, loginName, password, tokenResult);
        if (account != null)
        {
            User user = account.getUser(systemHost);
            // For a system-category client, an account with no linked user gets a new User made
            // from the account's name and its id as text.
            if (user == null && client.isSystemCategory())
            {
                user = User.AddUser(systemHost, account.getName(), String.valueOf(account.getId()), null, client.getId(), tokenResult);
            }
            if (user != null)
            {
                // System-category clients go through the device-aware userLogin overload, then a
                // login history record, then an optional auto-login token.
                if (client.isSystemCategory())
                {
                    host = userLogin(manager, systemHost, client, user, language, clientOS, clientIp, online, applicationDevice, tokenResult);
                    if (host != null)
                    {
                        // The history record's name is the localized login text. Its remark is
                        // that text followed by "-" and the city, when the MilaLin IP-to-location
                        // service resolves the address, for example "<login text>-<city>".
                        StringHash historyInfo = new StringHash();
                        String name = host.getLocaleString("message.system.user.login");
                        historyInfo.put("record_name", name);
                        StringBuilder remark = new StringBuilder();
                        remark.append(name);
                        MilaLin milaLin = host.getMilaLin();
                        if (milaLin != null)
                        {
                            IPToLocation ipToLocation = milaLin.getIPToLocation();
                            if (ipToLocation != null)
                            {
                                Location location = ipToLocation.getLocation(clientIp, tokenResult);
                                if (location != null)
                                {
                                    remark.append("-").append(location.getCity());
                                }
                            }
                        }
                        historyInfo.put("record_remark", remark.toString());
                        historyInfo.put("record_object", "User");
                        if (user != null)
                        {
                            historyInfo.put("record_objectid", user.getId());
                        }
                        historyInfo.put("record_command", "login");
                        ObjectRecord.AddRecord(host, historyInfo);
                        // An auto-login token is allocated with status 10 and the caller's term,
                        // which CreateAutoLoginToken caps at 180 days. Failing to allocate one
                        // only adds a message and does not undo the login.
                        if (term > 0)
                        {
                            Authority authority = CreateAutoLoginToken(systemHost, client, user, applicationDevice, name, term, 10,
                                    tokenResult);
                            if (authority != null)
                            {
                                Credentials credentials = host.getCredentials();
                                if (credentials != null)
                                {
                                    // The new token is kept on the host's credentials so that
                                    // setTokenResult can return its code, secret and end time.
                                    TemporaryToken autoToken = new TemporaryToken(authority);
                                    credentials.setAutoLoginToken(autoToken);
                                }
                            }
                            else
                            {
                                // User failed to get auto login token!
                                tokenResult.appendln(manager.getLocaleString("message.error.notAllocateAutoLoginToken"));
                            }
                        }
                    }
                }
                else
                {
                    // Auth and login category clients skip the device check and pass a null
                    // device. They also require isNormalUser, which is a different test from the
                    // stop-user check used for system clients.
                    if (client.isAuthCategory() || client.isLoginCategory())
                    {
                        if (user.isNormalUser(systemHost))
                        {
                            host = manager.userLogin(systemHost, client, user, language, clientOS, clientIp, online, null, tokenResult);
                            if (host == null)
                            {
                                tokenResult.setCode(417);
                            }
                        }
                        else
                        {
                            // User isn't normal!
                            tokenResult.setCode(417);
                            tokenResult.appendln(manager.getLocaleString("message.error.login"));
                        }
                    }
                    else
                    {
                        // Login isn't supported by this client!
                        tokenResult.setCode(419);
                        tokenResult.appendln(manager.getLocaleString("message.error.loginIsForbidForUser"));
                    }
                }
            }
            else
            {
                // Account can't be updated to milalin user!
                tokenResult.setCode(417);
                tokenResult.appendln(manager.getLocaleString("message.error.login"));
            }
        }
        else if (!systemHost.isDBInitialled())
        {
            host = getUninitialledLogin(manager, systemHost, client, loginName, password, language, clientOS, clientIp, online, tokenResult);
        }
        else
        {
            // Account doesn't exist!
            tokenResult.setCode(417);
            tokenResult.appendln(manager.getLocaleString("message.error.login"));
        }
        return host;
    }

    /**
     * User auto login
     *
     * @param autoLoginCode
     *            Auto login token code
     * @param autoLoginSecret
     *            Auto login token secret
     */
    private Host autoLogin(HostManager manager, Host systemHost, Client client, String autoLoginCode, String autoLoginSecret, String language, String clientOS,
            long clientIp, int online, ApplicationDevice applicationDevice, String deviceEncode, ResultInterface tokenResult)
    {
        // Logs in with an auto-login code and secret. The code must have exactly
        // AUTOLOGIN_TOKEN_LENGTH characters; a 31-character code, for example, gets 417 before any
        // lookup. Only system-category clients may use this path.
        Host host = null;
        if (autoLoginCode == null || autoLoginCode.isEmpty() || autoLoginCode.length() != AUTOLOGIN_TOKEN_LENGTH || clientIp == 0)
        {
            // Param is invalid!
            tokenResult.setCode(417);
            tokenResult.appendln(manager.getLocaleString("message.error.paramIsNull"));
            return host;
        }
        // The token is found as a type-242 Authority row for this client whose code and secret
        // match.
        Authority authority = Authority.GetAuthority(systemHost, client.getId(), 242, autoLoginCode, autoLoginSecret);
        if (authority != null)
        {
            User user = authority.getUser(systemHost);
            if (user != null)
            {
                if (client.isSystemCategory())
                {
                    host = userLogin(manager, systemHost, client, user, language, clientOS, clientIp, online, applicationDevice, tokenResult);
                    if (host != null)
                    {
                        Credentials credentials = host.getCredentials();
                        if (credentials != null)
                        {
                            // The existing token's code, secret and end time are copied into the
                            // credentials, so the caller gets the same auto-login token back
                            // instead of a new one and its expiry is not extended.
                            TemporaryToken token = new TemporaryToken();
                            token.setTokenCode(authority.getTokenCode());
                            token.setTokenSecret(authority.getTokenSecret());
                            token.setEndTime(authority.getEnd());
                            credentials.setAutoLoginToken(token);
                        }
                    }
                }
                else
                {
                    // Login isn't supported by this client!
                    tokenResult.setCode(419);
                    tokenResult.appendln(manager.getLocaleString("message.error.loginIsForbidForUser"));
                }
            }
            else
            {
                // Authority can't be linked to milalin user!
                tokenResult.setCode(417);
                tokenResult.appendln(manager.getLocaleString("message.error.login"));
            }
        }
        else
        {
            // Authority doesn't exist!
            tokenResult.setCode(417);
            tokenResult.appendln(manager.getLocaleString("message.error.login"));
        }
        return host;
    }

    private Host userLogin(HostManager manager, Host systemHost, Client client, User user, String language, String clientOS, long clientIp, int online,
            ApplicationDevice applicationDevice, ResultInterface tokenResult)
    {
        // Final gate before manager.userLogin. A stopped user is refused with 417. When a device
        // is supplied, its status decides access, and a refusal gives 419.
        Host host = null;
        if (!user.isStopUser(systemHost))
        {
            if (applicationDevice != null)
            {
                boolean isAvailable = false;
                int status = applicationDevice.getStatus();
                // Status 2 admits any user. Status 1 admits the device's owner, or anyone when the
                // device has no owner. Any other status leaves isAvailable false.
                if (status == 2)
                {
                    isAvailable = true;
                }
                else if (status == 1)
                {
                    User deviceUser = applicationDevice.getOwner(systemHost);
                    if (deviceUser != null)
                    {
                        // Owner and user are compared by id, so two User objects for the same row
                        // still match.
                        if (deviceUser.getId() == user.getId())
                        {
                            isAvailable = true;
                        }
                    }
                    else
                    {
                        isAvailable = true;
                    }
                }
                if (isAvailable)
                {
                    host = manager.userLogin(systemHost, client, user, language, clientOS, clientIp, online, applicationDevice, tokenResult);
                    if (host == null)
                    {
                        tokenResult.setCode(417);
                    }
                }
                else
                {
                    // Application device is forbidden login by this account!
                    tokenResult.setCode(419);
                    tokenResult.appendln(manager.getLocaleString("message.error.applicationDeviceIsForbidForAccount"));
                }
            }
            else
            {
                host = manager.userLogin(systemHost, client, user, language, clientOS, clientIp, online, null, tokenResult);
                if (host == null)
                {
                    tokenResult.setCode(417);
                }
            }
        }
        else
        {
            // User can't log in.
            tokenResult.setCode(417);
            tokenResult.appendln(manager.getLocaleString("message.error.login"));
        }
        return host;
    }

    private Host authorityLogin(HostManager manager, Host systemHost, Client client, Authority authority, String language, String clientOS, long clientIp,
            ResultInterface result)
    {
        // Wraps manager.authorityLogin and only adds code 417 when no host is returned.
        Host host = manager.authorityLogin(systemHost, client, authority, language, clientOS, clientIp, result);
        if (host == null)
        {
            // Authority login failed!
            result.setCode(417);
        }
        return host;
    }

    private Host getUninitialledLogin(HostManager manager, Host systemHost, Client client, String loginName, String password, String language, String clientOS,
            long clientIp, int online, ResultInterface tokenResult)
    {
        // Fallback used while the database is uninitialised. The login name and password must
        // equal the default account's values exactly, and the session is opened for the default
        // user without any device.
        Host host = null;
        Account systemAccount = manager.getDefaultAccount();
        // Both strings are compared as plain text with equals. Any null value, or a missing
        // default account, goes to the 419 branch.
        if (systemAccount != null && loginName != null && loginName.equals(systemAccount.getLogin()) && password != null && password.equals(systemAccount.getPassword()))
        {
            User systemUser = manager.getDefaultUser();
            if (systemUser != null)
            {
                host = manager.userLogin(systemHost, client, systemUser, language, clientOS, clientIp, online, null, tokenResult);
                if (host == null)
                {
                    tokenResult.setCode(417);
                }
            }
            else
            {
                // Default user doesn't exist!
                tokenResult.setCode(417);
                tokenResult.appendln(manager.getLocaleString("message.error.invalidToken"));
            }
        }
        else
        {
            // Verification is fail!
            tokenResult.setCode(419);
            tokenResult.appendln(manager.getLocaleString("message.error.login"));
        }
        return host;
    }

    //
    // Authorize
    ////////////////////////////////////////////////////////////////////////////////////
    public TokenResult isAccount(String clientToken, long accountId)
    {
        // Tells a client in type list {2} whether an account id belongs to a normal user of the
        // system client. If it does, MyInfo is filled with that user's id, name, token code,
        // security level, language and, when known, last address and time.
        TokenResult result = new TokenResult();
        HostManager manager = HostManager.getInstance();
        if (manager == null)
        {
            result.setCode(500);
            result.appendln("HostManager is null!");
            MilaLin milaLin = MilaLin.getInstance();
            if (milaLin != null)
            {
                milaLin.appendMessage(4, "HostManager is null!", 0);
            }
            return result;
        }
        MilaLin milaLin = manager.getMilaLin();
        if (milaLin == null)
        {
            result.setCode(500);
            result.appendln("MilaLin is null!");
            return result;
        }
        Host systemHost = manager.getSystemHost();
        if (systemHost == null)
        {
            result.setCode(500);
            result.append(manager.getLocaleString("message.resultMessage.error.inside"));
            result.appendln(" - SystemHost is null!");
            milaLin.appendMessage(4, "SystemHost is null!", 0);
            return result;
        }
        if (clientToken == null || clientToken.isEmpty())
        {
            result.setCode(419);
            result.appendln(manager.getLocaleObjectString("Authority", "message.resultMessage.error.param"));
            return result;
        }
        int[] clientTypes = new int[] { 2 };
        Client client = checkRegisterClient(manager, systemHost, clientTypes, clientToken, result);
        if (client == null)
        {
            // Client information is invalid!
            return result;
        }
        // The system client must exist and be normal before any account is examined; otherwise the
        // call logs a level-4 message and returns 417.
        Client systemClient = manager.getSystemClient(systemHost);
        if (systemClient != null && systemClient.isNormalClient())
        {
            Account account = Account.GetAccount(systemHost, accountId);
            if (account != null)
            {
                User user = account.getUser(systemHost);
                // All three conditions are needed: the user exists, is normal and belongs to the
                // system client. Accounts linked to users of other clients are reported as
                // invalid.
                if (user != null && user.isNormalUser(systemHost) && user.getClientId() == systemClient.getId())
                {
                    MyInfo my = MyInfo.BuildMyInfo();
                    if (my != null)
                    {
                        my.setId(user.getId());
                        my.setName(user.getName());
                        my.setTokenCode(user.getTokenCode());
                        my.setSecurity(user.getSecurity());
                        my.setLanguage(user.getLanguage());
                        // A last address or time of 0 or less is treated as never recorded and
                        // left out of MyInfo.
                        long latestIp = user.getLatestIp();
                        if (latestIp > 0)
                        {
                            my.setLatestIp(DataUtility.LongToIp(latestIp));
                        }
                        long latestTime = user.getLatestTime();
                        if (latestTime > 0)
                        {
                            my.setLatestTime(DataUtility.LongToDateString(latestTime));
                        }
                    }
                    result.setMy(my);
                    result.setCode(0);
                    result.appendln(manager.getLocaleObjectString("Authority", "message.resultMessage.ok"));
                }
                else
                {
                    // User is invalid!
                    result.setCode(417);
                    result.appendln(manager.getLocaleString("message.error.invalidUser"));
                }
            }
            else
            {
                // Account doesn't exist!
                result.setCode(417);
                result.appendln(manager.getLocaleString("message.error.invalidUser"));
            }
        }
        else
        {
            result.setCode(417);
            result.appendln(manager.getLocaleString("message.error.systemClientIsInvalid"));
            milaLin.appendMessage(4, "SystemClient is null!", 0);
        }
        return result;
    }

    private Client checkRegisterClient(HostManager manager, Host host, int[] clientTypes, String clientToken, ResultInterface result)
    {
        // Resolves a client token among the allowed types and accepts it only when the client is
        // normal, in the system, auth, login or bind category, and has a non-empty token secret.
        // Each failure returns null with its own code: 403 when not found, 418 when not normal or
        // of another category, and 500 when the secret is missing. A null result object is
        // tolerated.
        Client client = manager.getClient(host, clientTypes, clientToken);
        if (client != null)
        {
            if (client.isNormalClient())
            {
                if (client.isSystemCategory() || client.isAuthCategory() || client.isLoginCategory() || client.isBindCategory())
                {
                    String tokenSecret = client.getTokenSecret();
                    if (tokenSecret == null || tokenSecret.length() <= 0)
                    {
                        // Client's secret is null!
                        client = null;
                        if (result != null)
                        {
                            result.setCode(500);
                            result.appendln(manager.getLocaleObjectString("Client", "message.error.info"));
                        }
                    }
                }
                else
                {
                    // Client category isn't supported!
                    client = null;
                    if (result != null)
                    {
                        result.setCode(418);
                        result.appendln(manager.getLocaleObjectString("Client", "message.resultMessage.error.unregister"));
                    }
                }
            }
            else
            {
                // Client information is invalid!
                client = null;
                if (result != null)
                {
                    result.setCode(418);
                    result.appendln(manager.getLocaleObjectString("Client", "message.resultMessage.error.unregister"));
                }
            }
        }
        else
        {
            // Client information doesn't exist, or maybe token is invalid!
            if (result != null)
            {
                result.setCode(403);
                result.appendln(manager.getLocaleObjectString("Client", "message.resultMessage.error.noRight"));
            }
        }
        return client;
    }

    private Authority checkClientAuthority(HostManager manager, Host host, long clientId, String token, int authStatus, ResultInterface result)
    {
        // Finds the Authority row for a client and token, with no type or secret filter, and
        // accepts it only when its status equals authStatus. A row whose status differs is deleted
        // and reported as 408 if it has expired, or rejected with 419 if it has not. The table
        // lookup failure is the only branch that checks result for null.
        TObject authObject = host.getObject("Authority");
        if (authObject == null)
        {
            if (result != null)
            {
                result.setCode(500);
                result.append("Authority").append(":").appendln(manager.getLocaleString("message.error.objectNotFound"));
            }
            return null;
        }
        Authority authority = Authority.GetAuthority(host, clientId, null, token, null);
        if (authority != null)
        {
            if (authority.getStatus() != authStatus)
            {
                if (authority.isExpireAuthority())
                {
                    // Deleting the expired row means a later call with the same token finds
                    // nothing and gets 419 instead of 408.
                    host.delete(authObject, authority.getId(), null);
                    authority = null;
                    result.setCode(408);
                    result.appendln(manager.getLocaleObjectString("Authority", "message.resultMessage.error.expire"));
                }
                else
                {
                    authority = null;
                    result.setCode(419);
                    result.appendln(manager.getLocaleString("message.error.invalidToken"));
                }
            }
        }
        else
        {
            // Token is invalid!
            result.setCode(419);
            result.appendln(manager.getLocaleString("message.error.invalidToken"));
        }
        return authority;
    }

    public Result userAuthority(String clientToken, String requestToken, String destClientToken, String loginName, String password, String clientIp)
    {
        // Approves a request token on behalf of a user. The calling client (type list {1})
        // supplies the user's encoded login name and password, and the destination client (type
        // list {17}) owns the status-0 request row. On success the row is bound to the user, moved
        // to status 1 and given a new lifetime, which getAccessToken needs.
        Result result = new Result();
        HostManager manager = HostManager.getInstance();
        if (manager == null)
        {
            result.setCode(500);
            result.appendln("HostManager is null!");
            MilaLin milaLin = MilaLin.getInstance();
            if (milaLin != null)
            {
                milaLin.appendMessage(4, "HostManager is null!", 0);
            }
            return result;
        }
        Host systemHost = manager.getSystemHost();
        if (systemHost == null)
        {
            result.setCode(500);
            result.appendln(manager.getLocaleString("message.resultMessage.error.inside"));
            MilaLin milaLin = manager.getMilaLin();
            if (milaLin != null)
            {
                milaLin.appendMessage(4, "SystemHost is null!", 0);
            }
            return result;
        }
        // All five strings must be non-empty before anything is decoded; an empty one gives 419.
        if (clientToken == null || clientToken.length() <= 0 || requestToken == null || requestToken.length() <= 0 || destClientToken == null
                || destClientToken.length() <= 0 || loginName == null || loginName.length() <= 0 || password == null || password.length() <= 0)
        {
            // Client token or user token is null!
            result.setCode(419);
            result.appendln(manager.getLocaleObjectString("Authority", "message.resultMessage.error.param"));
            return result;
        }
        int[] clientTypes = new int[] { 1 };
        Client client = checkRegisterClient(manager, systemHost, clientTypes, clientToken, result);
        if (client == null)
        {
            // Client information is invalid!
            systemHost.backgroundMessage(4, "System Client is not exist!", 0);
            return result;
        }
        // The array is reused for the second lookup. This is safe only because the first
        // checkRegisterClient call has already returned.
        clientTypes[0] = 17;
        Client destClient = checkRegisterClient(manager, systemHost, clientTypes, destClientToken, result);
        if (destClient == null)
        {
            return result;
        }
        // The request token must belong to the destination client and still be at status 0.
        // Whatever checkClientAuthority set is then overwritten with 403 and a no-right message.
        Authority requestAuth = checkClientAuthority(manager, systemHost, destClient.getId(), requestToken, 0, result);
        if (requestAuth == null)
        {
            result.setCode(403);
            result.appendln(manager.getLocaleString("message.resultMessage.error.noRight"));
            return result;
        }

        // Both credentials are decoded with the system host's "webservice" algorithm, if one is
        // configured. A decode failure returns null and is then reported as 419.
        loginName = decode(manager, systemHost, loginName, result);
        password = decode(manager, systemHost, password, result);
        if (loginName == null || loginName.length() <= 0 || password == null || password.length() <= 0)
        {
            // User token is invalid!
            result.setCode(419);
            result.appendln(manager.getLocaleObjectString("Authority", "message.resultMessage.error.param"));
            return result;
        }
        Account account = null;
        // Of the accounts matching the decoded credentials, the first one owned by the calling
        // client is used. Accounts owned by other clients are ignored.
        Account[] accs = Account.GetAccounts(systemHost, loginName, password, false, null);
        if (accs != null && accs.length > 0)
        {
            for (int i = 0; i < accs.length; i++)
            {
                if (accs[i] != null && accs[i].getClientId() == client.getId())
                {
                    account = accs[i];
                    break;
                }
            }
        }
        if (account == null)
        {
            // Account doesn't exist!
            result.setCode(419);
            result.appendln(manager.getLocaleString("message.error.login"));
            return result;
        }
        User user = account.getUser(systemHost);
        if (user == null || !user.isNormalUser(systemHost))
        {
            // Account does not belong to MilaLin User!
            result.setCode(419);
            result.appendln(manager.getLocaleString("message.error.login"));
            return result;
        }
        TObject clientAuthTable = systemHost.getObject("Authority");
        if (clientAuthTable != null)
        {
            // Counts rows of this destination client for this user with type 129 and status 10
            // that are currently valid. The raw clause means start < now AND (end = 0 OR end >
            // now), so rows with end 0 never expire. Any match means the user already holds access
            // for this client and the call ends with 419.
            Condition searchCondition = new Condition();
            searchCondition.add("authority_client", destClient.getId());
            StringBuilder sb = new StringBuilder();
            long now = systemHost.currentTimeMillis();
            sb.append("authority_start").append("<'").append(now).append("'");
            sb.append(" AND ");
            sb.append("(");
            sb.append("authority_end").append("='0'");
            sb.append(" OR ");
            sb.append("authority_end").append(">'").append(now).append("'");
            sb.append(")");
            searchCondition.addCommand(sb.toString());
            searchCondition.add("authority_user", user.getId());
            searchCondition.add("authority_type", 129L);
            searchCondition.add("authority_status", 10L);
            int total = systemHost.getTotalRecords(clientAuthTable, searchCondition);
            if (total > 0)
            {
                // Authority has been logined already!
                result.setCode(419);
                result.appendln(manager.getLocaleObjectString("Authority", "message.error.hasAuthority"));
                return result;
            }

            // The request row is rewritten in place with the user, status 1, start now, and end
            // now plus the system max idle time, or 300000 ms when none is set. For example, now =
            // 2,000,000 with no idle time gives end 2,300,000.
            StringHash authorityInfo = new StringHash();
            authorityInfo.put("authority_user", user.getId());
            authorityInfo.put("authority_type", Authority.TYPE_LOGIN);
            authorityInfo.put("authority_status", 1);
            authorityInfo.put("authority_start", now);
            long userMaxIdleTime = 300000L;
            long maxIdleTime = 0;
            Credentials credentials = systemHost.getCredentials();
            if (credentials != null)
            {
                maxIdleTime += credentials.getMaxIdleTime();
            }
            if (maxIdleTime <= 0)
            {
                maxIdleTime += userMaxIdleTime;
            }
            maxIdleTime += now;
            authorityInfo.put("authority_end", maxIdleTime);
            // The update targets the request row's own id, so the client keeps using the same
            // request token when it calls getAccessToken.
            boolean success = systemHost.setInfo(clientAuthTable, requestAuth.getId(), authorityInfo);
            if (success)
            {
                result.setCode(0);
                result.appendln(manager.getLocaleObjectString("Authority", "message.resultMessage.ok"));
            }
            else
            {
                // Server is failure!
                result.setCode(500);
            }
        }
        else
        {
            // Database is failure!
            result.setCode(500);
        }
        return result;
    }

    public TokenResult getAccessToken(String clientToken, String requestToken, String clientIp)
    {
        // Exchanges an approved request token for an access token. The client (type list {17})
        // must own a status-1 row, which is what userAuthority leaves behind. The row is rewritten
        // with a new unique token, status 10, start now and end 0.
        TokenResult result = new TokenResult();
        HostManager manager = HostManager.getInstance();
        if (manager == null)
        {
            result.setCode(500);
            result.appendln("HostManager is null!");
            MilaLin milaLin = MilaLin.getInstance();
            if (milaLin != null)
            {
                milaLin.appendMessage(4, "HostManager is null!", 0);
            }
            return result;
        }
        Host systemHost = manager.getSystemHost();
        if (systemHost == null)
        {
            result.setCode(500);
            result.appendln(manager.getLocaleString("message.resultMessage.error.inside"));
            MilaLin milaLin = manager.getMilaLin();
            if (milaLin != null)
            {
                milaLin.appendMessage(4, "SystemHost is null!", 0);
            }
            return result;
        }
        if (clientToken == null || clientToken.isEmpty() || requestToken == null || requestToken.isEmpty())
        {
            result.setCode(419);
            result.appendln(manager.getLocaleObjectString("Authority", "message.resultMessage.error.param"));
            return result;
        }
        int[] clientTypes = new int[] { 17 };
        Client client = checkRegisterClient(manager, systemHost, clientTypes, clientToken, result);
        if (client == null)
        {
            // Client information is invalid!
            systemHost.backgroundMessage(4, "System Client is not exist!", 0);
            return result;
        }
        // A row still at status 0, meaning not approved yet, is rejected here with 419. An expired
        // row is deleted and reported as 408.
        Authority authority = checkClientAuthority(manager, systemHost, client.getId(), requestToken, 1, result);
        if (authority == null)
        {
            // Request token is invalid!
            return result;
        }
        Token accessToken = HostManager.GetUniqueToken(systemHost);
        if (accessToken != null)
        {
            TObject clientAuthTable = systemHost.getObject("Authority");
            if (clientAuthTable != null)
            {
                StringHash authorityInfo = new StringHash();
                authorityInfo.put("authority_token", accessToken.getTokenCode());
                authorityInfo.put("authority_tokenSecret", accessToken.getTokenSecret());
                authorityInfo.put("authority_type", Authority.TYPE_LOGIN);
                authorityInfo.put("authority_status", 10);
                authorityInfo.put("authority_start", systemHost.currentTimeMillis());
                // An end of 0 is what userAuthority's duplicate check treats as never expiring, so
                // this access stays current until it is removed.
                authorityInfo.put("authority_end", 0L);
                boolean success = systemHost.setInfo(clientAuthTable, authority.getId(), authorityInfo);
                if (success)
                {
                    result.setCode(0);
                    result.appendln(manager.getLocaleObjectString("Authority", "message.resultMessage.ok"));
                    // The returned token is the new access token; the request token's code is no
                    // longer stored on the row.
                    result.setToken(accessToken);
                }
                else
                {
                    // Database is failure!
                    result.setCode(500);
                }
            }
            else
            {
                // Database is failure!
                result.setCode(500);
            }
        }
        else
        {
            // Can't get unique token!
            result.setCode(500);
        }
        return result;
    }

    public Result userLogout(String clientToken, String accessToken, String clientOS, String clientIp)
    {
        // Logs a user out by access token. It clears the user's auto-login tokens, writes a logout
        // history record and then calls manager.logout. No system host is needed, because the
        // session host is found from the token and client address.
        Result result = new Result();
        HostManager manager = HostManager.getInstance();
        if (manager == null)
        {
            result.setCode(500);
            result.appendln("HostManager is null!");
            MilaLin milaLin = MilaLin.getInstance();
            if (milaLin != null)
            {
                milaLin.appendMessage(4, "HostManager is null!", 0);
            }
            return result;
        }
        clientIp = checkClientIp(clientIp);
        long clientIpLong = DataUtility.IpToLong(clientIp);
        // As in anonymousLogout, the host lookup comes before parameter validation, so a missing
        // access token usually shows up as 417.
        Host host = manager.getLoginHost(accessToken, clientIpLong, result);
        if (host == null)
        {
            // Host is null!
            result.setCode(417);
            result.appendln("Host is null!");
            return result;
        }
        Credentials credentials = host.getCredentials();
        if (credentials == null)
        {
            result.setCode(500);
            result.appendln(manager.getLocaleString("message.error.credentialsIsNull"));
            return result;
        }
        if (clientToken == null || clientToken.isEmpty() || accessToken == null || accessToken.isEmpty())
        {
            result.setCode(419);
            result.appendln(manager.getLocaleObjectString("Authority", "message.resultMessage.error.param"));
            return result;
        }
        int[] clientTypes = new int[] { 1 };
        // The client (type list {1}) is resolved against the user's own host rather than the
        // system host.
        Client client = checkRegisterClient(manager, host, clientTypes, clientToken, result);
        if (client == null)
        {
            // Client information is invalid!
            host.backgroundMessage(4, "System Client is not exist!", 0);
            return result;
        }
        // Auto-login cleanup runs first, while the host's credentials are still available through
        // this host object, and before manager.logout is asked to end the session.
        removeAutoLoginToken(host, result);
        User user = host.getUser();
        StringHash historyInfo = new StringHash();
        historyInfo.put("record_name", host.getLocaleString("message.system.user.logout"));
        historyInfo.put("record_remark", host.getLocaleString("message.system.user.logout"));
        historyInfo.put("record_object", "User");
        if (user != null)
        {
            historyInfo.put("record_objectid", user.getId());
        }
        historyInfo.put("record_command", "logout");
        ObjectRecord.AddRecord(host, historyInfo);
        // The history record is written before logout and is kept even if the logout then fails
        // with 417.
        boolean isLogout = manager.logout(accessToken, clientOS, clientIpLong, result);
        if (isLogout)
        {
            result.setCode(0);
            result.appendln(manager.getLocaleString("message.resultMessage.ok"));
        }
        else
        {
            // Logout failed!
            result.setCode(417);
        }
        return result;
    }

    /**
     * Remove auto login token, and auto logout sso client
     *
     * @param host
     *            The Host object
     * @param result
     *            Message listener
     */
    protected void removeAutoLoginToken(Host host, ResultInterface result)
    {
        // Deletes the current user's auto-login rows (type 242) that match the credentials' token.
        // Missing credentials, a missing token or an empty token code make it return without doing
        // anything.
        Credentials credentials = host.getCredentials();
        if (credentials == null)
        {
            return;
        }
        Token authority = credentials.getAutoLoginToken();
        if (authority == null)
        {
            return;
        }
        String autoLoginCode = authority.getTokenCode();
        String autoLoginSecret = authority.getTokenSecret();
        if (autoLoginCode == null || autoLoginCode.isEmpty())
        {
            return;
        }
        TObject table = host.getObject("Authority");
        if (table != null)
        {
            Condition condition = new Condition();
            condition.add("authority_type", 242L);
            // The code and secret are encoded per column with passwordEncode before matching, the
            // same way CreateAutoLoginToken checks for uniqueness. The secret is added to the
            // filter only when it is non-empty.
            autoLoginCode = host.passwordEncode(table, "authority_token", autoLoginCode);
            condition.add("authority_token", autoLoginCode);
            if (autoLoginSecret != null && !autoLoginSecret.isEmpty())
            {
                autoLoginSecret = host.passwordEncode(table, "authority_tokenSecret", autoLoginSecret);
                condition.add("authority_tokenSecret", autoLoginSecret);
            }
            condition.add("authority_user", credentials.getUserId());
            MilaLin milaLin = host.getMilaLin();
            // On the auth system only, the matching rows are read in pages of 20 before deletion.
            // Each unexpired row whose client is in the auth or login category gets an ssoLogout
            // notice. Paging stops on a short page: for example, 20 rows then 7 rows moves skip
            // from 0 to 20 and then stops.
            if (milaLin != null && milaLin.isAuthSystem())
            {
                condition.setCount(20);
                Object[] obs = null;
                int skip = 0;
                do
                {
                    condition.setSkip(skip);
                    obs = host.search(table, condition);
                    if (obs != null && obs.length > 0)
                    {
                        int length = obs.length;
                        for (int i = 0; i < length; i++)
                        {
                            if (obs[i] != null)
                            {
                                // Each search hit is read as a StringHash row and wrapped in an
                                // Authority so its expiry and client can be checked.
                                Authority loginAuthority = new Authority((StringHash) obs[i]);
                                if (!loginAuthority.isExpireAuthority())
                                {
                                    Client client = loginAuthority.getClient(host);
                                    if (client != null && (client.isAuthCategory() || client.isLoginCategory()))
                                    {
                                        ssoLogout(host, client, loginAuthority);
                                    }
                                }
                            }
                        }
                        skip += length;
                    }
                } while (obs != null && obs.length == condition.getCount());
            }
            // The rows are deleted with the same condition that was searched, so only this user's
            // matching auto-login rows are removed.
            host.delete(table, condition);
        }
        else
        {
            // A missing Authority table only appends a message. No code is set, so the caller's
            // logout continues.
            result.append("Authority").append(": ");
            result.appendln(host.getLocaleString("message.error.objectNotFound"));
        }
    }

    private void ssoLogout(Host host, Client client, Authority authority)
    {
        // The client's token secret is used as the URL of its logout endpoint. The post carries
        // action=logout, the client's token code and the authority token as "st".
        final String url = client.getTokenSecret();
        final StringHash parameters = new StringHash();
        parameters.put(KEY_ACTION, ACTION_LOGOUT);
        parameters.put("token-code", client.getTokenCode());
        parameters.put("st", authority.getTokenCode());
        // The post runs on a new thread, so the logout reply does not wait for the remote client.
        // The HTTP response is not read.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                HttpUtility.VisitUrlWithPost(host, url, parameters, null, null, "UTF-8", null, null);
            }
        }).start();
    }
    
    public Result bindLogout(String clientToken, String accessToken, String clientOS, String clientIp)
    {
        // Ends a session for a client in type list {31}. It follows the same steps as userLogout,
        // but does not remove auto-login tokens or write a history record.
        Result result = new Result();
        HostManager manager = HostManager.getInstance();
        if (manager == null)
        {
            result.setCode(500);
            result.appendln("HostManager is null!");
            MilaLin milaLin = MilaLin.getInstance();
            if (milaLin != null)
            {
                milaLin.appendMessage(4, "HostManager is null!", 0);
            }
            return result;
        }
        clientIp = checkClientIp(clientIp);
        long clientIpLong = DataUtility.IpToLong(clientIp);
        Host host = manager.getLoginHost(accessToken, clientIpLong, result);
        if (host == null)
        {
            // Host is null!
            result.setCode(417);
            result.appendln("Host is null!");
            return result;
        }
        Credentials credentials = host.getCredentials();
        if (credentials == null)
        {
            // Missing credentials give 419 with no message, unlike userLogout, which reports 500.
            result.setCode(419);
            return result;
        }
        if (clientToken == null || clientToken.isEmpty() || accessToken == null || accessToken.isEmpty())
        {
            result.setCode(419);
            result.setMessage(manager.getLocaleObjectString("Authority", "message.resultMessage.error.param"));
            return result;
        }
        int[] clientTypes = new int[] { 31 };
        Client client = checkRegisterClient(manager, host, clientTypes, clientToken, result);
        if (client == null)
        {
            return result;
        }
        boolean isLogout = manager.logout(accessToken, clientOS, clientIpLong, result);
        if (isLogout)
        {
            result.setCode(0);
            result.appendln(manager.getLocaleString("message.resultMessage.ok"));
        }
        else
        {
            // Logout failed!
            result.setCode(417);
        }
        return result;
    }
    
    public TokenResult authorityLogin(String clientToken, String userToken, String language, String clientOS, String clientIp, int online)
    {
        // Logs in on behalf of a client in type list {2, 17}. An auth-category client passes an
        // account id as userToken and is logged in with that account's stored login and password.
        // A login-category client passes an access token, which must match a TYPE_LOGIN Authority
        // row. A client in any other accepted category leaves host null, and the result is
        // returned as is.
        TokenResult result = new TokenResult();
        HostManager manager = HostManager.getInstance();
        if (manager == null)
        {
            result.setCode(500);
            result.appendln("HostManager is null!");
            return result;
        }
        MilaLin milaLin = manager.getMilaLin();
        if (milaLin == null)
        {
            result.setCode(500);
            result.appendln("MilaLin is null!");
            return result;
        }
        Host systemHost = manager.getSystemHost();
        if (systemHost == null)
        {
            milaLin.appendMessage(4, "SystemHost is null!", 0);
            result.setCode(500);
            result.appendln(manager.getLocaleString("message.resultMessage.error.inside"));
            return result;
        }
        if (clientToken == null || clientToken.isEmpty() || userToken == null || userToken.isEmpty())
        {
            result.setCode(419);
            result.appendln(manager.getLocaleObjectString("Authority", "message.resultMessage.error.param"));
            return result;
        }
        if (clientOS == null || clientOS.isEmpty())
        {
            clientOS = manager.getLocaleString("message.os.unknown");
        }
        int[] clientTypes = new int[] { 2, 17 };
        Client loginClient = checkRegisterClient(manager, systemHost, clientTypes, clientToken, result);
        if (loginClient != null && loginClient.isNormalClient())
        {
            clientIp = checkClientIp(clientIp);
            long clientIpLong = DataUtility.IpToLong(clientIp);
            Host host = null;
            if (loginClient.isAuthCategory())
            {
                long accountId = DataUtility.StringToLong(userToken);
                Account account = Account.GetAccount(systemHost, accountId);
                if (account != null)
                {
                    // Term 0 and a null device are passed, so no auto-login token is created and
                    // no device check applies.
                    host = userLogin(manager, systemHost, loginClient, account.getLogin(), account.getPassword(), language, clientOS, clientIpLong,
                            online, 0L, null, result);
                }
                else
                {
                    result.setCode(403);
                    result.appendln(manager.getLocaleString("message.resultMessage.error.noRight"));
                }
            }
            else if (loginClient.isLoginCategory())
            {
                Authority authority = Authority.GetAuthority(systemHost, loginClient.getId(), Authority.TYPE_LOGIN, userToken, null);
                // When the token is unknown locally or not an access token, and this server is not
                // the auth system, the remote auth server is asked to confirm a shared user. That
                // may create or update the local row.
                if (((authority == null) || (!authority.isAccessAuthority())) && !milaLin.isAuthSystem())
                {
                    authority = getShareLoginAuthority(systemHost, clientToken, userToken, loginClient, authority, milaLin, result);
                }
                // After the remote attempt, only an access authority is accepted; anything else
                // ends with 418.
                if (authority == null || !authority.isAccessAuthority())
                {
                    result.setCode(418);
                    result.appendln(manager.getLocaleObjectString("Authority", "message.resultMessage.error.unregister"));
                    return result;
                }
                host = authorityLogin(manager, systemHost, loginClient, authority, language, clientOS, clientIpLong, result);
            }
            if (host != null)
            {
                setTokenResult(host, null, result);
            }
        }
        return result;
    }

    private Authority getShareLoginAuthority(Host systemHost, String shareClientToken, String shareUserToken, Client loginClient, Authority authority,
            MilaLin milaLin, MessageListener listener)
    {
        // Asks the remote auth server, through its "authorize" URL and this server's token code,
        // whether shareUserToken belongs to a shared user. On code 0 it maps the returned user
        // token to a local user of the system client and stores a TYPE_LOGIN row, status 10, valid
        // for 180 days, keyed by shareUserToken. Any failure returns null.
        TObject authorityObject = systemHost.getObject("Authority");
        if (authorityObject == null)
        {
            listener.appendln(getLocaleString("message.error.objectNotFound"));
            return null;
        }
        boolean success = false;
        String url = milaLin.getAuthClientProperty("authorize", false);
        String clientToken = milaLin.getAuthClientProperty("tokenCode", false);
        if (url != null && !url.isEmpty() && clientToken != null && !clientToken.isEmpty())
        {
            VisitMessage vMessage = new DefaultVisitMessage();
            vMessage.setURL(url);
            vMessage.putParameter("action", "shareUser");
            vMessage.putParameter("client-token", clientToken);
            vMessage.putParameter("share-client", shareClientToken);
            vMessage.putParameter("share-user", shareUserToken);
            String result = HttpUtility.VisitUrlWithPost(systemHost, vMessage, null, listener);
            if (result != null && !result.isEmpty())
            {
                JSONObject json = null;
                try
                {
                    // A body that is not valid JSON adds the parser's message and leaves json
                    // null, so the method falls through to return null.
                    json = JSONObject.fromObject(result);
                }
                catch (JSONException e)
                {
                    listener.appendln(e.getMessage());
                }
                if (json != null)
                {
                    // Success needs both code 0 and a "value" key. Otherwise a server-supplied
                    // "message" is passed on to the listener.
                    if (json.containsKey("code") && json.getInt("code") == 0 && json.containsKey("value"))
                    {
                        String userToken = json.getString("value");
                        if (userToken != null && !userToken.isEmpty())
                        {
                            Client systemClient = Client.GetSystemClient(systemHost);
                            User user = User.GetUser(systemHost, systemClient, userToken);
                            if (user != null)
                            {
                                StringHash info = new StringHash();
                                info.put("authority_token", shareUserToken);
                                // 15552000000 ms is 180 days.
                                final long TIMEOUT_HALFYEAR = 15552000000L;
                                info.put("authority_end", systemHost.currentTimeMillis() + TIMEOUT_HALFYEAR);
                                info.put("authority_status", 10);
                                long authorityId = 0;
                                // If the local row already belongs to this user, it is updated. If
                                // it belongs to another user, the row for shareUserToken is looked
                                // up and updated, or a new one is added. With no local row at all,
                                // a new one is added.
                                if (authority != null)
                                {
                                    if (authority.getUserId() == user.getId())
                                    {
                                        success = systemHost.setInfo(authorityObject, authority.getId(), info);
                                        if (success)
                                        {
                                            authorityId = authority.getId();
                                        }
                                    }
                                    else
                                    {
                                        authority = Authority.GetAuthority(systemHost, loginClient.getId(), Authority.TYPE_LOGIN, shareUserToken, null);
                                        if (authority != null)
                                        {
                                            success = systemHost.setInfo(authorityObject, authority.getId(), info);
                                            if (success)
                                            {
                                                authorityId = authority.getId();
                                            }
                                        }
                                        else
                                        {
                                            authorityId = addLoginAuthority(systemHost, authorityObject, info, loginClient, user);
                                        }
                                    }
                                }
                                else
                                {
                                    authorityId = addLoginAuthority(systemHost, authorityObject, info, loginClient, user);
                                }
                                // The row is read again by id so the caller gets its stored state.
                                // A successful setInfo whose re-read fails still returns the older
                                // object.
                                if (authorityId != 0)
                                {
                                    authority = Authority.GetAuthority(systemHost, authorityId);
                                    if (authority != null)
                                    {
                                        success = true;
                                    }
                                }
                            }
                            else
                            {
                                // Shared user doesn't exist!
                                listener.appendln(getLocaleString("message.error.invalidUser"));
                            }
                        }
                        else
                        {
                            // Shared user token is empty!
                            listener.appendln(getLocaleString("message.error.invalidUser"));
                        }
                    }
                    else if (json.containsKey("message"))
                    {
                        listener.appendln(json.getString("message"));
                    }
                }
            }
        }

        if (!success)
        {
            authority = null;
        }
        return authority;
    }

    private long addLoginAuthority(Host systemHost, TObject authorityObject, StringHash info, Client loginClient, User user)
    {
        // Completes the caller's info map with the name, type, client, user and start time, then
        // inserts it. The map is changed in place, and the new id is returned; the caller treats 0
        // as failure.
        info.put("authority_name", loginClient.getName());
        info.put("authority_type", Authority.TYPE_LOGIN);
        info.put("authority_client", loginClient.getId());
        info.put("authority_user", user.getId());
        info.put("authority_start", systemHost.currentTimeMillis());
        return systemHost.addInfo(authorityObject, info);
    }

    public TokenResult bindLogin(String clientToken, String userToken, String language, String clientOS, String clientIp, int online)
    {
        // Logs in a user for a bound client (type list {31}) from userToken. The token is first
        // tried as a TYPE_BIND or TYPE_LOGIN access authority of that client, and otherwise read
        // as the user's own token under that client. The user must pass status checks before
        // manager.userLogin is called without a device.
        TokenResult result = new TokenResult();
        HostManager manager = HostManager.getInstance();
        if (manager == null)
        {
            result.setCode(500);
            result.appendln("HostManager is null!");
            MilaLin milaLin = MilaLin.getInstance();
            if (milaLin != null)
            {
                milaLin.appendMessage(4, "HostManager is null!", 0);
            }
            return result;
        }
        MilaLin milaLin = manager.getMilaLin();
        if (milaLin == null)
        {
            result.setCode(500);
            result.appendln("MilaLin is null!");
            return result;
        }
        Host systemHost = manager.getSystemHost();
        if (systemHost == null)
        {
            result.setCode(500);
            result.appendln(manager.getLocaleString("message.resultMessage.error.inside"));
            milaLin.appendMessage(4, "SystemHost is null!", 0);
            return result;
        }
        // The client address is resolved before parameters are checked. It is only used after all
        // checks pass.
        clientIp = checkClientIp(clientIp);
        long clientIpLong = DataUtility.IpToLong(clientIp);

        if (clientToken == null || clientToken.isEmpty() || userToken == null || userToken.isEmpty())
        {
            result.setCode(419);
            result.appendln(manager.getLocaleObjectString("Authority", "message.resultMessage.error.param"));
            return result;
        }
        if (clientOS == null || clientOS.isEmpty())
        {
            clientOS = manager.getLocaleString("message.os.unknown");
        }
        int[] clientTypes = new int[] { 31 };
        Client client = checkRegisterClient(manager, systemHost, clientTypes, clientToken, result);
        if (client == null)
        {
            // Client information is invalid!
            return result;
        }
        Client systemClient = manager.getSystemClient(systemHost);
        if (systemClient != null && systemClient.isNormalClient())
        {
            User user = null;
            // Both bind and login rows are searched for this client and token; only an access
            // authority takes the first branch.
            Authority authority = Authority.GetAuthority(systemHost, client.getId(), new int[] { Authority.TYPE_BIND, Authority.TYPE_LOGIN },
                    userToken, null);
            if (authority != null && authority.isAccessAuthority())
            {
                user = authority.getUser(systemHost);
                if (user != null)
                {
                    // A stopped user, or any user while the system database is uninitialised, is
                    // rejected.
                    if (user.isStopUser(systemHost) || !systemHost.isDBInitialled())
                    {
                        user = null;
                    }
                    else if (user.isMilaLinUser(systemHost))
                    {
                        if (!milaLin.isAuthSystem())
                        {
                            String authAccountClientToken = milaLin.getAuthClientProperty("tokenCode", false);
                            String authAccountTokenSecret = milaLin.getAuthClientProperty("tokenSecret", false);
                            boolean valid = isAuthAccountLogin(manager, systemHost, client, milaLin.getAuthClientProperty("login", false),
                                    authAccountClientToken, authAccountTokenSecret, user.getTokenCode(), result);
                            if (!valid)
                            {
                                user = null;
                            }
                        }
                        else
                        {
                            Account account = Account.GetAccount(systemHost, DataUtility.StringToLong(user.getTokenCode()));
                            if (account == null)
                            {
                                user = null;
                            }
                        }
                    }
                }
            }
            else
            {
                // Without an authority, userToken is looked up directly as a user token of this
                // client, and the user must be a non-stopped MilaLin user.
                user = User.GetUser(systemHost, client.getId(), userToken);
                if (user == null || !user.isMilaLinUser(systemHost) || user.isStopUser(systemHost))
                {
                    user = null;
                }
            }
            if (user != null)
            {
                Host host = manager.userLogin(systemHost, client, user, language, clientOS, clientIpLong, online, null, result);
                if (host != null)
                {
                    Credentials credentials = host.getCredentials();
                    if (credentials != null)
                    {
                        String tokenSecret = credentials.getAccessTokenSecret();
                        if (tokenSecret != null && !tokenSecret.isEmpty())
                        {
                            // MyInfo is built from the host's user and credentials, including the
                            // device name and the device token code when the credentials carry
                            // one.
                            User myuser = host.getUser();
                            if (myuser != null)
                            {
                                MyInfo myInfo = MyInfo.BuildMyInfo();
                                if (myInfo != null)
                                {
                                    myInfo.setId(myuser.getId());
                                    myInfo.setName(myuser.getName());
                                    myInfo.setTokenCode(myuser.getTokenCode());
                                    myInfo.setSecurity(myuser.getSecurity());
                                    myInfo.setLanguage(myuser.getLanguage());
                                    long latestIp = myuser.getLatestIp();
                                    if (latestIp > 0)
                                    {
                                        myInfo.setLatestIp(DataUtility.LongToIp(latestIp));
                                    }
                                    long latestedTime = myuser.getLatestTime();
                                    if (latestedTime > 0)
                                    {
                                        myInfo.setLatestTime(DataUtility.LongToDateString(latestedTime));
                                    }
                                    myInfo.setApplicationDeviceName(credentials.getApplicationDeviceName());
                                    Token applicationDeviceToken = credentials.getApplicationDeviceToken();
                                    if (applicationDeviceToken != null)
                                    {
                                        myInfo.setApplicationDeviceToken(applicationDeviceToken.getTokenCode());
                                    }
                                }
                                result.setMy(myInfo);
                            }
                            result.setCode(0);
                            result.appendln(manager.getLocaleObjectString("Authority", "message.resultMessage.ok"));
                            result.setToken(credentials.getAccessToken());
                        }
                        else
                        {
                            // User token error!
                            result.setCode(417);
                        }
                    }
                    else
                    {
                        // User token is null!
                        result.setCode(417);
                    }
                }
                else
                {
                    // User host is null!
                    result.setCode(417);
                }
            }
            else
            {
                // Authority doesn't exist, or user isn't normal!
                result.setCode(418);
                result.appendln(manager.getLocaleObjectString("Client", "message.resultMessage.error.unregister"));
            }
        }
        else
        {
            result.setCode(417);
            result.appendln(manager.getLocaleString("message.error.systemClientIsInvalid"));
            milaLin.appendMessage(4, "SystemClient is null!", 0);
        }
        return result;
    }

    private Host anonymousLogin(HostManager manager, Host systemHost, Client client, String language, String clientOS, long clientIp,
            ApplicationDevice applicationDevice, ResultInterface result)
    {
        // Opens the anonymous session under the client's token code. A null host adds 500 and a
        // localized internal-error line, but only when a result object was given.
        Host host = manager.anonymousLogin(client.getTokenCode(), language, clientOS, clientIp, applicationDevice, result);
        if (host == null && result != null)
        {
            result.setCode(500);
            result.appendln(manager.getLocaleObjectString("Authority", "message.resultMessage.error.inside"));
        }
        return host;
    }

    public Result authorityLogout(String clientToken, String accessToken, String clientOS, String clientIp)
    {
        // Ends an authority-based login for a client in type list {17}. The token must match a
        // TYPE_LOGIN access row of that client. It is then converted by
        // manager.removeAuthorityLoginToken before manager.logout is called.
        Result result = new Result();
        HostManager manager = HostManager.getInstance();
        if (manager == null)
        {
            result.setCode(500);
            result.appendln("HostManager is null!");
            MilaLin milaLin = MilaLin.getInstance();
            if (milaLin != null)
            {
                milaLin.appendMessage(4, "HostManager is null!", 0);
            }
            return result;
        }
        Host systemHost = manager.getSystemHost();
        if (systemHost == null)
        {
            result.setCode(500);
            result.appendln(manager.getLocaleString("message.resultMessage.error.inside"));
            result.appendln("SystemHost is null!");
            MilaLin milaLin = manager.getMilaLin();
            if (milaLin != null)
            {
                milaLin.appendMessage(4, "SystemHost is null!", 0);
            }
            return result;
        }
        // The system host's own credentials must exist, or the call stops with 419 and no message.
        Credentials credentials = systemHost.getCredentials();
        if (credentials == null)
        {
            result.setCode(419);
            return result;
        }
        if (clientToken == null || clientToken.isEmpty() || accessToken == null || accessToken.isEmpty())
        {
            result.setCode(419);
            result.appendln(manager.getLocaleObjectString("Authority", "message.resultMessage.error.param"));
            return result;
        }
        int[] clientTypes = new int[] { 17 };
        Client client = checkRegisterClient(manager, systemHost, clientTypes, clientToken, result);
        if (client == null)
        {
            // Client information is invalid!
            return result;
        }
        Authority authority = Authority.GetAuthority(systemHost, client.getId(), new int[] { Authority.TYPE_BIND, Authority.TYPE_LOGIN },
                accessToken, null);
        // A match of TYPE_BIND passes the lookup but is rejected here by the type test with 418.
        if (authority == null || authority.getType() != Authority.TYPE_LOGIN || !authority.isAccessAuthority())
        {
            result.setCode(418);
            result.appendln(manager.getLocaleObjectString("Authority", "message.resultMessage.error.unregister"));
            return result;
        }
        clientIp = checkClientIp(clientIp);
        long clientIpLong = DataUtility.IpToLong(clientIp);
        // The converted token, not the caller's raw token, is what manager.logout receives.
        accessToken = manager.removeAuthorityLoginToken(accessToken);
        boolean isLogout = manager.logout(accessToken, clientOS, clientIpLong, result);
        if (isLogout)
        {
            result.setCode(0);
            result.appendln(manager.getLocaleString("message.resultMessage.ok"));
        }
        else
        {
            // Logout failed!
            result.setCode(417);
        }
        return result;
    }

    public Result authorityRemove(String clientToken, String accessToken, String clientOS, String clientIp)
    {
        // Deletes a client's TYPE_LOGIN access authority through AuthorityOp's "remove" command.
        // If the converted token is currently logged in and the logout succeeds, the call reports
        // 400 "used" and keeps the row. The row is removed when the token is not logged in, or
        // when the logout fails.
        Result result = new Result();
        HostManager manager = HostManager.getInstance();
        if (manager == null)
        {
            result.setCode(500);
            result.appendln("HostManager is null!");
            MilaLin milaLin = MilaLin.getInstance();
            if (milaLin != null)
            {
                milaLin.appendMessage(4, "HostManager is null!", 0);
            }
            return result;
        }
        Host systemHost = manager.getSystemHost();
        if (systemHost == null)
        {
            result.setCode(500);
            result.appendln(manager.getLocaleString("message.resultMessage.error.inside"));
            result.appendln("SystemHost is null!");
            MilaLin milaLin = manager.getMilaLin();
            if (milaLin != null)
            {
                milaLin.appendMessage(4, "SystemHost is null!", 0);
            }
            return result;
        }
        if (clientToken == null || clientToken.isEmpty() || accessToken == null || accessToken.isEmpty())
        {
            result.setCode(419);
            result.appendln(manager.getLocaleObjectString("Authority", "message.resultMessage.error.param"));
            return result;
        }
        int[] clientTypes = new int[] { 17 };
        Client client = checkRegisterClient(manager, systemHost, clientTypes, clientToken, result);
        if (client == null)
        {
            // Client information is invalid!
            return result;
        }
        Authority authority = Authority.GetAuthority(systemHost, client.getId(), new int[] { Authority.TYPE_BIND, Authority.TYPE_LOGIN },
                accessToken, null);
        if (authority == null || authority.getType() != Authority.TYPE_LOGIN || !authority.isAccessAuthority())
        {
            result.setCode(418);
            result.appendln(manager.getLocaleObjectString("Authority", "message.resultMessage.error.unregister"));
            return result;
        }
        clientIp = checkClientIp(clientIp);
        long clientIpLong = DataUtility.IpToLong(clientIp);
        accessToken = manager.removeAuthorityLoginToken(accessToken);
        // isLogin and logout both receive the token as converted by removeAuthorityLoginToken.
        boolean isLogin = manager.isLogin(accessToken, clientIpLong, result);
        if (isLogin)
        {
            boolean isLogout = manager.logout(accessToken, clientOS, clientIpLong, result);
            if (isLogout)
            {
                // Authority has been used, and can't be removed!
                result.setCode(400);
                result.appendln(manager.getLocaleObjectString("Authority", "message.error.used"));
                return result;
            }
        }
        // AuthorityOp reports into the same result, and removal is keyed only by the authority id
        // found above.
        AuthorityOp authorityOp = new AuthorityOp(systemHost);
        authorityOp.setListener(result);
        authorityOp.setCommand("remove");
        StringHash param = new StringHash();
        param.put("authority_id", authority.getId());
        authorityOp.setParameters(param);
        boolean success = authorityOp.removeInfo();
        if (success)
        {
            result.setCode(0);
            result.appendln(manager.getLocaleString("message.resultMessage.ok"));
        }
        else
        {
            // Authority can't be removed!
            result.setCode(500);
            result.appendln(manager.getLocaleString("message.resultMessage.inside"));
        }
        return result;
    }

    //
    // Common logic
    ////////////////////////////////////////////////////////////////////////////////////
    private Host authUserLogin(HostManager manager, MilaLin milaLin, Host systemHost, Client client, String loginName, String password, String language,
            String clientOS, long clientIp, int online, ApplicationDevice applicationDevice, String deviceEncode, ResultInterface result)
    {
        // Logs a user in through the remote auth server. authValidateUser posts the credentials,
        // and a reply with code 0 and a non-empty "my_token" is mapped to a local user of this
        // client. An existing non-stopped user gets its name synchronised, a missing one is
        // created, and then manager.userLogin is called with a device named from "my_deviceName".
        Host host = null;
        JSONObject json = authValidateUser(manager, milaLin, systemHost, client, loginName, password, applicationDevice, deviceEncode, result);
        if (json != null)
        {
            int code = -1;
            if (json.containsKey("code"))
            {
                code = json.getInt("code");
            }
            if (code == 0)
            {
                String userToken = null;
                if (json.containsKey("my_token"))
                {
                    userToken = json.getString("my_token");
                }
                if (userToken != null && !userToken.isEmpty())
                {
                    String userName = null;
                    if (json.containsKey("my_name"))
                    {
                        userName = json.getString("my_name");
                    }
                    User user = User.GetUser(systemHost, client.getId(), userToken);
                    if (user != null)
                    {
                        // A stopped user becomes null and the login silently returns no host,
                        // without setting a code.
                        if (user.isStopUser(systemHost))
                        {
                            user = null;
                        }
                        else
                        {
                            user = updateUser(systemHost, user, userName, result);
                        }
                    }
                    else
                    {
                        int security = 0;
                        if (json.containsKey("my_security"))
                        {
                            security = json.getInt("my_security");
                            // The remote security level is capped at 16 before a new user is
                            // created, so 20 becomes 16; values of 16 or below pass unchanged.
                            if (security > 16)
                            {
                                security = 16;
                            }
                        }
                        user = addUser(systemHost, client, userToken, userName, security, result);
                    }
                    if (user != null)
                    {
                        String deviceName = null;
                        if (json.containsKey("my_deviceName"))
                        {
                            deviceName = json.getString("my_deviceName");
                        }
                        applicationDevice = new ApplicationDevice();
                        applicationDevice.setName(deviceName);
                        applicationDevice.setTokenCode(applicationDevice.getTokenCode());
                        host = manager.userLogin(systemHost, client, user, language, clientOS, clientIp, online, applicationDevice, result);
                    }
                }
            }
            else
            {
                // On a nonzero code, only the server's own "message" text reaches the result. No
                // code is set here.
                String msg = null;
                if (json.containsKey("message"))
                {
                    msg = json.getString("message");
                }
                if (msg != null && !msg.isEmpty())
                {
                    result.appendln(msg);
                }
            }
        }
        else
        {
            json = new JSONObject();
            json.accumulate("code", 500);
            json.accumulate("message", manager.getLocaleString("message.error.authServerIsFail"));
        }
        return host;
    }

    private JSONObject authValidateUser(HostManager manager, MilaLin milaLin, Host systemHost, Client client, String loginName, String password,
            ApplicationDevice applicationDevice, String deviceEncode, ResultInterface result)
    {
        // Posts the "authUserLogin" action with the credentials to the "login" auth property. The
        // first pass reads the auth properties with reset false and later passes with reset true.
        // It returns null as soon as any of the three properties is empty, and tries again while
        // no JSON reply comes back.
        JSONObject json = null;
        boolean reset = false;
        do
        {
            String authAccountClientToken = milaLin.getAuthClientProperty("login", reset);
            String authAccountTokenCode = milaLin.getAuthClientProperty("tokenCode", reset);
            String authAccountTokenSecret = milaLin.getAuthClientProperty("callbackURL", reset);
            reset = true;
            if (authAccountClientToken == null || authAccountClientToken.isEmpty() || authAccountTokenCode == null || authAccountTokenCode.isEmpty()
                    || authAccountTokenSecret == null || authAccountTokenSecret.isEmpty())
            {
                return json;
            }
            StringHash param = new StringHash();
            param.put("action", "authUserLogin");
            param.put("clientToken", authAccountTokenCode);
            param.put("clientSecret", authAccountTokenSecret);
            param.put("userlogin", loginName);
            param.put("password", password);
            // The device encode string is sent even when no device token is added below.
            param.put("applicationDeviceCode", deviceEncode);
            if (applicationDevice != null)
            {
                param.put("applicationDeviceToken", applicationDevice.getTokenCode());
            }
            json = httpConnection(manager, systemHost, client, authAccountClientToken, param, result);
        } while (json == null);
        return json;
    }

    private boolean isAuthAccountLogin(HostManager manager, Host systemHost, Client client, String authURL, String authTokenCode, String authTokenSecret,
            String userToken, ResultInterface result)
    {
        // Asks the remote auth server, with the "isAccount" action, to confirm that userToken
        // names an account. It is true only for code 0 with a nonzero "my_token" equal to
        // userToken as a number; for example "123" against "123" is true and "0" is false. On
        // other codes, the server's "message" is appended.
        StringHash param = new StringHash();
        param.put("action", "isAccount");
        param.put("clientToken", authTokenCode);
        param.put("clientSecret", authTokenSecret);
        param.put("userlogin", userToken);
        JSONObject json = httpConnection(manager, systemHost, client, authURL, param, result);
        if (json != null)
        {
            int code = -1;
            if (json.containsKey("code"))
            {
                code = json.getInt("code");
            }
            if (code == 0)
            {
                long accountId = 0;
                if (json.containsKey("my_token"))
                {
                    accountId = DataUtility.StringToLong(json.getString("my_token"));
                }
                if (accountId != 0 && accountId == DataUtility.StringToLong(userToken))
                {
                    return true;
                }
            }
            else
            {
                String msg = null;
                if (json.containsKey("message"))
                {
                    msg = json.getString("message");
                }
                if (msg != null && !msg.isEmpty())
                {
                    result.appendln(msg);
                }
            }
        }
        return false;
    }

    private JSONObject httpConnection(HostManager manager, Host systemHost, Client client, String authURL, StringHash parameters, ResultInterface result)
    {
        // Posts the parameters to the given URL and parses the reply as a JSON object. A null
        // reply gives null, and a non-JSON body makes JSONObject.fromObject throw JSONException to
        // the caller.
        String resultStr = HttpUtility.VisitUrlWithPost(systemHost, authURL, parameters, null, null, null, null, result);
        if (resultStr != null)
        {
            return JSONObject.fromObject(resultStr);
        }
        return null;
    }

    private User addUser(Host systemHost, Client client, String userToken, String userName, int security, ResultInterface result)
    {
        // Creates a user under the given client through UserOp's "add" command. It starts from
        // UserOp's initial field values and sets name, security and token. A nonzero id means
        // success, and the stored user is then read back from UserOp.
        User user = null;
        UserOp userOp = new UserOp(systemHost);
        userOp.setListener(result);
        StringHash userParams = new StringHash();
        userParams.put("client_id", client.getId());
        userOp.setParameters(userParams);
        userOp.setCommand("add");
        StringHash userInfo = userOp.getInitInfo();
        if (userInfo != null)
        {
            userInfo.put("user_name", userName);
            userInfo.put("user_security", security);
            userInfo.put("user_token", userToken);
            long uid = userOp.addInfo(userInfo);
            if (uid != 0)
            {
                user = (User) userOp.getStructure(userOp.getObjectInfo());
            }
        }
        return user;
    }

    private User updateUser(Host systemHost, User user, String userName, ResultInterface result)
    {
        // Renames the user only when the remote name differs. The in-memory name changes only
        // after the database update succeeds, and a missing User table leaves the user unchanged.
        String name = user.getName();
        if (name != null && name.equals(userName))
        {
            return user;
        }
        TObject userObject = systemHost.getObject("User");
        if (userObject == null)
        {
            // Object is not existed!
            return user;
        }
        StringHash info = new StringHash();
        info.put("user_name", userName);
        boolean success = systemHost.setInfo(userObject, user.getId(), info);
        if (success)
        {
            user.setName(userName);
        }
        return user;
    }

    private Account getAccount(HostManager manager, Host host, String loginName, String password, ResultInterface result)
    {
        // Finds the account for these credentials, preferring one owned by the system client.
        // Empty credentials or no match return null without a code. When several accounts match
        // and none belongs to the system client, sameLoginName is reported. A single foreign match
        // is copied into a new account with the same name, client, login and password and auth 0.
        if (loginName == null || loginName.isEmpty() || password == null || password.isEmpty())
        {
            result.appendln(manager.getLocaleString("message.error.paramIsNull"));
            return null;
        }
        Client systemClient = manager.getSystemClient(host);
        if (systemClient == null || !systemClient.isNormalClient())
        {
            // Client information is invalid!
            result.setCode(417);
            result.appendln(manager.getLocaleString("message.error.systemClientIsInvalid"));
            return null;
        }
        // The matches may come from several clients, so ownership is checked one account at a time
        // against the system client's id.
        Account[] accounts = Account.GetAccounts(host, loginName, password, true, null);
        if (accounts == null || accounts.length <= 0)
        {
            return null;
        }
        for (int i = 0; i < accounts.length; i++)
        {
            if (accounts[i] != null && accounts[i].getClientId() == systemClient.getId())
            {
                return accounts[i];
            }
        }
        if (accounts.length > 1)
        {
            result.appendln(manager.getLocaleString("message.error.sameLoginName"));
            return null;
        }
        Account account = null;
        if (accounts[0] != null)
        {
            StringHash newInfo = new StringHash();
            newInfo.put("account_name", accounts[0].getName());
            newInfo.put("account_auth", 0);
            newInfo.put("account_client", accounts[0].getClientId());
            newInfo.put("account_login", accounts[0].getLogin());
            newInfo.put("account_password", accounts[0].getPassword());
            account = Account.AddAccount(host, newInfo, false, result);
            if (account == null)
            {
                // Client information can't be updated!
                result.appendln(manager.getLocaleString("message.resultMessage.error.updateClient"));
            }
        }
        return account;
    }

    /**
     * Decodes a parameter with the host's "webservice" algorithm name and cipher. When either is
     * not configured, the message is returned unchanged. A decoder exception adds its message, and
     * any null outcome sets 500 with a decode error.
     */
    private String decode(HostManager manager, Host host, String message, ResultInterface result)
    {
        if (host == null || message == null || message.length() <= 0)
        {
            return null;
        }
        String msg = null;
        String name = host.getAlgorithmName("webservice");
        String cipher = host.getAlgorithmCipher("webservice");
        if (name == null || name.length() <= 0 || cipher == null || cipher.length() <= 0)
        {
            msg = message;
        }
        else
        {
            try
            {
                msg = AlgorithmFactory.Decode(name, cipher, message);
            }
            catch (Exception e)
            {
                if (result != null)
                {
                    result.appendln(e.getMessage());
                }
            }
            finally
            {
                if(msg == null)
                {
                    result.setCode(500);
                    result.appendln(manager.getLocaleString("message.error.decode"));
                }
            }
        }
        return msg;
    }

    protected String checkClientIp(String clientIp)
    {
        // A non-empty address from Remoting.GetRemotingIP replaces the caller-supplied address, so
        // the parameter is used only when the remoting layer has none.
        String remotingIp = Remoting.GetRemotingIP();
        if (remotingIp != null && remotingIp.length() > 0)
        {
            clientIp = remotingIp;
        }
        return clientIp;
    }
    
    protected HostManager getHostManager()
    {
        // Filled on first use. If HostManager.getInstance() returns null, the next call tries
        // again.
        if (hostManager == null)
        {
            hostManager = HostManager.getInstance();
        }
        return hostManager;
    }
    
    protected LocaleManager getLocaleManager()
    {
        // A missing HostManager leaves the cache null, so a later call retries instead of caching
        // the failure.
        if (localeManager == null)
        {
            HostManager hostManager = getHostManager();
            if (hostManager != null)
            {
                localeManager = hostManager.getLocaleManager();
            }
        }
        return localeManager;
    }
    
    public String getLocaleObjectString(String objectName, String key)
    {
        // Null or empty arguments give null. Without a LocaleManager the key itself is returned,
        // so callers always get some text for a valid key.
        if (objectName == null || objectName.isEmpty() || key == null || key.isEmpty())
        {
            return null;
        }
        LocaleManager localeManager = getLocaleManager();
        if (localeManager != null)
        {
            return localeManager.getObjectString(objectName, key);
        }
        return key;
    }
    
    public String getLocaleString(String key)
    {
        // Same fallback as getLocaleObjectString: null for an empty key, and the raw key when no
        // LocaleManager exists.
        if (key == null || key.isEmpty())
        {
            return null;
        }
        LocaleManager localeManager = getLocaleManager();
        if (localeManager != null)
        {
            return localeManager.getString(key);
        }
        return key;
    }
    public static Authority CreateAutoLoginToken(Host host, Client client, User user, ApplicationDevice applicationDevice, String name, long term, int status, ResultInterface result)
    {
        // Creates a type-242 auto-login Authority for a user and client. It tries up to five
        // random 32-character code and secret pairs. Each pair is encoded per column and counted
        // among existing type-242 rows, and the first pair with no match ends the search.
        if (host == null || client == null || user == null)
        {
            return null;
        }
        Authority authority = null;
        TObject table = host.getObject("Authority");
        if (table == null)
        {
            if (result != null)
            {
                result.append("Authority").append(": ");
                result.appendln(host.getLocaleString("message.error.objectNotFound"));
            }
            return null;
        }
        Token autoLoginToken = null;
        int times = 0;
        int maxTimes = 5;
        // Retry until a token that isn't in use yet is found
        while (times < maxTimes)
        {
            autoLoginToken = HostManager.GetRandomToken(AUTOLOGIN_TOKEN_LENGTH, AUTOLOGIN_TOKEN_LENGTH);
            if (autoLoginToken != null)
            {
                String tokenCode = autoLoginToken.getTokenCode();
                String tokenSecret = autoLoginToken.getTokenSecret();
                if (tokenCode != null && !tokenCode.isEmpty() && tokenSecret != null && !tokenSecret.isEmpty())
                {
                    Condition condition = new Condition();
                    condition.add("authority_type", 242L);
                    tokenCode = host.passwordEncode(table, "authority_token", tokenCode);
                    condition.add("authority_token", tokenCode);
                    tokenSecret = host.passwordEncode(table, "authority_tokenSecret", tokenSecret);
                    condition.add("authority_tokenSecret", tokenSecret);
                    int total = host.getTotalRecords(table, condition);
                    if (total <= 0)
                    {
                        break;
                    }
                }
            }
            times++;
        }
        if (autoLoginToken != null)
        {
            // A given name is prefixed with "<device> - " when a device exists. A null name
            // becomes the localized auto-login text, with the same prefix when there is a device.
            if (name != null)
            {
                if (applicationDevice != null)
                {
                    name = applicationDevice.getName() + " - " + name;
                }
            }
            else
            {
                StringBuilder temp = new StringBuilder();
                if (applicationDevice != null)
                {
                    temp.append(applicationDevice.getName()).append(" - ");
                }
                temp.append(host.getLocaleString("message.autoLogin"));
                name = temp.toString();
            }
            long start = host.currentTimeMillis();
            final long TIMEOUT_HALFYEAR = 15552000000L;
            // The term is capped at 180 days (15552000000 ms). A requested 2×10^10 ms becomes
            // 15552000000, so the end time is start plus 180 days.
            if (term > TIMEOUT_HALFYEAR)
            {
                term = TIMEOUT_HALFYEAR;
            }
            long end = start + term;
            // The unencoded code and secret are passed to AddAuthority, and the new row is read
            // back by id. An id of 0 returns null.
            long id = Authority.AddAuthority(host, name, 242, client.getId(), user.getId(), autoLoginToken.getTokenCode(),
                    autoLoginToken.getTokenSecret(), status, start, end);
            if (id != 0)
            {
                authority = Authority.GetAuthority(host, id);
            }
        }
        return authority;
    }
    
    public TokenResult ssoLogin(String clientToken, String st, String language, String clientOS, String clientIp, int online,
            String deviceToken, String deviceEncode, String rootURL)
    {
        // Logs in through a CAS-style service ticket. After the client (type list {1}) and
        // optional device checks, the "milalin-auth" CAS bind validates the ticket "st" against
        // rootURL. The returned "token-code" names a user of this client, and a non-stopped user
        // is logged in through the device-aware userLogin overload.
        TokenResult result = new TokenResult();
        HostManager manager = HostManager.getInstance();
        if (manager == null)
        {
            result.setCode(500);
            result.appendln("HostManager is null!");
            MilaLin milaLin = MilaLin.getInstance();
            if (milaLin != null)
            {
                milaLin.appendMessage(4, "HostManager is null!", 0);
            }
            return result;
        }
        MilaLin milaLin = manager.getMilaLin();
        if (milaLin == null)
        {
            result.setCode(500);
            result.appendln("MilaLin is null!");
            MilaLin tek = MilaLin.getInstance();
            if (tek != null)
            {
                tek.appendMessage(4, "MilaLin is null!", 0);
            }
            return result;
        }
        Host systemHost = manager.getSystemHost();
        if (systemHost == null)
        {
            result.setCode(500);
            result.appendln(manager.getLocaleString("message.resultMessage.error.inside"));
            milaLin.appendMessage(4, "SystemHost is null!", 0);
            return result;
        }
        if (clientToken == null || clientToken.isEmpty())
        {
            result.setCode(419);
            result.appendln(manager.getLocaleObjectString("Authority", "message.resultMessage.error.param"));
            return result;
        }
        // Here the client token is checked before the device, which is the reverse of userLogin's
        // order.
        ApplicationDevice applicationDevice = null;
        if (deviceToken != null && !deviceToken.isEmpty() && deviceEncode != null)
        {
            applicationDevice = ApplicationDevice.GetTokenDevice(systemHost, deviceToken, deviceEncode);
            if (applicationDevice == null)
            {
                result.setCode(491);
                result.appendln(manager.getLocaleString("message.error.invalidApplicationDevice"));
                return result;
            }
        }
        int[] clientTypes = new int[] { 1 };
        Client client = checkRegisterClient(manager, systemHost, clientTypes, clientToken, result);
        if (client == null)
        {
            // Client information is invalid!
            systemHost.backgroundMessage(4, "System Client is not exist!", 0);
            return result;
        }
        Host host = null;
        clientIp = checkClientIp(clientIp);
        long clientIpLong = DataUtility.IpToLong(clientIp);
        CASBind bind = BindFactory.GetCASBind("milalin-auth");
        if (bind == null)
        {
            // Authenticate bind isn't available!
            result.setCode(417);
            result.appendln(manager.getLocaleString("message.error.authServerIsFail"));
            return result;
        }
        StringHash parameters = new StringHash();
        parameters.put("root-url", rootURL);
        parameters.put("st", st);
        // An empty or null reply from the bind means the ticket was not accepted, and the system
        // host's pending foreground message is appended to explain why.
        StringHash access = bind.serviceValidate(systemHost, client, parameters);
        if (access == null || access.isEmpty())
        {
            result.setCode(417);
            result.appendln(manager.getLocaleString("message.servlet.error.access"));
            result.append(systemHost.getForegroundMessage(true));
            return result;
        }
        // A missing token code, or an unknown or stopped user, leaves host null, so setTokenResult
        // adds nothing and the result keeps its earlier state.
        String tokenCode = access.get("token-code");
        if (tokenCode != null && !tokenCode.isEmpty())
        {
            User user = User.GetUser(systemHost, client.getId(), tokenCode);
            if (user != null && !user.isStopUser(systemHost))
            {
                host = userLogin(manager, systemHost, client, user, language, clientOS, clientIpLong, online, applicationDevice, result);
            }
        }
        setTokenResult(host, applicationDevice, result);
        return result;
    }
}
