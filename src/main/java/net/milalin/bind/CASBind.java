/*
 * Declares the CAS-style contract of login, ticket validation and logout, each taking a host,
 * client and parameter map and returning a result map keyed by the constants here.
 */
package net.milalin.bind;

import net.milalin.system.Client;
import net.milalin.system.Host;
import net.milalin.util.StringHash;

public interface CASBind {

    final String KEY_URL = "url";
    final String KEY_REDIRECT_NAME = "redirect-name";

    final String KEY_EXPIRE_TIME = "expire-time";

    final String KEY_MESSAGE = "message";

    public StringHash login(final Host host, final Client client, 
        final StringHash parameters);

    public StringHash serviceValidate(final Host host, final Client client, 
        final StringHash parameters);

    public StringHash logout(final Host host, final Client client, 
        final StringHash parameters);
}
