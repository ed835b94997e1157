/*
 * Starts the Bluetooth scanning service whenever a broadcast reaches this receiver, whatever its
 * action or extras.
 */
package by.belbevik.toibikeresearch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import by.belbevik.toibikeresearch.bluetooth.BluetoothScanningService;

public class AutoLauncher extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The incoming intent is not forwarded, so the service receives none of the broadcast's
        // action or extras.
        Intent intentForService = new Intent(context, BluetoothScanningService.class);
        intentForService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startService(intentForService);
    }
}
