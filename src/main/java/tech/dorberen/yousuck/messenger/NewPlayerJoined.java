package tech.dorberen.yousuck.messenger;

/**
 * This event indicates that a new player has joined.
 */
public class NewPlayerJoined extends Message {
    /** The player name. */
    public String playerName;

    /**
     * Instantiates a new new player joined event.
     *
     * @param playerName the player name
     */
    public NewPlayerJoined(String playerName) {
        // Stored as given; null is not rejected.
        this.playerName = playerName;
    }
}
