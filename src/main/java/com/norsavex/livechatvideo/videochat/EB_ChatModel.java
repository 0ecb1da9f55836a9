/*
 * One chat entry: sender id and name, text, time, and a flag that marks the entry as a banner ad
 * slot rather than a message. Public fields and getters expose the same values, and the
 * no-argument constructor leaves the strings null and the time 0.
 */
package com.norsavex.livechatvideo.videochat;

public class EB_ChatModel {
    public String messageUserId,messageUserName, message;
    public long messageTime;
    public boolean bannerAd;

    public EB_ChatModel() {
    }

    public EB_ChatModel(String messageUserId, String messageUserName, String message, long messageTime, boolean bannerAd) {
        this.messageUserId = messageUserId;
        this.messageUserName = messageUserName;
        this.message = message;
        this.messageTime = messageTime;
        this.bannerAd = bannerAd;
    }

    public String getMessageUserId() {
        return messageUserId;
    }

    public String getMessageUserName() {
        return messageUserName;
    }

    public String getMessage() {
        return message;
    }

    public long getMessageTime() {
        return messageTime;
    }

    public boolean isBannerAd() {
        return bannerAd;
    }
}
