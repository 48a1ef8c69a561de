/*
 * Checks fixed lists of package names for three families of cheating or patching tools and returns
 * one SecurityReason per family found. Each list is scanned only until its first installed
 * package, so the result holds zero to three entries in the fixed order of the three loops.
 */
package app.security;

import android.content.Context;

import com.veldeno.extensions.security.Detector;
import com.veldeno.extensions.security.SecurityReason;

import java.util.ArrayList;
import java.util.List;

/**
 * Probes fixed package lists of Lucky Patcher, Cheat Engine and GameGuardian style tools and
 * reports each tool family at most once.
 */
public final class HookToolDetector implements Detector {

    /**
     * Instance arrays of package names; any single installed package from a list is enough to
     * report its family.
     */
    public final String[] LUCKY_PATCHER_PACKAGES = {
            "com.chelpus.lackypatch", "com.chelpus.luckypatcher", "com.dimonvideo.luckypatcher",
            "com.forpda.lp", "com.android.vending.billing.InAppBillingService.LACK",
            "com.android.vending.billing.InAppBillingService.LUCK",
            "com.android.vending.billing.InAppBillingService.CLON",
            "com.android.vending.billing.InAppBillingService.CRAC", "com.android.protips"
    };
    public final String[] CHEAT_ENGINE_PACKAGES = {
            "org.cheatengine.cegui", "ru.svolf.cheatengine", "com.cheatengine"
    };
    public final String[] GAME_GUARDIAN_PACKAGES = {
            "com.gameguardian", "org.l6n.sequence", "com.cih.gamecih", "com.cih.gamecih2",
            "com.cih.game_cih", "cn.maocai.gamekiller", "cn.maocai.gamehacker", "com.gmd.speedtime",
            "idv.aqua.bulldog", "com.android.cih"
    };

    @Override
    public String getName() {
        return "hookTool";
    }

    @Override
    public boolean getFast() {
        return true;
    }

    @Override
    public List<SecurityReason> detect(Context ctx) {
        // PackageChecks.isPackageInstalled returns false on a null context or a failed lookup, so
        // a null context yields an empty list rather than an exception.
        List<SecurityReason> findings = new ArrayList<>(2);
        try {
            for (final String pkg : LUCKY_PATCHER_PACKAGES) {
                if (PackageChecks.isPackageInstalled(ctx, pkg)) {
                    findings.add(SecurityReason.TOOL_LUCKY_PATCHER);
                    // Stops at the first hit, because further matches in the same family would
                    // only add the same reason again.
                    break;
                }
            }
            for (final String pkg : CHEAT_ENGINE_PACKAGES) {
                if (PackageChecks.isPackageInstalled(ctx, pkg)) {
                    findings.add(SecurityReason.TOOL_CHEAT_ENGINE);
                    break;
                }
            }
            for (final String pkg : GAME_GUARDIAN_PACKAGES) {
                if (PackageChecks.isPackageInstalled(ctx, pkg)) {
                    findings.add(SecurityReason.TOOL_GAME_GUARDIAN);
                    break;
                }
            }
        } catch (Throwable ignored) {
        }
        return findings;
    }
}
