/*
 * Holds one frequently asked question, with its id, question, answer and creation time, each bound
 * by fastjson to its same-named key; the accessors only store and return values.
 */
package com.galsavel.soyo.domain;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * 功    能：常见问题
 */
public class SystemFaq implements Serializable{

	private static final long serialVersionUID = 1L;
	@JSONField(name = "id")
	private int id;
	@JSONField(name = "question")
	private String question;
	@JSONField(name = "answer")
	private String answer;
	/**
	 * A long taken unchanged from the JSON key createtime.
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
	public String getAnswer() {
		return answer;
	}
	public void setAnswer(String answer) {
		this.answer = answer;
	}
	public long getCreatetime() {
		return createtime;
	}
	public void setCreatetime(long createtime) {
		this.createtime = createtime;
	}
}
