/*
 * Activity that either shows a one-button message dialog or opens the system credential screen,
 * closing itself once either is done.
 */
package io.fieldx.api.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shows the title and text of an "io.fieldx.lib.message" intent, or on "io.fieldx.lib.devicetoken"
 * asks for the device credential (which activates the password reset token).
 */
public class AppDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if ("io.fieldx.lib.devicetoken".equals(intent.getAction())) {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            Intent confirm = keyguardManager.createConfirmDeviceCredentialIntent(null, null);
            // The intent is null when no secure lock screen is set; the activity then closes at
            // once.
            if (confirm != null) {
                startActivityForResult(confirm, 1);
            } else {
                finish();
            }
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(intent.getStringExtra("title"))
                .setMessage(intent.getStringExtra(Intent.EXTRA_TEXT))
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> finish())
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Closes whatever the user did on the credential screen; the result code is not checked.
        finish();
    }
}
