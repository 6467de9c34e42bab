// Stand-in for the office server (the "ioop-bcs-web" server), which cannot be had here.
// An in-memory HTTP server on a free loopback port: it loads the org, departments, users, menus and pages
// from office-data.json beside it, answers the form posts of the app's clients with
// {"success":0,"msg":"...","data":{...}} (see ResponseObject), and keeps what the app posts in memory.
package officeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.map.ObjectMapper;

@SuppressWarnings("unchecked")
public class OfficeServer {

	/** Answers one path: gets the posted form and the current user (null if SID names nobody), returns the reply's data (its "msg", if any, becomes the reply's msg). */
	public interface Handler {
		Map<String, Object> handle(Map<String, String> form, Map<String, Object> user) throws Exception;
	}

	/** Thrown by a handler to refuse: the reply is {"success":1,"msg":msg}. */
	public static class Refusal extends RuntimeException {
		public Refusal(String msg) {
			super(msg);
		}
	}

	public static final String CONTEXT = "/ioop-bcs-web";
	private static final ObjectMapper MAPPER = new ObjectMapper();
	/** Paths that answer without a logged-in SID (logoff too: the error screen may run in a fresh process). */
	private static final List<String> OPEN = Arrays.asList("/resources/sys/login", "/resources/sys/login_token",
			"/resources/sys/logoff");
	/** The contact fields of a person, as the local contact store keeps them (upper-case). */
	private static final String[] CONTACT_FIELDS = { "USER_ID", "USER_NAME", "SORT_KEY", "POST", "USER_ORDER",
			"USER_PHONE", "OFFICE_TEL", "HOME_TEL", "SHORT_NUM", "OTHER_NUM", "USER_EMAIL", "WEIBO", "WEIXIN", "USER_IMG" };

	private final HttpServer http;
	/** The whole data file: the modules' paths read their own keys (meeting rooms, templates ...) from it. */
	final Map<String, Object> data;
	final Map<String, Object> org;
	final List<Map<String, Object>> depts;
	final List<Map<String, Object>> users;
	final List<Map<String, Object>> menus;
	/** USER_ID -> current SESSION_ID */
	private final Map<String, String> sessions = new HashMap<String, String>();
	/** What the app posted, by kind (errorReport, login, ...) */
	private final Map<String, List<Map<String, Object>>> store = new HashMap<String, List<Map<String, Object>>>();
	/** path (without CONTEXT) -> handler */
	final Map<String, Handler> handlers = new HashMap<String, Handler>();
	/** path (without CONTEXT; outside it, the whole path) -> handler that reads the request and answers it itself (multipart uploads, file downloads) */
	final Map<String, HttpHandler> raw = new HashMap<String, HttpHandler>();
	private int seq = 0;
	/** The newest client as the login answers it: at start the manifest's versionName with no package (publishClient puts a newer one). */
	private final Map<String, Object> client = new LinkedHashMap<String, Object>();

	private OfficeServer(File data) throws Exception {
		this.data = MAPPER.readValue(data, Map.class);
		org = (Map<String, Object>) this.data.get("org");
		depts = (List<Map<String, Object>>) this.data.get("depts");
		users = (List<Map<String, Object>>) this.data.get("users");
		menus = (List<Map<String, Object>>) this.data.get("menus");
		Matcher version = Pattern.compile("android:versionName=\"([^\"]*)\"")
				.matcher(new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), StandardCharsets.UTF_8));
		client.put("NEW_VERSION", version.find() ? version.group(1) : "");
		for (String k : new String[] { "UPDATE_MSG", "DOWNLOAD_ADDRESS", "CLIENT_SIZE" }) {
			client.put(k, "");
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::exchange);
		// Each module's issue adds its own paths to the registry: sys and contacts here, the other modules
		// in their own files beside this one (XxxPaths.register(this)).
		sysPaths();
		contactPaths();
		ShakePaths.register(this);
		MinePaths.register(this);
		SurveyVotePaths.register(this);
		CalendarPaths.register(this);
		MailPaths.register(this);
		FilePaths.register(this);
		DocReadExchangePaths.register(this);
		DocumentPaths.register(this);
		MeetingPaths.register(this);
		EcpPaths.register(this);
		CollaboratePaths.register(this);
		SmsPaths.register(this);
		NoticePaths.register(this);
		ReportPaths.register(this);
		MissionPaths.register(this);
		DocPaths.register(this);
		NewsPaths.register(this);
		SystemPaths.register(this);
		WorkplanPaths.register(this);
		MainPaths.register(this);
	}

	/** Loads the data file (system property "officeserver.data"), starts, and points the app's settings at this server. */
	public static OfficeServer start() {
		try {
			OfficeServer s = new OfficeServer(new File(System.getProperty("officeserver.data",
					"stubs/java/officeserver/office-data.json")));
			s.http.start();
			System.setProperty("server.url", s.url());
			System.setProperty("messagefeedback", "http://127.0.0.1:" + s.port());
			return s;
		} catch (Exception e) {
			throw new RuntimeException("office server did not start: " + e, e);
		}
	}

	public void stop() {
		http.stop(0);
		if (url().equals(System.getProperty("server.url"))) {
			System.clearProperty("server.url");
			System.clearProperty("messagefeedback");
		}
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** http://127.0.0.1:port/ioop-bcs-web */
	public String url() {
		return "http://127.0.0.1:" + port() + CONTEXT;
	}

	public static void main(String[] args) {
		OfficeServer s = start();
		System.out.println("office server: " + s.url());
	}

	/** An administrator's upload of a newer client (its version, notes and package): the login and the update check offer it from now on. */
	public synchronized void publishClient(String version, String notes, byte[] apk) {
		client.put("NEW_VERSION", version);
		client.put("UPDATE_MSG", notes);
		client.put("CLIENT_SIZE", String.format("%.2fKB", apk.length / 1024.0));
		client.put("DOWNLOAD_ADDRESS", FilePaths.client(this, "androidnma-" + version + ".apk", apk));
	}

	// ---- read accessors for tests ----

	/** The stored user record (a copy) with its current PASSWORD, or null. */
	public synchronized Map<String, Object> user(String loginName) {
		Map<String, Object> u = find(users, "LOGIN_NAME", loginName);
		return u == null ? null : new LinkedHashMap<String, Object>(u);
	}

	/** The current SESSION_ID of a user, or null when not logged in (or logged off). */
	public synchronized String session(String userId) {
		return sessions.get(userId);
	}

	/** A copy of what is stored under kind (errorReport, login, ...). */
	public synchronized List<Map<String, Object>> records(String kind) {
		List<Map<String, Object>> copy = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> r : store(kind)) {
			copy.add(new LinkedHashMap<String, Object>(r));
		}
		return copy;
	}

	// ---- helpers for the handlers ----

	/** The live list of a kind, for handlers to add to and change. */
	List<Map<String, Object>> store(String kind) {
		List<Map<String, Object>> list = store.get(kind);
		if (list == null) {
			store.put(kind, list = new ArrayList<Map<String, Object>>());
		}
		return list;
	}

	String newId() {
		return String.valueOf(100000 + ++seq);
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static Map<String, Object> find(List<Map<String, Object>> list, String key, String value) {
		for (Map<String, Object> m : list) {
			if (value != null && value.equals(String.valueOf(m.get(key)))) {
				return m;
			}
		}
		return null;
	}

	static String str(Object o) {
		return o == null ? "" : String.valueOf(o);
	}

	static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	/** A user's USER_NAME, or "" when no user has the id. */
	String name(Object userId) {
		Map<String, Object> u = find(users, "USER_ID", str(userId));
		return u == null ? "" : str(u.get("USER_NAME"));
	}

	/** The ids of a comma-separated list, without blanks. */
	static List<String> ids(Object list) {
		List<String> ids = new ArrayList<String>();
		for (String id : str(list).split(",")) {
			if (!id.trim().isEmpty()) {
				ids.add(id.trim());
			}
		}
		return ids;
	}

	/** One page of rows (PAGE_NO from 1, PAGE_SIZE) under key, with NEXT_PAGE empty on the last one. */
	static Map<String, Object> page(List<Map<String, Object>> rows, Map<String, String> form, String key) {
		int size = blank(form.get("PAGE_SIZE")) ? 10 : Integer.parseInt(form.get("PAGE_SIZE"));
		int no = blank(form.get("PAGE_NO")) ? 1 : Integer.parseInt(form.get("PAGE_NO"));
		int from = Math.min((no - 1) * size, rows.size()), to = Math.min(from + size, rows.size());
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put(key, new ArrayList<Map<String, Object>>(rows.subList(from, to)));
		d.put("NEXT_PAGE", to < rows.size() ? String.valueOf(no + 1) : "");
		return d;
	}

	/** The departments a user belongs to (DEPT_ID may list several, comma-separated). */
	List<Map<String, Object>> deptsOf(Map<String, Object> user) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (String id : str(user.get("DEPT_ID")).split(",")) {
			Map<String, Object> d = find(depts, "DEPT_ID", id.trim());
			if (d != null) {
				list.add(d);
			}
		}
		return list;
	}

	// ---- HTTP ----

	private void exchange(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			HttpHandler rh = raw.get(path.startsWith(CONTEXT) ? path.substring(CONTEXT.length()) : path);
			if (rh != null) {
				synchronized (this) {
					rh.handle(ex);
				}
				return;
			}
			Handler h = path.startsWith(CONTEXT) ? handlers.get(path.substring(CONTEXT.length())) : null;
			if (h == null) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			Map<String, String> form = new HashMap<String, String>();
			parse(ex.getRequestURI().getRawQuery(), form);
			parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), form);
			Map<String, Object> reply = new LinkedHashMap<String, Object>();
			synchronized (this) {
				Map<String, Object> user = find(users, "USER_ID", form.get("SID"));
				try {
					if (user == null && !OPEN.contains(path.substring(CONTEXT.length()))) {
						throw new Refusal("请重新登录");
					}
					Map<String, Object> data = h.handle(form, user);
					reply.put("success", 0);
					reply.put("msg", data != null && data.containsKey("msg") ? data.remove("msg") : "");
					reply.put("data", data == null ? new LinkedHashMap<String, Object>() : data);
				} catch (Refusal r) {
					reply.put("success", 1);
					reply.put("msg", r.getMessage());
				}
			}
			answer(ex, 200, "application/json;charset=UTF-8", MAPPER.writeValueAsBytes(reply));
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	/**
	 * A workflow's steps as the flow screens read them (FLOWS): one per STEP_ID of the tasks, in order, with its
	 * name and split type, 办理中 while one of its tasks is not done, else 办理完, and each task's handler.
	 */
	Map<String, Object> flows(List<Map<String, Object>> tasks, Function<Map<String, Object>, Object> name,
			Function<Map<String, Object>, Object> split) {
		Map<String, Map<String, Object>> steps = new LinkedHashMap<String, Map<String, Object>>();
		for (Map<String, Object> task : tasks) {
			Map<String, Object> step = steps.get(str(task.get("STEP_ID")));
			if (step == null) {
				steps.put(str(task.get("STEP_ID")), step = new LinkedHashMap<String, Object>());
				step.put("FLOW_NAME", name.apply(task));
				step.put("FLOW_STATE", "办理完");
				step.put("FLOW_SPLIT_TYPE", split.apply(task));
				step.put("FLOW_VO", new ArrayList<Map<String, Object>>());
			}
			boolean done = "1".equals(task.get("STATE"));
			if (!done) {
				step.put("FLOW_STATE", "办理中");
			}
			Map<String, Object> vo = new LinkedHashMap<String, Object>();
			vo.put("USER_NAME", name(task.get("USER_ID")));
			vo.put("DEAL_TIME", str(task.get("DEAL_TIME")));
			vo.put("DEAL_STATE", done ? "已办理" : "未办理");
			((List<Map<String, Object>>) step.get("FLOW_VO")).add(vo);
		}
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("FLOWS", new ArrayList<Map<String, Object>>(steps.values()));
		return d;
	}

	/** Writes an answer with its status, content type and body (none when empty), and ends the exchange. */
	static void answer(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
		ex.close();
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/** application/x-www-form-urlencoded, UTF-8; the first value of a key wins. */
	private static void parse(String s, Map<String, String> form) throws Exception {
		if (blank(s)) {
			return;
		}
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
			String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8");
			if (!k.isEmpty() && !form.containsKey(k)) {
				form.put(k, v);
			}
		}
	}

	// ---- sys: login, token login, logoff, password ----

	private void sysPaths() {
		handlers.put("/resources/sys/login", (form, current) -> {
			Map<String, Object> u = find(users, "LOGIN_NAME", form.get("LOGIN_NAME"));
			if (u == null || !str(u.get("PASSWORD")).equals(form.get("PASSWORD"))) {
				throw new Refusal("用户名或密码错误");
			}
			return login(u, form);
		});
		handlers.put("/resources/sys/login_token", (form, current) -> {
			Map<String, Object> u = find(users, "USER_ID", form.get("TOKEN"));
			if (u == null) {
				throw new Refusal("登录令牌无效,请重新登录");
			}
			return login(u, form);
		});
		handlers.put("/resources/sys/logoff", (form, current) -> {
			String userId = blank(form.get("USER_ID")) ? (current == null ? "" : str(current.get("USER_ID")))
					: form.get("USER_ID");
			String sessionId = str(form.get("USER_SESSION_ID"));
			if (sessionId.isEmpty() || sessionId.equals(sessions.get(userId))) {
				sessions.remove(userId);
			}
			Map<String, Object> r = new LinkedHashMap<String, Object>();
			r.put("ID", newId());
			r.put("USER_ID", userId);
			r.put("USER_SESSION_ID", sessionId);
			r.put("ERROR_MSG", str(form.get("ERROR_MSG")));
			r.put("ERROR_IDEA", str(form.get("ERROR_IDEA")));
			r.put("TIME", now());
			store("errorReport").add(r);
			return null;
		});
		// the help and online-service pages of the data file's "pages" (HELP_URL, CUSTOMER_SERVICE_URL), a plain GET
		for (Map.Entry<String, Object> page : ((Map<String, Object>) data.get("pages")).entrySet()) {
			byte[] html = str(page.getValue()).getBytes(StandardCharsets.UTF_8);
			raw.put("/resources/page/" + page.getKey(), ex -> answer(ex, 200, "text/html;charset=UTF-8", html));
		}
		handlers.put("/resources/sys/updatepwd", (form, user) -> {
			if (!str(user.get("PASSWORD")).equals(form.get("CURRENT_PASSWORD"))) {
				throw new Refusal("原密码错误");
			}
			if (blank(form.get("NEW_PASSWORD"))) {
				throw new Refusal("新密码不能为空");
			}
			user.put("PASSWORD", form.get("NEW_PASSWORD"));
			return null;
		});
	}

	/** Opens a fresh session for the user and answers with everything LoginActivity reads from the login reply. */
	private Map<String, Object> login(Map<String, Object> u, Map<String, String> form) {
		String userId = str(u.get("USER_ID"));
		String sessionId = UUID.randomUUID().toString().replace("-", "");
		sessions.put(userId, sessionId);
		Map<String, Object> rec = new LinkedHashMap<String, Object>();
		rec.put("USER_ID", userId);
		rec.put("SESSION_ID", sessionId);
		rec.put("TIME", now());
		for (String k : new String[] { "CLIENT_TIME", "HAND_MODEL", "HAND_IMSI", "HAND_RRSOLUTION", "NMA_VERSION",
				"HAND_SYSTEM", "HAND_SYSTEM_VERSION" }) {
			rec.put(k, str(form.get(k)));
		}
		store("login").add(rec);

		List<Map<String, Object>> menuList = new ArrayList<Map<String, Object>>();
		StringBuilder rights = new StringBuilder();
		for (Map<String, Object> m : menus) {
			menuList.add(new LinkedHashMap<String, Object>(m));
			rights.append(rights.length() > 0 ? "," : "").append(str(m.get("type")));
		}
		StringBuilder deptNames = new StringBuilder();
		for (Map<String, Object> d : deptsOf(u)) {
			deptNames.append(deptNames.length() > 0 ? "," : "").append(str(d.get("DEPT_NAME")));
		}
		String base = url();
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("SID", userId);
		d.put("SESSION_ID", sessionId);
		d.put("USER_ID", userId);
		d.put("user_name", str(u.get("USER_NAME")));
		d.put("USER_PHONE", str(u.get("USER_PHONE")));
		d.put("ECP_USER_PHONE", str(u.get("USER_PHONE")));
		d.put("ORG_PHONE", str(org.get("ORG_PHONE")));
		d.put("ORG_OR_USER", "USER");
		// the user's phone-meeting plan token (EcpPaths.activate), empty while the plan is not active
		Map<String, Object> plan = find(store("ecpPlan"), "USER_ID", userId);
		d.put("TOKEN", plan == null ? "" : plan.get("TOKEN"));
		d.put("ORG_ID", str(org.get("ORG_ID")));
		d.put("FULL_ORG_NAME", str(org.get("FULL_ORG_NAME")));
		d.put("ORG_FULL_NAME", str(org.get("ORG_NAME")));
		d.put("DEFAULT_ORG_LOGO", "");
		d.put("ORG_LOGO_DOWNLAD", "");
		d.put("ORG_CUSTOM_IMAGE", "");
		d.put("DEPTS", deptNames.toString());
		d.put("OFFICE_PHONE", str(u.get("OFFICE_TEL")));
		d.put("SIGNATURE", str(u.get("SIGNATURE")));
		d.put("MENU_LIST", menuList);
		d.put("MENUS_RIGHT", menuList);
		d.put("RIGHTS", rights.toString());
		d.put("SMS_RIGHT", rights.indexOf("2000") >= 0 ? "1" : "0");
		d.put("MEET_RIGHT", rights.indexOf("1300") >= 0 ? "1" : "0");
		d.put("IS_HAVE_RELATIVEORG", "false");
		d.put("EXPERINCE_STATE", "");
		d.putAll(client);
		d.put("IS_ENFORCE", "1");
		d.put("mus", "10");
		d.put("ada", base + "/resources/attachment/download");
		d.put("aua", base + "/resources/attachment/upload");
		d.put("daua", base + "/resources/dynamic/upload");
		d.put("att_da", base + "/resources/attachment/delete");
		d.put("dda", base + "/resources/document/download");
		d.put("dua", base + "/resources/document/upload");
		d.put("pda", base + "/resources/photo/download");
		d.put("pua", base + "/resources/photo/upload");
		d.put("dcda", base + "/resources/doc/content_download");
		d.put("OA_URL", "");
		d.put("UNREAD_ADRESS", "");
		d.put("ADDRESS_PC_NEW_URL", "");
		d.put("CUSTOMER_SERVICE_URL", base + "/resources/page/service");
		d.put("HELP_URL", base + "/resources/page/help");
		d.put("ACT_URL", "");
		d.put("ACT_STARTTIME", "");
		d.put("ACT_ENDTIME", "");
		d.put("PICTURE_SET", new ArrayList<Object>());
		return d;
	}

	// ---- contacts ----

	private void contactPaths() {
		// The whole address book of the unit CONTACT_ORG_ID (the requesting user's unit when blank): DEPT_LIST and
		// USER_LIST (one row per person and department).
		handlers.put("/resources/contact/list", (form, user) -> {
			String orgId = str(org.get("ORG_ID"));
			if (!blank(form.get("CONTACT_ORG_ID")) && !orgId.equals(form.get("CONTACT_ORG_ID"))) {
				throw new Refusal("单位不存在");
			}
			List<Map<String, Object>> deptList = new ArrayList<Map<String, Object>>();
			List<Map<String, Object>> userList = new ArrayList<Map<String, Object>>();
			Map<String, Integer> counts = new HashMap<String, Integer>();
			for (Map<String, Object> u : users) {
				for (Map<String, Object> dept : deptsOf(u)) {
					Map<String, Object> p = new LinkedHashMap<String, Object>();
					for (String k : CONTACT_FIELDS) {
						p.put(k, str(u.get(k)));
					}
					p.put("ORG_ID", orgId);
					p.put("DEPT_ID", str(dept.get("DEPT_ID")));
					p.put("DEPT_CODE", str(dept.get("DEPT_CODE")));
					p.put("DEPT_NAME", str(dept.get("DEPT_NAME")));
					userList.add(p);
					String id = str(dept.get("DEPT_ID"));
					counts.put(id, counts.containsKey(id) ? counts.get(id) + 1 : 1);
				}
			}
			for (Map<String, Object> dept : depts) {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				for (String k : new String[] { "DEPT_ID", "DEPT_NAME", "DEPT_CODE", "PAR_DEPT_ID", "DEPT_ORDER" }) {
					m.put(k, str(dept.get(k)));
				}
				m.put("ORG_ID", orgId);
				Integer n = counts.get(str(dept.get("DEPT_ID")));
				m.put("USER_COUNT", String.valueOf(n == null ? 0 : n));
				deptList.add(m);
			}
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			d.put("ORG_ID", orgId);
			d.put("ORG_NAME", str(org.get("ORG_NAME")));
			d.put("ORG_CODE", str(org.get("ORG_CODE")));
			d.put("DEPT_LIST", deptList);
			d.put("USER_LIST", userList);
			return d;
		});
	}
}
