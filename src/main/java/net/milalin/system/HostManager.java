package net.milalin.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.swing.Timer;

import net.milalin.application.ApplicationDevice;
import net.milalin.database.Condition;
import net.milalin.database.SQLExecuter;
import net.milalin.database.Table;
import net.milalin.object.TObject;
import net.milalin.object.TObjectManager;
import net.milalin.service.ServerHost;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/**
 * 系统主机管理器
 *
 */
public class HostManager implements ActionListener {

	// 默认间隔时间（毫秒）
	private static final long DELAY = 60000;
	
	// 最大等待次数
	private static final int MAX_WHILE = 10;

	// 登录模式-同一时间只允许一个用户登录：单点登录
	private static final int LOGINTYPE_SINGLE = 0x01;
	
	// 登录模式-同一时间允许在多台设备登录
	private static final int LOGINTYPE_MULTI = 0x10;
				
	// 登录模式-在同一个IP地址下，同一时间允许在多台设备登录
	private static final int LOGINTYPE_SAMEIP = 0x11;

	// 系统主机管理器
	private static volatile HostManager hostManager = null;

	// 登陆主机HASH表
	// key -> tokenCode; value -> Host;
	private Hashtable<String, Host> tokenHostHash;

	// 登陆主机是否被锁
	private volatile boolean tokenLock;
	
	// 访问令牌HASH表
	// key -> tokenCode; value -> userId;
	private StringHash tokenUserHash;
	
	// 授权登录令牌HASH表
	// key -> authority tokenCode; value -> tokenCode;
	private Hashtable<String, String> authorityTokenHash = new Hashtable<String, String>();
	
	// 匿名主机HASH表
	// key -> tokenCode; value -> Host;
	private Hashtable<String, Host> anonymousHostHash;
	
	// 匿名主机是否被锁
	private boolean anonymousLock;

	// 系统基本信息
	private MilaLin milalin;

	// SQL执行器
	private SQLExecuter sqlExecuter;

	// TObject管理器
	private TObjectManager tobjectManager;

	// 地区语言管理器
	private LocaleManager localeManager;

	// 清理主机计时器
	private Timer cleanTimer;
	
	// 清理时间
	private long latestCleanTime;
	
	// 最大空闲时间
	private long maxIdleTime;
	
	// 最大登录人数
	private int maxLoginCounts;
	
	// 登录模式
	private int loginType;
	
	/**
	 * 私有构造体，系统主机管理器（单一实例模式）
	 */
	private HostManager() {
        
		// 重置
		reset();
	}

	/**
	 * 初使化系统主机管理器
	 */
	public void initial() {

		// 获取TObject
		TObject tobject = getTObject("User");
		if(tobject != null) {

			// 获取表格
			Table[] tables = tobject.getTables();
						
			// 获取SQL执行器
			SQLExecuter sqlExecuter = getSQLExecuter();
			// Every database write here and below needs the User object's first table and an
			// executer. If either is missing, the in-memory state changes and the database is left
			// as it was.
			if(tables != null && tables.length > 0 && tables[0] != null && sqlExecuter != null) {
				
				// 定义信息
				StringHash info = new StringHash();

				// 用户下线
				info.put("user_online", 0);
									
				// 定义条件
				Condition condition = new Condition();
				// The in-memory tables start empty, so no user can be logged in at start-up. Every
				// row still flagged online is reset to 0.
				condition.add("user_online", 0L, 10);
				
				// 修改用户
				sqlExecuter.set(tables[0], info, condition);
			}
		}
	}
	
	/**
	 * 用户登录
	 * 
	 * @param systemHost 检测主机
	 * @param client 所使用的终端
	 * @param user 要登录的用户
	 * @param language 所使用的语言
	 * @param clientOS 所使用的操作系统
	 * @param clientIp 所使用的客户端IP
	 * @param online 在线类型
	 * @param device 所使用的系统设备
	 * @param listener 消息监听器
	 * 
	 * @return 登录主机，若登录失败则返回空值
	 */
	public synchronized Host userLogin(Host systemHost, Client client, User user, String language, String clientOS, long clientIp, int online, ApplicationDevice device, MessageListener listener) {
	
		if(systemHost == null) {
			return null;
		}
		
		// userLogin accepts system, auth and bind clients. authorityLogin accepts auth, bind and
		// login clients instead.
		if(client == null || !client.isNormalClient() || (!client.isSystemCategory() && !client.isAuthCategory() && !client.isBindCategory())) {
			if(listener != null) {
				listener.appendln(getLocaleString("message.error.systemClientIsInvalid"));
			}
			return null;
		}
		
		if(user == null || user.isStopUser(systemHost)) {
			if(listener != null) {
				listener.appendln(getLocaleString("message.error.login"));
			}
			return null;
		}
		
		// 登录主机
		Host myHost = null;
		
		// 系统数据库已经初使化
		if(systemHost.isDBInitialled()) {
			
			// 重新登录
			myHost = login(systemHost, client, user, null, language, clientOS, clientIp, online, device, listener);
			if(myHost != null && device != null) {
				
				// 首次使用的该设备
				if(device.getOwnerId() == 0) {

					// 获取系统设备对象
					TObject deviceObject = myHost.getObject("ApplicationDevice");
					if(deviceObject != null) {
						
						// 定义信息
						StringHash deviceInfo = new StringHash();
						deviceInfo.put("application_device_owner", user.getId());
						
						// 修改系统设备
						boolean flag = myHost.setInfo(deviceObject, device.getId(), deviceInfo, true);
						if(flag) {
							
							// 设置该设备的所有者
							device.setOwnerId(user.getId());
							
							// 获取证书
							Credentials credentials = myHost.getCredentials();
							if(credentials != null && credentials instanceof AuthCredentials) {
								((AuthCredentials)credentials).setApplicationDevice(device);
							}
						}
					}
				}
			}
		}else {
			// 获取固定令牌
			Token defaultToken = getDefaultToken();
			
			// 获取系统证书
			Credentials credentials = systemHost.getCredentials();
			
			// 如果固定令牌和系统证书都已定义
			if(defaultToken != null && credentials != null) {
				
				// 将系统主机添加到系统主机HASH表
				getTokenHostHash().put(defaultToken.getTokenCode(), systemHost);
				// Before the database is initialised, the system host itself is registered under
				// the fixed token, with the credentials' user id as a string, so later lookups by
				// that token find it.
				getTokenUserHash().put(defaultToken.getTokenCode(), credentials.getUserId() + "");
				
				// 设置登录主机
				myHost = systemHost;
			}else {
				
				// 若指定监听器，则加以说明
				if(listener != null) {
					listener.appendln(getLocaleString("message.error.invalidToken"));
				}
			}
		}
		
		return myHost;
	}
	
	/**
	 * 标准登录
	 * 
	 * @param systemHost 检测主机
	 * @param client 所使用的终端
	 * @param authority 授权
	 * @param language 所使用的语言
	 * @param clientOS 所使用的操作系统
	 * @param clientIp 所使用的客户端IP
	 * @param listener 消息监听器
	 * 
	 * @return 登录主机，若登录失败则返回空值
	 */
	public synchronized Host authorityLogin(Host systemHost, Client client, Authority authority, String language, String clientOS, long clientIp, MessageListener listener) {
        
		if(systemHost == null) {
			return null;
		}

		if(client == null || !client.isNormalClient() || (!client.isAuthCategory() && !client.isBindCategory() && !client.isLoginCategory())) {
			if(listener != null) {
				listener.appendln(getLocaleString("message.error.systemClientIsInvalid"));
			}
			return null;
		}
		
		// 获取用户
		User user = authority.getUser(systemHost);
		if(user == null || !user.isNormalUser(systemHost)) {
			if(listener != null) {
				listener.appendln(getLocaleString("message.error.login"));
			}
			return null;
		}
			
		// 登录主机
		Host myHost = null;
		
		// 系统数据库已经初使化
		if(systemHost.isDBInitialled()) {
			
			// 重新登录
			myHost = login(systemHost, client, user, authority, language, clientOS, clientIp, 32, null, listener);
		}else {
			// 若指定监听器，则加以说明
			if(listener != null) {
				listener.appendln(getLocaleString("message.error.invalidToken"));
			}
			return null;
		}
		
		return myHost;
	}
	
	/**
	 * 重新登录
	 * 
	 * @param systemHost 检测主机
	 * @param client 所使用的终端
	 * @param user 要登录的用户
	 * @param authority 授权
	 * @param language 所使用的语言
	 * @param clientOS 所使用的操作系统
	 * @param clientIp 所使用的客户端IP
	 * @param online 在线类型
	 * @param device 所使用的系统设备
	 * @param listener 消息监听器
	 * 
	 * @return 登录主机，若登录失败则返回空值
	 */
	private Host login(Host systemHost, Client client, User user, Authority authority, String language, String clientOS, long clientIp, int online, ApplicationDevice device, MessageListener listener) {
        
		// 登录主机
		Host myHost = null;

		// 开始锁定
		if(!isTokenLocking()) {

			// The flag is cleared on both exits below: the early return when no token is found,
			// and the normal end. Any new return path added in this block must also reset
			// tokenLock, or every later login, logout and clean waits 10 seconds and then gives
			// up.
			tokenLock = true;
			
			// 若记录未达到最大数目
			if(getTokenHostHash().size() < getMaxLoginCounts()) {
				
				// 获取唯一令牌
				Token token = null;
				
				// 获取唯一令牌
				int error = 0;
				while(error++ < HostManager.MAX_WHILE) {
					token = HostManager.GetUniqueToken(systemHost);
					if(token != null && !isLogin(token.getTokenCode(), clientIp, listener)) {			
						break;
					}
					token = null;
				}
				
				// 如果未获取到唯一令牌
				if(token == null) {
					
					// 若指定监听器，则加以说明
					if(listener != null) {
						listener.appendln(getLocaleString("message.error.notAssignedToken"));
					}
					
					// 取消锁定
					tokenLock = false;
					
					return null;
				}
				
				// 检测清理计时器
				checkCleanTimer();
				
				// 尝试取消相同用户在不同的地方登录
				removeLogined(user, clientIp, listener);

				// 实例化登录主机
				Host host = null;
				// Normal users get a WebServiceHost; any other user gets a plain Host.
				if(user.isNormalUser(systemHost)) {
					
					// 实例化网络服务主机
					host = new WebServiceHost();
				}else {
					host = new Host();
				}
				
				// 如果指定了语言
				if(language != null && language.length() > 0) {
					host.setLocaleManager(language, listener);
				}
				
				// 获取当前时间
				long now = currentTimeMillis();

				// 定义证书
				Credentials credentials = null;
				if(isAuthSystem()) {
					
					// 实例化证书
					credentials = new AuthCredentials(token.getTokenCode());
					
					// 设置系统设备
					((AuthCredentials)credentials).setApplicationDevice(device);
				}else {
					
					// 实例化证书
					credentials = new TakallCredentials(token.getTokenCode());
					
					// 若系统设备指定
					if(device != null) {
						
						// 设置系统设备信息
						((TakallCredentials)credentials).setApplicationDeviceName(device.getName());
						((TakallCredentials)credentials).setApplicationDeviceToken(device.getToken());
					}
				}
				
				// 设置访问令牌、最大空闲时间
				credentials.setAccessToken(token);
				credentials.setMaxIdleTime(getMaxIdleTime());
				
				// 设置登录日志相关
				credentials.setLoginIp(clientIp);
				credentials.setLoginClient(client.getName());
				credentials.setLoginOS(clientOS);
				credentials.setLoginTime(now);
				
				// 设置登录用户、终端
				credentials.setClient(client);
				credentials.setUser(user);
				
				// 设置访问时间
				credentials.setAccessTime(now);
				
				// 获取授权范围
				String operates = null;
				// Auth clients use their own operate list. Login clients use the authority's token
				// secret under the auth system, and their own operate list otherwise. Any other
				// category leaves operates null.
				if(client != null) {
					
					// 如果是权限生成客户端
					if(client.isAuthCategory()) {
						operates = client.getOperate();
					}else if(client.isLoginCategory()) {
						
						// 获取TekInfo
						MilaLin milalin = getMilaLin();
						if(milalin != null) {
							
							// 若使用权限系统
							if(milalin.isAuthSystem()) {
								if(authority != null) {

									// 设置权限密钥
									operates = authority.getTokenSecret();
								}
							}else {
								
								// 设置终端授权范围
								operates = client.getOperate();
							}
						}
					}
				}

				// 设置授权范围
				credentials.setAuthorityOperates(DataUtility.StringToArray(operates, ";"));
				
				// 添加证书到登录主机
				host.setCredentials(credentials);
				
				// 登录
				boolean flag = host.login();
				if(flag) {
					
					// 主机登录成功
					myHost = host;
					
					// 将用户添加到指定的HASH表
					getTokenUserHash().put(token.getTokenCode(), user.getId());
					
					// 将主机添加到指定的HASH表
					getTokenHostHash().put(token.getTokenCode(), host);
					
					// 授权登录时记住其令牌，授权注销以授权令牌找到该主机
					if(authority != null && authority.getTokenCode() != null) {
						authorityTokenHash.put(authority.getTokenCode(), token.getTokenCode());
					}

					// 获取TObject
					TObject tobject = getTObject("User");
					if(tobject != null) {

						// 获取表格
						Table[] tables = tobject.getTables();
						
						// 如果表格已完整，提交修改
						SQLExecuter sqlExecuter = getSQLExecuter();
						if(tables != null && tables.length > 0 && tables[0] != null && sqlExecuter != null) {
											
							// 定义信息
							StringHash info = new StringHash();

							// 用户是否在线
							if(online != 32 && online != 18 && online != 17 && online != 16) {
								online = 32;
							}
							info.put("user_online", online);
							
							// 定义变量
							long latestIp = 0L;
							long latestTime = 0L;
							
							// 获取最新登录记录
							StringHash recordInfo = getLatestRecord(user.getId());
							if(recordInfo != null) {
								latestIp = DataUtility.StringToLong(recordInfo.get("record_ip"));
								latestTime = DataUtility.StringToLong(recordInfo.get("record_time"));
							}

							// 最近登录IP和时间
							info.put("user_latestIp", latestIp);
							info.put("user_latestTime", latestTime);
								
							// 定义修改结果
							boolean set = sqlExecuter.set(tables[0], info, tobject.getIdentity(), user.getId());
							if(set) {
								user.setOnline(online);
								user.setLatestIp(latestIp);
								user.setLatestTime(latestTime);
							}
						}
					}
				}
			}else {
				
				// 若指定监听器，则加以说明
				if(listener != null) {
					listener.appendln(getLocaleString("message.error.maxLoginCounts"));
				}
			}

			// 取消锁定
			tokenLock = false;
		}
		
		return myHost;
	}

	/**
	 * 移除已经登陆的账号
	 * 
	 * @param user 用户
	 * @param clientIp 客户端IP
	 * @param listener 消息监听器
	 */
	private void removeLogined(User user, long clientIp, MessageListener listener) {
		
		// 获取同一个用户的所有令牌
		String userid = user.getId() + "";
		ArrayList<String> tokens = getUserTokens(userid);
		
		// 如果已经存在令牌
		if(tokens.size() > 0) {

			// 获取登录模式
			int loginType = getLoginType();
			// In single mode every earlier session of this user is closed. The message is only
			// sent when the old session came from a different IP.
			if(loginType == LOGINTYPE_SINGLE) {
				
				// 循环移除所有令牌
				for(String code : tokens) {
					
					// 从用户表中移除该令牌
					getTokenUserHash().remove(code);
					
					// 获取主机
					Host host = getTokenHostHash().remove(code);
					if(host != null) {
						
						// 获取证书
						Credentials cred = host.getCredentials();
						// The IP is read from the credentials before the host is closed, so the
						// message can name the other session's client and IP.
						if(cred != null) {
							
							// 获取IP
							long ip = cred.getLoginIp();
							
							// 若给出监听器，且不相同
							if(ip != clientIp && listener != null) {
								
								// 给出提示
								listener.append(getLocaleString("message.error.loginInOtherMachine"));
								listener.append("[").append(cred.getLoginClient()).append(ip + "").append("]");
								listener.append("\r\n");
							}
						}
						
						// 关闭主机
						host.close();
					}
				}
			}else if(loginType == LOGINTYPE_MULTI) { 
				// In multi mode only sessions from the same client IP are replaced. Sessions of
				// the same user from other IPs stay open.
				for(String code : tokens) {
					
					// 获取主机
					Host host = getTokenHostHash().get(code);
					if(host == null) {
						continue;
					}
					
					// 获取证书
					Credentials cred = host.getCredentials();
					if(cred == null) {
						continue;
					}
					
					// 获取IP
					long ip = cred.getLoginIp();

					// 若IP地址相同
					if(ip == clientIp) {
					
						// 从用户表中移除该令牌
						getTokenUserHash().remove(code);
						
						// 移除主机
						getTokenHostHash().remove(code);
						
						// 关闭主机
						host.close();
						
						// 若给出监听器
						if(listener != null) {
							
							// 给出提示
							listener.append(getLocaleString("message.error.loginInOtherMachine"));
							listener.append("[").append(cred.getLoginClient()).append(ip + "").append("]");
							listener.append("\r\n");
						}
					}
				}
			}
		}
	}

	/**
	 * 获取最新登录记录
	 * 
	 * @param userId 用户ID
	 * 
	 * @return 登录记录信息
	 */
	private StringHash getLatestRecord(long userId) {
		
		// 定义结果
		StringHash info = null;
		
		// 获取TObject
		TObject tobject = getTObject("ObjectRecord");
		if(tobject != null) {

			// 获取表格
			Table[] tables = tobject.getTables();
						
			// 获取SQL执行器
			SQLExecuter sqlExecuter = getSQLExecuter();
			if(tables != null && tables.length > 0 && tables[0] != null && sqlExecuter != null) {			
				
				// 定义条件
				Condition condition = new Condition();
				condition.add("record_object", "User");
				condition.add("record_objectid", userId);
				condition.add("record_command", "login");
				condition.setCount(1);
				// Sorted by record_time descending with a count of 1, so this returns the newest
				// login record of the user. Without one, the latest IP and time are written as 0.
				condition.setOrder("record_time");
				condition.setDesc(true);
				
				// 获取结果
				Object[] obs = sqlExecuter.get(tables[0], condition);
				if(obs != null && obs.length > 0) {
					
					// 循环所有结果，取第一个非空值
					for(int i = 0; i < obs.length; i++) {
						if(obs[i] != null) {
							info = (StringHash)obs[i];
							break;
						}
					}
				}
			}
		}
		
		return info;
	}
	
	/**
	 * 注销
	 * 
	 * @param accessToken 访问令牌
	 * @param clientOS 客户端操作系统
	 * @param clientIp 客户端IP
	 * @param listener 消息监听器
	 * 		
	 * @return 是否注销成功
	 */
	public boolean logout(String accessToken, String clientOS, long clientIp, MessageListener listener) {
		return logout(accessToken, clientOS, clientIp, false, listener);
	}

	/**
	 * 取出授权登录的访问令牌
	 * 
	 * @param authorityToken 授权令牌
	 * 
	 * @return 该授权登录时分配的访问令牌，若无则返回授权令牌
	 */
	public String removeAuthorityLoginToken(String authorityToken) {
		String tokenCode = authorityToken != null ? authorityTokenHash.remove(authorityToken) : null;
		return tokenCode != null ? tokenCode : authorityToken;
	}

	/**
	 * 系统注销
	 * 
	 * @param device 系统设备
	 * @param listener 消息监听器
	 */
	public void systemLogout(ApplicationDevice device, MessageListener listener) {
		
		// 判断参数
		if(device == null) {
			return;
		}
		
		// 定义令牌集合
		ArrayList<String> list = new ArrayList<String>();
		
		// 获取在线主机
		Hashtable<String, Host> hash = getTokenHostHash();
		// Matching tokens are collected first and logged out afterwards, because logout removes
		// entries from this table. Removing them during the iteration would break the iterator.
		Iterator<Map.Entry<String, Host>> iterator = hash.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<String, Host> entry = iterator.next();
			Host host = entry.getValue();
			if(host != null) {
				Credentials credentials = host.getCredentials();
				if(credentials != null && credentials instanceof AuthCredentials) {
					
					// 获取系统设备
					ApplicationDevice d = ((AuthCredentials)credentials).getApplicationDevice();
					if(d != null && d.getId() == device.getId()) {
						list.add(entry.getKey());
					}
				}
			}
		}
		
		// 如果集合不为空，则注销
		if(list.size() > 0) {
			for(String accessToken : list) {
				logout(accessToken, null, 0, true, listener);
			}
		}
	}
	
	/**
	 * 注销
	 * 
	 * @param accessToken 访问令牌
	 * @param clientOS 客户端操作系统
	 * @param clientIp 客户端IP
	 * @param system 是否系统请求
	 * @param listener 消息监听器
	 * 		
	 * @return 是否注销成功
	 */
	private synchronized boolean logout(String accessToken, String clientOS, long clientIp, boolean system, MessageListener listener) {
		
		// 是否注销成功
		boolean flag = false;
		
		// 开始锁定
		if(!isTokenLocking()) {

			tokenLock = true;

			// 主机注销
			flag = _logout(accessToken, clientIp, system, listener);
			
			// 取消锁定
			tokenLock = false;
		}
		
		return flag;
	}

	/**
	 * 用户注销
	 * 
	 * @param accessToken 访问令牌
	 * @param clientIp 客户端IP
	 * @param system 是否系统请求
	 * @param listener 消息监听器
	 * 		
	 * @return 是否注销成功
	 */
	private boolean _logout(String accessToken, long clientIp, boolean system, MessageListener listener) {
		
		// 判定令牌密钥
		if(accessToken == null || accessToken.length() <= 0) {
			return false;
		}
		
		// 检测清理计时器
		checkCleanTimer();
		
		// 定义登录IP和登录时间
		long loginIp = 0;
		long loginTime = 0;
		
		// 获取主机HASH表
		Hashtable<String, Host> hosts = getTokenHostHash();
		// The host is removed and closed before the user entry is handled, so a token with no user
		// entry still has its host closed.
		if(hosts != null) {
			
			// 从集合中移除主机
			Host host = getTokenHostHash().remove(accessToken);
			if(host != null) {
				
				// 关闭主机
				host.close();
			}
		}
		
		// 记录登出
		StringHash users = getTokenUserHash();
		if(users != null) {
			
			// 获取用户ID
			String userId = users.get(accessToken);
			// If the token has no user entry, only the host is closed and the database is not
			// touched. true is still returned.
			if(userId != null && !userId.isEmpty()) {
				
				// 获取同一个用户的所有令牌
				ArrayList<String> tokens = getUserTokens(userId);
				
				// 获取TObject
				TObject tobject = getTObject("User");
				if(tobject != null) {
	
					// 获取表格
					Table[] tables = tobject.getTables();
					
					// 如果表格已完整，提交修改
					SQLExecuter sqlExecuter = getSQLExecuter();
					if(tables != null && tables.length > 0 && tables[0] != null && sqlExecuter != null) {
										
						// 定义信息
						StringHash userInfo = new StringHash();

						// 若存在最近登陆时间
						if(loginTime != 0) {						
							userInfo.put("user_latestTime", loginTime);
						}
						
						// 若存在最近登陆IP
						if(loginIp != 0) {
							userInfo.put("user_latestIp", loginIp);
						}
						
						// 若不存在其他登录情况
						if(tokens.size() <= 1) {
							
							// 将用户设置为下线
							userInfo.put("user_online", 0);
						}

						// 提交修改
						sqlExecuter.set(tables[0], userInfo, tobject.getIdentity(), DataUtility.StringToLong(userId));
					}
				}
			}
			
			// 从登录HASH表中移除用户
			users.remove(accessToken);
		}
		
		return true;
	}
	
	/**
	 * 更新用户
	 * 
	 * @param userId 用户ID
	 * @param clientOS 客户端操作系统
	 * @param listener 消息监听器
	 */
	public void updateUser(long userId, String clientOS, MessageListener listener) {
		
		// 判断用户ID
		if(userId <= 0) {
			return;
		}
		
		// 获取同一个用户的所有令牌
		ArrayList<String> tokens = getUserTokens(userId + "");
		if(tokens.size() <= 0) {
			return;
		}
		
		// 获取SQL执行器
		SQLExecuter sqlExecuter = getSQLExecuter();
		if(sqlExecuter == null) {
			return;
		}

		// 获取用户对象
		TObject userObject = getTObject("User");
		if(userObject == null) {
			return;
		}
		
		// 获取用户表格数组
		Table[] userTables = userObject.getTables();
		if(userTables != null && userTables.length > 0 && userTables[0] != null) {
			
			// 获取用户信息
			StringHash userInfo = sqlExecuter.get(userTables[0], userObject.getIdentity(), userId + "");
			// The user row is read once, and a User is built per host from it. A stopped user is
			// logged out through the locking logout. The token list is a copy, so those removals
			// do not disturb this loop.
			if(userInfo != null) {
				
				// 循环所有令牌
				for(String code : tokens) {
					
					// 获取主机
					Host host = getTokenHostHash().get(code);
					if(host == null) {
						continue;
					}
					
					// 获取用户
					User user = User.GetUser(host, userInfo);
					if(user == null) {
						continue;
					}
					
					// 获取主机证书
					Credentials credentials = host.getCredentials();
					if(credentials != null) {
						
						// 是否终止用户
						if(!user.isStopUser(host)) {
							
							// 更新用户
							credentials.setUser(user);
							
							// 更新主机证书
							host.setCredentials(credentials);
						}else {
							
							// 用户注销
							logout(code, clientOS, credentials.getLoginIp(), listener);
						}
					}
				}
			}
		}
	}
	
	/**
	 * 根据访问令牌代码获取指定登陆主机
	 * 
	 * @param accessToken 访问令牌代码
	 * @param clientIp 客户端IP
	 * @param listener 消息监听器
	 * 
	 * @return 指定登陆主机
	 */
	public Host getLoginHost(String accessToken, long clientIp, MessageListener listener) {
		
		// 判断访问令牌代码
		if(accessToken == null || accessToken.length() <= 0) {
				
			// 若指定监听器，则加以说明
			if(listener != null) {
				listener.appendln(getLocaleObjectString("Authority", "message.error.invalidToken"));
			}
			
			return null;
		}
		
		// 获取登陆主机
		Host host = getTokenHostHash().get(accessToken);
		if(host != null) {
			
			// 设置客户端IP
			host.setClientIp(clientIp);
			
			// 若不存活或不存在于访问令牌-用户HASH表，则清除
			if(!host.isAlive() || !getTokenUserHash().containsKey(accessToken)) {
				
				// 关闭主机
				host.close();

				// 清空主机
				host = null;
				
				// 若没有被锁定
				if(!tokenLock) {
					
					// 将主机从登录HASH表中移除
					getTokenHostHash().remove(accessToken);
					
					// 从登录用户表中移除
					getTokenUserHash().remove(accessToken);
				}

				// 若指定监听器，则加以说明
				if(listener != null) {
					StringBuilder error = new StringBuilder();
					error.append(getLocaleString("message.error.tokenExpire"));
					error.append(": ").append(accessToken);
					listener.appendln(error.toString());
				}
			}
		}
		
		return host;
	}

	/**
	 * 判断是否登陆
	 * 
	 * @param accessToken 访问令牌代码
	 * @param clientIp 客户机IP
	 * @param listener 消息监听器
	 * 
	 * @return 是否登陆
	 */
	public boolean isLogin(String accessToken, long clientIp, MessageListener listener) {
		
		// 判定访问令牌是否为空
		if(accessToken == null || accessToken.isEmpty()) {
			return false;
		}
		
		// 定义结果
		boolean flag = false;
		
		// 判断系统主机HASH表中是否已经存在
		Host host = getTokenHostHash().get(accessToken);
		// A token only counts as logged in when it has a host, a user entry and live credentials.
		// Token generation relies on this to reject codes still in use.
		if(host != null && getTokenUserHash().containsKey(accessToken)) {
			
			// 获取主机证书
			Credentials credentials = host.getCredentials();
			if(credentials != null && credentials.isAlive()) {
				flag = true;
			}
		}
		
		return flag;
	}
		
	/**
	 * 获取匿名主机
	 * 
	 * @param tokenCode 访问令牌密钥
	 * @param clientIp 客户端IP
	 * @param listener 消息监听器
	 * 
	 * @return 匿名主机
	 */
	public Host getAnonymousHost(String tokenCode, long clientIp, MessageListener listener) {
		
		// 判断访问令牌代码
		if(tokenCode == null || tokenCode.length() <= 0) {
			return null;
		}
		
		// 获取登陆主机
		Host host = getAnonymousHostHash().get(tokenCode);
		if(host != null) {
			
			// 若不存活，则清除
			if(!host.isAlive()) {
				
				// 关闭主机
				host.close();
				
				// 清空主机
				host = null;
				
				// 若没有被锁定
				if(!anonymousLock) {
					
					// 将主机从登录HASH表中移除
					getAnonymousHostHash().remove(tokenCode);
				}

				// 若指定监听器，则加以说明
				if(listener != null) {
					StringBuilder error = new StringBuilder();
					error.append(getLocaleString("message.error.tokenExpire"));
					error.append(": ").append(tokenCode);
					listener.appendln(error.toString());
				}
			}
		}
		
		return host;
	}

	/**
	 * 判断是否匿名登陆
	 * 
	 * @param accessToken 访问令牌代码
	 * @param clientIp 客户机IP
	 * @param listener 消息监听器
	 * 
	 * @return 是否登陆
	 */
	public boolean isAnonymousLogin(String accessToken, long clientIp, MessageListener listener) {
		
		// 判定访问令牌是否为空
		if(accessToken == null || accessToken.length() <= 0) {
			return false;
		}
		
		// 定义结果
		boolean flag = false;
		
		// 判断系统主机HASH表中是否已经存在
		Host host = getAnonymousHostHash().get(accessToken);
		if(host != null) {
			
			// 获取主机证书
			Credentials credentials = host.getCredentials();
			if(credentials != null && credentials.isAlive()) {
				flag = true;
			}
		}
		
		return flag;
	}
	
	/**
	 * 获取主机
	 * 
	 * @param tokenCode 令牌密钥
	 * @param clientIp 客户机IP
	 * @param listener 消息监听器
	 * 
	 * @return 指定主机
	 */
	public Host getHost(String tokenCode, long clientIp, MessageListener listener) {
		
		// 获取登陆主机
		Host host = getLoginHost(tokenCode, clientIp, listener);
	
		// 若不存在登录主机，则尝试匿名主机连接
		if(host == null) {
			host = getAnonymousHost(tokenCode, clientIp, listener);
		}
		
		return host;
	}
	
	/**
	 * 自动登录
	 * 
	 * @param autoLoginTokenCode 自动登录令牌密码
	 * @param listener 消息监听器
	 * 
	 * @return 登录主机，若非法自动令牌对则返回空值
	 */
	public Host getLoginHost(String autoLoginTokenCode, MessageListener listener) {
		
		// 若登陆自动令牌密码为空
		if(autoLoginTokenCode == null || autoLoginTokenCode.isEmpty()) {
			return null;
		}
		
		// 获取系统主机HASH表
		Hashtable<String, Host> hash = getTokenHostHash();
		
		// 获取迭代器
		Iterator<Map.Entry<String, Host>> iterator = hash.entrySet().iterator();
		while(iterator.hasNext()) {
			
			// 获取键值对
			Map.Entry<String, Host> entry = iterator.next();
			
			// 获取主机
			Host host = entry.getValue();
			if(host != null) {
				
				// 获取主机证书
				Credentials credentials = host.getCredentials();
				if(credentials != null) {
					
					// 获取临时令牌
					TemporaryToken temporaryToken = credentials.getAutoLoginToken();
					// The auto-login code is matched by a full scan of the host table, so the cost
					// grows with the number of sessions.
					if(temporaryToken != null && autoLoginTokenCode.equals(temporaryToken.getTokenCode())) {
						return host;
					}
				}
			}
		}
		
		return null;
	}

	/**
	 * 获取登录人数
	 * 
	 * @return 登录人数
	 */
	public int getLoginCount() {
		// Counts token-user entries. This can differ from the host count until clean runs.
		return getTokenUserHash().size();
	}

	/**
	 * 获取匿名登录人数
	 * 
	 * @return 匿名登录人数
	 */
	public int getAnonymousCount() {
		return getAnonymousHostHash().size();
	}
	
	/**
	 * 清理无效主机
	 */
	private void clean() {
		
		// 若TekInfo为空
		if(getMilaLin() == null) {
			// Without MilaLin, cleaning is skipped and latestCleanTime is not moved.
			// checkCleanTimer will then restart the timer on its next call.
			return;
		}
		
		// 设置最新清理时间
		latestCleanTime = currentTimeMillis();
		
		// 开始锁定登陆主机HASH表
		synchronized(this) {
			if(!isTokenLocking()) {

				// The login and anonymous tables are cleaned under separate flags. One can be skipped
				// while the other is still cleaned.
				tokenLock = true;

				// 清理
				cleanTokenHosts();
				
				// 结束锁定登陆主机HASH表
				tokenLock = false;
			}
		}
		
		// 开始锁定匿名主机HASH表
		if(!isAnonymousLocking()) {

			anonymousLock = true;

			// 清理
			cleanAnonymousHosts();
			
			// 结束锁定匿名主机HASH表
			anonymousLock = false;
		}
	}
	
	/**
	 * 清理登陆主机
	 */
	private void cleanTokenHosts() {

		// 定义集合
		ArrayList<String> checked = new ArrayList<String>();
		
		// 扫描登录主机HASH表中的所有主机，将死亡的主机清除
		Iterator<Map.Entry<String, Host>> iterator = getTokenHostHash().entrySet().iterator();
		while(iterator.hasNext()) {
			
			// 获取键值对
			Map.Entry<String, Host> entry = iterator.next();
			String accessToken = entry.getKey();
			Host host = entry.getValue();
			
			// 添加到集合
			checked.add(accessToken);
			
			// 如果主机已死亡
			if(host == null || !host.isAlive()) {
				
				if(host != null) {
					
					// 关闭主机
					host.close();
				}
				
				// 将死亡的主机清除
				iterator.remove();
			}
		}
		
		// 定义移除集合
		ArrayList<String> removeList = new ArrayList<String>();
		
		// 检测登录HASH表
		Enumeration<String> e = getTokenUserHash().keys();
		while(e.hasMoreElements()) {
			String accessToken = e.nextElement();
			
			// 若不存在
			if(!checked.contains(accessToken)) {
				removeList.add(accessToken);
			}
		}
		
		// 如果要移除的集合内容不为空，则移除
		if(removeList.size() > 0) {
			for(String token : removeList) {
				
				// 将无主机的令牌清除
				getTokenUserHash().remove(token);
			}
		}
	}
	
	/**
	 * 清理匿名主机
	 */
	private void cleanAnonymousHosts() {
		
		// 扫描匿名主机HASH表中的所有主机，将死亡的主机清除
		Iterator<Map.Entry<String, Host>> iterator = getAnonymousHostHash().entrySet().iterator();
		while(iterator.hasNext()) {
			
			// 获取键值对
			Map.Entry<String, Host> entry = iterator.next();
			Host host = entry.getValue();
			
			// 如果主机已死亡
			if(host == null || !host.isAlive()) {
				
				if(host != null) {
					
					// 关闭主机
					host.close();
				}
				
				// 将死亡的主机清除
				iterator.remove();
			}
		}
	}
	
	/**
	 * 获取登陆主机HASH表
	 * 
	 * @return 登陆主机HASH表
	 */
	private synchronized Hashtable<String, Host> getTokenHostHash() {
		if(tokenHostHash == null) {
			tokenHostHash = new Hashtable<String, Host>();
		}
		
		return tokenHostHash;
	}
	
	/**
	 * 判断登陆主机HASH表是否被锁定
	 * 
	 * @return 登陆主机HASH表是否被锁定
	 */
	private boolean isTokenLocking() {
		// 若被锁，则等待...
		if(tokenLock) {
			// Waits in one-second steps for at most MAX_WHILE (10) rounds, about 10 seconds, then
			// returns whatever the flag holds. A true result means the caller must skip its work:
			// login returns null, logout returns false, and clean leaves the table alone for this
			// tick. An interrupt is logged and the wait carries on.
			int times = 0;
			while(tokenLock && times < HostManager.MAX_WHILE) {
				
				try {
					Thread.sleep(1000);
				}catch(InterruptedException e) {
					StringBuilder error = new StringBuilder();
					error.append("Sleep exception! - ");
					if(e != null) {
						error.append(e.getMessage());
					}
					 
					appendMessage(4, error.toString(), 1);
				}
				 
				times++;
			}
		}
		
		return tokenLock;
	}
	
	/**
	 * 获取访问令牌-用户HASH表
	 * 
	 * @return 访问令牌-用户HASH表
	 */
	private synchronized StringHash getTokenUserHash() {
		if(tokenUserHash == null) {
			tokenUserHash = new StringHash();
		}
		return tokenUserHash;
	}
	
	/**
	 * 获取指定用户的所有令牌
	 * 
	 * @param userId 用户ID
	 * 
	 * @return 所有令牌
	 */
	private synchronized ArrayList<String> getUserTokens(String userId) {
		
		// 定义集合
		ArrayList<String> token = new ArrayList<String>();
		
		// 获取登录HASH表迭代器
		Iterator<Map.Entry<String, String>> iterator = getTokenUserHash().entrySet().iterator();
		if(iterator != null) {
			
			// 循环所有令牌
			while(iterator.hasNext()) {
				
				// 获取键值对
				Map.Entry<String, String> entry = iterator.next();
				String key = entry.getKey();
				String value = entry.getValue();
				
				// 若同一个用户
				if(value.equals(userId)) {
					token.add(key);
				}
			}
		}
		
		return token;
	}

	/**
	 * 获取匿名主机HASH表
	 * 
	 * @return 匿名主机HASH表
	 */
	private synchronized Hashtable<String, Host> getAnonymousHostHash() {
		if(anonymousHostHash == null) {
			anonymousHostHash = new Hashtable<String, Host>();
		}
		
		return anonymousHostHash;
	}

	/**
	 * 判断匿名主机HASH表是否被锁定
	 * 
	 * @return 匿名主机HASH表是否被锁定
	 */
	private boolean isAnonymousLocking() {
		// 若被锁，则等待...
		if(anonymousLock) {
			int times = 0;
			while(anonymousLock && times < HostManager.MAX_WHILE) {
				
				try {
					Thread.sleep(1000);
				}catch(InterruptedException e) {
					StringBuilder error = new StringBuilder();
					error.append("Sleep exception! - ");
					if(e != null) {
						error.append(e.getMessage());
					}
					
					milalin.appendMessage(4, error.toString(), 1);
				}
				
				times++;
			}
		}
		
		return anonymousLock;
	}

	// 计数器刷新时间
	private static final long UPDATE_TIME = 300 * 1000;
	
	// 上次更新时间
	private long latestTime;
	
	/**
	 * 处理事件消息
	 * 
	 * @param e 活动事件
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		
		// 清理无效主机
		clean();
		 
		// 获取当前时间
		long now = currentTimeMillis();
		long interval = now - latestTime;
		
		// The first tick only records the time. After that, online time is added only when more
		// than UPDATE_TIME has passed. With the 60000 ms timer, the tick at exactly 300000 ms is
		// not greater, so updates come at about every sixth tick, 360000 ms.
		if(latestTime > 0) {
			if(interval > UPDATE_TIME) {

				// 更新在线时间
				updateOnlineTime(interval);
				
				// 重新赋值
				latestTime = now;
			}
		}else {
			latestTime = now;
		}
	}

	/**
	 * 更新在线时间
	 * 
	 * @param interval 间隔时间（毫秒）
	 */
	private void updateOnlineTime(long interval) {
		
		// 获取枚举器
		Enumeration<Host> enums = getTokenHostHash().elements();
		if(enums == null) {
			return;
		}
		
		// 定义用户HASH表
		Hashtable<String, User> userHash = new Hashtable<String, User>();
		
		// 循环所有元素
		while(enums.hasMoreElements()) {

			// 获取主机
			Host host = enums.nextElement();
			if(host == null) {
				continue;
			}
			
			// 获取证书
			Credentials credentials = host.getCredentials();
			if(credentials == null) {
				continue;
			}
			
			// 获取用户ID
			long userId = credentials.getUserId();
			
			// 从用户HASH表获取用户
			User user = userHash.get(userId + "");
			// One user may own several hosts. The first host whose database write succeeds adds
			// the interval and caches the User. Later hosts of that user reuse that object, so the
			// time is counted once per interval. If the write fails, the next host of that user
			// tries again.
			if(user != null) {
				
				// 如果已存在，则重新设置
				credentials.setUser(user);
			}else {
				
				// 获取用户
				user = credentials.getUser();
				if(user != null) {
					
					// 获取TObject
					TObject tobject = getTObject("User");
					if(tobject != null) {

						// 获取表格
						Table[] tables = tobject.getTables();
						
						// 如果表格已完整，提交修改
						SQLExecuter sqlExecuter = getSQLExecuter();
						if(tables != null && tables.length > 0 && tables[0] != null && sqlExecuter != null) {
				
							// 定义信息
							StringHash info = new StringHash();
							
							// 在线时间
							long newOnlineTime = user.getOnlineTime() + interval / (60 * 1000);
							info.put("user_onlineTime", newOnlineTime);
														
							// 定义修改结果
							boolean flag = sqlExecuter.set(tables[0], info, tobject.getIdentity(), userId);
							if(flag) {
								
								// 更新用户
								user.setOnlineTime(newOnlineTime);
								
								// 添加到用户HASH表
								userHash.put(userId + "", user);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 重置
	 */
	public void reset() {
		
		// 提示重置
		appendMessage(2, "reset HostManager...", 1);
		
		// 清空登录HASH表
		getTokenHostHash().clear();
		
		// 检测清理计时器
		checkCleanTimer();
	}
	
	/**
	 * 检测清理计时器
	 */
	private void checkCleanTimer() {
		
		// 若清理计时器正在运行，而且最新清理时间在两个间隔时间以内，则正常
		if(cleanTimer != null && cleanTimer.isRunning() && (latestCleanTime + 2 * HostManager.DELAY > currentTimeMillis())) {
			return;
		}
		
		// 提示重启
		appendMessage(2, "restart HostManager's cleanTimer...!", 1);
		
		// 若清理定时器存在，则停止运行
		if(cleanTimer != null) {
			cleanTimer.stop();
			cleanTimer = null;
		}
		
		// 实例化系统主机管理器计时器，以系统主机管理器为监听器
		cleanTimer = new Timer((int)HostManager.DELAY, this);
		
		// 启动计时器
		cleanTimer.start();
	}

	/**
	 * 设置最大空闲时间
	 */
	public void setMaxIdleTime(long maxIdleTime) {
		this.maxIdleTime = maxIdleTime;
	}
	
	/**
	 * 获取最大空闲时间
	 * 
	 * @return 最大空闲时间
	 */
	public long getMaxIdleTime() {
		if(maxIdleTime <= 0) {
			
			if(getMilaLin() != null) {
			
				// 获取XMLProperties
				MilaLinProperties tp = getMilaLin().getXMLProperties();
												
				int time = DataUtility.StringToInt(tp.get("milalin.system" + "." + "MaxInactiveInterval", "value"));
				if(time <= 0) {
					time = 15;
				}
				
				// The property is in minutes, and 15 is used when it is missing or not positive.
				// 15 × 60 × 1000 gives 900000 ms. The value is cached once positive.
				// setMaxIdleTime(0) makes the next call read the property again. With no MilaLin
				// the result stays 0.
				maxIdleTime = time * 60 * 1000;
			}
		}
		
		return maxIdleTime;
	}
	
	/**
	 * 追加简要信息
	 * 
	 * @param type 信息类型
	 * @param message 信息
	 * @param deep 日志深度
	 */
	public void appendMessage(int type, String message, int deep) {
		
		// 获取TekInfo
		MilaLin milalin = getMilaLin();
		if(milalin != null) {
			milalin.appendMessage(type, message, deep + 1);
		}
	}

	/**
	 * 设置TekInfo
	 * 
	 * @param milalin MilaLin
	 */
	public void setMilaLin(MilaLin milalin) {
		this.milalin = milalin;
	}
	
	/**
	 * 获取系统基本信息
	 * 
	 * @return 系统基本信息
	 */
	public MilaLin getMilaLin() {
		return milalin;
	}

	/**
	 * 判断是否使用权限系统
	 * 
	 * @return true是，否则不使用
	 */
	public boolean isAuthSystem() {
		
		MilaLin milalin = getMilaLin();
		if(milalin != null) {
			return milalin.isAuthSystem();
		}
		
		return false;
	}

	/**
	 * 获取SQL执行器
	 * 
	 * @return SQL执行器
	 */
	public SQLExecuter getSQLExecuter() {
		
		if(sqlExecuter == null) {
			if(getMilaLin() != null) {
				sqlExecuter = new SQLExecuter(getMilaLin().getDatabaseManager(), getMilaLin().getLocaleManager().getCharacterEncoding());
				
				// 获取TekInfo
				MilaLin milalin = getMilaLin();
				if(milalin != null) {
					sqlExecuter.setBackgroundMessage(milalin.getLog());
				}
			}
		}
		
		return sqlExecuter; 
	}
	
	/**
	 * 获取TObject管理器
	 * 
	 * @return TObject管理器
	 */
	public TObjectManager getTObjectManager() {
		if(tobjectManager == null) {
			if(getMilaLin() != null) {
				tobjectManager = getMilaLin().getTObjectManager();
			}
		}
		
		return tobjectManager;
	}
	
	/**
	 * 获取TObject
	 * 
	 * @param objectName TObject名称
	 * 
	 * @return TObject
	 */
	private TObject getTObject(String objectName) {

		if(getTObjectManager() != null) {
			return getTObjectManager().getObject(objectName);
		}
		
		return null;
	}
	
	/**
	 * 获取地区语言管理器
	 * 
	 * @return 地区语言管理器
	 */
	public LocaleManager getLocaleManager() {
		if(localeManager == null) {
			if(getMilaLin() != null) {
				localeManager = getMilaLin().getLocaleManager();
			}
		}
		
		return localeManager;
	}
	
	/**
	 * 获取标准语言文本
	 * 
	 * @param attribute 属性
	 * 
	 * @return 标准语言文本
	 */
	public String getLocaleString(String attribute) {
		
		if(getLocaleManager() != null) {
			return getLocaleManager().getString(attribute);
		}
		
		// Without a locale manager the key itself is returned, so messages still show something
		// readable.
		return attribute;
	}
	
	/**
	 * 获取对象语言文本
	 * 
	 * @param type 类型
	 * @param key 键
	 * 
	 * @return 对象语言文本
	 */
	public String getLocaleObjectString(String type, String key) {
		
		if(getLocaleManager() != null) {
			return getLocaleManager().getObjectString(type, key);
		}
		
		return key;
	}
	
	/**
	 * 获取服务主机
	 * 
	 * @param serviceName 服务节点名称
	 * 
	 * @return 服务主机
	 */
	public Host getServiceHost(String serviceName) {
				
		// 获取系统用户、系统客户端
		User sysUser = getDefaultUser();
		Client sysClient = getDefaultClient();
		
		// 若系统用户和系统客户端至少存在一个，则进行下一步
		if(sysUser == null && sysClient == null) {
			return null;
		}
		
		// 定义证书
		Credentials credentials = null;
		if(isAuthSystem()) {
			
			// 认证使用
			credentials = new AuthCredentials("0");
		}else {
			
			// 终端使用
			credentials = new TakallCredentials("0");
		}
		
		// 设置最大空闲时间
		credentials.setMaxIdleTime(0);
		
		// 设置证书可用
		credentials.setAlive(true);
				
		// 实例化服务主机
		Host host = new ServerHost(serviceName);
		host.setCredentials(credentials);
		
		// 主机登录
		boolean flag = host.login();
		if(flag) {
			return host;
		}
		
		return null;
	}
	
	/**
	 * 获取系统主机
	 * 
	 * @return 系统主机
	 */
	public Host getSystemHost() {
		
		// 获取系统用户、系统客户端
		User defaultUser = getDefaultUser();
		Client defaultClient = getDefaultClient();
		
		// 若系统用户和系统客户端至少存在一个，则进行下一步
		if(defaultUser == null && defaultClient == null) {
			return null;
		}
		
		// 定义证书
		Credentials credentials = null;
		if(isAuthSystem()) {
			
			// 认证使用
			credentials = new AuthCredentials("0");
		}else {
			
			// 终端使用
			credentials = new TakallCredentials("0");
		}
		
		// 设置最大空闲时间
		credentials.setMaxIdleTime(0);
		
		// 设置证书可用
		credentials.setAlive(true);
		
		// 获取固定令牌
		Token defaultToken = getDefaultToken();
		// Without a fixed token the credentials carry no user, client or token. The host is still
		// logged in with them.
		if(defaultToken != null) {
			
			// 初使化证书
			credentials.setUser(defaultUser);
			credentials.setClient(defaultClient);
			credentials.setAccessToken(defaultToken);
		}
		
		// 实例化系统主机
		Host host = new Host();
		host.setCredentials(credentials);
		
		// 主机登录
		boolean flag = host.login();
		if(!flag) {
			host = null;
		}
		
		return host;
	}
	
	/**
	 * 匿名登陆
	 * 
	 * @param tokenCode 访问令牌密钥
	 * @param language 所使用的语言
	 * @param clientOS 客户端操作系统
	 * @param clientIp 客户端IP
	 * @param device 所使用的系统设备
	 * @param listener 消息监听器
	 * 
	 * @return 匿名主机
	 */
	public Host anonymousLogin(String tokenCode, String language, String clientOS, long clientIp, ApplicationDevice device, MessageListener listener) {
		
		// 登录主机
		Host host = null;
		
		// 开始锁定
		if(!isAnonymousLocking()) {

			// The anonymous flag is separate from tokenLock, so anonymous logins do not wait on
			// normal logins.
			anonymousLock = true;
			
			// 匿名登陆
			host = _anonymousLogin(tokenCode, language, clientOS, clientIp, device, listener);
			
			// 取消锁定
			anonymousLock = false;
		}
		
		return host;
	}
	
	/**
	 * 匿名登陆
	 * 
	 * @param tokenCode 访问令牌密钥
	 * @param language 所使用的语言
	 * @param clientOS 客户端操作系统
	 * @param clientIp 客户端IP
	 * @param device 所使用的系统设备
	 * @param listener 消息监听器
	 * 
	 * @return 匿名主机
	 */
	private Host _anonymousLogin(String tokenCode, String language, String clientOS, long clientIp, ApplicationDevice device, MessageListener listener) {
		
		// 判定令牌密钥
		if(tokenCode == null || tokenCode.length() <= 0) {
			if(listener != null) {
				listener.appendln(getLocaleString("message.error.invalidParam"));
			}
			return null;
		}

		// 获取系统主机
		Host systemHost = getSystemHost();
		if(systemHost == null) {
			return null;
		}
		
		// 获取系统基本信息
		MilaLin milalin = getMilaLin();
		if(milalin == null) {
			return null;
		}
		
		// 获取终端
		int[] clientTypes = {1};
		// Only client type 1 is looked up for anonymous access, and the token code passed in is
		// the client's token.
		Client client = getClient(systemHost, clientTypes, tokenCode);
		if(client == null || !client.isNormalClient()) {
			if(listener != null) {
				listener.appendln(getLocaleString("message.error.invalidClient"));
			}
			return null;
		}

		// 获取唯一令牌
		Token token = null;
		
		// 获取唯一令牌
		int error = 0;
		while(error++ < HostManager.MAX_WHILE) {
			
			token = HostManager.GetUniqueToken(systemHost);
			// A candidate code must be free in both the login and the anonymous tables. An
			// anonymous session may not reuse a logged-in code, and the reverse does not hold.
			if(token != null && !isLogin(token.getTokenCode(), clientIp, listener) && !isAnonymousLogin(token.getTokenCode(), clientIp, listener)) {
				break;
			}
		}

		// 定义主机
		Host host = null;
		
		// 如果获取到了唯一令牌
		if(token != null) {
			
			// 实例化登录主机
			host = new Host();
			
			// 如果指定了语言
			if(language != null && language.length() > 0) {
				host.setLocaleManager(language, listener);
			}
			
			// 获取当前时间
			long now = currentTimeMillis();
			
			// 定义证书
			Credentials credentials = null;
			if(isAuthSystem()) {
				// The credentials are built with the current time as their code, while the table
				// key is the random token code.
				credentials = new AuthCredentials(now + "");
				
				// 设置系统设备
				((AuthCredentials)credentials).setApplicationDevice(device);
			}else {
				credentials = new TakallCredentials(now + "");
			
				// 若系统设备指定
				if(device != null) {
					
					// 设置系统设备信息
					((TakallCredentials)credentials).setApplicationDeviceName(device.getName());
					((TakallCredentials)credentials).setApplicationDeviceToken(device.getToken());
				}
			}
			
			// 设置访问时间
			credentials.setAccessTime(now);
			// Anonymous credentials are marked alive directly, with no login call.
			credentials.setAlive(true);
			
			// 设置终端
			credentials.setClient(client);
			
			// 设置令牌、最大空闲时间
			credentials.setAccessToken(token);
			credentials.setMaxIdleTime(getMaxIdleTime());
			
			// 设置登录日志信息
			credentials.setLoginIp(clientIp);
			credentials.setLoginClient(client.getName());
			credentials.setLoginOS(clientOS);
			
			// 设置终端
			credentials.setClient(client);
			
			// 设置证书
			host.setCredentials(credentials);
			
			// 将主机添加到匿名HASH表
			getAnonymousHostHash().put(token.getTokenCode(), host);
		}else {
			
			// 若指定监听器，则加以说明
			if(listener != null) {
				listener.appendln(getLocaleString("message.error.notAssignedToken"));
			}
		}
		
		return host;
	}
	
	/**
	 * 匿名登陆注销
	 * 
	 * @param accessToken 访问令牌
	 * @param clientIp 客户端IP
	 * @param listener 消息监听器
	 * 		
	 * @return 是否注销成功
	 */
	public boolean anonymousLogout(String accessToken, long clientIp, MessageListener listener) {
		
		// 是否注销成功
		boolean flag = false;
		
		// 开始锁定
		if(!isAnonymousLocking()) {

			anonymousLock = true;

			// 匿名注销
			flag = _anonymousLogout(accessToken, clientIp, listener);
			
			// 取消锁定
			anonymousLock = false;
		}

		return flag;
	}

	/**
	 * 更新用户
	 * 
	 * @param user 用户
	 */
	public void updateUser(User user) {
		
		// 如果用户为空，则返回
		if(user == null) {
			return;
		}
		
		// 获取所有在线实例
		Enumeration<Host> e = getTokenHostHash().elements();
		if(e == null) {
			return;
		}
		
		// 循环所有在线实例
		while(e.hasMoreElements()) {
			
			Host host = e.nextElement();
			if(host == null) {
				continue;
			}
			
			// 获取证书
			Credentials credentials = host.getCredentials();
			// Every session of this user gets the same User object.
			if(credentials != null && credentials.getUserId() == user.getId()) {
				
				// 设置用户
				credentials.setUser(user);
				
				// 重新设置证书
				host.setCredentials(credentials);
			}
		}
	}
	
	/**
	 * 更新用户权限
	 * 
	 * @param userId 用户ID，为0时更新所有用户
	 */
	public void updateUserRight(long userId) {
		
		// 获取所有在线实例
		Enumeration<Host> e = getTokenHostHash().elements();
		if(e == null) {
			return;
		}
		
		// 循环所有在线实例
		while(e.hasMoreElements()) {
			
			Host host = e.nextElement();
			if(host == null) {
				continue;
			}
			
			// 获取证书
			Credentials credentials = host.getCredentials();
			if(credentials != null) {
				long uid = credentials.getUserId();
				// A userId of 0 refreshes every session. Any other value refreshes only that
				// user's sessions, by calling setCredentials again.
				if(uid != userId && userId != 0) {
					continue;
				}
				
				// 重新设置证书
				host.setCredentials(credentials);
			}
		}
	}
	
	/**
	 * 匿名登陆注销
	 * 
	 * @param accessToken 访问令牌
	 * @param clientIp 客户端IP
	 * @param listener 消息监听器
	 * 		
	 * @return 是否注销成功
	 */
	private boolean _anonymousLogout(String accessToken, long clientIp, MessageListener listener) {
		
		// 判定令牌密钥
		if(accessToken == null || accessToken.length() <= 0) {
			return false;
		}
		
		// 清除主机
		Host host = getAnonymousHostHash().remove(accessToken);

		// 关闭主机
		if(host != null) {
			host.close();
		}
		
		return true;
	}
	
	/**
	 * 获取最大登录人数
	 * 
	 * @return 最大登录人数
	 */
	private int getMaxLoginCounts() {
		if(maxLoginCounts <= 0) {
			if(getMilaLin() != null) {
			
				// 获取MaxLoginCounts属性
				MilaLinProperties tp = getMilaLin().getXMLProperties();
				maxLoginCounts = DataUtility.StringToInt(tp.get("milalin" + "." + "host", "maxLoginCounts"));

				if(maxLoginCounts <= 0) {
					// The default is 100 sessions when the property is missing or not positive.
					// The value is cached for the life of the instance.
					maxLoginCounts = 100;
				}
			}
		}
		
		return maxLoginCounts;
	}

	/**
	 * 获取登录模式
	 * 
	 * @return 登录模式
	 */
	private int getLoginType() {
		if(loginType <= 0) {
			if(getMilaLin() != null) {
				
				MilaLinProperties tp = getMilaLin().getXMLProperties();
				// The mode is computed once and cached. LOGINTYPE_SAMEIP needs both properties
				// true, and LOGINTYPE_MULTI needs only the first. Without MilaLin the value stays
				// 0, so removeLogined matches no mode.
				boolean multiSignOn = DataUtility.StringToBoolean(tp.get("milalin.system.login" + "." + "multiUserAtOneTime", "value"));
				if(multiSignOn) {
					boolean sameIp = DataUtility.StringToBoolean(tp.get("milalin.system.login" + "." + "multiUserAtSameIp", "value"));
					if(sameIp) {
						loginType = LOGINTYPE_SAMEIP;
					}else {
						loginType = LOGINTYPE_MULTI;
					}
				}
				
				// 默认给予单一登录
				if(loginType <= 0) {
					loginType = LOGINTYPE_SINGLE;
				}
			}
		}
		
		return loginType;
	}
	
	/**
	 * 获取实例
	 * 
	 * @return 唯一实例
	 */
	public static synchronized HostManager getInstance() {
		
		if(hostManager == null) {
			// The constructor calls reset() before setMilaLin can run, so the reset message is not
			// logged. The clean timer still starts, and clean() returns at once until MilaLin is
			// set.
			hostManager = new HostManager();
		}
		
		return hostManager;
	}
	
	/**
	 * 获取指定终端
	 * 
	 * @param host 主机
	 * @param clientTypes 终端类型
	 * @param tokenCode 令牌代码
	 * 
	 * @return 指定终端
	 */
	public Client getClient(Host host, int[] clientTypes, String tokenCode) {

		if(host == null || tokenCode == null) {
			return null;
		}
		
		Client client = Client.GetClient(host, clientTypes, tokenCode);
		if(client == null) {
			// The built-in default client is accepted only while the database is not yet
			// initialised, and only when its token code matches exactly.
			if(!host.isDBInitialled()) {
				Client defaultClient = getDefaultClient();
				if(defaultClient != null && tokenCode.equals(defaultClient.getTokenCode())) {
					client = defaultClient;
				}
			}
		}
		
		return client;
	}

	/**
	 * 获取系统终端
	 * 
	 * @param host 主机
	 * 
	 * @return 系统终端
	 */
	public Client getSystemClient(Host host) {

		// 若主机为空，则返回
		if(host == null) {
			return null;
		}
		
		Client client = Client.GetSystemClient(host);
		if(client != null) {
			if(!client.isNormalClient()) {
				client = null;
			}
		}else {
			// A client found in the database but not normal gives null. It does not fall back to
			// the default client.
			if(!host.isDBInitialled()) {
				client = getDefaultClient();
			}
		}
		
		return client;
	}
	
	/**
	 * 获取默认账户
	 * 
	 * @return 默认账户
	 */
	public Account getDefaultAccount() {
		
		if(getMilaLin() == null) {
			return null;
		}
		
		String login = null;
		String password = null;
		
		// 获取XMLProperties对象
		XMLProperties xmlProperties = getMilaLin().getXMLProperties();
		if(xmlProperties != null) {

			// 初使化系统用户、系统密码
			login = xmlProperties.get("milalin.system.login.initial", "user");
			login = KEYDecoder.Decode(login);
			password = xmlProperties.get("milalin.system.login.initial", "password");
			password = KEYDecoder.Decode(password);
		}

		// Both values must be present after decoding, or no default account is made.
		if(login != null && password != null) {
			
			// 定义信息
			StringHash info = new StringHash();
			info.put("account_id", 1L);
			info.put("account_code", "0000000001");
			info.put("account_name", "系统管理员");
			info.put("account_login", login);
			info.put("account_password", password);
			
			// 实例化账号
			return new Account(info);
		}
		
		return null;
	}
	
	/**
	 * 获取默认用户
	 * 
	 * @return 默认用户
	 */
	public User getDefaultUser() {
		
		if(getMilaLin() == null) {
			return null;
		}
		
		// 定义信息
		StringHash info = new StringHash();
		// The default user always has id 1 and is built from the User object's structure class.
		// Without that object, null is returned.
		info.put("user_id", 1L);
		info.put("user_code", "0000000001");
		info.put("user_name", "系统管理员");
		info.put("user_token", 1);
		info.put("user_security", 240);
		info.put("user_role", 24);
		
		// 获取TObject
		TObject tobject = getTObject("User");
		if(tobject != null) {
			
			// 实例化用户
			Object obj = getMilaLin().makeInstance(tobject.getStructureClass());
			if(obj != null && obj instanceof User) {
				
				User user = (User)obj;			
				
				// 设置用户信息
				user.setInfo(info);
				
				return user;
			}
		}
		
		return null;
	}

	/**
	 * 获取默认终端
	 * 
	 * @return 默认终端
	 */
	public Client getDefaultClient() {
		
		if(getMilaLin() == null) {
			return null;
		}
		
		String tokenCode = null;
		String tokenSecret = null;
		
		// 获取XMLProperties对象
		XMLProperties xmlProperties = getMilaLin().getXMLProperties();
		if(xmlProperties != null) {

			// 初使化终端令牌代码、令牌密钥
			tokenCode = xmlProperties.get("milalin.system.login.initial", "clientTokenCode");
			tokenCode = KEYDecoder.Decode(tokenCode);
			tokenSecret = xmlProperties.get("milalin.system.login.initial", "clientTokenSecret");
			tokenSecret = KEYDecoder.Decode(tokenSecret);
		}
		
		// The default client needs both the token code and the secret. Without them the fallbacks
		// in getClient and getSystemClient return null.
		if(tokenCode != null && tokenSecret != null) {
			
			// 定义信息
			StringHash info = new StringHash();
			info.put("client_name", "MilaLin");
			info.put("client_token", tokenCode);
			info.put("client_tokenSecret", tokenSecret);
			info.put("client_userName", "MilaLin");
			info.put("client_type", 1);
			info.put("client_status", 1);

			return new Client(info);
		}
		
		return null;
	}
	
	/**
	 * 获取系统固定令牌
	 * 
	 * @return 系统固定令牌
	 */
	public Token getDefaultToken() {
		
		if(getMilaLin() == null) {
			return null;
		}
		
		String tokenCode = null;
		String tokenSecret = null;
		
		// 获取XMLProperties对象
		XMLProperties xmlProperties = getMilaLin().getXMLProperties();
		if(xmlProperties != null) {

			// 初使化系统令牌代码、令牌密钥
			tokenCode = xmlProperties.get("milalin.system.login.initial", "systemTokenCode");
			tokenCode = KEYDecoder.Decode(tokenCode);
			tokenSecret = xmlProperties.get("milalin.system.login.initial", "systemTokenSecret");
			tokenSecret = KEYDecoder.Decode(tokenSecret);
		}
		
		// The fixed token needs both parts. Without it userLogin fails before the database is
		// initialised.
		if(tokenCode != null && tokenSecret != null) {
			
			Token token = new Token();
			token.setTokenCode(tokenCode);
			token.setTokenSecret(tokenSecret);
			return token;
		}
		
		return null;
	}

	/**
	 * 获取当前时间（毫秒数）
	 * 
	 * @return 当前的时间
	 */
	private long currentTimeMillis() {
		// MilaLin's clock is preferred so that idle checks and clean times share one time source;
		// the system clock is used only when MilaLin is unset.
		if(getMilaLin() != null) {
			return getMilaLin().currentTimeMillis();
		}else {
			return System.currentTimeMillis();
		}
	}

	/**
	 * 在认证表中生成唯一的令牌（若数据出现波动，则不能确保唯一）
	 * 
	 * @param host 主机
	 * 
	 * @return 在授权表中唯一的令牌
	 */
	public static synchronized Token GetUniqueToken(Host host) {
		
		// 若主机为空，则返回
		if(host == null) {
			return null;
		}
		
		// 获取系统主机管理器
		HostManager hostManager = getInstance();
		if(hostManager == null) {
			return null;
		}
		
		// 获取TObject管理器
		TObjectManager tobjectManager = hostManager.getTObjectManager();
		
		// 获取SQL执行器
		SQLExecuter sqlExecuter = hostManager.getSQLExecuter();
		
		// 若必备元素不完整，则返回
		if(tobjectManager == null || sqlExecuter == null) {
			return null;
		}

		// 获取授权和终端对象
		TObject authObject = tobjectManager.getObject("Authority");
		TObject clientObject = tobjectManager.getObject("Client");
		if(authObject == null || clientObject == null) {
			return null;
		}
		
		// 获取授权和终端表格数组
		Table[] authTables = authObject.getTables();
		Table[] clientTables = clientObject.getTables();
		if(authTables == null || authTables.length <= 0 || authTables[0] == null
				|| clientTables == null || clientTables.length <= 0 || clientTables[0] == null) {
			return null;
		}

		int maxTimes = 5;
		int times = 0;
		
		// 循环直到找到唯一的令牌
		while(times < maxTimes) {
		
			// 获取一个随机字符串
			Token token = GetRandomToken();
			if(token == null) {
				maxTimes++;
				continue;
			}
			
			// 获取随机字符串
			String tokenCode = token.getTokenCode();
			if(tokenCode == null || tokenCode.length() <= 0) {
				maxTimes++;
				continue;
			}
			
			// 定义授权查询条件
			Condition authCondition = new Condition();
			// Stored tokens are kept in encoded form, so the candidate is encoded the same way
			// before comparing. A code must be unused in both the authority table and the client
			// table.
			authCondition.add("authority_token", host.passwordEncode(authObject, "authority_token", tokenCode));
			authCondition.setCount(1);
			
			// 搜索授权用户
			Object[] authObs = sqlExecuter.get(authTables[0], authCondition);
			if(authObs != null && authObs.length > 0) {
				continue;
			}
			
			// 定义终端查询条件
			Condition clientCondition = new Condition();
			clientCondition.add("client_token", host.passwordEncode(clientObject, "client_token", tokenCode));
			clientCondition.setCount(1);
			
			// 搜索终端
			Object[] clientObs = sqlExecuter.get(clientTables[0], clientCondition);
			if(clientObs != null && clientObs.length > 0) {
				maxTimes++;
				continue;
			}
	
			return token;
		}
		
		return null;
	}
	
	/**
	 * 获取随机令牌
	 * 
	 * @return 随机令牌
	 */
	public static Token GetRandomToken() {
		return GetRandomToken(10, 10);
	}

	/**
	 * 获取随机令牌
	 * 
	 * @param codeLength 令牌代码长度
	 * @param secretLength 令牌密钥长度
	 * 
	 * @return 随机令牌
	 */
	public static Token GetRandomToken(int codeLength, int secretLength) {
		
		// 定义令牌
		String t = null;
		String ts = null;
		
		// 定义由数字和字母组成的合法字符串
		String validToken = "0123456789";
		StringBuilder validTokenSecret = new StringBuilder();
		validTokenSecret.append(validToken);
		// The alphabet is 10 digits, 26 lower-case and 26 upper-case letters, 62 characters in
		// all. Both the code and the secret are drawn from it.
		for(char ch = 'a'; ch <= 'z'; ch++) {
			validTokenSecret.append(ch);
		}
		
		for(char ch = 'A'; ch <= 'Z'; ch++) {
			validTokenSecret.append(ch);
		}
		
		// With the default length of 10 this gives 62^10, about 8.4 × 10^17 possible codes.
		t = DataUtility.CreateRandomString(codeLength, validTokenSecret.toString());
		if(t == null) {
			return null;
		}
		
		ts = DataUtility.CreateRandomString(secretLength, validTokenSecret.toString());
		if(ts == null) {
			return null;
		}
		
		return new Token(t, ts);
	}
}
