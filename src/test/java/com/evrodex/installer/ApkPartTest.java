/*
 * Checks, by name alone, how ApkPart sorts a part file into a kind, a config value and a label. It
 * also checks the two static helpers that turn density names into dpi and byte counts into
 * readable sizes.
 */
package com.evrodex.installer;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class ApkPartTest {

    /**
     * Joins kind, configValue and kindLabel() with single spaces, so a null configValue appears as
     * the word null in the expected strings.
     */
    private static String read(String fileName) {
        ApkPart part = new ApkPart(new File(fileName));
        return part.kind + " " + part.configValue + " " + part.kindLabel();
    }

    @Test
    public void namesGiveKindConfigValueAndLabel() {
        assertEquals("CONFIG_ABI arm64_v8a Processor part: arm64-v8a", read("split_config.arm64_v8a.apk"));
        assertEquals("CONFIG_DENSITY xxhdpi Screen part: xxhdpi", read("config.xxhdpi.apk"));
        assertEquals("CONFIG_DENSITY 450dpi Screen part: 450dpi", read("split-config-450dpi.apk"));
        assertEquals("CONFIG_LOCALE pt_br Language part: pt_br", read("split_config.pt_BR.apk"));
        // A name shaped like a density can still be an extra: 0dpi is expected as CONFIG_OTHER,
        // while 450dpi counts as a density.
        assertEquals("CONFIG_OTHER 0dpi Extra part: 0dpi", read("split_config.0dpi.apk"));
        assertEquals("CONFIG_OTHER vulkan_1 Extra part: vulkan_1", read("split_config.vulkan_1.apk"));
        for (String base : new String[] {"base.apk", "master.apk", "base-master.apk", "base_v2.apk", "BASE.APK"}) {
            // The name itself is the assertion message, so a failure says which of the five base
            // spellings broke, the upper-case one included.
            assertEquals(base, "BASE null Main app (base)", read(base));
        }
        assertEquals("FEATURE null Feature part", read("split_camera.apk"));
        assertEquals("FEATURE null Feature part", read("split.config.apk"));
    }

    @Test
    public void densityNamesAndNumbersGiveDpi() {
        assertEquals(120, ApkPart.densityDpi("ldpi"));
        assertEquals(640, ApkPart.densityDpi("xxxhdpi"));
        assertEquals(450, ApkPart.densityDpi("450dpi"));
        assertEquals(-1, ApkPart.densityDpi("highdpi"));
        assertEquals(-1, ApkPart.densityDpi("en"));
    }

    @Test
    public void sizesStepUpAt1024() {
        assertEquals("1023 B", ApkPart.humanSize(1023));
        assertEquals("1.5 KB", ApkPart.humanSize(1536));
        assertEquals("1.0 MB", ApkPart.humanSize(1 << 20));
        // 5L << 29 is 2,684,354,560 bytes, which is 2.5 × 1024³, so 2.50 GB; GB shows two decimals
        // where KB and MB show one.
        assertEquals("2.50 GB", ApkPart.humanSize(5L << 29));
    }
}
