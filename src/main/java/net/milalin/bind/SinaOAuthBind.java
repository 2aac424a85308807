/*
 * Implements the OAuth contract through the weibo4j API, using the client's token code and secret
 * as app key and secret. getRequest builds only the authorization URL. getAccess takes the code
 * from the callback, trades it for an access token and its expiry, and then adds the screen name
 * and sex read by getInfo.
 */
package net.milalin.bind;

import java.util.Vector;

import net.milalin.system.Client;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.util.StringHash;

import weibo4j.APICall.SinaWeiBlogAPIUserOp;
import weibo4j.APICall.WeiblogAuthorityAPICall;
import weibo4j.http.AccessToken;
import weibo4j.model.User;

public class SinaOAuthBind implements OAuthBind {

    @Override
    public StringHash getRequest(final Host host, final Client client, final StringHash parameters) {
        if (host == null || client == null || parameters == null) {
            return null;
        } else {
            StringHash oAuthParams = new StringHash();
            oAuthParams.put("appKey", client.getTokenCode());
            oAuthParams.put("appSecret", client.getTokenSecret());
            oAuthParams.put("callBack", parameters.get(KEY_CALLBACK_URL));

            WeiblogAuthorityAPICall oAuth = new WeiblogAuthorityAPICall(oAuthParams);
            String state = "";
            String scope = "";
            String requestUrl = oAuth.getRequest_url(state, scope);
            StringHash result = new StringHash();
            result.put(KEY_URL, requestUrl);
            return result;
        }
    }

    @Override
    public StringHash getAccess(final Host host, final Client client, final StringHash parameters) {
        if (host == null || client == null || parameters == null) {
            return null;
        } else {
            String code = parameters.get("code");
            // Without a code from the callback there is nothing to exchange, so null is returned
            // before any API call.
            if (code == null || code.isEmpty()) {
                return null;
            } else {
                String clientTokenCode = client.getTokenCode();
                String clientTokenSecret = client.getTokenSecret();
                String redirectURI = parameters.get(KEY_CALLBACK_URL);

                StringHash oAuthParams = new StringHash();
                oAuthParams.put("appKey", clientTokenCode);
                oAuthParams.put("appSecret", clientTokenSecret);
                oAuthParams.put("callBack", redirectURI);

                WeiblogAuthorityAPICall oAuth = new WeiblogAuthorityAPICall(oAuthParams);
                AccessToken accessToken = oAuth.getAccessTokenByCode(code);
                if (accessToken == null) {
                    return null;
                } else {
                    String tokenCode = accessToken.getAccessToken();
                    if (tokenCode == null || tokenCode.isEmpty()) {
                        return null;
                    } else {
                        StringHash result = new StringHash();
                        result.put(KEY_TOKEN_CODE, tokenCode);
                        result.put(KEY_EXPIRE_TIME, accessToken.getExpireIn());

                        // The profile lookup uses the new access token; if it gives nothing, the
                        // result still carries the token and expiry, only without user-name or
                        // user_sex.
                        StringHash info = getInfo(tokenCode);
                        if (info != null) {
                            result.putAll(info);
                        }

                        return result;
                    }
                }
            }
        }
    }

    /**
     * Reads the token owner's profile into user-name and user_sex, and returns null only when
     * showUser gives no user.
     */
    private StringHash getInfo(final String userTokenCode) {
        StringHash info = null;
        SinaWeiBlogAPIUserOp  sinaWeiBlogAPIUserOp=new SinaWeiBlogAPIUserOp(userTokenCode);
        User sinaUser = sinaWeiBlogAPIUserOp.showUser();
        if (sinaUser != null) {
            info = new StringHash();
            String name = sinaUser.getScreenName();
            if (name != null) {
                info.put(KEY_USER_NAME, name);
            }
            // Gender letters map to sex codes: "m" gives 1, "f" gives 2 and "n" gives 0. Any other
            // value leaves -1, and user_sex is then left out.
            int sex = -1;
            String gender = sinaUser.getGender();
            if (gender != null) {
                if (gender.equals("m")) {
                    sex = 1;
                } else if (gender.equals("f")) {
                    sex = 2;
                } else if (gender.equals("n")) {
                    sex = 0;
                }
            }
            if (sex >= 0) {
                info.put("user_sex", sex);
            }
        }
        return info;
    }

    @Override
    public boolean updateUser(final Host host, final Client client, 
        final net.milalin.system.User user, final Vector<String> userOperate, final MessageListener listener) {
        return false;
    }
}
