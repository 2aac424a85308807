/*
 * Declares the two-step OAuth contract. getRequest yields a URL to send the user to, plus any
 * request token, and getAccess trades the callback data for an access token and profile entries.
 * The KEY_ constants name both the parameters callers pass in and the entries implementations
 * return, and updateUser syncs the local user record.
 */
package net.milalin.bind;

import java.util.Vector;

import net.milalin.system.Client;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.system.User;
import net.milalin.util.StringHash;

public interface OAuthBind {

    final String KEY_CALLBACK_URL = "callback-url";
    final String KEY_URL = "url";
    final String KEY_REDIRECT_NAME = "redirect-name";
    final String KEY_TOKEN_CODE = "token-code";
    final String KEY_TOKEN_SECRET = "token-secret";
    final String KEY_USER_NAME = "user-name";
    final String KEY_USER_OPERATE = "user-operate";

    final String KEY_EXPIRE_TIME = "expire-time";

    final String KEY_MESSAGE = "message";

    public StringHash getRequest(final Host host, final Client client, 
        final StringHash parameters);

    public StringHash getAccess(final Host host, final Client client, 
        final StringHash parameters);

    public boolean updateUser(final Host host, final Client client, 
        final User user, final Vector<String> userOperate, final MessageListener listener);

}
