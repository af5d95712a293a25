/*
 * Holds one message with id, title, body, topic, read flag and creation time, and is comparable so
 * that sorting puts newer messages first.
 */
package com.rensatix.android.model;

public class Message implements Comparable<Message> {
	private String messageId;
	private String title;
	private String body;
	private String topic;
	private boolean hasRead;
	private long created;

	public Message() {

	}

	public long getCreated() {
		return created;
	}

	public String getBody() {
		return body;
	}
	
	public String getMessageId() {
		return messageId;
	}

	public String getTitle() {
		return title;
	}

	public String getTopic() {
		return topic;
	}
	
	/**
	 * Two messages are equal only when all six fields match, including the read flag, so marking
	 * one as read makes it differ from an unread copy.
	 */
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		}

		if(obj == null || getClass() != obj.getClass()) {
			return false;
		}

		Message other = (Message) obj;

		if(!this.messageId.equals(other.messageId) ||
		   !this.title.equals(other.title) ||
		   !this.body.equals(other.body) ||
		   !this.topic.equals(other.topic) ||
		   this.hasRead != other.hasRead ||
		   this.created != other.created) {
			return false;
		}

		return true;
	}

	public boolean isHasRead() {
		return hasRead;
	}

	public String toString() {
		return "{ body: \"" + this.getBody() + "\", title: \"" + this.getTitle() + "\", topic: \"" + this.getTopic() + "\", message_id: " + this.getMessageId() + ", created: " + this.getCreated() + ", hasRead: " + this.isHasRead() + " }";
	}

    public Message(String id, String title, String body, String topic, boolean hasRead, long created) {
        this.messageId = id;
        this.title = title;
        this.body = body;
        this.topic = topic;
        this.hasRead = hasRead;
        this.created = created;
    }

	public void setHasRead(boolean hasRead) {
		this.hasRead = hasRead;
	}

	@Override
	public int compareTo(Message another) {
		return Long.valueOf(another.getCreated()).compareTo(this.created);
	}
}
