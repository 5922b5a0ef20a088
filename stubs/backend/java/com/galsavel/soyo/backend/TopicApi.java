package com.galsavel.soyo.backend;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Endpoints of the backend replacement for hot topics and education talk: topics by type, one
 * topic, comments (table "comment": topicId, mid, account, source, content, createtime and the
 * member's own "unshow" mark), my topics and hiding them.
 */
class TopicApi {

	static void register(Backend backend) {
		backend.on("hot/findByPage", r -> {
			List<JSONObject> topics = new ArrayList<JSONObject>();
			for (JSONObject topic : r.rows("topic")) {
				if (topic.getIntValue("type") == r.intParam("type", 1)) {
					topics.add(topic);
				}
			}
			String field = r.param("orderField").isEmpty() ? "createtime" : r.param("orderField");
			topics = Request.newestFirst(topics, field);
			if ("asc".equalsIgnoreCase(r.param("orderDirection"))) {
				Collections.reverse(topics);
			}
			return Reply.ok(r.page(topics));
		});
		backend.on("hot/findById", r -> {
			JSONObject topic = r.store.byId("topic", r.intParam("id", 0));
			return topic == null ? Reply.refuse("话题不存在") : Reply.ok(topic);
		});
		backend.on("hot/replyTopic", TopicApi::reply);
		backend.on("hot/findTopicReplyByPage", r ->
				Reply.ok(r.page(Request.newestFirst(r.store.where("comment", "topicId", r.intParam("id", 0)), "createtime"))));
		backend.on("topic/myTopic", r -> {
			JSONObject member = r.member("mid");
			if (member == null) {
				return Reply.refuse("用户不存在");
			}
			List<JSONObject> topics = new ArrayList<JSONObject>();
			for (JSONObject topic : Request.newestFirst(r.rows("topic"), "createtime")) {
				for (JSONObject comment : r.store.where("comment", "topicId", topic.getIntValue("id"))) {
					if (comment.getIntValue("mid") == member.getIntValue("id") && comment.getIntValue("unshow") == 0) {
						topics.add(topic);
						break;
					}
				}
			}
			return Reply.ok(topics);
		});
		backend.on("topic/setreplayunshow", r -> {
			JSONObject member = r.member("mid");
			if (member == null) {
				return Reply.refuse("用户不存在");
			}
			List<String> ids = Arrays.asList(r.param("ids").split(","));
			for (JSONObject comment : r.store.where("comment", "mid", member.getIntValue("id"))) {
				if (ids.contains(comment.getString("topicId"))) {
					comment.put("unshow", 1);
				}
			}
			return Reply.ok(null);
		});
	}

	/** Stores the member's comment and counts it on the topic. */
	static Reply reply(Request r) {
		JSONObject member = r.member("mid");
		JSONObject topic = r.store.byId("topic", r.intParam("topicId", 0));
		if (member == null) {
			return Reply.refuse("用户不存在");
		}
		if (topic == null) {
			return Reply.refuse("话题不存在");
		}
		if (r.param("content").isEmpty()) {
			return Reply.refuse("评论内容为空");
		}
		JSONObject comment = new JSONObject();
		comment.put("topicId", topic.getIntValue("id"));
		comment.put("mid", member.getIntValue("id"));
		comment.put("account", member.getString("account"));
		comment.put("source", "");
		comment.put("content", r.param("content"));
		comment.put("createtime", System.currentTimeMillis());
		comment.put("unshow", 0);
		r.store.insert("comment", comment);
		topic.put("applycount", topic.getIntValue("applycount") + 1);
		return Reply.ok(null);
	}
}
