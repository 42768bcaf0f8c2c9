package elm327;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A plain stand-in for the ELM327 OBD-II adapter, a device that these machines lack. It marks the
 * device with the given address paired (or leaves it unpaired, ready to accept bonding), takes the
 * socket that Robolectric's device hands out, and answers on its streams: "OK" to each AT command,
 * and to each PID request the next reply that the script gives for it ("010D 41 0D 24", with "|"
 * between the lines of one reply). When the script holds no reply left for a request, it ends, so
 * the link drops as when a real adapter goes away.
 */
public class Elm327 extends Thread {

    public Elm327(String address, List<String> script, boolean paired) throws IOException {
        super("ELM327");
        setDaemon(true);
        this.script = new ArrayList<>(script);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setBondState(paired ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        shadowOf(device).setCreatedBond(true);
        socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        toApp = shadowOf(socket).getInputStreamFeeder();
        // The app writes without flush: flushing each write wakes this reader at once.
        shadowOf(socket).setOutputStream(new PipedOutputStream(fromApp) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                super.write(b, off, len);
                flush();
            }
        });
        start();
    }

    @Override
    public void run() {
        StringBuilder request = new StringBuilder();
        try {
            for (int c = fromApp.read(); c != -1; c = fromApp.read()) {
                if (c != '\r') {
                    request.append((char) c);
                    continue;
                }
                requests.add(request.toString());
                String reply = reply(request.toString());
                if (reply == null) {
                    return;
                }
                toApp.write((reply.replace('|', '\r') + "\r\r>").getBytes());
                toApp.flush();
                request.setLength(0);
            }
        } catch (IOException e) {
            // The app's end of the link is gone.
        }
    }

    /**
     * "OK" to an AT command, else the script's next reply to the request, or null when none is left.
     */
    private String reply(String request) {
        // Every AT command gets OK here, and no request is ever echoed. A real ELM327 echoes
        // commands until AT E0 and answers some AT commands with other text.
        if (request.startsWith("AT")) {
            return "OK";
        }
        for (Iterator<String> lines = script.iterator(); lines.hasNext(); ) {
            String line = lines.next();
            if (line.startsWith(request + " ")) {
                lines.remove();
                return line.substring(request.length() + 1);
            }
        }
        // A real ELM327 still answers a request it cannot serve, for example with NO DATA or "?".
        return null;
    }

    /**
     * The requests received, in order.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final BluetoothDevice device;
    public final BluetoothSocket socket;
    private final List<String> script;
    private final PipedOutputStream toApp;
    private final PipedInputStream fromApp = new PipedInputStream();
}
