/*
 * Queues messages for each recipient id and delivers them from update, honouring per-message
 * delays. Registering an observer under an id creates that id's queue. Global observers sit under
 * -1 and also receive every message delivered to any other id. message, messageAfterDelay and
 * globalMessage only queue; nothing is delivered until the next update.
 */
package tech.dorberen.yousuck.utilities;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Array;

import java.util.HashMap;
import java.util.Iterator;

import tech.dorberen.yousuck.messenger.Message;
import tech.dorberen.yousuck.messenger.Observer;

public class ObserverManager {
    private static ObserverManager instance;

    /**
     * Created on the first call and shared afterwards.
     */
    public static ObserverManager getInstance() {
        if (instance == null)
            instance = new ObserverManager();
        return instance;
    }

    // maps each object id to the observers registered for it
    private HashMap<Integer, Array<Observer>> observers;
    private HashMap<Integer, Array<Message>> messages;
    private Array<Observer> globalObservers;

    private ObserverManager() {
        observers = new HashMap<Integer, Array<Observer>>();
        messages = new HashMap<Integer, Array<Message>>();
        globalObservers = new Array<Observer>();
    }

    /**
     * Each queued message loses delta from its delay on each call and is delivered once the delay
     * is zero or less. With delay 0.5 and delta 0.25, the message waits after the first call and
     * is delivered on the second.
     */
    public void update(float delta) {
        // Only registered ids are drained. removeObserver leaves the id's entry in place, so its
        // queue still goes to the global observers.
        for (Integer id : observers.keySet()) {
            // If theres no outstanding messages
            if (messages.get(id) == null || messages.get(id).size == 0) continue;

            Iterator<Message> outboxes = messages.get(id).iterator();
            while (outboxes.hasNext()) {
                Message m = outboxes.next();
                if (m == null) {
                    Gdx.app.error("OBSERVER MANAGER", "Received a null message addressed to " + id);
                    outboxes.remove();
                    continue;
                }

                m.delay -= delta;
                if (m.delay > 0)
                    continue;
                // Removed before delivery, so a message is handed out at most once.
                outboxes.remove();

                // All messages with ID of -1 are intended for everyone
                if (id != -1)
                    for (int i = 0; i < observers.get(id).size; i++) {
                        Observer observer = observers.get(id).get(i);
                        observer.onMessage(m);
                    }

                // Global observers get every delivered message after the id's own observers; for
                // id -1 they are the only recipients.
                for (int i = 0; i < globalObservers.size; i++) {
                    Observer observer = globalObservers.get(i);
                    observer.onMessage(m);
                }
            }
        }
    }


    public void addGlobalObserver(Observer observer) {
        if (!globalObservers.contains(observer, true)) {
            globalObservers.add(observer);
            // Also registering under -1 makes -1 a key of observers, which lets update drain the
            // global queue.
            addObserver(observer, -1);
        }

        if (!messages.containsKey(-1))
            messages.put(-1, new Array<Message>());
    }

    public void addObserver(Observer observer, int id) {
        if (!observers.containsKey(id)) {
            observers.put(id, new Array<Observer>());
            messages.put(id, new Array<Message>());
        }
        observers.get(id).add(observer);
    }

    public void removeObserver(Observer observer, int id) {
        if (observers.containsKey(id))
            observers.get(id).removeValue(observer, true);
    }

    public void messageAfterDelay(Message message, float delay, int id) {
        message.delay = delay;
        message(message, id);
    }

    /**
     * The id must already be registered, since queues are created only at registration.
     */
    public void message(Message message, int id) {
        message.id = id;
        messages.get(id).add(message);
    }

    public void globalMessage(Message message) {
        // Dropped silently when no global observer has been added yet.
        if (messages.containsKey(-1))
            messages.get(-1).add(message);
    }
}
