/*
 * Authenticates web-service calls by an access token and gates data operations on the host being
 * alive. _login reads the credentials, resolves the token to an Authority row, then loads the
 * matching Client and User rows and attaches them to the credentials before handing off to the
 * parent login. Each lookup takes the first table of a named TObject, builds a Condition limited
 * to one row and runs it through the host's SQLExecuter. The remaining public methods forward to
 * the parent only while isAlive() holds and otherwise return a neutral value.
 */
package net.milalin.system;

import java.io.InputStream;

import net.milalin.database.Condition;
import net.milalin.database.SQLExecuter;
import net.milalin.database.Table;
import net.milalin.object.TObject;
import net.milalin.object.TObjectManager;
import net.milalin.util.StringHash;

public class WebServiceHost extends Host {
	
	@Override
	protected boolean _login() {
		// Without credentials the method returns false and the parent login is never reached.
		Credentials credentials = getCredentials();
		if( credentials == null) {
			return false;
		}
		boolean _return = false;
		// Client and user are attached only when the token resolves; the parent login runs either
		// way, so a missing or unmatched token leaves the credentials untouched.
		Authority authority = getAuthority(credentials.getAccessTokenCode());
		if ( authority != null ) {
			Client client = getClient(authority.getClientId());
			if( client != null ) {
				credentials.setClient(client);
			}
			User user = getUser(authority.getUserId());
			if( user != null ) {
				credentials.setUser(user);
			}
		}
		_return = super._login();
		return	_return;
	}
	
	/**
	 * Returns null for an empty token, a missing executer or object manager, an unknown Authority
	 * object, or no matching row.
	 */
	private Authority getAuthority(String token) {
		if ( token== null || token.length() <= 0 ) {
			return null;
		}
		
		SQLExecuter sqlExecuter = getSQLExecuter();
		if ( sqlExecuter== null ) {
			return null;
		}

		TObjectManager tm = getTObjectManager();
		if ( tm== null ) {
			return null;
		}

		Authority authority = null;
		TObject tobject = tm.getObject("Authority");
		if ( tobject != null ) {
			Table[] tables = tobject.getTables();
			if ( tables != null && tables.length > 0 && tables[0] != null ) {
				Condition condition = new Condition();
				condition.add("authority_status", 10L);
				
				// The query compares against the encoded token, not the plain one, using the
				// encoding tied to the authority_token field of this object.
				token = passwordEncode(tobject, "authority_token", token);
				condition.add("authority_token", token);
				
				//检查期限有效性
				long now = getMilaLin().currentTimeMillis();
				StringBuilder timeSQL = new StringBuilder();
				// The window needs start strictly before now, and end either 0 or at or after now.
				// With now=1000 and start=500, an end of 0 or 1000 matches, while an end of 999
				// does not.
				timeSQL.append("authority_start").append("<'").append(now).append("'");
				timeSQL.append(" AND ");
				timeSQL.append("(");
				timeSQL.append("authority_end").append("='0'");
				timeSQL.append(" OR ");
				timeSQL.append("authority_end").append(">='").append(now).append("'");
				timeSQL.append(")");
				condition.addCommand(timeSQL.toString());
				
				// Only the first matching row is fetched and wrapped.
				condition.setCount(1);
				Object[] obs = sqlExecuter.get(tables[0], condition);
				if( obs != null && obs.length > 0 && obs[0] != null) {
					authority = new Authority((StringHash)obs[0]);
				}
			}
		}
		
		return authority;
	}
	
	/**
	 * Ids of zero or below return null without touching the database.
	 */
	private Client getClient(long clientId) {
		if ( clientId <= 0 ) {
			return null;
		}
		
		SQLExecuter sqlExecuter = getSQLExecuter();
		if ( sqlExecuter== null ) {
			return null;
		}

		TObjectManager tm = getTObjectManager();
		if ( tm== null ) {
			return null;
		}

		Client client = null;
		TObject tobject = tm.getObject("Client");
		if ( tobject != null ) {
			Table[] tables = tobject.getTables();
			if ( tables != null && tables.length > 0 && tables[0] != null ) {
				Condition condition = new Condition();
				condition.add("client_id", clientId);
				condition.setCount(1);
				Object[] obs = sqlExecuter.get(tables[0], condition);
				if( obs != null && obs.length > 0 && obs[0] != null) {
					client = new Client((StringHash)obs[0]);
				}
			}
		}
		
		return client;
	}
	
	/**
	 * Only an id of exactly zero is rejected up front; negative ids still go to the query.
	 */
	private User getUser(long accountId) {
		if ( accountId == 0 ) {
			return null;
		}
		
		SQLExecuter sqlExecuter = getSQLExecuter();
		if ( sqlExecuter== null ) {
			return null;
		}

		TObjectManager tm = getTObjectManager();
		if ( tm== null ) {
			return null;
		}

		User user = null;
		TObject tobject = tm.getObject("User");
		if ( tobject != null ) {
			Table[] tables = tobject.getTables();
			if ( tables != null && tables.length > 0 && tables[0] != null ) {
				Condition condition = new Condition();
				// The account id is turned into its decimal string and encoded with the user_token
				// field's encoding before matching.
				String token = passwordEncode(tobject, "user_token", String.valueOf(accountId));
				condition.add("user_token", token);
				//用户名和密码都是账户Token，密码字段为空
				StringBuilder sql = new StringBuilder();
				sql.append("(");
				sql.append("user_tokenSecret").append(" IS NULL");
				sql.append(" OR ");
				sql.append("user_tokenSecret").append("=''");
				sql.append(")");
				condition.addCommand(sql.toString());
				condition.setCount(1);
				Object[] obs = sqlExecuter.get(tables[0], condition);
				if( obs != null && obs.length > 0 && obs[0] != null) {
					// The User is built from the TObject's structure class rather than by a
					// constructor, so a configured subclass is used; anything that is not a User
					// leaves the result null.
					Object obj = getMilaLin().makeInstance(tobject.getStructureClass());
					if( obj != null && obj instanceof User ) {
						user = (User)obj;
						user.setInfo((StringHash)obs[0]);
					}
				}
			}
		}
		
		return user;
	}
	
	/**
	 * This and the following overrides share one rule: when the host is not alive, nothing reaches
	 * the parent and the caller gets -1, false, 0 or null instead.
	 */
	public long addInfo(TObject tobject, StringHash info) {
		long id = -1;
		if( isAlive() ) {
			id = super.addInfo(tobject, info);
		}
		return id;
	}
	
	public boolean delete(TObject tobject, long objectid, StringHash info) {
		boolean _return = false;
		if( isAlive() ) {
			_return = super.delete(tobject, objectid, info);
		}
		return _return;
	}
	
	public int getTotalRecords(TObject tobject, Condition condition) {
		int _return = 0;
		if( isAlive() ) {
			_return = super.getTotalRecords(tobject, condition);
		}
		return _return;
	}
	
	public Object[] search(Table table, Table[] attach, Condition condition) {
		Object[] objects = null;
		if( isAlive() ) {
			objects = super.search(table, attach, condition);
		}
		return objects;
	}
	
	public Object[] search(TObject tobject, Condition condition) {
		Object[] objects = null;
		if( isAlive() ) {
			objects = super.search(tobject, condition);
		}
		return objects;
	}
	public Object[] search(TObject[] objects, Condition condition) {
		Object[] _return = null;
		if( isAlive() ) {
			_return = super.search(objects, condition);
		}
		return _return;
	}
	
	public boolean setInfo(TObject tobject, long id, StringHash info, boolean keepTime) {
		boolean _return = false;
		if( isAlive() ) {
			_return = super.setInfo(tobject, id, info, keepTime);
		}
		return _return;
	}
	
	public boolean setContent(TObject tobject, long objectid, String filepath) {
		boolean _return = false;
		if( isAlive() ) {
			_return = super.setContent(tobject, objectid, filepath);
		}
		return _return;
	}
	public boolean setContent(TObject tobject, long objectId, String mime_type, byte[] content) {
		boolean _return = false;
		if( isAlive() ) {
			_return = super.setContent(tobject, objectId, mime_type, content);
		}
		return _return;
	}
	public boolean setContent(TObject tobject, long objectid, String mime_type, byte[] content, InputStream is, long length, long time, boolean keepTime) {
		boolean _return = false;
		if( isAlive() ) {
			_return = super.setContent(tobject, objectid, mime_type, content, is, length, time, keepTime); 
		}
		return _return;
	}
	
	public boolean createTable(Table table) {
		boolean _return = false;
		if( isAlive() ) {
			_return = super.createTable(table);
		}
		return _return;
	}
	
	
}
