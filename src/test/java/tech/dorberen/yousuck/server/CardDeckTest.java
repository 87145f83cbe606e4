/*
 * Loads the default deck from AnswerCards.json and QuestionCards.json with no window running. Each
 * kept question must have 2 or 3 blanks, with the same number of underscores in its text. The test
 * then draws answer cards until the pile runs out to check that drawing starts over at the first
 * card.
 */
package tech.dorberen.yousuck.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Files;

import org.junit.Test;

public class CardDeckTest {
    @Test
    public void defaultDeckLoadsAndKeepsOnlyQuestionsWithSeveralBlanks() {
        // No application is running here, so Gdx.files is set directly for CardDeck to read its
        // JSON through.
        Gdx.files = new Lwjgl3Files();
        CardDeck deck = new CardDeck("AnswerCards.json", "QuestionCards.json", "Default");

        assertTrue(deck.getAnswerCards().size >= 30);
        assertTrue(deck.getQuestionCards().size >= 6);
        for (CardInfo question : deck.getQuestionCards()) {
            assertEquals(CardInfo.TYPE.QUESTION, question.type);
            assertTrue(question.text, question.blanks >= 2 && question.blanks <= 3);
            // The limit of -1 keeps trailing empty parts, so an underscore at the end still
            // counts. For example, "Why _" splits into "Why " and "", which gives 1 blank; without
            // -1 it would split into "Why " alone and give 0.
            assertEquals(question.text, question.blanks, question.text.split("_", -1).length - 1);
        }

        // Drawing wraps round to the first card once the pile is used up.
        int answers = deck.getAnswerCards().size;
        // This first draw and the next two lines draw 2 cards, and the loop from 2 to answers
        // draws answers − 2 more. With 30 answers that is 30 draws, so the 31st must return the
        // first card again.
        CardInfo first = deck.drawCard(CardInfo.TYPE.ANSWER);
        assertEquals(CardInfo.TYPE.ANSWER, first.type);
        assertNotSame(first, deck.drawCard(CardInfo.TYPE.ANSWER));
        for (int i = 2; i < answers; i++) {
            deck.drawCard(CardInfo.TYPE.ANSWER);
        }
        assertSame(first, deck.drawCard(CardInfo.TYPE.ANSWER));
    }
}
