/*
 * Runs its child actions strictly one after another. Each update advances only the first child,
 * and when that child reports done it is returned to its libGDX pool and removed. The chain
 * reports finished once no children remain, so it can sit in CardActionEngine as a single
 * sequenced entry.
 */
package tech.dorberen.yousuck.actions;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Pools;

import java.util.Iterator;

import tech.dorberen.yousuck.client.Card;

public class ActionChain extends CardAction{
    private Array<CardAction> actions;

    public ActionChain(){
        actions = new Array<CardAction>();
    }


    @Override
    public void reset() {

    }

    @Override
    public boolean update(float delta, CardActionEngine cardActionEngine) {
        boolean finished = true;

        // An empty chain reports finished on its first update.
        if(actions.size!=0) {

            CardAction currentAction = actions.first();
            if (currentAction.update(delta, cardActionEngine)) {
                Pools.free(currentAction);
                // Removal is by identity, which matters if the same instance was added twice.
                actions.removeValue(currentAction,true);
            }

            // Checked after the removal, so a chain of two instant actions needs two updates and
            // ends on the second.
            if(actions.size!=0)
                finished = false;
        }
        return finished;
    }

    @Override
    public boolean cancelForCard(Card card){
        Iterator<CardAction> actionIterator = actions.iterator();
        while (actionIterator.hasNext()) {
            CardAction action = actionIterator.next();
            if (action.cancelForCard(card)) {
                actionIterator.remove();
                Pools.free(action);
            }
        }
        // Always false, so the chain itself stays in the engine even if all its children are
        // cancelled; an emptied chain then finishes on its next update.
        return false;
    }

    public CardAction setup(Card target){
        return null;
    }

    public CardAction setup(CardAction... actions){
        addAction(actions);
        return this;
    }

    public CardAction addAction(CardAction... action){
        actions.addAll(action);

        return this;
    }

}
