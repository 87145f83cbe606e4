/*
 * Scrolls its widget sideways like a ticker. It waits 3 s, moves 0.8 pixels per act call until max
 * X, waits 3 s at the end, jumps back to 0, waits 3 s again and repeats. Touch is disabled.
 */
package tech.dorberen.yousuck.actors;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;

public class ScrollLabel extends ScrollPane {
    private boolean sleeping = true;
    private float sleepTime = 3f;
    private boolean atEnd = false;

    public ScrollLabel(Actor widget) {
        super(widget);
        setTouchable(Touchable.disabled);
    }

    @Override
    public void act(float delta) {
        super.act(delta);

        if (!sleeping) {
            setScrollX(getScrollX() + 0.8f);
        }
        // Exact equality holds because the scroll amount is clamped to max X.
        if (getScrollX() == getMaxX() && !sleeping) {
            sleepTime = 3f;
            sleeping = true;
            atEnd = true;
        }
        if (sleeping) {
            sleepTime -= delta;
            if (sleepTime < 0) {
                sleeping = false;
                // atEnd tells the end pause from the start pause. After the end pause the widget
                // snaps back to 0 and starts a new 3 s pause, so it rests at the start before
                // moving again.
                if (atEnd) {
                    setScrollX(0);
                    sleeping = true;
                    sleepTime = 3f;
                    atEnd = false;
                }
            }
        }
    }
}
