// Stand-in for the office server's collaborate (审批) paths (CollborateClient): the templates, the
// lists, a collaborate's detail, its flow and its opinions.
// The templates (by type, each with its form FIELDS and flow ACTIVITIES) are the data file's
// "collaborate" key, which also seeds a few collaborates into the store ("collaborate"). A
// collaborate keeps its creator (CREATE_USER), form (DOC_JSON, the field list), one task per
// person and step (TASKS: STEP_ID, ACTIVITY_CODE, USER_ID, STATE "0" pending / "1" handled,
// DEAL_TIME) and the opinions given (SIGNS: TASK_ID, USER_ID, SIGN_TIME, SIGN_TYPE,
// SIGN_OPIONION); DOCUMENT_STATE "2" once finished. Its attachments are the files kept under its
// DOC_ID (store "file", uploaded with objectId). The posts that start and handle one go into the
// same records.
package officeserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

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
			Map<String, Object> d = page(rows, form);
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
			d.put("VIEW_HAND_WEB", "");
			d.put("DOC_JSON", new ObjectMapper().writeValueAsString(fields));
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
			d.put("DOC_FILE", files);
			return d;
		});

		// 流程: 走过的每一步 (同一 STEP_ID 的任务), 其办理人和状态
		s.handlers.put("/resources/collaborate/coll_flow_list", (form, user) -> {
			Map<String, Object> c = OfficeServer.find(s.store("collaborate"), "WORKFLOW_ID", form.get("WORKFLOW_ID"));
			if (c == null) {
				throw new OfficeServer.Refusal("流程不存在");
			}
			Map<String, Map<String, Object>> steps = new LinkedHashMap<String, Map<String, Object>>();
			for (Map<String, Object> task : (List<Map<String, Object>>) c.get("TASKS")) {
				Map<String, Object> step = steps.get(OfficeServer.str(task.get("STEP_ID")));
				if (step == null) {
					Map<String, Object> a = activity(s, c, task);
					steps.put(OfficeServer.str(task.get("STEP_ID")), step = new LinkedHashMap<String, Object>());
					step.put("FLOW_NAME", a.get("ACTIVITY_NAME"));
					step.put("FLOW_STATE", "办理完");
					step.put("FLOW_SPLIT_TYPE", a.get("SPLIT_TYPE"));
					step.put("FLOW_VO", new ArrayList<Map<String, Object>>());
				}
				boolean done = "1".equals(task.get("STATE"));
				if (!done) {
					step.put("FLOW_STATE", "办理中");
				}
				Map<String, Object> vo = new LinkedHashMap<String, Object>();
				vo.put("USER_NAME", name(s, task.get("USER_ID")));
				vo.put("DEAL_TIME", OfficeServer.str(task.get("DEAL_TIME")));
				vo.put("DEAL_STATE", done ? "已办理" : "未办理");
				((List<Map<String, Object>>) step.get("FLOW_VO")).add(vo);
			}
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			d.put("FLOWS", new ArrayList<Map<String, Object>>(steps.values()));
			return d;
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
				m.put("SIGN_USER_NAME", name(s, sign.get("USER_ID")));
				m.put("SIGN_TIME", sign.get("SIGN_TIME"));
				m.put("SIGN_TYPE", sign.get("SIGN_TYPE"));
				m.put("SIGN_OPIONION", sign.get("SIGN_OPIONION"));
				signs.add(m);
			}
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			d.put("SIGNS", signs);
			return d;
		});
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

	/** Which of my lists a collaborate stands in: pending, handled (still running), finished; null if not mine. */
	static String kind(Map<String, Object> c, Object me) {
		Map<String, Object> task = myTask(c, me);
		if ("0".equals(task.get("STATE"))) {
			return PENDING;
		}
		if (task.isEmpty() && !me.equals(c.get("CREATE_USER"))) {
			return null;
		}
		return "2".equals(c.get("DOCUMENT_STATE")) ? FINISHED : HANDLED;
	}

	static String name(OfficeServer s, Object userId) {
		Map<String, Object> u = OfficeServer.find(s.users, "USER_ID", OfficeServer.str(userId));
		return u == null ? "" : OfficeServer.str(u.get("USER_NAME"));
	}

	/** One page of rows (PAGE_NO from 1, PAGE_SIZE) as DOC_LIST, with NEXT_PAGE empty on the last one. */
	static Map<String, Object> page(List<Map<String, Object>> rows, Map<String, String> form) {
		int size = OfficeServer.blank(form.get("PAGE_SIZE")) ? 10 : Integer.parseInt(form.get("PAGE_SIZE"));
		int no = OfficeServer.blank(form.get("PAGE_NO")) ? 1 : Integer.parseInt(form.get("PAGE_NO"));
		int from = Math.min((no - 1) * size, rows.size()), to = Math.min(from + size, rows.size());
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("DOC_LIST", new ArrayList<Map<String, Object>>(rows.subList(from, to)));
		d.put("NEXT_PAGE", to < rows.size() ? String.valueOf(no + 1) : "");
		return d;
	}
}
