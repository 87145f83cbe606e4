package tech.dorberen.yousuck.draganddrop;

import com.badlogic.gdx.utils.Array;

import tech.dorberen.yousuck.messenger.Message;
import tech.dorberen.yousuck.messenger.Observer;

/**
 * A simple implementation of Drag and Drop
 */
public class DragAndDrop implements Observer {
    /**
     * The target that last received drag, so it can be reset when another target becomes closest.
     */
    private Target previousClosestTargetToSource;
    private Source source;
    private int id;
    private Array<Target> targets;
    
    /**
     * Instantiates a new drag and drop.
     *
     * @param id the id
     */
    public DragAndDrop(int id) {
        this.id = id;
        targets = new Array<Target>();
    }
    
    /**
     * Adds a target to the drag and drop.
     *
     * @param target the target
     */
    public void addTarget(Target target) {
        targets.add(target);
    }
    
    /**
     * Sets the DragAndDrop source.
     *
     * @param source the new source
     */
    public void setSource(Source source) {
        this.source = source;
    }
    
    /**
     * Update targets.
     */
    public void updateTargets() {
        // With no source or no payload, targets are left untouched.
        if (source != null && source.payload != null) {
            previousClosestTargetToSource = null;
            
            // Sentinel distance: only targets whose overlaps value is below it can be chosen. On
            // ties the first target wins, because the comparison is strict.
            float closestTargetDistance = 9999.0f;
            Target closestTarget = null;
            
            for (Target t : targets) {
                float distance = t.target.overlaps(source.payload);
                if (distance < closestTargetDistance) {
                    closestTargetDistance = distance;
                    closestTarget = t;
                }
                // Every target is deselected on each pass.
                t.target.setSelected(false);
            }
            
            if (closestTarget == null && previousClosestTargetToSource != null) {
                previousClosestTargetToSource.reset(source);
            }
            if (closestTarget != null && previousClosestTargetToSource != closestTarget) {
                if (previousClosestTargetToSource != null) {
                    previousClosestTargetToSource.reset(source);
                }
                // drag is called only when the closest target changes, not on every update.
                closestTarget.drag(source);
            }
            
            previousClosestTargetToSource = closestTarget;
        }
    }

    /**
     * Clears all targets.
     */
    public void clearTargets() {
        targets.clear();
    }
    
    /**
     * Handles releasing the source onto the closest target.
     */
    public void release() {
        // Order matters: targets are recomputed, the closest one gets drop, then dragStop always
        // runs, with null when nothing was hit. Clearing source makes a second release a no-op.
        if (source != null) {
            updateTargets();
            if (previousClosestTargetToSource != null) {
                previousClosestTargetToSource.drop(source);
            }
            source.dragStop(previousClosestTargetToSource);
            source = null;
        }
    }
    
    @Override
    public void onMessage(final Message message) {}
}
