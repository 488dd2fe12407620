package com.veldano.streaming.event;

/**
 * Event describing state of R5Stream.
 */
public enum R5StreamEvent {

    /**
     * Codes are unique and start at 1, so getEventFromCode maps each code back to exactly one
     * member.
     */
    PUBLISH_START(1),
    PUBLISH_UNPUBLISH(2),
    SUBSCRIBE_START(3),
    SUBSCRIBE_UNPUBLISH(4),
    FAIL(5),
    CONFIGURE_SUCCESS(6),
    CONFIGURE_FAILURE(7);

    private int code;

    /**
     * Creates an event based on int value.
     * @param eventCode Event code value.
     */
    R5StreamEvent(int eventCode) {
        this.code = eventCode;
    }

    /**
     * Getter for value defined by enum member.
     * @return Value of member as defined in constructor.
     */
    public int getEventCode() {
        return code;
    }

    /**
     * Looks up the event matching the given code.
     * @param eventCode Event code value.
     * @return The matching event, or null if no member has that code.
     */
    public static R5StreamEvent getEventFromCode(int eventCode) {
        // Linear scan over seven members; an unknown code such as 0 or 8 falls through to null, so
        // callers must check before switching on the result.
        for(R5StreamEvent eventType: R5StreamEvent.values()) {
            if(eventType.code == eventCode) {
                return eventType;
            }
        }
        return null;
    }
}
