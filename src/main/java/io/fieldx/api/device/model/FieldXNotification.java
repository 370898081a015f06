/*
 * Plain bean for a device action request: an id, an integer action code and a message, each with a
 * getter and setter.
 */
package io.fieldx.api.device.model;

/**
 * An action request for the device: a DeviceActionEnum code and its message.
 */
public class FieldXNotification {
    private String id;
    /**
     * Kept as a plain int; nothing in this class checks it against known codes.
     */
    private int action;
    private String message;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
