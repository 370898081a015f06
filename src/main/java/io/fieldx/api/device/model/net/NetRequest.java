/*
 * Mutable request holder for an agent id, a code, an IMEI number and an untyped request payload;
 * every field stays null until its setter runs.
 */
package io.fieldx.api.device.model.net;

public class NetRequest {

    private String agentId = null;
    private String code = null;
    /**
     * Declared as Object, so any payload fits, and readers of getRequest must cast the result
     * themselves.
     */
    private Object request = null;
    private String imeiNumber = null;

    public NetRequest() {
    }

    public String getAgentId() {
        return this.agentId;
    }

    public String getCode() {
        return this.code;
    }

    public String getImeiNumber() {
        return this.imeiNumber;
    }

    public Object getRequest() {
        return this.request;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setImeiNumber(String imeiNumber) {
        this.imeiNumber = imeiNumber;
    }

    public void setRequest(Object request) {
        this.request = request;
    }
}
