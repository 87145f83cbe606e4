/*
 * Automated joiner that picks a random player name, presses the join button by itself on the first
 * frame that a real game is listed, and starts a GameScreen with the autoPlayer flag.
 */
package tech.dorberen.yousuck.screens;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.utils.Pools;

import java.util.Iterator;
import java.util.Map;

import tech.dorberen.yousuck.client.AvailableGame;
import tech.dorberen.yousuck.client.Client;

public class TestRoomJoin extends RoomJoin {
    /**
     * Ensures the simulated join click fires at most once for this screen.
     */
    boolean buttonClicked = false;

    boolean autoPlayer;

    public TestRoomJoin(boolean autoPlayer) {
        super();
        this.autoPlayer = autoPlayer;

        // Replaces the client made by RoomJoin's constructor. show() later also calls
        // startNetworkDiscovery(5000, 1000) on this one.
        gameClient = new Client();
        gameClient.startNetworkDiscovery(1000, 1000);
    }

    @Override
    public void show() {
        super.show();

        // MathUtils.random(100) returns 0 to 100 inclusive, giving names such as "Player 42".
        txtPlayerName.setText("Player "+ MathUtils.random(100));
    }

    /**
     * Prunes and lists games the same way RoomJoin does, but adds a one-time simulated join.
     */
    @Override
    protected void rebuildLists() {
        lstGameNames.clear();
        gameClient.getDiscoveredGames(lstGameNames);
        for (Iterator<Map.Entry<Integer,AvailableGame>> it = gameNames.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Integer,AvailableGame> pair = it.next();
            final int key = pair.getKey();
            if (key == -1) continue;
            AvailableGame value = pair.getValue();
            if (System.currentTimeMillis() > (value.lastSeen+10000L)) {
                it.remove();
                continue;
            }
            lstGameNames.add(value);
        }
        // Unlike RoomJoin, the items are set here before the placeholder is added, so the
        // placeholder is set again once it is in.
        lstGamesAvailable.setItems(lstGameNames);
        if (lstGameNames.size == 0) {
            lstGameNames.add(gameNames.get(-1));
            lstGamesAvailable.setItems(lstGameNames);
            btnJoinGame.setDisabled(true);
        } else if (!buttonClicked){
            btnJoinGame.setDisabled(false);

            // Simulate a click on the join button
            InputEvent event = Pools.obtain(InputEvent.class);
            event.reset();
            event.setButton(0);
            event.setRelatedActor(btnJoinGame);
            try {
                event.setType(InputEvent.Type.touchDown);
                btnJoinGame.fire(event);
                event.setType(InputEvent.Type.touchUp);
                btnJoinGame.fire(event);
            } finally {
                Pools.free(event);
            }

            // Set after firing, so later frames with games listed do not click again.
            buttonClicked = true;
        }
    }

    /**
     * Passes autoPlayer to the GameScreen instead of the plain client-only constructor used by
     * RoomJoin.
     */
    @Override
    protected void startGame() {
        gameStateManager.pushState(new GameScreen(gameClient, autoPlayer));
    }
}
