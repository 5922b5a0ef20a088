/*
 * Holds one reply to a confided question, with fastjson filling each annotated field from the JSON
 * key its @JSONField names. It is Serializable, and it can also carry a User and a Psychologyer
 * object next to the plain ids and names.
 */
package com.galsavel.soyo.domain;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * 功    能：心事倾诉回复
 */
public class PsyReply implements Serializable{

	/**
	 * Fixed at 1L; changing it stops instances serialized under that value from deserializing.
	 */
	private static final long serialVersionUID = 1L;
	@JSONField(name = "id")
	private int id;
	@JSONField(name = "mid")
	private int mid;
	@JSONField(name = "cid")
	private int cid;
	@JSONField(name = "isreply")
	private int isreply;
	@JSONField(name = "question")
	private String question;
	/**
	 * The Java field is named replay but is read from the key "reply".
	 */
	@JSONField(name = "reply")
	private String replay;
	/**
	 * The Java field is named asktime but is read from the key "questionTime".
	 */
	@JSONField(name = "questionTime")
	private long asktime;
	@JSONField(name = "replyTime")
	private long replyTime;
	@JSONField(name = "counselor")
	private String counselor;
	@JSONField(name = "sysMember")
	private String sysMember;
	@JSONField(name = "memname")
	private String memname;
	@JSONField(name = "counName")
	private String counName;
	
	private User user;
	private Psychologyer psychologyer;
	
	public Psychologyer getPsychologyer() {
		return psychologyer;
	}
	public void setPsychologyer(Psychologyer psychologyer) {
		this.psychologyer = psychologyer;
	}
	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getMid() {
		return mid;
	}
	public void setMid(int mid) {
		this.mid = mid;
	}
	public int getCid() {
		return cid;
	}
	public void setCid(int cid) {
		this.cid = cid;
	}
	public int getIsreply() {
		return isreply;
	}
	public void setIsreply(int isreply) {
		this.isreply = isreply;
	}
	public String getQuestion() {
		return question;
	}
	public void setQuestion(String question) {
		this.question = question;
	}
	/**
	 * Returns the text read from the "reply" key.
	 */
	public String getReplay() {
		return replay;
	}
	public void setReplay(String replay) {
		this.replay = replay;
	}
	/**
	 * Returns the value read from "questionTime".
	 */
	public long getAsktime() {
		return asktime;
	}
	public void setAsktime(long asktime) {
		this.asktime = asktime;
	}
	public long getReplyTime() {
		return replyTime;
	}
	public void setReplyTime(long replyTime) {
		this.replyTime = replyTime;
	}
	public String getCounselor() {
		return counselor;
	}
	public void setCounselor(String counselor) {
		this.counselor = counselor;
	}
	public String getSysMember() {
		return sysMember;
	}
	public void setSysMember(String sysMember) {
		this.sysMember = sysMember;
	}
	public String getMemname() {
		return memname;
	}
	public void setMemname(String memname) {
		this.memname = memname;
	}
	public String getCounName() {
		return counName;
	}
	public void setCounName(String counName) {
		this.counName = counName;
	}
}
