/*
 * Copies account rows from a source result set into the account, user and authority tables, each
 * later step running only after the previous write succeeded. getTransferInfo adds an auth bit
 * mask and the system client id to the fields the base class builds. updateInfo, after the base
 * write, re-reads the account by login and passes it to updateUser, which inserts a uni_user row
 * when none matches its token and client, then adds mobile and email authority rows. Every step
 * reads the same ResultSet, so it must stay on the row being transferred.
 */
package net.milalin.transfer.milalin91;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import net.milalin.object.AutoValue;
import net.milalin.object.TObject;
import net.milalin.system.Account;
import net.milalin.system.Client;
import net.milalin.system.Host;
import net.milalin.system.User;
import net.milalin.transfer.DBTransfer;
import net.milalin.util.StringHash;

import org.dom4j.Element;

public class AccountDBTransfer extends DBTransfer
{

	/**
	 * Id of the host's system client, written as account_client on every transferred account;
	 * stays 0 when the host or its system client is null.
	 */
	private long clientId;
	
	/**
	 * Last authority id handed out, so ids built within the same millisecond stay distinct.
	 */
	private long lastAuthorityId;
	
	/**
	 * The system client is resolved once here, so all accounts handled by one instance share the
	 * same client id.
	 */
	public AccountDBTransfer(Host host)
	{
		super(host);
		
		Client systemClient;
		if(host != null)
		{
			systemClient = Client.GetSystemClient(host);
			if(systemClient != null)
				clientId = systemClient.getId();
		}
	}

	/**
	 * Only the login is used and identity is ignored; for example a login of O'Neil gives
	 * account_login='O''Neil'.
	 */
	protected String getInfoWhere(StringHash transferInfo, String[] identity)
	{
		// quotes inside the login are doubled so the value stays a literal
		return "account_login" + "='" + String.valueOf(transferInfo.get("account_login")).replace("'", "''") + "'";
	}

	/**
	 * Re-reading the stored account after the base write lets the user step work from the row as
	 * saved. If that read finds nothing, a localized message is shown but bReturn keeps the base
	 * result.
	 */
	protected boolean updateInfo(String table, StringHash transferInfo, String[] identity, ResultSet rs) throws SQLException
	{
		String where;
		StringHash info;
		
		boolean bReturn = super.updateInfo(table, transferInfo, identity, rs);
		
		if(bReturn)
		{
			where = getInfoWhere(transferInfo, identity);
			info = getInfo(table, where);
			if(info != null)
			{
				bReturn = updateUser(info, rs);
			}
			else
			{
				StringBuilder error = new StringBuilder();
				error.append("Account[").append(transferInfo.get("account_name")).append("]:");
				error.append(getLocaleString("message.transfer.sql"));
				foregroundMessage(error.toString());
			}
		}
		
		return bReturn;
	}
	
	/**
	 * The auth mask sets 2 for a mobile and 1 for an email, so both give 3, email alone 1 and
	 * neither 0. Authority types use the reverse numbering (1 mobile, 2 email).
	 */
	protected StringHash getTransferInfo(String currTable, String originTable, ResultSet rs, List<Element> attrElements) throws SQLException
	{
		StringHash info = super.getTransferInfo(currTable, originTable, rs, attrElements);
		int auth;
		String mobile, email;
		
		if(info != null)
		{
			auth = 0;
			
			mobile = rs.getString("user_mobile");
			if(mobile != null && !mobile.isEmpty())
			{
				auth |= 2;
			}
			
			email = rs.getString("user_email");
			if(email != null && !email.isEmpty())
			{
				auth |= 1;
			}
			
			info.put("account_auth", auth);
			
			info.put("account_client", clientId);
		}
		return info;
	}
	
	/**
	 * An existing user row counts as success and is not updated. The user is read again after an
	 * insert so the User carries its stored id. The email authority is attempted only when the
	 * mobile one succeeded.
	 */
	private boolean updateUser(StringHash accountInfo, ResultSet rs) throws SQLException
	{
		Account account = new Account(accountInfo);
		StringHash transferUserInfo = getTransferUserInfo(account, rs);
		if(transferUserInfo == null)
			return false;
		
		boolean bReturn = false;
		
		String userTable = "uni_user";
		// Token and client values are appended without quotes, for example user_token=1234 AND
		// user_client=5.
		String where = "user_token" + "=" + transferUserInfo.get("user_token") + " AND " + "user_client" + "=" + transferUserInfo.get("user_client");
		StringHash userInfo = getInfo(userTable, where);
		if(userInfo == null)
		{
			bReturn = addInfo(userTable, transferUserInfo);
		}
		else
		{
			bReturn = true;
		}
		if(bReturn)
		{
			userInfo = getInfo(userTable, where);
			if(userInfo != null)
			{
				String authorityTable = "authority";
				User user = User.GetUser(getHost(), userInfo);
				// 1: mobile, 2: email
				bReturn = updateAuthority(authorityTable, user, rs, 1);
				if(bReturn)
					bReturn = updateAuthority(authorityTable, user, rs, 2);
			}
			else
			{
				StringBuilder error = new StringBuilder();
				error.append("User[").append(transferUserInfo.get("user_name")).append("]:");
				error.append(getLocaleString("message.transfer.sql"));
				foregroundMessage(error.toString());
				
				bReturn = false;
			}
		}
		
		return bReturn;
	}
	
	/**
	 * user_id and user_token both take the account id, which is how updateUser finds the user
	 * again. The create, modify and access fields are copied from the account.
	 */
	private StringHash getTransferUserInfo(Account account, ResultSet rs) throws SQLException
	{
		if(account == null || rs == null)
			return null;
		
		StringHash info = new StringHash();
		int security;
		String language;
		
		info.put("user_id", account.getId());
		info.put("user_code", account.getCode());
		info.put("user_name", account.getName());
		info.put("user_online", 0);
		
		// map the old security level onto the new security values
		security = rs.getInt("user_security");
		// For example -3 maps to -1, 0 stays 0, 30 maps to 16, and 50 or more maps to 240.
		if(security < 0)
		{
			security = -1;
		}
		else if(security == 0)
		{
			security = 0;
		}
		else if(security < 50)
		{
			security = 16;
		}
		else
		{
			security = 240;
		}
		info.put("user_security", security);
		
		info.put("user_remark", rs.getString("user_remark"));
		
		language = rs.getString("user_language");
		// A missing language falls back to "zh"; an empty string is kept as it is.
		if(language == null)
		{
			language = "zh";
		}
		info.put("user_language", language);
		
		info.put("user_onlineTime", rs.getLong("user_onlineTime"));
		
		info.put("user_latestTime", rs.getLong("user_latestedTime"));
		
		info.put("user_latestIp", rs.getLong("user_latestedIp"));
				
		info.put("user_file", rs.getString("user_file"));
		
		info.put("user_client", account.getClientId());
		
		info.put("user_token", account.getId());
		
		info.put("user_tokenSecret", "");
		
		info.put("createTime", account.getCreateTime());
		
		info.put("createIp", account.getCreateIp());
		
		info.put("modifyTime", account.getModifyTime());
		
		info.put("modifyIp", account.getModifyIp());
		
		info.put("accessTime", account.getAccessTime());
		
		info.put("accessIp", account.getAccessIp());
		
		info.put("accessCount", account.getAccessCount());
		
		return info;
	}
	
	/**
	 * A null authority record, when there is no value or no code, counts as success, so a missing
	 * mobile or email does not fail the account. An existing row for the same user and type is
	 * left unchanged and also counts as success.
	 */
	private boolean updateAuthority(String table, User user, ResultSet rs, int type) throws SQLException
	{
		StringHash transferAuthorityInfo = getTransferAuthorityInfo(table, user, rs, type);
		if(transferAuthorityInfo == null)
			return true;
		
		boolean bReturn = false;
		StringBuilder where;
		StringHash authorityInfo;
		
		where = new StringBuilder();
		where.append("authority_user").append("=").append(user.getId());
		where.append(" AND ");
		where.append("authority_type").append("=").append(type);
		authorityInfo = getInfo(table, where.toString());
		if(authorityInfo == null)
		{
			bReturn = addInfo(table, transferAuthorityInfo);
		}
		else
		{
			bReturn = true;
		}
		
		return bReturn;
	}
	
	/**
	 * Types other than 1 and 2 read nothing and return null. The contact value fills both
	 * authority_name and authority_token.
	 */
	private StringHash getTransferAuthorityInfo(String table, User user, ResultSet rs, int type) throws SQLException
	{
		String value = null;
		if(type == 1)
		{
			value = rs.getString("user_mobile");
		}
		else if(type == 2)
		{
			value = rs.getString("user_email");
		}
		if(value == null || value.isEmpty())
			return null;
		
		String code = getNextAuthorityCode();
		if(code == null || code.isEmpty())
			return null;
		
		StringHash info = new StringHash();
		long now = 0;
		
		// The host clock is used when there is a host. The value fills authority_start, and
		// authority_id too unless that would repeat the previous id.
		if(getHost() != null)
		{
			now = getHost().currentTimeMillis();
		}
		else
		{
			now = System.currentTimeMillis();
		}
		
		// If the previous id was 1000 and now is also 1000, the id becomes 1001, while
		// authority_start still gets 1000; if now is 1500, both get 1500.
		lastAuthorityId = Math.max(now, lastAuthorityId + 1);
		info.put("authority_id", lastAuthorityId);
		
		info.put("authority_code", code);
		
		info.put("authority_name", value);
		
		info.put("authority_type", type);
		
		info.put("authority_status", 10);
		
		info.put("authority_token", value);
		
		info.put("authority_tokenSecret", "");
		
		info.put("authority_client", user.getClientId());
		
		info.put("authority_user", user.getId());
		
		info.put("authority_start", now);
		
		info.put("createTime", user.getCreateTime());
		
		info.put("createIp", user.getCreateIp());
		
		info.put("modifyTime", user.getModifyTime());
		
		info.put("modifyIp", user.getModifyIp());
		
		info.put("accessTime", user.getAccessTime());
		
		info.put("accessIp", user.getAccessIp());
		
		info.put("accessCount", user.getAccessCount());
		
		return info;
	}
	
	/**
	 * Returns null when the Authority object or its authority_code auto value is not defined,
	 * which makes getTransferAuthorityInfo skip the row.
	 */
	private String getNextAuthorityCode()
	{
		TObject tobject = getHost().getObject("Authority");
		if(tobject == null)
			return null;
		AutoValue autoValue = tobject.getAutoValue("authority_code");
		if(autoValue == null)
			return null;
		else
			return getHost().getAutoValue(tobject, null, autoValue);
	}
}
