package tech.dorberen.yousuck.messenger;

/**
 * An interface for the observers
 */
public interface Observer {
    /**
     * onMessage happens when a message of the desired type is dispatched.
     *
     * @param message to handle.
     */
    public void onMessage(final Message message);
}
