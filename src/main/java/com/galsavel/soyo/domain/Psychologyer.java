/*
 * Describes one counsellor as fastjson maps it: id, name, a head image for lists and a separate
 * image for details, plus resource, expert, phone, qq and intro strings. Every field is bound to
 * its same-named JSON key through @JSONField, with camel case kept in headImage; the accessors
 * store and return values unchanged.
 */
package com.galsavel.soyo.domain;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * 功    能：心理咨询师
 */
public class Psychologyer implements Serializable{

	private static final long serialVersionUID = 1L;
	@JSONField(name = "id")
	private int id;
	@JSONField(name = "name")
	private String name;
	//列表头像
	@JSONField(name = "headImage")
	private String headImage;
	//详情图片
	@JSONField(name = "image")
	private String image;
	/**
	 * resource, expert, phone, qq and intro are free strings here; nothing checks their format.
	 */
	@JSONField(name = "resource")
	private String resource;
	@JSONField(name = "expert")
	private String expert;
	@JSONField(name = "phone")
	private String phone;
	@JSONField(name = "qq")
	private String qq;
	@JSONField(name = "intro")
	private String intro;
	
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
	/**
	 * headImage and image are separate keys, so a record can carry one without the other.
	 */
	public String getHeadImage() {
		return headImage;
	}
	public void setHeadImage(String headImage) {
		this.headImage = headImage;
	}
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}
	public String getResource() {
		return resource;
	}
	public void setResource(String resource) {
		this.resource = resource;
	}
	public String getExpert() {
		return expert;
	}
	public void setExpert(String expert) {
		this.expert = expert;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getQq() {
		return qq;
	}
	public void setQq(String qq) {
		this.qq = qq;
	}
	public String getIntro() {
		return intro;
	}
	public void setIntro(String intro) {
		this.intro = intro;
	}
}
