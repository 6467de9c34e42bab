// Stand-in for the office server's calendar paths (日程安排, the "/resources/calendar/..." posts of CalendarClient).
// Events are kept as the app posts them (store "calendar", one record per event, owned by USER_ID); the lists
// and details answer from that store. Who may keep whose calendar (日程委托) is the seed under "calendarAgents"
// in office-data.json: an agent (AGENT_ID) adds, edits and deletes events in the calendars of its mandators.
package officeserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
final class CalendarPaths {

	private static final String[] FIELDS = { "CALENDAR_ID", "USER_ID", "CONTENT", "STARTTIME", "ENDTIME", "IMPORT",
			"REMIND_STATUS", "REMIND_TIME" };

	static void register(OfficeServer s) {
		// The user's own events, with the agent flag ("00Y" when the user keeps someone else's calendar).
		s.handlers.put("/resources/calendar/list", (form, user) -> {
			String me = OfficeServer.str(user.get("USER_ID"));
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> e : s.store("calendar")) {
				if (me.equals(e.get("USER_ID"))) {
					list.add(new LinkedHashMap<String, Object>(e));
				}
			}
			Map<String, Object> d = agent(s, me);
			d.put("SCHEDULE", list);
			return d;
		});
		s.handlers.put("/nma/mbe/schedule_agent", (form, user) -> agent(s, OfficeServer.str(user.get("USER_ID"))));
		// The users whose calendars the agent keeps.
		s.handlers.put("/resources/calendar/agent_list", (form, user) -> {
			String agentId = OfficeServer.blank(form.get("AGENT_ID")) ? OfficeServer.str(user.get("USER_ID"))
					: form.get("AGENT_ID");
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (String id : mandators(s, agentId)) {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("MANDATORY_ID", id);
				m.put("MANDATORY_NAME", OfficeServer.str(OfficeServer.find(s.users, "USER_ID", id).get("USER_NAME")));
				list.add(m);
			}
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			d.put("AGENT_LIST", list);
			return d;
		});
		// New (no CALENDAR_ID) or changed event; USER_ID names the mandator an agent adds it for.
		s.handlers.put("/resources/calendar/save", (form, user) -> {
			String me = OfficeServer.str(user.get("USER_ID"));
			if (OfficeServer.blank(form.get("CONTENT"))) {
				throw new OfficeServer.Refusal("日程内容不能为空！");
			}
			if (OfficeServer.str(form.get("STARTTIME")).compareTo(OfficeServer.str(form.get("ENDTIME"))) >= 0) {
				throw new OfficeServer.Refusal("结束时间不能早于或等于开始时间！");
			}
			Map<String, Object> e;
			if (OfficeServer.blank(form.get("CALENDAR_ID"))) {
				String owner = OfficeServer.blank(form.get("USER_ID")) ? me : form.get("USER_ID");
				if (!owner.equals(me) && !mandators(s, me).contains(owner)) {
					throw new OfficeServer.Refusal("无权安排该用户的日程");
				}
				e = new LinkedHashMap<String, Object>();
				e.put("CALENDAR_ID", s.newId());
				e.put("USER_ID", owner);
				e.put("CREATE_USER_ID", me);
				e.put("CREATE_TIME", OfficeServer.now());
				s.store("calendar").add(e);
			} else {
				e = event(s, form, me);
			}
			for (String k : new String[] { "CONTENT", "STARTTIME", "ENDTIME", "IMPORT", "REMIND_STATUS", "REMIND_TIME" }) {
				e.put(k, OfficeServer.str(form.get(k)));
			}
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			d.put("CALENDAR_ID", e.get("CALENDAR_ID"));
			return d;
		});
		s.handlers.put("/resources/calendar/detail", (form, user) -> {
			Map<String, Object> e = event(s, form, OfficeServer.str(user.get("USER_ID")));
			Map<String, Object> c = new LinkedHashMap<String, Object>();
			for (String k : FIELDS) {
				c.put(k, OfficeServer.str(e.get(k)));
			}
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			d.put("CALENDAR", c);
			return d;
		});
		s.handlers.put("/resources/calendar/delete", (form, user) -> {
			s.store("calendar").remove(event(s, form, OfficeServer.str(user.get("USER_ID"))));
			return null;
		});
	}

	/** AGENT_FLAG "00Y" and AGENT_ID when the user keeps someone's calendar, else "00N". */
	private static Map<String, Object> agent(OfficeServer s, String userId) {
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		boolean agent = !mandators(s, userId).isEmpty();
		d.put("AGENT_FLAG", agent ? "00Y" : "00N");
		d.put("AGENT_ID", agent ? userId : "");
		return d;
	}

	/** The users whose calendars agentId keeps. */
	private static List<String> mandators(OfficeServer s, String agentId) {
		List<String> ids = new ArrayList<String>();
		for (Map<String, Object> a : (List<Map<String, Object>>) s.data.get("calendarAgents")) {
			if (agentId.equals(a.get("AGENT_ID"))) {
				ids.add(OfficeServer.str(a.get("MANDATORY_ID")));
			}
		}
		return ids;
	}

	/** The event named by CALENDAR_ID, if it is the user's or a mandator's. */
	private static Map<String, Object> event(OfficeServer s, Map<String, String> form, String me) {
		Map<String, Object> e = OfficeServer.find(s.store("calendar"), "CALENDAR_ID", form.get("CALENDAR_ID"));
		if (e == null || !me.equals(e.get("USER_ID")) && !mandators(s, me).contains(e.get("USER_ID"))) {
			throw new OfficeServer.Refusal("日程不存在或已被删除");
		}
		return e;
	}
}
