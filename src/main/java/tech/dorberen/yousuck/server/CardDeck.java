/*
 * Holds the shuffled answer and question piles for the game and hands cards out in order. Cards
 * come either from two bundled JSON files under CardDecks/<skin>/ or from a varargs list of
 * CardInfo. drawCard keeps a separate cursor for each pile and wraps around, so once a pile is
 * used up it starts again from its first card.
 */
package tech.dorberen.yousuck.server;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

public class CardDeck {

    /**
     * Cursors into answerCards and questionCards; each points at the next card to draw and wraps
     * back to 0.
     */
    private int whiteCardIndex = 0;
    private int blackCardIndex = 0;
    private Array<CardInfo> answerCards = new Array<CardInfo>();
    private Array<CardInfo> questionCards = new Array<CardInfo>();
    private CardDeck() {}

    /**
     * The white file is a JSON array of plain strings, each becoming an ANSWER. The black file is
     * an array of objects with text and pick. Entries whose pick is 1 are left out, and the rest
     * keep pick as their blank count. Both piles are shuffled once here.
     */
    CardDeck(String whiteCardsFile, String blackCardsFile, String skin){
        this();

        JsonReader jr = new JsonReader();
        JsonValue jv = jr.parse(Gdx.files.internal("CardDecks/" + skin + "/" + whiteCardsFile));
        for(JsonValue v : jv){
            answerCards.add(new CardInfo(v.asString(), CardInfo.TYPE.ANSWER));
        }

        jv = jr.parse(Gdx.files.internal("CardDecks/" + skin + "/" + blackCardsFile));
        for(JsonValue v : jv){
            if (v.getInt("pick") == 1){
                continue;
            }

            questionCards.add(new CardInfo(v.getString("text"), v.getInt("pick"), CardInfo.TYPE.QUESTION));
        }

        answerCards.shuffle();
        questionCards.shuffle();
    }

    /**
     * Sorts the cards into the two piles by type without shuffling; GHOST, PLAYER and HELP cards
     * are logged and dropped.
     */
    CardDeck(CardInfo... cards) {
        this();
        for(CardInfo card : cards) {
            switch (card.type) {
                case QUESTION:
                    questionCards.add(card);
                    break;
                case ANSWER:
                    answerCards.add(card);
                    break;
                case GHOST:
                case PLAYER:
                case HELP:
                    Gdx.app.error("Deck Loader", "Why are you trying to load a weird card");
                    break;
            }

        }
    }


    /**
     * Returns the card under the pile's cursor and advances the cursor modulo the pile size. For
     * example, with 3 questions and the cursor at 2, the third card is returned and the cursor
     * goes back to 0. Any type other than QUESTION draws an answer, and an empty pile throws on
     * get.
     */
    CardInfo drawCard(CardInfo.TYPE type) {

        CardInfo res;

        if (type == CardInfo.TYPE.QUESTION) {
            res = questionCards.get(blackCardIndex);
            blackCardIndex = (blackCardIndex + 1) % questionCards.size;
        } else {
            res = answerCards.get(whiteCardIndex);
            whiteCardIndex = (whiteCardIndex + 1) % answerCards.size;
        }

        return res;
    }

    protected Array<CardInfo> getAnswerCards() {
        return answerCards;
    }

    protected Array<CardInfo> getQuestionCards() {
        return questionCards;
    }

    protected void addAnswerCards(Array<CardInfo> array) {
        answerCards.addAll(array);
    }

    protected void addQuestionCards(Array<CardInfo> array) {
        questionCards.addAll(array);
    }

    @Override
    public String toString() {
        return "White: [" + whiteCardIndex + "/" + answerCards.size + "] Black: [" + blackCardIndex + "/" + questionCards.size + "]";
    }
}
