/*
 * Gives an operation access to a host session and the services around it: host manager, locale
 * manager, credentials, user, account, character set, request parameters and a message listener.
 * The host is either passed in or looked up through HostManager from a token code and client IP,
 * with a failed lookup reported to the listener. Most getters fill their field lazily on first
 * call and keep it, so a value cached before setHost or setLocaleMangaer is not refreshed
 * afterwards. Foreground messages go to the listener when one is set and to the host otherwise.
 */
package net.milalin.object;

import net.milalin.system.Account;
import net.milalin.system.Client;
import net.milalin.system.Credentials;
import net.milalin.system.Host;
import net.milalin.system.HostManager;
import net.milalin.system.LocaleManager;
import net.milalin.system.MessageListener;
import net.milalin.system.MilaLin;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public class Operation
{
    public final static String PARA_URL_ROOT = "url-root";

    private Host host;
    private MilaLin milalin;
    private HostManager hostManager;
    /**
     * Cached by getLocaleManager; a null result is not kept, so later calls try again.
     */
    private LocaleManager localeMangaer;
    private Credentials credentials;
    protected User user;
    protected Account account;
    protected String charset;
    MessageListener listener;
    StringHash parameters;

    public Operation(Host host)
    {
        setHost(host);
    }

    /**
     * The host is resolved before the listener is stored, so any error goes to the listener
     * argument. No host is set yet at that point, so the error text comes from the process-wide
     * locale manager.
     */
    public Operation(String tokenCode, String clientIp, MessageListener listener)
	{
        Host host = getHost(tokenCode, clientIp, listener);
        setHost(host);
        setListener(listener);
	}

    public Operation(String tokenCode, String clientIp, StringHash parameters, MessageListener listener)
    {
        // Same as the three-argument constructor, and also keeps the request parameters that
        // getParameterValue reads.
        Host host = getHost(tokenCode, clientIp, listener);
        setHost(host);
        setListener(listener);
        setParameters(parameters);
    }

    /**
     * Unlike getMilaLin, this reads the process-wide singleton and works without a host.
     */
    MilaLin getMilalin()
    {
        if(milalin == null)
            milalin = MilaLin.getInstance();

        return milalin;
    }

    public HostManager getHostManager()
    {
        if(hostManager == null)
            hostManager = HostManager.getInstance();
        return hostManager;
    }

    public Host getHost()
    {
        return host;
    }

    public void setHost(Host host)
    {
        this.host = host;
    }

    /**
     * Gives null when no host is set, which makes isAuthSystem return false.
     */
    public MilaLin getMilaLin()
    {
        if(host != null)
            return host.getMilaLin();
        return null;
    }

    public boolean isAuthSystem()
    {
        MilaLin milalin = getMilaLin();
        if(milalin != null && milalin.isAuthSystem())
            return true;
        return false;
    }

    public Host getHost(String tokenCode, String clientIp, MessageListener listener)
    {
        Host host = null;
        // The client IP is turned into a number through DataUtility before the host lookup.
        long ip = DataUtility.IpToLong(clientIp);
        HostManager hm = getHostManager();
        if(hm != null)
        {
            host = hm.getHost(tokenCode, ip, listener);
            // A failed lookup is only reported to the listener; the caller still gets null and
            // must check for it.
            if(host == null && listener != null)
                listener.appendln(getLocaleString("message.resultMessage.error.execute"));

        } else if(listener != null)
        {
            listener.appendln(getLocaleString("message.resultMessage.error.execute"));
        }
        return host;
    }

    /**
     * Reads credentials straight from the given host on each call, without the caching or isAlive
     * check of getCredentials.
     */
    protected User getUser(Host host)
    {
        if(host == null)
            return null;
        Credentials credentials = host.getCredentials();
        if(credentials == null)
            return null;
        return credentials.getUser();
    }

    public String getEncoding()
    {
        LocaleManager localeManager = getLocaleManager();
        if(localeManager != null)
            return localeManager.getCharacterEncoding();
        return null;
    }

    public LocaleManager getLocaleManager()
    {
        if(localeMangaer == null)
        {
            Host host = getHost();
            if(host != null)
            {
                localeMangaer = host.getLocaleManager();
            } else
            {
                MilaLin milalin = getMilalin();
                if(milalin != null)
                    localeMangaer = milalin.getLocaleManager();
            }
        }
        return localeMangaer;
    }

    public void setLocaleMangaer(LocaleManager localeMangaer)
    {
        this.localeMangaer = localeMangaer;
    }

    public String getLocaleObjectString(String objectName, String key)
    {
        // With a missing object name or key, or no locale manager, the key itself is returned as
        // the text.
        if(objectName != null && !objectName.isEmpty() && key != null && !key.isEmpty())
        {
            LocaleManager localeManager = getLocaleManager();
            if(localeManager != null)
            {
                return localeManager.getObjectString(objectName, key);
            }
        }
        return key;
    }

    public String getLocaleString(String key)
    {
        if(key != null && !key.isEmpty())
        {
            LocaleManager localeManager = getLocaleManager();
            if(localeManager != null)
            {
                return localeManager.getString(key);
            }
        }
        return key;
    }

    public Credentials getCredentials()
    {
        if(credentials == null)
        {
            Host host = getHost();
            // Credentials are taken only from a live host; otherwise the field stays null and the
            // next call tries again.
            if(host != null && host.isAlive())
                credentials = host.getCredentials();
        }
        return credentials;
    }

    protected void setUser(User user)
    {
        this.user = user;
    }

    public User getUser()
    {
        if(user == null)
        {
            Credentials credentials = getCredentials();
            if(credentials != null)
                user = credentials.getUser();
        }
        return user;
    }

    public Account getAccount()
    {
        if(account == null)
        {
            User user = getUser();
            if(user != null)
            {
                Client client = user.getClient(getHost());
                // An account is looked up only for a normal client in the system category, using
                // the user's token code parsed as a long; in any other case null is returned and
                // not cached.
                if(client != null && client.isNormalClient() && client.isSystemCategory())
                {
                    account = Account.GetAccount(getHost(), DataUtility.StringToLong(user.getTokenCode()));
                }
            }
        }
        return account;
    }

    public String getCharset()
    {
        if(charset == null)
        {
            LocaleManager lm = getLocaleManager();
            if(lm != null)
                charset = lm.getCharacterEncoding();
        }
        return charset;
    }

    public void setCharset(String charset)
    {
        this.charset = charset;
    }

    public void setParameters(StringHash parameters)
    {
        this.parameters = parameters;
    }

    public StringHash getParameters()
    {
        return parameters;
    }

    public String getParameterValue(String key)
    {
        if(parameters != null && key != null)
            return parameters.get(key);
        return null;
    }

    public void backgroundMessage(int type, String message, int level)
    {
        Host host = getHost();
        if(host != null)
        {
            host.backgroundMessage(type, message, level);
        }
    }

    public void foregroundMessage(String message)
    {
        boolean newLine = false;
        // A message already ending in CRLF goes through append and any other non-null message
        // through appendln; a null message goes through append.
        if(message != null && !message.endsWith("\r\n"))
            newLine = true;
        MessageListener listener = getListener();
        if(listener != null)
        {
            if(newLine)
                listener.appendln(message);
            else
                listener.append(message);
        } else
        {
            // The host gets the message only when no listener is set.
            Host host = getHost();
            if(host != null)
                host.foregroundMessage(message);
        }
    }

    public void setListener(MessageListener listener)
    {
        this.listener = listener;
    }

    public MessageListener getListener()
    {
        return listener;
    }
}
