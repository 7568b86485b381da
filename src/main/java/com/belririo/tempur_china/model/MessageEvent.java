package com.belririo.tempur_china.model;

/**
 * What goes over EventBus: the event type says what happened, the code how it went (0 for
 * success on server replies), and the message carries the payload.
 */
public class MessageEvent {
    private int eventType;
    private int code;
    private Object message;

    public MessageEvent(int eventType, int code, Object message) {
        this.eventType = eventType;
        this.code = code;
        this.message = message;
    }

    public int getEventType() {
        return eventType;
    }

    public int getCode() {
        return code;
    }

    public Object getMessage() {
        return message;
    }
}
