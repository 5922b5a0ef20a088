/*
 * Holds one membership card usage record that fastjson reads from JSON, using the key each
 * @JSONField names, and that Java can serialize. The constants repeat those keys, one for each of
 * the 11 fields.
 */
package com.galsavel.soyo.domain;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * 功    能：会员卡使用记录
 */
public class CardRecords implements Serializable {

	/**
	 * Fixed at 1L; changing it stops instances serialized under that value from deserializing.
	 */
	private static final long serialVersionUID = 1L;
	
	@JSONField(name = "image")
	private String image;
	@JSONField(name = "id")
	private int id;
	@JSONField(name = "mid")
	private int mid;
	@JSONField(name = "clientid")
	private String clientid;
	@JSONField(name = "platform")
	private int platform;
	@JSONField(name = "cardno")
	private String cardno;
	@JSONField(name = "actype")
	private int actype;
	@JSONField(name = "content")
	private String content;
	/**
	 * itime and otime are kept as long values, just as the JSON gives them.
	 */
	@JSONField(name = "itime")
	private long itime;
	@JSONField(name = "otime")
	private long otime;
	//1:正常  2:超时
	@JSONField(name = "state")
	private int state;

	public static final String ID="id";
	public static final String MID="mid";
	/**
	 * The constant name reads CLIENDID, but its value is the key "clientid" of the clientid field.
	 */
	public static final String CLIENDID="clientid";
	public static final String PLATFORM="platform";
	public static final String CARDNO="cardno";
	public static final String ACTYPE="actype";
	public static final String CONTENT="content";
	public static final String ITIME="itime";
	public static final String OTIME="otime";
	public static final String STATE="state";
	public static final String IMAGE="image";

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
	public String getClientid() {
		return clientid;
	}
	public void setClientid(String clientid) {
		this.clientid = clientid;
	}
	public int getPlatform() {
		return platform;
	}
	public void setPlatform(int platform) {
		this.platform = platform;
	}
	public String getCardno() {
		return cardno;
	}
	public void setCardno(String cardno) {
		this.cardno = cardno;
	}
	public int getActype() {
		return actype;
	}
	public void setActype(int actype) {
		this.actype = actype;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public long getItime() {
		return itime;
	}
	public void setItime(long itime) {
		this.itime = itime;
	}
	public long getOtime() {
		return otime;
	}
	public void setOtime(long otime) {
		this.otime = otime;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}

}
