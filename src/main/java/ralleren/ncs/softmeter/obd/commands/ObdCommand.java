/*
 * Writes one command to the adapter and reads its reply up to the '>' prompt, dropping the reply
 * text, so the next command starts once the adapter is ready again. The static strings are the two
 * OBD requests and the space-free reply prefixes that mark their answers.
 */
package ralleren.ncs.softmeter.obd.commands;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A request to the ELM327 adapter, and the OBD-II requests and reply prefixes that the receive
 * loop uses.
 */
public class ObdCommand {

    /**
     * Mode 01 PID 0D, the vehicle speed in km/h; its reply starts with 410D once spaces are removed.
     */
    public static final String getSpeed = "010D";
    public static final String speed = "410D";
    /**
     * Mode 01 PID 31, the distance in km since the trouble codes were cleared.
     */
    public static final String getCodesClearedDistance = "0131";
    public static final String codesClearedDistance = "4131";

    public ObdCommand(String command) {
        this.command = command;
    }

    /**
     * Sends the command with a carriage return and reads the reply up to the adapter's '>' prompt.
     */
    public void run(InputStream in, OutputStream out) throws IOException {
        out.write((command + "\r").getBytes());
        out.flush();
        // A stream end (-1) before the prompt throws instead of looping forever.
        for (int c = in.read(); c != '>'; c = in.read()) {
            if (c == -1) {
                throw new IOException("OBD link closed");
            }
        }
    }

    private final String command;
}
