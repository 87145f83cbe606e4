package tech.dorberen.yousuck.messenger;

import tech.dorberen.yousuck.server.Player;

/**
 * This event carries updated player scores. Can be an
 * array of players or a single player.
 */
public class ScoreUpdate extends Message {
    /** The scores. */
    public Player[] scores;

    /**
     * Instantiates a new score update.
     *
     * @param scores the scores
     */
    public ScoreUpdate(Player...scores) {
        // One player or many can be passed; the array is kept, not copied.
        this.scores = scores;
    }
}
