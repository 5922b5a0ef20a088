/*
 * Carries one scrolling home-page image: its url, title and content strings, each bound by
 * fastjson to the same-named JSON key and passed through unchanged.
 */
package com.galsavel.soyo.domain;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * 功    能：首页滚动图片
 */
public class FlashImage implements Serializable{

	private static final long serialVersionUID = 1L;
	@JSONField(name = "url")
	private String url;
	@JSONField(name = "title")
	private String title;
	@JSONField(name = "content")
	private String content;
	
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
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
}
