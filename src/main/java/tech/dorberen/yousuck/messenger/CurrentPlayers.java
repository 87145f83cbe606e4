package tech.dorberen.yousuck.messenger;

/**
 * This event provides the names of the current players.
 */
public class CurrentPlayers extends Message {
    /** The names of the players. */
    public String[] players;

    /**
     * Instantiates a new current players event.
     *
     * @param players the players
     */
    public CurrentPlayers(String[] players) {
        // The array is kept as passed, not copied.
        this.players = players;
    }
}
