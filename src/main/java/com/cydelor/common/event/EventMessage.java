package com.cydelor.common.event;

/**
 * A message posted on the event bus: a payload and the message that says what happened (the
 * store's template downloads send "1" finished, "2" failed, "5" in progress).
 */
public class EventMessage<T> {
    private final T data;
    private final String message;

    public EventMessage(T data, String message) {
        this.data = data;
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }
}
