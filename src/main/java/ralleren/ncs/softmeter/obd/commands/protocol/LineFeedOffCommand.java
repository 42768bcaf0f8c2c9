/*
 * Sends AT L0; run() reads the adapter's answer and drops it up to the prompt.
 */
package ralleren.ncs.softmeter.obd.commands.protocol;

import ralleren.ncs.softmeter.obd.commands.ObdCommand;

/**
 * Ends the adapter's lines with a carriage return alone.
 */
public class LineFeedOffCommand extends ObdCommand {

    public LineFeedOffCommand() {
        super("AT L0");
    }
}
