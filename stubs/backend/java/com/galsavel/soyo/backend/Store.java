package com.galsavel.soyo.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The replacement's data: tables of JSON rows, loaded from the seed files (each a JSON object of
 * table name to rows). A row with a "city" belongs to that city; one without is shared.
 */
public class Store {

	private final File seed;
	private final Map<String, List<JSONObject>> tables = new HashMap<String, List<JSONObject>>();

	public Store(File seed) {
		this.seed = seed;
		reset();
	}

	/** Back to the seed data. */
	public synchronized void reset() {
		tables.clear();
		File[] files = seed.listFiles();
		if (files == null) {
			throw new IllegalStateException("no seed data in " + seed.getAbsolutePath());
		}
		for (File file : files) {
			try {
				JSONObject data = JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
				for (String table : data.keySet()) {
					JSONArray rows = data.getJSONArray(table);
					for (int i = 0; i < rows.size(); i++) {
						table(table).add(rows.getJSONObject(i));
					}
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public synchronized List<JSONObject> table(String name) {
		List<JSONObject> rows = tables.get(name);
		if (rows == null) {
			rows = new ArrayList<JSONObject>();
			tables.put(name, rows);
		}
		return rows;
	}

	public synchronized List<JSONObject> rows(String table, int city) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject row : table(table)) {
			if (!row.containsKey("city") || row.getIntValue("city") == city) {
				found.add(row);
			}
		}
		return found;
	}

	/** Rows whose field equals the value (compared as text). */
	public synchronized List<JSONObject> where(String table, String field, Object value) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject row : table(table)) {
			if (String.valueOf(value).equals(row.getString(field))) {
				found.add(row);
			}
		}
		return found;
	}

	public synchronized JSONObject byId(String table, int id) {
		List<JSONObject> found = where(table, "id", id);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Adds a row with the next id of its table. */
	public synchronized JSONObject insert(String table, JSONObject row) {
		int id = 0;
		for (JSONObject other : table(table)) {
			id = Math.max(id, other.getIntValue("id"));
		}
		row.put("id", id + 1);
		table(table).add(row);
		return row;
	}
}
