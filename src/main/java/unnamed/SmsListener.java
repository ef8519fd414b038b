/*
 * Callback for SMS outcomes: onSmsResult gets true when the message was sent.
 */
package unnamed;

public interface SmsListener {

    public abstract void onSmsResult(boolean sent);
}
