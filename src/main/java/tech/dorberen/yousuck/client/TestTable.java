package tech.dorberen.yousuck.client;

import tech.dorberen.yousuck.actions.ActionChain;
import tech.dorberen.yousuck.actions.CardActionEngine;
import tech.dorberen.yousuck.actions.DelayAction;
import tech.dorberen.yousuck.actions.NotifyObserver;
import tech.dorberen.yousuck.draganddrop.DragAndDrop;
import tech.dorberen.yousuck.messenger.debug.DebugQuestionPlayed;
import tech.dorberen.yousuck.utilities.CardBatch;

/**
 * A class to help with Testing out the layout.
 */
public class TestTable extends Table {
    /**
     * Instantiates a new test table.
     *
     * @param cardActionEngine the card actions engine
     * @param batch the batch for drawing the scene
     * @param dragAndDropManager the drag and drop manager
     * @param player the player
     * @param id the id
     */
    TestTable(CardActionEngine cardActionEngine, CardBatch batch, DragAndDrop dragAndDropManager, Player player,  int id) {
        super(cardActionEngine, batch, dragAndDropManager, player, id);
    }
    
    @Override
    public void drawQuestionCard(Card card) {
        // The question card must be drawn before players are told to answer it.
        super.drawQuestionCard(card);
        
        // Now that we have a question card, dispatch a message to the player to test it out.
        cardActionEngine.runAction(cardActionEngine.getAction(ActionChain.class).setup(
                cardActionEngine.getAction(DelayAction.class).setup(4.5f),
                cardActionEngine.getAction(NotifyObserver.class).setup(new DebugQuestionPlayed(), id)
        ));
        // Runs immediately, well before the 4.5 second message is sent.
        release();
    }

    /**
     * Gets a "Ghost Card" from the table.
     *
     * @param i card index
     * @return a Card in the game for testing purposes
     */
    public Card getGhostCard(int i) {
        // An index outside answerSlots throws rather than returning null.
        return answerSlots.get(i);
    }
}
