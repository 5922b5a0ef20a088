/*
 * Describes one audio or video reading item as fastjson maps it: id, name, icon and picture, media
 * uri, source, access level, media type, creation time and the category as JSON text. Only
 * bookType is bound to JSON for the category. readType holds a parsed ReadType set from outside,
 * so the two can disagree if one changes without the other.
 */
package com.galsavel.soyo.domain;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * 功    能：有声读物
 */
public class Reader implements Serializable{

	private static final long serialVersionUID = 1L;
	@JSONField(name = "id")
	private int id;
	@JSONField(name = "name")
	private String name;
	@JSONField(name = "icon")
	private String icon;
	@JSONField(name = "picture")
	private String picture;
	//媒体文件路径
	@JSONField(name = "uri")
	private String uri;
	@JSONField(name = "source")
	private String source;
	//0:所有人 1:登录用户 2:VIP
	@JSONField(name = "level")
	private int level;
	//2:视频, 其它:音频
	@JSONField(name = "type")
	private int type;
	@JSONField(name = "createtime")
	private long createtime;
	//分类(ReadType)的json文本, 列表中可被替换为分类名称
	@JSONField(name = "bookType")
	private String bookType;
	//由bookType解析出的分类
	private ReadType readType;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public String getPicture() {
		return picture;
	}
	public void setPicture(String picture) {
		this.picture = picture;
	}
	public String getUri() {
		return uri;
	}
	public void setUri(String uri) {
		this.uri = uri;
	}
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public int getLevel() {
		return level;
	}
	/**
	 * Any int is stored; values outside 0 to 2 are not rejected here.
	 */
	public void setLevel(int level) {
		this.level = level;
	}
	public int getType() {
		return type;
	}
	/**
	 * Any value other than 2 is stored as given; nothing narrows it to the audio case.
	 */
	public void setType(int type) {
		this.type = type;
	}
	public long getCreatetime() {
		return createtime;
	}
	public void setCreatetime(long createtime) {
		this.createtime = createtime;
	}
	public String getBookType() {
		return bookType;
	}
	public void setBookType(String bookType) {
		this.bookType = bookType;
	}
	public ReadType getReadType() {
		return readType;
	}
	public void setReadType(ReadType readType) {
		this.readType = readType;
	}
}
