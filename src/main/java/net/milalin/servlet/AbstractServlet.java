/*
 * Base servlet that sends GET and POST through one pipeline. On first use it bootstraps the shared
 * HostManager, MilaLin and ServiceManager from config/milalin.xml under the web application's real
 * path. For each request it then resolves or creates the session's login token, wraps the request
 * parameters, optionally performs a one-request delegated login from clientToken/userToken form
 * values, calls the subclass's action, and writes the resulting JSON text. A token is reused while
 * the host manager still treats it as logged in; otherwise remembered-password or SSO login from
 * cookies is tried, then anonymous login. Anonymous-login errors go to a MessageListener, whose
 * text is written when parameters cannot be built.
 */
package net.milalin.servlet;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;
import net.milalin.http.HttpUtility;
import net.milalin.http.MultipartParameters;
import net.milalin.http.Parameters;
import net.milalin.remoting.LoginRemoting;
import net.milalin.remoting.TokenResult;
import net.milalin.service.ServiceManager;
import net.milalin.system.Host;
import net.milalin.system.HostManager;
import net.milalin.system.Listener;
import net.milalin.system.LocaleManager;
import net.milalin.system.MessageListener;
import net.milalin.system.MilaLin;
import net.milalin.system.Token;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

import org.apache.commons.fileupload.servlet.ServletFileUpload;

public abstract class AbstractServlet extends HttpServlet {

    /**********************常量*********************************/
    private static final long serialVersionUID = 8055391005760495539L;

    /**
     * 命令类别
     */
    public static final String KEY_ACTION = "action";
    
    /**
     * 需要保留的COOKIE值
     */
    public static final String KEY_LOGIN = "userlogin";
    /**
     * Cookie read by GetToken and GetNewToken together with KEY_LOGIN; cleared with the other
     * login cookies when no token can be obtained from it.
     */
    public static final String KEY_PASSWORD = "password";
    //应用程序代码。该代码值为空时，可以临时设置SESSION变量applicationDeviceCode
    public static final String KEY_APPLICATION_DEVICE_CODE = "applicationDeviceCode";  
    //记住密码令牌
    public static final String KEY_APPLICATION_DEVICE_TOKEN = "applicationDeviceToken";  
    // 下次自动登录时长
    public static final String KEY_TERM = "term";  
    // 用户上次选择界面状态
    public static final String KEY_LANGUAGE = "language";  
    
    public static final String KEY_INPUT_STREAM = "input-stream";
    
    /**
     * 应用程序客户端识别
     */
    public static final String KEY_CLIENT_TOKEN = "clientToken";  //客户端标识TOKEN
    public static final String KEY_USER_TOKEN = "userToken";  //客户端标识的用户登录时的唯一令牌
    
    /**
     * Session变量
     */
    public static final String SESSION_TOKEN_RESULT = "tokenResult";  //Session变量对象
    /**
     * Session keys that GetNewToken fills from the servlet defaults below when the session does
     * not yet hold them.
     */
    public static final String SESSION_CLIENT_TOKEN = "clientToken";
    public static final String SESSION_CLIENT_SECRET = "clientSecret";
    
    //Servlet应用系统对接令牌
    private static final String SERVLET_TOKEN = "YOUR_CLIENT_TOKEN";
    /**
     * Copied into the session by GetNewToken when the session has no client secret.
     */
    private static final String SERVLET_SECRET = "YOUR_CLIENT_SECRET";
       
    /*********************对象属性*********************************/
    private MilaLin milalin;
    /**
     * Volatile because getHostManager reads it outside the lock before entering its synchronized
     * block.
     */
    private volatile HostManager hostManager;
    /**
     * Overwritten by every doGet/doPost; getHostManager reads its context path only during the
     * one-time bootstrap.
     */
    private HttpServletRequest request;
    
    /**
     * A ThreadLocal, so each request thread keeps its own delegated-login token between
     * checkAuthorityLogin and authorityLogout.
     */
    private final ThreadLocal<Token> authorityToken = new ThreadLocal<Token>();  //管理员身份登录令牌代码。该字段不为空时，执行doAction后需要执行Logout

    /**
     * Created lazily by getListener; GetNewToken appends anonymous-login error JSON to it.
     */
    private MessageListener listener;
    
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        this.request = request;

        doAction(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        this.request = request;

        doAction(request, response);
    }
    
    private void doAction(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        // When MilaLin cannot be obtained, a localized error is written; otherwise the subclass
        // output goes through a buffered writer that is flushed and closed afterwards.
        if(request == null || response == null) {
            return;
        }
        MilaLin milalin = getMilaLin();
        if(milalin != null) {
            // The content type is set before getWriter, because the servlet API applies the
            // charset only if it is set before the writer is obtained.
            setResponseContentType(response);
            PrintWriter writer = response.getWriter();
            if(writer != null) {
                BufferedWriter bw = new BufferedWriter(writer);

                doAction(request, response, bw);
                
                bw.flush();
                bw.close();
            }
        } else {
            response.setContentType("text/html;charset=UTF-8");
            PrintWriter writer = response.getWriter();
            if(writer != null) {
                BufferedWriter bw = new BufferedWriter(writer);
                // Here getMilaLin is null, so getLocaleString returns the key itself, and the
                // literal key text is what the client receives.
                bw.write(getLocaleString("message.error.milalinIsNull"));
                
                bw.flush();
                bw.close();
            }
        }
    }

    protected void setResponseContentType(HttpServletResponse response) {
        if(response != null) {
            response.setContentType("text/html;charset=UTF-8");
        }
    }
    
    protected void doAction(HttpServletRequest request, HttpServletResponse response, Writer writer) 
        throws ServletException, IOException {
        
        // A null result from getParameters means no token could be obtained for the request.
        if(request == null || response == null || writer == null) {
            return;
        }
        
        Parameters parameters = getParameters(request, response);
        if(parameters != null) {
            String action = parameters.getParameter(KEY_ACTION);
            String result = doAction(request, response, parameters, action);
            if(result != null) {
                writer.write(result);
            }
        } else {
            String error = null;
            // The listener's message is preferred because it can carry the anonymous-login error
            // returned by the remote service.
            if(listener != null) {
                error = listener.getMessage();
            }
            if(error == null || error.isEmpty()) {
                error = getLocaleString("message.error.dontGetParameters");
            }
            writer.write(error);  //此处采用html格式输出错误信息
        }
    }
    
    /**
     * 执行业务方法(Action)实现。子类可以直接重载该方法，以实现特殊处理
     */
    protected String doAction(HttpServletRequest request, HttpServletResponse response, Parameters parameters, String action) 
            throws ServletException, IOException {
        //在表单中如果存在”clientToken”和“userToken”，则采用对接方式进行用户登录操作
        this.authorityToken.remove();
        // Clearing the ThreadLocal first keeps a value left on a pooled thread by an earlier
        // request from triggering a logout. The order login, action, logout means the action runs
        // as the delegated user.
        checkAuthorityLogin(request, response, parameters);  //尝试通过对接方式进行用户登录
        
        JSONObject json = action(request, response, parameters, action);  //最终调用具体的命令动作（Action），执行命令
        
        //如果采用对接方式登录，在完成操作后清空已登录用户的令牌
        if(this.authorityToken.get() != null) {
            // Logs out only when checkAuthorityLogin stored a token for this thread, so each
            // delegated login lasts for exactly one request.
            authorityLogout(request, parameters);  //登录一次后即清空
        }
        
        if(json != null) {
            return json.toString();
        } else {
            return null;
        }
    }
    
    /**
     * A delegated login is attempted only when the host found for the session token has no user
     * and both clientToken and userToken are non-empty. The language comes from the cookie, then
     * from the locale manager. On result code 0 the token is kept in the ThreadLocal and replaces
     * the session's TokenResult.
     */
    private void checkAuthorityLogin(HttpServletRequest request, HttpServletResponse response, Parameters parameters) {
        //获取HostManager，并执行用户登录
        HostManager hostManager = getHostManager();
        if(hostManager != null) {
            Token token = getToken(request, response);
            if(token != null) {
                String clientIp = HttpUtility.GetGuestIp(request);
                long ip = DataUtility.IpToLong(clientIp);
                // The host is looked up by token code plus the client IP converted to a number, so
                // the same token from another address may not match.
                Host host = hostManager.getHost(token.getTokenCode(), ip, null);
                if(host != null && host.getUser() == null) {  //如果已经存在User对象，则不需要再次登录
                    String clientToken = parameters.getParameter(KEY_CLIENT_TOKEN);
                    String userToken = parameters.getParameter(KEY_USER_TOKEN);
                    if(clientToken != null && !clientToken.isEmpty() 
                            && userToken != null && !userToken.isEmpty()) {
                        String clientOS = HttpUtility.GetGuestInfo(request);
                        
                        String language = HttpUtility.GetCookieValueWithDecode(request, getMilaLin(), KEY_LANGUAGE);
                        if(language == null) {
                            MilaLin milalin = getMilaLin();
                            if(milalin != null) {
                                LocaleManager localeManager = milalin.getLocaleManager();
                                if(localeManager != null) {
                                    Locale locale = localeManager.getLocale();
                                    if(locale != null) {
                                        language = locale.getLanguage();
                                    }
                                    // This "zh" default applies only when a LocaleManager exists;
                                    // without one, language stays null.
                                    if(language == null) {
                                        language = "zh";
                                    }
                                }
                            }
                        }
                        
                        LoginRemoting lr = new LoginRemoting();
                        TokenResult tokenResult = lr.authorityLogin(clientToken, userToken, 
                                language, clientOS, clientIp, 16);
                        // Any non-zero code is ignored here, and the request proceeds with the
                        // existing session token.
                        if(tokenResult != null) {
                            if(tokenResult.getCode() == 0) {
                                //暂存用户令牌信息。在登录成功情况下，在操作完成后登出
                                this.authorityToken.set(tokenResult);
                                HttpUtility.SetSessionAttribute(request, SESSION_TOKEN_RESULT, tokenResult);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The userToken form value is sent only if the ThreadLocal still held a token. Removing the
     * session TokenResult makes the next request resolve its token through GetToken again.
     */
    private void authorityLogout(HttpServletRequest request, Parameters parameters) {
        String clientToken = parameters.getParameter(KEY_CLIENT_TOKEN);
        String clientOS = HttpUtility.GetGuestInfo(request);
        String clientIp = HttpUtility.GetGuestIp(request);
        
        LoginRemoting lr = new LoginRemoting();
        String tokenCode = null;
        if(authorityToken.get() != null) {
            tokenCode = parameters.getParameter(KEY_USER_TOKEN);
            authorityToken.remove();
        }
        lr.authorityLogout(clientToken, tokenCode, clientOS, clientIp);

        HttpUtility.RemoveSessionAttribute(request, SESSION_TOKEN_RESULT);
    }

    protected abstract JSONObject action(HttpServletRequest request, HttpServletResponse response, 
            Parameters parameters, String action);
    
    protected Token getToken(HttpServletRequest request, HttpServletResponse response) {
        // The host manager is passed in explicitly because GetToken is static.
        return GetToken(request, response, getHostManager(), getListener());
    }
    
    /**
     * Static synchronized, so token resolution is serialized on the AbstractServlet class lock for
     * every subclass and instance. A session token still logged in is reused. An anonymous token
     * is dropped in favour of a fresh login when non-empty userlogin and password cookies exist.
     * Any other stale token is discarded, and GetNewToken runs.
     */
    private static synchronized Token GetToken(HttpServletRequest request, HttpServletResponse response, 
            HostManager hostManager, MessageListener listener) {
        Token token = (Token)HttpUtility.GetSessionAttribute(request, SESSION_TOKEN_RESULT);
        
        if(token != null && hostManager != null) {
            long clientIp = DataUtility.IpToLong(HttpUtility.GetGuestIp(request));
            boolean flag = hostManager.isLogin(token.getTokenCode(), clientIp, null);
            if(!flag) {
                flag = hostManager.isAnonymousLogin(token.getTokenCode(), clientIp, null);
                if(flag) {
                    //已存在匿名令牌
                    //如果存在cookie userlogin和password， 并且不为空，则清除已存在的匿名用户登录
                    String username = HttpUtility.GetCookieValueWithDecode(request, 
                            hostManager.getMilaLin(), KEY_LOGIN);
                    String password = HttpUtility.GetCookieValueWithDecode(request, 
                            hostManager.getMilaLin(), KEY_PASSWORD);
                    if(username != null && !username.isEmpty() 
                            && password != null && !password.isEmpty()) {
                        
                        // Ends the anonymous session before returning null, so GetNewToken can
                        // attempt the cookie-based login instead.
                        hostManager.anonymousLogout(token.getTokenCode(), clientIp, null);
                        
                        token = null;  //返回null，则重新登录
                    }
                }
            }
            if(!flag) {
                token = null;  //返回null，则重新登录
            }
        }
        
        if(token == null) {
            // Removes the stale session entry before a new login, so a failed login leaves no
            // outdated token behind.
            HttpUtility.RemoveSessionAttribute(request, SESSION_TOKEN_RESULT);
            
            token = GetNewToken(request, response, hostManager.getMilaLin(), listener);
        }
        
        return token;
    }
    
    /**
     * Login order: first a remembered login from cookies, then anonymous login. The client token
     * and secret come from the session and are seeded with the servlet defaults on first use. Only
     * a TokenResult with code 0 is stored in the session and returned; otherwise the result is
     * null.
     */
    private static Token GetNewToken(HttpServletRequest request, HttpServletResponse response, MilaLin milalin, MessageListener listener) {
        String clientToken = (String)HttpUtility.GetSessionAttribute(request, SESSION_CLIENT_TOKEN);
        if(clientToken == null) {
            clientToken = SERVLET_TOKEN;
            HttpUtility.SetSessionAttribute(request, SESSION_CLIENT_TOKEN, clientToken);
        }
        
        String clientSecret = (String)HttpUtility.GetSessionAttribute(request, SESSION_CLIENT_SECRET);
        if(clientSecret == null) {
            clientSecret = SERVLET_SECRET;
            HttpUtility.SetSessionAttribute(request, SESSION_CLIENT_SECRET, clientSecret);
        }
        
        long now = milalin.currentTimeMillis();
        String clientOS = HttpUtility.GetGuestInfo(request);
        String clientIp = HttpUtility.GetGuestIp(request);

        String language = HttpUtility.GetCookieValueWithDecode(request, milalin, KEY_LANGUAGE);
        if(language == null) {
            LocaleManager localeManager = milalin.getLocaleManager();
            if(localeManager != null) {
                Locale locale = localeManager.getLocale();
                if(locale != null) {
                    language = locale.getLanguage();
                }
                if(language == null) {
                    language = "zh";
                }
            }
        }

        Token token = null;
        
        LoginRemoting lr = new LoginRemoting();
        //尝试自动重新登录
        String deviceEncode = (String)HttpUtility.GetSessionAttribute(request, KEY_APPLICATION_DEVICE_CODE);  //应用程序Client领码
        String deviceToken = HttpUtility.GetCookieValueWithDecode(request, milalin, KEY_APPLICATION_DEVICE_TOKEN);  //记住密码令牌，也即设备唯一编码
        String username = HttpUtility.GetCookieValueWithDecode(request, milalin, KEY_LOGIN);
        String password = HttpUtility.GetCookieValueWithDecode(request, milalin, KEY_PASSWORD);
        // The term cookie holds an absolute time in milliseconds, compared against now below.
        long autoLoginTerm = DataUtility.StringToLong(HttpUtility.GetCookieValueWithDecode(request, 
                milalin, KEY_TERM));
        // Remembered login runs only when the password cookie is non-empty and either no
        // device-token cookie exists or the session holds a non-empty device code.
        if(password != null && !password.isEmpty()  
            && (deviceToken == null || (deviceEncode != null && !deviceEncode.isEmpty()))) {  //当不存在deviceToken或（存在deviceToken，并且存在deviceEncode时)，才记住密码登录
            //尝试通过原有的用户名和密码登录。如果已经超过了上次设置的“记住密码”期限，则不再予以登录
            
            TokenResult tokenResult = null;
            if(username != null && !username.isEmpty()) {
                // Password login happens only while the term has not passed. For example, term
                // 1000 with now 999 logs in, while now 1001 skips it and falls through to
                // anonymous login.
                if(autoLoginTerm > 0 && autoLoginTerm >= now) {
                    tokenResult = lr.userLogin(clientToken, username, password, 
                            language, clientOS, clientIp, 32, 
                            -1L, deviceToken, deviceEncode);
                }
            } else {
                // With a password cookie but no username, SSO login is tried instead, passing the
                // application's root URL.
                tokenResult = lr.ssoLogin(clientToken, username, 
                        language, clientOS, clientIp, 32, 
                        deviceToken, deviceEncode, HttpUtility.GetRootURL(request));
            }
            if(tokenResult != null) {
                if(tokenResult.getCode() == 0) {
                    token = tokenResult;
                    
                    // The term cookie is rewritten from the result's auto-login time, which moves
                    // the expiry of the next remembered login.
                    HttpUtility.CreateCookieWithEncode(response, milalin, KEY_TERM, String.valueOf(tokenResult.getAutoLoginTime()));
                    
                    HttpUtility.SetSessionAttribute(request, SESSION_TOKEN_RESULT, tokenResult);
                }
            }
        }
        
        if(token == null) {
            // The login cookies are rewritten with null values before falling back to anonymous
            // login.
            HttpUtility.CreateCookie(response, KEY_LOGIN, null);
            HttpUtility.CreateCookie(response, KEY_PASSWORD, null);
            HttpUtility.CreateCookie(response, KEY_TERM, null);
            
            TokenResult tokenResult = lr.anonymousLogin(clientToken, language, clientOS, clientIp, 
                    deviceToken, null);
            if(tokenResult != null) {
                if(tokenResult.getCode() == 0) {
                    token = tokenResult;
                    
                    HttpUtility.SetSessionAttribute(request, SESSION_TOKEN_RESULT, tokenResult);
                } else {
                    if(listener != null) {
                        // On failure, the error JSON goes to the listener, and doAction writes it
                        // when getParameters returns null.
                        JSONObject json = tokenResult.toJSON();  //将错误信息返回到Client界面中
                        if(json != null) {
                            listener.appendln(json.toString());
                        }
                    }
                }
            }
        }
        return token;
    }
    
    /**
     * Returns null when no token can be resolved. Multipart requests, detected by
     * commons-fileupload, get MultipartParameters; all others get plain Parameters.
     */
    protected Parameters getParameters(HttpServletRequest request, HttpServletResponse response) {
        Parameters parameters = null;
        
        Token token = getToken(request, response);
        if(token != null) {
            String tokenCode = token.getTokenCode();
            String addr = HttpUtility.GetGuestIp(request);
            
            //获取请求中的参数
            boolean isMultipart = ServletFileUpload.isMultipartContent(request);
            if(isMultipart) {
                parameters = new MultipartParameters(tokenCode, addr, request); 
            } else {
                parameters = new Parameters(tokenCode, addr, request);
            }
        }
        
        return parameters;
    }
    
    protected MilaLin getMilaLin() {
        // Cached after the first lookup; it stays null until the HostManager holds a MilaLin.
        if(this.milalin == null)  {
            HostManager hostManager = getHostManager();
            if(hostManager != null) {
                this.milalin = hostManager.getMilaLin();
            }
        }
        return this.milalin;
    }
    
    /**
     * Double-checked lazy setup. The full bootstrap runs only when the HostManager singleton has
     * no MilaLin yet, so the first servlet to arrive initializes the system for all of them.
     * MilaLin is initialized before the HostManager receives it, and the ServiceManager is set up
     * last with MilaLin's log as its message sink.
     */
    protected HostManager getHostManager()  {
        if(this.hostManager == null) {
            HostManager hostManager = HostManager.getInstance();
            synchronized(hostManager)  {
                MilaLin milalin = hostManager.getMilaLin();
                if(milalin == null)  {
                    milalin = MilaLin.getInstance();
                    
                    String sep = System.getProperty("file.separator");  //若在Window下该值为"\"，但String sep="\"会报错，需要String sep="\\"

                    String urlRoot = null;
                    // The request field is null if this runs before any doGet or doPost; the root
                    // then defaults to "/".
                    if(request != null) {
                        urlRoot = request.getContextPath();
                    } else {
                        urlRoot = "/";  //无request时将Servlet的WEB路径设置为默认根目录
                    }
                    
                    System.out.println("SYS:UrlRoot=" + urlRoot);
                    
                    String httpRoot1, servletRoot1;
                    // Example: context path "/app" gives httpRoot "/app" and servletRoot
                    // "/app/http", while "/" gives "/http".
                    if(urlRoot.endsWith("/")) {
                        httpRoot1 = urlRoot;
                        servletRoot1 = urlRoot + "http";
                    } else {
                        httpRoot1 = urlRoot;
                        servletRoot1 = urlRoot + "/http";
                    }
                    System.out.println("SYS: HttpRoot1=" + httpRoot1);
                    
                    String m_pathRoot = getServletConfig().getServletContext().getRealPath("/");
                    System.out.println("SYS:PathRoot=" + m_pathRoot);
                    // Strips one trailing separator; for example, "/srv/web/" becomes "/srv/web",
                    // and the config path becomes "/srv/web/config/milalin.xml" on a system whose
                    // separator is "/".
                    if(m_pathRoot.endsWith(sep)) {
                        m_pathRoot = m_pathRoot.substring(0, m_pathRoot.length() - 1);
                    }
                    
                    String m_config = m_pathRoot + sep + "config" + sep + "milalin.xml";
                    System.out.println("SYS:config xml=" + m_config);
                    
                    milalin.initial(m_config, m_pathRoot, servletRoot1, httpRoot1);  //传入的参数用于定义资源访问路径
                    
                    hostManager.setMilaLin(milalin);
                    hostManager.initial();
                    
                    ServiceManager serviceManager = ServiceManager.getInstance();
                    serviceManager.setMilaLin(milalin);
                    serviceManager.setBackgroundMessage(milalin.getLog());
                    serviceManager.initial();
                }
                this.hostManager = hostManager;
            }
        }
        return this.hostManager;
    }
    
    /**
     * 获取多对象语言文本
     */
    public String getLocaleObjectString(String objectName, String key) {
        // A null or empty object name or key returns the key unchanged, and so does a missing
        // MilaLin or LocaleManager.
        if(objectName == null || objectName.isEmpty()) {
            return key;
        }
        if(key == null || key.isEmpty()) {
            return key;
        }
        
        MilaLin milalin = getMilaLin();
        if(milalin != null) {
            LocaleManager localeManager = milalin.getLocaleManager();
            if(localeManager != null) {
                return localeManager.getObjectString(objectName, key);
            }
        }
        return key;
    }
    
    /**
     * 根据ID获取语言文本
     */
    public String getLocaleString(String key) {
        // Falls back to the key itself, so callers always receive displayable text, even before
        // bootstrap.
        if(key == null || key.isEmpty()) {
            return key;
        }
        
        MilaLin milalin = getMilaLin();
        if(milalin != null) {
            LocaleManager localeManager = milalin.getLocaleManager();
            if(localeManager != null) {
                return localeManager.getString(key);
            }
        }
        return key;
    }
    
    
    /**
     * 将原有URL中的参数重新编码
     */
    public String encodeUrlParameters(String url, Parameters parameters) {
        // A URL without '?' or ending with '?' is returned unchanged. Otherwise each value is
        // re-encoded by parameters.encode, and pairs with a null key or value are dropped. For
        // example, "a.jsp?x=1&y=2" keeps both pairs, in the iteration order of the parsed
        // StringHash.
        if(url == null || parameters == null) {
            return url;
        }
        
        int loc = url.indexOf("?");
        if(loc < 0 || loc == (url.length() - 1)) {
            return url;
        }
        
        StringBuilder sb = new StringBuilder(url.substring(0, loc + 1));
        
        StringHash info = DataUtility.StringToInfo(url.substring(loc + 1), "&");
        // If parsing yields null, the result is the prefix up to and including '?'.
        if(info != null) {
            boolean delim = false;
            Iterator<Map.Entry<String, String>> iterator = info.entrySet().iterator();
            while(iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                String key = entry.getKey();
                String value = entry.getValue();
                if(key != null && value != null) {
                    if(delim) {
                        sb.append("&");
                    } else {
                        delim = true;
                    }
                    sb.append(key).append("=").append(parameters.encode(value));
                }
            }
        }
        return sb.toString();
    }
    
    /**
     * Resolving the token may itself log in through GetToken; if no token is found, the host is
     * requested with a null token code.
     */
    protected Host getHost(HttpServletRequest request, HttpServletResponse response) {
        if(request == null) {
            return null;
        }
        
        HostManager hostManager = getHostManager();
        if(hostManager == null) {
            return null;
        }
        
        String tokenCode = null;
        Token token = getToken(request, response);
        if(token != null) {
            tokenCode = token.getTokenCode();
        }
        
        String clientIp = HttpUtility.GetGuestIp(request);
        
        long ip = DataUtility.IpToLong(clientIp);
        
        return hostManager.getHost(
                tokenCode, 
                ip, 
                getListener());
    }

    protected MessageListener getListener() {
        // Lazily created and then reused for the lifetime of this servlet instance.
        if(this.listener == null) {
            this.listener = new Listener();
        }
        return this.listener;
    }
    
}
