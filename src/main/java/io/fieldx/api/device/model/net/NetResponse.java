/*
 * Generic response holder for an action, an integer status code, a message and a typed payload.
 * The code reads 0 until it is set.
 */
package io.fieldx.api.device.model.net;

import io.fieldx.api.device.model.DeviceActionEnum;

public class NetResponse<T> {

    private DeviceActionEnum action;
    private int code;
    private String message;
    private T resp;

    /**
     * FieldXProvider writes this value on a successful settings query and writes 500 when a
     * request is rejected.
     */
    public static final int SUCCESS = 200;

    public DeviceActionEnum getAction() {
        return this.action;
    }

    public int getCode() {
        return this.code;
    }

    public String getMessage() {
        return this.message;
    }

    public T getResp() {
        return this.resp;
    }

    public void setAction(DeviceActionEnum action) {
        this.action = action;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setResp(T resp) {
        this.resp = resp;
    }
}
