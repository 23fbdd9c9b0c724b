package philips.myremote.textentry;

/**
 * Internal API for text entry types.
 *
 */
public interface TextEntry {
    /**
     * Called for each symbol which are sent on the remote.
     *
     * @param ch the character code to send
     */
    void sendChar(final int ch);

    /**
     * Called for send code for back button.
     */
    void sendBackCode();

    /**
     * Stops internal threads for TextEntry object.
     */
    void stopSender();
}
