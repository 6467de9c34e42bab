// Stand-in for two parts of the office server that the [system] module talks to: the push service's receipt
// callback (at the "messagefeedback" address, the server's root: /api/callback/xingePush/feedback), where the app
// reports each push message it received (kept in the store "pushReceipt"), and the home-screen widget's to-do
// source (/resources/widget/list): the user's unread inbox mails, the documents awaiting the user (DocPaths' store
// "doc"), the user's unread published notices and the meetings from today on that name the user, newest first.
// Both answer from the store of what the app posted.
package officeserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class SystemPaths {

	static void register(OfficeServer s) {
		// 推送回执: messageId, userId (表单), 不需登录
		s.raw.put("/api/callback/xingePush/feedback", ex -> {
			Map<String, Object> r = new LinkedHashMap<String, Object>();
			for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] kv = pair.split("=", 2);
				r.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length < 2 ? "" : URLDecoder.decode(kv[1], "UTF-8"));
			}
			r.put("TIME", OfficeServer.now());
			s.store("pushReceipt").add(r);
			OfficeServer.answer(ex, 200, "application/json;charset=UTF-8", "{\"success\":0,\"msg\":\"\"}".getBytes(StandardCharsets.UTF_8));
		});
		// 桌面小部件的待办: LIST (TYPE mail/docIn/docOut/eBulletin/meeting, ID, TITLE, USER, TIME, EXTFIELD 公文的待办任务) 新的在前
		s.handlers.put("/resources/widget/list", (form, user) -> {
			String me = OfficeServer.str(user.get("USER_ID"));
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> m : s.store("mail")) {
				if (me.equals(m.get("OWNER")) && "AN".equals(m.get("BOX")) && "0".equals(m.get("READ_FLAG"))) {
					list.add(item("mail", m.get("MAIL_ID"), m.get("MAIL_TITLE"), m.get("SEND_USER_NAME"), m.get("SEND_TIME"), ""));
				}
			}
			for (Map<String, Object> d : s.store("doc")) {
				if (CollaboratePaths.PENDING.equals(CollaboratePaths.kind(d, me))) {
					list.add(item("00I".equals(d.get("DOC_KIND")) ? "docIn" : "docOut", d.get("DOC_ID"), d.get("DOC_TITLE"),
							s.name(d.get("CREATE_USER")), d.get("DOC_DATE"), CollaboratePaths.myTask(d, me).get("TASK_ID")));
				}
			}
			for (Map<String, Object> n : s.store("notice")) {
				// 已发布 (AUDIT 1) 且未读的公告; 已发布的公告按范围可见, sees 不用类型表
				if ("1".equals(n.get("AUDIT")) && NoticePaths.sees(s, null, n, user) && !NoticePaths.read(s, n, user)) {
					list.add(item("eBulletin", n.get("BULLETIN_ID"), n.get("BULLETIN_TITLE"), s.name(n.get("SENDER")), n.get("SEND_TIME"), ""));
				}
			}
			for (Map<String, Object> m : s.store("meeting")) {
				List<String> staff = new ArrayList<String>(Arrays.asList(OfficeServer.str(m.get("MEET_ALL_STAFF")).split(",")));
				staff.addAll(Arrays.asList(OfficeServer.str(m.get("HOSTER_ID")), OfficeServer.str(m.get("RECORDER_ID"))));
				if (staff.contains(me) && OfficeServer.str(m.get("MEET_DATE")).compareTo(LocalDate.now().toString()) >= 0) {
					list.add(item("meeting", m.get("MEETING_ID"), m.get("MEET_TITLE"), m.get("APPLY_PERSON"),
							m.get("MEET_DATE") + " " + m.get("MEET_START_TIME"), ""));
				}
			}
			list.sort((a, b) -> OfficeServer.str(b.get("TIME")).compareTo(OfficeServer.str(a.get("TIME"))));
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			d.put("LIST", list);
			return d;
		});
	}

	private static Map<String, Object> item(String type, Object id, Object title, Object user, Object time, Object extfield) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("TYPE", type);
		r.put("ID", OfficeServer.str(id));
		r.put("TITLE", OfficeServer.str(title));
		r.put("USER", OfficeServer.str(user));
		r.put("TIME", OfficeServer.str(time));
		r.put("EXTFIELD", OfficeServer.str(extfield));
		return r;
	}
}
