// Stand-in for the office server's notice (bulletin) paths and the comment list (NoticeClient); comments
// are saved and deleted through NewsPaths' comment paths.
// The notice types, with who may publish (PUBLISHERS) and who approves (AUDITORS; blank: no
// approval), are seeded from the data file's "notice" key; the notices, reads, approvals and
// comments the app posts are kept in the store ("notice", "noticeRead", "comment"); a notice's
// attachments are the files uploaded under its OBJECT_ID (FilePaths' "file").
// A notice is seen by its sender, by the type's auditors while it awaits approval, and once
// published by its range: SCOPE_STATE 1 the sender's departments, 2 the whole unit, 3 USER_IDS.
package officeserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
final class NoticePaths {

	static void register(OfficeServer s) {
		List<Map<String, Object>> types = (List<Map<String, Object>>) ((Map<String, Object>) s.data.get("notice")).get("types");

		// 可发布的公告类型: 顶级类型在 TALK_LIST, 子类型按上级类型id在 TALK_SUB
		s.handlers.put("/resources/ebulletin/typeList", (form, user) -> {
			List<Map<String, Object>> top = new ArrayList<Map<String, Object>>();
			Map<String, Object> sub = new LinkedHashMap<String, Object>();
			for (Map<String, Object> t : types) {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				for (String k : new String[] { "TALK_TYPE_ID", "TALK_TYPE_NAME", "IS_RELATION", "NEED_ATTACH" }) {
					m.put(k, OfficeServer.str(t.get(k)));
				}
				m.put("NEED_SEND_INFO", in(t.get("PUBLISHERS"), user.get("USER_ID"), true) ? "1" : "0");
				String parent = OfficeServer.str(t.get("PARENT_ID"));
				if (parent.isEmpty()) {
					top.add(m);
				} else {
					if (!sub.containsKey(parent)) {
						sub.put(parent, new ArrayList<Map<String, Object>>());
					}
					((List<Map<String, Object>>) sub.get(parent)).add(m);
				}
			}
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			d.put("TALK_LIST", top);
			d.put("TALK_SUB", sub);
			return d;
		});
		s.handlers.put("/resources/ebulletin/save", (form, user) -> {
			Map<String, Object> t = OfficeServer.find(types, "TALK_TYPE_ID", form.get("BULLETIN_TYPE"));
			if (t == null || !in(t.get("PUBLISHERS"), user.get("USER_ID"), true)) {
				throw new OfficeServer.Refusal("不具备该类型公告的发布权限!");
			}
			if (OfficeServer.blank(form.get("BULLETIN_TITLE")) || OfficeServer.blank(form.get("BULLETIN_CONTENT"))) {
				throw new OfficeServer.Refusal("公告标题和内容不能为空");
			}
			if ("3".equals(form.get("SCOPE_STATE")) && OfficeServer.blank(form.get("USER_IDS"))) {
				throw new OfficeServer.Refusal("自定义范围不能为空");
			}
			Map<String, Object> n = new LinkedHashMap<String, Object>();
			n.put("BULLETIN_ID", s.newId());
			for (String k : new String[] { "BULLETIN_TITLE", "BULLETIN_TYPE", "SCOPE_STATE", "USER_IDS", "USER_NAMES",
					"SMS_KEY", "ISSUE_STATE", "BULLETIN_CONTENT", "OBJECT_ID", "PUSHMESSAGE_KEY" }) {
				n.put(k, OfficeServer.str(form.get(k)));
			}
			n.put("SENDER", user.get("USER_ID"));
			n.put("SEND_TIME", OfficeServer.now());
			// 审核状态: 0 待审核, 1 通过, 2 不通过; 无需审核的类型直接发布
			n.put("AUDIT", OfficeServer.blank(OfficeServer.str(t.get("AUDITORS"))) ? "1" : "0");
			n.put("AUDIT_CONTENT", "");
			s.store("notice").add(n);
			return null;
		});
		// 某一类型的公告
		s.handlers.put("/resources/ebulletin/list", (form, user) -> {
			return list(s, types, user, form, form.get("BULLETIN_TYPE"));
		});
		// 全部公告; IS_NEED_TYPE 为 1 时一并给出各类型及其未读数 (TYPE_LIST)
		s.handlers.put("/resources/ebulletin/allList", (form, user) -> {
			Map<String, Object> d = list(s, types, user, form, form.get("TALK_TYPE_ID"));
			if ("1".equals(form.get("IS_NEED_TYPE"))) {
				List<Map<String, Object>> typeList = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> t : types) {
					int unread = 0;
					for (Map<String, Object> n : s.store("notice")) {
						unread += t.get("TALK_TYPE_ID").equals(n.get("BULLETIN_TYPE")) && sees(s, types, n, user)
								&& !read(s, n, user) ? 1 : 0;
					}
					Map<String, Object> m = new LinkedHashMap<String, Object>();
					m.put("TALK_TYPE_ID", t.get("TALK_TYPE_ID"));
					m.put("TALK_TYPE_NAME", t.get("TALK_TYPE_NAME"));
					m.put("UNREAD_NUM", String.valueOf(unread));
					typeList.add(m);
				}
				d.put("TYPE_LIST", typeList);
			}
			return d;
		});
		// 查看公告: 记为已读, 点击数加一
		s.handlers.put("/resources/ebulletin/view", (form, user) -> {
			Map<String, Object> n = notice(s, types, form.get("BULLETIN_ID"), user);
			Map<String, Object> t = OfficeServer.find(types, "TALK_TYPE_ID", OfficeServer.str(n.get("BULLETIN_TYPE")));
			Map<String, Object> r = new LinkedHashMap<String, Object>();
			r.put("BULLETIN_ID", n.get("BULLETIN_ID"));
			r.put("USER_ID", user.get("USER_ID"));
			r.put("TIME", OfficeServer.now());
			s.store("noticeRead").add(r);
			int clicks = 0;
			for (Map<String, Object> m : s.store("noticeRead")) {
				clicks += n.get("BULLETIN_ID").equals(m.get("BULLETIN_ID")) ? 1 : 0;
			}
			String scope = OfficeServer.str(n.get("SCOPE_STATE"));
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			d.put("BULLETIN_TITLE", n.get("BULLETIN_TITLE"));
			d.put("SEND_TIME", n.get("SEND_TIME"));
			d.put("SEND_PERSON", s.name(n.get("SENDER")));
			d.put("SCOPE_STATE", scope.equals("1") ? "本部门" : scope.equals("2") ? "本单位" : n.get("USER_NAMES"));
			d.put("BULLENIN_CONTENT", n.get("BULLETIN_CONTENT"));
			d.put("CLICK_NUM", String.valueOf(clicks));
			d.put("AUDIT_STATE", n.get("AUDIT_CONTENT"));
			d.put("AUDIT_RIGHT", "0".equals(n.get("AUDIT")) && in(t.get("AUDITORS"), user.get("USER_ID"), false) ? "1" : "0");
			d.put("ALLOW_COMMENT", "1".equals(n.get("AUDIT")) ? t.get("ALLOW_COMMENT") : "0");
			// 附件: 上传时与公告同一 OBJECT_ID 的文件 (FilePaths 的 "file")
			List<Map<String, Object>> files = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> f : s.store("file")) {
				if (!OfficeServer.blank(OfficeServer.str(n.get("OBJECT_ID"))) && n.get("OBJECT_ID").equals(f.get("OBJECT_ID"))) {
					Map<String, Object> m = new LinkedHashMap<String, Object>();
					m.put("INFO_FILE_ID", f.get("FILE_ID"));
					m.put("INFO_FILE_TITLE", f.get("FILE_NAME"));
					m.put("INFO_FILE_SIZE", f.get("FILE_SIZE"));
					m.put("INFO_FILE_URL", f.get("FILE_URL"));
					files.add(m);
				}
			}
			d.put("INFO_FILE_LIST", files);
			return d;
		});
		// 审核: AUDIT_STATE 1 通过, 2 不通过 (退回发布人)
		s.handlers.put("/resources/ebulletin/audit", (form, user) -> {
			Map<String, Object> n = notice(s, types, form.get("BULLETIN_ID"), user);
			Map<String, Object> t = OfficeServer.find(types, "TALK_TYPE_ID", OfficeServer.str(n.get("BULLETIN_TYPE")));
			if (!"0".equals(n.get("AUDIT")) || !in(t.get("AUDITORS"), user.get("USER_ID"), false)) {
				throw new OfficeServer.Refusal("您无权审核该公告");
			}
			if (!Arrays.asList("1", "2").contains(form.get("AUDIT_STATE"))) {
				throw new OfficeServer.Refusal("审核状态错误");
			}
			n.put("AUDIT", form.get("AUDIT_STATE"));
			n.put("AUDIT_CONTENT", OfficeServer.str(form.get("AUDIT_CONTENT")));
			n.put("AUDITOR", user.get("USER_ID"));
			n.put("AUDIT_TIME", OfficeServer.now());
			return null;
		});

		// 评论 (公告、报告、任务、计划共用): 按 BIZ_ID 分页列出, 新的在前; 保存和删除见 NewsPaths
		s.handlers.put("/resources/comment/list", (form, user) -> {
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> c : s.store("comment")) {
				if (c.get("BIZ_ID").equals(form.get("BIZ_ID"))) {
					Map<String, Object> m = new LinkedHashMap<String, Object>(c);
					m.put("COMMON_USER", s.name(c.get("USER_ID")));
					rows.add(0, m);
				}
			}
			return OfficeServer.page(rows, form, "COMMON_LIST");
		});
	}

	/** The notices of a type (all when blank) that the user sees, newest first, one page (BULLETIN_LIST). */
	private static Map<String, Object> list(OfficeServer s, List<Map<String, Object>> types, Map<String, Object> user,
			Map<String, String> form, String type) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> n : s.store("notice")) {
			if ((OfficeServer.blank(type) || type.equals(n.get("BULLETIN_TYPE"))) && sees(s, types, n, user)
					&& OfficeServer.str(n.get("BULLETIN_TITLE")).contains(OfficeServer.str(form.get("BULLETIN_TITLE")))) {
				String text = OfficeServer.str(n.get("BULLETIN_CONTENT")).replaceAll("<[^>]*>", "");
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("BULLETIN_ID", n.get("BULLETIN_ID"));
				m.put("BULLETIN_TYPE", n.get("BULLETIN_TYPE"));
				m.put("BULLETIN_TITLE", n.get("BULLETIN_TITLE"));
				m.put("BULLETIN_SENDER", s.name(n.get("SENDER")));
				m.put("SEND_TIME", n.get("SEND_TIME"));
				m.put("BULLETIN_STATE", read(s, n, user) ? "已读" : "未读");
				m.put("SUMMARY", text.length() > 40 ? text.substring(0, 40) + "..." : text);
				rows.add(0, m);
			}
		}
		return OfficeServer.page(rows, form, "BULLETIN_LIST");
	}

	static boolean sees(OfficeServer s, List<Map<String, Object>> types, Map<String, Object> n, Map<String, Object> user) {
		Object me = user.get("USER_ID");
		if (me.equals(n.get("SENDER"))) {
			return true;
		}
		if ("0".equals(n.get("AUDIT"))) {
			return in(OfficeServer.find(types, "TALK_TYPE_ID", OfficeServer.str(n.get("BULLETIN_TYPE"))).get("AUDITORS"), me, false);
		}
		if (!"1".equals(n.get("AUDIT"))) {
			return false;
		}
		String scope = OfficeServer.str(n.get("SCOPE_STATE"));
		if (scope.equals("1")) {
			List<Map<String, Object>> mine = s.deptsOf(user);
			for (Map<String, Object> d : s.deptsOf(OfficeServer.find(s.users, "USER_ID", OfficeServer.str(n.get("SENDER"))))) {
				if (mine.contains(d)) {
					return true;
				}
			}
			return false;
		}
		return scope.equals("2") || in(n.get("USER_IDS"), me, false);
	}

	private static Map<String, Object> notice(OfficeServer s, List<Map<String, Object>> types, String id, Map<String, Object> user) {
		Map<String, Object> n = OfficeServer.find(s.store("notice"), "BULLETIN_ID", id);
		if (n == null || !sees(s, types, n, user)) {
			throw new OfficeServer.Refusal("该公告不存在或已被删除");
		}
		return n;
	}

	/** Read once opened; the sender's own notices count as read. */
	static boolean read(OfficeServer s, Map<String, Object> n, Map<String, Object> user) {
		if (user.get("USER_ID").equals(n.get("SENDER"))) {
			return true;
		}
		for (Map<String, Object> r : s.store("noticeRead")) {
			if (n.get("BULLETIN_ID").equals(r.get("BULLETIN_ID")) && user.get("USER_ID").equals(r.get("USER_ID"))) {
				return true;
			}
		}
		return false;
	}

	/** Whether the comma-separated ids hold the user's id (or are blank, when blank means everyone). */
	private static boolean in(Object ids, Object userId, boolean blankIsAll) {
		String list = OfficeServer.str(ids);
		return OfficeServer.blank(list) ? blankIsAll : Arrays.asList(list.split(",")).contains(OfficeServer.str(userId));
	}
}
