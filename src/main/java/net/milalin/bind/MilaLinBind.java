/*
 * Every server call from the OAuth and CAS methods goes through visit, which tags the caller's
 * parameter map with an action name, the configured client token and an absolute callback URL,
 * then posts it to the configured authorize address. getRequest and getAccess each turn the JSON
 * reply into a result map under the OAuthBind keys, and CAS login and serviceValidate delegate to
 * them. updateUser follows a separate path. There, getUserInfo fetches the user's own record from
 * the tobject address, and the update helpers use that record to fill in a missing icon, sex and
 * birthday and to add email and mobile authority rows.
 */
package net.milalin.bind;

import java.io.File;
import java.util.Vector;

import net.sf.json.JSONObject;
import net.milalin.database.Condition;
import net.milalin.http.HttpUtility;
import net.milalin.object.TObject;
import net.milalin.system.AuthorityOp;
import net.milalin.system.Client;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.system.MilaLin;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/**
 * Binds to the MilaLin auth server for both the OAuth and CAS contracts. Each call posts the
 * caller's parameters plus an action name to the server and reads a JSON reply.
 */
public class MilaLinBind implements OAuthBind, CASBind {

    /**
     * The three server calls share one authorize address and differ only in this action value.
     */
    final private static String PARA_ACTION_REQUEST = "request";
    final private static String PARA_ACTION_ACCESS = "access";
    final private static String PARA_ACTION_LOGOUT = "logout";

    /**
     * root-url must be in every map passed to visit, or visit returns null; it is also the prefix
     * for a relative callback URL.
     */
    final public static String PARA_ROOT_URL = "root-url";
    final private static String PARA_CALLBACK_URL = "callback-url";
    final private static String PARA_CLIENT_TOKEN = "client-token";
    final private static String PARA_TEMP_TOKEN = "temp-token";
    final private static String PARA_ACCESS_TOKEN = "access-token";

    /**
     * Reply field that getAccess copies through under the same name.
     */
    final public static String PARA_SERVICE_TICKET = "st";
    final public static String PARA_AUTH = "auth";

    @Override
    public StringHash login(final Host host, final Client client,
        final StringHash parameters) {
        // CAS login is the same request step as OAuth getRequest.
        return getRequest(host, client, parameters);
    }

    /**
     * Returns null only when there is no host or MilaLin. Otherwise it returns a map, empty when
     * there is no reply, holding login-url, the temp-token (as token-code) and message when the
     * server sends them.
     */
    @Override
    public StringHash getRequest(final Host host, final Client client,
        final StringHash parameters) {
        if (host == null) {
            return null;
        } else {
            MilaLin milalin = host.getMilaLin();
            if (milalin == null) {
                return null;
            } else {
                StringHash result = null;
                StringHash visitParameters = parameters;
                if (visitParameters == null) {
                    visitParameters = new StringHash();
                }
                // When the caller supplies a map, the action is written into that same map, so
                // this call and visit change the caller's parameters.
                visitParameters.put("action", PARA_ACTION_REQUEST);

                JSONObject json = visit(host, milalin, visitParameters, false);
                result = new StringHash();
                if (json != null) {
                    // login-url is kept only when non-empty, so an empty string from the server
                    // leaves the url key unset.
                    if (json.containsKey("login-url")) {
                        String url = json.getString("login-url");
                        if (url != null && !url.isEmpty()) {
                            result.put(OAuthBind.KEY_URL, url);
                        }
                    }
                    // The server's temp-token is handed out as token-code; getAccess renames it
                    // back before sending.
                    if (json.containsKey(PARA_TEMP_TOKEN)) {
                        result.put(KEY_TOKEN_CODE, json.getString(PARA_TEMP_TOKEN));
                    }
                    if (json.containsKey("message")) {
                        result.put(OAuthBind.KEY_MESSAGE, json.getString("message"));
                    }
                }
                return result;
            }
        }
    }

    @Override
    public StringHash serviceValidate(final Host host, final Client client,
        final StringHash parameters) {
        // Ticket validation is the OAuth access exchange, so on success the result holds
        // token-code, user-name and st.
        return getAccess(host, client, parameters);
    }

    /**
     * Returns null when there is no host, MilaLin or reply. It returns an empty map when the code
     * is not 0 or no access token came back.
     */
    @Override
    public StringHash getAccess(final Host host, final Client client,
        final StringHash parameters) {
        if (host == null) {
            return null;
        } else {
            MilaLin milalin = host.getMilaLin();
            if (milalin == null) {
                return null;
            } else {
                StringHash result = null;
                StringHash visitParameters = parameters;
                if (visitParameters == null) {
                    visitParameters = new StringHash();
                }
                visitParameters.put("action", PARA_ACTION_ACCESS);
                // The token-code the caller got from getRequest goes back to the server under the
                // temp-token name used in that reply.
                visitParameters.put(PARA_TEMP_TOKEN, visitParameters.get(KEY_TOKEN_CODE));

                JSONObject json = visit(host, milalin, visitParameters, false);
                if (json != null) {
                    result = new StringHash();
                    // code starts at -1, so a reply without a code field counts as a failure and
                    // leaves the result empty.
                    int code = -1;
                    if (json.containsKey("code")) {
                        code = json.getInt("code");
                    }
                    // Profile fields are copied only after a successful exchange; for example
                    // {code:0, access-token:T, user_name:N} gives token-code T and user-name N.
                    if (code == 0 && json.containsKey(PARA_ACCESS_TOKEN)) {
                        result.put(KEY_TOKEN_CODE, json.getString(PARA_ACCESS_TOKEN));
                        if (json.containsKey("user_name")) {
                            result.put(KEY_USER_NAME, json.getString("user_name"));
                        }
                        if (json.containsKey(KEY_USER_OPERATE)) {
                            result.put(KEY_USER_OPERATE, json.getString(KEY_USER_OPERATE));
                        }
                        if (json.containsKey(PARA_SERVICE_TICKET)) {
                            result.put(PARA_SERVICE_TICKET, json.getString(PARA_SERVICE_TICKET));
                        }
                    }
                }
                return result;
            }
        }
    }

    @Override
    public StringHash logout(final Host host, final Client client,
        final StringHash parameters) {
        if (host == null) {
            return null;
        } else {
            MilaLin milalin = host.getMilaLin();
            if (milalin == null) {
                return null;
            } else {
                StringHash visitParameters = parameters;
                if (visitParameters == null) {
                    visitParameters = new StringHash();
                }
                visitParameters.put("action", PARA_ACTION_LOGOUT);

                StringHash result = null;
                JSONObject json = visit(host, milalin, visitParameters, false);
                // Logout yields null when there is no reply, and otherwise a map that holds
                // message only if the server sent one.
                if (json != null) {
                    result = new StringHash();
                    if (json.containsKey("message")) {
                        result.put(CASBind.KEY_MESSAGE, json.getString("message"));
                    }
                }
                return result;
            }
        }
    }

    /**
     * Posts the parameters to the authorize address and parses the reply as JSON. It returns null
     * when root-url is missing, the post returns nothing, or the config stays incomplete. The
     * first call passes reset false; if the authorize address, client token or callback URL is
     * missing, it calls itself once with reset true. That second call reports an error to the user
     * instead of recursing, so there are at most two levels.
     */
    private JSONObject visit(final Host host, final MilaLin milalin,
        final StringHash parameters, final boolean reset) {
        String rootURL = parameters.get(MilaLinBind.PARA_ROOT_URL);
        if (rootURL == null || rootURL.isEmpty()) {
            return null;
        } else {
            JSONObject json = null;

            // Only the authorize lookup receives the reset flag; tokenCode and callbackURL are
            // always read with false.
            String url = milalin.getAuthClientProperty("authorize", reset);
            if (url == null || url.isEmpty()) {
                if (!reset) {
                    json = visit(host, milalin, parameters, true);
                } else {
                    host.foregroundMessage(host.getLocaleString("message.error.authClientIsFail"));
                }
            } else {
                String clientToken = milalin.getAuthClientProperty("tokenCode", false);
                String callbackURL = milalin.getAuthClientProperty("callbackURL", false);
                if (clientToken == null || clientToken.isEmpty()
                    || callbackURL == null || callbackURL.isEmpty()) {
                    if (!reset) {
                        json = visit(host, milalin, parameters, true);
                    } else {
                        host.foregroundMessage(host.getLocaleString("message.error.authClientIsFail"));
                    }
                } else {
                    // client-token and callback-url are written into the same map the caller
                    // passed, alongside action.
                    parameters.put(PARA_CLIENT_TOKEN, clientToken);
                    if (!callbackURL.startsWith("http://") && !callbackURL.startsWith("https://")) {
                        callbackURL = rootURL + callbackURL;
                    }
                    parameters.put(PARA_CALLBACK_URL, callbackURL);
                    
                    String result
                        = HttpUtility.VisitUrlWithPost(host, url,
                            parameters, null, null, "UTF-8", "milalin", null);
                    // Text that is not a JSON object makes fromObject throw JSONException to the
                    // caller.
                    if (result != null && !result.isEmpty()) {
                        json = JSONObject.fromObject(result);
                    }
                }
            }
            return json;
        }
    }

    /**
     * Returns false when the User or Authority object is missing or no record comes back.
     * Otherwise it ands the results of each update. Because &= always evaluates its right side, a
     * failed icon update does not stop the detail and authority updates.
     */
    @Override
    public boolean updateUser(final Host host, final Client client,
        final User user, final Vector<String> userOperate,
        final MessageListener listener) {
        TObject userObject = host.getObject("User");
        if (userObject == null) {
            return false;
        } else {
            TObject authorityObject = host.getObject("Authority");
            if (authorityObject == null) {
                return false;
            } else {
                boolean flag = false;
                JSONObject record = getUserInfo(host, user, userOperate, listener);
                if (record != null) {
                    flag = updateUserIcon(host, user, record, userObject, listener);
                    flag &= updateUserDetail(host, user, record, userObject, listener);
                    // Authority rows are touched only when userOperate holds User, the same
                    // condition under which getUserInfo asks for show-detail.
                    if (userOperate.contains("User")) {
                        flag &= updateAuthorityDetail(host, client, user, record, authorityObject, listener);
                    }
                }
                return flag;
            }
        }
    }

    /**
     * Asks the tobject address for the user's own User record, identified by the client token and
     * the user's token secret. It returns the record object only for a reply with code 0 and a
     * record field; any other outcome gives null.
     */
    private JSONObject getUserInfo(final Host host, final User user,
        final Vector<String> userOperate,
        final MessageListener listener) {
        MilaLin milalin = host.getMilaLin();
        if (milalin == null) {
            return null;
        } else {
            String url = milalin.getAuthClientProperty("tobject", false);
            if (url == null || url.isEmpty()) {
                return null;
            } else {
                StringHash params = new StringHash();
                params.put("objectName", "User");
                params.put("action", "readInfo");
                params.put("my", 1);
                params.put("icon", 1);
                if (userOperate.contains("User")) {
                    params.put("show-detail", 1);
                }
                params.put("clientToken", milalin.getAuthClientProperty("tokenCode", false));
                params.put("userToken", user.getTokenSecret());

                String response
                    = HttpUtility.VisitUrlWithPost(host, url, params, null, null, null, null, listener);
                if (response != null && !response.isEmpty()) {
                    JSONObject json = JSONObject.fromObject(response);
                    if (json != null) {
                        int code = -1;
                        if (json.containsKey("code")) {
                            code = json.getInt("code");
                        }
                        if (code == 0 && json.containsKey("record")) {
                            return json.getJSONObject("record");
                        }
                    }
                }
                return null;
            }
        }
    }

    /**
     * Downloads the server's icon only when the record names one and the host holds no icon file
     * for the user yet, so an existing local icon is never replaced. Every skip returns true;
     * false comes only from setIcon.
     */
    private boolean updateUserIcon(final Host host, final User user,
        final JSONObject record, final TObject userObject,
        final MessageListener listener) {
        if (!record.containsKey("icon")) {
            return true;
        }
        MilaLin milalin = host.getMilaLin();
        if (milalin == null) {
            return true;
        }
        String rootPath = milalin.getAuthRootDomain(false);
        if (rootPath == null || rootPath.isEmpty()) {
            return true;
        }

        String iconURL = record.getString("icon");
        if (iconURL == null) {
            return true;
        }

        File iconFile = host.getIconFile(userObject, user.getId());
        if (iconFile != null) {
            return true;
        }
        
        // Backslashes become forward slashes so the last-slash search below finds the file name in
        // either style.
        iconURL = iconURL.replaceAll("\\\\", "/");
        int loc = iconURL.lastIndexOf("/");
        // No slash, or only a leading one at index 0, gives no usable path, and the icon is
        // skipped.
        if (loc <= 0) {
            return true;
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(rootPath);
            
            // When the root ends in a segment that the icon path repeats, that segment is dropped
            // once. For example, root R/files and icon /files/u/a.png give R/files/u/a.png, saved
            // as a.png.
            int ploc = rootPath.lastIndexOf("/");
            if (ploc > 0) {
                String rootSuffix = rootPath.substring(ploc);
                if (iconURL.startsWith(rootSuffix)) {
                    sb.append(iconURL.substring(rootSuffix.length()));
                } else {
                    sb.append(iconURL);
                }
            } else {
                sb.append(iconURL);
            }
            String name = iconURL.substring(loc + 1);
            File file
                = HttpUtility.VisitUrlFile(host, sb.toString(), null, null, null, name, null, listener);
            if (file != null) {
                // The downloaded file is deleted right after setIcon, whatever setIcon returned.
                boolean flag = host.setIcon(userObject, user.getId(), file, false);
                file.delete();
                return flag;
            }
        }
        return true;
    }

    private boolean updateUserDetail(final Host host, final User user,
        final JSONObject record, final TObject userObject,
        final MessageListener listener) {
        String sex = getRecordValue(record, "user_sex");
        long birthday = DataUtility.StringToLong(getRecordValue(record, "user_birthday"));
        return updateUserInfo(host, userObject, user, sex, birthday);
    }

    /**
     * Writes only fields the local user lacks: sex when getSex is below 0, and a positive birthday
     * when getBirthday is 0 or less, so values already set are never overwritten. With nothing to
     * write, it returns true without calling setInfo.
     */
    private boolean updateUserInfo(final Host host, final TObject object, final User user,
        final String userSex, final long birthday) {
        StringHash info = new StringHash();
        if (userSex != null && !userSex.isEmpty() && user.getSex() < 0) {
            info.put("user_sex", userSex);
        }
        if (birthday > 0 && user.getBirthday() <= 0) {
            info.put("user_birthday", birthday);
        }
        if (info.isEmpty()) {
            return true;
        }
        return host.setInfo(object, user.getId(), info, true);
    }

    /**
     * Email and mobile become separate authority rows, email with type 2 and mobile with type 1.
     * An empty or absent value is skipped, and the result is false if either add fails.
     */
    private boolean updateAuthorityDetail(final Host host, final Client client, final User user,
        final JSONObject record, final TObject authorityObject, final MessageListener listener) {
        boolean flag = true;
        String email = getRecordValue(record, "user_email");
        if (email != null && !email.isEmpty()) {
            flag &= updateAuthorityInfo(host, authorityObject, client, user, 2, email);
        }
        String mobile = getRecordValue(record, "user_mobile");
        if (mobile != null && !mobile.isEmpty()) {
            flag &= updateAuthorityInfo(host, authorityObject, client, user, 1, mobile);
        }
        return flag;
    }

    /**
     * Record fields are objects holding a value entry, so {"user_email":{"value":"x"}} gives "x";
     * a missing field or value gives null.
     */
    private String getRecordValue(final JSONObject record, final String fieldName) {
        String value = null;
        if (record.containsKey(fieldName)) {
            JSONObject field = record.getJSONObject(fieldName);
            if (field != null && field.containsKey("value")) {
                value = field.getString("value");
            }
        }
        return value;
    }

    /**
     * Adds an authority row for this client, user and type unless a matching one already exists,
     * so repeated syncs do not add duplicates.
     */
    private boolean updateAuthorityInfo(final Host host, final TObject authorityObject,
        final Client client, final User user,
        final int type, final String value) {
        Condition condition = new Condition();
        condition.add("authority_client", client.getId());
        condition.add("authority_user", user.getId());
        condition.add("authority_type", type);
        // The status term is part of the existence test; any count above 0 means a row is already
        // there and nothing is added.
        condition.add("authority_status", -1L, 10);
        int total = host.getTotalRecords(authorityObject, condition);
        if (total > 0) {
            return true;
        } else {
            AuthorityOp authorityOp = new AuthorityOp(host);
            StringHash params = new StringHash();
            params.put("client_id", client.getId());
            params.put("user_id", user.getId());
            params.put("authority_type", type);
            authorityOp.setParameters(params);
            authorityOp.setCommand("add");
            // AuthorityOp in add mode supplies the initial info for these ids and type; the server
            // value is then stored as the token with status 10.
            StringHash info = authorityOp.getInitInfo();
            if (info != null) {
                info.put("authority_token", value);
                info.put("authority_status", 10);
            }
            long id = host.addInfo(authorityObject, info);
            // addInfo returning 0 means no row was added.
            if (id == 0) {
                return false;
            } else {
                return true;
            }
        }
    }
}
