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
			for (JSONObject topic : r.rows("rearTopic")) {
				if (topic.getIntValue("id") == r.intParam("id", 0)) {
					return Reply.ok(topic);
				}
			}
			return Reply.refuse("问答不存在");
		});
	}

	/** The sub-categories of the category the parameter names, in the request's city. */
	private static List<JSONObject> sorts(Request r, String param) {
		List<JSONObject> rows = r.rows("rearSort");
		rows.removeIf(sort -> sort.getIntValue("pareageId") != r.intParam(param, 0));
		return rows;
	}

	/** The questions of the sub-category the parameter names, newest first. */
	private static List<JSONObject> topics(Request r, String param) {
		List<JSONObject> rows = r.rows("rearTopic");
		rows.removeIf(topic -> topic.getIntValue("sortId") != r.intParam(param, 0));
		return Request.newestFirst(rows, "createtime");
	}
}
