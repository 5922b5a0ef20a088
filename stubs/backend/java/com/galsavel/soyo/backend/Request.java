package com.galsavel.soyo.backend;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/** One call: its form parameters, the city its port serves and the store. */
public class Request {

	public final Store store;
	public final int city;
	public final Map<String, String> params;

	public Request(Store store, int city, Map<String, String> params) {
		this.store = store;
		this.city = city;
		this.params = params;
	}

	public String param(String name) {
		String value = params.get(name);
		return value == null ? "" : value.trim();
	}

	public int intParam(String name, int otherwise) {
		try {
			return Integer.parseInt(param(name));
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	/** The member named by the parameter (mid, mId, uid), or null. */
	public JSONObject member(String name) {
		return store.byId("member", intParam(name, 0));
	}

	/** The rows of a table that belong to this request's city (rows without a city are shared). */
	public List<JSONObject> rows(String table) {
		return store.rows(table, city);
	}

	/** The city's rows of a table whose int field equals the named parameter (0 when it is absent). */
	public List<JSONObject> rowsWhere(String table, String field, String param) {
		List<JSONObject> found = rows(table);
		int value = intParam(param, 0);
		found.removeIf(row -> row.getIntValue(field) != value);
		return found;
	}

	/** The city's row of a table with that id, or null. */
	public JSONObject row(String table, int id) {
		for (JSONObject row : rows(table)) {
			if (row.getIntValue("id") == id) {
				return row;
			}
		}
		return null;
	}

	/** Rows newest first by a long field (createTime by default). */
	public static List<JSONObject> newestFirst(List<JSONObject> rows, final String field) {
		List<JSONObject> sorted = new ArrayList<JSONObject>(rows);
		Collections.sort(sorted, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(b.getLongValue(field), a.getLongValue(field));
			}
		});
		return sorted;
	}

	/** A page {"totalCount":n,"result":[...]} by pageNum (from 1) and numPerPage; all rows without pageNum. */
	public JSONObject page(List<?> rows) {
		int pageNum = intParam("pageNum", 0);
		int perPage = intParam("numPerPage", 0);
		List<?> result = rows;
		if (pageNum > 0 && perPage > 0) {
			int from = Math.min(rows.size(), (pageNum - 1) * perPage);
			result = rows.subList(from, Math.min(rows.size(), from + perPage));
		}
		JSONObject page = new JSONObject(true);
		page.put("totalCount", rows.size());
		page.put("result", result);
		return page;
	}

	/** Rows whose text field holds the keyWord. */
	public List<JSONObject> matching(List<JSONObject> rows, String field) {
		String keyWord = param("keyWord");
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject row : rows) {
			if (row.getString(field) != null && row.getString(field).contains(keyWord)) {
				found.add(row);
			}
		}
		return found;
	}
}
