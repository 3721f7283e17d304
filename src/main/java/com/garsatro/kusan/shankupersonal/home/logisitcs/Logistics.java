/*
 * Holds one tracking step's time and content strings, each null until set.
 */
package com.garsatro.kusan.shankupersonal.home.logisitcs;

/**
 * 物流跟踪的一步：时间和内容
 */
public class Logistics {

	private String time;
	private String content;

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
