package com.galsavel.soyo.backend;

import com.alibaba.fastjson.JSONObject;


/** Endpoints of the backend replacement for live class video: areas and their kindergartens. */
class VideoApi {

	static void register(Backend backend) {
		backend.on("area/list", r -> Reply.ok(r.rows("areas")));
		backend.on("park/findSchoolByArea", r -> Reply.ok(r.page(r.rowsWhere("park", "areaId", "areaId"))));
		backend.on("park/findSchoolByKeyWord", r -> Reply.ok(r.matching(r.rowsWhere("park", "areaId", "areaId"), "name")));
	}
}
