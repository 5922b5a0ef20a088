/*
 * Holds one comment on a topic as fastjson maps it: id, the commenter's account, their source, the
 * text and the creation time. Each field is bound to its same-named key; the accessors check
 * nothing, so a null source passes through as-is.
 */
package com.galsavel.soyo.domain;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * 功    能：话题评论
 */
public class TopicComment implements Serializable{

	private static final long serialVersionUID = 1L;
	@JSONField(name = "id")
	private int id;
	@JSONField(name = "account")
	private String account;
	//评论者来源, 空为本站
	@JSONField(name = "source")
	private String source;
	@JSONField(name = "content")
	private String content;
	@JSONField(name = "createtime")
	private long createtime;
	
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
	/**
	 * Returns null or an empty string exactly as stored; no default is substituted.
	 */
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public long getCreatetime() {
		return createtime;
	}
	public void setCreatetime(long createtime) {
		this.createtime = createtime;
	}
}
