package com.galsavel.soyo.backend;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Endpoints of the backend replacement for a member's favourites: collect (from the share panel),
 * list by page, delete. Table favourite (mid and the Favourite fields: oid, position = kind,
 * title, icon, oiddate). Kinds 1, 2, 3, 7 are training schools (trainSchool of type 3, 2, 1, 4),
 * 5 rearing questions (rearTopic), 6 books (book), 8, 9 hot topics and education talks (topic of
 * type 1, 2), 10 events (event).
 */
class FavouriteApi {

	static void register(Backend backend) {
		backend.on("favourite/collect", FavouriteApi::collect);
		backend.on("favourite/list", r -> Reply.ok(r.page(Request.newestFirst(r.store.where("favourite", "mid", r.intParam("mid", 0)), "id"))));
		backend.on("favourite/delete", r -> {
			List<JSONObject> gone = new ArrayList<JSONObject>();
			for (String id : r.param("ids").split(",")) {
				JSONObject row = r.store.byId("favourite", parse(id));
				if (row != null) {
					gone.add(row);
				}
			}
			if (gone.isEmpty()) {
				return Reply.refuse("收藏不存在");
			}
			synchronized (r.store) {
				r.store.table("favourite").removeAll(gone);
			}
			return Reply.ok(null);
		});
	}

	private static Reply collect(Request r) {
		if (r.member("mid") == null) {
			return Reply.refuse("用户不存在");
		}
		int kind = r.intParam("type", 0);
		int oid = r.intParam("oid", 0);
		JSONObject object;
		String title, icon, date;
		switch (kind) {
		case 1: case 2: case 3: case 7:
			object = ofType(r.store.byId("trainSchool", oid), kind == 1 ? 3 : kind == 3 ? 1 : kind == 7 ? 4 : 2);
			title = "name";
			icon = "icon";
			date = null;
			break;
		case 5:
			object = r.store.byId("rearTopic", oid);
			title = "question";
			icon = "picture";
			date = "createtime";
			break;
		case 6:
			object = r.store.byId("book", oid);
			title = "name";
			icon = "icon";
			date = "createtime";
			break;
		case 8: case 9:
			object = ofType(r.store.byId("topic", oid), kind - 7);
			title = "title";
			icon = "logo";
			date = "createtime";
			break;
		case 10:
			object = r.store.byId("event", oid);
			title = "title";
			icon = "pic";
			date = "createTime";
			break;
		default:
			return Reply.refuse("不能收藏此类内容");
		}
		if (object == null) {
			return Reply.refuse("收藏的内容不存在");
		}
		for (JSONObject row : r.store.where("favourite", "mid", r.intParam("mid", 0))) {
			if (row.getIntValue("position") == kind && row.getIntValue("oid") == oid) {
				return Reply.refuse("您已收藏过了");
			}
		}
		JSONObject row = new JSONObject(true);
		row.put("mid", r.intParam("mid", 0));
		row.put("oid", oid);
		row.put("position", kind);
		row.put("title", object.getString(title));
		row.put("icon", object.getString(icon));
		// Training schools carry no date: the time of collecting stands for it.
		row.put("oiddate", date == null ? System.currentTimeMillis() : object.getLongValue(date));
		r.store.insert("favourite", row);
		return Reply.ok(null);
	}

	/** The row if its type is the one the kind names, else null. */
	private static JSONObject ofType(JSONObject row, int type) {
		return row != null && row.getIntValue("type") == type ? row : null;
	}

	private static int parse(String id) {
		try {
			return Integer.parseInt(id.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
