package com.galsavel.soyo.backend;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Endpoints of the backend replacement for live class video: areas and their kindergartens. */
class VideoApi {

	static void register(Backend backend) {
		backend.on("area/list", r -> Reply.ok(r.rows("areas")));
		backend.on("park/findSchoolByArea", r -> Reply.ok(r.page(inArea(r))));
		backend.on("park/findSchoolByKeyWord", r -> Reply.ok(r.matching(inArea(r), "name")));
	}

	/** The kindergartens of the request's city in the area named by areaId. */
	private static List<JSONObject> inArea(Request r) {
		List<JSONObject> parks = new ArrayList<JSONObject>();
		for (JSONObject park : r.rows("park")) {
			if (park.getIntValue("areaId") == r.intParam("areaId", 0)) {
				parks.add(park);
			}
		}
		return parks;
	}
}
