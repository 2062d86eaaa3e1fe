/*
 * Replaces the register call of Android's internal PackageMonitor with an empty body, so
 * Robolectric can create the share item without watching packages; the monitor's other methods run
 * unchanged.
 */
package ca.norrivan.agendacore;

import android.content.Context;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The class panel's share item (a ShareActionProvider) watches installed packages; the host's
 * package manager has no such call, and a phone's does. Nothing else changes.
 */
@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
public class ShadowPackageMonitor {
    @Implementation
    protected void register(Context context, Looper looper, boolean externalStorage) {
    }
}
