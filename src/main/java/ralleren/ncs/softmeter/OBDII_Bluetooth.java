/*
 * Runs a dedicated thread that links to an OBD-II adapter over a Bluetooth RFCOMM socket, sets the
 * adapter up and then polls vehicle speed to add up the distance travelled. run calls connect,
 * which pairs the device or opens the socket and sends the setup commands. start_receiver then
 * reads one reply line at a time, and each handled reply sends the next request through
 * sendMessage, so polling keeps going as long as replies arrive. Speed replies update the running
 * distance and are passed to OBDEventsCallback, and codes-cleared-distance replies adjust that
 * total against the ECU counter. cancel stops the loop by clearing isReceive, closing the socket
 * and interrupting the thread.
 */
package ralleren.ncs.softmeter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import ralleren.ncs.AVL_Service;
import ralleren.ncs.IMessageListener;
import ralleren.ncs.TaxiPlexer;
import ralleren.ncs.softmeter.obd.commands.ObdCommand;
import ralleren.ncs.softmeter.obd.commands.protocol.EchoOffCommand;
import ralleren.ncs.softmeter.obd.commands.protocol.LineFeedOffCommand;
import ralleren.ncs.softmeter.obd.commands.protocol.SelectProtocolCommand;
import ralleren.ncs.softmeter.obd.commands.protocol.TimeoutCommand;
import ralleren.ncs.softmeter.obd.enums.ObdProtocols;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

/**
 * Extends Thread so that the blocking connect, the pauses and the read loop all run off the
 * caller's thread; start it after setting the callback.
 */
public class OBDII_Bluetooth extends Thread {

    /**
     * Receives connection changes and distance updates; callbacks run on this reader thread, not
     * on the UI thread.
     */
    public  interface OBDEventsCallback {
        /**
         * connected reports whether the socket is up, and isConnectedToELM reports whether hex OBD
         * replies are coming back through it.
         */
        void onConnectionStatusChange(boolean connected, boolean isConnectedToELM, BluetoothDevice mmDevice);
        /**
         * Gets the distance added for the last speed sample, the received speed (divided by
         * 1.60934 when the unit is Mile) and the running total before any unit change.
         */
        void onDistanceTravelled(double difference_distance,double metricSpeed, double metricDistance);

    }

    public OBDII_Bluetooth(BluetoothDevice mmDevice) {
        this.setName("OBD_Bluetooth");
        this.mmDevice = mmDevice;
    }

    /**
     * Must be called before start, because every status path calls bt_callback without a null
     * check.
     */
    public void setBluetoothConnectionCallback(OBDEventsCallback callback){
        this.bt_callback = callback;
    }

    /**
     * Cancels discovery, opens the socket (pairing first if needed), gets the streams and sends
     * the setup commands; each failure is reported as a disconnected status.
     */
    public void connect() {
        try {
            /**
             * Cancel Discovery
             */
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        } catch (Exception e) {
            for (IMessageListener msg_listener : AVL_Service.msg_listeners.values())
                msg_listener.exception("[exception in OBD_bluetooth][connect][" + e.getMessage() + "]");
        }
        try {
            // The wait(commandDelay) calls below need the monitor of this object; when connect
            // runs from run, currentThread() is this thread object, so the lock is held.
            synchronized (currentThread()) {
                try {
                    /**
                     * Pair and Try Secure Socket
                     */
                    if (mmDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                        // Pair OBD Device

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            mmDevice.createBond();
                        } else {
                            for (IMessageListener msg_listener : AVL_Service.msg_listeners.values()) {
                                msg_listener.exceptionToast("Perform Bluetooth Pairing from Settings");
                            }
                        }
                        return;
                    }

                    // A socket left open from an earlier attempt is closed before a new one
                    // replaces it.
                    if (mmSocket != null) {
                        mmSocket.close();
                        mmSocket = null;
                    }
                    try {
                        mmSocket = mmDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                        mmSocket.connect();
                    } catch (Exception e) {
                        // If the service-record socket fails, it is closed and the hidden
                        // createRfcommSocket method is called through reflection on channel 1.
                        try {
                            if (mmSocket != null) {
                                mmSocket.close();
                            }
                        } catch (Exception e2) {

                        }
                        // The fallback socket comes from a method looked up by reflection and
                        // called with channel 1; if that also fails, the exception reaches the
                        // outer catch and is reported as disconnected.
                        Method m = mmDevice.getClass().getMethod("createRfcommSocket", int.class);
                        mmSocket = (BluetoothSocket) m.invoke(mmDevice, 1);
                        mmSocket.connect();
                    }

                    /**
                     * If not null then connected
                     */
                    if (mmSocket == null) {
                        isConnectionAlive = false;
                        bt_callback.onConnectionStatusChange(isConnectionAlive,false, mmDevice);
                    } else {
                        // From here on the streams belong to this object: start_receiver reads
                        // mmInStream, and sendMessage writes to mmOutStream.
                        mmInStream = mmSocket.getInputStream();
                        mmOutStream = mmSocket.getOutputStream();
                        address = mmDevice.getAddress();
                        isConnectionAlive = true;
                        isReceive = true;
                        bt_callback.onConnectionStatusChange(isConnectionAlive, false, mmDevice);

                        /**
                         * Initialize Command
                         */
                        try {
                            (new EchoOffCommand()).run(mmInStream, mmOutStream);
                            // Each wait(commandDelay) puts a pause of commandDelay milliseconds
                            // (200 by default) between setup commands, giving the adapter time to
                            // finish one before the next arrives.
                            wait(commandDelay);
                            (new LineFeedOffCommand()).run(mmInStream, mmOutStream);
                            wait(commandDelay);
                            (new TimeoutCommand(125)).run(mmInStream, mmOutStream);
                            wait(commandDelay);
                            (new SelectProtocolCommand(ObdProtocols.AUTO)).run(mmInStream, mmOutStream);
                        } catch (IOException e) {
                            e.printStackTrace();
                            isConnectionAlive = false;
                            isReceive=false;
                            bt_callback.onConnectionStatusChange(isConnectionAlive,false, mmDevice);
                        } catch (Exception e) {
                            LogExceptionMSG("[exception in OBD_Bluetooth][Connect][" + e.getMessage()+"]");
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    isConnectionAlive = false;
                    isReceive=false;
                    bt_callback.onConnectionStatusChange(isConnectionAlive,false, mmDevice);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            isConnectionAlive = false;
            isReceive=false;
            bt_callback.onConnectionStatusChange(isConnectionAlive,false, mmDevice);
        }
    }

    public void run() {
        // Renames the thread, which the constructor first named OBD_Bluetooth.
        currentThread().setName("OBD_Receiver");
        connect();
        try {
            synchronized (currentThread()) {
                if (mmSocket != null) {
                    // Pauses once more after setup, then starts the distance clock and sends the
                    // first speed request; start_receiver stays inside this synchronized block so
                    // its own waits keep the monitor.
                    wait(commandDelay);
                    startTime = System.currentTimeMillis();
                    sendMessage(ObdCommand.getSpeed);
                    start_receiver();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Loops while isReceive is true, reading one reply line per pass; a handled reply sends the
     * next request, so reading and requesting move in step.
     */
    private void start_receiver() {
        BufferedReader in = new BufferedReader(new InputStreamReader(mmInStream, StandardCharsets.UTF_8));
        while (isReceive) {
            String buffer;
            ArrayList<Integer> result;
            int start;
            try {
                // Read from the InputStream
                buffer = in.readLine();
                /**
                 *  Check response is not null or empty
                 */
                if (buffer != null && !buffer.isEmpty()) {
                    // Strips the prompt character, all whitespace, BUS INIT notices and dots, so
                    // that a line like "41 0D 32 >" becomes "410D32".
                    buffer = buffer.replaceAll(">", "").replaceAll("\\s", "");
                    buffer = buffer.replaceAll("(BUS INIT)|(BUSINIT)|(\\.)", "");
                    isConnectionAlive=true;
                    Log.d("Bytes from OBD", buffer);
                    // Only hex replies are data; other text such as SEARCHING or NODATA goes to
                    // the status branch below.
                    if (buffer.matches("([0-9A-F])+")) {
                        /**
                         * Check if connected to ELM 327
                         */
                        if (!isConnectedToELM) {
                            // The true-true status is reported only on the first hex reply after a
                            // period with no adapter link, not on every reply.
                            bt_callback.onConnectionStatusChange(true, true, mmDevice);
                        }
                        isConnectedToELM = true;

                        // Split the hex response into bytes: mode, PID, then data bytes A, B, ...
                        result = new ArrayList<>();
                        start = 0;
                        // Every two hex characters become one value: "410D32" gives [0x41, 0x0D,
                        // 0x32], so result.get(2) holds the first data byte; an odd final
                        // character is dropped.
                        for (int i = 2; i <= buffer.length(); i += 2) {
                            result.add(Integer.decode("0x" + buffer.substring(start, i)));
                            start = i;
                        }

                        // Get speed
                        if (buffer.startsWith(ObdCommand.speed)) {
                            // The speed reply carries one data byte, so for "410D32" the speed is
                            // 0x32 = 50.
                            double metricReceivedSpeed = result.get(2);
                            /**
                             * A lower speed is averaged with the previous one for the distance calculation
                             */
                            if (metricReceivedSpeed < metricSpeed) {
                                // A drop in speed uses the mean of the old and new readings for
                                // this interval: with 60 before and 40 now, 50 is used.
                                metricSpeed = (metricSpeed + metricReceivedSpeed) / 2;
                            } else {
                                metricSpeed = metricReceivedSpeed;
                            }

                            // Calculate distance based on the time and speed
                            endTime = System.currentTimeMillis();
                            // The distance for the interval is speed times 0.28 times the elapsed
                            // seconds: 50 over 1500 ms gives 50 * 0.28 * 1.5 = 21; a speed of zero
                            // adds nothing.
                            currentMetricDistance = metricSpeed > 0 ? (metricSpeed * 0.28) * ((endTime - startTime) / 1000.0) : 0.0;

                            // Resetting startTime right after the reading makes each speed sample
                            // cover only the time since the previous one.
                            startTime = System.currentTimeMillis();

                            metricDistance += currentMetricDistance;

                            // The averaged value was only for the distance step; the next
                            // comparison uses the raw reading.
                            metricSpeed = metricReceivedSpeed;

                            bt_callback.onDistanceTravelled(currentMetricDistance, AVL_Service.SDUnitOfDistance.equalsIgnoreCase("Mile") ? metricReceivedSpeed / 1.60934 : metricReceivedSpeed, metricDistance);

                            // While moving, the next request is the codes-cleared distance if the
                            // adapter supports it; when stopped, only speed is polled.
                            if (currentMetricDistance > 0.0) {
                                TaxiPlexer.WriteinLogFile("OBD", AVL_Service.get_HHMMSSsss() + "\t" + (AVL_Service.SDUnitOfDistance.equalsIgnoreCase("Mile") ? metricReceivedSpeed / 1.60934 : metricReceivedSpeed) + "\t" + String.format(Locale.US, "%.2f", metricDistance) + "\t" + codesClearedDistance);

                                wait(commandDelay);
                                if (isCCDistanceCommandSupported) {
                                    sendMessage(ObdCommand.getCodesClearedDistance);
                                } else {
                                    sendMessage(ObdCommand.getSpeed);
                                }
                            } else {
                                wait(commandDelay);
                                sendMessage(ObdCommand.getSpeed);
                            }

                        }
                        // Get codes cleared distance
                        else if (buffer.startsWith(ObdCommand.codesClearedDistance)) {
                            // Reads the two data bytes as A * 256 + B, so "41310102" gives 1 * 256
                            // + 2 = 258.
                            double ecu_Distance = result.get(2) * 256 + result.get(3);
                            /**
                             * Codes Cleared
                             */
                            if ((codesClearedDistance > 0.0) && (ecu_Distance > codesClearedDistance)) {

                                // With currentMetricDistance 9, metricDistance 5200 and
                                // ref_MetricDistance 4300, the difference is 3 + 1000 - 900 = 103.
                                double metricDiff = (currentMetricDistance / 3) + 1000.0 - (metricDistance - ref_MetricDistance);

                                if (TaxiPlexer.taxiPlexer != null) {
                                    TaxiPlexer.taxiPlexer.exceptionToast(String.format(Locale.US, "Ref Distance: %.2f %s\nDifference = %.0f",
                                            (metricDistance / (AVL_Service.SDUnitOfDistance.equalsIgnoreCase("mile") ? 1609.34 : 1000.0)),
                                            AVL_Service.SDUnitOfDistance,
                                            metricDiff));
                                }

                                // Log Difference
                                TaxiPlexer.WriteinLogFile("OBD", AVL_Service.get_HHMMSSsss() + "\t" + (AVL_Service.SDUnitOfDistance.equalsIgnoreCase("Mile") ? metricSpeed / 1.60934 : metricSpeed) + "\t" + String.format(Locale.US, "%.2f", metricDistance + metricDiff + currentMetricDistance / 3) + "\t" + ecu_Distance + "\t" + String.format(Locale.US, "%.2f", metricDiff));

                                // On the first counter step ref_MetricDistance is still zero, so
                                // the difference is only shown and logged, and the baseline is
                                // set.
                                if (ref_MetricDistance > 0.0) {
                                    metricDistance += metricDiff;
                                }
                                // Continuing the example, metricDistance becomes 5303 and the new
                                // baseline is 5303 + 3 = 5306.
                                ref_MetricDistance = metricDistance + currentMetricDistance / 3;
                            }

                            // Saved on every reply so the next reply can tell whether the ECU
                            // counter has moved.
                            codesClearedDistance = ecu_Distance;

                            wait(commandDelay);
                            sendMessage(ObdCommand.getSpeed);


                        }
                    }
                    /**
                     * Non-hex status responses; while SEARCHING, wait for the next line
                     */
                    else if (!buffer.equalsIgnoreCase("SEARCHING")) {
                        if (buffer.equalsIgnoreCase("UNABLETOCONNECT")) {
                            if (isConnectedToELM) {
                                bt_callback.onConnectionStatusChange(true, false, mmDevice);
                            }
                            isConnectedToELM = false;
                        } else if (buffer.equalsIgnoreCase("NODATA")) {

                            // NODATA after a codes-cleared request turns that request off for
                            // good; NODATA after any other command turns it back on.
                            isCCDistanceCommandSupported = !lastCommand.equals(ObdCommand.getCodesClearedDistance);

                        } else if (buffer.equalsIgnoreCase("STOPPED")) {
                            // Each STOPPED reply lengthens the gap between requests by 100 ms, so
                            // 200 becomes 300 and then 400.
                            commandDelay += 100;
                        }
                        wait(commandDelay);
                        sendMessage(ObdCommand.getSpeed);
                    }

                }
            } catch (IOException e) {
                // A read failure, usually a closed socket, ends the loop; only the part of the
                // message before the first comma is logged, or "disconnected" when there is no
                // message.
                cancel();
                bt_callback.onConnectionStatusChange(false, false, mmDevice);
                LogExceptionMSG("OBD "+(e.getMessage()!=null&&e.getMessage().length()>0?e.getMessage().split(",")[0]:"disconnected"));
                break;
            } catch (Exception e) {
                // Other errors, such as a reply too short for result.get, are logged and the loop
                // goes on to read the next line.
                LogExceptionMSG("[exception in OBD_Bluetooth]\n[" + e.getMessage() + "]");
            }
        }
        cancel();
    }

    /**
     * Adds a carriage return to end the command for the adapter, and records it in lastCommand so
     * that a NODATA reply can be traced back to its request.
     */
    public void sendMessage(String msg) {

        try {
            // Locks on the stream so that writes from this thread and from other callers do not
            // mix; if connect has not set mmOutStream yet, locking on null throws and leads to
            // cancel.
            synchronized (mmOutStream) {
                mmOutStream.write((msg + "\r").getBytes());
            }
            lastCommand = msg;
            Log.d("Bytes to OBD", msg);
        } catch (Exception e) {
            // Any write failure is treated as a lost link: the thread is stopped and listeners are
            // told it is disconnected.
            cancel();
            bt_callback.onConnectionStatusChange(false, false, mmDevice);
        }
    }

    /**
     * Sends msg to each listener registered in AVL_Service.msg_listeners.
     */
    private void LogExceptionMSG(String msg) {
        for (IMessageListener msg_listener : AVL_Service.msg_listeners.values()) {
            msg_listener.exception(msg);
        }
    }

    /**
     * Clearing isReceive ends the read loop, closing the socket makes a blocked readLine throw,
     * and interrupt breaks out of a wait in progress; calling it again is harmless because the
     * socket is checked for null.
     */
    public void cancel() {
        isConnectedToELM = false;
        isConnectionAlive = false;
        isReceive = false;
        try {
            if (mmSocket != null) {
                mmSocket.close();
                mmSocket = null;
            }
        } catch (Exception e2) {

        }
        interrupt();
    }

    public String getAddress() {
        return address;
    }

    /**
     * Looks up convertPinToBytes and setPin by reflection and applies the PIN to mmDevice; any
     * failure is only printed.
     */
    public void setpin(String strPin) {
        try {
            Method byteMethod = BluetoothDevice.class
                    .getMethod("convertPinToBytes", String.class);
            byte[] strPinBytes = (byte[]) byteMethod.invoke(mmDevice, strPin);
            Method pinMethod = BluetoothDevice.class.getMethod("setPin",byte[].class);
            pinMethod.invoke(mmDevice, strPinBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests bonding through reflection and returns the call's result, or false if the lookup or
     * the call throws.
     */
    public boolean pairDevice() {
        try {
            Method m = BluetoothDevice.class.getMethod("createBond");
            return (Boolean) m.invoke(mmDevice);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Removes the bond of the device passed in, which may differ from mmDevice, and reports
     * failures to the message listeners.
     */
    protected void unpairDevice(BluetoothDevice device) {
        try {
            Method m = device.getClass()
                    .getMethod("removeBond");
            m.invoke(device);
        } catch (Exception e) {
            for (IMessageListener msg_listener : AVL_Service.msg_listeners.values())
                msg_listener.exception("[exception in OBD_bluetooth][unpairDevice][" + e.getMessage() + "]");
        }
    }

    private InputStream mmInStream;
    private OutputStream mmOutStream;
    private BluetoothDevice mmDevice = null;
    private BluetoothSocket mmSocket;
    private OBDEventsCallback bt_callback;
    private String  address;

    /**
     * Starts as the codes-cleared command, so a NODATA before any request has been sent leaves
     * that request switched off.
     */
    private String lastCommand = ObdCommand.getCodesClearedDistance;
    /**
     * Stays true until a setup failure, an I/O failure or cancel clears it.
     */
    private boolean isReceive = true;
    private boolean isCCDistanceCommandSupported = true;
    /**
     * Public, and written by both the connect and receive paths, so outside readers see the latest
     * status.
     */
    public boolean isConnectionAlive = false;
    public boolean isConnectedToELM = false;
    /**
     * Holds the last raw speed reading; it is used to average the next interval when speed drops.
     */
    private double metricSpeed = 0.0;
    private long startTime = 0L;
    private long endTime = 0L;


    private double currentMetricDistance = 0.0;
    /**
     * Running total built from speed samples and codes-cleared corrections.
     */
    private double metricDistance = 0.0;
    /**
     * Last ECU codes-cleared reading; 0 means none has been received yet.
     */
    private double codesClearedDistance = 0.0;
    /**
     * Baseline for measuring how far metricDistance has moved between two ECU counter steps.
     */
    private double ref_MetricDistance = 0.0;


    /**
     * Pause in milliseconds before each request; it only grows, by 100 for each STOPPED reply.
     */
    private int commandDelay=200;
}
