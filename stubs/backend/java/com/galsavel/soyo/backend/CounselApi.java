/*
 * Registers the counsellor endpoints on the Backend. sendMessage stores a question row with answer
 * null and hidden 0. setunshown sets hidden to 1 when the caller's mid owns the question, and
 * shown() then drops it from both question lists. reply() reshapes each listed question so that
 * isreply is 1 only once an answer is set.
 */
package com.galsavel.soyo.backend;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Endpoints of the backend replacement for counsellors: list, profile, questions and replies. */
class CounselApi {

	static void register(Backend backend) {
		backend.on("psychology/findByPage", r -> Reply.ok(r.page(r.rows("counselor"))));
		backend.on("psychology/findById", r -> {
			JSONObject counselor = r.row("counselor", r.intParam("cid", 0));
			return counselor == null ? Reply.refuse("咨询师不存在") : Reply.ok(counselor);
		});
		backend.on("psychology/sendMessage", CounselApi::sendMessage);
		backend.on("psychology/findReplyByCid", r -> {
			JSONObject counselor = r.row("counselor", r.intParam("cid", 0));
			if (counselor == null) {
				return Reply.refuse("咨询师不存在");
			}
			List<JSONObject> replies = new ArrayList<JSONObject>();
			for (JSONObject question : shown(r.store.where("question", "cid", counselor.getIntValue("id")))) {
				JSONObject member = r.store.byId("member", question.getIntValue("mid"));
				JSONObject sysMember = new JSONObject();
				sysMember.put("id", question.getIntValue("mid"));
				if (member != null) {
					sysMember.put("account", member.getString("account"));
					sysMember.put("name", member.getString("name"));
					sysMember.put("headPic", member.getString("headPic"));
				}
				JSONObject reply = reply(question);
				reply.put("sysMember", sysMember.toJSONString());
				reply.put("counselor", counselor.toJSONString());
				replies.add(reply);
			}
			return Reply.ok(r.page(replies));
		});
		backend.on("counselor/myQuestion", r -> {
			JSONObject member = r.member("mid");
			if (member == null) {
				return Reply.refuse("用户不存在");
			}
			List<JSONObject> mine = new ArrayList<JSONObject>();
			for (JSONObject question : shown(r.store.where("question", "mid", member.getIntValue("id")))) {
				// only the questions to this city's counsellors
				JSONObject counselor = r.row("counselor", question.getIntValue("cid"));
				if (counselor != null) {
					JSONObject reply = reply(question);
					reply.put("memname", member.getString("name"));
					reply.put("counName", counselor.getString("name"));
					mine.add(reply);
				}
			}
			return Reply.ok(mine);
		});
		backend.on("counselor/setunshown", r -> {
			JSONObject question = r.store.byId("question", r.intParam("id", 0));
			if (question == null || question.getIntValue("mid") != r.intParam("mid", -1)) {
				return Reply.refuse("问题不存在");
			}
			question.put("hidden", 1);
			return Reply.ok(null);
		});
	}

	/** Stores the member's question for the counsellor, unanswered. */
	static Reply sendMessage(Request r) {
		// PsychologyerActivity shows the message of a statusCode 0 reply and takes any other code as sent
		JSONObject member = r.member("uid");
		if (member == null) {
			return Reply.fail(0, "请先登录");
		}
		JSONObject counselor = r.row("counselor", r.intParam("cid", 0));
		if (counselor == null) {
			return Reply.fail(0, "咨询师不存在");
		}
		JSONObject question = new JSONObject();
		question.put("cid", counselor.getIntValue("id"));
		question.put("mid", member.getIntValue("id"));
		question.put("message", r.param("message"));
		question.put("answer", null);
		question.put("createTime", System.currentTimeMillis());
		question.put("hidden", 0);
		r.store.insert("question", question);
		return Reply.ok(null);
	}

	/** The questions not hidden by their member, newest first. */
	private static List<JSONObject> shown(List<JSONObject> questions) {
		questions.removeIf(question -> question.getIntValue("hidden") == 1);
		return Request.newestFirst(questions, "createTime");
	}

	/** A question row as the app's PsyReply reads it. */
	private static JSONObject reply(JSONObject question) {
		JSONObject reply = new JSONObject(true);
		reply.put("id", question.getIntValue("id"));
		reply.put("mid", question.getIntValue("mid"));
		reply.put("cid", question.getIntValue("cid"));
		reply.put("isreply", question.getString("answer") == null ? 0 : 1);
		reply.put("question", question.getString("message"));
		reply.put("reply", question.getString("answer"));
		reply.put("questionTime", question.getLongValue("createTime"));
		reply.put("replyTime", question.getLongValue("replyTime"));
		return reply;
	}
}
