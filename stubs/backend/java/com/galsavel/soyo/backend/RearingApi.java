package com.galsavel.soyo.backend;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

/** Endpoints of the backend replacement for child rearing: categories, sub-categories, questions and answers. */
class RearingApi {

	static void register(Backend backend) {
		backend.on("pareage/type", r -> Reply.ok(r.rows("rearType")));
		backend.on("pareage/detail", r -> Reply.ok(r.page(sorts(r, "pareageId"))));
		backend.on("pareage/findParSoreByKeyWord", r -> Reply.ok(r.matching(sorts(r, "pareageId"), "name")));
		backend.on("pareage/topicList", r -> Reply.ok(r.page(topics(r, "pareSortId"))));
		backend.on("pareage/findParentingByKeyWord", r -> Reply.ok(r.matching(topics(r, "sortId"), "question")));
		backend.on("pareage/topic", r -> {
			JSONObject topic = r.row("rearTopic", r.intParam("id", 0));
			return topic == null ? Reply.refuse("问答不存在") : Reply.ok(topic);
		});
	}

	/** The sub-categories of the category the parameter names, in the request's city. */
	private static List<JSONObject> sorts(Request r, String param) {
		return r.rowsWhere("rearSort", "pareageId", param);
	}

	/** The questions of the sub-category the parameter names, newest first. */
	private static List<JSONObject> topics(Request r, String param) {
		return Request.newestFirst(r.rowsWhere("rearTopic", "sortId", param), "createtime");
	}
}
