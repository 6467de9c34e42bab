// Stand-in for the office server's to-do path of the home screen (待办, OfficeClient: /resources/toDo/toDo_list).
// It keeps nothing of its own: the to-dos are read from the other modules' stores through their own list paths
// (so the user sees what those lists show him), one row per item still waiting for him: unread mails and
// notices, meetings he takes part in and has not answered, collaborates and documents at his step, tasks he
// executes, plans and reports he has to check, documents to read, open votes and surveys he has not answered,
// and today's calendar events. TYPE 00A answers the items of today, 00B the earlier ones (not calendar events),
// newest first, by PAGE_NO and PAGE_SIZE.
package officeserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
final class MainPaths {

	static void register(OfficeServer s) {
		s.handlers.put("/resources/toDo/toDo_list", (form, user) -> {
			String me = OfficeServer.str(user.get("USER_ID"));
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> m : list(s, user, "/resources/mail/list", "MAIL_LIST", "MAIL_TYPE", "AN")) {
				if (!"1".equals(m.get("READ_FLAG"))) {
					rows.add(row(m.get("MAIL_ID"), "1000", m.get("MAIL_TITLE"), m.get("MAIL_SEND"), m.get("SEND_TIME"), "USERID", m.get("UIDS")));
				}
			}
			for (Map<String, Object> n : list(s, user, "/resources/ebulletin/allList", "BULLETIN_LIST")) {
				if ("未读".equals(n.get("BULLETIN_STATE"))) {
					rows.add(row(n.get("BULLETIN_ID"), "1100", n.get("BULLETIN_TITLE"), n.get("BULLETIN_SENDER"), n.get("SEND_TIME")));
				}
			}
			for (Map<String, Object> r : list(s, user, "/resources/meeting/meetSearchList", "MEET_LIST", "TYPE_SEARCH", "00B")) {
				Map<String, Object> m = OfficeServer.find(s.store("meeting"), "MEETING_ID", OfficeServer.str(r.get("MEETING_ID")));
				boolean takesPart = Arrays.asList((m.get("MEET_ALL_STAFF") + "," + m.get("HOSTER_ID") + "," + m.get("RECORDER_ID")).split(",")).contains(me);
				boolean answered = false;
				for (Map<String, Object> c : s.store("meetConfirm")) {
					answered |= me.equals(c.get("USER_ID")) && m.get("MEETING_ID").equals(c.get("MEETING_ID"));
				}
				if (takesPart && !answered) {
					Map<String, Object> host = OfficeServer.find(s.users, "USER_ID", OfficeServer.str(m.get("HOSTER_ID")));
					Map<String, Object> row = row(m.get("MEETING_ID"), "1300", m.get("MEET_TITLE"), m.get("APPLY_PERSON"), m.get("APPLY_TIME"),
							"hoster", host == null ? "" : host.get("USER_NAME"), "startTime", m.get("MEET_START_TIME"), "endTime", m.get("MEET_END_TIME"));
					row.put("TIME", m.get("MEET_DATE"));
					rows.add(row);
				}
			}
			for (Map<String, Object> c : list(s, user, "/resources/collaborate/collaborate_list", "DOC_LIST", "DOC_TYPE", "00D")) {
				rows.add(row(c.get("DOC_ID"), "1600", "请审批《" + c.get("DOC_TITLE") + "》", c.get("DOC_USER"), c.get("CREATE_TIME"), "DETAILURL",
						"/collaborate/coll_detail?temType=" + c.get("TEM_TYPE") + "&currentTaskId=" + c.get("TASK_ID") + "&typeName=" + c.get("TEM_TYPE_NAME")));
			}
			for (Map<String, Object> r : list(s, user, "/resources/task/list", "MISSION_LIST", "LIST_TYPE", "00A")) {
				Map<String, Object> t = OfficeServer.find(s.store("task"), "TASK_ID", OfficeServer.str(r.get("TASK_ID")));
				Map<String, Object> creator = OfficeServer.find(s.users, "USER_ID", OfficeServer.str(t.get("CREATE_USER_ID")));
				rows.add(row(t.get("TASK_ID"), "1700", t.get("TASK_TITLE"), creator.get("USER_NAME"), t.get("CREATE_TIME"), "parent_id", t.get("PARENT_ID")));
			}
			for (Map<String, Object> r : list(s, user, "/resources/plan/list", "PLAN_LIST", "SUB_TYPE", "00C")) {
				rows.add(row(r.get("PLAN_ID"), "1800", r.get("PLAN_TITLE"), r.get("CREATER_NAME"), r.get("SUB_TIME")));
			}
			for (Map<String, Object> r : list(s, user, "/resources/report/report_list", "REPORT_LIST", "SUB_TYPE", "00C")) {
				rows.add(row(r.get("REPORT_ID"), "1900", r.get("REPORT_TITLE"), r.get("CREATER_NAME"), r.get("SUB_TIME")));
			}
			for (String kind : new String[] { "00I", "00U" }) {
				for (Map<String, Object> d : list(s, user, "/resources/doc/doc_list", "DOC_LIST", "DOC_KIND", kind, "DOC_TYPE", "00D")) {
					String assigned = (d.get("DOC_DATE") + ":00").substring(0, 19).replace(" ", "_");
					rows.add(row(d.get("DOC_ID"), "1500", "请办理《" + d.get("DOC_TITLE") + "》", d.get("DOC_SENDER"), d.get("DOC_DATE"), "type",
							kind.equals("00I") ? "00A" : "00B", "DETAILURL", "/doc/doc_detail?taskId=" + d.get("TASK_ID") + "&assignTime=" + assigned
									+ "&docSender=" + d.get("DOC_SENDER")));
				}
			}
			for (Map<String, Object> d : list(s, user, "/resources/doc/doc_read", "DOCREAD_LIST", "DOC_TYPE", "00D")) {
				rows.add(row(d.get("DOC_ID"), "1500", d.get("DOC_TITLE"), d.get("DOC_SENDER"), d.get("DOC_DATE"), "type", "00C", "DETAILURL", ""));
			}
			List<Object> voted = new ArrayList<Object>();
			for (Map<String, Object> v : list(s, user, "/resources/vote/list", "VOTE_LIST", "VOTE_TYPE", "2")) {
				voted.add(v.get("VOTE_ID"));
			}
			for (Map<String, Object> v : list(s, user, "/resources/vote/list", "VOTE_LIST")) {
				if (!voted.contains(v.get("VOTE_ID"))) {
					Map<String, Object> creator = OfficeServer.find(s.users, "USER_ID",
							OfficeServer.str(OfficeServer.find(s.store("vote"), "VOTE_ID", OfficeServer.str(v.get("VOTE_ID"))).get("CREATE_USER")));
					rows.add(row(v.get("VOTE_ID"), "2300", v.get("VOTE_SUBJECT"), creator.get("USER_NAME"), v.get("CREATE_TIME")));
				}
			}
			for (Map<String, Object> v : list(s, user, "/resources/survey/list", "SURVEY_LIST", "SURVEY_TYPE", "2")) {
				boolean answered = false;
				for (Map<String, Object> a : s.store("surveyAnswer")) {
					answered |= me.equals(a.get("USER_ID")) && v.get("SURVEY_ID").equals(a.get("SURVEY_ID"));
				}
				if (!answered) {
					rows.add(row(v.get("SURVEY_ID"), "2400", v.get("SURVEY_SUBJECT"), v.get("SURVEY_USER_NAME"), v.get("CREATE_TIME"),
							"DETAILURL", "/my-attended-survey!view?id=" + v.get("SURVEY_ID")));
				}
			}
			String today = OfficeServer.now().substring(0, 10);
			boolean ofToday = "00A".equals(form.get("TYPE"));
			if (ofToday) {
				for (Map<String, Object> e : list(s, user, "/resources/calendar/list", "SCHEDULE")) {
					if (OfficeServer.str(e.get("STARTTIME")).startsWith(today)) {
						rows.add(row(e.get("CALENDAR_ID"), "2700", e.get("CONTENT"), user.get("USER_NAME"), e.get("STARTTIME")));
					}
				}
			}
			List<Map<String, Object>> todo = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> r : rows) {
				String when = OfficeServer.str(r.get("WHEN"));
				if (ofToday ? when.startsWith(today) : when.compareTo(today) < 0) {
					todo.add(r);
				}
			}
			todo.sort((a, b) -> OfficeServer.str(b.get("WHEN")).compareTo(OfficeServer.str(a.get("WHEN"))));
			int size = Integer.parseInt(form.get("PAGE_SIZE")), no = Integer.parseInt(form.get("PAGE_NO"));
			List<Map<String, Object>> page = ofToday ? todo
					: todo.subList(Math.min((no - 1) * size, todo.size()), Math.min(no * size, todo.size()));
			for (Map<String, Object> r : page) {
				r.remove("WHEN");
			}
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			d.put("TODOLIST", new ArrayList<Map<String, Object>>(page));
			return d;
		});
	}

	/** The rows that another module's list path answers the user (all on one page). */
	private static List<Map<String, Object>> list(OfficeServer s, Map<String, Object> user, String path, String key,
			String... pairs) throws Exception {
		Map<String, String> form = new HashMap<String, String>();
		form.put("SID", OfficeServer.str(user.get("USER_ID")));
		form.put("PAGE_NO", "1");
		form.put("PAGE_SIZE", "10000");
		for (int i = 0; i < pairs.length; i += 2) {
			form.put(pairs[i], pairs[i + 1]);
		}
		List<Map<String, Object>> list = (List<Map<String, Object>>) s.handlers.get(path).handle(form, user).get(key);
		return list == null ? new ArrayList<Map<String, Object>>() : list;
	}

	/** A to-do row as the home list reads it; WHEN (when it came) picks the day and the order, and is not answered. */
	private static Map<String, Object> row(Object id, String bizType, Object title, Object from, Object time, Object... more) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("ID", OfficeServer.str(id));
		r.put("BIZTYPE", bizType);
		r.put("TITLE", OfficeServer.str(title));
		r.put("USER", OfficeServer.str(from));
		r.put("TIME", OfficeServer.str(time));
		for (int i = 0; i < more.length; i += 2) {
			r.put((String) more[i], OfficeServer.str(more[i + 1]));
		}
		r.put("WHEN", OfficeServer.str(time));
		return r;
	}
}
