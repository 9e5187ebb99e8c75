/*
 * Copies a file the user picks (or opens with this app) into the cache on a worker thread, unzips
 * any .apk entries from a bundle into a parts folder, and describes each one as an ApkPart. It
 * then pre-ticks the parts that suit the device and sorts them. The result goes back to the UI
 * thread in a LoadedBundle, where it replaces the shared parts list that the adapter and the
 * summary read. Installing writes every ticked part into one PackageInstaller session on a second
 * worker thread and commits it with a broadcast PendingIntent. The busy flag keeps a second load
 * or install from starting while one is running.
 */
package com.evrodex.installer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Lets the user pick a single app (.apk) or a split bundle (.apkm / .apks / .xapk / .zip),
 * shows the parts inside with the ones matching this phone pre-ticked, and installs the
 * selected parts through the system package installer.
 */
public class MainActivity extends Activity {

    /**
     * Request code passed by pickFile and checked in onActivityResult, so that results from other
     * requests are ignored.
     */
    private static final int REQUEST_PICK = 1001;

    /**
     * Backing list for PartsAdapter and updateSummary; it is replaced only in showLoaded, which
     * runs on the UI thread.
     */
    private final List<ApkPart> parts = new ArrayList<>();
    private PartsAdapter adapter;

    private TextView tvFile;
    private TextView tvSummary;
    private TextView tvStatus;
    private Button btnInstall;

    /**
     * Null when the archive info of the base part could not be read; the summary then omits the
     * package line and the session is created without a package name.
     */
    private String appPackageName;
    private String appVersionName;
    private String loadedFileName;
    private int obbCount;
    /**
     * Set while a load or install worker thread runs and cleared in its finally block, so both
     * entry points return early meanwhile.
     */
    private boolean busy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tvFile = findViewById(R.id.tv_file);
        tvSummary = findViewById(R.id.tv_summary);
        tvStatus = findViewById(R.id.tv_status);
        btnInstall = findViewById(R.id.btn_install);
        ListView listParts = findViewById(R.id.list_parts);

        adapter = new PartsAdapter();
        listParts.setAdapter(adapter);

        findViewById(R.id.btn_pick).setOnClickListener(v -> pickFile());
        btnInstall.setOnClickListener(v -> onInstallClicked());

        // If someone opens the file from a file manager's "Open with", take it from there.
        Intent intent = getIntent();
        // Only a VIEW intent with a data URI triggers an automatic load; a plain launch just waits
        // for the pick button.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            loadFromUri(intent.getData());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Show whatever happened with the last installation (success or a message).
        SharedPreferences prefs = getSharedPreferences(InstallResultReceiver.PREFS, MODE_PRIVATE);
        // Whatever was last stored under KEY_MESSAGE is shown once and then removed, so the same
        // result is not shown again on the next resume.
        String last = prefs.getString(InstallResultReceiver.KEY_MESSAGE, null);
        if (last != null) {
            tvStatus.setText(last);
            prefs.edit().remove(InstallResultReceiver.KEY_MESSAGE).apply();
        }
    }

    // ------------------------------------------------------------------ picking the file

    private void pickFile() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // If no activity handles the document picker, startActivityForResult throws, and a toast
        // is shown instead of crashing.
        try {
            startActivityForResult(intent, REQUEST_PICK);
        } catch (Exception e) {
            Toast.makeText(this, "No file manager app was found on this phone.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a result without a URI is ignored, so the current list stays as it
        // was.
        if (requestCode == REQUEST_PICK && resultCode == RESULT_OK && data != null && data.getData() != null) {
            loadFromUri(data.getData());
        }
    }

    /**
     * Tries three sources in order: the provider's DISPLAY_NAME column, then the last segment of
     * the URI path, then the fixed name "app-file".
     */
    private String displayNameOf(Uri uri) {
        String name = null;
        // Only content URIs are queried; for a file URI the path fallback below supplies the name.
        if ("content".equals(uri.getScheme())) {
            try (Cursor c = getContentResolver().query(uri, null, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (idx >= 0) name = c.getString(idx);
                }
            } catch (Exception ignored) { /* fall through */ }
        }
        // An empty DISPLAY_NAME counts as missing, just like a failed query.
        if (name == null || name.isEmpty()) {
            String path = uri.getPath();
            if (path != null) {
                name = new File(path).getName();
            }
        }
        return (name == null || name.isEmpty()) ? "app-file" : name;
    }

    // ------------------------------------------------------------------ loading & analysing

    private void loadFromUri(Uri uri) {
        // A second pick while one is still loading is dropped rather than queued.
        if (busy) return;
        busy = true;
        setStatus("Reading file…");
        btnInstall.setEnabled(false);

        new Thread(() -> {
            try {
                String displayName = displayNameOf(uri);
                // A fresh folder per load, named by the current time, keeps the files of different
                // loads apart, so a new load never overwrites parts that an earlier list still
                // points to.
                File workDir = new File(getCacheDir(), "work-" + System.currentTimeMillis());
                if (!workDir.mkdirs()) {
                    throw new IOException("Could not create a work folder.");
                }
                // Copy the picked file into our cache so it can be read as a plain file.
                File staged = new File(workDir, sanitize(displayName));
                // The name is sanitized before use, so a display name with slashes or spaces
                // cannot reach outside workDir; for example "My App (v2).apkm" becomes
                // "My_App__v2_.apkm" and keeps its extension for analyse.
                try (InputStream in = getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(staged)) {
                    if (in == null) throw new IOException("Could not open the chosen file.");
                    copy(in, out);
                }

                // analyse runs on this worker thread because it may unzip large archives; any
                // IOException it throws ends up in the catch below.
                LoadedBundle loaded = analyse(workDir, staged);
                // This load replaces the shown list, so the folders of earlier loads are deleted.
                File[] oldDirs = getCacheDir().listFiles((dir, n) -> n.startsWith("work-"));
                if (oldDirs != null) for (File d : oldDirs) if (!d.equals(workDir)) deleteTree(d);

                // The UI fields and the shared parts list are only touched on the UI thread
                // through this hand-off.
                runOnUiThread(() -> showLoaded(displayName, loaded));
            } catch (Exception e) {
                runOnUiThread(() -> {
                    String msg = friendlyError(e);
                    setStatus(msg);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    // The list from an earlier load is still shown, so it stays installable.
                    btnInstall.setEnabled(!parts.isEmpty());
                });
            } finally {
                // Cleared in finally, so a failed load does not block later picks.
                busy = false;
            }
        }).start();
    }

    /**
     * Every character outside letters, digits, dot, underscore and hyphen becomes an underscore;
     * the dot is kept so extension checks still work.
     */
    private static String sanitize(String name) {
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // A 128 KiB buffer (1 << 17 = 131072 bytes); copying stops when read returns 0 or -1.
        byte[] buffer = new byte[1 << 17];
        int len;
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
        out.flush();
    }

    /** Extracts a bundle (if it is one) and works out what is inside. */
    private LoadedBundle analyse(File workDir, File chosen) throws IOException {
        // The staged name has already been sanitized, so the extension checks see the same suffix
        // the user's file had, lowercased.
        String name = chosen.getName().toLowerCase(Locale.US);
        boolean zipLike = name.endsWith(".apkm")
                || name.endsWith(".apks")
                || name.endsWith(".xapk")
                || name.endsWith(".zip")
                || name.endsWith(".apks.zip");

        // Files with other, non-.apk names are treated as bundles if they contain .apk entries.
        boolean treatAsZip = zipLike || (!name.endsWith(".apk") && zipContainsApk(chosen));

        // Collects package name, version, OBB count and the described parts for showLoaded.
        LoadedBundle out = new LoadedBundle();
        List<File> apkFiles = new ArrayList<>();          // files to present to the installer

        if (!treatAsZip) {
            apkFiles.add(chosen);
        } else {
            // Entries are flattened into this single folder: only the last path segment of each
            // entry name is used, so directory parts of entry names cannot place files elsewhere.
            File partsDir = new File(workDir, "parts");
            partsDir.mkdirs();
            Set<String> seenNames = new HashSet<>();
            try (ZipInputStream zin = new ZipInputStream(new FileInputStream(chosen))) {
                ZipEntry entry;
                byte[] buffer = new byte[1 << 17];
                while ((entry = zin.getNextEntry()) != null) {
                    if (entry.isDirectory()) continue;
                    String entryName = entry.getName();
                    // Flattening can make two entries in different folders share a base name,
                    // which the seenNames loop below resolves.
                    String baseName = new File(entryName).getName();
                    String safeBase = sanitize(baseName);
                    String lower = safeBase.toLowerCase(Locale.US);

                    if (lower.endsWith(".obb")) {
                        out.obbCount++;
                        continue;                 // OBB data is only counted, not extracted
                    }
                    if (!lower.endsWith(".apk")) continue;   // ignore json, images, etc.

                    // Keep the original file name so splits stay recognisable (and each one
                    // can be matched up to the device configuration it is for).
                    String unique = safeBase;
                    // Duplicates get a numeric prefix: a second "base.apk" becomes "1-base.apk"
                    // and a third becomes "2-base.apk", because "1-base.apk" is already taken.
                    int prefix = 1;
                    while (!seenNames.add(unique)) {
                        unique = prefix + "-" + safeBase;
                        prefix++;
                    }
                    File extracted = new File(partsDir, unique);
                    try (OutputStream fo = new FileOutputStream(extracted)) {
                        int len;
                        while ((len = zin.read(buffer)) > 0) fo.write(buffer, 0, len);
                    }
                    // ZipInputStream.read stops at the end of the current entry, so each extracted
                    // file holds exactly one entry's bytes.
                    apkFiles.add(extracted);
                }
            }
            // A zip with no .apk entries, for example one with only OBB or JSON files, is rejected
            // here instead of producing an empty list.
            if (apkFiles.isEmpty()) {
                throw new IOException("This bundle does not contain any app (.apk) files.");
            }
        }

        // Describe every file we found.
        List<ApkPart> described = new ArrayList<>();
        for (File f : apkFiles) described.add(new ApkPart(f));

        // Identify the base app so we can show its package name and version.
        ApkPart base = null;
        // The first BASE part in list order is used if several are found.
        for (ApkPart p : described) if (p.kind == ApkPart.Kind.BASE) { base = p; break; }
        if (base == null) {
            // No obvious BASE: use the largest feature part instead.
            for (ApkPart p : described) {
                // Without a BASE part, the FEATURE part with the largest file size is promoted; if
                // there is no FEATURE part either, loading fails.
                if (p.kind == ApkPart.Kind.FEATURE && (base == null || p.file.length() > base.file.length())) {
                    base = p;
                }
            }
            if (base == null) {
                throw new IOException("Could not find the main app file inside this bundle.");
            }
            // Promoting it makes the sort, autoSelect and the adapter all treat it as the
            // undeletable main app.
            base.markAsBase();
        }
        // Reads only the manifest of the base file (flags 0); a null result leaves package and
        // version null instead of failing the load.
        PackageInfo pkg = getPackageManager().getPackageArchiveInfo(base.file.getAbsolutePath(), 0);
        if (pkg != null) {
            out.packageName = pkg.packageName;
            out.versionName = pkg.versionName;
        }

        // Pre-tick the parts that fit this phone.
        autoSelect(described);

        // Keep a predictable order: the app first, then selected parts, then the rest alphabetically.
        Collections.sort(described, (a, b) -> {
            // BASE always sorts first; then ticked parts come before unticked ones, so sorting
            // must run after autoSelect.
            if (a.kind == ApkPart.Kind.BASE || b.kind == ApkPart.Kind.BASE) {
                return a.kind == ApkPart.Kind.BASE ? -1 : 1;
            }
            if (a.selected != b.selected) return a.selected ? -1 : 1;
            return a.displayName.compareToIgnoreCase(b.displayName);
        });

        out.parts = described;
        return out;
    }

    /**
     * Any read error, such as a file that is not a zip at all, yields false, so such a file is
     * handed to the installer as a single APK.
     */
    private boolean zipContainsApk(File f) {
        try (ZipInputStream z = new ZipInputStream(new FileInputStream(f))) {
            ZipEntry e;
            while ((e = z.getNextEntry()) != null) {
                if (e.getName().toLowerCase(Locale.US).endsWith(".apk")) return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /** Ticks the supporting parts this phone actually needs (matching ABI, screen and languages). */
    private void autoSelect(List<ApkPart> parts) {
        // Base and feature parts are always on; everything else starts off.
        for (ApkPart p : parts) {
            p.selected = (p.kind == ApkPart.Kind.BASE || p.kind == ApkPart.Kind.FEATURE);
        }

        // One CPU architecture — pick the best match for this device, in the phone's own order.
        List<ApkPart> abiParts = filterKind(parts, ApkPart.Kind.CONFIG_ABI);
        if (!abiParts.isEmpty()) {
            ApkPart chosen = null;
            // Build.SUPPORTED_ABIS lists the device's preferred ABI first, so the outer loop stops
            // at the first ABI with a matching part; with "arm64-v8a" then "armeabi-v7a", an
            // "arm64_v8a" part wins over an "armeabi_v7a" one.
            for (String abi : Build.SUPPORTED_ABIS) {
                // ABI names use hyphens, while configValue is compared in underscore form.
                String wanted = abi.replace('-', '_');
                for (ApkPart p : abiParts) {
                    if (wanted.equals(p.configValue)) {
                        chosen = p;
                        break;
                    }
                }
                if (chosen != null) break;
            }
            if (chosen != null) chosen.selected = true;
        }

        // One screen density — the lowest one at or above the screen, else the highest one below it.
        List<ApkPart> densityParts = filterKind(parts, ApkPart.Kind.CONFIG_DENSITY);
        if (!densityParts.isEmpty()) {
            // Example: with parts at 320, 480 and 640 dpi and a 420 dpi screen, 480 is chosen; on
            // a 700 dpi screen none is at or above it, so 640 is taken from the lower side.
            int screenDpi = getResources().getDisplayMetrics().densityDpi;
            ApkPart sameOrHigher = null;
            ApkPart lower = null;
            for (ApkPart p : densityParts) {
                int d = ApkPart.densityDpi(p.configValue);
                if (d >= screenDpi) {
                    if (sameOrHigher == null || d < ApkPart.densityDpi(sameOrHigher.configValue)) {
                        sameOrHigher = p;
                    }
                } else if (lower == null || d > ApkPart.densityDpi(lower.configValue)) {
                    lower = p;
                }
            }
            // If no density part maps to any dpi value both candidates stay null and no density
            // part is ticked.
            ApkPart chosen = sameOrHigher != null ? sameOrHigher : lower;
            if (chosen != null) chosen.selected = true;
        }

        // Languages — keep the pieces matching the languages this phone is set to.
        List<ApkPart> localeParts = filterKind(parts, ApkPart.Kind.CONFIG_LOCALE);
        if (!localeParts.isEmpty()) {
            Set<String> wanted = new HashSet<>();
            // All languages from the system language list are accepted, not just the first, so
            // every configured language keeps its resources.
            LocaleList list = LocaleList.getDefault();
            for (int i = 0; i < list.size(); i++) {
                Locale l = list.get(i);
                wanted.add(l.getLanguage());
                // Both "en" and "en_us" are added for an English (US) locale, so a part named just
                // for the language or for language plus country both match.
                wanted.add((l.getLanguage() + "_" + l.getCountry()).toLowerCase(Locale.US));
            }
            for (ApkPart p : localeParts) {
                String value = p.configValue.toLowerCase(Locale.US);
                // A part such as "fr_ca" also matches when only French in general is in the wanted
                // set.
                String lang = value.split("_")[0];
                if (wanted.contains(value) || wanted.contains(lang)) {
                    p.selected = true;
                }
            }
        }
    }

    /**
     * Returns a new list in the original order, so ticking its items changes the same ApkPart
     * objects held in the caller's list.
     */
    private static List<ApkPart> filterKind(List<ApkPart> parts, ApkPart.Kind kind) {
        List<ApkPart> out = new ArrayList<>();
        for (ApkPart p : parts) if (p.kind == kind) out.add(p);
        return out;
    }

    /**
     * Runs on the UI thread; it replaces the whole list, so parts from an earlier load no longer
     * appear or get installed.
     */
    private void showLoaded(String displayName, LoadedBundle loaded) {
        parts.clear();
        parts.addAll(loaded.parts);
        appPackageName = loaded.packageName;
        appVersionName = loaded.versionName;
        loadedFileName = displayName;
        obbCount = loaded.obbCount;

        adapter.notifyDataSetChanged();
        tvFile.setText(displayName);
        updateSummary();
        // A single part means a plain APK, so there is nothing to choose and a shorter message is
        // shown.
        setStatus(parts.size() == 1
                ? "Ready. Tap Install below."
                : "Parts that match your phone are already ticked. Tap Install when ready.");
        btnInstall.setEnabled(true);
    }

    private void updateSummary() {
        // Size is summed from the extracted or staged files on disk, counting only ticked parts.
        long total = 0;
        int count = 0;
        for (ApkPart p : parts) {
            if (p.selected) {
                total += p.file.length();
                count++;
            }
        }
        StringBuilder sb = new StringBuilder();
        if (appPackageName != null) {
            sb.append(appPackageName);
            if (appVersionName != null) sb.append("  •  version ").append(appVersionName);
            sb.append("\n");
        }
        sb.append(count).append(" of ").append(parts.size()).append(" parts selected")
          .append("  •  ").append(ApkPart.humanSize(total));
        if (obbCount > 0) {
            sb.append("\nNote: this bundle also has ").append(obbCount)
              .append(" OBB data file(s). Some games need those copied separately; this installer does not copy OBB files.");
        }
        tvSummary.setText(sb.toString());
    }

    // ------------------------------------------------------------------ installing

    private void onInstallClicked() {
        if (parts.isEmpty() || busy) return;
        PackageManager pm = getPackageManager();
        // Since Android 8, installing through PackageInstaller needs the user to allow this app as
        // a source of unknown apps; the dialog sends them to that setting instead of starting an
        // install that would fail.
        if (!pm.canRequestPackageInstalls()) {
            new AlertDialog.Builder(this)
                    .setTitle("One permission is needed")
                    .setMessage("Android needs your OK before this app can install other apps. "
                            + "On the next screen, allow \"Install unknown apps\" for "
                            + "Example Setup Helper, then come back and tap Install again.")
                    .setPositiveButton("Open settings", (d, w) -> {
                        // The package URI opens the setting page for this app directly instead of
                        // the full list.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    })
                    .setNegativeButton("Not now", null)
                    .show();
            return;
        }
        installSelected();
    }

    private void installSelected() {
        busy = true;
        btnInstall.setEnabled(false);
        setStatus("Preparing installation…");

        // The ticked parts are copied on the UI thread before the worker starts, so later ticking
        // in the list does not change what is written.
        final List<ApkPart> chosen = new ArrayList<>();
        for (ApkPart p : parts) if (p.selected) chosen.add(p);

        new Thread(() -> {
            PackageInstaller.Session session = null;
            try {
                PackageInstaller installer = getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams params =
                        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                // Setting the package name lets the installer check early that the written parts
                // belong to that package.
                if (appPackageName != null) params.setAppPackageName(appPackageName);

                int sessionId = installer.createSession(params);
                session = installer.openSession(sessionId);

                for (ApkPart part : chosen) {
                    // Each part is written under its own file name with its exact length declared
                    // up front, so names must be unique within the session; the duplicate
                    // prefixing in analyse ensures that.
                    try (InputStream in = new FileInputStream(part.file);
                         OutputStream out = session.openWrite(part.file.getName(), 0, part.file.length())) {
                        copy(in, out);
                        // fsync makes sure the written bytes are on disk before the session is
                        // committed.
                        session.fsync(out);
                    }
                }

                Intent broadcast = new Intent(InstallResultReceiver.ACTION);
                broadcast.setPackage(getPackageName());
                // An explicit component keeps the result broadcast inside this app.
                broadcast.setClass(this, InstallResultReceiver.class);
                // Using the session id as request code gives each session its own PendingIntent;
                // FLAG_MUTABLE is needed because the system adds the install status extras to the
                // intent it sends back.
                PendingIntent pending = PendingIntent.getBroadcast(this, sessionId, broadcast,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                // commit hands the session to the system, which shows the confirmation and later
                // fires the broadcast with the result.
                session.commit(pending.getIntentSender());
                session.close();
                // Clearing the reference keeps the catch block from abandoning a session that was
                // already committed.
                session = null;

                runOnUiThread(() -> setStatus("Android is asking you to confirm the installation…"));
            } catch (Exception e) {
                if (session != null) {
                    try { session.abandon(); } catch (Exception ignored) {}
                }
                runOnUiThread(() -> {
                    String msg = "Could not start the installation: " + friendlyError(e);
                    setStatus(msg);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                });
            } finally {
                busy = false;
                // The button is re-enabled whether or not the session started, so the user can try
                // again.
                runOnUiThread(() -> btnInstall.setEnabled(!parts.isEmpty()));
            }
        }).start();
    }

    private static String friendlyError(Exception e) {
        String msg = e.getMessage();
        // Out-of-storage errors are recognised by the "No space" text in the IOException message,
        // as in the system's "No space left on device"; other errors show their message or the
        // exception class name.
        if (e instanceof IOException && msg != null && msg.contains("No space")) {
            return "There is not enough free storage to work with this file.";
        }
        return "Something went wrong: " + (msg == null || msg.isEmpty() ? e.getClass().getSimpleName() : msg);
    }

    private void setStatus(String text) {
        tvStatus.setText(text);
    }

    // ------------------------------------------------------------------ data holders

    private static class LoadedBundle {
        /**
         * Filled on the worker thread and read once in showLoaded.
         */
        List<ApkPart> parts;
        String packageName;
        String versionName;
        int obbCount;
    }

    /**
     * Inner class, so it reads the activity's live parts list and calls updateSummary directly.
     */
    private class PartsAdapter extends BaseAdapter {
        @Override public int getCount() { return parts.size(); }
        @Override public Object getItem(int position) { return parts.get(position); }
        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = LayoutInflater.from(MainActivity.this).inflate(R.layout.row_part, parent, false);
            }
            ApkPart part = parts.get(position);
            CheckBox check = row.findViewById(R.id.cb_part);
            TextView name = row.findViewById(R.id.tv_part_name);
            TextView detail = row.findViewById(R.id.tv_part_detail);

            name.setText(part.displayName);
            detail.setText(part.kindLabel() + "  •  " + ApkPart.humanSize(part.file.length()));

            // The old listener is removed before setChecked, so a recycled row does not write this
            // part's state into the part it showed before.
            check.setOnCheckedChangeListener(null);
            check.setChecked(part.selected);
            // The app itself is always installed; don't let the user untick the base file.
            boolean isBase = part.kind == ApkPart.Kind.BASE;
            check.setEnabled(!isBase);
            check.setOnCheckedChangeListener((b, isChecked) -> {
                part.selected = isChecked;
                updateSummary();
            });
            row.setOnClickListener(v -> {
                // Tapping the row toggles the checkbox, which fires the listener above and updates
                // the part and summary; the base row ignores taps.
                if (!isBase) check.setChecked(!check.isChecked());
            });
            return row;
        }
    }
}
