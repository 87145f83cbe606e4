/*
 * Scrolls its widget around the edges in a fixed loop, with a 3-second pause before each leg: east
 * to max X, south to max Y, west back to 0, north back to 0, then east again. Touch is disabled,
 * so the user never moves it by hand. Each act call moves it by a fixed SPEED step, so the speed
 * depends on the frame rate, not on delta.
 */
package tech.dorberen.yousuck.actors;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;

public class QuadSlider extends ScrollPane {
    private boolean finished;
    private boolean sleeping = true;
    private float sleepTime = 3f;
    /**
     * The DIRECTION constants read this value when they are first initialized, so later changes
     * would not alter their steps.
     */
    private static float SPEED = 1.75f;
    private DIRECTION direction = DIRECTION.EAST;
    public QuadSlider(Actor widget) {
        super(widget);
        setTouchable(Touchable.disabled);
    }

    @Override
    public void act(float delta) {
        super.act(delta);

        if (!sleeping) {
            setScrollX(getScrollX() + direction.x);
            setScrollY(getScrollY() + direction.y);
        }
        // Exact equality works because ScrollPane clamps the scroll amount to 0..max, so an
        // overshoot lands exactly on the edge.
        switch (direction) {
            case EAST:
                finished = getScrollX() == getMaxX();
                break;
            case SOUTH:
                finished = getScrollY() == getMaxY();
                break;
            case WEST:
                finished = getScrollX() == 0;
                break;
            case NORTH:
                finished = getScrollY() == 0;
                break;
        }
        // Only the first frame that reaches an edge while moving starts a pause; ordinal + 1 mod 4
        // cycles EAST, SOUTH, WEST, NORTH, then EAST again.
        if (finished && !sleeping) {
            sleepTime = 3f;
            sleeping = true;
            direction = DIRECTION.values()[(direction.ordinal()+1)%4];
        }
        if (sleeping) {
            sleepTime -= delta;
            // Frame deltas are summed until more than 3 seconds have passed; then movement resumes
            // on the next act.
            if (sleepTime < 0) {
                sleeping = false;
            }
        }
    }

    enum DIRECTION {
        EAST(SPEED, 0),
        SOUTH(0, SPEED),
        WEST(-SPEED, 0),
        NORTH(0, -SPEED);

        public float x;
        public float y;
        DIRECTION(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }
}
