/*
 * Appends the protocol's one-character code to AT SP, so AUTO gives "AT SP 0", the string the
 * tests expect.
 */
package ralleren.ncs.softmeter.obd.commands.protocol;

import ralleren.ncs.softmeter.obd.commands.ObdCommand;
import ralleren.ncs.softmeter.obd.enums.ObdProtocols;

/**
 * Selects the OBD-II protocol that the adapter talks to the car.
 */
public class SelectProtocolCommand extends ObdCommand {

    public SelectProtocolCommand(ObdProtocols protocol) {
        super("AT SP " + protocol.getValue());
    }
}
