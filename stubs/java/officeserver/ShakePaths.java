// Stand-in for the office server's attendance paths (shake to sign in): keeps each sign-in as
// posted under "sign" (a place outside the unit's sign-in area only when the user confirms it),
// and answers a day's sign-ins and a month's attendance by day from them.
package officeserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ShakePaths {

	static void register(OfficeServer s) {
		// COORDINATE is kept as posted; its part after ';' (ShakeClient: "lng,lat;address") is the place shown,
		// else the whole. A fix ("lat,lng", as NmaApplication sends it) farther than the data file's org SIGN_RADIUS
		// (metres) from its SIGN_PLACE is refused, unless TYPE is 1: then it is kept as signed outside the area.
		s.handlers.put("/resources/attendance/sign", (form, user) -> {
			String c = OfficeServer.str(form.get("COORDINATE"));
			boolean inside = metres(c, OfficeServer.str(s.org.get("SIGN_PLACE")))
					<= Double.parseDouble(OfficeServer.str(s.org.get("SIGN_RADIUS")));
			if (!inside && !"1".equals(form.get("TYPE"))) {
				throw new OfficeServer.Refusal("签到失败,不在签到区域内");
			}
			Map<String, Object> r = new LinkedHashMap<String, Object>();
			r.put("ID", s.newId());
			r.put("USER_ID", user.get("USER_ID"));
			r.put("COORDINATE", c);
			r.put("TYPE", OfficeServer.str(form.get("TYPE")));
			r.put("INFO_TIME", OfficeServer.now());
			r.put("INFO_ADDRESS", c.substring(c.indexOf(';') + 1));
			s.store("sign").add(r);
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			d.put("msg", inside ? "签到成功" : "已提交当前位置信息");
			return d;
		});
		// The user's sign-ins of one day (SEARCHTIME yyyy-MM-dd), oldest first.
		s.handlers.put("/resources/attendance/info", (form, user) -> {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> r : signs(s, user, form.get("SEARCHTIME"))) {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("INFO_TIME", r.get("INFO_TIME"));
				m.put("INFO_ADDRESS", r.get("INFO_ADDRESS"));
				list.add(m);
			}
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			d.put("SHAKETOINFO_LIST", list);
			return d;
		});
		// The user's attendance by day in one month (SEARCHTIME yyyy-MM): for each day signed on, the
		// first and last sign-in of the morning (before 12:00) and of the afternoon.
		s.handlers.put("/resources/attendance/list", (form, user) -> {
			Map<String, List<String>> days = new LinkedHashMap<String, List<String>>();
			for (Map<String, Object> r : signs(s, user, form.get("SEARCHTIME"))) {
				String t = OfficeServer.str(r.get("INFO_TIME"));
				days.computeIfAbsent(t.substring(0, 10), k -> new ArrayList<String>()).add(t.substring(11, 16));
			}
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (Map.Entry<String, List<String>> day : days.entrySet()) {
				List<String> am = new ArrayList<String>(), pm = new ArrayList<String>();
				for (String time : day.getValue()) {
					(time.compareTo("12:00") < 0 ? am : pm).add(time);
				}
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("SIGN_DATE", day.getKey());
				m.put("M_SIGNESC_IN", "上午签到：" + (am.isEmpty() ? "未签到" : am.get(0)));
				m.put("M_SIGNESC_OUT", "上午签退：" + (am.size() < 2 ? "未签到" : am.get(am.size() - 1)));
				m.put("A_SIGNESC_IN", "下午签到：" + (pm.isEmpty() ? "未签到" : pm.get(0)));
				m.put("A_SIGNESC_OUT", "下午签退：" + (pm.size() < 2 ? "未签到" : pm.get(pm.size() - 1)));
				list.add(m);
			}
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			d.put("SHAKETOSIGN_LIST", list);
			return d;
		});
	}

	/** The metres between two places "lat,lng" (the first may go on with ";address"). */
	private static double metres(String a, String b) {
		String[] p = a.split("[,;]"), q = b.split(",");
		double lat1 = Math.toRadians(Double.parseDouble(p[0])), lat2 = Math.toRadians(Double.parseDouble(q[0]));
		double lng = Math.toRadians(Double.parseDouble(q[1]) - Double.parseDouble(p[1]));
		return 6371000 * Math.acos(Math.min(1, Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(lng)));
	}

	/** The user's sign-ins whose time starts with the given day or month. */
	private static List<Map<String, Object>> signs(OfficeServer s, Map<String, Object> user, String when) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> r : s.store("sign")) {
			if (r.get("USER_ID").equals(user.get("USER_ID")) && !OfficeServer.blank(when)
					&& OfficeServer.str(r.get("INFO_TIME")).startsWith(when)) {
				list.add(r);
			}
		}
		return list;
	}
}
