package com.galsavel.soyo.backend;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Endpoints of the backend replacement for the main screen: banner, update check, My Home counts. */
class MainApi {

	static void register(Backend backend) {
		backend.on("flash/list", r -> Reply.ok(r.rowsWhere("flash", "type", "type")));
		backend.on("version/update", r -> Reply.ok(r.store.table("version").get(0)));
		backend.on("space/myspace", MainApi::mySpace);
	}

	/** The member's counts of items above the ids the app has seen. */
	static Reply mySpace(Request r) {
		JSONObject member = r.member("mid");
		if (member == null) {
			return Reply.refuse("用户不存在");
		}
		int mid = member.getIntValue("id");
		JSONObject space = new JSONObject();
		space.put("userId", mid);
		space.put("name", member.getString("name"));
		space.put("account", member.getString("account"));
		space.put("level", member.getIntValue("levels"));
		space.put("headPic", member.getString("headPic"));
		space.put("createTime", member.getLongValue("createTime"));
		int notices = 0;
		for (JSONObject notice : r.rows("notice")) {
			if (notice.getIntValue("level") <= member.getIntValue("levels") && notice.getIntValue("id") > r.intParam("maxNoticeId", 0)) {
				notices++;
			}
		}
		space.put("noticeCount", notices);
		int recommended = 0;
		for (JSONObject event : r.rows("event")) {
			recommended += event.getIntValue("isRecommend") == 1 ? 1 : 0;
		}
		space.put("partyCount", recommended);
		List<JSONObject> replies = new ArrayList<JSONObject>();
		for (JSONObject comment : r.store.table("comment")) {
			if (comment.getIntValue("mid") != mid && r.store.where("comment", "topicId", comment.getIntValue("topicId")).stream()
					.anyMatch(mine -> mine.getIntValue("mid") == mid && mine.getIntValue("unshow") != 1)) {
				replies.add(comment);
			}
		}
		count(space, "myTopicCount", "maxTopicid", replies, r.intParam("maxTRId", 0));
		List<JSONObject> answered = new ArrayList<JSONObject>();
		for (JSONObject question : r.store.where("question", "mid", mid)) {
			if (question.getString("answer") != null && question.getIntValue("hidden") != 1) {
				answered.add(question);
			}
		}
		count(space, "myQuestionCount", "maxQuestionid", answered, r.intParam("maxFaqId", 0));
		List<JSONObject> cards = new ArrayList<JSONObject>();
		List<JSONObject> schoolNotices = new ArrayList<JSONObject>();
		for (JSONObject card : r.store.where("cards", "mid", mid)) {
			("1".equals(card.getString("noticeType")) ? schoolNotices : cards).add(card);
		}
		count(space, "myCardsCount", "maxCardsid", cards, r.intParam("maxCardsId", 0));
		count(space, "mySchoolNoticCount", "maxSchoolNoticId", schoolNotices, r.intParam("maxSchoolNoticId", 0));
		space.put("myPartyCount", r.store.where("signup", "mId", mid).size());
		return Reply.ok(space);
	}

	/** Counts the rows above the id the app has seen, and sends the highest id for it to keep. */
	private static void count(JSONObject space, String countName, String maxName, List<JSONObject> rows, int seen) {
		int count = 0;
		int max = 0;
		for (JSONObject row : rows) {
			count += row.getIntValue("id") > seen ? 1 : 0;
			max = Math.max(max, row.getIntValue("id"));
		}
		space.put(countName, count);
		space.put(maxName, max);
	}
}
