package tech.dorberen.yousuck.actions;

import tech.dorberen.yousuck.client.Card;

public abstract class CardAction {
    public Card card;
    protected boolean reset = false;

    public abstract void reset();
    public abstract boolean update(float delta, CardActionEngine cardActionEngine);
    //returns true if the action is to be canceled, false if the action should continue
    public boolean cancelForCard(Card card){
        return this.card==card&&this.card!=null;
    }

    /**
     * Clears the reset flag so subclasses capture their start state on the next update.
     */
    public CardAction setup(Card target){
        this.card = target;
        reset = false;
        return this;
    }
}
