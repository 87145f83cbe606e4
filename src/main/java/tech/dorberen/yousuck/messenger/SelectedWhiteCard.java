package tech.dorberen.yousuck.messenger;

import tech.dorberen.yousuck.client.Card;

/**
 * An event indicating that the player has selected a white card or group of white cards for a question card 
 * with more than one blank
 */
public class SelectedWhiteCard extends Message {
    /** The card or cards selected. */
    public Card[] cards;

    /**
     * Instantiates a new selected white card event.
     *
     * @param cards the card or cards selected.
     */
    public SelectedWhiteCard(Card...cards) {
        // One card per blank, as passed; the array is kept, not copied.
        this.cards = cards;
    }
}
