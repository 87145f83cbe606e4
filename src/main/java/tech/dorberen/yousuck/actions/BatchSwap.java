/*
 * One-shot action that, on its single update, removes the card held in the inherited card field
 * from a CardBatch, adds another card to it and finishes.
 */
package tech.dorberen.yousuck.actions;

import tech.dorberen.yousuck.client.Card;
import tech.dorberen.yousuck.utilities.CardBatch;

public class BatchSwap extends CardAction{

    private Card add;
    private CardBatch batch;

    @Override
    public void reset() {
        batch = null;
        card = null;
    }

    @Override
    public boolean update(float delta, CardActionEngine cardActionEngine) {
        // Each half is skipped when its card is null, so the action can be a pure add or a pure
        // remove.
        if(this.card!=null)
            batch.remove(card);
        if(this.add!=null)
            batch.add(add);
        return true;
    }

    public CardAction setup(CardBatch batch, Card remove, Card add){
        this.batch = batch;
        this.card = remove;
        this.add = add;
        return this;
    }
}
