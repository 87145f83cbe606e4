package tech.dorberen.yousuck.messenger;

import tech.dorberen.yousuck.server.CardCast;
import tech.dorberen.yousuck.server.CardInfo;

/**
 * The Message is Dispatched Whenever A CardCast deck is selected.
 */
public class CardCastDeckDetailsReceived extends Message {
    /** The Details. */
    public CardInfo[] cards;
    /** The deck itself. */
    public CardCast.Deck deck;

    /**
     * Sets the deck.
     *
     * @param deck the new deck
     */
    public void setDeck(CardCast.Deck deck) {
        // deck and cards are set separately and stay null until their setters run.
        this.deck = deck;
    }

    /**
     * Sets the cards.
     *
     * @param cards the new cards
     */
    public void setCards(CardInfo... cards) {
        // No arguments stores an empty array; a passed array is kept, not copied.
        this.cards = cards;
    }
}
