/*
 * Starts one OBD-II thread for the adapter at the Bluetooth address in the start Intent and passes
 * its callbacks on. Connection changes become toasts on every listener registered in
 * msg_listeners, and distance updates go to the live TaxiPlexer screen. The unit from the Intent
 * is kept in a static field that TaxiPlexer reads when it formats the trip.
 */
package ralleren.ncs;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.IBinder;

import ralleren.ncs.softmeter.OBDII_Bluetooth;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Owns the OBD-II thread for the adapter whose Bluetooth address the start Intent gives, and
 * passes what it reports on to the user.
 */
public class AVL_Service extends Service implements OBDII_Bluetooth.OBDEventsCallback {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start keeps the running thread instead of opening a second link. So does the
        // null Intent that a restarted sticky service gets. Without OBDAddress, nothing starts.
        if (obd == null && intent != null && intent.hasExtra("OBDAddress")) {
            // A missing extra, or any value other than Mile with case ignored, gives Km.
            SDUnitOfDistance = "Mile".equalsIgnoreCase(intent.getStringExtra("SDUnitOfDistance")) ? "Mile" : "Km";
            obd = new OBDII_Bluetooth(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(intent.getStringExtra("OBDAddress")));
            obd.setBluetoothConnectionCallback(this);
            obd.start();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (obd != null) {
            // Cancels the OBD thread; destroyingTheServiceClosesTheLink expects no request after
            // this and the socket closed.
            obd.cancel();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding; the screen and the service share the static fields
        // instead.
        return null;
    }

    @Override
    public void onConnectionStatusChange(boolean connected, boolean isConnectedToELM, BluetoothDevice mmDevice) {
        // Not connected gives the disconnect text whatever isConnectedToELM says; connected true
        // with ELM false gives "OBD adapter connected".
        String msg = !connected ? "OBD adapter disconnected" : isConnectedToELM ? "OBD vehicle data received" : "OBD adapter connected";
        for (IMessageListener msg_listener : msg_listeners.values()) {
            msg_listener.exceptionToast(msg);
        }
    }

    @Override
    public void onDistanceTravelled(double difference_distance, double metricSpeed, double metricDistance) {
        // The service can outlive the screen, and then the update is dropped.
        if (TaxiPlexer.taxiPlexer != null) {
            TaxiPlexer.taxiPlexer.showTrip(metricSpeed, metricDistance);
        }
    }

    /**
     * The time of day with milliseconds, for log lines.
     */
    public static String get_HHMMSSsss() {
        return new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
    }

    /**
     * Read from the OBD thread while the screen adds to it.
     */
    public static final Map<String, IMessageListener> msg_listeners = new ConcurrentHashMap<>();
    /**
     * "Km", or "Mile" when the start Intent names it.
     */
    public static String SDUnitOfDistance = "Km";
    private OBDII_Bluetooth obd;
}
