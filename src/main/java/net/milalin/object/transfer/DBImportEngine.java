/*
 * Import engine that writes each record into the first table of the target object through the
 * host's SQL executer, using the object's identity column as the key. `_initial` caches the
 * executer, the tables and the identity column. `setInfo` then updates an existing row by id, and
 * `addInfo` inserts a new row and returns its id.
 */
package net.milalin.object.transfer;

import net.milalin.database.SQLExecuter;
import net.milalin.database.Table;
import net.milalin.object.TObject;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public class DBImportEngine extends ImportEngine {
	private SQLExecuter sqlExecuter;
	private Table[] tbs;
	private String tb_Identities;
	protected boolean _initial(){
		if (this.getObject() == null){
			this.foregroundMessage(this.getLocaleObjectString("message.error.objectNotFound"));
			return false;
		}
		
		this.sqlExecuter = this.getHost().getSQLExecuter();
		this.tbs = this.getObject().getTables();
		this.tb_Identities = this.getObject().getIdentity();
		
		// Only `tbs[0]` is ever written, so it must be non-null; a missing executer or an empty
		// identity column also fails initialisation.
		if (this.sqlExecuter == null || this.tbs == null || this.tbs.length <= 0 || this.tbs[0] == null || this.tb_Identities == null || this.tb_Identities.isEmpty())
			return false;
		
		return true;
	}
	/**
	 * An id of 0 is rejected, because 0 is also the value `addInfo` returns on failure.
	 */
	protected boolean setInfo(TObject tobject, long id, StringHash info, StringHash condition){
		if (tobject == null || id == 0 || info == null)
			return false;
		
		// The same check is repeated here so a call made without a successful `_initial` returns
		// false.
		if (this.sqlExecuter == null || this.tbs == null || this.tbs.length <= 0 || this.tbs[0] == null || this.tb_Identities == null || this.tb_Identities.isEmpty())
			return false;
		
		return this.sqlExecuter.set(this.tbs[0], info, this.tb_Identities, id);
	}
	protected long addInfo(TObject tobject, StringHash info, StringHash condition){
		if (tobject == null || info == null)
			return 0;
		
		if (this.sqlExecuter == null || this.tbs == null || this.tbs.length <= 0 || this.tbs[0] == null || this.tb_Identities == null || this.tb_Identities.isEmpty())
			return 0;
		
		// The executer returns the new id as a string, which is converted to a long; callers treat
		// 0 as "not added".
		String id = this.sqlExecuter.add(this.tbs[0], info, this.tb_Identities);
		return DataUtility.StringToLong(id);
	}
}
