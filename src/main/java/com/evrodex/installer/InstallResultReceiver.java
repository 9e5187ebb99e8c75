/*
 * Handles the install session's status broadcast. A pending-user-action status launches the system
 * confirmation screen and returns without recording anything. Any other status becomes a message
 * that is saved under KEY_MESSAGE in the PREFS preferences and shown as a toast. Failure text from
 * the installer passes through humanReason, which replaces a few known error codes with plain
 * reasons.
 */
package com.evrodex.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

/**
 * Receives the result of an install session and saves a readable message so
 * the main screen can show it. The status codes Android uses are also turned
 * into plain-English reasons at the bottom.
 */
public class InstallResultReceiver extends BroadcastReceiver {

    public static final String ACTION = "com.evrodex.installer.INSTALL_RESULT";
    public static final String PREFS = "install_status";
    public static final String KEY_MESSAGE = "message";

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {
        // -99 is used when the status extra is absent, so such a broadcast lands in the generic
        // failure branch.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -99);
        String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Android needs the user to confirm the install.
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                // The receiver's context is not an activity, so starting one from it requires the
                // new-task flag.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(confirm);
            }
            return;
        }

        String message;
        if (status == PackageInstaller.STATUS_SUCCESS) {
            message = "Installed successfully.";
        } else if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
            message = "Installation cancelled.";
        } else {
            // A missing or empty installer message gives just "Installation failed."; otherwise
            // the reason follows a colon.
            String reason = (msg == null || msg.isEmpty()) ? "." : ": " + humanReason(msg);
            message = "Installation failed" + reason;
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_MESSAGE, message).apply();
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /** Turn Android's short install error into something a person can act on. */
    private static String humanReason(String raw) {
        // Signature mismatch — the classic "different certificate" case.
        if (raw.contains("INSTALL_FAILED_UPDATE_INCOMPATIBLE")
                || raw.contains("signatures do not match")) {
            return "the new file is not signed with the same key as the app "
                 + "already installed on this phone, so Android refused the update.";
        }
        if (raw.contains("INSTALL_FAILED_VERSION_DOWNGRADE")) {
            return "a newer version of this app is already installed on this phone.";
        }
        if (raw.contains("INSTALL_FAILED_INSUFFICIENT_STORAGE")) {
            return "there is not enough free storage on this phone.";
        }
        if (raw.contains("INSTALL_PARSE_FAILED") || raw.contains("INSTALL_FAILED_INVALID_APK")) {
            return "the file looks damaged or is not a valid app file.";
        }
        // Checks run in order and the first substring match wins; text matching none of them is
        // returned unchanged, so the user still sees the installer's own wording.
        return raw;
    }
}
