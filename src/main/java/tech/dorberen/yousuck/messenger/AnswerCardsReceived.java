package tech.dorberen.yousuck.messenger;

import tech.dorberen.yousuck.server.CardInfo;

/**
 * This event has all the white cards for this device's hand. It is sent
 * from the server and only to the device that needs it.
 */
public class AnswerCardsReceived extends Message {
    /** The cards. */
    public CardInfo[] cards;
    
    /**
     * Instantiates a new answer cards received event.
     *
     * @param infos the infos
     */
    public AnswerCardsReceived(CardInfo... infos) {
        // The varargs array is kept as passed, not copied; no arguments gives an empty array.
        cards = infos;
    }
}
