/*
 * Describes one training school as fastjson maps it: id, name, icon and picture, intro, subject,
 * training date and fee, two phones, address and site. Every field is bound to its same-named JSON
 * key through @JSONField, with camel case kept in trainingDate and trainingFee, and the accessors
 * store and return values unchanged.
 */
package com.galsavel.soyo.domain;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * 功    能：培训学校
 */
public class TrainSchool implements Serializable{

	private static final long serialVersionUID = 1L;
	@JSONField(name = "id")
	private int id;
	@JSONField(name = "name")
	private String name;
	@JSONField(name = "icon")
	private String icon;
	@JSONField(name = "picture")
	private String picture;
	@JSONField(name = "intro")
	private String intro;
	@JSONField(name = "subject")
	private String subject;
	/**
	 * trainingDate is a String, not a long like the creation times elsewhere, so it keeps whatever
	 * text the JSON holds, with no parsing.
	 */
	@JSONField(name = "trainingDate")
	private String trainingDate;
	/**
	 * trainingFee is text too; no number is parsed from it here.
	 */
	@JSONField(name = "trainingFee")
	private String trainingFee;
	@JSONField(name = "phone")
	private String phone;
	/**
	 * phone2 is a second, independent number; either phone may be null.
	 */
	@JSONField(name = "phone2")
	private String phone2;
	@JSONField(name = "address")
	private String address;
	@JSONField(name = "site")
	private String site;
	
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
	public String getIntro() {
		return intro;
	}
	public void setIntro(String intro) {
		this.intro = intro;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getTrainingDate() {
		return trainingDate;
	}
	public void setTrainingDate(String trainingDate) {
		this.trainingDate = trainingDate;
	}
	public String getTrainingFee() {
		return trainingFee;
	}
	public void setTrainingFee(String trainingFee) {
		this.trainingFee = trainingFee;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getPhone2() {
		return phone2;
	}
	public void setPhone2(String phone2) {
		this.phone2 = phone2;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getSite() {
		return site;
	}
	public void setSite(String site) {
		this.site = site;
	}
}
