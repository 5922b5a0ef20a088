/*
 * Holds one parenting question and its answer as fastjson maps them: id, question, reply, a
 * picture string and the creation time. Each field is bound to its same-named JSON key, and the
 * accessors only store and return.
 */
package com.galsavel.soyo.domain;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * 功    能：育儿问答
 */
public class RearTopic implements Serializable{

	private static final long serialVersionUID = 1L;
	@JSONField(name = "id")
	private int id;
	@JSONField(name = "question")
	private String question;
	@JSONField(name = "reply")
	private String reply;
	@JSONField(name = "picture")
	private String picture;
	/**
	 * createtime is a raw long from the JSON; no unit conversion happens here.
	 */
	@JSONField(name = "createtime")
	private long createtime;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getQuestion() {
		return question;
	}
	public void setQuestion(String question) {
		this.question = question;
	}
	public String getReply() {
		return reply;
	}
	public void setReply(String reply) {
		this.reply = reply;
	}
	public String getPicture() {
		return picture;
	}
	public void setPicture(String picture) {
		this.picture = picture;
	}
	public long getCreatetime() {
		return createtime;
	}
	public void setCreatetime(long createtime) {
		this.createtime = createtime;
	}
}
