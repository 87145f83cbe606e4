package tech.dorberen.yousuck.messenger;

/**
 * An event indicating that this device was or wasn't selected as the dealer.
 */
public class DealerSelected extends Message {
    /** The player is dealer. */
    public boolean playerIsDealer;

    /**
     * Instantiates a new dealer selected event.
     *
     * @param playerIsDealer the player is dealer
     */
    public DealerSelected(boolean playerIsDealer) {
        // Each device gets its own instance saying whether it is the dealer.
        this.playerIsDealer = playerIsDealer;
    }

    @Override
    public String toString() {
        // Used for logging; wording depends only on playerIsDealer.
        return playerIsDealer ? "This player is the dealer" : "This player is not the dealer";
    }
}
