// Stand-in for the office server's work plan paths (WorkplanClient). Plans are kept in the store
// ("plan") as the app posts them (STATE 00A sent, 00B draft; PLAN_DETAIL and PLAN_TARGET are the
// posted JSON arrays), with who of the checkers (PY_IDS) has read (READ) and approved (AUDITED)
// each; attachments are the files uploaded under its OBJECT_ID (FilePaths' "file"). A plan is seen
// by its writer and, once sent, by its checkers and copy recipients (COPY_IDS).
// The plans a unit asks for (rules: who asks, whom, which plan, by when) are seeded from the data
// file's "workplan" key; as with the report rules (ReportPaths), a person has written a rule's plan
// once they have sent a plan of its type to its creator. A plan not yet written opens by the rule's
// id (PLAN_ID), filled in from the rule.
// Comments on a plan go to the comment paths (NewsPaths saves, NoticePaths lists) under the plan's id, type 1800; a report
// made from a plan is a draft of its writer's in ReportPaths' store "report".
package officeserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

@SuppressWarnings("unchecked")
final class WorkplanPaths {

	private static final String[] FIELDS = { "PLAN_TITLE", "PLAN_TYPE", "STATE", "DISPLAY_TIME", "START_TIME", "END_TIME",
			"PY_IDS", "PY_NAMES", "COPY_IDS", "COPY_NAMES", "PLAN_CONTENT", "PLAN_DETAIL", "PLAN_TARGET", "OBJECT_ID",
			"SMS_FLAG", "MSG_FLAG" };

	static void register(OfficeServer s) {
		List<Map<String, Object>> rules = (List<Map<String, Object>>) ((Map<String, Object>) s.data.get("workplan")).get("rules");

		// 新增、暂存或发送计划: PLAN_ID 为自己的草稿时改写它, 否则 (新计划或要求写的计划) 新写一份
		s.handlers.put("/resources/plan/add", (form, user) -> {
			if (OfficeServer.blank(form.get("PLAN_TITLE"))) {
				throw new OfficeServer.Refusal("请输入计划标题!");
			}
			Object me = user.get("USER_ID");
			Map<String, Object> p = OfficeServer.find(s.store("plan"), "PLAN_ID", form.get("PLAN_ID"));
			if (p == null || !me.equals(p.get("CREATER")) || !"00B".equals(p.get("STATE"))) {
				p = new LinkedHashMap<String, Object>();
				p.put("PLAN_ID", s.newId());
				p.put("CREATER", me);
				s.store("plan").add(p);
			}
			for (String k : FIELDS) {
				p.put(k, OfficeServer.str(form.get(k)));
			}
			p.put("SUB_TIME", OfficeServer.now());
			p.put("READ", "");
			p.put("AUDITED", "");
			return null;
		});
		// 计划列表 SUB_TYPE: 00A 已发送, 00B 草稿箱, 00C 未审, 00D 已审(及抄送我的), 00E 我要求的还有人未交的计划
		s.handlers.put("/resources/plan/list", (form, user) -> {
			String sub = OfficeServer.str(form.get("SUB_TYPE")), type = OfficeServer.str(form.get("PLAN_TYPE"));
			Object me = user.get("USER_ID");
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> r : "00E".equals(sub) ? rules : s.store("plan")) {
				if (!(type.isEmpty() || type.equals(r.get("PLAN_TYPE")))
						|| !OfficeServer.str(r.get("PLAN_TITLE")).contains(OfficeServer.str(form.get("SEARCH_WORD")))) {
					continue;
				}
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("PLAN_TITLE", r.get("PLAN_TITLE"));
				m.put("PLAN_TYPE", r.get("PLAN_TYPE"));
				if ("00E".equals(sub)) {
					List<String> done = done(s, r);
					if (!me.equals(r.get("CREATER")) || done.size() == OfficeServer.ids(r.get("USERS")).size()) {
						continue;
					}
					m.put("PLAN_ID", r.get("RULEINFOM_ID"));
					m.put("DEAD_LINE", r.get("DEAD_LINE"));
					m.put("SUB_COUNT", String.valueOf(done.size()));
					m.put("NOT_SUB_COUNT", String.valueOf(OfficeServer.ids(r.get("USERS")).size() - done.size()));
				} else {
					boolean sent = "00A".equals(r.get("STATE")), mine = me.equals(r.get("CREATER"));
					boolean checker = sent && in(r.get("PY_IDS"), me), audited = in(r.get("AUDITED"), me);
					if (!(sub.equals("00A") && mine && sent || sub.equals("00B") && mine && !sent
							|| sub.equals("00C") && checker && !audited
							|| sub.equals("00D") && (checker && audited || sent && in(r.get("COPY_IDS"), me)))) {
						continue;
					}
					m.put("PLAN_ID", r.get("PLAN_ID"));
					m.put("CREATER_NAME", s.name(r.get("CREATER")));
					m.put("SUB_TIME", r.get("SUB_TIME"));
					m.put("PY_COUNT", String.valueOf(OfficeServer.ids(r.get("PY_IDS")).size()));
					m.put("PY_READ_COUNT", String.valueOf(OfficeServer.ids(r.get("READ")).size()));
				}
				rows.add(0, m);
			}
			int size = Integer.parseInt(form.get("PAGE_SIZE")), no = Integer.parseInt(form.get("PAGE_NO"));
			int from = Math.min((no - 1) * size, rows.size()), to = Math.min(from + size, rows.size());
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			d.put("PLAN_LIST", new ArrayList<Map<String, Object>>(rows.subList(from, to)));
			d.put("NEXT_PAGE", to < rows.size() ? String.valueOf(no + 1) : "");
			return d;
		});
		// 计划详情; 批阅人打开时记为已读. 要求写的计划(规则)给出其标题、类别、时间和批阅人(要求人)
		s.handlers.put("/resources/plan/view", (form, user) -> {
			Object me = user.get("USER_ID");
			Map<String, Object> rule = OfficeServer.find(rules, "RULEINFOM_ID", form.get("PLAN_ID"));
			Map<String, Object> p;
			if (rule != null && in(rule.get("USERS"), me)) {
				p = new LinkedHashMap<String, Object>(rule);
				p.put("PY_IDS", rule.get("CREATER"));
				p.put("PY_NAMES", s.name(rule.get("CREATER")));
				p.put("CREATER", me);
			} else {
				p = plan(s, form.get("PLAN_ID"), user);
				if (in(p.get("PY_IDS"), me) && !in(p.get("READ"), me)) {
					p.put("READ", add(p.get("READ"), me));
				}
			}
			List<String> py = OfficeServer.ids(p.get("PY_IDS")), names = OfficeServer.ids(p.get("PY_NAMES"));
			List<String> audited = new ArrayList<String>(), unaudited = new ArrayList<String>();
			for (int i = 0; i < py.size(); i++) {
				(in(p.get("AUDITED"), py.get(i)) ? audited : unaudited).add(i < names.size() ? names.get(i) : py.get(i));
			}
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			for (String k : new String[] { "PLAN_TITLE", "PLAN_TYPE", "DISPLAY_TIME", "START_TIME", "END_TIME", "PLAN_CONTENT",
					"OBJECT_ID", "SUB_TIME" }) {
				d.put(k, OfficeServer.str(p.get(k)));
			}
			d.put("SMS_FLAG", OfficeServer.blank(OfficeServer.str(p.get("SMS_FLAG"))) ? "1" : p.get("SMS_FLAG"));
			d.put("MSG_FLAG", OfficeServer.blank(OfficeServer.str(p.get("MSG_FLAG"))) ? "1" : p.get("MSG_FLAG"));
			d.put("CREATER_NAME", s.name(p.get("CREATER")));
			d.put("PY_USER_ID", OfficeServer.str(p.get("PY_IDS")));
			d.put("PY_USER", OfficeServer.str(p.get("PY_NAMES")));
			d.put("COPY_USER_ID", OfficeServer.str(p.get("COPY_IDS")));
			d.put("COPY_USER", OfficeServer.str(p.get("COPY_NAMES")));
			d.put("AUDITED_USER", String.join(",", audited));
			d.put("UNAUDITED_USER", String.join(",", unaudited));
			// 写计划的人在无人审阅前可撤销
			d.put("CANCLE_RIGHT", String.valueOf(me.equals(p.get("CREATER")) && "00A".equals(p.get("STATE")) && audited.isEmpty()));
			List<Map<String, Object>> details = new ArrayList<Map<String, Object>>();
			List<String> ds = json(p.get("PLAN_DETAIL")), ts = json(p.get("PLAN_TARGET"));
			for (int i = 0; i < ds.size(); i++) {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("PLAN_DETAIL", OfficeServer.str(ds.get(i)));
				m.put("PLAN_TARGET", i < ts.size() ? OfficeServer.str(ts.get(i)) : "");
				details.add(m);
			}
			d.put("PLAN_DETAIL_LIST", details);
			List<Map<String, Object>> files = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> f : s.store("file")) {
				if (!OfficeServer.blank(OfficeServer.str(p.get("OBJECT_ID"))) && p.get("OBJECT_ID").equals(f.get("OBJECT_ID"))) {
					Map<String, Object> m = new LinkedHashMap<String, Object>();
					m.put("PLAN_FILE_ID", f.get("FILE_ID"));
					m.put("PLAN_FILE_TITLE", f.get("FILE_NAME"));
					m.put("PLAN_FILE_TYPE", f.get("FILE_TYPE"));
					m.put("PLAN_FILE_SIZE", f.get("FILE_SIZE"));
					m.put("PLAN_FILE_URL", f.get("FILE_URL"));
					files.add(m);
				}
			}
			d.put("PLAN_FILE_LIST", files);
			return d;
		});
		// 审核: 未审核的批阅人
		s.handlers.put("/resources/plan/audit", (form, user) -> {
			Map<String, Object> p = plan(s, form.get("PLAN_ID"), user);
			if (!"00A".equals(p.get("STATE")) || !in(p.get("PY_IDS"), user.get("USER_ID")) || in(p.get("AUDITED"), user.get("USER_ID"))) {
				throw new OfficeServer.Refusal("您无权审核该计划");
			}
			p.put("AUDITED", add(p.get("AUDITED"), user.get("USER_ID")));
			return null;
		});
		// 撤销: 写计划的人在无人审阅前撤回, 计划回到草稿箱
		s.handlers.put("/resources/plan/cancle", (form, user) -> {
			Map<String, Object> p = plan(s, form.get("PLAN_ID"), user);
			if (!user.get("USER_ID").equals(p.get("CREATER")) || !"00A".equals(p.get("STATE")) || !OfficeServer.ids(p.get("AUDITED")).isEmpty()) {
				throw new OfficeServer.Refusal("计划已审阅, 不能撤销");
			}
			p.put("STATE", "00B");
			p.put("READ", "");
			return null;
		});
		// 计划总结: 以写计划的人的计划生成一份汇报草稿 (同类别、时间、批阅人、抄送人、内容、附件和明细)
		s.handlers.put("/resources/plan/create_report", (form, user) -> {
			Map<String, Object> p = plan(s, form.get("PLAN_ID"), user);
			if (!user.get("USER_ID").equals(p.get("CREATER")) || !"00A".equals(p.get("STATE"))) {
				throw new OfficeServer.Refusal("只能由计划的填写人生成汇报");
			}
			Map<String, Object> r = new LinkedHashMap<String, Object>();
			r.put("REPORT_ID", s.newId());
			r.put("USER_ID", user.get("USER_ID"));
			r.put("CREATER_NAME", user.get("USER_NAME"));
			String[][] fields = { { "PLAN_TITLE", "REPORT_TITLE" }, { "PLAN_TYPE", "REPORT_TYPE" }, { "DISPLAY_TIME", "DISPLAY_TIME" },
					{ "START_TIME", "START_TIME" }, { "END_TIME", "END_TIME" }, { "PY_IDS", "PY_USER_ID" }, { "PY_NAMES", "PY_USER" },
					{ "COPY_IDS", "COPY_USER_ID" }, { "COPY_NAMES", "COPY_USER" }, { "PLAN_CONTENT", "REPORT_CONTENT" },
					{ "OBJECT_ID", "OBJECT_ID" }, { "SMS_FLAG", "SMS_FLAG" }, { "MSG_FLAG", "MSG_FLAG" } };
			for (String[] f : fields) {
				r.put(f[1], OfficeServer.str(p.get(f[0])));
			}
			r.put("STATE", "1");
			List<Map<String, Object>> details = new ArrayList<Map<String, Object>>();
			List<String> ds = json(p.get("PLAN_DETAIL")), ts = json(p.get("PLAN_TARGET"));
			for (int i = 0; i < ds.size(); i++) {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("REPORT_DETAIL", OfficeServer.str(ds.get(i)));
				m.put("REPORT_TARGET", i < ts.size() ? OfficeServer.str(ts.get(i)) : "");
				details.add(m);
			}
			r.put("REPORT_DETAIL_LIST", details);
			r.put("SUB_TIME", OfficeServer.now());
			s.store("report").add(r);
			return null;
		});
		// 删除自己的计划 (PLAN_IDS 逗号分隔)
		s.handlers.put("/resources/plan/delete", (form, user) -> {
			for (String id : OfficeServer.ids(form.get("PLAN_IDS"))) {
				Map<String, Object> p = plan(s, id, user);
				if (!user.get("USER_ID").equals(p.get("CREATER"))) {
					throw new OfficeServer.Refusal("只能删除自己的计划");
				}
				s.store("plan").remove(p);
			}
			return null;
		});
		// 我要求的计划的提交情况
		s.handlers.put("/nma/mbe/plan_not_sub_view", (form, user) -> {
			Map<String, Object> rule = OfficeServer.find(rules, "RULEINFOM_ID", form.get("RULEINFOM_ID"));
			if (rule == null || !user.get("USER_ID").equals(rule.get("CREATER"))) {
				throw new OfficeServer.Refusal("该计划不存在");
			}
			List<String> done = done(s, rule), finish = new ArrayList<String>(), notFinish = new ArrayList<String>();
			for (String id : OfficeServer.ids(rule.get("USERS"))) {
				(done.contains(id) ? finish : notFinish).add(s.name(id));
			}
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			d.put("SUB_TIME", rule.get("DEAD_LINE"));
			d.put("FINISH", String.join(",", finish));
			d.put("NOT_FINISH", String.join(",", notFinish));
			return d;
		});
		// 要求我写而我还没有发送的计划 (列在 REPORT_LIST, 如 WorkplanAddActivity 所读)
		s.handlers.put("/nma/mbe/plan_not_write", (form, user) -> {
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> r : rules) {
				if (in(r.get("USERS"), user.get("USER_ID")) && !done(s, r).contains(OfficeServer.str(user.get("USER_ID")))) {
					Map<String, Object> m = new LinkedHashMap<String, Object>();
					m.put("PLAN_ID", r.get("RULEINFOM_ID"));
					m.put("PLAN_TITLE", r.get("PLAN_TITLE"));
					m.put("RULE_CREATER", s.name(r.get("CREATER")));
					rows.add(m);
				}
			}
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			d.put("REPORT_LIST", rows);
			d.put("NEXT_PAGE", "");
			return d;
		});
		// 评论: 能看到计划的人, 存取同 /resources/comment (类型 1800)
		s.handlers.put("/nma/mbe/plan_comment_add", (form, user) -> {
			plan(s, form.get("PLAN_ID"), user);
			form.put("BIZ_ID", form.get("PLAN_ID"));
			form.put("BIZ_TYPE", "1800");
			form.put("COMMENT_TYPE", "0");
			form.put("COMMON_CONTENT", form.get("PLAN_COMMENT_CONTENT"));
			return s.handlers.get("/resources/comment/save").handle(form, user);
		});
		s.handlers.put("/nma/mbe/plan_comment", (form, user) -> {
			plan(s, form.get("PLAN_ID"), user);
			form.put("BIZ_ID", form.get("PLAN_ID"));
			return s.handlers.get("/resources/comment/list").handle(form, user);
		});
	}

	/** A plan the user sees: their own, or one sent to them as checker or copy recipient. */
	private static Map<String, Object> plan(OfficeServer s, String id, Map<String, Object> user) {
		Map<String, Object> p = OfficeServer.find(s.store("plan"), "PLAN_ID", id);
		Object me = user.get("USER_ID");
		if (p == null || !me.equals(p.get("CREATER"))
				&& !("00A".equals(p.get("STATE")) && (in(p.get("PY_IDS"), me) || in(p.get("COPY_IDS"), me)))) {
			throw new OfficeServer.Refusal("该计划不存在或已被删除");
		}
		return p;
	}

	/** The people of a rule who have sent a plan of its type to its creator. */
	private static List<String> done(OfficeServer s, Map<String, Object> rule) {
		List<String> done = new ArrayList<String>();
		for (Map<String, Object> p : s.store("plan")) {
			if (in(rule.get("USERS"), p.get("CREATER")) && "00A".equals(p.get("STATE")) && rule.get("PLAN_TYPE").equals(p.get("PLAN_TYPE"))
					&& in(p.get("PY_IDS"), rule.get("CREATER")) && !done.contains(OfficeServer.str(p.get("CREATER")))) {
				done.add(OfficeServer.str(p.get("CREATER")));
			}
		}
		return done;
	}

	private static List<String> json(Object array) throws Exception {
		return OfficeServer.blank(OfficeServer.str(array)) ? new ArrayList<String>()
				: new ObjectMapper().readValue(OfficeServer.str(array), List.class);
	}

	private static boolean in(Object list, Object id) {
		return OfficeServer.ids(list).contains(OfficeServer.str(id));
	}

	private static String add(Object list, Object id) {
		List<String> ids = OfficeServer.ids(list);
		ids.add(OfficeServer.str(id));
		return String.join(",", ids);
	}
}
