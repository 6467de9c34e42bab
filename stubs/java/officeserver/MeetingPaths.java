// Stand-in for the office server's meeting paths (会议管理, the "/resources/meeting/..." posts of MeetingClient).
// Meetings are kept as the app posts them (store "meeting"); the week list, the search and the detail answer
// from that store. The rooms are the data file's "meetingRooms". A room holds one meeting at a time: a save
// that overlaps another meeting of the room is refused. Participants confirm or decline (meetConfirm, store
// "meetConfirm", one answer per user and meeting); confirming a meeting whose time overlaps one the user has
// already confirmed is refused as a clash.
package officeserver;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
final class MeetingPaths {

	private static final String[] SAVED = { "MEET_TITLE", "MEET_CONTENT", "MEET_PERSON", "MEET_RECORDER", "M_ROOM_CODE",
			"IS_REPEAT", "MEET_DATE", "REPEAT_DATE", "MEET_ALL_STAFF", "MEET_SHOW", "MEET_DESC", "MEET_RECEIPT", "HOSTER_ID",
			"RECORDER_ID", "REMIND_STATE", "REMIND_TIME" };
	private static final String[] WEEK = { "星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日" };

	static void register(OfficeServer s) {
		List<Map<String, Object>> rooms = (List<Map<String, Object>>) s.data.get("meetingRooms");
		s.handlers.put("/resources/meeting/meetRoomList", (form, user) -> {
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			d.put("ROOM_LIST", rooms);
			return d;
		});
		// 一周七天 (周一起): NUM 周前 (负数为之后); 选中 MEET_DATE (在该周时), 否则本周为今天, 其它周为第 IS_WEEK 天
		s.handlers.put("/resources/meeting/meetList", (form, user) -> {
			LocalDate today = LocalDate.now();
			LocalDate monday = today.with(DayOfWeek.MONDAY).minusWeeks(Long.parseLong(form.get("NUM")));
			String date = OfficeServer.str(form.get("MEET_DATE"));
			String pick = OfficeServer.str(form.get("IS_WEEK"));
			LocalDate sel = monday.plusDays(monday.equals(today.with(DayOfWeek.MONDAY)) ? today.getDayOfWeek().ordinal()
					: pick.matches("[0-6]") ? Integer.parseInt(pick) : 0);
			for (int i = 0; i < 7; i++) {
				if (monday.plusDays(i).toString().equals(date)) {
					sel = monday.plusDays(i);
				}
			}
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			for (int i = 0; i < 7; i++) {
				String day = monday.plusDays(i).toString();
				List<Map<String, Object>> rows = rows(s, user, "00B".equals(form.get("MEET_TYPE")), "", day);
				Map<String, Object> w = new LinkedHashMap<String, Object>();
				w.put("WEEK_DAY", WEEK[i]);
				w.put("MEET_DATE", day);
				w.put("HAS_MEET", String.valueOf(rows.size()));
				w.put("IS_TODAY", String.valueOf(monday.plusDays(i).equals(sel)));
				w.put("MEET_LIST", rows);
				d.put(day, w);
			}
			return d;
		});
		s.handlers.put("/resources/meeting/meetSearchList", (form, user) -> {
			List<Map<String, Object>> rows = rows(s, user, "00B".equals(form.get("TYPE_SEARCH")),
					OfficeServer.str(form.get("MEET_SEARCH")), null);
			int size = Integer.parseInt(form.get("PAGE_SIZE")), page = Integer.parseInt(form.get("PAGE_NO"));
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			d.put("MEET_LIST", new ArrayList<Object>(rows.subList(Math.min(rows.size(), (page - 1) * size),
					Math.min(rows.size(), page * size))));
			d.put("NEXT_PAGE", rows.size() > page * size ? String.valueOf(page + 1) : "");
			return d;
		});
		// 新会议 (无 MEETING_ID) 或申请人修改; 时间按 HH:mm 保存
		s.handlers.put("/resources/meeting/meetSave", (form, user) -> {
			String me = OfficeServer.str(user.get("USER_ID"));
			Map<String, Object> room = OfficeServer.find(rooms, "M_ROOM_ID", form.get("M_ROOM_CODE"));
			if (room == null) {
				throw new OfficeServer.Refusal("请选择会议室!");
			}
			String start = OfficeServer.str(form.get("MEET_START_TIME")), end = OfficeServer.str(form.get("MEET_END_TIME"));
			start = start.substring(0, Math.min(5, start.length()));
			end = end.substring(0, Math.min(5, end.length()));
			Map<String, Object> m = OfficeServer.blank(form.get("MEETING_ID")) ? null : meeting(s, form);
			if (m != null && !me.equals(m.get("APPLY_ID"))) {
				throw new OfficeServer.Refusal("只有会议申请人可以修改会议!");
			}
			for (Map<String, Object> o : s.store("meeting")) {
				if (o != m && o.get("M_ROOM_CODE").equals(form.get("M_ROOM_CODE")) && overlaps(o, form.get("MEET_DATE"), start, end)) {
					throw new OfficeServer.Refusal(room.get("M_ROOM_NAME") + "在该时间段已有会议:" + o.get("MEET_TITLE"));
				}
			}
			if (m == null) {
				m = new LinkedHashMap<String, Object>();
				m.put("MEETING_ID", s.newId());
				m.put("APPLY_ID", me);
				m.put("APPLY_PERSON", user.get("USER_NAME"));
				m.put("APPLY_TIME", OfficeServer.now());
				s.store("meeting").add(m);
			}
			for (String k : SAVED) {
				m.put(k, OfficeServer.str(form.get(k)));
			}
			m.put("M_ROOM_NAME", room.get("M_ROOM_NAME"));
			m.put("MEET_START_TIME", start);
			m.put("MEET_END_TIME", end);
			m.put("OBJECT_ID", OfficeServer.str(form.get("OBJECT_TEMP_ID")));
			LocalDate day = LocalDate.parse(form.get("MEET_DATE"));
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			d.put("MEETING_ID", m.get("MEETING_ID"));
			d.put("MEET_DATE", m.get("MEET_DATE"));
			d.put("NUM", String.valueOf(ChronoUnit.WEEKS.between(day.with(DayOfWeek.MONDAY),
					LocalDate.now().with(DayOfWeek.MONDAY))));
			return d;
		});
		s.handlers.put("/resources/meeting/meetDetail", (form, user) -> {
			Map<String, Object> m = meeting(s, form);
			String me = OfficeServer.str(user.get("USER_ID"));
			Map<String, Object> d = new LinkedHashMap<String, Object>(m);
			d.put("MEET_USERS", m.get("MEET_SHOW"));
			d.put("MEET_USERIDS", m.get("MEET_ALL_STAFF"));
			List<Map<String, Object>> files = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> f : s.store("file")) {
				if (!OfficeServer.blank(OfficeServer.str(m.get("OBJECT_ID"))) && m.get("OBJECT_ID").equals(f.get("OBJECT_ID"))) {
					Map<String, Object> r = new LinkedHashMap<String, Object>();
					r.put("MEET_FILE_ID", f.get("FILE_ID"));
					r.put("MEET_FILE_TITLE", f.get("FILE_NAME"));
					r.put("MEET_FILE_TYPE", f.get("FILE_TYPE"));
					r.put("MEET_FILE_SIZE", f.get("FILE_SIZE"));
					r.put("MEET_FILE_URL", f.get("FILE_URL"));
					files.add(r);
				}
			}
			d.put("MEET_FILE_LIST", files);
			StringBuilder joined = new StringBuilder(), unjoin = new StringBuilder();
			for (Map<String, Object> c : s.store("meetConfirm")) {
				if (c.get("MEETING_ID").equals(m.get("MEETING_ID"))) {
					String name = OfficeServer.str(OfficeServer.find(s.users, "USER_ID", (String) c.get("USER_ID")).get("USER_NAME"));
					if ("00Y".equals(c.get("IS_CONFIRM"))) {
						joined.append(joined.length() > 0 ? "," : "").append(name);
					} else {
						unjoin.append(unjoin.length() > 0 ? "," : "").append(name).append("(").append(c.get("MESSAGE")).append(")");
					}
				}
			}
			d.put("JOINED_USERS", joined.toString());
			d.put("UNJOIN_USERS", unjoin.toString());
			d.put("IS_APPLYER", me.equals(m.get("APPLY_ID")) ? "ok" : "no");
			d.put("IS_USER_SELF", staff(m).contains(me) ? "ok" : "no");
			return d;
		});
		s.handlers.put("/resources/meeting/meetDelete", (form, user) -> {
			Map<String, Object> m = meeting(s, form);
			if (!m.get("APPLY_ID").equals(user.get("USER_ID"))) {
				throw new OfficeServer.Refusal("只有会议申请人可以删除会议!");
			}
			s.store("meeting").remove(m);
			s.store("meetConfirm").removeIf(c -> c.get("MEETING_ID").equals(m.get("MEETING_ID")));
			return null;
		});
		// 参会人员确认参加 (IS_CONFIRM 00Y) 或不参加 (00N, MESSAGE 为原因)
		s.handlers.put("/resources/meeting/meetConfirm", (form, user) -> {
			Map<String, Object> m = meeting(s, form);
			String me = OfficeServer.str(user.get("USER_ID"));
			if (!staff(m).contains(me)) {
				throw new OfficeServer.Refusal("您不是该会议的参会人员!");
			}
			List<Map<String, Object>> confirms = s.store("meetConfirm");
			if ("00Y".equals(form.get("IS_CONFIRM"))) {
				for (Map<String, Object> c : confirms) {
					Map<String, Object> o = OfficeServer.find(s.store("meeting"), "MEETING_ID", (String) c.get("MEETING_ID"));
					if (o != m && me.equals(c.get("USER_ID")) && "00Y".equals(c.get("IS_CONFIRM"))
							&& overlaps(o, (String) m.get("MEET_DATE"), (String) m.get("MEET_START_TIME"), (String) m.get("MEET_END_TIME"))) {
						throw new OfficeServer.Refusal("与您已确认参加的会议时间冲突:" + o.get("MEET_TITLE"));
					}
				}
			}
			confirms.removeIf(c -> me.equals(c.get("USER_ID")) && c.get("MEETING_ID").equals(m.get("MEETING_ID")));
			Map<String, Object> c = new LinkedHashMap<String, Object>();
			c.put("MEETING_ID", m.get("MEETING_ID"));
			c.put("USER_ID", me);
			c.put("IS_CONFIRM", OfficeServer.str(form.get("IS_CONFIRM")));
			c.put("MESSAGE", OfficeServer.str(form.get("MESSAGE")));
			c.put("TIME", OfficeServer.now());
			confirms.add(c);
			return null;
		});
	}

	/** The meeting named by MEETING_ID. */
	private static Map<String, Object> meeting(OfficeServer s, Map<String, String> form) {
		Map<String, Object> m = OfficeServer.find(s.store("meeting"), "MEETING_ID", form.get("MEETING_ID"));
		if (m == null) {
			throw new OfficeServer.Refusal("会议不存在或已被删除!");
		}
		return m;
	}

	/** The ids of the participants, the host and the recorder. */
	private static List<String> staff(Map<String, Object> m) {
		List<String> ids = new ArrayList<String>(Arrays.asList(OfficeServer.str(m.get("MEET_ALL_STAFF")).split(",")));
		ids.add(OfficeServer.str(m.get("HOSTER_ID")));
		ids.add(OfficeServer.str(m.get("RECORDER_ID")));
		return ids;
	}

	/** Whether the meeting takes place on date at a time overlapping start..end (HH:mm). */
	private static boolean overlaps(Map<String, Object> m, String date, String start, String end) {
		return m.get("MEET_DATE").equals(date) && start.compareTo((String) m.get("MEET_END_TIME")) < 0
				&& ((String) m.get("MEET_START_TIME")).compareTo(end) < 0;
	}

	/** The list rows, by date and start: all meetings, or the user's (applied for or among its people); on day (any when null), title holding key. */
	private static List<Map<String, Object>> rows(OfficeServer s, Map<String, Object> user, boolean mine, String key, String day) {
		String me = OfficeServer.str(user.get("USER_ID"));
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> m : s.store("meeting")) {
			boolean self = staff(m).contains(me) || me.equals(m.get("APPLY_ID"));
			if ((self || !mine) && (day == null || day.equals(m.get("MEET_DATE"))) && OfficeServer.str(m.get("MEET_TITLE")).contains(key)) {
				Map<String, Object> r = new LinkedHashMap<String, Object>();
				for (String k : new String[] { "MEETING_ID", "MEET_TITLE", "M_ROOM_NAME", "MEET_DATE", "MEET_START_TIME",
						"MEET_END_TIME", "APPLY_PERSON" }) {
					r.put(k, m.get(k));
				}
				r.put("IS_USER_SELF", self ? "ok" : "no");
				rows.add(r);
			}
		}
		rows.sort((a, b) -> (a.get("MEET_DATE") + " " + a.get("MEET_START_TIME")).compareTo(b.get("MEET_DATE") + " " + b.get("MEET_START_TIME")));
		return rows;
	}
}
