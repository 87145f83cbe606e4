/*
 * Holds the running card actions and advances all of them on each update, removing finished ones
 * and returning them to their libGDX pools. runAction refuses a new action while another targets
 * an equal card. forceRunAction evicts those actions and then adds the new one. cancelActions
 * drops each action whose cancelForCard accepts the card. New instances should come from getAction
 * so that they can be recycled.
 */
package tech.dorberen.yousuck.actions;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Pools;

import java.util.Iterator;

import tech.dorberen.yousuck.client.Card;

public class CardActionEngine {

    private Array<CardAction> actions;

    public CardActionEngine(){
        actions = new Array<CardAction>();
    }

    public void update(float delta){
        Iterator<CardAction> actionIterator = actions.iterator();

        while(actionIterator.hasNext()){
            CardAction action = actionIterator.next();

            // Removal goes through the iterator so the array is not modified behind the loop.
            if(action.update(delta,this)){
                actionIterator.remove();
                Pools.free(action);
            }
        }
    }

    public void runAction(CardAction action){
        //checks and prevents duplicate actions from being performed
        boolean canRun = true;

        for(int i = 0;i<actions.size;i++){
            CardAction cA = actions.get(i);
            // Actions with a null card are never refused, so any number of card-less actions such
            // as delays can run together.
            if(action.card!=null&&action.card.equals(cA.card)){
                canRun = false;
                break;
            }
        }

        if(canRun){
            actions.add(action);
        }
    }
    public void forceRunAction(CardAction newAction){
        Iterator<CardAction> actionIterator = actions.iterator();

        while(actionIterator.hasNext()){
            CardAction action = actionIterator.next();

            // A null-card action evicts nothing and is simply added.
            if(newAction.card !=null&&newAction.card.equals(action.card)){
                actionIterator.remove();
                Pools.free(action);
            }
        }
        this.actions.add(newAction);
    }

    public void cancelActions(Card card){
        Iterator<CardAction> actionIterator = actions.iterator();

        while(actionIterator.hasNext()){
            CardAction action = actionIterator.next();
            if(action.cancelForCard(card)){
                actionIterator.remove();
                Pools.free(action);
            }
        }

    }

    public <T> T getAction(Class<T> clazz){
        // May hand back a recycled instance still holding earlier values, so callers must run one
        // of its setup methods before queueing it.
        return Pools.obtain(clazz);
    }

}
