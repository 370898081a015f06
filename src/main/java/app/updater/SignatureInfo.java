package app.updater;

/**
 * One signing certificate of a package or APK, as PermissionUtils.getSignatureInfos reads it.
 */
public class SignatureInfo {
    /** SHA-256 hex of the certificate. */
    public String signature;

    public SignatureInfo(String signature) {
        this.signature = signature;
    }
}
