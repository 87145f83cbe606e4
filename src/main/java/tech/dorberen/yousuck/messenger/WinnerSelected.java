package tech.dorberen.yousuck.messenger;

import java.util.UUID;

/**
 * An event indicating that the winner has been selected.
 */
public class WinnerSelected extends Message {
    /** This client is winner. */
    public boolean playerIsWinner;
    /** The name. */
    public String name;
    /** The winner uuid (marked as a {@link UUID}). */
    public UUID uuid;

    /**
     * Instantiates a new winner selected event.
     *
     * @param playerIsWinner the player is winner
     * @param name the winner's name
     * @param uuid the winner's uuid (marked as a {@link String}).
     */
    public WinnerSelected(boolean playerIsWinner, String name, String uuid) {
        this.playerIsWinner = playerIsWinner;
        this.name = name;
        // Throws IllegalArgumentException on a malformed uuid string, so the whole message fails
        // to build.
        this.uuid = UUID.fromString(uuid);
    }

    @Override
    public String toString() {
        // name is shown only for another player's win; a null name prints as "null Won!".
        return playerIsWinner ? "You Won!" : name + " Won!";
    }
}
