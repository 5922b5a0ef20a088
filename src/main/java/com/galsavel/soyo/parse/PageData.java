/*
 * Holds one page of results: the total record count and the current page's records as JSON array
 * text.
 */
package com.galsavel.soyo.parse;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * 分页数据：总数及当前页记录(json数组文本)
 */
public class PageData implements Serializable{

	private static final long serialVersionUID = 1L;

	@JSONField(name="totalCount")
	private int totalCount;	//记录总数
	/**
	 * result stays as raw text, so a second parse into the element type is needed to get the
	 * records.
	 */
	@JSONField(name="result")
	private String result;	//当前页的json数据
	
	public int getTotalCount() {
		return totalCount;
	}
	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}
	public String getResult() {
		return result;
	}
	public void setResult(String result) {
		this.result = result;
	}
}
