// Stand-in for the office server's paths of documents to read and exchanged documents (DocReadCilent,
// DocExInCilent). The documents are seeded from the data file's "docReadExchange" key: "docs" to read
// (open to the users in USERS, all when blank) with earlier "readMarks", and "exchange", one row per
// receiving user (SEND_ID). Opening a document to read marks it read ("docReadMark"); sign-ins and
// refusals of exchanged documents are kept as "docExInSign" and "docExInRefuse". The body and
// attachment addresses are FilePaths' download paths by ?fileId=, which serve the data file's "files".
package officeserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
final class DocReadExchangePaths {

	/** The list row of a document. */
	private static final String[] ROW = { "DOC_ID", "DOC_KIND", "DOC_TITLE", "DOC_SENDER", "DOC_DATE" };

	static void register(OfficeServer s) {
		Map<String, Object> seed = (Map<String, Object>) s.data.get("docReadExchange");
		s.store("docRead").addAll((List<Map<String, Object>>) seed.get("docs"));
		s.store("docReadMark").addAll((List<Map<String, Object>>) seed.get("readMarks"));
		s.store("docExIn").addAll((List<Map<String, Object>>) seed.get("exchange"));

		// 阅件列表 DOC_TYPE: 00D 待阅, 00E 已阅; SEARCH_KEY 标题关键字
		s.handlers.put("/resources/doc/doc_read", (form, user) -> {
			String me = OfficeServer.str(user.get("USER_ID"));
			boolean read = "00E".equals(form.get("DOC_TYPE"));
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> d : s.store("docRead")) {
				if (open(d, me) && read(s, d, me) == read && matches(d, form)) {
					rows.add(row(d));
				}
			}
			return OfficeServer.page(rows, form, "DOCREAD_LIST");
		});
		// 阅件详细: 打开即为已阅
		s.handlers.put("/resources/doc/doc_read_detail", (form, user) -> {
			String me = OfficeServer.str(user.get("USER_ID"));
			Map<String, Object> d = OfficeServer.find(s.store("docRead"), "DOC_ID", form.get("DOC_ID"));
			if (d == null || !open(d, me)) {
				throw new OfficeServer.Refusal("该公文不存在");
			}
			if (!read(s, d, me)) {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("DOC_ID", d.get("DOC_ID"));
				m.put("USER_ID", me);
				m.put("TIME", OfficeServer.now());
				s.store("docReadMark").add(m);
			}
			return detail(s, d);
		});

		// 交换文列表 DOC_TYPE: 00B 待签收, 00C 已签收 (拒签的不再列出)
		s.handlers.put("/resources/doc/doc_ex_in", (form, user) -> {
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> d : s.store("docExIn")) {
				String state = state(s, d);
				if (d.get("USER_ID").equals(user.get("USER_ID")) && state.equals(form.get("DOC_TYPE")) && matches(d, form)) {
					Map<String, Object> r = row(d);
					r.put("SEND_ID", d.get("SEND_ID"));
					r.put("STATE", state);
					rows.add(r);
				}
			}
			return OfficeServer.page(rows, form, "DOCEXIN_LIST");
		});
		s.handlers.put("/resources/doc/doc_ex_in_detail", (form, user) -> {
			for (Map<String, Object> d : s.store("docExIn")) {
				if (d.get("DOC_ID").equals(form.get("DOC_ID")) && d.get("USER_ID").equals(user.get("USER_ID"))) {
					return detail(s, d);
				}
			}
			throw new OfficeServer.Refusal("该公文不存在");
		});
		// 签收, 拒签: DOC_ID 为分发的 SEND_ID
		s.handlers.put("/resources/doc/doc_ex_in_sign", (form, user) -> handle(s, form, user, "docExInSign"));
		s.handlers.put("/resources/doc/doc_ex_in_refuse", (form, user) -> handle(s, form, user, "docExInRefuse"));
	}

	private static Map<String, Object> handle(OfficeServer s, Map<String, String> form, Map<String, Object> user, String kind) {
		Map<String, Object> d = OfficeServer.find(s.store("docExIn"), "SEND_ID", form.get("DOC_ID"));
		if (d == null || !d.get("USER_ID").equals(user.get("USER_ID"))) {
			throw new OfficeServer.Refusal("该公文不存在");
		}
		if (!state(s, d).equals("00B")) {
			throw new OfficeServer.Refusal("该公文已经签收");
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("SEND_ID", d.get("SEND_ID"));
		m.put("USER_ID", user.get("USER_ID"));
		if (kind.equals("docExInRefuse")) {
			m.put("MSGCONTENT", OfficeServer.str(form.get("MSGCONTENT")));
		}
		m.put("TIME", OfficeServer.now());
		s.store(kind).add(m);
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("IS_SUCESS", "1");
		return r;
	}

	/** 00B 待签收, 00C 已签收, 00R 已拒签 */
	private static String state(OfficeServer s, Map<String, Object> d) {
		return OfficeServer.find(s.store("docExInRefuse"), "SEND_ID", OfficeServer.str(d.get("SEND_ID"))) != null ? "00R"
				: OfficeServer.find(s.store("docExInSign"), "SEND_ID", OfficeServer.str(d.get("SEND_ID"))) != null ? "00C" : "00B";
	}

	private static boolean open(Map<String, Object> d, String me) {
		String users = OfficeServer.str(d.get("USERS"));
		return OfficeServer.blank(users) || Arrays.asList(users.split(",")).contains(me);
	}

	private static boolean read(OfficeServer s, Map<String, Object> d, String me) {
		for (Map<String, Object> m : s.store("docReadMark")) {
			if (m.get("DOC_ID").equals(d.get("DOC_ID")) && m.get("USER_ID").equals(me)) {
				return true;
			}
		}
		return false;
	}

	private static boolean matches(Map<String, Object> d, Map<String, String> form) {
		return OfficeServer.str(d.get("DOC_TITLE")).contains(OfficeServer.str(form.get("SEARCH_KEY")));
	}

	private static Map<String, Object> row(Map<String, Object> d) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		for (String k : ROW) {
			r.put(k, OfficeServer.str(d.get(k)));
		}
		return r;
	}

	/** DOC_DETAIL (the body), DOC_FIELD and DOC_FILE (the attachments) of a document. */
	private static Map<String, Object> detail(OfficeServer s, Map<String, Object> d) {
		String contentId = OfficeServer.str(d.get("CONTENT_ID"));
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("IS_CONTENT", contentId.isEmpty() ? "0" : "1");
		body.put("CONTENT_ID", contentId);
		body.put("CONTENT_TYPE", OfficeServer.str(d.get("CONTENT_TYPE")));
		body.put("CONTENT_URL", s.url() + "/resources/doc/content_download?fileId=" + contentId);
		List<Map<String, Object>> files = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> f : (List<Map<String, Object>>) d.get("FILES")) {
			Map<String, Object> m = new LinkedHashMap<String, Object>(f);
			m.put("DOC_FILE_URL", s.url() + "/resources/attachment/download?fileId=" + f.get("DOC_FILE_ID"));
			files.add(m);
		}
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("DOC_DETAIL", body);
		r.put("DOC_FIELD", d.get("FIELDS"));
		r.put("DOC_FILE", files);
		return r;
	}
}
