/*
 * Drives BeaconConnectionService through one connection's life using Robolectric's shadow
 * Bluetooth device and GATT, recording each IBeaconConfigCallBack call as a string. The
 * constructor reads the static BluetoothServer.Bluetooth_Adapter and opens the GATT connection, so
 * the adapter must be set first. The test then plays the device side: a connect, service discovery
 * and a disconnect. After each step it checks both the callbacks and the public _ConnectState.
 */
package com.renlato.sdk.engine;

import static by.belbevik.toibikeresearch.AppTestSupport.adapter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import by.belbevik.toibikeresearch.AppTestSupport;

import com.renlato.sdk.base.Beacon.Beacon;
import com.renlato.sdk.base.Beacon.BeaconType;
import com.renlato.sdk.base.BeaconConnectState;
import com.renlato.sdk.base.CharacteristicHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeaconConnectionServiceTest {
    private static final String MAC = "C8:FD:19:00:00:01";
    /**
     * Filled in call order, so the last entry is the most recent callback.
     */
    private final List<String> events = new ArrayList<>();

    /** The library's caller: it hands in this callback and hears each step. */
    private final IBeaconConfigCallBack callBack = new IBeaconConfigCallBack() {
        public void OnConnected(Beacon b) { events.add("OnConnected " + b.MacAddress); }
        public void OnDisConnected() { events.add("OnDisConnected"); }
        public void OnServicesed(BeaconType beaconType, CharacteristicHashMap characteristic) { events.add("OnServicesed " + beaconType); }
        public void OnReaded(Beacon b, boolean isOK) { events.add("OnReaded " + isOK); }
        public void OnWrited(boolean isOK) { events.add("OnWrited " + isOK); }
        public void OnWriteCallBack() { events.add("OnWriteCallBack"); }
        public void OnNeedTokenCallBack(boolean needToken) { events.add("OnNeedTokenCallBack"); }
        public void OnNeedToken() { events.add("OnNeedToken"); }
    };

    /**
     * Carries only the MAC and a name; the MAC is the address the shadow device is looked up by
     * below.
     */
    private static Beacon beacon() {
        Beacon beacon = new Beacon();
        beacon.MacAddress = MAC;
        beacon.Name = "beacon";
        return beacon;
    }

    @Test
    public void connectDiscoverReadAndDisconnectAreReported() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Must be set before the service is built; the null case is covered by
        // withoutAnAdapterTheConstructorThrows.
        BluetoothServer.Bluetooth_Adapter = adapter();
        BeaconConnectionService connection = new BeaconConnectionService(activity, beacon(), callBack);
        BluetoothDevice device = adapter().getRemoteDevice(MAC);
        // The constructor has already opened the connection, so the shadow device holds its GATT
        // at index zero.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("955a1523-0fe2-f5aa-a094-84b8d4f3e8ad"), 0);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("955a1524-0fe2-f5aa-a094-84b8d4f3e8ad"), 0, 0));
        // Registered before the connection change, so the discovery that connecting starts can see
        // it.
        shadowOf(gatt).addDiscoverableService(service);

        // Connecting sets the state, calls OnConnected with the beacon's MAC and runs discovery
        // through to OnServicesed, all before this call returns.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals(BeaconConnectState.Connected, connection._ConnectState);
        assertTrue(events.contains("OnConnected " + MAC));
        // the blank service UUIDs of the library match no service, so the type stays Unknown
        // and there is nothing to read
        assertTrue(events.contains("OnServicesed Unknown"));
        // The read result arrives later, so the test polls for up to five seconds.
        assertTrue(AppTestSupport.await(() -> events.contains("OnReaded false"), 5000));

        connection.DisConnection();
        // DisConnection only moves the state to DisConnecting; NoConnect and OnDisConnected wait
        // for the device's disconnect report.
        assertEquals(BeaconConnectState.DisConnecting, connection._ConnectState);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals("OnDisConnected", events.get(events.size() - 1));
        assertEquals(BeaconConnectState.NoConnect, connection._ConnectState);
    }

    @Test(expected = Exception.class)
    public void withoutAnAdapterTheConstructorThrows() throws Exception {
        // Cleared explicitly so that a value left by another test cannot hide the failure.
        BluetoothServer.Bluetooth_Adapter = null;
        new BeaconConnectionService(Robolectric.buildActivity(Activity.class).setup().get(), beacon(), callBack);
    }
}
