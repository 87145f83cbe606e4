package tech.dorberen.yousuck.messenger;

/**
 * This event reports network status messages.
 */
public class NetworkStatus extends Message {
    /** The status. */
    public String status;

    /**
     * Instantiates a new network status.
     *
     * @param status the status
     */
    public NetworkStatus(String status) {
        // Free-form text; null is not rejected.
        this.status = status;
    }
}
