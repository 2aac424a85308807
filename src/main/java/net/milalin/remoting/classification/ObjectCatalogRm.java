/*
 * Lists catalog entries over remoting, optionally limited to a set of catalog names. The array
 * overload turns parallel keys and values into a StringHash. The main overload writes the paging
 * and sort arguments into it, builds a Condition from the semicolon-separated tags value, and
 * passes both to the inherited getList with the list command.
 */
package net.milalin.remoting.classification;

import net.milalin.classification.ObjectCatalogOp;
import net.milalin.database.Condition;
import net.milalin.object.ObjectOp;
import net.milalin.remoting.ObjectResult;
import net.milalin.remoting.ObjectRm;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public class ObjectCatalogRm extends ObjectRm {

	public static final String KEY_TAGS = "tags";

	@Override
	protected ObjectOp getObjectOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {

		return getObjectCatalogOp(tokenCode, clientIp, parameters, listener);
	}

	protected ObjectCatalogOp getObjectCatalogOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {

		return new ObjectCatalogOp(tokenCode, clientIp, parameters, listener);
	}

	@Override
	protected ObjectOp getSupportObjectOp(Host customHost, String objectName) {
		return null;
	}

	public ObjectResult getCatalogList(String tokenCode, String clientIp, String[] keys, String[] values, String quickSearch, String order, boolean desc, int skip, int count) {

		return getCatalogList(tokenCode, clientIp, DataUtility.ArrayToInfo(keys, values), quickSearch, order, desc, skip, count);
	}

	public ObjectResult getCatalogList(String tokenCode, String clientIp, StringHash parameters, String quickSearch, String order, boolean desc, int skip, int count) {

		// The caller's parameter hash is changed in place; with null parameters none of these
		// settings and no tag filter reach getList.
		if (parameters != null) {
			parameters.put("quick-search", quickSearch);
			parameters.put("order", order);
			parameters.put("desc", desc);
			parameters.put("skip", skip);
			parameters.put("count", count);

		}

		Condition condition = new Condition();
		if (parameters != null) {
			String tags = parameters.get(KEY_TAGS);
			String[] atags = DataUtility.StringToArray(tags, ";");

			if (atags != null && atags.length > 0) {

				// Match any of the given catalog names
				StringBuilder cmd = new StringBuilder();
				// fnedit marks that a term has been written, so OR goes only between terms: tags a
				// and O'b give catalog_name='a' OR catalog_name='O''b', with the quote doubled.
				boolean fnedit = false;
				for (String tag : atags) {

					if (tag != null && !tag.isEmpty()) {
						if (fnedit) {
							cmd.append(" OR ");
						} else {
							fnedit = true;
						}

						cmd.append("catalog_name").append("='").append(tag.replace("'", "''")).append("'");
					}
				}

				// When every piece was null or empty, no clause is added and the condition carries
				// no command.
				if (cmd.length() > 0) {
					condition.addCommand(cmd.toString());

				}

			}

		}

		return getList(tokenCode, clientIp, parameters, condition, "list");
	}
}
