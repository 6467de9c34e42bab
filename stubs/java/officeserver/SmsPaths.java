// Stand-in for the office server's SMS path (短信群发): keeps one record per number of each send
// under "sms"; the server's SMS gateway, which would deliver them, is not stood in for.
package officeserver;

import java.util.LinkedHashMap;
import java.util.Map;

final class SmsPaths {

	static void register(OfficeServer s) {
		// MOBILES and NAMES come index-aligned, joined by ';' or ',' (MesSendActivity uses both); CONTENT
		// already carries the sender's "[name]" suffix.
		s.handlers.put("/resources/sms/send", (form, user) -> {
			String[] mobiles = OfficeServer.str(form.get("MOBILES")).split("[;,]");
			String[] names = OfficeServer.str(form.get("NAMES")).split("[;,]");
			for (int i = 0; i < mobiles.length; i++) {
				Map<String, Object> r = new LinkedHashMap<String, Object>();
				r.put("ID", s.newId());
				r.put("USER_ID", user.get("USER_ID"));
				r.put("MOBILE", mobiles[i]);
				r.put("NAME", i < names.length ? names[i] : "");
				r.put("CONTENT", OfficeServer.str(form.get("CONTENT")));
				r.put("SEND_TIME", OfficeServer.now());
				s.store("sms").add(r);
			}
			return null;
		});
	}
}
