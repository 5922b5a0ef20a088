/*
 * Describes one favourite as fastjson maps it: its own id, the id and category of the favourited
 * object, a title, an icon string and that object's publish time. Each private field is bound to
 * its JSON key by @JSONField and exposed through plain getters and setters that check nothing.
 */
package com.galsavel.soyo.domain;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * 功    能：我的收藏
 */
public class Favourite implements Serializable{

	private static final long serialVersionUID = 1L;
	@JSONField(name = "id")
	private int id;
	//收藏对象的id
	@JSONField(name = "oid")
	private int oid;
	//收藏位置(类别)
	@JSONField(name = "position")
	private int position;
	@JSONField(name = "title")
	private String title;
	@JSONField(name = "icon")
	private String icon;
	//收藏对象的发布时间
	@JSONField(name = "oiddate")
	private long oiddate;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getOid() {
		return oid;
	}
	public void setOid(int oid) {
		this.oid = oid;
	}
	public int getPosition() {
		return position;
	}
	public void setPosition(int position) {
		this.position = position;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	/**
	 * A long with no unit conversion here; it keeps whatever number the JSON holds.
	 */
	public long getOiddate() {
		return oiddate;
	}
	public void setOiddate(long oiddate) {
		this.oiddate = oiddate;
	}
}
