/*
 * Holds the logged-in user as fastjson maps it: id, account, name, phone and email, member level,
 * the kindergarten id, and the video platform account and password. Each field is bound to its
 * same-named JSON key; the accessors only store and return values.
 */
package com.galsavel.soyo.domain;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * 功    能：登录用户信息
 */
public class User implements Serializable{

	private static final long serialVersionUID = 1L;
	@JSONField(name = "id")
	private int id;
	@JSONField(name = "account")
	private String account;
	@JSONField(name = "name")
	private String name;
	@JSONField(name = "phone")
	private String phone;
	@JSONField(name = "email")
	private String email;
	//会员等级, 2及以上为VIP
	@JSONField(name = "levels")
	private int levels;
	//所在幼儿园的id, 与Park的id比较
	@JSONField(name = "schoolid")
	private int schoolid;
	//视频平台帐号
	@JSONField(name = "sbbuser")
	private String sbbuser;
	//视频平台密码
	@JSONField(name = "sbbpwd")
	private String sbbpwd;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getAccount() {
		return account;
	}
	public void setAccount(String account) {
		this.account = account;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	/**
	 * levels is a raw int; no VIP check against 2 is done in this class.
	 */
	public int getLevels() {
		return levels;
	}
	public void setLevels(int levels) {
		this.levels = levels;
	}
	/**
	 * A plain int with no lookup; 0 is returned when the JSON had no schoolid key.
	 */
	public int getSchoolid() {
		return schoolid;
	}
	public void setSchoolid(int schoolid) {
		this.schoolid = schoolid;
	}
	public String getSbbuser() {
		return sbbuser;
	}
	public void setSbbuser(String sbbuser) {
		this.sbbuser = sbbuser;
	}
	public String getSbbpwd() {
		return sbbpwd;
	}
	public void setSbbpwd(String sbbpwd) {
		this.sbbpwd = sbbpwd;
	}
}
