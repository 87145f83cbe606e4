/*
 * Waits a given number of seconds of accumulated delta. It finishes on the first update that takes
 * the remaining time below zero, so setup(0) ends on its first update.
 */
package tech.dorberen.yousuck.actions;

import com.badlogic.gdx.Gdx;

public class DelayAction extends CardAction{

    private float delay = 0f;
    private float orig = 0f;

    @Override
    public void reset() {

    }

    @Override
    public boolean update(float delta, CardActionEngine cardActionEngine) {
        delay-=delta;

        // Logs each tick only for delays longer than 8 seconds.
        if(orig>8)
            Gdx.app.error("DELAY", delay+" "+(delay<0)+" "+delta);
        // Strict comparison: landing exactly on zero takes one more update.
        return delay<0;
    }

    public CardAction setup(float delay){
        this.delay = delay;
        this.orig = delay;
        return this;
    }
}
