package com.galsavel.soyo.backend;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Endpoints of the backend replacement for notices (table "notice", by member level), FAQ, card
 * records and school notices (table "cards", noticeType "0" / "1"), events with their sign-ups
 * (tables "event" and "signup": eventId, mId, name, phone, isauth) and feedback.
 */
class NoticeApi {

	static void register(Backend backend) {
		backend.on("notice/list", r -> {
			List<JSONObject> notices = new ArrayList<JSONObject>();
			for (JSONObject notice : r.rows("notice")) {
				if (notice.getIntValue("level") <= r.intParam("level", 0)) {
					notices.add(notice);
				}
			}
			return Reply.ok(r.page(Request.newestFirst(notices, "createTime")));
		});
		backend.on("notice/findById", r -> found(r.store.byId("notice", r.intParam("id", 0)), "公告不存在"));
		backend.on("faq/list", r -> Reply.ok(r.page(Request.newestFirst(r.rows("faq"), "createtime"))));
		backend.on("cards/list", r -> {
			JSONObject member = r.member("mid");
			if (member == null) {
				return Reply.refuse("用户不存在");
			}
			List<JSONObject> cards = new ArrayList<JSONObject>();
			for (JSONObject card : r.store.where("cards", "mid", member.getIntValue("id"))) {
				if (r.param("noticeType").equals(card.getString("noticeType"))) {
					cards.add(card);
				}
			}
			return Reply.ok(r.page(Request.newestFirst(cards, "itime")));
		});
		backend.on("cards/findById", r -> found(r.store.byId("cards", r.intParam("id", 0)), "记录不存在"));
		backend.on("event/query", r -> Reply.ok(r.page(Request.newestFirst(r.rows("event"), "createTime"))));
		backend.on("event/recommend", r -> {
			List<JSONObject> events = new ArrayList<JSONObject>();
			for (JSONObject event : Request.newestFirst(r.rows("event"), "createTime")) {
				if (event.getIntValue("isRecommend") == 1) {
					events.add(event);
				}
			}
			return Reply.ok(events);
		});
		backend.on("event/mypart", r -> {
			JSONObject member = r.member("mId");
			if (member == null) {
				return Reply.refuse("用户不存在");
			}
			List<JSONObject> events = new ArrayList<JSONObject>();
			for (JSONObject signup : r.store.where("signup", "mId", member.getIntValue("id"))) {
				JSONObject event = r.store.byId("event", signup.getIntValue("eventId"));
				// only this city's events
				if (event != null && event.getIntValue("city") == r.city) {
					JSONObject mine = new JSONObject(event);
					mine.put("isauth", signup.getIntValue("isauth"));
					events.add(mine);
				}
			}
			return Reply.ok(events);
		});
		backend.on("event/findById", r -> found(r.store.byId("event", r.intParam("id", 0)), "活动不存在"));
		backend.on("event/joinToParty", NoticeApi::join);
		backend.on("feedback/save", r -> {
			JSONObject member = r.member("mid");
			if (member == null) {
				return Reply.refuse("用户不存在");
			}
			if (r.param("content").isEmpty()) {
				return Reply.refuse("请输入反馈内容");
			}
			JSONObject feedback = new JSONObject();
			feedback.put("mid", member.getIntValue("id"));
			feedback.put("content", r.param("content"));
			feedback.put("createTime", System.currentTimeMillis());
			r.store.insert("feedback", feedback);
			return Reply.ok(null);
		});
	}

	private static Reply found(JSONObject row, String otherwise) {
		return row == null ? Reply.refuse(otherwise) : Reply.ok(row);
	}

	/** Stores a member's sign-up (not yet approved) and counts it on the event. */
	static Reply join(Request r) {
		JSONObject member = r.member("mId");
		JSONObject event = r.store.byId("event", r.intParam("id", 0));
		if (member == null) {
			return Reply.refuse("用户不存在");
		}
		if (event == null) {
			return Reply.refuse("活动不存在");
		}
		if (r.param("name").isEmpty() || r.param("phone").isEmpty()) {
			return Reply.refuse("请填写姓名和电话");
		}
		if (event.getLongValue("signUpEndTime") < System.currentTimeMillis()) {
			return Reply.refuse("报名已截止");
		}
		if (event.getIntValue("alreadyCount") >= event.getIntValue("count")) {
			return Reply.refuse("报名人数已满");
		}
		event.put("alreadyCount", event.getIntValue("alreadyCount") + 1);
		JSONObject signup = new JSONObject();
		signup.put("eventId", event.getIntValue("id"));
		signup.put("mId", member.getIntValue("id"));
		signup.put("name", r.param("name"));
		signup.put("phone", r.param("phone"));
		signup.put("isauth", 0);
		signup.put("createTime", System.currentTimeMillis());
		r.store.insert("signup", signup);
		return Reply.ok(null);
	}
}
