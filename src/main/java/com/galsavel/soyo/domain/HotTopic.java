/*
 * Holds one topic, hot topic or education talk alike, as fastjson maps it: id, title, content,
 * intro, picture and logo strings, creator, creation time, comment count and type. Fields are
 * bound to their JSON keys by @JSONField; getters and setters only store and return values.
 */
package com.galsavel.soyo.domain;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * 功    能：热门话题/教育漫谈
 */
public class HotTopic implements Serializable{

	private static final long serialVersionUID = 1L;
	@JSONField(name = "id")
	private int id;
	@JSONField(name = "title")
	private String title;
	@JSONField(name = "content")
	private String content;
	@JSONField(name = "intro")
	private String intro;
	@JSONField(name = "pic")
	private String pic;
	@JSONField(name = "logo")
	private String logo;
	@JSONField(name = "createuser")
	private String createuser;
	/**
	 * A long taken as-is from the JSON; no unit or time zone is applied here.
	 */
	@JSONField(name = "createtime")
	private long createtime;
	//评论数
	@JSONField(name = "applycount")
	private int applycount;
	//1:热门话题 2:教育漫谈
	@JSONField(name = "type")
	private int type;
	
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
	public String getIntro() {
		return intro;
	}
	public void setIntro(String intro) {
		this.intro = intro;
	}
	public String getPic() {
		return pic;
	}
	public void setPic(String pic) {
		this.pic = pic;
	}
	public String getLogo() {
		return logo;
	}
	public void setLogo(String logo) {
		this.logo = logo;
	}
	public String getCreateuser() {
		return createuser;
	}
	public void setCreateuser(String createuser) {
		this.createuser = createuser;
	}
	public long getCreatetime() {
		return createtime;
	}
	public void setCreatetime(long createtime) {
		this.createtime = createtime;
	}
	public int getApplycount() {
		return applycount;
	}
	public void setApplycount(int applycount) {
		this.applycount = applycount;
	}
	public int getType() {
		return type;
	}
	/**
	 * Stores any int; values other than 1 and 2 are not rejected, so code reading type meets
	 * whatever the JSON sends.
	 */
	public void setType(int type) {
		this.type = type;
	}
}
