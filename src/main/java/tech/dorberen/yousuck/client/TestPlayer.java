/*
 * Drives a player automatically for layout testing. A DebugQuestionPlayed message (or
 * PlayerPhaseEnded for the dealer) starts shufflePlay, which queues random LEFT/RIGHT key presses
 * and then a PlayACard message. onMessage routes that message to playACard, which registers a drag
 * source for the selected card and animates it onto a ghost slot. A CardDragged message then makes
 * the table drag and release it, ending in dragStop. The fields playedCards, sentAnswer and
 * roundOver are shared across these messages and stop repeat or out-of-round plays.
 */
package tech.dorberen.yousuck.client;

import com.badlogic.gdx.math.MathUtils;

import tech.dorberen.yousuck.actions.ActionChain;
import tech.dorberen.yousuck.actions.DelayAction;
import tech.dorberen.yousuck.actions.MoveOverTimeAction;
import tech.dorberen.yousuck.actions.NotifyObserver;
import tech.dorberen.yousuck.draganddrop.Source;
import tech.dorberen.yousuck.draganddrop.Target;
import tech.dorberen.yousuck.messenger.AbandonHand;
import tech.dorberen.yousuck.messenger.KeyPressed;
import tech.dorberen.yousuck.messenger.Message;
import tech.dorberen.yousuck.messenger.PlayerPhaseEnded;
import tech.dorberen.yousuck.messenger.RoundStarting;
import tech.dorberen.yousuck.messenger.debug.CardDragged;
import tech.dorberen.yousuck.messenger.debug.DebugQuestionPlayed;
import tech.dorberen.yousuck.messenger.debug.PlayACard;
import tech.dorberen.yousuck.utilities.CardBatch;

/**
 * A class to help with Testing out the layout.
 */
public class TestPlayer extends Player {
    private TestTable testTable;
    /**
     * Index of the next ghost answer slot to fill; reset to 0 when a question is played and
     * compared with the question's blanks.
     */
    private int playedCards = 0;
    /**
     * Set once the dealer plays; playACard then does nothing until a new DebugQuestionPlayed
     * resets it.
     */
    private boolean sentAnswer = false;
    /**
     * True from AbandonHand until RoundStarting; blocks playACard in between.
     */
    private boolean roundOver = false;
    
    /**
     * Instantiates a new test player.
     *
     * @param id the id
     * @param batch the batch
     */
    public TestPlayer(int id, CardBatch batch) {
        super(id, batch);
    }
    
    @Override
    public void setTable(Table table) {
        super.setTable(table);
        // Cast requires the table to be a TestTable, otherwise a ClassCastException is thrown.
        testTable = (TestTable)table;
    }
    
    private void playACard() {
        if (sentAnswer) return;
        if (roundOver) return;
        
        Card target;
        
        // The dealer plays a single card to the accept slot per phase, hence sentAnswer is set
        // here.
        if (gameState == State.DEALER) {
            target = testTable.acceptGhost;
            sentAnswer = true;
        } else {
            // Players fill answer slots in order, e.g. the second play uses answerSlots index 1.
            target = testTable.getGhostCard(playedCards);
        }
        
        selectedCard = getCurrentHand().getSelectedCard();
        if (selectedCard != null) {
            dragAndDropManager.setSource(new Source(selectedCard) {
                @Override
                public void dragStop(Target closestTarget) {
                    selectedCard = null;
                    // A null target means the card was not over any slot, so the cards are
                    // released back.
                    if (closestTarget != null) {
                        getCurrentHand().playCard();
                        
                        if (isDealer()) {
                            getCurrentHand().animateDestroyHand(batch);
                        } else {
                            playedCards++;
                            // With 2 blanks, the first play leaves playedCards at 1 and shuffles
                            // again; the second makes it 2 and stops.
                            if (playedCards != testTable.questionCard.blanks) {
                                shufflePlay();
                            }
                        }
                        
                        // payload is the dragged card held by this Source.
                        if (payload != null) {
                            drawCard(payload);
                        }
                    } else {
                        releaseCards();
                    }
                }
            });
            
            ActionChain chain = cardActionEngine.getAction(ActionChain.class);
            // The move runs first and CardDragged is sent after it, so the release happens once
            // the card has reached the slot.
            chain.setup(
                    cardActionEngine.getAction(MoveOverTimeAction.class).setup(
                            selectedCard,
                            target.position.x,
                            target.position.y,
                            target.position.z,
                            0.0f,
                            1.0f,
                            0.0f
                    )
            );
            chain.addAction(cardActionEngine.getAction(NotifyObserver.class).setup(new CardDragged(), this.id));
            cardActionEngine.runAction(chain);
        }
    }
    
    private void shufflePlay() {
        ActionChain chain = cardActionEngine.getAction(ActionChain.class);
        // Runs a random number of steps, bounded by twice the hand size, each a LEFT or RIGHT key
        // message followed by a 1.5-second delay, then asks to play the card left selected.
        for(int i = 0; i < MathUtils.random(getCurrentHand().count() * 2); i++ ) {
            if(MathUtils.randomBoolean()) {
                chain.addAction(cardActionEngine.getAction(NotifyObserver.class).setup(new KeyPressed(KeyPressed.Key.RIGHT), this.id));
            } else {
                chain.addAction(cardActionEngine.getAction(NotifyObserver.class).setup(new KeyPressed(KeyPressed.Key.LEFT), this.id));
            }
            chain.addAction(cardActionEngine.getAction(DelayAction.class).setup(1.5f));
        }
        chain.addAction(cardActionEngine.getAction(NotifyObserver.class).setup(new PlayACard(false), this.id));
        cardActionEngine.runAction(chain);
    }
    
    @Override
    public void onMessage(final Message message) {
        // Only an active player with a question on the table starts playing, and the per-question
        // counters are cleared first.
        if (message instanceof DebugQuestionPlayed) { // A question card has to be on the table before playing.
            if (gameState == State.PLAYER &&
                    playerState != PlayerState.NA &&
                    testTable.questionCard != null) {
                playedCards = 0;
                sentAnswer = false;
                shufflePlay();
            }
        } else if (message instanceof CardDragged) {
            // Drags and releases on the table so the pending source is dropped, which leads to
            // dragStop above.
            testTable.drag(0, 0, false, false);
            testTable.release();
        } else if (message instanceof PlayerPhaseEnded) {
            // A dealer that has not yet answered waits 5 seconds, then shuffles and plays through
            // PlayACard(true).
            if (gameState == State.DEALER && !sentAnswer) {
                cardActionEngine.runAction(cardActionEngine.getAction(ActionChain.class).setup(
                        cardActionEngine.getAction(DelayAction.class).setup(5),
                        cardActionEngine.getAction(NotifyObserver.class).setup(new PlayACard(true), id)
                ));
            }
        } else if (message instanceof PlayACard) {
            if (((PlayACard)message).shuffle) {
                shufflePlay();
            } else {
                playACard();
            }
        } else if(message instanceof AbandonHand) {
            // The round flags are updated before the base handler runs.
            roundOver = true;
            super.onMessage(message);
        } else if (message instanceof RoundStarting) {
            roundOver = false;
            super.onMessage(message);
        } else {
            super.onMessage(message);
        }
    }
}
