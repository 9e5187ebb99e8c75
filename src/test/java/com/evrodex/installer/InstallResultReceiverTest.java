/*
 * Calls InstallResultReceiver.onReceive directly with a hand-made intent, then reads back the
 * message it stores in its shared preferences. Each assertion checks which text the user gets for
 * one install status and installer message.
 */
package com.evrodex.installer;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallResultReceiverTest {

    /**
     * A null status leaves EXTRA_STATUS out of the intent altogether, which covers a result with
     * no status; the installer message is put in every case, null included.
     */
    private static String receive(Integer status, String installerMessage) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(InstallResultReceiver.ACTION)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, installerMessage);
        if (status != null) intent.putExtra(PackageInstaller.EXTRA_STATUS, status);
        new InstallResultReceiver().onReceive(context, intent);
        return context.getSharedPreferences(InstallResultReceiver.PREFS, Context.MODE_PRIVATE)
                .getString(InstallResultReceiver.KEY_MESSAGE, null);
    }

    @Test
    public void statusesBecomeMessages() {
        // Success ignores the message, and abort gives the cancel line even with text present. A
        // plain failure with an empty message, or with no status at all, falls back to the short
        // failure line.
        assertEquals("Installed successfully.", receive(PackageInstaller.STATUS_SUCCESS, null));
        assertEquals("Installation cancelled.", receive(PackageInstaller.STATUS_FAILURE_ABORTED, "x"));
        assertEquals("Installation failed.", receive(PackageInstaller.STATUS_FAILURE, ""));
        assertEquals("Installation failed.", receive(null, null));
    }

    @Test
    public void installerErrorsGetPlainReasons() {
        int failed = PackageInstaller.STATUS_FAILURE_INCOMPATIBLE;
        // Two messages with the same status give different texts, so the reason depends on the
        // installer message, which is matched here even with detail after the code.
        assertEquals("Installation failed: the new file is not signed with the same key as the app already "
                + "installed on this phone, so Android refused the update.",
                receive(failed, "INSTALL_FAILED_UPDATE_INCOMPATIBLE: Package x signatures do not match"));
        assertEquals("Installation failed: a newer version of this app is already installed on this phone.",
                receive(failed, "INSTALL_FAILED_VERSION_DOWNGRADE"));
        assertEquals("Installation failed: there is not enough free storage on this phone.",
                receive(PackageInstaller.STATUS_FAILURE_STORAGE, "INSTALL_FAILED_INSUFFICIENT_STORAGE"));
        assertEquals("Installation failed: the file looks damaged or is not a valid app file.",
                receive(PackageInstaller.STATUS_FAILURE_INVALID, "INSTALL_PARSE_FAILED_NO_CERTIFICATES"));
        // A message with no known code is appended as it stands after the failure prefix.
        assertEquals("Installation failed: Session was abandoned",
                receive(PackageInstaller.STATUS_FAILURE, "Session was abandoned"));
    }
}
