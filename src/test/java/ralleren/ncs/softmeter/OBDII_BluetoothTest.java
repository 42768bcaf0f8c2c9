/*
 * Drives the whole app under Robolectric against a scripted Elm327 thread. Each test gives the
 * adapter its replies, launches TaxiPlexer through StartApp.start, and then waits in drive() until
 * the OBD thread has ended. That happens once the script runs out and the link drops. The
 * assertions read the requests the adapter got, the toasts shown, the screen text and the OBD and
 * Exception log files.
 */
package ralleren.ncs.softmeter;

import static elm327.StartApp.ADDRESS;
import static elm327.StartApp.drive;
import static elm327.StartApp.log;
import static elm327.StartApp.screen;
import static elm327.StartApp.start;
import static elm327.StartApp.toasts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import elm327.Elm327;
import ralleren.ncs.AVL_Service;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's jobs, from TaxiPlexer's start through AVL_Service and OBDII_Bluetooth, against the
 * ELM327 stand-in. Distances depend on real time, so only what the code guarantees is asserted.
 */
@RunWith(RobolectricTestRunner.class)
public class OBDII_BluetoothTest {

    @Test
    public void connectSendsTheInitCommandsThenPollsSpeed() throws Exception {
        Elm327 adapter = new Elm327(ADDRESS, List.of("010D 41 0D 00"), true);
        start("Km");
        drive();
        // The four AT setup commands come first, then the speed requests. The second 010D finds no
        // script line, so the adapter records it and ends.
        assertEquals(List.of("AT E0", "AT L0", "AT ST 7D", "AT SP 0", "010D", "010D"), adapter.requests);
        assertEquals(List.of("OBD adapter connected", "OBD vehicle data received"), toasts().subList(0, 2));
    }

    @Test
    public void anUnpairedAdapterIsAskedToBondAndReceivesNoCommand() throws Exception {
        Elm327 adapter = new Elm327(ADDRESS, List.of("010D 41 0D 00"), false);
        start("Km");
        drive();
        // The adapter accepts bonding, so the bond state ends BONDED, yet no command reaches it in
        // this run.
        assertEquals(BluetoothDevice.BOND_BONDED, adapter.device.getBondState());
        assertEquals(List.of(), adapter.requests);
    }

    @Test
    public void speedRepliesShowTheSpeedInMphAndAGrowingDistance() throws Exception {
        // C8 hex is 200 km/h, and each 0131 reply of 00 05 reports 5 km since the codes were
        // cleared.
        new Elm327(ADDRESS, List.of("010D 41 0D C8", "0131 41 31 00 05", "010D 41 0D C8", "0131 41 31 00 05",
                "010D 41 0D C8", "010D 41 0D C8"), true);
        start("Mile");
        drive();
        // 200 km/h is 124 mph.
        assertTrue(screen(), screen().matches("124 mph\n0\\.\\d*[1-9]\\d* Mile"));
        // In each OBD log line, the second tab field holds the speed in mph (200 / 1.609344 =
        // 124.27…), and the third must grow from line to line.
        String[] lines = log("OBD").split("\n");
        assertTrue(lines.length >= 2);
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], lines[i].split("\t")[1].startsWith("124.27"));
            assertTrue(i == 0 || Double.parseDouble(lines[i].split("\t")[2]) > Double.parseDouble(lines[i - 1].split("\t")[2]));
        }
    }

    @Test
    public void codesClearedStepsAreToastedAndCorrectTheDistanceFromTheSecondOn() throws Exception {
        // 24 hex is 36 km/h, and the cleared-codes distance steps through 5, 6 and 7 km.
        new Elm327(ADDRESS, List.of("010D 41 0D 24", "0131 41 31 00 05", "010D 41 0D 24", "0131 41 31 00 06",
                "010D 41 0D 24", "0131 41 31 00 07", "010D 41 0D 24", "010D 41 0D 24"), true);
        start("Km");
        drive();
        Pattern step = Pattern.compile("Ref Distance: (\\S+) Km\nDifference = (\\d+)");
        int steps = 0;
        for (String toast : toasts()) {
            Matcher m = step.matcher(toast);
            if (m.matches()) {
                steps++;
                // The first step only sets the reference, so neither step reports a corrected total.
                assertTrue(toast, Double.parseDouble(m.group(1)) < 0.5 && Integer.parseInt(m.group(2)) > 900);
            }
        }
        // One toast for each of the two steps, 5 to 6 and 6 to 7.
        assertEquals(2, steps);
        // Lines with five tab fields are the step entries, one per toast.
        assertEquals(2, log("OBD").lines().filter(line -> line.split("\t").length == 5).count());
        double km = Double.parseDouble(screen().split("\n")[1].split(" ")[0]);
        // The shown trip lies between 0.9 and 1.1 km, close to one 1 km step rather than two.
        assertTrue(screen(), km > 0.9 && km < 1.1);
    }

    @Test
    public void statusRepliesAreHandled() throws Exception {
        // "|" splits a reply into lines, so the first speed reply comes as SEARCHING... and then
        // 41 0D 00.
        Elm327 adapter = new Elm327(ADDRESS, List.of("010D SEARCHING...|41 0D 00", "010D 41 0D 24", "0131 NO DATA",
                "010D UNABLE TO CONNECT", "010D 41 0D 24", "010D 41 0D 24"), true);
        start("Km");
        drive();
        // SEARCHING is read through to its data; after NO DATA to 0131, only speed is requested.
        assertEquals(List.of("010D", "010D", "0131", "010D", "010D", "010D", "010D"), adapter.requests.subList(4, adapter.requests.size()));
        // Connected and data-received each appear twice, with one disconnect at the end, while the
        // requests after index 4 hold no second AT set.
        assertEquals(List.of("OBD adapter connected", "OBD vehicle data received", "OBD adapter connected",
                "OBD vehicle data received", "OBD adapter disconnected"), toasts());
    }

    @Test
    public void aLostLinkIsReportedAndLogged() throws Exception {
        new Elm327(ADDRESS, List.of("010D 41 0D 24"), true);
        start("Km");
        drive();
        assertEquals("OBD adapter disconnected", toasts().get(toasts().size() - 1));
        // Which of the two PipedInputStream messages is logged depends on which side of the pipe
        // notices the drop first.
        assertTrue(log("Exception").matches("(?s).*\tOBD (Pipe broken|Write end dead)\n.*"));
    }

    @Test
    public void destroyingTheServiceClosesTheLink() throws Exception {
        Elm327 adapter = new Elm327(ADDRESS, Collections.nCopies(100, "010D 41 0D 00"), true);
        ServiceController<AVL_Service> service = start("Km");
        // Waits up to 5 s (100 × 50 ms) for the four AT commands and two speed requests, so the
        // link is busy when the service is destroyed.
        for (int i = 0; i < 100 && adapter.requests.size() < 6; i++) {
            Thread.sleep(50);
        }
        service.destroy();
        int sent = adapter.requests.size();
        // A full second with no new request shows that the thread has stopped sending.
        Thread.sleep(1000);
        assertEquals(sent, adapter.requests.size());
        assertFalse(adapter.socket.isConnected());
        // Waits out any OBD_ thread still alive and runs the looper work still pending.
        drive();
    }

    @Test
    public void pairingHelpersSetThePinBondAndUnbond() throws Exception {
        BluetoothDevice device = new Elm327(ADDRESS, List.of(), false).device;
        OBDII_Bluetooth obd = new OBDII_Bluetooth(device);
        obd.setpin("1234");
        // The Robolectric shadow records the PIN bytes set on the device.
        assertArrayEquals("1234".getBytes(), shadowOf(device).getPin());
        assertTrue(obd.pairDevice());
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
        obd.unpairDevice(device);
        // Unpairing returns the bond state to NONE.
        assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());
    }
}
