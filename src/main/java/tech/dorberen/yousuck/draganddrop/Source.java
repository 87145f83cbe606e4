package tech.dorberen.yousuck.draganddrop;

import tech.dorberen.yousuck.client.Card;

/**
 * The draggable common between a set of {@link Target}'s
 */
public abstract class Source {
    /**
     * The payload.{@link Card}
     */
    public Card payload;

    /**
     * The constructor for the Source class
     * @param payload
     */
    public Source(Card payload) {
        // The card being dragged; while it is null, DragAndDrop skips target selection.
        this.payload = payload;
    }

    /**
     * How the {@link DragAndDrop} handles the end of the dragging event
     * @param closestTarget
     */
    public abstract void dragStop(Target closestTarget);
}
