package io.fieldx.api.mdm;

/**
 * Knox enterprise tokens, read from the app_EnterpriseTokens config (JSON).
 */
public class MDMToken {
    // Knox licence key
    public String skl;
}
