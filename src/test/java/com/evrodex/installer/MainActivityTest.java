/*
 * Drives MainActivity under Robolectric as a user and the system would: launching it, opening apk
 * and bundle files by VIEW intent or the picker, reading the part rows and summary, ticking parts
 * and installing through PackageInstaller. Bundles are zips built per test in a temporary folder.
 * Entries ending in base.apk carry the prebuilt apk, and every other entry holds only the bytes of
 * its own name. Loads and installs finish on a worker thread, so each step that starts one is
 * followed by waitForWork. RecordingSession replaces the session shadow and keeps the written part
 * names and the committed IntentSender, which later tests use to send the installer's results
 * back.
 */
package com.evrodex.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.LocaleList;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingSession.class)
public class MainActivityTest {

    /** Records what the app writes into and commits with a session; Robolectric's shadow keeps neither. */
    @Implements(PackageInstaller.Session.class)
    public static class RecordingSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Static, so it outlives a single session; install() clears it before each install, and
         * the no-permission test expects it to be empty.
         */
        static final List<String> written = new ArrayList<>();
        /**
         * The last IntentSender handed to commit; tests send status intents through it to play the
         * installer's reply.
         */
        static IntentSender committed;

        @Implementation
        protected OutputStream openWrite(String name, long offset, long length) throws IOException {
            // Records the name before delegating, so the real shadow still returns a stream the
            // app can write into.
            written.add(name);
            return super.openWrite(name, offset, length);
        }

        @Implementation
        protected void commit(IntentSender statusReceiver) {
            committed = statusReceiver;
            super.commit(statusReceiver);
        }
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Relative to the working directory and read by bundle and singleApkIsOneMainPart, so it must
     * exist before any test that loads a real apk.
     */
    private static final File BASE_APK = new File("target/test-apk/base.apk");

    /** A zip of the given entries: "base.apk" holds the aapt-made apk, any other its own name. */
    private File bundle(String name, String... entries) throws IOException {
        File zip = new File(tmp.getRoot(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                // endsWith lets a base.apk inside a folder, such as a/base.apk, also get the real
                // apk. Other entries hold just their name in the platform charset, so each one's
                // size is the name's length in bytes.
                out.write(entry.endsWith("base.apk") ? Files.readAllBytes(BASE_APK.toPath()) : entry.getBytes());
            }
        }
        return zip;
    }

    private static Intent view(File file) {
        // An absolute file gives a file URI with the full path; the tests still expect only the
        // file's name, not its path, in tv_file.
        return new Intent(Intent.ACTION_VIEW, Uri.fromFile(file.getAbsoluteFile()));
    }

    private static ActivityController<MainActivity> start(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume, so a load the intent starts
        // can be waited for at once.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        waitForWork(controller.get());
        return controller;
    }

    /** Waits for the worker thread, then runs what it posted to the UI thread. */
    private static void waitForWork(MainActivity activity) throws Exception {
        // busy is private to the activity, so it is read through reflection; the loop never ends
        // if it stays true.
        java.lang.reflect.Field busy = MainActivity.class.getDeclaredField("busy");
        busy.setAccessible(true);
        // Sleeping before each check gives the worker time to run, and idling the main looper each
        // round lets whatever it posted execute. The last idle, after busy turns false, runs the
        // final UI update.
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (busy.getBoolean(activity));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View row(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.list_parts);
        // With no view to reuse, the adapter builds a fresh row on each call, so the row reflects
        // the adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }

    private static String rows(Activity activity) {
        StringBuilder sb = new StringBuilder();
        ListView list = activity.findViewById(R.id.list_parts);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(activity, i);
            // One line per row, [x] or [ ] and then the name, in the adapter's order.
            sb.append(((CheckBox) row.findViewById(R.id.cb_part)).isChecked() ? "[x] " : "[ ] ")
              .append(((TextView) row.findViewById(R.id.tv_part_name)).getText()).append('\n');
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ the jobs

    @Test
    public void launcherStartsTheEmptyMainScreen() throws Exception {
        // The intent is restricted to this app's package, so the resolve checks this app's
        // launcher entry and no other app's.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);

        MainActivity activity = start(launch).get();
        assertEquals("Example Setup Helper", activity.getTitle().toString());
        for (int id : new int[] {R.id.btn_pick, R.id.tv_file, R.id.tv_summary, R.id.tv_status}) {
            assertNotNull(activity.findViewById(id));
        }
        // With nothing loaded the list is empty and Install is disabled.
        assertEquals(0, ((ListView) activity.findViewById(R.id.list_parts)).getAdapter().getCount());
        assertFalse(activity.findViewById(R.id.btn_install).isEnabled());
    }

    @Test
    public void pickButtonOpensThePickerAndLoadsItsResult() throws Exception {
        MainActivity activity = start(new Intent()).get();
        activity.findViewById(R.id.btn_pick).performClick();
        // Pops the request the click started, so the later receiveResult calls can answer it.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));

        Intent chosen = view(bundle("demo.apks", "base.apk"));
        // A cancelled result must be ignored even when it carries a file; only the OK result loads
        // it, and that load needs waitForWork.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, chosen);
        assertEquals("", text(activity, R.id.tv_file));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, chosen);
        waitForWork(activity);
        assertEquals("demo.apks", text(activity, R.id.tv_file));
    }

    @Test
    public void openWithSendsApkAndBundleFilesToTheApp() throws Exception {
        // Each extension and MIME type pair, on a content URI, must resolve first to MainActivity
        // through the app's intent filters.
        for (String[] file : new String[][] {
                {"app.apk", "application/vnd.android.package-archive"},
                {"app.apks", "application/octet-stream"}, {"app.xapk", "application/zip"}}) {
            Intent open = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.parse("content://files/" + file[0]), file[1]);
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(open, 0);
            assertEquals(file[0], MainActivity.class.getName(), found.get(0).activityInfo.name);
        }
        // Spaces and parentheses in the name are shown as they stand.
        MainActivity activity = start(view(bundle("My App (v2).apks", "base.apk"))).get();
        assertEquals("My App (v2).apks", text(activity, R.id.tv_file));
    }

    @Test
    public void singleApkIsOneMainPart() throws Exception {
        File apk = tmp.newFile("demo.apk");
        Files.copy(BASE_APK.toPath(), apk.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        MainActivity activity = start(view(apk)).get();
        assertEquals("[x] demo.apk\n", rows(activity));
        // The detail line is the base label, a bullet, then the size from apk.length(); the B unit
        // shows that size is below 1024.
        assertEquals("Main app (base)  •  547 B".replace("547", String.valueOf(apk.length())),
                ((TextView) row(activity, 0).findViewById(R.id.tv_part_detail)).getText().toString());
        assertEquals("Ready. Tap Install below.", text(activity, R.id.tv_status));
        assertTrue(activity.findViewById(R.id.btn_install).isEnabled());
    }

    @Test
    public void bundleShowsItsPartsWithThoseThatFitTicked() throws Exception {
        // The phone supports only armeabi-v7a, so arm64_v8a is offered but not ticked.
        ShadowBuild.setSupportedAbis(new String[] {"armeabi-v7a"});
        MainActivity activity = start(view(bundle("demo.apks", "split_config.xxhdpi.apk",
                "split_config.arm64_v8a.apk", "split_config.de.apk", "base.apk", "split_config.en.apk",
                "split_config.mdpi.apk", "split_config.armeabi_v7a.apk", "main.1.obb", "info.json"))).get();
        // Ticked parts come first and unticked ones after, each group sorted by name with base.apk
        // leading. With Robolectric's default en-US locale and mdpi screen, en and mdpi are
        // ticked. The obb and json entries are not parts, which leaves 7 rows.
        assertEquals("[x] base.apk\n[x] split_config.armeabi_v7a.apk\n[x] split_config.en.apk\n"
                + "[x] split_config.mdpi.apk\n[ ] split_config.arm64_v8a.apk\n[ ] split_config.de.apk\n"
                + "[ ] split_config.xxhdpi.apk\n", rows(activity));
        String summary = text(activity, R.id.tv_summary);
        // The package name and version are those of the real base apk.
        assertTrue(summary, summary.startsWith("com.example.demo  •  version 2.5\n4 of 7 parts selected  •  "));
        // The obb entry is not listed as a part but is counted in a note.
        assertTrue(summary, summary.contains("\nNote: this bundle also has 1 OBB data file(s)."));
        assertEquals("Parts that match your phone are already ticked. Tap Install when ready.",
                text(activity, R.id.tv_status));
    }

    @Test
    public void tappingRowsTicksPartsButNotTheBase() throws Exception {
        // fr does not match the locale, so it starts unticked.
        MainActivity activity = start(view(bundle("demo.apks", "base.apk", "split_config.fr.apk"))).get();
        assertTrue(text(activity, R.id.tv_summary).contains("1 of 2 parts selected"));
        row(activity, 1).performClick();
        assertTrue(text(activity, R.id.tv_summary).contains("2 of 2 parts selected"));
        ((CheckBox) row(activity, 1).findViewById(R.id.cb_part)).setChecked(false);
        // Unticking the checkbox directly, without a row click, also updates the count.
        assertTrue(text(activity, R.id.tv_summary).contains("1 of 2 parts selected"));

        View base = row(activity, 0);
        // The base checkbox is disabled, and a click on its row leaves it ticked, so the base
        // cannot be unticked this way.
        assertFalse(base.findViewById(R.id.cb_part).isEnabled());
        base.performClick();
        assertEquals("[x] base.apk\n[ ] split_config.fr.apk\n", rows(activity));
    }

    @Test
    public void installWithoutPermissionExplainsAndOpensTheSetting() throws Exception {
        // The permission to install unknown apps is not granted here, so Install shows a dialog
        // and no part is written.
        MainActivity activity = start(view(bundle("demo.apks", "base.apk"))).get();
        activity.findViewById(R.id.btn_install).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Install unknown apps"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The settings screen is opened for this app's own package.
        assertEquals("package:com.evrodex.installer", settings.getDataString());
        assertTrue(RecordingSession.written.isEmpty());
    }

    /** Loads a bundle, unticks nothing, and installs it with the permission given. */
    private MainActivity install() throws Exception {
        RecordingSession.written.clear();
        // Grants the install permission, so the click goes straight to a session.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        // fr is unticked by locale, so only base and en are expected to be written.
        MainActivity activity = start(view(bundle("demo.apks", "base.apk", "split_config.en.apk",
                "split_config.fr.apk"))).get();
        activity.findViewById(R.id.btn_install).performClick();
        waitForWork(activity);
        return activity;
    }

    @Test
    public void installWritesTickedPartsIntoOneCommittedSession() throws Exception {
        MainActivity activity = install();
        // Base comes first, then the ticked split. The session's package name is the base apk's,
        // and Install is enabled again afterwards.
        assertEquals(List.of("base.apk", "split_config.en.apk"), RecordingSession.written);
        List<PackageInstaller.SessionInfo> sessions =
                activity.getPackageManager().getPackageInstaller().getAllSessions();
        assertEquals(1, sessions.size());
        assertEquals("com.example.demo", sessions.get(0).getAppPackageName());
        // commit was called, and its IntentSender is kept for replies.
        assertNotNull(RecordingSession.committed);
        assertEquals("Android is asking you to confirm the installation…", text(activity, R.id.tv_status));
        assertTrue(activity.findViewById(R.id.btn_install).isEnabled());
    }

    @Test
    public void installResultIsShownOnceOnReturnAndConfirmationIsStarted() throws Exception {
        MainActivity activity = install();
        Context app = RuntimeEnvironment.getApplication();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Plays the installer: a pending-user-action reply carrying a confirm intent, which the
        // app must start.
        RecordingSession.committed.sendIntent(app, 0, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm), null, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        // The confirm intent carries FLAG_ACTIVITY_NEW_TASK, as Android requires when the starting
        // context is not an activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A success reply shows a toast at once and keeps the message stored for the next screen.
        RecordingSession.committed.sendIntent(app, 0, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Installed successfully.", ShadowToast.getTextOfLatestToast());
        // A fresh activity shows the stored message in its status and then clears it, so the
        // result is shown only once.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("Installed successfully.", text(controller.get(), R.id.tv_status));
        assertNull(app.getSharedPreferences(InstallResultReceiver.PREFS, Context.MODE_PRIVATE)
                .getString(InstallResultReceiver.KEY_MESSAGE, null));
    }

    // ------------------------------------------------------------------ the rules of a load

    @Test
    @Config(qualifiers = "xxhdpi")
    public void preTicksOneAbiOneDensityAndTheSystemLanguages() throws Exception {
        // x86_64 comes first but has no split, so arm64_v8a, the next supported ABI with one, is
        // the only ABI ticked; x86 is not supported at all.
        ShadowBuild.setSupportedAbis(new String[] {"x86_64", "arm64-v8a", "armeabi-v7a"});
        // French and US English are both system languages, so en and fr_ca are ticked by language
        // while de is not.
        LocaleList.setDefault(new LocaleList(Locale.FRENCH, Locale.US));
        MainActivity activity = start(view(bundle("demo.apks", "base.apk",
                "split_config.armeabi_v7a.apk", "split_config.arm64_v8a.apk", "split_config.x86.apk",
                "split_config.xhdpi.apk", "split_config.xxxhdpi.apk", "split_config.mdpi.apk",
                "split_config.en.apk", "split_config.fr_ca.apk", "split_config.de.apk"))).get();
        // The xxhdpi screen is 480 dpi. Against mdpi 160, xhdpi 320 and xxxhdpi 640, none matches,
        // and xxxhdpi, the one at or above 480, is ticked.
        assertEquals("[x] base.apk\n[x] split_config.arm64_v8a.apk\n[x] split_config.en.apk\n"
                + "[x] split_config.fr_ca.apk\n[x] split_config.xxxhdpi.apk\n"
                + "[ ] split_config.armeabi_v7a.apk\n[ ] split_config.de.apk\n[ ] split_config.mdpi.apk\n"
                + "[ ] split_config.x86.apk\n[ ] split_config.xhdpi.apk\n", rows(activity));

        // No density at or above the screen: the highest one below it.
        activity = start(view(bundle("low.apks", "base.apk", "split_config.mdpi.apk",
                "split_config.xhdpi.apk"))).get();
        // Both mdpi 160 and xhdpi 320 are below 480, so the higher one, xhdpi, is ticked.
        assertEquals("[x] base.apk\n[x] split_config.xhdpi.apk\n[ ] split_config.mdpi.apk\n", rows(activity));
    }

    @Test
    public void largestFeatureBecomesTheBaseWhenThereIsNone() throws Exception {
        // No entry is named as a base, so two are features. Entry bytes are their names, which
        // makes the_larger_feature.apk (22 bytes) larger than small.apk (9 bytes).
        MainActivity activity = start(view(bundle("demo.zip", "small.apk", "the_larger_feature.apk",
                "split_config.en.apk"))).get();
        assertEquals("the_larger_feature.apk", ((TextView) row(activity, 0).findViewById(R.id.tv_part_name)).getText());
        assertFalse(row(activity, 0).findViewById(R.id.cb_part).isEnabled());
        // All three parts are ticked, and the summary opens with the count, without the package
        // line a real base apk gives.
        assertTrue(text(activity, R.id.tv_summary).startsWith("3 of 3 parts selected"));
    }

    @Test
    public void bundlesWithoutAppsOrMainPartEndInAMessage() throws Exception {
        // Only an obb and a json means no apk at all, so the error shows in both the status and a
        // toast, and Install stays disabled.
        MainActivity activity = start(view(bundle("data.xapk", "main.1.obb", "manifest.json"))).get();
        String noApk = "Something went wrong: This bundle does not contain any app (.apk) files.";
        assertEquals(noApk, text(activity, R.id.tv_status));
        assertEquals(noApk, ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.btn_install).isEnabled());

        // A lone config split is neither a base nor a feature, so no main part can be chosen.
        activity = start(view(bundle("splits.apks", "split_config.en.apk"))).get();
        assertEquals("Something went wrong: Could not find the main app file inside this bundle.",
                text(activity, R.id.tv_status));
    }

    @Test
    public void duplicateNamesAndZipsUnderOtherNamesAreKept() throws Exception {
        // A .bin name is still read as a zip. Three entries with the same file name in different
        // folders are all kept, the second and third with 1- and 2- prefixes.
        MainActivity activity = start(view(bundle("demo.bin", "a/base.apk", "b/base.apk", "c/base.apk"))).get();
        assertEquals("[x] base.apk\n[x] 1-base.apk\n[x] 2-base.apk\n", rows(activity));
    }
}
