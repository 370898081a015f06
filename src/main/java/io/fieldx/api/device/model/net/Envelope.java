/*
 * Generic wrapper that pairs an IMEI string with a details payload of any type T. The no-argument
 * constructor and the setters let a serializer fill it one field at a time.
 */
package io.fieldx.api.device.model.net;

public class Envelope<T> {
    private boolean incremental = false;
    private String imei;
    private T details;

    public Envelope() {
    }

    public Envelope(String imei, T t) {
        this.imei = imei;
        details = t;
    }

    public T getDetails() {
        return details;
    }

    public String getImei() {
        return imei;
    }

    public void setDetails(T details) {
        this.details = details;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

}
