// Stand-in for the office server's official-document paths (DocClient): the lists of incoming (00I) and
// outgoing (00U) documents, a document's detail, flow and opinions, handling (submit straight on, to chosen
// steps and people, or back to whoever rolled it back), roll-back, hand signs and the common opinions.
// The data file's "doc" key gives the flows (each kind's steps: USERS the default handlers, NEXT the steps
// that may follow, SELECT "true" where the handler chooses them, MODIFY the opinions the step signs), the
// common opinions ("ideas") and the seeded documents (store "doc"). A document keeps its tasks (TASKS: one per
// person and step, STATE "0" pending / "1" handled, BACK_TASK the task that rolled it back), its opinions
// (SIGNS), its hand signs (HAND_SIGNS, one image per opinion) and DOCUMENT_STATE "2" once finished; its body
// and attachments are files of the data file's "files", served by FilePaths.
package officeserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

@SuppressWarnings("unchecked")
final class DocPaths {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	static void register(OfficeServer s) {
		Map<String, Object> seed = (Map<String, Object>) s.data.get("doc");
		s.store("doc").addAll((List<Map<String, Object>>) seed.get("docs"));

		// 列表: DOC_KIND 收文/发文, DOC_TYPE 00D 待办 / 00E 已办 / 00F 办结, SEARCH_TEXT 标题关键字
		s.handlers.put("/resources/doc/doc_list", (form, user) -> {
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> d : s.store("doc")) {
				if (d.get("DOC_KIND").equals(form.get("DOC_KIND")) && OfficeServer.str(form.get("DOC_TYPE")).equals(CollaboratePaths.kind(d, user.get("USER_ID")))
						&& OfficeServer.str(d.get("DOC_TITLE")).contains(OfficeServer.str(form.get("SEARCH_TEXT")))) {
					Map<String, Object> r = new LinkedHashMap<String, Object>();
					r.put("DOC_ID", d.get("DOC_ID"));
					r.put("TASK_ID", CollaboratePaths.myTask(d, user.get("USER_ID")).get("TASK_ID"));
					r.put("DOC_TITLE", d.get("DOC_TITLE"));
					r.put("DOC_SENDER", s.name(d.get("CREATE_USER")));
					r.put("DOC_DATE", d.get("DOC_DATE"));
					rows.add(r);
				}
			}
			return OfficeServer.page(rows, form, "DOC_LIST");
		});

		// 详情: 字段, 附件, 正文, 本环节要签的意见 (DOC_MODIFY) 和办理方式
		s.handlers.put("/resources/doc/doc_detail", (form, user) -> {
			Map<String, Object> d = doc(s, form.get("DOC_ID"));
			Map<String, Object> task = OfficeServer.find(tasks(d), "TASK_ID", form.get("TASK_ID"));
			boolean pending = task != null && "0".equals(task.get("STATE")) && task.get("USER_ID").equals(user.get("USER_ID"));
			if (CollaboratePaths.PENDING.equals(form.get("DOC_TYPE")) && !pending) {
				throw new OfficeServer.Refusal("此公文已办理！");
			}
			Map<String, Object> a = pending ? activity(s, d, task.get("ACTIVITY_CODE")) : new LinkedHashMap<String, Object>();
			String contentId = OfficeServer.str(d.get("CONTENT_ID"));
			Map<String, Object> detail = new LinkedHashMap<String, Object>();
			detail.put("IS_CONTENT", contentId.isEmpty() ? "0" : "1");
			detail.put("CONTENT_ID", contentId);
			detail.put("CONTENT_TYPE", OfficeServer.str(d.get("CONTENT_TYPE")));
			detail.put("CONTENT_URL", s.url() + "/resources/doc/content_download?fileId=" + contentId);
			detail.put("WORKFLOW_ID", d.get("WORKFLOW_ID"));
			detail.put("IS_ROLL_BACK", pending && !earlier(s, d, task).isEmpty() ? "1" : "0");
			detail.put("IS_BEBACK", pending && task.get("BACK_TASK") != null ? "true" : "false");
			detail.put("IS_SELECT", "true".equals(a.get("SELECT")) ? "true" : "false");
			detail.put("SPLIT_TYPE", OfficeServer.str(a.get("SPLIT_TYPE")));
			detail.put("IS_EMPTY_PARTI", "false");
			detail.put("IS_GETING", "");
			List<Map<String, Object>> files = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> f : (List<Map<String, Object>>) d.get("FILES")) {
				Map<String, Object> m = new LinkedHashMap<String, Object>(f);
				m.put("DOC_FILE_URL", s.url() + "/resources/attachment/download?fileId=" + f.get("DOC_FILE_ID"));
				files.add(m);
			}
			Map<String, Object> r = new LinkedHashMap<String, Object>();
			r.put("DOC_DETAIL", detail);
			r.put("DOC_FIELD", d.get("FIELDS"));
			r.put("DOC_MODIFY", a.containsKey("MODIFY") ? a.get("MODIFY") : new ArrayList<Object>());
			r.put("DOC_FILE", files);
			r.put("VIEW_HAND_WEB", d.get("HAND_SIGNS") == null ? "" : s.url() + "/resources/doc/hand_sign_view?DOC_ID=" + d.get("DOC_ID"));
			return r;
		});

		// 流程: 走过的每一步 (同一 STEP_ID 的任务), 其办理人和状态
		s.handlers.put("/resources/doc/flow_list", (form, user) -> {
			Map<String, Object> d = doc(s, form.get("DOC_ID"));
			return s.flows(tasks(d), task -> activity(s, d, task.get("ACTIVITY_CODE")).get("ACTIVITY_NAME"), task -> "");
		});

		// 往来意见
		s.handlers.put("/resources/doc/opinion_list", (form, user) -> {
			Map<String, Object> d = doc(s, form.get("DOC_ID"));
			List<Map<String, Object>> signs = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> sign : (List<Map<String, Object>>) d.get("SIGNS")) {
				Map<String, Object> task = OfficeServer.find(tasks(d), "TASK_ID", OfficeServer.str(sign.get("TASK_ID")));
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("SIGN_TASK_NAME", activity(s, d, task.get("ACTIVITY_CODE")).get("ACTIVITY_NAME"));
				m.put("SIGN_USER_NAME", s.name(sign.get("USER_ID")));
				m.put("SIGN_TIME", sign.get("SIGN_TIME"));
				m.put("SIGN_TYPE", sign.get("SIGN_TYPE"));
				m.put("SIGN_OPIONION", sign.get("SIGN_OPIONION"));
				signs.add(m);
			}
			Map<String, Object> r = new LinkedHashMap<String, Object>();
			r.put("SIGNS", signs);
			return r;
		});

		// 手写签批: 各意见的签批图片
		s.raw.put("/resources/doc/hand_sign_view", ex -> {
			String id = OfficeServer.str(ex.getRequestURI().getQuery()).replaceFirst(".*DOC_ID=", "");
			Map<String, Object> d = OfficeServer.find(s.store("doc"), "DOC_ID", id);
			StringBuilder html = new StringBuilder("<html><body>");
			for (Map<String, Object> h : d == null || d.get("HAND_SIGNS") == null ? new ArrayList<Map<String, Object>>()
					: (List<Map<String, Object>>) d.get("HAND_SIGNS")) {
				html.append("<p>").append(s.name(h.get("USER_ID"))).append(' ').append(h.get("SIGN_TIME"))
						.append("</p><img src=\"data:image/png;base64,").append(h.get("IMAGE")).append("\"/>");
			}
			OfficeServer.answer(ex, d == null ? 404 : 200, "text/html;charset=UTF-8",
					html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
		});

		// 下一环节及其可选办理人 (按流程提交时); 按回退提交时为回退人所在环节
		s.handlers.put("/resources/doc/doc_selectUser", (form, user) -> {
			Map<String, Object> d = doc(s, form.get("DOC_ID"));
			Map<String, Object> task = OfficeServer.find(tasks(d), "TASK_ID", form.get("TASK_ID"));
			List<Map<String, Object>> next = new ArrayList<Map<String, Object>>();
			if (task != null) {
				for (Object code : (List<Object>) activity(s, d, task.get("ACTIVITY_CODE")).get("NEXT")) {
					Map<String, Object> a = activity(s, d, code);
					next.add(step(s, a, OfficeServer.str(a.get("USERS"))));
				}
			}
			return selectable(task, user, next);
		});
		s.handlers.put("/resources/doc/doc_back_select_users", (form, user) -> {
			Map<String, Object> d = taskDoc(s, form.get("TASK_ID"));
			Map<String, Object> task = OfficeServer.find(tasks(d), "TASK_ID", form.get("TASK_ID"));
			Map<String, Object> back = OfficeServer.find(tasks(d), "TASK_ID", OfficeServer.str(task.get("BACK_TASK")));
			List<Map<String, Object>> next = new ArrayList<Map<String, Object>>();
			if (back != null) {
				next.add(step(s, activity(s, d, back.get("ACTIVITY_CODE")), OfficeServer.str(back.get("USER_ID"))));
			}
			return selectable(task, user, next);
		});

		// 办理: 意见 (MODIFS) 和手写签批 (SIGN_IMAGE_STR) 记下, 交给下一环节的默认办理人 (或回退人)
		s.handlers.put("/resources/doc/doc_submit", (form, user) -> {
			Map<String, Object> d = doc(s, form.get("DOC_ID"));
			Map<String, Object> task = deal(s, d, form, user);
			Map<String, Object> back = OfficeServer.find(tasks(d), "TASK_ID", OfficeServer.str(task.get("BACK_TASK")));
			List<Object> next = (List<Object>) activity(s, d, task.get("ACTIVITY_CODE")).get("NEXT");
			if ("true".equals(form.get("IS_BEBACK")) && back != null) {
				addTasks(s, d, task, back.get("ACTIVITY_CODE"), OfficeServer.str(back.get("USER_ID")).split(","), null);
			} else if (next.isEmpty()) {
				d.put("DOCUMENT_STATE", "2");
			} else {
				addTasks(s, d, task, next.get(0), OfficeServer.str(activity(s, d, next.get(0)).get("USERS")).split(","), null);
			}
			return null;
		});
		// 办理到所选环节和人员: DOC_ACTIVITY [{activityCode, userList: [{id, name}]}]
		s.handlers.put("/resources/doc/doc_selectSubmit", (form, user) -> {
			Map<String, Object> d = doc(s, form.get("DOC_ID"));
			List<Map<String, Object>> chosen = MAPPER.readValue(OfficeServer.str(form.get("DOC_ACTIVITY")), List.class);
			List<String[]> handlers = new ArrayList<String[]>();
			for (Map<String, Object> a : chosen) {
				List<String> ids = new ArrayList<String>();
				for (Map<String, Object> u : (List<Map<String, Object>>) a.get("userList")) {
					ids.add(OfficeServer.str(u.get("id")));
				}
				handlers.add(ids.toArray(new String[0]));
				if (ids.isEmpty()) {
					throw new OfficeServer.Refusal("请选择办理环节的办理人!");
				}
			}
			if (chosen.isEmpty()) {
				throw new OfficeServer.Refusal("请选择提交的办理环节!");
			}
			Map<String, Object> task = deal(s, d, form, user);
			for (int i = 0; i < chosen.size(); i++) {
				addTasks(s, d, task, chosen.get(i).get("activityCode"), handlers.get(i), null);
			}
			return null;
		});

		// 回退: 可退回的环节 (已办过的) 及其办理人
		s.handlers.put("/resources/doc/doc_rollback_info", (form, user) -> {
			Map<String, Object> d = taskDoc(s, form.get("TASK_ID"));
			Map<String, Object> task = OfficeServer.find(tasks(d), "TASK_ID", form.get("TASK_ID"));
			List<Map<String, Object>> steps = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> a : earlier(s, d, task)) {
				List<Map<String, Object>> users = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> t : tasks(d)) {
					if (t.get("ACTIVITY_CODE").equals(a.get("ACTIVITY_CODE")) && "1".equals(t.get("STATE"))
							&& OfficeServer.find(users, "USER_ID", OfficeServer.str(t.get("USER_ID"))) == null) {
						users.add(user(s, t.get("USER_ID")));
					}
				}
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("activityCode", a.get("ACTIVITY_CODE"));
				m.put("activityName", a.get("ACTIVITY_NAME"));
				m.put("userList", users);
				steps.add(m);
			}
			Map<String, Object> r = new LinkedHashMap<String, Object>();
			r.put("CURRENT_ACTIVITY_NAME", activity(s, d, task.get("ACTIVITY_CODE")).get("ACTIVITY_NAME"));
			r.put("DEF_NEXT_ACTIVITY", MAPPER.writeValueAsString(steps));
			return r;
		});
		s.handlers.put("/resources/doc/doc_rollback", (form, user) -> {
			Map<String, Object> d = doc(s, form.get("DOC_ID"));
			Map<String, Object> task = OfficeServer.find(tasks(d), "TASK_ID", form.get("TASK_ID"));
			if (task == null || !"0".equals(task.get("STATE")) || !task.get("USER_ID").equals(user.get("USER_ID"))) {
				throw new OfficeServer.Refusal("此公文已办理！");
			}
			task.put("STATE", "1");
			task.put("DEAL_TIME", OfficeServer.now());
			sign(d, task, "回退意见", form.get("ROLL_BACK_MES"));
			addTasks(s, d, task, form.get("ACTIVITY_CODE"), OfficeServer.str(form.get("USER_IDS")).split(","), task.get("TASK_ID"));
			return null;
		});

		// 常用意见 (公用的, DOC_IDEAL_ID "0" 不可删)
		s.handlers.put("/resources/doc/doc_common_ideal_list", (form, user) -> {
			Map<String, Object> r = new LinkedHashMap<String, Object>();
			r.put("IDEAL_LIST", seed.get("ideas"));
			return r;
		});
	}

	private static Map<String, Object> doc(OfficeServer s, String docId) {
		Map<String, Object> d = OfficeServer.find(s.store("doc"), "DOC_ID", docId);
		if (d == null) {
			throw new OfficeServer.Refusal("该公文不存在");
		}
		return d;
	}

	/** The document that holds a task. */
	private static Map<String, Object> taskDoc(OfficeServer s, String taskId) {
		for (Map<String, Object> d : s.store("doc")) {
			if (OfficeServer.find(tasks(d), "TASK_ID", taskId) != null) {
				return d;
			}
		}
		throw new OfficeServer.Refusal("该公文不存在");
	}

	private static List<Map<String, Object>> tasks(Map<String, Object> d) {
		return (List<Map<String, Object>>) d.get("TASKS");
	}

	/** A step of the document's flow (by its kind). */
	private static Map<String, Object> activity(OfficeServer s, Map<String, Object> d, Object code) {
		Map<String, Object> flows = (Map<String, Object>) ((Map<String, Object>) s.data.get("doc")).get("flows");
		return OfficeServer.find((List<Map<String, Object>>) flows.get(d.get("DOC_KIND")), "ACTIVITY_CODE", OfficeServer.str(code));
	}

	/** The steps handled before the task's own, in flow order. */
	private static List<Map<String, Object>> earlier(OfficeServer s, Map<String, Object> d, Map<String, Object> task) {
		List<Map<String, Object>> steps = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> t : tasks(d)) {
			Map<String, Object> a = activity(s, d, t.get("ACTIVITY_CODE"));
			if ("1".equals(t.get("STATE")) && !t.get("ACTIVITY_CODE").equals(task.get("ACTIVITY_CODE")) && !steps.contains(a)) {
				steps.add(a);
			}
		}
		return steps;
	}

	private static Map<String, Object> user(OfficeServer s, Object id) {
		Map<String, Object> u = new LinkedHashMap<String, Object>();
		u.put("USER_ID", OfficeServer.str(id));
		u.put("USER_NAME", s.name(id));
		return u;
	}

	/** A step to choose: activityCode, activityName and its handlers (userList; empty: any from the contacts). */
	private static Map<String, Object> step(OfficeServer s, Map<String, Object> a, String userIds) {
		List<Map<String, Object>> users = new ArrayList<Map<String, Object>>();
		for (String id : userIds.split(",")) {
			if (!id.isEmpty()) {
				users.add(user(s, id));
			}
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("activityCode", a.get("ACTIVITY_CODE"));
		m.put("activityName", a.get("ACTIVITY_NAME"));
		m.put("userList", users);
		return m;
	}

	private static Map<String, Object> selectable(Map<String, Object> task, Map<String, Object> user, List<Map<String, Object>> next) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("IS_EXIST_DOC", task != null && "0".equals(task.get("STATE")) && task.get("USER_ID").equals(user.get("USER_ID")) ? "1" : "-1");
		r.put("DOC_ACTIVITY", next);
		return r;
	}

	/** Closes the user's pending task with its opinions (MODIFS: [{msgName, msgContent}]) and hand signs. */
	private static Map<String, Object> deal(OfficeServer s, Map<String, Object> d, Map<String, String> form, Map<String, Object> user) throws Exception {
		Map<String, Object> task = OfficeServer.find(tasks(d), "TASK_ID", form.get("TASK_ID"));
		if (task == null || !"0".equals(task.get("STATE")) || !task.get("USER_ID").equals(user.get("USER_ID"))) {
			throw new OfficeServer.Refusal("此公文已办理！");
		}
		task.put("STATE", "1");
		task.put("DEAL_TIME", OfficeServer.now());
		if (!OfficeServer.blank(form.get("MODIFS"))) {
			for (Map<String, Object> m : (List<Map<String, Object>>) MAPPER.readValue(form.get("MODIFS"), List.class)) {
				sign(d, task, OfficeServer.str(m.get("msgName")), OfficeServer.str(m.get("msgContent")));
			}
		}
		// (意见编号):base64#(意见编号):base64 ...
		for (String image : OfficeServer.str(form.get("SIGN_IMAGE_STR")).split("#")) {
			int i = image.indexOf("):");
			if (image.startsWith("(") && i > 0) {
				if (d.get("HAND_SIGNS") == null) {
					d.put("HAND_SIGNS", new ArrayList<Map<String, Object>>());
				}
				Map<String, Object> h = new LinkedHashMap<String, Object>();
				h.put("TASK_ID", task.get("TASK_ID"));
				h.put("USER_ID", task.get("USER_ID"));
				h.put("MODIF_ID", image.substring(1, i));
				h.put("IMAGE", image.substring(i + 2));
				h.put("SIGN_TIME", task.get("DEAL_TIME"));
				((List<Map<String, Object>>) d.get("HAND_SIGNS")).add(h);
			}
		}
		return task;
	}

	private static void sign(Map<String, Object> d, Map<String, Object> task, String type, String opinion) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("TASK_ID", task.get("TASK_ID"));
		m.put("USER_ID", task.get("USER_ID"));
		m.put("SIGN_TIME", task.get("DEAL_TIME"));
		m.put("SIGN_TYPE", type);
		m.put("SIGN_OPIONION", OfficeServer.str(opinion));
		((List<Map<String, Object>>) d.get("SIGNS")).add(m);
	}

	/** New pending tasks of a step for the users, one step after the task (backTask: the task rolled back from). */
	private static void addTasks(OfficeServer s, Map<String, Object> d, Map<String, Object> after, Object code, String[] userIds, Object backTask) {
		for (String id : userIds) {
			if (!OfficeServer.blank(id)) {
				Map<String, Object> t = new LinkedHashMap<String, Object>();
				t.put("TASK_ID", CollaboratePaths.taskId());
				t.put("STEP_ID", String.valueOf(Integer.parseInt(OfficeServer.str(after.get("STEP_ID"))) + 1));
				t.put("ACTIVITY_CODE", OfficeServer.str(code));
				t.put("USER_ID", id.trim());
				t.put("STATE", "0");
				t.put("DEAL_TIME", "");
				if (backTask != null) {
					t.put("BACK_TASK", backTask);
				}
				tasks(d).add(t);
			}
		}
	}
}
