package tech.dorberen.yousuck.messenger;

import tech.dorberen.yousuck.server.CardInfo;

/**
 * This event is sent from the server to indicate that another player has an answer card.
 */
public class PlayersAnswerCardsReceived extends AnswerCardsReceived {
    /** The owner uuid. */
    public String ownerId;

    /**
     * Instantiates a new players answer cards received.
     *
     * @param ownerId the owner uuid
     * @param infos the infos
     */
    public PlayersAnswerCardsReceived(String ownerId, CardInfo... infos) {
        // The implicit super() uses the varargs constructor with no arguments, so cards is an
        // empty array until the next line.
        this.ownerId = ownerId;
        cards = infos;
    }
}
