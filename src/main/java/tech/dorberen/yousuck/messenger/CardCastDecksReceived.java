package tech.dorberen.yousuck.messenger;

import com.badlogic.gdx.utils.Array;

import tech.dorberen.yousuck.server.CardCast;

/**
 * The Message is Dispatched When The CardCast Decks Are Received
 */
public class CardCastDecksReceived extends Message {
    /** The decks. */
    public Array<CardCast.Deck> decks;

    /**
     * Instantiates a new card cast decks received.
     *
     * @param decks the decks
     */
    public CardCastDecksReceived(Array<CardCast.Deck> decks) {
        // The Array reference is kept, so later changes by the sender show through.
        this.decks = decks;
    }
}
