// Stand-in for the office server's task paths (MissionClient): tasks kept as the app posts them (store "task"),
// their sub-tasks (PARENT_ID), progress reports (store "taskPercent"), acceptance, cancelling, deleting, and
// comments (kept by the comment paths of NoticePaths under BIZ_ID = the task id).
// States (MISSION_STATE): 0 未开始 (a draft), 1 进行中, 2 待验收 (progress at 100%), 3 已完成 (passed),
// 4 已撤销, 5 未通过 (back to the executors at the last progress under 100%). A task's attachments are the files
// uploaded under its id (FilePaths' "file"; the app uploads under an object id and saves the task under it); the
// files uploaded under it after it was saved are the evidence of the next progress report. A task is seen by its
// creator, executors, head, checker and sharers (all when IS_SHARE is 1), and by those who see its parent.
package officeserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

@SuppressWarnings("unchecked")
final class MissionPaths {

	private static final String[] STATES = { "未开始", "进行中", "待验收", "已完成", "已撤销", "未通过" };
	private static final String[] PRIORITIES = { "高", "中", "低" };
	private static final String[] SAVED = { "TASK_TITLE", "TASK_CONTENT", "EXECUTE_USER_IDS", "EXECUTE_USER_NAMES",
			"HEAD_USER_ID", "HEAD_USER_NAME", "CHECK_USER_ID", "CHECK_USER_NAME", "SHARE_USERS_IDS", "SHARE_USER_NAMES",
			"START_TIME", "END_TIME", "PRIORITY", "IS_SHARE", "IS_ATTACHS", "PARENT_ID", "SMS_FLAG" };

	static void register(OfficeServer s) {
		// 分配 (OPT_TYPE 0) 或存草稿 (1): TASK_ID 为已有任务时修改它, 否则新建 (以 TASK_ID 即附件的 objectId 为任务id)
		s.handlers.put("/resources/task/save", (form, user) -> {
			if (OfficeServer.blank(form.get("EXECUTE_USER_IDS"))) {
				throw new OfficeServer.Refusal("请至少选择一个执行人!");
			}
			Map<String, Object> t = OfficeServer.find(s.store("task"), "TASK_ID", form.get("TASK_ID"));
			if (t == null) {
				t = new LinkedHashMap<String, Object>();
				t.put("TASK_ID", OfficeServer.blank(form.get("TASK_ID")) ? s.newId() : form.get("TASK_ID"));
				t.put("CREATE_USER_ID", user.get("USER_ID"));
				t.put("CREATE_TIME", OfficeServer.now());
				t.put("STATE", "0");
				t.put("PERCENTAGE", "0");
				s.store("task").add(t);
			} else if (!user.get("USER_ID").equals(t.get("CREATE_USER_ID"))) {
				throw new OfficeServer.Refusal("您无权修改该任务");
			}
			for (String k : SAVED) {
				t.put(k, OfficeServer.str(form.get(k)));
			}
			if ("0".equals(t.get("STATE"))) {
				t.put("STATE", "1".equals(form.get("OPT_TYPE")) ? "0" : "1");
			}
			List<Object> files = new ArrayList<Object>();
			for (Map<String, Object> f : unclaimed(s, t)) {
				files.add(f.get("FILE_ID"));
			}
			t.put("FILE_IDS", files);
			return null;
		});
		s.handlers.put("/resources/task/list", (form, user) -> {
			String type = OfficeServer.str(form.get("LIST_TYPE"));
			Object me = user.get("USER_ID");
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> t : s.store("task")) {
				String state = OfficeServer.str(t.get("STATE"));
				boolean mine = me.equals(t.get("CREATE_USER_ID")), executes = in(t.get("EXECUTE_USER_IDS"), me);
				boolean listed = type.equals("00A") ? executes && "15".contains(state)
						: type.equals("00B") ? executes && "23".contains(state)
						: type.equals("00C") ? in(t.get("CHECK_USER_ID"), me) && !state.equals("0")
						: type.equals("00D") ? shared(t, me) && !state.equals("0")
						: type.equals("00E") ? mine && state.equals("0")
						: type.equals("00G") && mine && !state.equals("0");
				if (listed && OfficeServer.str(t.get("TASK_TITLE")).contains(OfficeServer.str(form.get("MISSION_TITLE")))) {
					rows.add(0, row(t));
				}
			}
			return OfficeServer.page(rows, form, "MISSION_LIST");
		});
		s.handlers.put("/resources/task/sub_list", (form, user) -> {
			Map<String, Object> parent = task(s, form.get("TASK_ID"), user);
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> t : s.store("task")) {
				if (parent.get("TASK_ID").equals(t.get("PARENT_ID")) && !"0".equals(t.get("STATE"))) {
					rows.add(row(t));
				}
			}
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			d.put("MISSION_LIST", rows);
			return d;
		});
		// 详情: 人员以 JSON 数组 [{"id","name"}] 给出 (SubMissionUser), 状态和优先级为代码
		s.handlers.put("/resources/task/detail", (form, user) -> {
			Map<String, Object> t = task(s, form.get("TASK_ID"), user);
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			d.put("MISSION_ID", t.get("TASK_ID"));
			d.put("MISSION_TITLE", t.get("TASK_TITLE"));
			d.put("MISSION_CONTENT", t.get("TASK_CONTENT"));
			for (String k : new String[] { "PRIORITY", "START_TIME", "END_TIME", "CREATE_USER_ID", "EXECUTE_USER_NAMES",
					"HEAD_USER_NAME", "CHECK_USER_NAME", "SHARE_USER_NAMES", "IS_SHARE", "SMS_FLAG", "PERCENTAGE", "COMPLETE_TIME",
					"CANCEL_CAUSE" }) {
				d.put(k, OfficeServer.str(t.get(k)));
			}
			d.put("CREATE_USER_NAME", s.name(t.get("CREATE_USER_ID")));
			d.put("EXECUTE_USER_IDS", users(t.get("EXECUTE_USER_IDS"), t.get("EXECUTE_USER_NAMES")));
			d.put("HEAD_USER_ID", users(t.get("HEAD_USER_ID"), t.get("HEAD_USER_NAME")));
			d.put("CHECK_USER_ID", users(t.get("CHECK_USER_ID"), t.get("CHECK_USER_NAME")));
			d.put("SHARE_USER_IDS", users(t.get("SHARE_USERS_IDS"), t.get("SHARE_USER_NAMES")));
			d.put("MISSION_STATE", t.get("STATE"));
			List<Map<String, Object>> files = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> f : s.store("file")) {
				if (((List<Object>) t.get("FILE_IDS")).contains(f.get("FILE_ID"))) {
					files.add(file(f));
				}
			}
			d.put("MISSION_FILE_LIST", files);
			return d;
		});
		// 提交进度: 执行人提交, 进度只进不退; 到 100% 时任务及其子任务都待验收; 此前上传到任务下的新文件为其附件
		s.handlers.put("/resources/task/percent", (form, user) -> {
			Map<String, Object> t = task(s, form.get("MISSION_ID"), user);
			int percent = Integer.parseInt(form.get("PERCENTAGE"));
			if (!in(t.get("EXECUTE_USER_IDS"), user.get("USER_ID"))) {
				throw new OfficeServer.Refusal("您不是该任务的执行人");
			}
			if (!"15".contains(OfficeServer.str(t.get("STATE")))) {
				throw new OfficeServer.Refusal("任务不在进行中");
			}
			if (percent <= Integer.parseInt(OfficeServer.str(t.get("PERCENTAGE"))) || percent > 100) {
				throw new OfficeServer.Refusal("请更改进度后提交!");
			}
			Map<String, Object> p = new LinkedHashMap<String, Object>();
			p.put("MISSION_ID", t.get("TASK_ID"));
			p.put("USER_ID", user.get("USER_ID"));
			for (String k : new String[] { "PERCENTAGE", "DESCRIBE", "LOCATION_NAME", "LOCATION_COOR" }) {
				p.put(k, OfficeServer.str(form.get(k)));
			}
			p.put("CREATE_TIME", OfficeServer.now());
			List<Object> files = new ArrayList<Object>();
			for (Map<String, Object> f : unclaimed(s, t)) {
				if (!((List<Object>) t.get("FILE_IDS")).contains(f.get("FILE_ID"))) {
					files.add(f.get("FILE_ID"));
				}
			}
			p.put("FILE_IDS", files);
			s.store("taskPercent").add(p);
			progress(s, t, String.valueOf(percent));
			return null;
		});
		s.handlers.put("/resources/task/percentlist", (form, user) -> {
			Map<String, Object> t = task(s, form.get("MISSION_ID"), user);
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> p : s.store("taskPercent")) {
				if (t.get("TASK_ID").equals(p.get("MISSION_ID"))) {
					Map<String, Object> m = new LinkedHashMap<String, Object>();
					m.put("USER_NAME", s.name(p.get("USER_ID")));
					for (String k : new String[] { "CREATE_TIME", "PERCENTAGE", "LOCATION_NAME", "DESCRIBE" }) {
						m.put(k, p.get(k));
					}
					List<Map<String, Object>> files = new ArrayList<Map<String, Object>>();
					for (Map<String, Object> f : s.store("file")) {
						if (((List<Object>) p.get("FILE_IDS")).contains(f.get("FILE_ID"))) {
							files.add(file(f));
						}
					}
					m.put("MISSION_FILE_LIST", files);
					rows.add(0, m);
				}
			}
			return OfficeServer.page(rows, form, "IN_EVIDENCE_LIST");
		});
		// 验收 (00D 通过, 00E 不通过) 由验收人对待验收的任务做; 撤销 (00F) 由创建人对进行中的任务做
		s.handlers.put("/resources/task/handle", (form, user) -> {
			Map<String, Object> t = task(s, form.get("TASK_ID"), user);
			String op = OfficeServer.str(form.get("OPERATE_STATE"));
			if (op.equals("00F")) {
				if (!user.get("USER_ID").equals(t.get("CREATE_USER_ID")) || !"15".contains(OfficeServer.str(t.get("STATE")))) {
					throw new OfficeServer.Refusal("只有未完成的任务才可以撤销!");
				}
				t.put("STATE", "4");
				t.put("CANCEL_CAUSE", OfficeServer.str(form.get("CANCEL_CAUSE")));
				t.put("CANCEL_SMS_FLAG", OfficeServer.str(form.get("SMS_FLAG")));
			} else if (op.equals("00D") || op.equals("00E")) {
				if (!in(t.get("CHECK_USER_ID"), user.get("USER_ID")) || !"2".equals(t.get("STATE"))) {
					throw new OfficeServer.Refusal("只有待验收的任务才可以由验收人验收");
				}
				t.put("STATE", op.equals("00D") ? "3" : "5");
				// 未通过的任务退回执行人: 进度回到最后一次不到 100% 的汇报 (没有则 0), 可再次汇报
				if (op.equals("00E")) {
					t.put("PERCENTAGE", "0");
					for (Map<String, Object> p : s.store("taskPercent")) {
						if (t.get("TASK_ID").equals(p.get("MISSION_ID")) && !"100".equals(p.get("PERCENTAGE"))) {
							t.put("PERCENTAGE", p.get("PERCENTAGE"));
						}
					}
				}
			} else {
				throw new OfficeServer.Refusal("操作类型错误");
			}
			t.put("HANDLE_TIME", OfficeServer.now());
			return null;
		});
		// 删除创建人的草稿或已撤销的任务 (TASK_IDS 以逗号分隔); 有一个不能删时都不删
		s.handlers.put("/resources/task/delete", (form, user) -> {
			List<Map<String, Object>> gone = new ArrayList<Map<String, Object>>();
			for (String id : OfficeServer.str(form.get("TASK_IDS")).split(",")) {
				Map<String, Object> t = OfficeServer.find(s.store("task"), "TASK_ID", id);
				if (t != null && user.get("USER_ID").equals(t.get("CREATE_USER_ID")) && "04".contains(OfficeServer.str(t.get("STATE")))) {
					gone.add(t);
				} else if (!id.isEmpty()) {
					throw new OfficeServer.Refusal("任务不存在或不能删除");
				}
			}
			s.store("task").removeAll(gone);
			return null;
		});
		// 任务评论: 存在评论 (NewsPaths 的 /resources/comment/save, NoticePaths 的 /list) 中, BIZ_ID 为任务id
		s.handlers.put("/nma/esb/task_comment", (form, user) -> {
			Map<String, String> f = new HashMap<String, String>();
			f.put("BIZ_ID", OfficeServer.str(task(s, form.get("TASK_ID"), user).get("TASK_ID")));
			f.put("BIZ_TYPE", "1700");
			f.put("COMMENT_TYPE", "0");
			f.put("COMMON_CONTENT", form.get("COMMENT_CONTENT"));
			return s.handlers.get("/resources/comment/save").handle(f, user);
		});
		s.handlers.put("/nma/esb/task_comment_list", (form, user) -> {
			Map<String, String> f = new HashMap<String, String>(form);
			f.put("BIZ_ID", OfficeServer.str(task(s, form.get("TASK_ID"), user).get("TASK_ID")));
			return s.handlers.get("/resources/comment/list").handle(f, user);
		});
	}

	/** A task the user sees, or a refusal. */
	private static Map<String, Object> task(OfficeServer s, String id, Map<String, Object> user) {
		Map<String, Object> t = OfficeServer.find(s.store("task"), "TASK_ID", id);
		if (t == null || !sees(s, t, user.get("USER_ID"))) {
			throw new OfficeServer.Refusal("该任务不存在或已被删除");
		}
		return t;
	}

	private static boolean sees(OfficeServer s, Map<String, Object> t, Object me) {
		if (me.equals(t.get("CREATE_USER_ID")) || shared(t, me)) {
			return true;
		}
		for (String k : new String[] { "EXECUTE_USER_IDS", "HEAD_USER_ID", "CHECK_USER_ID" }) {
			if (in(t.get(k), me)) {
				return true;
			}
		}
		Map<String, Object> parent = OfficeServer.find(s.store("task"), "TASK_ID", OfficeServer.str(t.get("PARENT_ID")));
		return parent != null && sees(s, parent, me);
	}

	private static boolean shared(Map<String, Object> t, Object me) {
		return "1".equals(t.get("IS_SHARE")) || "2".equals(t.get("IS_SHARE")) && in(t.get("SHARE_USERS_IDS"), me);
	}

	/** The files under the task's id that no progress report holds. */
	private static List<Map<String, Object>> unclaimed(OfficeServer s, Map<String, Object> t) {
		List<Object> claimed = new ArrayList<Object>();
		for (Map<String, Object> p : s.store("taskPercent")) {
			claimed.addAll((List<Object>) p.get("FILE_IDS"));
		}
		List<Map<String, Object>> files = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> f : s.store("file")) {
			if (t.get("TASK_ID").equals(f.get("OBJECT_ID")) && !claimed.contains(f.get("FILE_ID"))) {
				files.add(f);
			}
		}
		return files;
	}

	/** Sets the progress; at 100 the task and its sub-tasks await acceptance. */
	private static void progress(OfficeServer s, Map<String, Object> t, String percent) {
		t.put("PERCENTAGE", percent);
		if (percent.equals("100")) {
			t.put("STATE", "2");
			t.put("COMPLETE_TIME", OfficeServer.now());
			for (Map<String, Object> sub : s.store("task")) {
				if (t.get("TASK_ID").equals(sub.get("PARENT_ID")) && "15".contains(OfficeServer.str(sub.get("STATE")))) {
					progress(s, sub, percent);
				}
			}
		}
	}

	/** A list row: priority and state as text. */
	private static Map<String, Object> row(Map<String, Object> t) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("TASK_ID", t.get("TASK_ID"));
		m.put("TASK_TITLE", t.get("TASK_TITLE"));
		m.put("PERCENTAGE", t.get("PERCENTAGE"));
		m.put("PRIORITY", PRIORITIES[Integer.parseInt(OfficeServer.str(t.get("PRIORITY")))]);
		m.put("MISSION_STATE", STATES[Integer.parseInt(OfficeServer.str(t.get("STATE")))]);
		m.put("START_TIME", t.get("START_TIME"));
		m.put("END_TIME", t.get("END_TIME"));
		return m;
	}

	private static Map<String, Object> file(Map<String, Object> f) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("MISSION_FILE_ID", f.get("FILE_ID"));
		m.put("MISSION_FILE_TITLE", f.get("FILE_NAME"));
		m.put("MISSION_FILE_TYPE", f.get("FILE_TYPE"));
		m.put("MISSION_FILE_SIZE", f.get("FILE_SIZE"));
		m.put("MISSION_FILE_URL", f.get("FILE_URL"));
		return m;
	}

	/** The comma-separated ids and names as a JSON array [{"id","name"}], "" when there are none. */
	private static String users(Object ids, Object names) throws Exception {
		if (OfficeServer.blank(OfficeServer.str(ids))) {
			return "";
		}
		String[] i = OfficeServer.str(ids).split(","), n = OfficeServer.str(names).split(",");
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (int k = 0; k < i.length; k++) {
			Map<String, String> u = new LinkedHashMap<String, String>();
			u.put("id", i[k]);
			u.put("name", k < n.length ? n[k] : "");
			list.add(u);
		}
		return new ObjectMapper().writeValueAsString(list);
	}

	private static boolean in(Object ids, Object userId) {
		return Arrays.asList(OfficeServer.str(ids).split(",")).contains(OfficeServer.str(userId));
	}
}
