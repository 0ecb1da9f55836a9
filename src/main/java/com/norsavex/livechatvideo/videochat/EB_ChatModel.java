package com.norsavex.livechatvideo.videochat;

/**
 * One chat message. The fields are public, so they can also be read and written without the
 * getters. The unit of messageTime is not fixed here.
 */
public class EB_ChatModel {
    public String messageUserId,messageUserName, message;
    public long messageTime;
    public boolean aBoolean;

    public EB_ChatModel() {
    }

    public EB_ChatModel(String messageUserId, String messageUserName, String message, long messageTime, boolean aBoolean) {
        this.messageUserId = messageUserId;
        this.messageUserName = messageUserName;
        this.message = message;
        this.messageTime = messageTime;
        this.aBoolean = aBoolean;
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

    public boolean isABoolean() {
        return aBoolean;
    }
}
