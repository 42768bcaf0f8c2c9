/*
 * Two sinks for text from other parts: errors and short notices.
 */
package ralleren.ncs;

/**
 * Receives the errors and notices that the app's parts report to the user.
 */
public interface IMessageListener {
    void exception(String msg);
    void exceptionToast(String msg);
}
