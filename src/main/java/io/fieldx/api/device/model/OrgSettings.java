/*
 * Holds the organisation's domain, filled by parsing the enrolment token JSON.
 */
package io.fieldx.api.device.model;

/**
 * The organisation the device is enrolled in, parsed from the enrolment token.
 */
public class OrgSettings {
    public String domain;
}
