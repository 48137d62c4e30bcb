package com.dorrara;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * The host's part: a phone reports the certificate that an installed app is signed with, which
 * Robolectric leaves out. This gives the app the debug certificate (debug.der), as a debug build
 * on a phone has.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class SignedPackageManager extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        PackageInfo info = super.getPackageInfo(packageName, flags);
        if ("com.dorrara".equals(packageName) && (flags & PackageManager.GET_SIGNATURES) != 0) {
            try (InputStream in = SignedPackageManager.class.getResourceAsStream("/debug.der")) {
                info.signatures = new Signature[]{new Signature(in.readAllBytes())};
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return info;
    }
}
