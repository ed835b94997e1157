/*
 * Tests MainActivity's checks at launch. Missing permissions are requested. With permissions
 * granted, GPS off or Wi-Fi off each brings an alert whose OK opens the matching settings screen.
 * Once a beacon is bound, the screen closes without showing a dialog. Each test launches the
 * activity through setup and reads the latest alert from Robolectric's shadows.
 */
package by.belbevik.toibikeresearch;

import static by.belbevik.toibikeresearch.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import by.belbevik.toibikeresearch.bluetooth.RenlaTo;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SetupScreenTest {

    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String latestDialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void missingPermissionsAreRequested() {
        MainActivity screen = launch();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Request code 1 with 11 permissions, fine location among them: the same count that
        // grantAllPermissions grants.
        assertEquals(1, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertEquals(11, request.requestedPermissions.length);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void gpsOffShowsDialogWhoseOkOpensLocationSettings() {
        AppTestSupport.grantAllPermissions();
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Only GPS is off, and permissions are granted, so the GPS alert is the one that appears.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity screen = launch();

        assertEquals(app().getString(R.string.alert_gps_header), latestDialogTitle());
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        // OK must open the location source settings while the screen stays open.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void wifiOffShowsDialogWhoseOkOpensSettingsButNothingElseWrongClosesTheScreen() {
        AppTestSupport.grantAllPermissions();
        ((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        MainActivity unbound = launch();
        assertEquals(app().getString(R.string.alert_network_header), latestDialogTitle());
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        // OK on the network alert opens the general settings screen.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(unbound).getNextStartedActivity().getAction());

        new RenlaTo("beacon", "C8:FD:19:00:00:01").saveToPrefs(
                app().getSharedPreferences(Const.BOUND_DEVICE_PREFERENCES_NAME, 0));
        app().onCreate();
        // Shown dialogs add up over the test, so the count is taken before the second launch.
        int dialogs = ShadowDialog.getShownDialogs().size();
        MainActivity screen = launch();
        // With a bound beacon the screen finishes at once, even though Wi-Fi is still off, and
        // shows no further dialog.
        assertTrue(screen.isFinishing());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }
}
