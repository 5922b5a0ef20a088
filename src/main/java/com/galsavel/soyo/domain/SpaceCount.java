/*
 * Holds the home page summary for one user, read from JSON with fastjson using each field's
 * @JSONField key, and Serializable so it can be passed as a whole. It pairs counts, such as
 * noticeCount, partyCount and the my*Count fields, with several highest-id values (maxTopicid,
 * maxQuestionid, maxCardsid, maxSchoolNoticId). The getters and setters only read and write these
 * fields, with no checks.
 */
package com.galsavel.soyo.domain;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * 功    能：首页信息
 */
public class SpaceCount implements Serializable{

	/**
	 * Changing this value stops instances serialized under the old value from deserializing.
	 */
	private static final long serialVersionUID = -1277968941057493208L;
	
	@JSONField(name = "userId")
	private int userId;
	@JSONField(name = "name")
	private String name;
	@JSONField(name = "account")
	private String account;
	@JSONField(name = "level")
	private int level;
	@JSONField(name = "headPic")
	private String headPic;
	@JSONField(name = "createTime")
	private long createTime;
	@JSONField(name = "noticeCount")
	private int noticeCount;
	/**
	 * partyCount and myPartyCount come from separate keys, so each one is filled only by its own
	 * key.
	 */
	@JSONField(name = "partyCount")
	private int partyCount;
	@JSONField(name = "myTopicCount")
	private int myTopicCount;
	@JSONField(name = "myCardsCount")
	private int myCardsCount;
	@JSONField(name = "myQuestionCount")
	private int myQuestionCount;
	@JSONField(name = "myPartyCount")
	private int myPartyCount;
	/**
	 * The max*id fields hold the highest ids the JSON reports, not counts.
	 */
	@JSONField(name = "maxTopicid")
	private int maxTopicid;
	/**
	 * The key and the field are both spelled "maxSchoolNoticId", and the getter follows that
	 * spelling.
	 */
	@JSONField(name="maxSchoolNoticId")
	private int maxSchoolNoticId;
	@JSONField(name="mySchoolNoticCount")
	private int mySchoolNoticCount;
	@JSONField(name = "maxQuestionid")
	private int maxQuestionid;
	@JSONField(name = "maxCardsid")
	private int maxCardsid;

	
	/**
	 * Pairs with maxSchoolNoticId in the same way the other count fields pair with their max*id
	 * fields.
	 */
	public int getMySchoolNoticCount() {
		return mySchoolNoticCount;
	}
	public void setMySchoolNoticCount(int mySchoolNoticCount) {
		this.mySchoolNoticCount = mySchoolNoticCount;
	}
	public int getMaxSchoolNoticId() {
		return maxSchoolNoticId;
	}
	public void setMaxSchoolNoticId(int maxSchoolNoticId) {
		this.maxSchoolNoticId = maxSchoolNoticId;
	}
	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAccount() {
		return account;
	}
	public void setAccount(String account) {
		this.account = account;
	}
	public int getLevel() {
		return level;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	public String getHeadPic() {
		return headPic;
	}
	public void setHeadPic(String headPic) {
		this.headPic = headPic;
	}
	public long getCreateTime() {
		return createTime;
	}
	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
	public int getNoticeCount() {
		return noticeCount;
	}
	public void setNoticeCount(int noticeCount) {
		this.noticeCount = noticeCount;
	}
	public int getPartyCount() {
		return partyCount;
	}
	public void setPartyCount(int partyCount) {
		this.partyCount = partyCount;
	}
	public int getMyTopicCount() {
		return myTopicCount;
	}
	public void setMyTopicCount(int myTopicCount) {
		this.myTopicCount = myTopicCount;
	}
	public int getMyPartyCount() {
		return myPartyCount;
	}
	public void setMyPartyCount(int myPartyCount) {
		this.myPartyCount = myPartyCount;
	}
	public int getMyQuestionCount() {
		return myQuestionCount;
	}
	public void setMyQuestionCount(int myQuestionCount) {
		this.myQuestionCount = myQuestionCount;
	}
	public int getMaxTopicid() {
		return maxTopicid;
	}
	public void setMaxTopicid(int maxTopicid) {
		this.maxTopicid = maxTopicid;
	}
	public int getMaxQuestionid() {
		return maxQuestionid;
	}
	public void setMaxQuestionid(int maxQuestionid) {
		this.maxQuestionid = maxQuestionid;
	}
	public int getMaxCardsid() {
		return maxCardsid;
	}
	public void setMaxCardsid(int maxCardsid) {
		this.maxCardsid = maxCardsid;
	}
	public int getMyCardsCount() {
		return myCardsCount;
	}
	public void setMyCardsCount(int myCardsCount) {
		this.myCardsCount = myCardsCount;
	}

}
