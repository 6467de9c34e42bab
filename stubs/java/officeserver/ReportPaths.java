// Stand-in for the office server's work report paths (工作汇报: the "/resources/report/..." and "/nma/mbe/report_..."
// posts of ReportClient). A report's comments go through the shared comment paths (NewsPaths saves, NoticePaths lists).
// Reports are kept as the app posts them (store "report"): STATE "0" sends one to its checkers (PY_USER_ID) and copy
// users (COPY_USER_ID), "1" keeps it as its writer's draft. A reader's check (report_check) and a checker's refusal
// (report_not_pass) are kept in "reportCheck"; a refused report goes back to its writer's drafts, and a report sent
// again is checked again. The rules that ask people for reports (汇报要求) are the data file's "reportRules": a rule's
// user has reported once he has sent a report of the rule's type to the rule's creator.
package officeserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

@SuppressWarnings("unchecked")
final class ReportPaths {

	private static final ObjectMapper MAPPER = new ObjectMapper();
	/** Posted field -> stored field (the names the detail answers with). */
	private static final String[][] FIELDS = { { "REPORT_TITLE", "REPORT_TITLE" }, { "REPORT_TYPE", "REPORT_TYPE" },
			{ "STATE", "STATE" }, { "DISPLAY_TIME", "DISPLAY_TIME" }, { "START_TIME", "START_TIME" },
			{ "END_TIME", "END_TIME" }, { "PY_IDS", "PY_USER_ID" }, { "PY_NAMES", "PY_USER" },
			{ "COPY_IDS", "COPY_USER_ID" }, { "COPY_NAMES", "COPY_USER" }, { "REPORT_CONTENT", "REPORT_CONTENT" },
			{ "OBJECT_ID", "OBJECT_ID" }, { "SMS_FLAG", "SMS_FLAG" }, { "MSG_FLAG", "MSG_FLAG" } };

	static void register(OfficeServer s) {
		// LIST_TYPE 00A (mine): SUB_TYPE 00A sent, 00B drafts; LIST_TYPE 00B (to me): 00C not yet checked, 00D checked,
		// 00E the rules of mine that someone has not reported for. REPORT_TYPE "6" is every type.
		s.handlers.put("/resources/report/report_list", (form, user) -> {
			String me = OfficeServer.str(user.get("USER_ID")), sub = OfficeServer.str(form.get("SUB_TYPE"));
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			if ("00E".equals(sub)) {
				for (Map<String, Object> rule : (List<Map<String, Object>>) s.data.get("reportRules")) {
					List<String>[] done = done(s, rule);
					if (me.equals(rule.get("CREATER")) && !done[1].isEmpty() && matches(form, rule)) {
						Map<String, Object> row = row(rule, "REPORT_TITLE", "REPORT_TYPE", "DEAD_LINE");
						row.put("REPORT_ID", rule.get("RULEINFOM_ID"));
						row.put("SUB_COUNT", String.valueOf(done[0].size()));
						row.put("NOT_SUB_COUNT", String.valueOf(done[1].size()));
						rows.add(row);
					}
				}
			}
			List<Map<String, Object>> reports = s.store("report");
			for (int i = reports.size() - 1; i >= 0 && !"00E".equals(sub); i--) {
				Map<String, Object> r = reports.get(i);
				boolean mine = me.equals(r.get("USER_ID")), sent = "0".equals(r.get("STATE"));
				Map<String, Object> check = check(s, r, me);
				boolean shown = "00A".equals(sub) ? mine && sent : "00B".equals(sub) ? mine && !sent
						: reader(r, me) && ("00C".equals(sub) ? sent && check == null : "00D".equals(sub) && check != null);
				if (shown && matches(form, r)) {
					Map<String, Object> row = row(r, "REPORT_ID", "REPORT_TITLE", "REPORT_TYPE", "CREATER_NAME", "SUB_TIME");
					List<String> checkers = OfficeServer.ids(r.get("PY_USER_ID"));
					int read = 0;
					for (String id : checkers) {
						read += check(s, r, id) == null ? 0 : 1;
					}
					row.put("PY_COUNT", String.valueOf(checkers.size()));
					row.put("PY_READ_COUNT", String.valueOf(read));
					rows.add(row);
				}
			}
			return OfficeServer.page(rows, form, "REPORT_LIST");
		});
		// A new report (no REPORT_ID), or the writer's draft saved again.
		s.handlers.put("/resources/report/add", (form, user) -> {
			String me = OfficeServer.str(user.get("USER_ID"));
			Map<String, Object> r;
			if (OfficeServer.blank(form.get("REPORT_ID"))) {
				r = new LinkedHashMap<String, Object>();
				r.put("REPORT_ID", s.newId());
				r.put("USER_ID", me);
				r.put("CREATER_NAME", user.get("USER_NAME"));
				s.store("report").add(r);
			} else {
				r = OfficeServer.find(s.store("report"), "REPORT_ID", form.get("REPORT_ID"));
				if (r == null || !me.equals(r.get("USER_ID")) || "0".equals(r.get("STATE"))) {
					throw new OfficeServer.Refusal("只能修改自己的草稿");
				}
			}
			for (String[] f : FIELDS) {
				r.put(f[1], OfficeServer.str(form.get(f[0])));
			}
			String details = form.get("REPORT_DETAIL_LIST");
			r.put("REPORT_DETAIL_LIST", OfficeServer.blank(details) ? new ArrayList<Object>() : MAPPER.readValue(details, List.class));
			r.put("SUB_TIME", OfficeServer.now());
			final Object id = r.get("REPORT_ID");
			s.store("reportCheck").removeIf(c -> id.equals(c.get("REPORT_ID")));
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			d.put("REPORT_ID", id);
			return d;
		});
		// The report with who has checked it (AUDITED_USER) and who not yet (UNAUDITED_USER), and its attachments.
		s.handlers.put("/resources/report/report_view", (form, user) -> {
			Map<String, Object> r = visible(s, form.get("REPORT_ID"), OfficeServer.str(user.get("USER_ID")));
			Map<String, Object> d = new LinkedHashMap<String, Object>(r);
			List<String> audited = new ArrayList<String>(), unaudited = new ArrayList<String>();
			for (String id : OfficeServer.ids(r.get("PY_USER_ID"))) {
				Map<String, Object> c = check(s, r, id);
				(c != null && "1".equals(c.get("PASS")) ? audited : unaudited).add(name(s, id));
			}
			d.put("AUDITED_USER", String.join(",", audited));
			d.put("UNAUDITED_USER", String.join(",", unaudited));
			List<Map<String, Object>> files = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> f : s.store("file")) {
				if (!OfficeServer.blank(OfficeServer.str(r.get("OBJECT_ID"))) && r.get("OBJECT_ID").equals(f.get("OBJECT_ID"))) {
					Map<String, Object> m = new LinkedHashMap<String, Object>();
					for (String k : new String[] { "ID", "TITLE", "TYPE", "SIZE", "URL" }) {
						m.put("REPORT_FILE_" + k, f.get(k.equals("TITLE") ? "FILE_NAME" : "FILE_" + k));
					}
					files.add(m);
				}
			}
			d.put("REPORT_FILE_LIST", files);
			return d;
		});
		// A reader (checker or copy user) checks the report; a checker may refuse it instead.
		s.handlers.put("/resources/report/report_check", (form, user) -> check(s, form, user, "1"));
		s.handlers.put("/resources/report/report_not_pass", (form, user) -> check(s, form, user, "0"));
		s.handlers.put("/resources/report/report_del", (form, user) -> {
			for (String id : OfficeServer.ids(form.get("REPORT_IDS"))) {
				Map<String, Object> r = OfficeServer.find(s.store("report"), "REPORT_ID", id);
				if (r == null || !user.get("USER_ID").equals(r.get("USER_ID"))) {
					throw new OfficeServer.Refusal("只能删除自己的汇报");
				}
				s.store("report").remove(r);
			}
			return null;
		});
		// A rule of the user's: its deadline, who has reported for it and who not.
		s.handlers.put("/nma/mbe/report_not_sub_view", (form, user) -> {
			for (Map<String, Object> rule : (List<Map<String, Object>>) s.data.get("reportRules")) {
				if (rule.get("RULEINFOM_ID").equals(form.get("RULEINFOM_ID")) && user.get("USER_ID").equals(rule.get("CREATER"))) {
					List<String>[] done = done(s, rule);
					Map<String, Object> d = new LinkedHashMap<String, Object>();
					d.put("SUB_TIME", rule.get("DEAD_LINE"));
					d.put("FINISH", names(s, done[0]));
					d.put("NOT_FINISH", names(s, done[1]));
					return d;
				}
			}
			throw new OfficeServer.Refusal("汇报要求不存在");
		});
	}

	/** Keeps the user's check ("1") or refusal ("0") of the report; a refused report goes back to its writer. */
	private static Map<String, Object> check(OfficeServer s, Map<String, String> form, Map<String, Object> user, String pass) {
		String me = OfficeServer.str(user.get("USER_ID"));
		Map<String, Object> r = visible(s, form.get("REPORT_ID"), me);
		if (!"0".equals(r.get("STATE")) || !(pass.equals("1") ? reader(r, me) : OfficeServer.ids(r.get("PY_USER_ID")).contains(me))) {
			throw new OfficeServer.Refusal("您不能审阅该汇报");
		}
		s.store("reportCheck").remove(check(s, r, me));
		Map<String, Object> c = new LinkedHashMap<String, Object>();
		c.put("REPORT_ID", r.get("REPORT_ID"));
		c.put("USER_ID", me);
		c.put("PASS", pass);
		c.put("TIME", OfficeServer.now());
		s.store("reportCheck").add(c);
		if ("0".equals(pass)) {
			r.put("STATE", "1");
		}
		return null;
	}

	/** The report, if the user wrote it or reads it. */
	private static Map<String, Object> visible(OfficeServer s, String id, String me) {
		Map<String, Object> r = OfficeServer.find(s.store("report"), "REPORT_ID", id);
		if (r == null || !me.equals(r.get("USER_ID")) && !reader(r, me)) {
			throw new OfficeServer.Refusal("汇报不存在或已被删除");
		}
		return r;
	}

	private static Map<String, Object> check(OfficeServer s, Map<String, Object> r, String userId) {
		for (Map<String, Object> c : s.store("reportCheck")) {
			if (c.get("REPORT_ID").equals(r.get("REPORT_ID")) && c.get("USER_ID").equals(userId)) {
				return c;
			}
		}
		return null;
	}

	private static boolean reader(Map<String, Object> r, String me) {
		return OfficeServer.ids(r.get("PY_USER_ID")).contains(me) || OfficeServer.ids(r.get("COPY_USER_ID")).contains(me);
	}

	/** The rule's users who have sent a report of its type to its creator [0], and the others [1]. */
	private static List<String>[] done(OfficeServer s, Map<String, Object> rule) {
		List<String>[] done = new List[] { new ArrayList<String>(), new ArrayList<String>() };
		for (String id : OfficeServer.ids(rule.get("USERS"))) {
			boolean sent = false;
			for (Map<String, Object> r : s.store("report")) {
				sent |= id.equals(r.get("USER_ID")) && "0".equals(r.get("STATE")) && rule.get("REPORT_TYPE").equals(r.get("REPORT_TYPE"))
						&& OfficeServer.ids(r.get("PY_USER_ID")).contains(rule.get("CREATER"));
			}
			done[sent ? 0 : 1].add(id);
		}
		return done;
	}

	/** REPORT_TYPE ("6": all) and SEARCH_WORD (in the title). */
	private static boolean matches(Map<String, String> form, Map<String, Object> r) {
		String type = OfficeServer.str(form.get("REPORT_TYPE")), word = OfficeServer.str(form.get("SEARCH_WORD"));
		return ("6".equals(type) || OfficeServer.blank(type) || type.equals(r.get("REPORT_TYPE")))
				&& OfficeServer.str(r.get("REPORT_TITLE")).contains(word.trim());
	}

	private static String name(OfficeServer s, String id) {
		Map<String, Object> u = OfficeServer.find(s.users, "USER_ID", id);
		return u == null ? id : OfficeServer.str(u.get("USER_NAME"));
	}

	private static String names(OfficeServer s, List<String> ids) {
		List<String> names = new ArrayList<String>();
		for (String id : ids) {
			names.add(name(s, id));
		}
		return String.join(",", names);
	}

	private static Map<String, Object> row(Map<String, Object> from, String... keys) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		for (String k : keys) {
			row.put(k, OfficeServer.str(from.get(k)));
		}
		return row;
	}
}
