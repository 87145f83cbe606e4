/*
 * One-shot action that, on its first update, sends its message and id through the ObserverManager
 * singleton and then finishes.
 */
package tech.dorberen.yousuck.actions;

import tech.dorberen.yousuck.messenger.Message;
import tech.dorberen.yousuck.utilities.ObserverManager;

public class NotifyObserver extends CardAction{
    private Message message;
    /**
     * Holds -1 after reset until setup supplies a value.
     */
    private int id;

    @Override
    public void reset() {
        message = null;
        id = -1;
    }

    @Override
    public boolean update(float delta, CardActionEngine cardActionEngine) {
        ObserverManager.getInstance().message(message,id);
        return true;
    }

    public CardAction setup(Message message, int id){
        // Clears a recycled instance's previous message and id first; the card field is left as it
        // was.
        reset();
        this.message = message;
        this.id = id;
        return this;
    }

}
