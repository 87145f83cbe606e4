package tech.dorberen.yousuck.messenger;

import tech.dorberen.yousuck.client.Card;
import tech.dorberen.yousuck.utilities.CardBatch;

/**
 * An event for destroying a card.
 */
public class DestroyCard extends Message {
    /** The card to destroy. */
    public Card card;

    /** The batch to destroy the card from. */
    public CardBatch batch;

    /**
     * Instantiates a new destroy card event.
     *
     * @param card the card
     * @param batch the batch
     */
    public DestroyCard(Card card, CardBatch batch) {
        // Chains to the no-arg constructor so the creation stack is always recorded.
        this();
        this.card = card;
        this.batch = batch;
    }

    /**
     * Instantiates a new destroy card event. Root constructor.
     */
    public DestroyCard() {
        // Captures where the destroy was requested, which helps trace unexpected card removals; it
        // is not thrown.
        stack = new Throwable();
    }
}
