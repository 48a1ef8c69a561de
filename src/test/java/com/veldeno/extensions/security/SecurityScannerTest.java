/*
 * Checks the JSON that SecurityScanner.buildReportJson builds, using fake detectors that return
 * fixed reasons. Each test compares the exact string: the blocked flag, the severity, the primary
 * reason and the ordered reasons list. Together the expectations fix how the number and kind of
 * reasons set the severity, that a repeated reason counts once, and that a throwing detector adds
 * nothing. escape is checked on its own.
 */
package com.veldeno.extensions.security;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurityScannerTest {
    /**
     * Builds a fast detector that returns the given reasons in order; a null array makes detect
     * throw, to stand in for a failing detector.
     */
    private static Detector reporting(SecurityReason... reasons) {
        return new Detector() {
            @Override
            public String getName() {
                return "fake";
            }

            @Override
            public boolean getFast() {
                return true;
            }

            @Override
            public List<SecurityReason> detect(Context context) {
                if (reasons == null) throw new IllegalStateException("detector failed");
                return Arrays.asList(reasons);
            }
        };
    }

    private static String report(Detector... detectors) {
        // The fakes ignore the context, so null is passed in.
        return SecurityScanner.INSTANCE.buildReportJson(null, Arrays.asList(detectors));
    }

    @Test
    public void noReasonsIsOk() {
        assertEquals("{\"blocked\":false,\"severity\":\"OK\",\"primary\":\"\",\"reasons\":[]}",
                report(reporting()));
    }

    @Test
    public void oneBlockIsHighWithItAsPrimary() {
        // The reasons keep detector order, yet EMU_WSA is primary, so it ranks above ROOT_BUSYBOX,
        // and one such reason alone blocks at HIGH.
        assertEquals("{\"blocked\":true,\"severity\":\"HIGH\",\"primary\":\"EMU_WSA\","
                        + "\"reasons\":[\"ROOT_BUSYBOX\",\"EMU_WSA\"]}",
                report(reporting(SecurityReason.ROOT_BUSYBOX), reporting(SecurityReason.EMU_WSA)));
    }

    @Test
    public void threeWarningsBlockAsMedium() {
        // Three warnings block at MED, and the first of them is primary.
        assertEquals("{\"blocked\":true,\"severity\":\"MED\",\"primary\":\"ROOT_BUSYBOX\","
                        + "\"reasons\":[\"ROOT_BUSYBOX\",\"ROOT_TEST_KEYS\",\"TAMPER_INSTALLER\"]}",
                report(reporting(SecurityReason.ROOT_BUSYBOX, SecurityReason.ROOT_TEST_KEYS,
                        SecurityReason.TAMPER_INSTALLER)));
    }

    @Test
    public void twoWarningsAndInfoAreLowAndNotBlocked() {
        // TAMPER_PACKAGE_NAME comes first but is not primary, so it ranks below the warnings; two
        // warnings give LOW without blocking.
        assertEquals("{\"blocked\":false,\"severity\":\"LOW\",\"primary\":\"ROOT_BUSYBOX\","
                        + "\"reasons\":[\"TAMPER_PACKAGE_NAME\",\"ROOT_BUSYBOX\",\"ROOT_TEST_KEYS\"]}",
                report(reporting(SecurityReason.TAMPER_PACKAGE_NAME, SecurityReason.ROOT_BUSYBOX,
                        SecurityReason.ROOT_TEST_KEYS)));
    }

    @Test
    public void aReasonFromTwoDetectorsCountsOnce() {
        // ROOT_TEST_KEYS from both fakes is listed once, leaving two warnings and so LOW.
        assertEquals("{\"blocked\":false,\"severity\":\"LOW\",\"primary\":\"ROOT_BUSYBOX\","
                        + "\"reasons\":[\"ROOT_BUSYBOX\",\"ROOT_TEST_KEYS\"]}",
                report(reporting(SecurityReason.ROOT_BUSYBOX, SecurityReason.ROOT_TEST_KEYS),
                        reporting(SecurityReason.ROOT_TEST_KEYS)));
    }

    @Test
    public void aThrowingDetectorIsSkipped() {
        // The first fake throws and adds no reason, while the second is still used.
        assertEquals("{\"blocked\":true,\"severity\":\"HIGH\",\"primary\":\"HOOK_XPOSED\","
                        + "\"reasons\":[\"HOOK_XPOSED\"]}",
                report(reporting((SecurityReason[]) null), reporting(SecurityReason.HOOK_XPOSED)));
    }

    @Test
    public void escapeQuotesBackslashesAndNewlines() {
        // Java source for input a"b\c, newline, d; a quote and a backslash each gain a backslash,
        // and the newline becomes backslash-n.
        assertEquals("a\\\"b\\\\c\\nd", SecurityScanner.INSTANCE.escape("a\"b\\c\nd"));
    }
}
