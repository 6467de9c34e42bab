// Stand-in for the office server's phone-meeting paths (the carrier's conference service behind it):
// the plan's activation, inviting a meeting's participants, switching the meeting
// account, and the meeting groups. The activation is a purchase check and stays in force:
// /ecp_activate answers "not activated" to every code; only a test's own call (activate) sets a
// user's plan active. Kept: "ecpActivate" (each activation attempt as posted), "ecpPlan" (active
// plans), "ecpMeeting" (meetings and their participants), "ecpAccount" (each user's
// current account). The groups come from the data file's "ecp" key.
package officeserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@SuppressWarnings("unchecked")
public final class EcpPaths {

	static final String NOT_ACTIVATED = "电话会议套餐未开通，激活失败";

	static void register(OfficeServer s) {
		// CODE empty asks for a code by SMS, else activates with it: both refused.
		s.handlers.put("/resources/ecp/ecp_activate", (form, user) -> {
			Map<String, Object> r = new LinkedHashMap<String, Object>();
			r.put("USER_ID", user.get("USER_ID"));
			r.put("CODE", OfficeServer.str(form.get("CODE")));
			r.put("TIME", OfficeServer.now());
			s.store("ecpActivate").add(r);
			throw new OfficeServer.Refusal(NOT_ACTIVATED);
		});
		// Invites Participants (comma-separated numbers) to the meeting ConferenceIdentifier, or to a
		// new one when it is empty, from the account ECP_PHONE.
		s.handlers.put("/resources/ecp/ecp_invite", (form, user) -> {
			String host = account(s, user, form.get("ECP_PHONE"));
			String id = form.get("ConferenceIdentifier");
			Map<String, Object> m = OfficeServer.blank(id) ? meeting(s, user, host)
					: OfficeServer.find(s.store("ecpMeeting"), "ConferenceIdentifier", id);
			if (m == null || !m.get("USER_ID").equals(user.get("USER_ID"))) {
				throw new OfficeServer.Refusal("会议不存在");
			}
			if (OfficeServer.blank(form.get("Participants"))) {
				throw new OfficeServer.Refusal("请选择参会人员");
			}
			List<String> joined = (List<String>) m.get("Participants");
			for (String p : form.get("Participants").split(",")) {
				if (!joined.contains(p.trim())) {
					joined.add(p.trim());
				}
			}
			return reply(m);
		});
		// ACCOUNT: the user's phone or one of the unit's numbers.
		s.handlers.put("/resources/ecp/ecp_switching_user", (form, user) -> {
			String account = known(s, user, OfficeServer.str(form.get("ACCOUNT")));
			Map<String, Object> r = OfficeServer.find(s.store("ecpAccount"), "USER_ID", OfficeServer.str(user.get("USER_ID")));
			if (r == null) {
				s.store("ecpAccount").add(r = new LinkedHashMap<String, Object>());
				r.put("USER_ID", user.get("USER_ID"));
			}
			r.put("ACCOUNT", account);
			r.put("TIME", OfficeServer.now());
			return null;
		});
		// The groups of the data file, each with its members' names and phones.
		s.handlers.put("/resources/meeting/teleConferrenceGroupList", (form, user) -> {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> g : (List<Map<String, Object>>) ((Map<String, Object>) s.data.get("ecp")).get("groups")) {
				List<Map<String, Object>> members = new ArrayList<Map<String, Object>>();
				for (String id : OfficeServer.str(g.get("USER_IDS")).split(",")) {
					Map<String, Object> u = OfficeServer.find(s.users, "USER_ID", id.trim());
					Map<String, Object> p = new LinkedHashMap<String, Object>();
					p.put("USER_NAME", u.get("USER_NAME"));
					p.put("USER_PHONE", u.get("USER_PHONE"));
					members.add(p);
				}
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("CONFERENCE_GROUP_NAME", g.get("CONFERENCE_GROUP_NAME"));
				m.put("GROUP_USER_COUNT", String.valueOf(members.size()));
				m.put("GROUP_USER_LIST", members);
				list.add(m);
			}
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			d.put("CONFERENCE_GROUP_LIST", list);
			return d;
		});
	}

	/** Sets the user's plan active, as its purchase would: the app has no way to; tests call it. */
	public static void activate(OfficeServer s, String loginName) {
		synchronized (s) {
			Map<String, Object> r = new LinkedHashMap<String, Object>();
			r.put("USER_ID", s.user(loginName).get("USER_ID"));
			r.put("TOKEN", UUID.randomUUID().toString().replace("-", ""));
			s.store("ecpPlan").add(r);
		}
	}

	/** The account, if it is the user's phone or one of the unit's numbers. */
	private static String known(OfficeServer s, Map<String, Object> user, String account) {
		if (!account.equals(user.get("USER_PHONE")) && !orgPhones(s).contains(account)) {
			throw new OfficeServer.Refusal("无此协同通信账号");
		}
		return account;
	}

	private static List<String> orgPhones(OfficeServer s) {
		return Arrays.asList(OfficeServer.str(s.org.get("ORG_PHONE")).split(","));
	}

	/**
	 * The account a meeting is held on: the one posted, else the user's current one (switched to,
	 * else the own phone). Holding a meeting needs the user's active plan, whatever the account.
	 */
	private static String account(OfficeServer s, Map<String, Object> user, String posted) {
		String userId = OfficeServer.str(user.get("USER_ID"));
		Map<String, Object> current = OfficeServer.find(s.store("ecpAccount"), "USER_ID", userId);
		String account = !OfficeServer.blank(posted) ? posted
				: current != null ? OfficeServer.str(current.get("ACCOUNT")) : OfficeServer.str(user.get("USER_PHONE"));
		if (OfficeServer.find(s.store("ecpPlan"), "USER_ID", userId) == null) {
			throw new OfficeServer.Refusal("token不存在或已失效，请重新激活电话会议");
		}
		return known(s, user, account);
	}

	private static Map<String, Object> meeting(OfficeServer s, Map<String, Object> user, String host) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("ConferenceIdentifier", s.newId());
		m.put("USER_ID", user.get("USER_ID"));
		m.put("ECP_PHONE", host);
		m.put("Participants", new ArrayList<String>());
		m.put("TIME", OfficeServer.now());
		s.store("ecpMeeting").add(m);
		return m;
	}

	private static Map<String, Object> reply(Map<String, Object> m) {
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("ConferenceIdentifier", m.get("ConferenceIdentifier"));
		return d;
	}
}
