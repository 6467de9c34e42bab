// Stand-in for the office server's attachment service (upload, download, delete), part of the stand-in office server.
// Uploads are multipart posts (FileUploadActivity to "aua"/"dua", HttpMultipartPost to "daua"): each file is kept in
// the store "file" with its bytes under the object it joins, and the reply is the upload servlet's
// {"success":"0","msg":"","data":[{"objectId","fileId","fileName","fileSize","fileType","aUrl"}]}.
// The download addresses ("ada", "dda", "dcda") serve the kept bytes by ?fileId= (or the CONTENT of the data
// file's "files", which the seeded items name); "att_da" removes a file. A published client package is served at
// /resources/client/<name> (OfficeServer.publishClient).
package officeserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.map.ObjectMapper;

@SuppressWarnings("unchecked")
final class FilePaths {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	static void register(final OfficeServer s) {
		for (String p : new String[] { "/resources/attachment/upload", "/resources/document/upload",
				"/resources/dynamic/upload" }) {
			s.raw.put(p, ex -> answer(ex, upload(s, ex)));
		}
		for (String p : new String[] { "/resources/attachment/download", "/resources/document/download",
				"/resources/doc/content_download" }) {
			s.raw.put(p, ex -> download(s, ex));
		}
		s.handlers.put("/resources/attachment/delete", (form, user) -> {
			Map<String, Object> f = OfficeServer.find(s.store("file"), "FILE_ID", form.get("fileId"));
			if (f == null) {
				throw new OfficeServer.Refusal("附件不存在");
			}
			s.store("file").remove(f);
			return null;
		});
	}

	/** Keeps each posted file under the named object (a new one when none is named). */
	private static Map<String, Object> upload(OfficeServer s, HttpExchange ex) throws IOException {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		List<String[]> files = new ArrayList<String[]>();
		multipart(ex, fields, files);
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		String userId = OfficeServer.blank(fields.get("SID")) ? fields.get("userId") : fields.get("SID");
		if (OfficeServer.find(s.users, "USER_ID", userId) == null || files.isEmpty()) {
			reply.put("success", "1");
			reply.put("msg", files.isEmpty() ? "没有上传的文件" : "请重新登录");
			return reply;
		}
		String objectId = OfficeServer.blank(fields.get("objectId")) ? s.newId() : fields.get("objectId");
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		for (String[] file : files) {
			byte[] bytes = file[1].getBytes(StandardCharsets.ISO_8859_1);
			String id = s.newId();
			String name = file[0];
			Map<String, Object> r = new LinkedHashMap<String, Object>();
			r.put("FILE_ID", id);
			r.put("OBJECT_ID", objectId);
			r.put("FILE_NAME", name);
			r.put("FILE_SIZE", String.format("%.2fKB", bytes.length / 1024.0));
			r.put("FILE_TYPE", name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.')).toLowerCase());
			r.put("FILE_URL", s.url() + "/resources/attachment/download?fileId=" + id);
			r.put("APP_CODE", OfficeServer.str(fields.get("appCode")));
			r.put("PARENT", OfficeServer.str(fields.get("parent")));
			r.put("GROUP_ID", OfficeServer.str(fields.get("groupId")));
			r.put("USER_ID", userId);
			r.put("TIME", OfficeServer.now());
			r.put("BYTES", bytes);
			s.store("file").add(r);
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			d.put("objectId", objectId);
			d.put("fileId", id);
			d.put("fileName", name);
			d.put("fileSize", r.get("FILE_SIZE"));
			d.put("fileType", r.get("FILE_TYPE"));
			d.put("aUrl", r.get("FILE_URL"));
			data.add(d);
		}
		reply.put("success", "0");
		reply.put("msg", "");
		reply.put("data", data);
		return reply;
	}

	/** The kept bytes of ?fileId=, or 404. */
	private static void download(OfficeServer s, HttpExchange ex) throws IOException {
		String query = OfficeServer.str(ex.getRequestURI().getQuery());
		Matcher m = Pattern.compile("(?:^|&)fileId=([^&]*)").matcher(query);
		String id = m.find() ? m.group(1) : null;
		Map<String, Object> f = OfficeServer.find(s.store("file"), "FILE_ID", id);
		byte[] bytes = f == null ? null : (byte[]) f.get("BYTES");
		if (f == null) {
			// the files that the data file gives the seeded items (bodies, attachments): their CONTENT as UTF-8
			f = OfficeServer.find((List<Map<String, Object>>) s.data.get("files"), "FILE_ID", id);
			bytes = f == null ? null : OfficeServer.str(f.get("CONTENT")).getBytes(StandardCharsets.UTF_8);
		}
		send(ex, f == null ? 404 : 200, bytes);
	}

	/** Serves a client package that OfficeServer.publishClient keeps at /resources/client/<name>; answers its address. */
	static String client(OfficeServer s, String name, byte[] bytes) {
		s.raw.put("/resources/client/" + name, ex -> send(ex, 200, bytes));
		return s.url() + "/resources/client/" + name;
	}

	private static void send(HttpExchange ex, int status, byte[] bytes) throws IOException {
		OfficeServer.answer(ex, status, "application/octet-stream", bytes == null ? new byte[0] : bytes);
	}

	/**
	 * multipart/form-data: text parts into fields (UTF-8, the first value wins), file parts into files as
	 * {file name, content as ISO-8859-1 chars}.
	 */
	private static void multipart(HttpExchange ex, Map<String, String> fields, List<String[]> files) throws IOException {
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)")
				.matcher(OfficeServer.str(ex.getRequestHeaders().getFirst("Content-Type")));
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		if (!boundary.find()) {
			return;
		}
		for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
			int head = part.indexOf("\r\n\r\n");
			if (head < 0 || part.length() < head + 6) {
				continue;
			}
			String headers = utf8(part.substring(0, head));
			String value = part.substring(head + 4, part.length() - 2);
			String name = attr(headers, "name");
			String fileName = attr(headers, "filename");
			if (fileName != null) {
				files.add(new String[] { fileName, value });
			} else if (name != null && !fields.containsKey(name)) {
				fields.put(name, utf8(value));
			}
		}
	}

	private static String attr(String headers, String key) {
		Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static String utf8(String latin1) {
		return new String(latin1.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
	}

	private static void answer(HttpExchange ex, Map<String, Object> reply) throws IOException {
		OfficeServer.answer(ex, 200, "application/json;charset=UTF-8", MAPPER.writeValueAsBytes(reply));
	}
}
