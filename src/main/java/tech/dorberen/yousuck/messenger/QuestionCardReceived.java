package tech.dorberen.yousuck.messenger;

import tech.dorberen.yousuck.server.CardInfo;

/**
 * This event represents the received QuestionCard
 */
public class QuestionCardReceived extends Message{
    /** The card. */
    public CardInfo card;

    /**
     * Instantiates a new question card received.
     *
     * @param info the card info
     */
    public QuestionCardReceived(CardInfo info) {
        // The card info reference is shared with the sender.
        this.card = info;
    }
}
