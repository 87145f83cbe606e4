package tech.dorberen.yousuck.draganddrop;

/**
 * An interface for targets to handle a Target hit event.
 */
public interface DropZone {
    /**
     * what happens when a Target hits the zone
     *
     * @param target to be hit
     */
    public void targetHit(Target target);
}
