/*
 * Test helper that registers a fake package with Robolectric's package manager so that code under
 * test can find it. Every listed permission is marked as granted, and the system flag decides
 * whether the app looks like a system app. An optional installer name is recorded for the package.
 */
package com.calrito.protect;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.Arrays;

import org.robolectric.Shadows;

/** Test helper: installs an app on Robolectric's phone, with the permissions it holds. */
final class Apps {
    private Apps() {}

    static PackageInfo install(Context ctx, String pkg, boolean system, String installer, String... perms) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        pi.requestedPermissions = perms;
        // The flags array is read by index alongside requestedPermissions, so it must be the same
        // length; with no permissions both arrays are empty.
        pi.requestedPermissionsFlags = new int[perms.length];
        Arrays.fill(pi.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        Shadows.shadowOf(ctx.getPackageManager()).installPackage(pi);
        if (installer != null)
            Shadows.shadowOf(ctx.getPackageManager()).setInstallSourceInfo(pkg, installer, installer);
        return pi;
    }
}
