/*
 * The value goes out in upper-case hex: 125 gives "AT ST 7D", which is 500 ms at 4 ms a step.
 */
package ralleren.ncs.softmeter.obd.commands.protocol;

import ralleren.ncs.softmeter.obd.commands.ObdCommand;

/**
 * Sets how long the adapter waits for the car's reply, in steps of 4 ms, given in hex.
 */
public class TimeoutCommand extends ObdCommand {

    public TimeoutCommand(int timeout) {
        super("AT ST " + Integer.toHexString(timeout).toUpperCase());
    }
}
