/*
 * Holds one version entry from JSON: an id, a float versionCode read from "code", a description
 * read from "description", and a path.
 */
package com.galsavel.soyo.domain;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * 功    能：版本描述类
 */
public class Version implements Serializable {

	private static final long serialVersionUID = 1L;
	@JSONField(name = "id")
	private int id;
	/**
	 * Read from the key "code" and stored as a float, so a fractional code survives parsing.
	 */
	@JSONField(name = "code")
	private float versionCode;
	/**
	 * Read from the key "description".
	 */
	@JSONField(name = "description")
	private String versionDesc;
	@JSONField(name = "path")
	private String path;
	
	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}
	public float getVersionCode() {
		return this.versionCode;
	}

	public void setVersionCode(float versionCode) {
		this.versionCode = versionCode;
	}

	public String getVersionDesc() {
		return this.versionDesc;
	}

	public void setVersionDesc(String versionDesc) {
		this.versionDesc = versionDesc;
	}

	public String getPath() {
		return this.path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	
}
