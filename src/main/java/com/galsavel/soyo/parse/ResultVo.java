/*
 * Carries the reply of a server call, with its status code, message text and a data field kept as
 * raw JSON text. fastjson fills the fields through the JSON key names in the annotations.
 */
package com.galsavel.soyo.parse;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class ResultVo implements Serializable{

	private static final long serialVersionUID = 1L;

	/**
	 * Maps the JSON key statusCode to status; -1 remains when the key is absent.
	 */
	@JSONField(name="statusCode")
	private int status = -1;	//返回状态
	/**
	 * Kept as a string so each caller parses it into its own type, as AutoUpadte does for Version.
	 */
	@JSONField(name="data")
	private String dataStr;	//返回的json数据
	@JSONField(name="message")
	private String msg;	//返回提示信息
	
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getDataStr() {
		return dataStr;
	}
	public void setDataStr(String dataStr) {
		this.dataStr = dataStr;
	}
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	
	
	
}
