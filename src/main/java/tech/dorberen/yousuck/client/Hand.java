/*
 * Keeps an ordered list of cards of one type plus the index of the selected card, and lays the
 * cards out by running timed actions on a CardActionEngine. That engine must be set before any
 * method that animates. Each card's target x is its index minus the selected index, so the
 * selected card sits at x 0 with its neighbours one unit to each side. When the index is -1, it is
 * recovered from the card whose z is nearest zero. Changes of selection are announced with
 * SelectedCardChanged under the hand's id, and animateDestroyHand ends by posting DestroyCard
 * messages.
 */
package tech.dorberen.yousuck.client;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;

import tech.dorberen.yousuck.actions.ActionChain;
import tech.dorberen.yousuck.actions.CardActionEngine;
import tech.dorberen.yousuck.actions.DelayAction;
import tech.dorberen.yousuck.actions.MoveOverTimeAction;
import tech.dorberen.yousuck.actions.NotifyObserver;
import tech.dorberen.yousuck.actions.RotateOverTimeAction;
import tech.dorberen.yousuck.messenger.DestroyCard;
import tech.dorberen.yousuck.messenger.SelectedCardChanged;
import tech.dorberen.yousuck.server.CardInfo;
import tech.dorberen.yousuck.utilities.CardBatch;
import tech.dorberen.yousuck.utilities.ObserverManager;

public class Hand {
    private int id;
    public Array<Card> cards;
    /**
     * Index into cards, or -1 when nothing is selected.
     */
    protected int selectedCard;
    protected CardInfo.TYPE type;
    protected CardActionEngine cardActionEngine;

    public Hand(CardInfo.TYPE type, int id) {
        this.id = id;
        cards = new Array<>();
        selectedCard = -1;
        this.type = type;
    }

    public void setCardActionEngine(CardActionEngine cardActionEngine) {
        this.cardActionEngine = cardActionEngine;
    }

    public boolean empty() {
        return cards.size == 0;
    }

    public int count() {
        return cards.size;
    }

    /**
     * With no selection, it first picks the card nearest z 0. The index itself is not changed, so
     * afterwards it names the card that followed the removed one.
     */
    public Card discardSelected() {
        if (selectedCard == -1)
            findSelectedCard();

        return cards.removeIndex(selectedCard);
    }

    /**
     * While a card is selected, new cards go into the middle of the list; otherwise they go on the
     * end. The index is not adjusted, so an insertion at or before it shifts which card it names.
     */
    public void addCard(Card card) {
        if (selectedCard != -1)
            cards.insert(count() / 2, card);
        else
            cards.add(card);
    }

    public void addCards(Array<Card> cards) {
        this.cards.addAll(cards);
    }

    /**
     * Piles every card on one spot at depth -1. QUESTION cards go to (-3.25, 1.3), ANSWER cards go
     * to (2.75, 0) turned to 180 degrees, and any other type goes to (0, 0) with no turn.
     */
    public void stackHand() {
        float x = 0, y = 0;
        int angle = 0, rotationSpeed = 0;
        switch(type) {
            case QUESTION:
                x = -3.25f;
                y = 1.3f;
                break;
            case ANSWER:
                x = 2.75f;
                angle = 180;
                rotationSpeed = 4;
                break;
        }

        for (Card card : cards) {
            cardActionEngine.runAction(cardActionEngine.getAction(MoveOverTimeAction.class).setup(card, x, y, -1.0f, angle, 0.5f, rotationSpeed));
        }
    }

    public void unstackHand() {
        drawCardAnimation(false);
    }

    /**
     * Removes the selected card, then at random either keeps the same index or moves it one to the
     * left. Example: with four cards and index 3, three remain; an offset of 0 would give 3, past
     * the end, so the offset becomes -1 and the index 2. From index 0, an offset of -1 is reset to
     * 0.
     */
    public void playCard() {
        discardSelected();

        int offset = -MathUtils.random(1);
        if (selectedCard + offset >= count())
            offset--;
        else if (selectedCard + offset < 0)
            offset = 0;

        selectedCard += offset;
        ObserverManager.getInstance().message(new SelectedCardChanged(), id);
        repositionHand();
    }

    /**
     * Every card here must be an AnswerSet. Answers still in the batch rise two units and then
     * post DestroyCard, which GameManager handles by removing and disposing them. Answers not in
     * the batch are disposed at once.
     */
    public void animateDestroyHand(CardBatch batch) {
        for(Card card : cards) {
            AnswerSet as = (AnswerSet) card;
            for(Card answer : as.answers) {
                if (batch.contains(answer)) {
                    cardActionEngine.runAction(cardActionEngine.getAction(ActionChain.class)
                            .setup(cardActionEngine.getAction(MoveOverTimeAction.class).setup(answer, answer.position.x, answer.position.y + 2, -1, 0, 0.8f, 0),
                                    cardActionEngine.getAction(NotifyObserver.class).setup(new DestroyCard(answer, batch), id)));
                }
                else
                    answer.dispose();
            }
            // The set's answer list is emptied right away. The set itself then slides down to y -5
            // and is destroyed through DestroyCard in the same way.
            as.answers.clear();
            cardActionEngine.runAction(cardActionEngine.getAction(ActionChain.class)
                    .setup(cardActionEngine.getAction(MoveOverTimeAction.class).setup(as, as.position.x, -5, -1, 0, 0.8f, 0)
                            , cardActionEngine.getAction(NotifyObserver.class).setup(new DestroyCard(as, batch), id)));
        }
        // The hand is emptied immediately, before any of the animations finish.
        cards.clear();
    }

    /**
     * Unlike repositionHand, this always re-reads the selection from the cards' depth, so the card
     * left nearest the centre after a drag becomes selected.
     */
    public void recalculateAndRepositionHand() {
        findSelectedCard();
        repositionHand();
    }

    public void repositionHand() {
        if (empty())
            return;

        if (selectedCard == -1)
            findSelectedCard();

        for (int i = 0; i < cards.size; ++i) {
            // Example: five cards with index 2 selected get x targets -2, -1, 0, 1 and 2.
            cardActionEngine.runAction(cardActionEngine.getAction(MoveOverTimeAction.class).setup(cards.get(i), i - selectedCard, 0, 0, 0.3f, 0));
        }
    }

    /**
     * Returns the card with the smallest absolute z, or null when the hand is empty. The starting
     * distance of 1000 means cards at an absolute z of 1000 or more are never chosen.
     */
    private Card getCurrentCard() {
        Card closest = null;
        float closestDist = 1000;

        for(Card c : cards) {
            float dist = Math.abs(c.position.z);
            if (dist < closestDist) {
                closest = c;
                closestDist = dist;
            }
        }

        return closest;
    }

    public Card getSelectedCard() {
        Card card = null;
        if (cards.size != 0) {
            if (selectedCard == -1)
                findSelectedCard();

            if (selectedCard != -1)
                card = cards.get(selectedCard);
        }

        return card;
    }

    public void setCurrentCard(Card card) {
        int selected;
        // indexOf with identity true matches only the same object. A card not in this hand leaves
        // the selection unchanged and sends no message.
        if ((selected = cards.indexOf(card, true)) != -1)  {
            selectedCard = selected;
            ObserverManager.getInstance().message(new SelectedCardChanged(), id);
            repositionHand();
        }
    }

    /**
     * Moves the index one step and wraps at both ends, so from the last card, right goes to index
     * 0. From no selection (-1), left goes to the last card.
     */
    public void rotateHand(boolean left) {
        int step = left ? -1 : 1;
        selectedCard += step;
        if (selectedCard == cards.size)
            selectedCard = 0;
        else if (selectedCard < 0)
            selectedCard = cards.size - 1;

        ObserverManager.getInstance().message(new SelectedCardChanged(), id);
        repositionHand();
    }

    public Card getRandomCard() {
        return cards.random();
    }

    private void findSelectedCard() {
        // An empty hand yields a null card, and indexOf then gives -1.
        final int newSelectedCard = cards.indexOf(getCurrentCard(), true);
        if (newSelectedCard != selectedCard)
            ObserverManager.getInstance().message(new SelectedCardChanged(), id);

        selectedCard = newSelectedCard;
    }

    public void dragCards(float x, float y) {
        for (Card card : cards) {
            card.setPosition(card.position.x + x, card.position.y + y);
        }
    }

    /**
     * With no selection, the middle card is selected first so the layout has a centre.
     */
    public void drawCardAnimation(boolean faceDown) {
        if (selectedCard == -1 && cards.size > 0)
            selectedCard = cards.size / 2;

        final float destAngle = faceDown ? 180.0f : 0;
        final float rotationSpeed = faceDown ? 0 : 5;

        // Centre is where the card will be fully unrolled.
        for (final Card card : cards) {
            if (faceDown)
                card.setAngle(180.0f);

            // Cards further from the selected index start sooner: the delay is abs(s - abs(s - i))
            // times 0.08 seconds. With s = 2 in a five-card hand, indices 0 and 4 wait 0, indices
            // 1 and 3 wait 0.08 and the selected card waits 0.16, so the centre card arrives last.
            // Each chain ends by announcing SelectedCardChanged.
            cardActionEngine.runAction(cardActionEngine.getAction(ActionChain.class)
                            .setup(
                                    cardActionEngine.getAction(DelayAction.class)
                                            .setup(Math.abs(selectedCard - Math.abs(selectedCard - cards.indexOf(card, true))) * 0.08f)
                                    , cardActionEngine.getAction(MoveOverTimeAction.class)
                            .setup(card, cards.indexOf(card, true) - selectedCard, 0, destAngle, 0.5f, rotationSpeed)
                    , cardActionEngine.getAction(NotifyObserver.class).setup(new SelectedCardChanged(), id))
            );
        }
    }

    /**
     * Reorders the cards and drops their pending actions, then runs one chain per card. Each chain
     * waits two seconds, gathers the card at x 0 at its current angle, waits, spreads it to its
     * new slot, waits, and turns it to angle 0.
     */
    public void shuffleFlip() {
        cards.shuffle();
        for (int i = 0; i < cards.size; ++i) {
            final Card card = cards.get(i);
            cardActionEngine.cancelActions(card);
            cardActionEngine.runAction(cardActionEngine.getAction(ActionChain.class)
                    .setup(cardActionEngine.getAction(DelayAction.class)
                            .setup(2.0f)
                    , cardActionEngine.getAction(MoveOverTimeAction.class)
                            .setup(card, 0, 0, card.getAngle(), 0.5f, 0)
                    , cardActionEngine.getAction(DelayAction.class)
                            .setup(0.5f)
                    , cardActionEngine.getAction(MoveOverTimeAction.class)
                            .setup(card, i - selectedCard, 0, card.getAngle(), 0.3f, 0)
                    , cardActionEngine.getAction(DelayAction.class)
                            .setup(0.5f)
                    , cardActionEngine.getAction(RotateOverTimeAction.class)
                            .setup(card, 0, 5)
            ));
        }
    }

    /**
     * Turns each card 180 degrees from its current angle, so two calls bring the cards back to
     * their starting face.
     */
    public void flip() {
        for (final Card card : cards) {
            cardActionEngine.runAction(cardActionEngine.getAction(ActionChain.class).setup(
                            cardActionEngine.getAction(RotateOverTimeAction.class).setup(card, card.getAngle() + 180, 5)
                    )
            );
        }
    }

    public void clear() {
        cards.clear();
    }

    public int length() {
        return cards.size;
    }

    public Card first() {
        return cards.first();
    }
}
