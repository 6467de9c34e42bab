// Stand-in for the office server's paths of the Mine tab: feedback is kept as posted under
// "feedback"; the signature is changed on the user (the next login answers it); the cloud backup of
// the phone's contacts is kept per user under "contactBackup" (a new backup replaces the old one).
package officeserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

final class MinePaths {

	static void register(OfficeServer s) {
		s.handlers.put("/resources/feedback/feedback_add", (form, user) -> {
			Map<String, Object> r = new LinkedHashMap<String, Object>();
			r.put("ADVICE_ID", s.newId());
			r.put("USER_ID", user.get("USER_ID"));
			r.put("ADVICE_TITLE", OfficeServer.str(form.get("ADVICE_TITLE")));
			r.put("ADVICE_CONTENT", OfficeServer.str(form.get("ADVICE_CONTENT")));
			r.put("TIME", OfficeServer.now());
			s.store("feedback").add(r);
			return null;
		});
		s.handlers.put("/resources/sys/signature", (form, user) -> {
			user.put("SIGNATURE", OfficeServer.str(form.get("SIGNATURE")));
			return null;
		});
		// CONTACT_LIST: a JSON array of {"NAME","PHONE"}.
		s.handlers.put("/resources/backup/contact_backup", (form, user) -> {
			s.store("contactBackup").remove(backup(s, user));
			Map<String, Object> r = new LinkedHashMap<String, Object>();
			r.put("USER_ID", user.get("USER_ID"));
			r.put("CONTACT_LIST", new ObjectMapper().readValue(OfficeServer.str(form.get("CONTACT_LIST")), List.class));
			r.put("BACKUP_TIME", OfficeServer.now());
			s.store("contactBackup").add(r);
			return new LinkedHashMap<String, Object>(r);
		});
		s.handlers.put("/resources/backup/contact_list", (form, user) -> {
			Map<String, Object> r = backup(s, user);
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			d.put("CONTACT_LIST", r == null ? new ArrayList<Object>() : r.get("CONTACT_LIST"));
			d.put("BACKUP_TIME", r == null ? "" : r.get("BACKUP_TIME"));
			return d;
		});
	}

	/** The user's backup, or null before the first. */
	private static Map<String, Object> backup(OfficeServer s, Map<String, Object> user) {
		return OfficeServer.find(s.store("contactBackup"), "USER_ID", OfficeServer.str(user.get("USER_ID")));
	}
}
