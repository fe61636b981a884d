/*
 * Checks that the launcher intent opens the splash screen, which shows the app name and, on first
 * launch, a permission request dialog.
 */
package com.EvreTra;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class SplashLaunchTest extends AppHarness {

    @Test
    public void freshInstallShowsSplashAndAsksForPermissions() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage("com.EvreTra");
        // Fails if the manifest's launcher activity is anything other than the splash screen.
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();

        assertNotNull(splash.findViewById(R.id.splashAppName));
        // The latest dialog shown during setup; on a fresh install this is the permission prompt.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Permission  request", ((TextView) dialog.findViewById(R.id.mainMessageOfDialog)).getText().toString());
    }
}
