/*
 * Each constant carries the character that SelectProtocolCommand appends to AT SP; AUTO's '0'
 * gives "AT SP 0".
 */
package ralleren.ncs.softmeter.obd.enums;

/**
 * The OBD-II protocols that the ELM327 can be set to, with the code that AT SP takes.
 */
public enum ObdProtocols {
    /**
     * The adapter searches for the car's protocol itself.
     */
    AUTO('0');

    ObdProtocols(char value) {
        this.value = value;
    }

    public char getValue() {
        return value;
    }

    private final char value;
}
