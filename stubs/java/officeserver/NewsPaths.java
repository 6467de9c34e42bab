// Stand-in for the office server's news feed (动态) paths and the comment save/delete paths (MineClient), part of the
// stand-in office server. Posts are kept in the store "news" as the app sends them (DYNAMIC_CONTENT; SCOPE_TYPE 0 the
// unit, 1 the people in USER_IDS; PUBLISH_SCOPE the range shown; OBJECT_TEMP_ID the object its pictures were uploaded
// under, FilePaths' "file" records). Praises (COMMENT_TYPE 1) and comments (0) are the "comment" records under the
// post's BIZ_ID (its NEWS_ID). /resources/comment/save and /delete serve every module's comments (NoticePaths lists
// them): a praise needs no text, and the reply gives the COMMENT_ID that the feed deletes by.
package officeserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class NewsPaths {

	private static final List<String> PICTURE = Arrays.asList(".jpg", ".jpeg", ".png", ".gif", ".bmp");

	static void register(OfficeServer s) {
		// 发表动态: 内容和图片不能都没有, 自定义范围要有人
		s.handlers.put("/resources/dynamic/dynamic_send", (form, user) -> {
			if (OfficeServer.blank(form.get("DYNAMIC_CONTENT")) && files(s, form.get("OBJECT_TEMP_ID")).isEmpty()) {
				throw new OfficeServer.Refusal("请输入内容 或 选择图片!");
			}
			if ("1".equals(form.get("SCOPE_TYPE")) && OfficeServer.blank(form.get("USER_IDS"))) {
				throw new OfficeServer.Refusal("自定义范围不能为空");
			}
			Map<String, Object> n = new LinkedHashMap<String, Object>();
			n.put("NEWS_ID", s.newId());
			for (String k : new String[] { "DYNAMIC_CONTENT", "USER_IDS", "PUBLISH_SCOPE", "SCOPE_TYPE", "OBJECT_TEMP_ID" }) {
				n.put(k, OfficeServer.str(form.get(k)));
			}
			n.put("USER_ID", user.get("USER_ID"));
			n.put("PUBLISH_TIME", OfficeServer.now());
			s.store("news").add(n);
			return null;
		});
		// 动态列表: 我发的、发给本单位的和范围里有我的, 最新的在前, 按 PAGE_NO/PAGE_SIZE 分页; 每条的评论按 COMMENT_PAGE_NO/SIZE
		s.handlers.put("/resources/dynamic/dynamic_list", (form, user) -> {
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> n : s.store("news")) {
				if (n.get("USER_ID").equals(user.get("USER_ID")) || "0".equals(n.get("SCOPE_TYPE"))
						|| Arrays.asList(OfficeServer.str(n.get("USER_IDS")).split(",")).contains(user.get("USER_ID"))) {
					rows.add(0, row(s, n, form));
				}
			}
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			d.put("NEWS_LIST", page(rows, form.get("PAGE_NO"), form.get("PAGE_SIZE")));
			return d;
		});
		// 删除动态: 只能删自己发的, 连同它的点赞和评论
		s.handlers.put("/resources/dynamic/dynamic_delete", (form, user) -> {
			Map<String, Object> n = OfficeServer.find(s.store("news"), "NEWS_ID", form.get("DYNAMIC_ID"));
			if (n == null || !n.get("USER_ID").equals(user.get("USER_ID"))) {
				throw new OfficeServer.Refusal("只能删除自己发表的动态");
			}
			s.store("news").remove(n);
			s.store("comment").removeIf(c -> n.get("NEWS_ID").equals(c.get("BIZ_ID")));
			return null;
		});
		// 评论 (COMMENT_TYPE 0, 要有内容) 和点赞 (1): 答复新记录的 COMMENT_ID
		s.handlers.put("/resources/comment/save", (form, user) -> {
			if (!"1".equals(form.get("COMMENT_TYPE")) && OfficeServer.blank(form.get("COMMON_CONTENT"))) {
				throw new OfficeServer.Refusal("评论内容不能为空");
			}
			Map<String, Object> c = new LinkedHashMap<String, Object>();
			c.put("COMMENT_ID", s.newId());
			for (String k : new String[] { "BIZ_ID", "BIZ_TYPE", "COMMENT_TYPE", "COMMON_CONTENT" }) {
				c.put(k, OfficeServer.str(form.get(k)));
			}
			c.put("USER_ID", user.get("USER_ID"));
			c.put("COMMON_TIME", OfficeServer.now());
			s.store("comment").add(c);
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			d.put("COMMENT_ID", c.get("COMMENT_ID"));
			return d;
		});
		// 删除评论或取消点赞: 只能是自己的
		s.handlers.put("/resources/comment/delete", (form, user) -> {
			Map<String, Object> c = OfficeServer.find(s.store("comment"), "COMMENT_ID", form.get("COMMENT_ID"));
			if (c == null || !c.get("USER_ID").equals(user.get("USER_ID"))) {
				throw new OfficeServer.Refusal("只能删除自己的评论");
			}
			s.store("comment").remove(c);
			return null;
		});
	}

	/** A post as the feed reads it: its pictures and other files, praises and one page of comments. */
	private static Map<String, Object> row(OfficeServer s, Map<String, Object> n, Map<String, String> form) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("NEWS_ID", n.get("NEWS_ID"));
		m.put("BIZ_ID", n.get("NEWS_ID"));
		m.put("BIZ_TYPE", "8300");
		m.put("NEWS_CONTENT", n.get("DYNAMIC_CONTENT"));
		m.put("NEWS_PUBLISH_TIME", n.get("PUBLISH_TIME"));
		m.put("NEWS_PUBLISH_USER_ID", n.get("USER_ID"));
		m.put("NEWS_PUBLISH_USER_NAME", s.name(n.get("USER_ID")));
		m.put("NEWS_PUBLISH_RANGE", n.get("PUBLISH_SCOPE"));
		List<Map<String, Object>> pics = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> others = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> f : files(s, OfficeServer.str(n.get("OBJECT_TEMP_ID")))) {
			Map<String, Object> p = new LinkedHashMap<String, Object>();
			if (PICTURE.contains(f.get("FILE_TYPE"))) {
				p.put("NEWS_PIC_URL", f.get("FILE_URL"));
				pics.add(p);
			} else {
				p.put("NEWS_FILE_ID", f.get("FILE_ID"));
				p.put("NEWS_FILE_TITLE", f.get("FILE_NAME"));
				p.put("NEWS_FILE_SIZE", f.get("FILE_SIZE"));
				p.put("NEWS_FILE_TYPE", f.get("FILE_TYPE"));
				p.put("NEWS_FILE_URL", f.get("FILE_URL"));
				others.add(p);
			}
		}
		List<Map<String, Object>> praises = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> comments = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> c : s.store("comment")) {
			if (n.get("NEWS_ID").equals(c.get("BIZ_ID"))) {
				Map<String, Object> p = new LinkedHashMap<String, Object>();
				p.put("NEWS_COMMENT_ID", c.get("COMMENT_ID"));
				if ("1".equals(c.get("COMMENT_TYPE"))) {
					p.put("NEWS_PRAISE_NAME", s.name(c.get("USER_ID")));
					praises.add(p);
				} else {
					p.put("NEWS_COMMENT_CONTENT", c.get("COMMON_CONTENT"));
					p.put("NEWS_COMMENT_TYPE", c.get("COMMENT_TYPE"));
					p.put("NEWS_COMMENT_USER_ID", c.get("USER_ID"));
					p.put("NEWS_COMMENT_USER_NAME", s.name(c.get("USER_ID")));
					comments.add(p);
				}
			}
		}
		m.put("NEWS_PIC_LIST", pics);
		m.put("NEWS_FILE_LIST", others);
		m.put("NEWS_PRAISE_LIST", praises);
		m.put("NEWS_COMMENT_LIST", page(comments, form.get("COMMENT_PAGE_NO"), form.get("COMMENT_PAGE_SIZE")));
		return m;
	}

	/** The files uploaded under the object (none for a blank one). */
	private static List<Map<String, Object>> files(OfficeServer s, String objectId) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> f : s.store("file")) {
			if (!OfficeServer.blank(objectId) && objectId.equals(f.get("OBJECT_ID"))) {
				list.add(f);
			}
		}
		return list;
	}

	/** Page no (from 1) of size rows. */
	private static List<Map<String, Object>> page(List<Map<String, Object>> rows, String no, String size) {
		int n = OfficeServer.blank(size) ? 10 : Integer.parseInt(size);
		int from = Math.min(((OfficeServer.blank(no) ? 1 : Integer.parseInt(no)) - 1) * n, rows.size());
		return new ArrayList<Map<String, Object>>(rows.subList(from, Math.min(from + n, rows.size())));
	}
}
