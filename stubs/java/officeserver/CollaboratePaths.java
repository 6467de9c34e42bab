// Stand-in for the office server's collaborate (审批) paths (CollborateClient): the templates, the
// lists, a collaborate's detail, its flow and its opinions.
// The templates (by type, each with its form FIELDS and flow ACTIVITIES) are the data file's
// "collaborate" key, which also seeds a few collaborates into the store ("collaborate"). A
// collaborate keeps its creator (CREATE_USER), form (DOC_JSON, the field list), one task per
// person and step (TASKS: STEP_ID, ACTIVITY_CODE, USER_ID, STATE "0" pending / "1" handled,
// DEAL_TIME) and the opinions given (SIGNS: TASK_ID, USER_ID, SIGN_TIME, SIGN_TYPE,
// SIGN_OPIONION); DOCUMENT_STATE "2" once finished. Its attachments are the files kept under its
// DOC_ID (store "file", uploaded with objectId). The posts that start and handle one go into the
// same records: coll_add keeps a draft (DOCUMENT_STATE "0", out of the lists until submitted),
// coll_transaction / coll_select_sbumit close my task, keep the form, opinions (handwritten ones with
// SIGN_IMAGE, shown by the coll_hand_web page) and open the next step's tasks (or finish it),
// coll_roll_back reopens an earlier step (its tasks carry BACK_USER, BACK_CODE). Each step's
// candidates are the data file's activity USERS; common opinions are the data file's IDEAS and
// the user's own (store "collaborateIdea").
package officeserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Registers the collaborate posts on the server's handler maps and first rebuilds each seeded
 * doc's VALUES, keyed by field ID, into the full field list of its template, so seeded and newly
 * added collaborates share one record shape in the "collaborate" store. Every handler finds its
 * record by DOC_ID or WORKFLOW_ID and changes it in place: myTask and kind pick the caller's task
 * and list for each record, while pending admits only the caller's open task. A submit or
 * roll-back closes that task and then adds the new tasks under nextStep, one above the highest
 * STEP_ID so far. Templates, activities and candidates are re-read from the data file on each
 * call.
 */
@SuppressWarnings("unchecked")
final class CollaboratePaths {

	static final String PENDING = "00D", HANDLED = "00E", FINISHED = "00F";

	static void register(OfficeServer s) {
		Map<String, Object> seed = (Map<String, Object>) s.data.get("collaborate");
		for (Map<String, Object> c : (List<Map<String, Object>>) seed.get("docs")) {
			// the seed gives the form's values by field ID; the store keeps the whole field list
			List<Map<String, Object>> fields = new ArrayList<Map<String, Object>>();
			Map<String, Object> values = (Map<String, Object>) c.remove("VALUES");
			for (Map<String, Object> f : (List<Map<String, Object>>) template(s, c.get("TEM_TYPE")).get("FIELDS")) {
				Map<String, Object> field = new LinkedHashMap<String, Object>(f);
				field.put("VALUE", OfficeServer.str(values.get(f.get("ID"))));
				fields.add(field);
			}
			c.put("DOC_JSON", fields);
			s.store("collaborate").add(c);
		}

		// 模板分类, 每个模板带我的待办数
		s.handlers.put("/resources/collaborate/coll_temtypeList", (form, user) -> {
			List<Map<String, Object>> types = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> t : (List<Map<String, Object>>) seed.get("types")) {
				List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> tem : (List<Map<String, Object>>) t.get("ITEMS")) {
					int count = 0;
					for (Map<String, Object> c : s.store("collaborate")) {
						count += tem.get("DOCUMENT_TEM_TYPE").equals(c.get("TEM_TYPE"))
								&& PENDING.equals(kind(c, user.get("USER_ID"))) ? 1 : 0;
					}
					Map<String, Object> m = new LinkedHashMap<String, Object>();
					m.put("DOCUMENT_TEM_TYPE", tem.get("DOCUMENT_TEM_TYPE"));
					m.put("DOCUMENT_TEM_NAME", tem.get("DOCUMENT_TEM_NAME"));
					m.put("MOA_ICON", tem.get("MOA_ICON"));
					m.put("TODO_COUNT", String.valueOf(count));
					items.add(m);
				}
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("COLL_TEMTYPE_NAME", t.get("COLL_TEMTYPE_NAME"));
				m.put("COLL_TEMTYPE_ITEMLIST", items);
				types.add(m);
			}
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			d.put("COLL_TEMTYPE_LIST", types);
			return d;
		});

		// 列表: DOCUMENT_TEM_TYPE 模板(空为全部), DOC_TYPE 00D 待办 / 00E 在办 / 00F 办结, DOC_TITLE 标题关键字
		s.handlers.put("/resources/collaborate/collaborate_list", (form, user) -> {
			String tem = OfficeServer.str(form.get("DOCUMENT_TEM_TYPE"));
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> c : s.store("collaborate")) {
				if ((tem.isEmpty() || tem.equals(c.get("TEM_TYPE"))) && OfficeServer.str(form.get("DOC_TYPE")).equals(kind(c, user.get("USER_ID")))
						&& OfficeServer.str(c.get("DOC_TITLE")).contains(OfficeServer.str(form.get("DOC_TITLE")))) {
					Map<String, Object> t = template(s, c.get("TEM_TYPE"));
					Map<String, Object> creator = OfficeServer.find(s.users, "USER_ID", OfficeServer.str(c.get("CREATE_USER")));
					Map<String, Object> r = new LinkedHashMap<String, Object>();
					r.put("DOC_ID", c.get("DOC_ID"));
					r.put("TASK_ID", myTask(c, user.get("USER_ID")).get("TASK_ID"));
					r.put("DOC_TITLE", c.get("DOC_TITLE"));
					r.put("DOC_USER", creator.get("USER_NAME"));
					r.put("USER_PHOTO_ADRESS", OfficeServer.str(creator.get("USER_IMG")));
					r.put("CREATE_TIME", c.get("CREATE_TIME"));
					r.put("COLLABORATE_DOC_NO", c.get("COLLABORATE_DOC_NO"));
					r.put("COLLABORATE_LEVEL", c.get("COLLABORATE_LEVEL"));
					r.put("DOC_EXT", t.get("DOC_EXT"));
					r.put("TEM_TYPE", c.get("TEM_TYPE"));
					r.put("TEM_TYPE_NAME", t.get("DOCUMENT_TEM_NAME"));
					rows.add(r);
				}
			}
			rows.sort((a, b) -> OfficeServer.str(b.get("CREATE_TIME")).compareTo(OfficeServer.str(a.get("CREATE_TIME"))));
			Map<String, Object> d = OfficeServer.page(rows, form, "DOC_LIST");
			// DOC_TYPE: 模板的格式 (frm 才能在手机上新增)
			d.put("DOC_TYPE", tem.isEmpty() ? "" : template(s, tem).get("DOC_EXT"));
			d.put("NEW_RIGHT", "yes");
			return d;
		});

		// 查看: 表单字段 (只读), 附件, 流程号和状态
		s.handlers.put("/resources/collaborate/coll_y_detail", (form, user) -> {
			Map<String, Object> c = OfficeServer.find(s.store("collaborate"), "DOC_ID", form.get("DOC_ID"));
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			d.put("IS_EXIST_DOC", c == null ? "-1" : "1");
			if (c == null) {
				d.put("DOC_ID", form.get("DOC_ID"));
				d.put("DOC_JSON", "[]");
				return d;
			}
			List<Map<String, Object>> fields = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> f : (List<Map<String, Object>>) c.get("DOC_JSON")) {
				Map<String, Object> field = new LinkedHashMap<String, Object>(f);
				field.put("RIGHT", "HIDDEN".equals(f.get("RIGHT")) ? "HIDDEN" : "READONLY");
				fields.add(field);
			}
			d.put("DOC_ID", c.get("DOC_ID"));
			d.put("WORKFLOW_ID", c.get("WORKFLOW_ID"));
			d.put("DOCUMENT_STATE", c.get("DOCUMENT_STATE"));
			d.put("VIEW_HAND_WEB", handWeb(s, c));
			d.put("DOC_JSON", new ObjectMapper().writeValueAsString(fields));
			d.put("DOC_FILE", files(s, c));
			return d;
		});

		// 流程: 走过的每一步 (同一 STEP_ID 的任务), 其办理人和状态
		s.handlers.put("/resources/collaborate/coll_flow_list", (form, user) -> {
			Map<String, Object> c = OfficeServer.find(s.store("collaborate"), "WORKFLOW_ID", form.get("WORKFLOW_ID"));
			if (c == null) {
				throw new OfficeServer.Refusal("流程不存在");
			}
			return s.flows((List<Map<String, Object>>) c.get("TASKS"), task -> activity(s, c, task).get("ACTIVITY_NAME"),
					task -> activity(s, c, task).get("SPLIT_TYPE"));
		});

		// 意见: 各步办理人的签批
		s.handlers.put("/resources/collaborate/coll_opinion_list", (form, user) -> {
			Map<String, Object> c = OfficeServer.find(s.store("collaborate"), "DOC_ID", form.get("DOC_ID"));
			List<Map<String, Object>> signs = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> sign : c == null ? new ArrayList<Map<String, Object>>()
					: (List<Map<String, Object>>) c.get("SIGNS")) {
				Map<String, Object> task = OfficeServer.find((List<Map<String, Object>>) c.get("TASKS"), "TASK_ID",
						OfficeServer.str(sign.get("TASK_ID")));
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("SIGN_TASK_NAME", activity(s, c, task).get("ACTIVITY_NAME"));
				m.put("SIGN_USER_NAME", s.name(sign.get("USER_ID")));
				m.put("SIGN_TIME", sign.get("SIGN_TIME"));
				m.put("SIGN_TYPE", sign.get("SIGN_TYPE"));
				m.put("SIGN_OPIONION", sign.get("SIGN_OPIONION"));
				signs.add(m);
			}
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			d.put("SIGNS", signs);
			return d;
		});
		actions(s, seed);
	}

	// ---- starting and handling one (CollborateAddActivity, CollborateDealActivity and the screens they open) ----

	private static final ObjectMapper MAPPER = new ObjectMapper();
	/** COLLABORATE_LEVEL as the app posts it (1, 2, 3) and as the lists show it */
	private static final List<String> LEVELS = Arrays.asList("", "普通", "紧急", "特急");

	private static void actions(OfficeServer s, Map<String, Object> seed) {
		// 新增: 草稿 (DOCUMENT_STATE "0", 提交前不进列表), 第一环节是我的待办; 下拉框的 VALUE 为其选项
		s.handlers.put("/resources/collaborate/coll_add", (form, user) -> {
			Map<String, Object> t = template(s, form.get("TEM_TYPE"));
			List<Map<String, Object>> fields = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> f : (List<Map<String, Object>>) t.get("FIELDS")) {
				Map<String, Object> field = new LinkedHashMap<String, Object>(f);
				field.put("VALUE", OfficeServer.str(f.get("OPTIONS")));
				fields.add(field);
			}
			Map<String, Object> c = new LinkedHashMap<String, Object>();
			c.put("DOC_ID", s.newId());
			c.put("WORKFLOW_ID", s.newId());
			c.put("TEM_TYPE", t.get("DOCUMENT_TEM_TYPE"));
			c.put("DOC_TITLE", "");
			c.put("CREATE_USER", user.get("USER_ID"));
			c.put("CREATE_TIME", OfficeServer.now());
			c.put("COLLABORATE_LEVEL", "普通");
			c.put("COLLABORATE_DOC_NO", "XT-" + c.get("DOC_ID"));
			c.put("DOCUMENT_STATE", "0");
			c.put("DOC_JSON", fields);
			c.put("TASKS", new ArrayList<Map<String, Object>>());
			c.put("SIGNS", new ArrayList<Map<String, Object>>());
			Object first = activities(s, c).get(0).get("ACTIVITY_CODE");
			tasks(c).add(task(s, "1", first, user.get("USER_ID")));
			s.store("collaborate").add(c);
			return detail(s, c, user);
		});

		// 办理: 我在此环节的待办 (第一环节可改表单, 其后各环节签一条意见)
		s.handlers.put("/resources/collaborate/coll_detail", (form, user) -> {
			Map<String, Object> c = OfficeServer.find(s.store("collaborate"), "DOC_ID", form.get("DOC_ID"));
			if (c == null) {
				Map<String, Object> d = new LinkedHashMap<String, Object>(), dd = new LinkedHashMap<String, Object>();
				dd.put("IS_EXIST_DOC", "-1");
				d.put("DOC_DETAIL", dd);
				d.put("DOC_JSON", "[]");
				return d;
			}
			return detail(s, c, user);
		});

		// 下一环节: 本环节之后的各环节及其候选办理人 (最后一环节之后为结束 "-1")
		s.handlers.put("/resources/collaborate/coll_select_users", (form, user) -> {
			Map<String, Object> c = OfficeServer.find(s.store("collaborate"), "DOC_ID", form.get("DOC_ID"));
			Map<String, Object> task = pending(c, form.get("TASK_ID"), user);
			List<Map<String, Object>> next = new ArrayList<Map<String, Object>>();
			if (task != null) {
				List<Map<String, Object>> acts = activities(s, c);
				for (int i = acts.indexOf(activity(s, c, task)) + 1; i < acts.size(); i++) {
					next.add(step(s, acts.get(i), (List<Object>) acts.get(i).get("USERS")));
				}
				if (next.isEmpty()) {
					Map<String, Object> end = new LinkedHashMap<String, Object>();
					end.put("ACTIVITY_CODE", "-1");
					end.put("ACTIVITY_NAME", "结束");
					next.add(end);
				}
			}
			return selectable(task, next);
		});

		// 回退给我的待办: 交回回退人所在环节
		s.handlers.put("/resources/collaborate/coll_back_select_users", (form, user) -> {
			Map<String, Object> c = OfficeServer.find(s.store("collaborate"), "WORKFLOW_ID", form.get("WORKFLOW_ID"));
			Map<String, Object> task = pending(c, form.get("TASK_ID"), user);
			List<Map<String, Object>> back = new ArrayList<Map<String, Object>>();
			if (task != null && task.containsKey("BACK_USER")) {
				Map<String, Object> a = OfficeServer.find(activities(s, c), "ACTIVITY_CODE", OfficeServer.str(task.get("BACK_CODE")));
				back.add(step(s, a, Arrays.asList(task.get("BACK_USER"))));
			}
			return selectable(task, back);
		});

		// 提交: 直接 (按流程交下一环节的全部候选人, 最后一环节则办结) 或按所选环节和人员 (DOC_ACTIVITY)
		OfficeServer.Handler submit = (form, user) -> {
			Map<String, Object> c = OfficeServer.find(s.store("collaborate"), "DOC_ID", form.get("DOC_ID"));
			Map<String, Object> task = pending(c, form.get("TASK_ID"), user);
			if (task == null) {
				throw new OfficeServer.Refusal("该记录已被办理!");
			}
			List<Map<String, Object>> acts = activities(s, c);
			Map<String, List<Object>> next = new LinkedHashMap<String, List<Object>>();
			if (form.containsKey("DOC_ACTIVITY")) {
				for (Map<String, Object> e : (List<Map<String, Object>>) MAPPER.readValue(form.get("DOC_ACTIVITY"), List.class)) {
					String code = OfficeServer.str(e.get("activityCode"));
					List<Object> users = new ArrayList<Object>();
					for (Map<String, Object> u : e.get("userList") == null ? new ArrayList<Map<String, Object>>()
							: (List<Map<String, Object>>) e.get("userList")) {
						users.add(OfficeServer.str(u.get("id")).replace("ACCOUNTUSER_", ""));
					}
					if (!"-1".equals(code) && (OfficeServer.find(acts, "ACTIVITY_CODE", code) == null || users.isEmpty())) {
						throw new OfficeServer.Refusal("请选择下一环节的办理人");
					}
					next.put(code, users);
				}
			} else {
				int i = acts.indexOf(activity(s, c, task)) + 1;
				next.put(i < acts.size() ? OfficeServer.str(acts.get(i).get("ACTIVITY_CODE")) : "-1",
						i < acts.size() ? (List<Object>) acts.get(i).get("USERS") : null);
			}
			for (Map<String, Object> v : (List<Map<String, Object>>) MAPPER.readValue(OfficeServer.str(form.get("DOC_JSON")).isEmpty() ? "[]" : form.get("DOC_JSON"), List.class)) {
				Map<String, Object> field = OfficeServer.find((List<Map<String, Object>>) c.get("DOC_JSON"), "ID", OfficeServer.str(v.get("ID")));
				if (field != null) {
					field.put("VALUE", v.get("VALUE"));
				}
			}
			if (!OfficeServer.blank(form.get("DOC_TITLE"))) {
				c.put("DOC_TITLE", form.get("DOC_TITLE"));
			}
			if (OfficeServer.str(form.get("COLLABORATE_LEVEL")).matches("[123]")) {
				c.put("COLLABORATE_LEVEL", LEVELS.get(Integer.parseInt(form.get("COLLABORATE_LEVEL"))));
			}
			// 签批意见: MODIFS 为文字意见 [{id, name, msgContent}], SIGN_IMAGE_STR 为手写签批 "(编号):图片#..."
			if (!OfficeServer.blank(form.get("MODIFS"))) {
				for (Map<String, Object> m : (List<Map<String, Object>>) MAPPER.readValue(form.get("MODIFS"), List.class)) {
					sign(c, task, "文字意见", OfficeServer.str(m.get("msgContent")), null);
				}
			}
			for (String image : OfficeServer.str(form.get("SIGN_IMAGE_STR")).split("#")) {
				if (image.contains(":")) {
					sign(c, task, "手写签批", "", image.substring(image.indexOf(':') + 1));
				}
			}
			task.put("STATE", "1");
			task.put("DEAL_TIME", OfficeServer.now());
			c.put("DOCUMENT_STATE", next.containsKey("-1") ? "2" : "1");
			String stepId = nextStep(c);
			for (Map.Entry<String, List<Object>> e : next.entrySet()) {
				for (Object u : "-1".equals(e.getKey()) ? new ArrayList<Object>() : e.getValue()) {
					tasks(c).add(task(s, stepId, e.getKey(), u));
				}
			}
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			d.put("msg", "提交成功");
			d.put("DOC_DETAIL", new LinkedHashMap<String, Object>());
			return d;
		};
		s.handlers.put("/resources/collaborate/coll_transaction", submit);
		s.handlers.put("/resources/collaborate/coll_select_sbumit", submit);

		// 回退: 可退回的环节 (本环节之前办理过的, 各带其办理人)
		s.handlers.put("/resources/collaborate/coll_rollback_info", (form, user) -> {
			Map<String, Object> c = OfficeServer.find(s.store("collaborate"), "WORKFLOW_ID", form.get("WORKFLOW_ID"));
			Map<String, Object> task = pending(c, form.get("TASK_ID"), user);
			if (task == null) {
				throw new OfficeServer.Refusal("该记录已被办理!");
			}
			List<Map<String, Object>> acts = activities(s, c);
			Map<String, Map<String, Object>> steps = new LinkedHashMap<String, Map<String, Object>>();
			for (Map<String, Object> t : tasks(c)) {
				Map<String, Object> a = activity(s, c, t);
				if ("1".equals(t.get("STATE")) && acts.indexOf(a) < acts.indexOf(activity(s, c, task))) {
					Map<String, Object> step = steps.get(OfficeServer.str(a.get("ACTIVITY_CODE")));
					if (step == null) {
						steps.put(OfficeServer.str(a.get("ACTIVITY_CODE")), step = new LinkedHashMap<String, Object>());
						step.put("activityCode", a.get("ACTIVITY_CODE"));
						step.put("activityName", a.get("ACTIVITY_NAME"));
						step.put("userList", new ArrayList<Map<String, Object>>());
					}
					List<Map<String, Object>> users = (List<Map<String, Object>>) step.get("userList");
					if (OfficeServer.find(users, "id", OfficeServer.str(t.get("USER_ID"))) == null) {
						users.add(user(s, t.get("USER_ID")));
					}
				}
			}
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			d.put("CURRENT_ACTIVITY_NAME", activity(s, c, task).get("ACTIVITY_NAME"));
			d.put("DEF_NEXT_ACTIVITY", MAPPER.writeValueAsString(new ArrayList<Map<String, Object>>(steps.values())));
			return d;
		});

		// 回退到所选环节和人员, 回退意见记入意见
		s.handlers.put("/resources/collaborate/coll_roll_back", (form, user) -> {
			Map<String, Object> c = OfficeServer.find(s.store("collaborate"), "WORKFLOW_ID", form.get("WORK_FLOW_ID"));
			Map<String, Object> task = pending(c, form.get("TASK_ID"), user);
			if (task == null) {
				throw new OfficeServer.Refusal("该记录已被办理!");
			}
			if (OfficeServer.find(activities(s, c), "ACTIVITY_CODE", OfficeServer.str(form.get("ACTIVITY_CODE"))) == null
					|| OfficeServer.str(form.get("USER_IDS")).replace(",", "").isEmpty()) {
				throw new OfficeServer.Refusal("请选择回退环节的办理人");
			}
			if (OfficeServer.blank(form.get("ROLL_BACK_MES"))) {
				throw new OfficeServer.Refusal("请填写回退意见");
			}
			sign(c, task, "回退意见", form.get("ROLL_BACK_MES"), null);
			task.put("STATE", "1");
			task.put("DEAL_TIME", OfficeServer.now());
			String stepId = nextStep(c);
			for (String u : form.get("USER_IDS").split(",")) {
				if (!u.isEmpty()) {
					Map<String, Object> back = task(s, stepId, form.get("ACTIVITY_CODE"), u);
					back.put("BACK_USER", user.get("USER_ID"));
					back.put("BACK_CODE", task.get("ACTIVITY_CODE"));
					tasks(c).add(back);
				}
			}
			return null;
		});

		// 常用意见: 单位的 (数据文件的 IDEAS, 编号 "0", 不可删) 和我自己添加的
		s.handlers.put("/resources/collaborate/coll_common_ideal_list", (form, user) -> {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (Object idea : (List<Object>) seed.get("IDEAS")) {
				list.add(idea("0", idea, null));
			}
			for (Map<String, Object> idea : s.store("collaborateIdea")) {
				if (idea.get("USER_ID").equals(user.get("USER_ID"))) {
					list.add(idea);
				}
			}
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			d.put("IDEAL_LIST", list);
			return d;
		});
		s.handlers.put("/resources/collaborate/coll_common_ideal_add", (form, user) -> {
			if (OfficeServer.blank(form.get("CONTENT"))) {
				throw new OfficeServer.Refusal("意见内容不能为空");
			}
			Map<String, Object> idea = idea(s.newId(), form.get("CONTENT"), user.get("USER_ID"));
			s.store("collaborateIdea").add(idea);
			return new LinkedHashMap<String, Object>(idea);
		});
		s.handlers.put("/resources/collaborate/coll_common_ideal_delete", (form, user) -> {
			Map<String, Object> idea = OfficeServer.find(s.store("collaborateIdea"), "DOC_IDEAL_ID", form.get("IDEALID"));
			if (idea == null || !idea.get("USER_ID").equals(user.get("USER_ID"))) {
				throw new OfficeServer.Refusal("常用意见不存在");
			}
			s.store("collaborateIdea").remove(idea);
			return null;
		});

		// 手写签批页 (VIEW_HAND_WEB): 各手写签批的环节、签批人、时间和图片
		s.raw.put("/resources/collaborate/coll_hand_web", ex -> {
			String query = OfficeServer.str(ex.getRequestURI().getQuery());
			Map<String, Object> c = OfficeServer.find(s.store("collaborate"), "DOC_ID", query.replace("DOC_ID=", ""));
			StringBuilder html = new StringBuilder("<html><body>");
			for (Map<String, Object> sign : c == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) c.get("SIGNS")) {
				if (sign.containsKey("SIGN_IMAGE")) {
					Map<String, Object> t = OfficeServer.find(tasks(c), "TASK_ID", OfficeServer.str(sign.get("TASK_ID")));
					html.append("<p>").append(activity(s, c, t).get("ACTIVITY_NAME")).append(' ').append(s.name(sign.get("USER_ID")))
							.append(' ').append(sign.get("SIGN_TIME")).append("</p><img src=\"data:image/png;base64,")
							.append(sign.get("SIGN_IMAGE")).append("\"/>");
				}
			}
			OfficeServer.answer(ex, 200, "text/html;charset=UTF-8", html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
		});
	}

	/** What the add and handle screens read: the task, its form (editable at the first step), the opinion it signs, the files. */
	static Map<String, Object> detail(OfficeServer s, Map<String, Object> c, Map<String, Object> user) throws Exception {
		Map<String, Object> task = myTask(c, user.get("USER_ID"));
		List<Map<String, Object>> acts = activities(s, c);
		Map<String, Object> a = task.isEmpty() ? acts.get(0) : activity(s, c, task);
		int at = acts.indexOf(a);
		Map<String, Object> dd = new LinkedHashMap<String, Object>();
		dd.put("IS_EXIST_DOC", "0".equals(task.get("STATE")) ? "1" : "-1");
		dd.put("DOC_ID", c.get("DOC_ID"));
		dd.put("WORKFLOW_ID", c.get("WORKFLOW_ID"));
		dd.put("TEM_TYPE", c.get("TEM_TYPE"));
		dd.put("DOC_TITLE", c.get("DOC_TITLE"));
		dd.put("TASK_ID", OfficeServer.str(task.get("TASK_ID")));
		dd.put("STEP_ID", OfficeServer.str(task.get("STEP_ID")));
		dd.put("TASK_NAME", a.get("ACTIVITY_NAME"));
		dd.put("TEMPLATE_ID", c.get("TEM_TYPE"));
		dd.put("FORM_ID", c.get("TEM_TYPE"));
		dd.put("WO_ID", c.get("WORKFLOW_ID"));
		dd.put("IS_SELECT", at + 1 < acts.size() ? "true" : "false");
		dd.put("IS_BEBACK", task.containsKey("BACK_USER") ? "true" : "false");
		dd.put("IS_ROLL_BACK", at > 0 ? "1" : "0");
		dd.put("IS_GETING", "");
		dd.put("IS_EMPTY_PARTI", "false");
		dd.put("SPLIT_TYPE", "ONL");
		dd.put("RELATION_STATE", "0");
		dd.put("DOC_ACTIVITY", "[]");
		List<Map<String, Object>> fields = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> f : (List<Map<String, Object>>) c.get("DOC_JSON")) {
			Map<String, Object> field = new LinkedHashMap<String, Object>(f);
			field.put("RIGHT", at == 0 ? "MODIFY" : "READONLY");
			fields.add(field);
		}
		List<Map<String, Object>> modify = new ArrayList<Map<String, Object>>();
		if (at > 0) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("ID", a.get("ACTIVITY_CODE"));
			m.put("NAME", a.get("ACTIVITY_NAME") + "意见");
			m.put("TYPE", "textarea");
			m.put("RIGHT", "MODIFY");
			modify.add(m);
		}
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("DOC_DETAIL", dd);
		d.put("DOC_JSON", MAPPER.writeValueAsString(fields));
		d.put("DOC_MODIFY", modify);
		d.put("DOC_FILE", files(s, c));
		d.put("DOCUMENT_STATE", c.get("DOCUMENT_STATE"));
		d.put("COLLABORATE_LEVEL", c.get("COLLABORATE_LEVEL"));
		d.put("VIEW_HAND_WEB", handWeb(s, c));
		return d;
	}

	static List<Map<String, Object>> activities(OfficeServer s, Map<String, Object> c) {
		return (List<Map<String, Object>>) template(s, c.get("TEM_TYPE")).get("ACTIVITIES");
	}

	static List<Map<String, Object>> tasks(Map<String, Object> c) {
		return (List<Map<String, Object>>) c.get("TASKS");
	}

	/** The task, if it is the user's and still pending; else null. */
	static Map<String, Object> pending(Map<String, Object> c, String taskId, Map<String, Object> user) {
		Map<String, Object> task = c == null ? null : OfficeServer.find(tasks(c), "TASK_ID", taskId);
		return task != null && "0".equals(task.get("STATE")) && task.get("USER_ID").equals(user.get("USER_ID")) ? task : null;
	}

	static Map<String, Object> task(OfficeServer s, String stepId, Object code, Object userId) {
		Map<String, Object> t = new LinkedHashMap<String, Object>();
		t.put("TASK_ID", taskId());
		t.put("STEP_ID", stepId);
		t.put("ACTIVITY_CODE", code);
		t.put("USER_ID", userId);
		t.put("STATE", "0");
		t.put("DEAL_TIME", "");
		return t;
	}

	/** A new task's id: 32 characters, as the server's (the home list reads it from a to-do's DETAILURL by that length). */
	static String taskId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	static String nextStep(Map<String, Object> c) {
		int max = 0;
		for (Map<String, Object> t : tasks(c)) {
			max = Math.max(max, Integer.parseInt(OfficeServer.str(t.get("STEP_ID"))));
		}
		return String.valueOf(max + 1);
	}

	static void sign(Map<String, Object> c, Map<String, Object> task, String type, String opinion, String image) {
		if (OfficeServer.blank(opinion) && image == null) {
			return;
		}
		Map<String, Object> sign = new LinkedHashMap<String, Object>();
		sign.put("TASK_ID", task.get("TASK_ID"));
		sign.put("USER_ID", task.get("USER_ID"));
		sign.put("SIGN_TIME", OfficeServer.now());
		sign.put("SIGN_TYPE", type);
		sign.put("SIGN_OPIONION", opinion);
		if (image != null) {
			sign.put("SIGN_IMAGE", image);
		}
		((List<Map<String, Object>>) c.get("SIGNS")).add(sign);
	}

	/** A step to choose, with its candidates as the person picker lists them. */
	static Map<String, Object> step(OfficeServer s, Map<String, Object> a, List<Object> userIds) {
		List<Map<String, Object>> users = new ArrayList<Map<String, Object>>();
		for (Object id : userIds == null ? new ArrayList<Object>() : userIds) {
			users.add(user(s, id));
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("ACTIVITY_CODE", a.get("ACTIVITY_CODE"));
		m.put("ACTIVITY_NAME", a.get("ACTIVITY_NAME"));
		m.put("USER_LIST", users);
		m.put("ORG_LIST", new ArrayList<Object>());
		return m;
	}

	static Map<String, Object> user(OfficeServer s, Object id) {
		Map<String, Object> u = new LinkedHashMap<String, Object>();
		u.put("id", OfficeServer.str(id));
		u.put("name", s.name(id));
		u.put("check", "f");
		return u;
	}

	static Map<String, Object> selectable(Map<String, Object> task, List<Map<String, Object>> steps) {
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("IS_EXIST_DOC", task == null ? "-1" : "1");
		d.put("DOC_ACTIVITY", steps);
		return d;
	}

	static Map<String, Object> idea(String id, Object content, Object userId) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("DOC_IDEAL_ID", id);
		m.put("DOC_IDEAL_NAME", content);
		if (userId != null) {
			m.put("USER_ID", userId);
		}
		return m;
	}

	/** The files kept under the collaborate (its attachments), as DOC_FILE. */
	static List<Map<String, Object>> files(OfficeServer s, Map<String, Object> c) {
		List<Map<String, Object>> files = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> f : s.store("file")) {
			if (c.get("DOC_ID").equals(f.get("OBJECT_ID"))) {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("DOC_FILE_ID", f.get("FILE_ID"));
				m.put("DOC_FILE_NAME", f.get("FILE_NAME"));
				m.put("DOC_FILE_TYPE", f.get("FILE_TYPE"));
				m.put("DOC_FILE_SIZE", f.get("FILE_SIZE"));
				m.put("DOC_FILE_URL", f.get("FILE_URL"));
				files.add(m);
			}
		}
		return files;
	}

	/** The page of its handwritten signatures, if it has any. */
	static String handWeb(OfficeServer s, Map<String, Object> c) {
		for (Map<String, Object> sign : (List<Map<String, Object>>) c.get("SIGNS")) {
			if (sign.containsKey("SIGN_IMAGE")) {
				return s.url() + "/resources/collaborate/coll_hand_web?DOC_ID=" + c.get("DOC_ID");
			}
		}
		return "";
	}

	/** The template of a type (DOCUMENT_TEM_TYPE), from the data file; refused if unknown. */
	static Map<String, Object> template(OfficeServer s, Object type) {
		for (Map<String, Object> t : (List<Map<String, Object>>) ((Map<String, Object>) s.data.get("collaborate")).get("types")) {
			Map<String, Object> tem = OfficeServer.find((List<Map<String, Object>>) t.get("ITEMS"), "DOCUMENT_TEM_TYPE",
					OfficeServer.str(type));
			if (tem != null) {
				return tem;
			}
		}
		throw new OfficeServer.Refusal("审批模板不存在");
	}

	/** The template's flow activity that a task belongs to. */
	static Map<String, Object> activity(OfficeServer s, Map<String, Object> c, Map<String, Object> task) {
		return OfficeServer.find((List<Map<String, Object>>) template(s, c.get("TEM_TYPE")).get("ACTIVITIES"),
				"ACTIVITY_CODE", OfficeServer.str(task.get("ACTIVITY_CODE")));
	}

	/** My pending task, else the last one I handled, else an empty map. */
	static Map<String, Object> myTask(Map<String, Object> c, Object me) {
		Map<String, Object> mine = new LinkedHashMap<String, Object>();
		for (Map<String, Object> task : (List<Map<String, Object>>) c.get("TASKS")) {
			if (task.get("USER_ID").equals(me) && !"0".equals(mine.get("STATE"))) {
				mine = task;
			}
		}
		return mine;
	}

	/** Which of my lists a collaborate stands in: pending, handled (still running), finished; null if not mine or a draft. */
	static String kind(Map<String, Object> c, Object me) {
		Map<String, Object> task = myTask(c, me);
		if ("0".equals(c.get("DOCUMENT_STATE"))) {
			return null;
		}
		if ("0".equals(task.get("STATE"))) {
			return PENDING;
		}
		if (task.isEmpty() && !me.equals(c.get("CREATE_USER"))) {
			return null;
		}
		return "2".equals(c.get("DOCUMENT_STATE")) ? FINISHED : HANDLED;
	}
}
