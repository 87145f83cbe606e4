package tech.dorberen.yousuck.draganddrop;

import tech.dorberen.yousuck.client.Card;

/**
 * A card a Source can be dropped on. DragAndDrop calls drag when it becomes closest, reset when
 * another replaces it, and drop on release.
 */
public abstract class Target {
    private Card payload;

    /**
     * The card to hit with a {@link Source}'s payload.
     */
    public Card target;

    /**
     * The Target constructor.
     *
     * @param target
     */
    public Target(Card target) {
        this.target = target;
    }


    /**
     * Here for use when a Target has slots for a Source's payload.
     *
     * @param source
     */
    public void reset(Source source) {}

    /**
     * A {@link Target} will usually store the {@link Card} of the {@link Source} when dragged.
     *
     * @param source
     * @return
     */
    public abstract boolean drag(Source source);

    /**
     * Called when the player releases the mouse. If drop is called first, then the {@link Card} from {@link Source}
     * must be saved in the payload;
     *
     * @param source
     */
    public abstract void drop(Source source);
}
