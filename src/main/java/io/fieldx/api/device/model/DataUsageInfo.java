/*
 * Private fields for one typed usage record: its type, start, end and consumed amount.
 */
package io.fieldx.api.device.model;

public class DataUsageInfo {
    private int type;
    private long start, end;
    private long consumed;
}
