/*
 * Holds one activity entry read from JSON with fastjson, where each @JSONField gives the key its
 * field is read from and written to. It is Serializable, so instances can be passed as whole
 * objects. The string constants repeat the same keys, one for each of the 16 fields, so callers
 * can name a key without writing the literal again.
 */
package com.galsavel.soyo.domain;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * 功    能:活动列表信息类
 */
public class ActivityInfo implements Serializable{

	/**
	 * Changing this value stops instances serialized under the old value from deserializing.
	 */
	private static final long serialVersionUID = -3817809005335161081L;
	@JSONField(name = "title")
	private String title;
	@JSONField(name = "pic")
	private String pic;
	@JSONField(name = "intro")
	private String intro;
	@JSONField(name = "charge")
	private String charge;
	@JSONField(name = "phone")
	private String phone;
	@JSONField(name = "count")
	private int count;
	@JSONField(name = "alreadyCount")
	private int alreadyCount;
	@JSONField(name = "createTime")
	private long createTime;
	@JSONField(name = "beginTime")
	private long beginTime;
	@JSONField(name = "endTime")
	private long endTime;
	@JSONField(name = "id")
	private int id;
	/**
	 * Filled from the key "isEnd"; the Java name drops the "is".
	 */
	@JSONField(name = "isEnd")
	private int end;
	/**
	 * Filled from "isRecommend"; its constant is RECOMMENT.
	 */
	@JSONField(name = "isRecommend")
	private int recommend;
	@JSONField(name = "signUpEndTime")
	private long signUpEndTime;
	@JSONField(name = "sliderPic")
	private String sliderPic;
	/**
	 * Boxed, unlike the other int fields, so it stays null when nothing sets it.
	 */
	@JSONField(name = "isauth")
	private Integer isauth;

	//是否参与微权限判断
	public static final String ISAUTH = "isauth";
	public static final String ID = "id"; 
	public static final String TITLE = "title"; 
	public static final String SLIDERPIC = "sliderPic"; 
	public static final String PIC = "pic"; 
	public static final String INTRO = "intro"; 
	public static final String CHARGE = "charge"; 
	public static final String PHONE = "phone"; 
	public static final String COUNT = "count"; 
	public static final String CREATETIME = "createTime"; 
	public static final String BEGINTIME = "beginTime"; 
	public static final String ENDTIME = "endTime"; 
	/**
	 * Spelled AREADYCOUNT, but its value matches the "alreadyCount" key exactly.
	 */
	public static final String AREADYCOUNT = "alreadyCount"; 
	public static final String ISEND = "isEnd"; 
	public static final String RECOMMENT = "isRecommend"; 
	public static final String SIGNUPENDTIME = "signUpEndTime"; 
	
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
	public String getPic() {
		return pic;
	}
	public void setPic(String pic) {
		this.pic = pic;
	}
	public String getIntro() {
		return intro;
	}
	public void setIntro(String intro) {
		this.intro = intro;
	}
	public String getCharge() {
		return charge;
	}
	public void setCharge(String charge) {
		this.charge = charge;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public int getAlreadyCount() {
		return alreadyCount;
	}
	public void setAlreadyCount(int alreadyCount) {
		this.alreadyCount = alreadyCount;
	}
	public long getCreateTime() {
		return createTime;
	}
	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
	public long getBeginTime() {
		return beginTime;
	}
	public void setBeginTime(long beginTime) {
		this.beginTime = beginTime;
	}
	public long getEndTime() {
		return endTime;
	}
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	/**
	 * Returns the int read from "isEnd"; it is not a time.
	 */
	public int getEnd() {
		return end;
	}
	public void setEnd(int end) {
		this.end = end;
	}
	public int getRecommend() {
		return recommend;
	}
	public void setRecommend(int recommend) {
		this.recommend = recommend;
	}
	public long getSignUpEndTime() {
		return signUpEndTime;
	}
	public void setSignUpEndTime(long signUpEndTime) {
		this.signUpEndTime = signUpEndTime;
	}
	public String getSliderPic() {
		return sliderPic;
	}
	public void setSliderPic(String sliderPic) {
		this.sliderPic = sliderPic;
	}
	/**
	 * May return null; unboxing the result into an int would then throw NullPointerException.
	 */
	public Integer getIsauth() {
		return isauth;
	}
	public void setIsauth(Integer isauth) {
		this.isauth = isauth;
	}
}
