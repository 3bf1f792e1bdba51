/*
 * Keeps a stored set of package names whose traffic should skip the VPN tunnel, and applies that
 * set to a VpnService.Builder. The set lives as one string set in private preferences. setExcluded
 * changes it only for packages that listLaunchableApps currently returns. applyToBuilder checks
 * the stored names against that same list again when a tunnel is built, so packages that were
 * uninstalled or are no longer launchable are skipped. listLaunchableApps leaves out the app's own
 * package, and both setExcluded and applyToBuilder also refuse that package.
 */
package ru.daldevo.vpn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.VpnService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Local VpnService application-level bypass overlay.
 */
public final class VpnBypassSettings {
    private VpnBypassSettings() {
    }

    /**
     * Returns a new mutable copy, or an empty set when nothing is stored. The copy matters because
     * setExcluded changes the result and writes it back, and the preferences' own set must not be
     * altered in place.
     */
    public static Set<String> selected(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                "vpn-bypass",
                Context.MODE_PRIVATE);
        return new HashSet<String>(preferences.getStringSet(
                "excluded_packages",
                Collections.<String>emptySet()));
    }

    public static boolean setExcluded(
            Context context,
            String packageName,
            boolean excluded) {
        if (packageName == null || packageName.equals(context.getPackageName())) {
            return false;
        }
        // Eligibility means being a launcher app right now. Each call runs a full package query
        // and a linear scan.
        boolean eligible = false;
        for (AppChoice choice : listLaunchableApps(context)) {
            if (packageName.equals(choice.packageName)) {
                eligible = true;
                break;
            }
        }
        if (!eligible) {
            return false;
        }
        // Adding a name that is already present, or removing one that is absent, still writes and
        // returns the commit result.
        Set<String> next = selected(context);
        if (excluded) {
            next.add(packageName);
        } else {
            next.remove(packageName);
        }
        // commit writes synchronously and reports whether the write succeeded, so false means
        // either rejected input or a failed write.
        return context.getSharedPreferences("vpn-bypass", Context.MODE_PRIVATE)
                .edit()
                .putStringSet("excluded_packages", next)
                .commit();
    }

    /**
     * Each package appears once, even when it has several launcher activities, and takes the label
     * of the first matching activity returned. A null label falls back to the package name.
     * Sorting compares labels in lower case for the default locale and breaks ties by package
     * name, so "Maps" from com.b and "maps" from com.a sort as com.a first.
     */
    public static List<AppChoice> listLaunchableApps(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> activities = packageManager.queryIntentActivities(
                intent,
                0);
        List<AppChoice> result = new ArrayList<AppChoice>();
        Set<String> seen = new HashSet<String>();
        for (ResolveInfo activity : activities) {
            if (activity.activityInfo == null) {
                continue;
            }
            String packageName = activity.activityInfo.packageName;
            if (packageName == null
                    || packageName.equals(context.getPackageName())
                    || !seen.add(packageName)) {
                continue;
            }
            CharSequence label = activity.loadLabel(packageManager);
            result.add(new AppChoice(
                    packageName,
                    label == null ? packageName : label.toString()));
        }
        result.sort((left, right) -> {
            int byLabel = left.label.toLowerCase(Locale.getDefault())
                    .compareTo(right.label.toLowerCase(Locale.getDefault()));
            return byLabel == 0
                    ? left.packageName.compareTo(right.packageName)
                    : byLabel;
        });
        return result;
    }

    /**
     * An empty selection returns before the package query, so the tunnel then excludes no apps.
     */
    static void applyToBuilder(Context context, VpnService.Builder builder) {
        Set<String> selected = selected(context);
        if (selected.isEmpty()) {
            return;
        }
        Set<String> launchable = new HashSet<String>();
        for (AppChoice choice : listLaunchableApps(context)) {
            launchable.add(choice.packageName);
        }
        for (String packageName : selected) {
            if (launchable.contains(packageName)
                    && !packageName.equals(context.getPackageName())) {
                try {
                    // Packages that were stored but are no longer launchable never reach this
                    // call.
                    builder.addDisallowedApplication(packageName);
                } catch (PackageManager.NameNotFoundException ignored) {
                    // Package is no longer installed; skip it.
                }
            }
        }
    }

    /**
     * Immutable pair of package name and display label, built only by listLaunchableApps.
     */
    public static final class AppChoice {
        public final String packageName;
        public final String label;

        AppChoice(String packageName, String label) {
            this.packageName = packageName;
            this.label = label;
        }
    }
}
