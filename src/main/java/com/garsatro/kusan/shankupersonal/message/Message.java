/*
 * Holds one message's title, content and date; the date is a long that stays 0 until set and is
 * formatted by MessageListAdapter.
 */
package com.garsatro.kusan.shankupersonal.message;

/**
 * 一条消息；date为毫秒时间戳
 */
public class Message {

	private String title;
	private String content;
	private long date;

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

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}
}
