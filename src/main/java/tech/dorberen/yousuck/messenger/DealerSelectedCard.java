package tech.dorberen.yousuck.messenger;

import tech.dorberen.yousuck.client.Card;

/**
 * This event is sent to the main client/gdx game to animate it for the dealer.
 */
public class DealerSelectedCard extends Message {
    /** The card. */
    public Card card;

    /**
     * Instantiates a new dealer selected card.
     *
     * @param card the card
     */
    public DealerSelectedCard(Card card) {
        // The card reference is shared with the sender, not copied.
        this.card = card;
    }
}
