package com.galsavel.soyo.backend;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Endpoints of the backend replacement for the audio and video books: the city's types with every
 * book, a type's books by page and by keyword, one book. Tables readType (city, id, name) and book
 * (city, typeId and the Reader fields; type 1 audio, 2 video; media and pictures under
 * files/reading). Each book goes out with bookType, the JSON text of its type.
 */
class ReadingApi {

	static void register(Backend backend) {
		backend.on("book/findAllTypeAndBook", r -> {
			JSONObject data = new JSONObject(true);
			data.put("typeData", types(r));
			data.put("bookData", books(r, r.rows("book")));
			return Reply.ok(data);
		});
		backend.on("book/findTypeAndBookByPage", r -> {
			JSONObject data = new JSONObject();
			data.put("bookData", r.page(books(r, r.rowsWhere("book", "typeId", "typeId"))));
			return Reply.ok(data);
		});
		backend.on("book/findByKeyWord", r -> Reply.ok(books(r, r.matching(r.rowsWhere("book", "typeId", "typeId"), "name"))));
		backend.on("book/mediaUrl", r -> {
			JSONObject book = r.store.byId("book", r.intParam("id", 0));
			if (book == null) {
				return Reply.refuse("读物不存在");
			}
			List<JSONObject> one = new ArrayList<JSONObject>();
			one.add(book);
			return Reply.ok(books(r, one).get(0));
		});
	}

	/** The city's types as ReadType (id, name). */
	private static List<JSONObject> types(Request r) {
		List<JSONObject> types = new ArrayList<JSONObject>();
		for (JSONObject row : r.rows("readType")) {
			JSONObject type = new JSONObject(true);
			type.put("id", row.getIntValue("id"));
			type.put("name", row.getString("name"));
			types.add(type);
		}
		return types;
	}

	/** Books newest first as Reader, each with its type's JSON text under bookType. */
	private static List<JSONObject> books(Request r, List<JSONObject> rows) {
		List<JSONObject> books = new ArrayList<JSONObject>();
		for (JSONObject row : Request.newestFirst(rows, "createtime")) {
			JSONObject book = new JSONObject(true);
			book.putAll(row);
			book.remove("city");
			book.remove("typeId");
			JSONObject type = r.store.byId("readType", row.getIntValue("typeId"));
			JSONObject readType = new JSONObject(true);
			readType.put("id", type.getIntValue("id"));
			readType.put("name", type.getString("name"));
			book.put("bookType", readType.toJSONString());
			books.add(book);
		}
		return books;
	}
}
