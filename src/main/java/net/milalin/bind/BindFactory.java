package net.milalin.bind;

/**
 * Maps a bind code, compared ignoring case, to a new implementation; "milalin-auth" is the only
 * code both factory methods accept.
 */
public class BindFactory {

    /**
     * Returns null for a null, empty or unrecognised code.
     */
    public static OAuthBind GetOAuthBind(final String code) {
        if (code == null || code.isEmpty()) {
            return null;
        } else {
            OAuthBind bind = null;
            if (code.equalsIgnoreCase("milalin-auth")) {
                bind = new MilaLinBind();
            } else if (code.equalsIgnoreCase("tweibo")) {
                bind = new TWeiboOAuthBind();
            } else if (code.equalsIgnoreCase("sina")) {
                bind = new SinaOAuthBind();
            }
            return bind;
        }
    }

    public static CASBind GetCASBind(final String code) {
        if (code == null || code.isEmpty()) {
            return null;
        } else {
            CASBind bind = null;
            if (code.equalsIgnoreCase("milalin-auth")) {
                bind = new MilaLinBind();
            }
            return bind;
        }
    }
}
