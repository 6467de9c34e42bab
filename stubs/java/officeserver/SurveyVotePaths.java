// Stand-in for the office server's survey and vote paths (SurveyClient, VoteClient).
// The surveys and votes, with their questions, options and earlier ballots, are seeded from the
// data file's "surveyVote" key; the answers and ballots the app posts are kept in the store
// ("surveyAnswer", "voteResult") and counted from there. A survey or vote is open to the users
// listed in its USERS (all users when blank).
package officeserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
final class SurveyVotePaths {

	static void register(OfficeServer s) {
		Map<String, Object> seed = (Map<String, Object>) s.data.get("surveyVote");
		s.store("survey").addAll((List<Map<String, Object>>) seed.get("surveys"));
		s.store("vote").addAll((List<Map<String, Object>>) seed.get("votes"));
		s.store("voteResult").addAll((List<Map<String, Object>>) seed.get("ballots"));

		// 调查列表 SURVEY_TYPE: 1 我发起的, 2 我参与的(向我开放的)
		s.handlers.put("/resources/survey/list", (form, user) -> {
			String me = OfficeServer.str(user.get("USER_ID"));
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> sv : s.store("survey")) {
				boolean mine = me.equals(sv.get("CREATE_USER"));
				if (("1".equals(form.get("SURVEY_TYPE")) ? mine : open(sv, me))
						&& OfficeServer.str(sv.get("SURVEY_SUBJECT")).contains(OfficeServer.str(form.get("SURVEY_TITLE")))) {
					Map<String, Object> r = new LinkedHashMap<String, Object>();
					r.put("SURVEY_ID", sv.get("SURVEY_ID"));
					r.put("SURVEY_SUBJECT", sv.get("SURVEY_SUBJECT"));
					r.put("SURVEY_USER_NAME", s.name(sv.get("CREATE_USER")));
					r.put("SURVEY_SEND", answerers(s, sv.get("SURVEY_ID")).size() + "人已答");
					r.put("CREATE_TIME", sv.get("CREATE_TIME"));
					rows.add(0, r);
				}
			}
			return OfficeServer.page(rows, form, "SURVEY_LIST");
		});
		s.handlers.put("/resources/survey/detail", (form, user) -> {
			String me = OfficeServer.str(user.get("USER_ID"));
			Map<String, Object> sv = survey(s, form.get("SURVEY_ID"), me);
			List<Map<String, Object>> questions = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> q : (List<Map<String, Object>>) sv.get("QUESTION_LIST")) {
				String answer = "";
				for (Map<String, Object> a : s.store("surveyAnswer")) {
					if (a.get("SURVEY_ID").equals(sv.get("SURVEY_ID")) && a.get("QUESTION_ID").equals(q.get("QUESTION_ID"))
							&& a.get("USER_ID").equals(me)) {
						answer = OfficeServer.str(a.get("ANSWER"));
					}
				}
				List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
				List<String> chosen = Arrays.asList(answer.split(","));
				List<String> texts = (List<String>) q.get("ITEMS");
				for (int i = 0; texts != null && i < texts.size(); i++) {
					Map<String, Object> item = new LinkedHashMap<String, Object>();
					item.put("QUESTION_ITEM_ORDER", String.valueOf(i + 1));
					item.put("QUESTION_ITEM_CONTENT", texts.get(i));
					item.put("QUESTION_ITEM_ANWDER", chosen.contains(String.valueOf(i + 1)) ? "checked" : "");
					items.add(item);
				}
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("QUESTION_ID", q.get("QUESTION_ID"));
				m.put("QUESTION_TYPE", q.get("QUESTION_TYPE"));
				m.put("QUESTION_TITLE", q.get("QUESTION_TITLE"));
				m.put("QUESTION_ITEM_ANWDER", "2".equals(q.get("QUESTION_TYPE")) ? answer : "");
				m.put("QUESTION_ITEM_LIST", items);
				questions.add(m);
			}
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			d.put("SURVEY_SUBJECT", sv.get("SURVEY_SUBJECT"));
			d.put("SURVEY_USER_NAME", s.name(sv.get("CREATE_USER")));
			d.put("SURVEY_DESC", sv.get("SURVEY_DESC"));
			d.put("EXPIRATION_TIME", sv.get("EXPIRATION_TIME"));
			d.put("ANSWER_STATE", answerers(s, sv.get("SURVEY_ID")).contains(me) ? "1" : "0");
			d.put("EXPIRATION_STATE", String.valueOf(expired(sv)));
			d.put("QUESTION_LIST", questions);
			return d;
		});
		// QUESTION_RESULTS_IDS: 问题ID(answer)答案(question)问题ID(answer)答案..., 多选答案以逗号分隔
		s.handlers.put("/resources/survey/survey", (form, user) -> {
			String me = OfficeServer.str(user.get("USER_ID"));
			Map<String, Object> sv = survey(s, form.get("SURVEY_ID"), me);
			if (!open(sv, me)) {
				throw new OfficeServer.Refusal("您不在该调查的范围内");
			}
			if (expired(sv)) {
				throw new OfficeServer.Refusal("该调查已过期");
			}
			if (answerers(s, sv.get("SURVEY_ID")).contains(me)) {
				throw new OfficeServer.Refusal("您已经提交过该调查");
			}
			for (String part : OfficeServer.str(form.get("QUESTION_RESULTS_IDS")).split("\\(question\\)")) {
				int i = part.indexOf("(answer)");
				if (i > 0) {
					Map<String, Object> a = new LinkedHashMap<String, Object>();
					a.put("SURVEY_ID", sv.get("SURVEY_ID"));
					a.put("USER_ID", me);
					a.put("QUESTION_ID", part.substring(0, i));
					a.put("ANSWER", part.substring(i + "(answer)".length()));
					a.put("TIME", OfficeServer.now());
					s.store("surveyAnswer").add(a);
				}
			}
			return null;
		});

		// 投票列表 VOTE_TYPE: 1 我发起的, 2 我参与的(投过票的), 3 我可见的
		s.handlers.put("/resources/vote/list", (form, user) -> {
			String me = OfficeServer.str(user.get("USER_ID"));
			String type = OfficeServer.str(form.get("VOTE_TYPE"));
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> v : s.store("vote")) {
				List<String> voters = voters(s, v.get("VOTE_ID"));
				if (type.equals("1") ? me.equals(v.get("CREATE_USER")) : type.equals("2") ? voters.contains(me) : open(v, me)) {
					Map<String, Object> r = new LinkedHashMap<String, Object>();
					r.put("VOTE_ID", v.get("VOTE_ID"));
					r.put("VOTE_SUBJECT", v.get("VOTE_SUBJECT"));
					r.put("VOTE_SEND", s.name(v.get("CREATE_USER")) + " 发起, " + voters.size() + "人已投");
					r.put("CREATE_TIME", v.get("CREATE_TIME"));
					rows.add(0, r);
				}
			}
			return OfficeServer.page(rows, form, "VOTE_LIST");
		});
		s.handlers.put("/resources/vote/detail", (form, user) -> {
			String me = OfficeServer.str(user.get("USER_ID"));
			Map<String, Object> v = vote(s, form.get("VOTE_ID"), me);
			int total = 0;
			for (Map<String, Object> r : s.store("voteResult")) {
				total += r.get("VOTE_ID").equals(v.get("VOTE_ID")) ? 1 : 0;
			}
			List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> it : (List<Map<String, Object>>) v.get("ITEMS")) {
				List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> r : s.store("voteResult")) {
					if (r.get("ITEM_ID").equals(it.get("ITEM_ID"))) {
						Map<String, Object> m = new LinkedHashMap<String, Object>();
						m.put("USER_ID", r.get("USER_ID"));
						m.put("USER_NAME", s.name(r.get("USER_ID")));
						results.add(m);
					}
				}
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("ITEM_ID", it.get("ITEM_ID"));
				m.put("ITEM_TITLE", it.get("ITEM_TITLE"));
				m.put("ITEM_SCALE", total == 0 ? 0 : results.size() * 100 / total);
				m.put("VOTE_RESULT_LIST", results);
				items.add(m);
			}
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			d.put("VOTE_SUBJECT", v.get("VOTE_SUBJECT"));
			d.put("EXPIRATION_TIME", v.get("EXPIRATION_TIME"));
			d.put("IS_VOTE", voters(s, v.get("VOTE_ID")).contains(me) ? "1" : "0");
			d.put("IS_JION", open(v, me) && !expired(v) ? "1" : "0");
			d.put("VOTE_MODE", v.get("VOTE_MODE"));
			d.put("VOTE_MAX_SIZE", v.get("VOTE_MAX_SIZE"));
			d.put("ITEM_LIST", items);
			return d;
		});
		// ITEM_IDS: 选项ID以逗号分隔
		s.handlers.put("/resources/vote/vote", (form, user) -> {
			String me = OfficeServer.str(user.get("USER_ID"));
			Map<String, Object> v = vote(s, form.get("VOTE_ID"), me);
			if (!open(v, me) || expired(v)) {
				throw new OfficeServer.Refusal("您不能参与该投票");
			}
			if (voters(s, v.get("VOTE_ID")).contains(me)) {
				throw new OfficeServer.Refusal("您已经投过票了");
			}
			List<String> ids = new ArrayList<String>(Arrays.asList(OfficeServer.str(form.get("ITEM_IDS")).split(",")));
			ids.remove("");
			int max = "0".equals(v.get("VOTE_MODE")) ? 1 : Integer.parseInt(OfficeServer.str(v.get("VOTE_MAX_SIZE")));
			if (ids.isEmpty() || ids.size() > max) {
				throw new OfficeServer.Refusal(ids.isEmpty() ? "您没有选择投票项！" : "超出最大的可投票项数！");
			}
			for (String id : ids) {
				if (OfficeServer.find((List<Map<String, Object>>) v.get("ITEMS"), "ITEM_ID", id) == null) {
					throw new OfficeServer.Refusal("投票项不存在");
				}
			}
			for (String id : ids) {
				Map<String, Object> r = new LinkedHashMap<String, Object>();
				r.put("VOTE_ID", v.get("VOTE_ID"));
				r.put("ITEM_ID", id);
				r.put("USER_ID", me);
				r.put("TIME", OfficeServer.now());
				s.store("voteResult").add(r);
			}
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			d.put("msg", "投票成功");
			return d;
		});
		s.handlers.put("/resources/vote/delete", (form, user) -> {
			Map<String, Object> v = vote(s, form.get("VOTE_ID"), OfficeServer.str(user.get("USER_ID")));
			if (!v.get("CREATE_USER").equals(user.get("USER_ID"))) {
				throw new OfficeServer.Refusal("只能删除自己发起的投票");
			}
			s.store("vote").remove(v);
			for (Iterator<Map<String, Object>> it = s.store("voteResult").iterator(); it.hasNext();) {
				if (it.next().get("VOTE_ID").equals(v.get("VOTE_ID"))) {
					it.remove();
				}
			}
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			d.put("msg", "删除成功");
			return d;
		});
	}

	private static boolean open(Map<String, Object> m, String me) {
		String users = OfficeServer.str(m.get("USERS"));
		return OfficeServer.blank(users) || Arrays.asList(users.split(",")).contains(me);
	}

	private static boolean expired(Map<String, Object> m) {
		return OfficeServer.str(m.get("EXPIRATION_TIME")).compareTo(OfficeServer.now()) < 0;
	}

	/** A survey that is mine or open to me; refused otherwise. */
	private static Map<String, Object> survey(OfficeServer s, String id, String me) {
		Map<String, Object> sv = OfficeServer.find(s.store("survey"), "SURVEY_ID", id);
		if (sv == null || !me.equals(sv.get("CREATE_USER")) && !open(sv, me)) {
			throw new OfficeServer.Refusal("该调查不存在");
		}
		return sv;
	}

	private static Map<String, Object> vote(OfficeServer s, String id, String me) {
		Map<String, Object> v = OfficeServer.find(s.store("vote"), "VOTE_ID", id);
		if (v == null || !me.equals(v.get("CREATE_USER")) && !open(v, me)) {
			throw new OfficeServer.Refusal("该投票不存在");
		}
		return v;
	}

	/** The users who answered a survey, one entry each. */
	private static List<String> answerers(OfficeServer s, Object surveyId) {
		List<String> list = new ArrayList<String>();
		for (Map<String, Object> a : s.store("surveyAnswer")) {
			if (a.get("SURVEY_ID").equals(surveyId) && !list.contains(a.get("USER_ID"))) {
				list.add(OfficeServer.str(a.get("USER_ID")));
			}
		}
		return list;
	}

	private static List<String> voters(OfficeServer s, Object voteId) {
		List<String> list = new ArrayList<String>();
		for (Map<String, Object> r : s.store("voteResult")) {
			if (r.get("VOTE_ID").equals(voteId) && !list.contains(r.get("USER_ID"))) {
				list.add(OfficeServer.str(r.get("USER_ID")));
			}
		}
		return list;
	}
}
