/*
 * Classifies an app file by its name. The constructor strips ".apk", splits the name on '.', '-'
 * and '_', and looks for a standalone "config" field; the fields after it form the config value,
 * which is then tested as an architecture, a density, a language or something else. Without that
 * field, base-like names become BASE and all other names become FEATURE. kindLabel and humanSize
 * turn the result and byte counts into display text, and selected is plain mutable state for the
 * caller.
 */
package com.evrodex.installer;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One file that makes up (part of) an app. Android splits larger apps into a
 * "base" file plus optional "split" files — for example language packs,
 * screen-density packs, processor-architecture packs and feature packs.
 *
 * This class works out what kind of part a file is from its file name.
 */
public class ApkPart {

    /** What role this file plays inside the app. */
    public enum Kind {
        BASE,            // the main app
        CONFIG_ABI,      // processor architecture pack (arm64, x86, …)
        CONFIG_DENSITY,  // screen density pack (hdpi, xxhdpi, …)
        CONFIG_LOCALE,   // language pack (en, fr, …)
        CONFIG_OTHER,    // some other configuration pack
        FEATURE          // a feature pack
    }

    public final File file;        // the APK file on disk
    public final String displayName; // nice name for the screen

    public Kind kind;
    public String configValue;     // e.g. "arm64_v8a" or "hdpi" (null for base)
    public boolean selected;       // ticked by the user for installation

    /**
     * Overrides whatever kind the constructor derived from the name; clearing configValue keeps
     * the rule that only config kinds carry a value.
     */
    public void markAsBase() { kind = Kind.BASE; configValue = null; }

    public ApkPart(File file) {
        this.file = file;
        this.displayName = file.getName();

        // Locale.US keeps lower-casing stable for ASCII names whatever the device language is, for
        // example the Turkish dotted i.
        String name = displayName.toLowerCase(Locale.US);
        if (name.endsWith(".apk")) name = name.substring(0, name.length() - 4);
        // Fields in the file name may be separated by '.', '-' or '_'.
        String[] parts = name.replace('-', '.').replace('_', '.').split("\\.");
        // Unlike parts, this keeps '.' and '_' as written and only maps '-' to '_', so
        // "base-master" matches the base checks as "base_master".
        String lower = name.replace('-', '_');

        // ── find the config value (the part right after a standalone "config")
        String config = null;
        // The loop stops one short of the end, so a trailing "config" with nothing after it yields
        // no value; e.g. "split_config.arm64_v8a" splits into split, config, arm64, v8a, and the
        // fields after config are rejoined as "arm64_v8a".
        for (int i = 0; i < parts.length - 1; i++) {
            if (parts[i].equals("config")) {
                StringBuilder sb = new StringBuilder();
                for (int j = i + 1; j < parts.length; j++) {
                    if (sb.length() > 0) sb.append('_');
                    sb.append(parts[j]);
                }
                config = sb.toString();
                break;
            }
        }

        if (config != null) {
            configValue = config;
            // Tests run in this order: "xxhdpi" is a density (480), "fr" or "pt_br" match the
            // language regex, and anything else, such as "0dpi" with a dpi of 0, falls to
            // CONFIG_OTHER.
            if (isAbi(config)) kind = Kind.CONFIG_ABI;
            else if (densityDpi(config) > 0) kind = Kind.CONFIG_DENSITY;
            else if (config.matches("[a-z]{2,3}([_][a-z0-9]+)?") && !config.contains("dpi"))
                kind = Kind.CONFIG_LOCALE;
            else kind = Kind.CONFIG_OTHER;
        } else if (lower.equals("base") || lower.equals("master")
                || lower.startsWith("base_") || lower.equals("base_master")
                || lower.startsWith("base_master")) {
            kind = Kind.BASE;
            configValue = null;
        } else {
            // no config field → treat it as a feature pack, not the main base
            kind = Kind.FEATURE;
            configValue = null;
        }
    }

    private static boolean isAbi(String v) {
        return v.equals("arm64_v8a") || v.equals("armeabi_v7a")
            || v.equals("armeabi")   || v.equals("x86")
            || v.equals("x86_64");
    }

    /** Density names mapped to a real dpi number, so we can compare them. */
    private static final Map<String, Integer> DENSITY_DPI = new HashMap<String, Integer>();
    static {
        DENSITY_DPI.put("ldpi", 120);   DENSITY_DPI.put("mdpi", 160);
        DENSITY_DPI.put("tvdpi", 213);  DENSITY_DPI.put("hdpi", 240);
        DENSITY_DPI.put("xhdpi", 320);  DENSITY_DPI.put("xxhdpi", 480);
        DENSITY_DPI.put("xxxhdpi", 640);
    }

    /** Real dpi for a density name (e.g. "xxhdpi" → 480), or -1 if unknown/none. */
    public static int densityDpi(String cfg) {
        // Named buckets are checked first; otherwise the prefix before "dpi" is parsed, so
        // "450dpi" gives 450, while "dpi" alone or "highdpi" fail to parse and give -1.
        Integer v = DENSITY_DPI.get(cfg);
        if (v != null) return v;
        // custom values like "450dpi" carry their number in the name
        if (cfg.endsWith("dpi")) {
            try { return Integer.parseInt(cfg.substring(0, cfg.length() - 3)); }
            catch (NumberFormatException ignored) {}
        }
        return -1;
    }

    /** Short human label for this part, shown in the list. */
    public String kindLabel() {
        switch (kind) {
            case BASE: return "Main app (base)";
            // The constructor sets configValue whenever it picks a config kind; for ABI values the
            // joined '_' goes back to '-', so "arm64_v8a" shows as "arm64-v8a".
            case CONFIG_ABI: return "Processor part: " + configValue.replace('_', '-');
            case CONFIG_DENSITY: return "Screen part: " + configValue;
            case CONFIG_LOCALE: return "Language part: " + configValue;
            case CONFIG_OTHER: return "Extra part: " + configValue;
            case FEATURE: default: return "Feature part";
        }
    }

    /** Format a byte count as a friendly size string. */
    public static String humanSize(long bytes) {
        // Each step divides by 1024 and moves to the next unit only at 1024 or more; e.g. 1536
        // bytes gives "1.5 KB" and 1023 gives "1023 B", and Locale.US fixes '.' as the decimal
        // point.
        if (bytes < 1024) return bytes + " B";
        double kb = bytes / 1024.0;
        if (kb < 1024) return String.format(Locale.US, "%.1f KB", kb);
        double mb = kb / 1024.0;
        if (mb < 1024) return String.format(Locale.US, "%.1f MB", mb);
        double gb = mb / 1024.0;
        return String.format(Locale.US, "%.2f GB", gb);
    }
}
