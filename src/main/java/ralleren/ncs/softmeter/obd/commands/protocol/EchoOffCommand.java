/*
 * Sends AT E0 so that replies no longer begin with the echoed command.
 */
package ralleren.ncs.softmeter.obd.commands.protocol;

import ralleren.ncs.softmeter.obd.commands.ObdCommand;

/**
 * Turns off the echo of each command.
 */
public class EchoOffCommand extends ObdCommand {

    public EchoOffCommand() {
        super("AT E0");
    }
}
