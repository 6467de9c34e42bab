// Stand-in for the office server's mail paths (MailClient: /resources/mail/list, detail, add, delete).
// Mails are kept in the store ("mail"), one record per mailbox that holds the mail: a sent mail
// (MAIL_STATE 301) lands in the inbox (AN) of each main and copy recipient, and in the sender's
// sent box (BN) when MAIL_IS_SAVE is "1"; a saved draft (302, 303) lands in the sender's drafts
// (CN), and saving it again with its MAIL_ID changes it there. Each record has its own MAIL_ID,
// so reading or deleting one copy leaves the others as they are. Attachments are named by FILES_ID:
// the files uploaded to the attachment service (FilePaths, store "file").
package officeserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MailPaths {

	/** The fields of a mail as the app posts them (MailClient.saveMail) and reads them back (detail). */
	private static final String[] FIELDS = { "ADDRESSEE", "COPY_PERSON", "MAIL_STEP", "MAIL_TITLE", "MAIL_CONTENT",
			"IS_RECEIPT", "FILES_ID", "IS_SMS_SEND", "IS_PUSH_MESSAGE" };

	static void register(OfficeServer s) {
		// 邮件列表 MAIL_TYPE: AN 收件箱, BN 发件箱, CN 草稿箱, ALL 全部; MAIL_TITLE 按主题查找
		s.handlers.put("/resources/mail/list", (form, user) -> {
			String type = OfficeServer.str(form.get("MAIL_TYPE"));
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> m : s.store("mail")) {
				if (m.get("OWNER").equals(user.get("USER_ID")) && (type.equals("ALL") || type.equals(m.get("BOX")))
						&& OfficeServer.str(m.get("MAIL_TITLE")).contains(OfficeServer.str(form.get("MAIL_TITLE")))) {
					boolean in = "AN".equals(m.get("BOX"));
					Map<String, Object> r = new LinkedHashMap<String, Object>();
					r.put("MAIL_ID", m.get("MAIL_ID"));
					r.put("MAIL_TITLE", m.get("MAIL_TITLE"));
					r.put("SEND_TIME", m.get("SEND_TIME"));
					r.put("READ_FLAG", m.get("READ_FLAG"));
					r.put("MAIL_STEP", m.get("MAIL_STEP"));
					r.put("ATTACHS", String.valueOf(OfficeServer.ids(m.get("FILES_ID")).size()));
					r.put("UIDS", in ? m.get("ADDRESSER") : String.join(",", OfficeServer.ids(m.get("ADDRESSEE"))));
					r.put("MAIL_SEND", in ? m.get("SEND_USER_NAME") : m.get("ADDR_TEXT"));
					rows.add(0, r);
				}
			}
			int size = Integer.parseInt(form.get("PAGE_SIZE")), no = Integer.parseInt(form.get("PAGE_NO"));
			int from = Math.min((no - 1) * size, rows.size()), to = Math.min(from + size, rows.size());
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			d.put("MAIL_LIST", new ArrayList<Map<String, Object>>(rows.subList(from, to)));
			d.put("NEXT_PAGE", to < rows.size() ? String.valueOf(no + 1) : "");
			return d;
		});
		// 邮件内容: 不带 MAIL_TYPE 为阅读收到的邮件, 标为已读
		s.handlers.put("/resources/mail/detail", (form, user) -> {
			Map<String, Object> m = mine(s, form.get("MAIL_ID"), user);
			if (m == null) {
				throw new OfficeServer.Refusal("该邮件不存在或已被删除");
			}
			if (OfficeServer.blank(form.get("MAIL_TYPE"))) {
				m.put("READ_FLAG", "1");
			}
			// 附件: FILES_ID 所列的、上传时存下的文件 (store "file")
			List<Map<String, Object>> files = new ArrayList<Map<String, Object>>();
			for (String id : OfficeServer.ids(m.get("FILES_ID"))) {
				Map<String, Object> f = OfficeServer.find(s.store("file"), "FILE_ID", id);
				if (f != null) {
					Map<String, Object> r = new LinkedHashMap<String, Object>();
					r.put("MAIL_FILE_ID", id);
					r.put("MAIL_FILE_TITLE", f.get("FILE_NAME"));
					r.put("MAIL_FILE_TYPE", f.get("FILE_TYPE"));
					r.put("MAIL_FILE_SIZE", f.get("FILE_SIZE"));
					r.put("MAIL_FILE_URL", f.get("FILE_URL"));
					files.add(r);
				}
			}
			Map<String, Object> d = new LinkedHashMap<String, Object>(m);
			d.put("MAIL_FILE_LIST", files);
			return d;
		});
		// 发送 (MAIL_STATE 301) 或保存草稿 (302, 303)
		s.handlers.put("/resources/mail/add", (form, user) -> {
			String me = OfficeServer.str(user.get("USER_ID"));
			Map<String, Object> mail = new LinkedHashMap<String, Object>();
			for (String k : FIELDS) {
				mail.put(k, OfficeServer.str(form.get(k)));
			}
			mail.put("ADDRESSER", me);
			mail.put("SEND_USER_NAME", user.get("USER_NAME"));
			mail.put("ADDR_TEXT", names(s, form.get("ADDRESSEE")));
			mail.put("COPY_TEXT", names(s, form.get("COPY_PERSON")));
			mail.put("SEND_TIME", OfficeServer.now());
			if (!"301".equals(form.get("MAIL_STATE"))) {
				Map<String, Object> draft = mine(s, form.get("MAIL_ID"), user);
				if (draft != null && "CN".equals(draft.get("BOX"))) {
					draft.putAll(mail);
				} else {
					keep(s, mail, me, "CN");
				}
				return null;
			}
			List<String> to = OfficeServer.ids(form.get("ADDRESSEE"));
			if (to.isEmpty()) {
				throw new OfficeServer.Refusal("请选择邮件主送人!");
			}
			for (String id : OfficeServer.ids(form.get("COPY_PERSON"))) {
				if (!to.contains(id)) {
					to.add(id);
				}
			}
			for (String id : to) {
				if (OfficeServer.find(s.users, "USER_ID", id) != null) {
					keep(s, mail, id, "AN").put("READ_FLAG", "0");
				}
			}
			if ("1".equals(form.get("MAIL_IS_SAVE"))) {
				keep(s, mail, me, "BN");
			}
			return null;
		});
		// 删除: MAIL_IDS 逗号分隔, 答以删掉的 MAIL_DEL_OK_IDS
		s.handlers.put("/resources/mail/delete", (form, user) -> {
			List<String> ok = new ArrayList<String>();
			for (String id : OfficeServer.ids(form.get("MAIL_IDS"))) {
				Map<String, Object> m = mine(s, id, user);
				if (m != null && s.store("mail").remove(m)) {
					ok.add(id);
				}
			}
			if (ok.isEmpty()) {
				throw new OfficeServer.Refusal("该邮件不存在或已被删除");
			}
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			d.put("MAIL_DEL_OK_IDS", String.join(",", ok));
			return d;
		});
	}

	/** A copy of the mail in the owner's box, with its own MAIL_ID. */
	private static Map<String, Object> keep(OfficeServer s, Map<String, Object> mail, String owner, String box) {
		Map<String, Object> m = new LinkedHashMap<String, Object>(mail);
		m.put("MAIL_ID", s.newId());
		m.put("OWNER", owner);
		m.put("BOX", box);
		m.put("READ_FLAG", "1");
		s.store("mail").add(m);
		return m;
	}

	private static Map<String, Object> mine(OfficeServer s, String mailId, Map<String, Object> user) {
		Map<String, Object> m = OfficeServer.find(s.store("mail"), "MAIL_ID", mailId);
		return m != null && m.get("OWNER").equals(user.get("USER_ID")) ? m : null;
	}

	private static String names(OfficeServer s, String userIds) {
		List<String> names = new ArrayList<String>();
		for (String id : OfficeServer.ids(userIds)) {
			Map<String, Object> u = OfficeServer.find(s.users, "USER_ID", id);
			if (u != null) {
				names.add(OfficeServer.str(u.get("USER_NAME")));
			}
		}
		return String.join(",", names);
	}
}
