/*
 * Holds one announcement, its id, title, content and creation time, as fastjson maps it; the
 * accessors only store and return.
 */
package com.galsavel.soyo.domain;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * 功    能：公告
 */
public class Notice implements Serializable{

	private static final long serialVersionUID = 1L;
	@JSONField(name = "id")
	private int id;
	@JSONField(name = "title")
	private String title;
	@JSONField(name = "content")
	private String content;
	/**
	 * Bound to the camel-case key createTime, unlike the lowercase createtime key of the other
	 * types here.
	 */
	@JSONField(name = "createTime")
	private long createTime;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public long getCreateTime() {
		return createTime;
	}
	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
}
