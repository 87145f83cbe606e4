/*
 * Holds one player's two hands: the player's own answer hand and a hand of other players' answer
 * sets. Input goes to whichever is current, which is the answer hand normally and the answer-set
 * hand while the player is dealer. Key messages and SwipeInterface touch callbacks select, scroll,
 * drag and play cards, while the Table decides whether a played card is accepted. DealerSelected
 * switches between player and dealer, stacking or spreading the hands, and RoundStarting clears
 * the previous round's answer sets. GameManager sets the engine, drag-and-drop manager and table
 * after construction, in that order.
 */
package tech.dorberen.yousuck.client;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

import tech.dorberen.yousuck.actions.CardActionEngine;
import tech.dorberen.yousuck.draganddrop.DragAndDrop;
import tech.dorberen.yousuck.draganddrop.Source;
import tech.dorberen.yousuck.draganddrop.Target;
import tech.dorberen.yousuck.messenger.AbandonHand;
import tech.dorberen.yousuck.messenger.DealerSelected;
import tech.dorberen.yousuck.messenger.KeyPressed;
import tech.dorberen.yousuck.messenger.Message;
import tech.dorberen.yousuck.messenger.Observer;
import tech.dorberen.yousuck.messenger.RoundStarting;
import tech.dorberen.yousuck.messenger.WinnerSelected;
import tech.dorberen.yousuck.server.CardInfo;
import tech.dorberen.yousuck.utilities.CardBatch;
import tech.dorberen.yousuck.utilities.ObserverManager;
import tech.dorberen.yousuck.utilities.SwipeInterface;

public class Player implements Disposable, Observer, SwipeInterface {
    /**
     * Sub-state used while gameState is PLAYER. Key input is handled only in DISPLAY and
     * SELECTING_CARD.
     */
    enum PlayerState {
        NA,
        WAITING,
        DISPLAY,        // Drawing answer cards
        SELECTING_CARD, // Waiting for user to play a card.
        PLAYED_CARD         // Player has played their card
    }

    enum State {
        WAITING,
        PLAYER,
        DEALER
    }

    protected CardActionEngine cardActionEngine;
    DragAndDrop dragAndDropManager;

    /**
     * The card being dragged, or null when no drag is in progress. It is also reset on
     * RoundStarting.
     */
    protected Card selectedCard;
    protected Hand hand;
    protected Hand playerIconHand;

    protected int id;

    protected State gameState;
    protected PlayerState playerState;
    protected Table table;

    protected CardBatch batch;

    public Player(int id, CardBatch batch) {
        this.id = id;
        hand = new Hand(CardInfo.TYPE.ANSWER, id);
        playerIconHand = new Hand(CardInfo.TYPE.PLAYER, id);
        gameState = State.WAITING;
        playerState = PlayerState.NA;

        this.batch = batch;
        ObserverManager.getInstance().addObserver(this, id);
    }

    public void setCardActionEngine(CardActionEngine cardActionEngine) {
        this.cardActionEngine = cardActionEngine;
        hand.setCardActionEngine(cardActionEngine);
        playerIconHand.setCardActionEngine(cardActionEngine);
    }

    public void setDragAndDropManager(DragAndDrop dragAndDropManager) {
        this.dragAndDropManager = dragAndDropManager;
    }

    Hand getCurrentHand() {
        return gameState == State.DEALER ? playerIconHand : hand;
    }

    /**
     * The dealer branch reads getCurrentHand before changing gameState, so it stacks the hand that
     * was in use before this call. The player branch changes state first, so it spreads the answer
     * hand.
     */
    private void setPlayerState(boolean isDealer) {
        if (isDealer) {
            getCurrentHand().stackHand();
            gameState = State.DEALER;
            playerState = PlayerState.NA;
        }
        else {
            gameState = State.PLAYER;
            playerState = PlayerState.WAITING;
            getCurrentHand().unstackHand();
        }
    }

    public void drawCard(Array<Card> cards) {
        drawCard(cards.toArray());
    }

    /**
     * Each card goes to the hand for its type and into the batch. Then the current hand replays
     * its draw animation, even when it is not the hand that received the cards.
     */
    public void drawCard(final Card... cards) {
        for (Card card : cards) {
            switch (card.type) {
                case ANSWER:
                    hand.addCard(card);
                    break;
                case PLAYER:
                    playerIconHand.addCard(card);
                    break;
                case QUESTION:
                case GHOST:
                   Gdx.app.error("REALLY BAD", "This should never happen");
                   break;
                default:
                    break;
            }

            batch.add(card);
        }

        getCurrentHand().drawCardAnimation(false);
    }

    /**
     * If the hand's selection is not the dragged card, the selection is re-read from depth and the
     * hand is laid out again. Nothing happens for an empty hand.
     */
    protected void releaseCards() {
        Card currentCard = getCurrentHand().getSelectedCard();
        if (currentCard != null && currentCard != selectedCard)
            getCurrentHand().recalculateAndRepositionHand();
    }

    private void dragCards(float x, float y) {
        getCurrentHand().dragCards(x, y);
    }

    /**
     * Also puts the player in the non-dealer state, which animates the answer hand, so the engine
     * must already be set.
     */
    public void setTable(Table table) {
        this.table = table;
        setPlayerState(false);
    }

    @Override
    public void onMessage(Message message) {
        // Only a dealer reacts, by spreading the answer-set hand again.
        if (message instanceof WinnerSelected || message instanceof AbandonHand) {
            switch (gameState) {
                case DEALER:
                    getCurrentHand().unstackHand();
                    break;
            }

        } else if (message instanceof DealerSelected) {
            DealerSelected dealerSelected = ((DealerSelected) message);
            setPlayerState(dealerSelected.playerIsDealer);
        } else if(message instanceof RoundStarting) {
            selectedCard = null;
            playerIconHand.animateDestroyHand(batch);
        } else if (message instanceof KeyPressed) {
            if (playerState == PlayerState.DISPLAY || playerState == PlayerState.SELECTING_CARD) {
                switch (((KeyPressed) message).key) {
                    case SELECT:
                    case UP:
                        // We're displaying answers, play the cards
                        if (playerState == PlayerState.DISPLAY) {
                            table.playCard();
                        }
                        // Determine if there's a card we can play
                        else {
                            // A dealer passes the selected card to acceptAnswer. A player offers
                            // it to the table and removes it from the hand only if the table
                            // accepts it.
                            Card card = getCurrentHand().getSelectedCard();
                            if (gameState == State.DEALER)
                                table.acceptAnswer(card);
                            else if (card != null) {
                                // Take the card out of the batch while the table decides; put it back if refused
                                batch.remove(card);
                                if (table.playCard(card))
                                    getCurrentHand().playCard();
                                else
                                    batch.add(card);
                            }
                        }
                        break;

                    case LEFT:
                        getCurrentHand().rotateHand(true);
                        break;

                    case RIGHT:
                        getCurrentHand().rotateHand(false);
                        break;
                }
            }
        }
    }

    /**
     * Returns the hit card with the smallest score, or null if the ray hits none. The score is the
     * squared ray distance from GameManager.intersects plus the card's absolute z. Example: a card
     * hit at 0.2 with z 0 beats one hit at 0.1 with z 0.5, because their scores are 0.2 and 0.6.
     */
    public Card getObject (Ray ray) {
        Card result = null;
        float distance = -1;

        for (int i = 0; i < getCurrentHand().cards.size; ++i) {
            final Card instance = getCurrentHand().cards.get(i);

            float dist2 = GameManager.intersects(instance.worldTransform, ray, instance.frontModel);
            if (dist2 >= 0) {
                // Favour cards whose depth is closest to the hand's plane
                dist2 += Math.abs(instance.position.z);

                if (distance < 0 || dist2 < distance) {
                    result = instance;
                    distance = dist2;
                }
            }
        }

        return result;
    }

    /**
     * Tapping the card that is already selected shows help. Tapping any other card of the current
     * hand selects it and re-centres the hand.
     */
    public void tapCard(Card value) {
        if (value == null)
            return;

       if (getCurrentHand().getSelectedCard() == value) {
           table.showHelp();
       } else  {
            getCurrentHand().setCurrentCard(value);
        }
    }

    @Override
    public void tap(Ray ray) {
        Card touched = getObject(ray);
        tapCard(touched);
    }

    @Override
    public void drag(float x, float y, boolean draggingX, boolean draggingY) {
        // Moves only the card being dragged and keeps its depth.
        if (selectedCard != null)
            selectedCard.setPosition(selectedCard.position.x + x, selectedCard.position.y + y, selectedCard.position.z);
    }

    @Override
    public void drag(float x, float y, float touchX, float touchY, boolean draggingX, boolean draggingY) {
        // Horizontal drags scroll the whole current hand, except while answers are displayed. They
        // take priority over vertical drags.
        if (draggingX) {
            if (playerState != PlayerState.DISPLAY)
                dragCards(x, 0);
        }
        // Handle drag and drop of a card onto the table
        else if (draggingY && playerState == PlayerState.SELECTING_CARD && selectedCard == null) {
            selectedCard = getCurrentHand().getSelectedCard();
            if (selectedCard != null) {

                // Only start dragging when the touch lands on the selected card
                if (selectedCard.getRect().contains(touchX, touchY)) {
                    // dragStop clears the dragged card in both outcomes. When the card is dropped
                    // on a target, the selected card leaves the hand, a dealer also clears its
                    // answer sets, and any payload is drawn in. When it is dropped nowhere, the
                    // hand re-centres.
                    dragAndDropManager.setSource(new Source(selectedCard) {
                        @Override
                        public void dragStop(Target target) {
                            selectedCard = null;
                            if (target != null) {

                                // If we're the dealer, overwrite the answers with a new question.
                                getCurrentHand().playCard();
                                if (isDealer()) {
                                    getCurrentHand().animateDestroyHand(batch);
                                }

                                if (payload != null) {
                                    drawCard(payload);
                                }
                            } else
                                releaseCards();
                        }
                    });                }
                else
                    selectedCard = null;
            }
        }
    }

    @Override
    public void release() {
        releaseCards();
    }

    @Override
    public void dispose() {
        // Disposes the CardBatch that was passed to the constructor; this class does not create
        // it.
        batch.dispose();
    }

    public boolean isDealer() {
        return gameState == State.DEALER;
    }
}
