package com.galsavel.soyo.backend;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 * Endpoints of the backend replacement for the training schools (kinds 1 job, 2 study abroad,
 * 3 foreign language, 4 study community): types of a kind, schools of a type by page and by
 * keyword, one school. Tables trainType (city, type, id, name) and trainSchool (city, type,
 * typeId and the TrainSchool fields).
 */
class TrainingApi {

	static void register(Backend backend) {
		backend.on("schooltraining/findTypsByType", r -> Reply.ok(r.rowsWhere("trainType", "type", "type")));
		backend.on("schooltraining/findByTypeAndTypeId", r -> {
			JSONObject data = new JSONObject();
			data.put("schoolData", r.page(ofType(r)));
			return Reply.ok(data);
		});
		backend.on("schooltraining/findByKeyWord", r -> Reply.ok(r.matching(ofType(r), "name")));
		backend.on("schooltraining/findschoolById", r -> {
			JSONObject school = r.store.byId("trainSchool", r.intParam("id", 0));
			return school == null ? Reply.refuse("学校不存在") : Reply.ok(school);
		});
	}

	/** The city's schools of the kind (type parameter) and the typeId. */
	private static List<JSONObject> ofType(Request r) {
		List<JSONObject> found = r.rowsWhere("trainSchool", "type", "type");
		found.removeIf(school -> school.getIntValue("typeId") != r.intParam("typeId", 0));
		return found;
	}
}
