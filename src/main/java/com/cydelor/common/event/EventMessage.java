package com.cydelor.common.event;

/** A message posted on the event bus: a payload and the kind of event it is. */
public class EventMessage<T> {
    private final T message;
    private final String type;

    public EventMessage(T message, String type) {
        this.message = message;
        this.type = type;
    }

    public T getMessage() {
        return message;
    }

    public String getType() {
        return type;
    }
}
