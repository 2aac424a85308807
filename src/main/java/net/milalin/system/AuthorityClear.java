/*
 * Expires and then purges Authority records through the Host. check sets authority_status to -1 on
 * each record whose positive authority_end is at or before the host's current time and whose
 * status is not already -1. clear deletes every record whose status is -1. Both methods return
 * early when host is null and report a localized error if the Authority object is missing.
 */
package net.milalin.system;

import net.milalin.database.Condition;
import net.milalin.object.TObject;
import net.milalin.system.service.ClearInterface;
import net.milalin.util.StringHash;

public class AuthorityClear implements ClearInterface {

	public void check(Host host) {

		if (host == null)
			return;

		TObject object = host.getObject("Authority");
		if (object == null) {
			StringBuilder sb = new StringBuilder();

			sb.append("Authority").append(":");
			sb.append(host.getLocaleObjectString("Authority", "message.error.objectNotFound"));
			host.foregroundMessage(sb.toString());
			return;
		}

		Condition condition = new Condition();
		StringBuilder sb = new StringBuilder();
		// A record with authority_end of 0 or less is never expired here. With now = 5000, end =
		// 4000 matches and end = 6000 does not.
		sb.append("authority_status").append("!=").append(-1);
		sb.append(" AND ");
		sb.append("authority_end").append(">0");
		sb.append(" AND ");
		long now = host.currentTimeMillis();
		sb.append("authority_end").append("<=").append(now);
		condition.addCommand(sb.toString());

		StringHash info = new StringHash();
		info.put("authority_status", -1);
		host.setInfo(object, condition, info);
	}

	public void clear(Host host) {
		if (host == null)
			return;

		TObject object = host.getObject("Authority");
		if (object == null) {
			StringBuilder sb = new StringBuilder();

			sb.append("Authority").append(":");
			sb.append(host.getLocaleObjectString("Authority", "message.error.objectNotFound"));
			host.foregroundMessage(sb.toString());
			return;
		}

		Condition condition = new Condition();
		// Only the -1 status that check writes is deleted, so records check has not yet marked
		// stay in place.
		condition.add("authority_status", -1L);

		host.delete(object, condition);
	}
}
