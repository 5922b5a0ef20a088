/*
 * Describes a kindergarten as fastjson maps it: id, name, icon, address and phone, plus an enable
 * flag. Each field is bound to its JSON key and read and written through plain accessors.
 */
package com.galsavel.soyo.domain;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * 功    能：幼儿园
 */
public class Park implements Serializable{

	private static final long serialVersionUID = 1L;
	@JSONField(name = "id")
	private int id;
	@JSONField(name = "name")
	private String name;
	@JSONField(name = "icon")
	private String icon;
	@JSONField(name = "address")
	private String address;
	@JSONField(name = "phone")
	private String phone;
	//是否可用, 由客户端设置
	@JSONField(name = "enable")
	private boolean enable;
	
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
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public boolean isEnable() {
		return enable;
	}
	public void setEnable(boolean enable) {
		this.enable = enable;
	}
}
