/*
 * Remote call carrying one string message that stands in for serialized parameters.
 */
package com.veldano.streaming.event;

/**
 * A container simplifying SharedObject's instructions.
 */
public class R5SharedObjectCallContainer extends R5RemoteCallContainer {

    private String message;

    public R5SharedObjectCallContainer(String name, String message) {
        super(name, null);
        this.message = message;
    }

    @Override
    public boolean hasParameters() {
        // An empty message counts as absent too, unlike the parent's null-map check.
        return message != null && !message.isEmpty();
    }

    @Override
    public String serializeParameters() {
        return message;
    }
}
