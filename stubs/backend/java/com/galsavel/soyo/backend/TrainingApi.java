package com.galsavel.soyo.backend;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Endpoints of the backend replacement for the training schools (kinds 1 job, 2 study abroad,
 * 3 foreign language, 4 study community): types of a kind, schools of a type by page and by
 * keyword, one school. Tables trainType (city, type, id, name) and trainSchool (city, type,
 * typeId and the TrainSchool fields).
 */
class TrainingApi {

	static void register(Backend backend) {
		backend.on("schooltraining/findTypsByType", r -> Reply.ok(ofKind(r, "trainType")));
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

	/** The city's rows of the kind named by the type parameter, in id order as stored. */
	private static List<JSONObject> ofKind(Request r, String table) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject row : r.rows(table)) {
			if (row.getIntValue("type") == r.intParam("type", 0)) {
				found.add(row);
			}
		}
		return found;
	}

	/** The city's schools of the kind and the typeId. */
	private static List<JSONObject> ofType(Request r) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject school : ofKind(r, "trainSchool")) {
			if (school.getIntValue("typeId") == r.intParam("typeId", 0)) {
				found.add(school);
			}
		}
		return found;
	}
}
