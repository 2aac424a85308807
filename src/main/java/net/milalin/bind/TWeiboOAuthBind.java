/*
 * Implements the OAuth contract over the t_api library's request-token flow. getRequest obtains a
 * request token and an authorization URL. The caller keeps the returned token-code and
 * token-secret and passes them back to getAccess together with the callback's oauth_verifier.
 * getAccess swaps them for an access token and secret, then reads the user's nick, sex and
 * birthday through User_API and merges them into its result. Failures to build the API call or
 * fetch profile data are reported through host.backgroundMessage rather than thrown.
 */
package net.milalin.bind;

import java.util.Vector;

import net.javawind.t_api.apps.TWeiblogAuthorityAPICall;
import net.javawind.t_api.beans.OAuth;
import net.javawind.t_api.beans.OAuthFo;
import net.javawind.t_api.commons.User_API;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;
import net.milalin.system.Client;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public class TWeiboOAuthBind implements OAuthBind {

    @Override
    public StringHash getRequest(final Host host, final Client client, final StringHash parameters) {
        if (host == null || client == null || parameters == null) {
            return null;
        } else {
            StringHash oAuthParams = new StringHash();
            oAuthParams.put("appKey", client.getTokenCode());
            oAuthParams.put("appSecret", client.getTokenSecret());
            oAuthParams.put("callBack", parameters.get(KEY_CALLBACK_URL));

            TWeiblogAuthorityAPICall oAuth = null;
            // Construction can throw; the exception is reported and oAuth stays null, so null is
            // returned below.
            try {
                oAuth = new TWeiblogAuthorityAPICall(oAuthParams);
            } catch (Exception e) {
                StringBuilder error = new StringBuilder();
                error.append("Exception when construct TWeiblogAuthorityAPICall - ");
                if (e != null) {
                    error.append(e.getMessage());
                }
                host.backgroundMessage(4, error.toString(), 1);
            }
            if (oAuth == null) {
                return null;
            } else {
                OAuthFo oAuthFO = oAuth.getRequestUrl();
                if (oAuthFO == null) {
                    return null;
                } else {
                    StringHash result = new StringHash();
                    result.put(KEY_URL, oAuthFO.getRequest_url());
                    // The request token's code and secret are returned for the caller to hold
                    // until the callback.
                    result.put(KEY_TOKEN_CODE, oAuthFO.getOauth_token());
                    result.put(KEY_TOKEN_SECRET, oAuthFO.getOauth_token_secret());
                    return result;
                }
            }
        }
    }

    @Override
    public StringHash getAccess(final Host host, final Client client, final StringHash parameters) {
        if (host == null || client == null || parameters == null) {
            return null;
        } else {
            String clientTokenCode = client.getTokenCode();
            String clientTokenSecret = client.getTokenSecret();
            String redirectURI = parameters.get(KEY_CALLBACK_URL);
            
            StringHash oAuthParams = new StringHash();
            oAuthParams.put("appKey", clientTokenCode);
            oAuthParams.put("appSecret", clientTokenSecret);
            oAuthParams.put("callBack", redirectURI);

            TWeiblogAuthorityAPICall oAuth = null;
            try {
                oAuth = new TWeiblogAuthorityAPICall(oAuthParams);
            } catch (Exception e) {
                StringBuilder error = new StringBuilder();
                error.append("Exception when construct TWeiblogAuthorityAPICall - ");
                if (e != null) {
                    error.append(e.getMessage());
                }
                host.backgroundMessage(4, error.toString(), 1);
            }
            if (oAuth == null) {
                return null;
            } else {
                // All three values come from the caller: oauth_verifier from the callback, and
                // token-code and token-secret as getRequest returned them.
                String verifier = parameters.get("oauth_verifier");
                String requestCode = parameters.get(KEY_TOKEN_CODE);
                String requestSecret = parameters.get(KEY_TOKEN_SECRET);

                OAuthFo accessOAuthFO
                    = oAuth.getTWeiblogAccessTokenAndAccessTokenSecret(verifier, requestCode, requestSecret);
                if (accessOAuthFO == null) {
                    return null;
                } else {
                    StringHash result = new StringHash();
                    // The access token's code and secret are stored under the same token-code and
                    // token-secret keys that carried the request token in.
                    String tokenCode = accessOAuthFO.getOauth_token();
                    String tokenSecret = accessOAuthFO.getOauth_token_secret();
                    result.put(KEY_TOKEN_CODE, tokenCode);
                    result.put(KEY_TOKEN_SECRET, tokenSecret);

                    StringHash info = null;
                    // A JSONException from parsing or reading the profile is caught here, so a bad
                    // profile reply still returns the access tokens, only without user details.
                    try {
                        info = getInfo(host, clientTokenCode, clientTokenSecret, redirectURI, tokenCode, tokenSecret);
                    } catch (JSONException e) {
                        host.backgroundMessage(4, "Exception when parse TWeiblog user info - " + e.getMessage(), 1);
                    }
                    if (info != null) {
                        result.putAll(info);
                    }
                    return result;
                }
            }
        }
    }

    /**
     * Signs the profile request with both the client's consumer pair and the user's access pair,
     * and turns the JSON reply into user-name, user_sex and user_birthday. It returns null when
     * there is no reply or errcode is not 0.
     */
    private StringHash getInfo(final Host host, final String clientTokenCode, final String clientTokenSecret,
        final String redirectURI, final String userTokenCode, final String userTokenSecret) {
        OAuth oAuth = new OAuth();
        oAuth.setOauth_consumer_key(clientTokenCode);
        oAuth.setOauth_consumer_secret(clientTokenSecret);
        oAuth.setOauth_callback(redirectURI);
        oAuth.setOauth_token(userTokenCode);
        oAuth.setOauth_token_secret(userTokenSecret);

        String jsonString = null;
        User_API user_API = new User_API();
        // An exception from the info call is reported and leaves jsonString null, so getInfo
        // returns null.
        try {
            jsonString = user_API.info(oAuth, "json");
        } catch (Exception e) {
            StringBuilder error = new StringBuilder();
            error.append("Exception when transfer TWeiblog OAuth parameters to json string - ");
            if (e != null) {
                error.append(e.getMessage());
            }
            host.backgroundMessage(4, error.toString(), 1);
        }
        JSONObject json = null;
        if (jsonString != null && !jsonString.isEmpty()) {
            json = JSONObject.fromObject(jsonString);
        }
        StringHash info = null;
        if (json != null) {
            // getInt throws JSONException when errcode is absent, and getAccess catches it.
            int code = json.getInt("errcode");
            if (code == 0) {
                info = new StringHash();
                JSONObject data = json.getJSONObject("data");
                if (data != null) {
                    String name = data.getString("nick");
                    if (name != null) {
                        info.put(KEY_USER_NAME, name);
                    }
                    // Only a positive sex value is stored; 0 or a negative value leaves user_sex
                    // out.
                    int sex = data.getInt("sex");
                    if (sex > 0) {
                        info.put("user_sex", sex);
                    }
                    // A birthday is stored only when year, month and day are all positive. The
                    // month is passed one lower, so birth_month 3 goes in as 2, and a result that
                    // is not positive is dropped.
                    int year = data.getInt("birth_year");
                    int month = data.getInt("birth_month");
                    int day = data.getInt("birth_day");
                    if (year > 0 && month > 0 && day > 0) {
                        long birthday = DataUtility.GetMinTimeInMillis(year, month - 1, day);
                        if (birthday > 0) {
                            info.put("user_birthday", birthday);
                        }
                    }
                }
            }
        }
        return info;
    }

    @Override
    public boolean updateUser(final Host host, final Client client, 
        final User user, final Vector<String> userOperate, final MessageListener listener) {
        return false;
    }
}
