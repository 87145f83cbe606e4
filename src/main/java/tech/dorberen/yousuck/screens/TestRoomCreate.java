/*
 * Automated room host that preselects 8 players and, once the player list holds at least the
 * selected count, counts down about five seconds and then fires a simulated touch on the start
 * button.
 */
package tech.dorberen.yousuck.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.utils.Pools;

public class TestRoomCreate extends RoomCreate {

    /**
     * Seconds left before the automatic start. It only decreases while enough players are present.
     */
    float startIn = 5;

    @Override
    public void show() {
        super.show();
        lstNumPlayers.setSelected("8");
    }

    @Override
    public void render(float delta) {
        super.render(delta);

        // Regularly check if we have enough players
        if (lstCurrentPlayers.getItems().size >= Integer.parseInt(lstNumPlayers.getSelected())) {
            Gdx.app.error("Countdown", startIn+"");
            startIn-=delta;
        }

        // startIn is never reset, so the simulated press repeats on every frame after it goes
        // below zero. The pooled event is freed in finally, even if a listener throws.
        if (startIn<0) {
            InputEvent event = Pools.obtain(InputEvent.class);
            event.reset();
            event.setButton(0);
            event.setRelatedActor(btnStartGame);
            try {
                event.setType(InputEvent.Type.touchDown);
                btnStartGame.fire(event);
                event.setType(InputEvent.Type.touchUp);
                btnStartGame.fire(event);
            } finally {
                Pools.free(event);
            }
        }
    }
}
