/*
 * Lists game rooms found by network discovery, shows the selected room's name and players, and
 * lets the player join under a typed name. show() builds the whole UI, seeds the placeholder entry
 * and starts discovery, and render() calls rebuildLists() on every frame, so show() must run
 * before the first render. A click on the enabled join button joins the selected game, stops
 * discovery and pushes a GameScreen through startGame(), which subclasses override. hide() stops
 * discovery, and dispose() sets gameOver and releases the client.
 */
package tech.dorberen.yousuck.screens;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import tech.dorberen.yousuck.client.AvailableGame;
import tech.dorberen.yousuck.client.Client;

/** Handles players joining game rooms
 *
 **/
public class RoomJoin extends GameState {

    /**
     * Games keyed by an integer id; key -1 holds the "[No Games Available]" placeholder, which is
     * never pruned and is shown when nothing else is listed.
     */
    HashMap<Integer,AvailableGame> gameNames;
    /**
     * Reused backing array that rebuildLists() clears and refills on each frame.
     */
    Array<AvailableGame> lstGameNames;
    private List<String> lstCurrentPlayers;
    List<AvailableGame> lstGamesAvailable;
    TextButton btnJoinGame;
    TextField txtPlayerName;
    private Table tblGamesAvailable;
    private Table tblGameConfig;
    private Label lblGameName;
    private Label lblMaxPlayers;

    /**
     * Set only by dispose(); once true, clicks on the join button do nothing.
     */
    private boolean gameOver;

    Client gameClient;

    protected Skin skin;
    protected Table table;

    RoomJoin() {
        gameClient = new Client();
    }
    /**
     * Refills lstGameNames from the client's discovered games, then adds each gameNames entry seen
     * within the last ten seconds and deletes older ones. For example, an entry with lastSeen 1000
     * is removed once the clock passes 11000 ms.
     */
    protected void rebuildLists() {
        lstGameNames.clear();
        gameClient.getDiscoveredGames(lstGameNames);
        // An explicit iterator is used so it.remove() can delete stale entries during the loop
        // without a ConcurrentModificationException.
        for (Iterator<Map.Entry<Integer,AvailableGame>> it = gameNames.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Integer,AvailableGame> pair = it.next();
            final int key = pair.getKey();
            if (key == -1) continue;
            AvailableGame value = pair.getValue();
            // Drop games not seen for ten seconds
            if (System.currentTimeMillis() > (value.lastSeen+10000L)) {
                it.remove();
                continue;
            }
            lstGameNames.add(value);
        }
        // With nothing listed, only the placeholder is shown and joining is disabled, so the
        // placeholder can never be joined.
        if (lstGameNames.size == 0) {
            lstGameNames.add(gameNames.get(-1));
            btnJoinGame.setDisabled(true);
        } else {
            btnJoinGame.setDisabled(false);
        }
        lstGamesAvailable.setItems(lstGameNames);
    }

    protected void startGame() {
        gameStateManager.pushState(new GameScreen(gameClient));
    }

    @Override
    public void show() {
        // Returns early if the screen is already visible, so the UI is not built twice and
        // discovery is not restarted.
        if (visible) {return;}
        super.show();

        skin = gameStateManager.game.assetManager.get("Skins/CustomNeon.json", Skin.class);

        tblGameConfig = new Table(skin);

        lblGameName = new Label("", skin);
        lblMaxPlayers = new Label("(0/0)", skin);

        btnJoinGame = new TextButton("Join Game", skin);

        btnJoinGame.addListener(new ClickListener()
        {
            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button)
            {
                super.touchUp(event, x, y, pointer, button);
                // The disabled check matters because a ClickListener still gets touchUp on a
                // disabled button. joinGame runs before discovery stops and the screen changes.
                if (!gameOver && !btnJoinGame.isDisabled()) {
                    gameClient.joinGame(lstGamesAvailable.getSelected(), txtPlayerName.getText());
                    gameClient.stopNetworkDiscovery();
                    startGame();
                }
            }
        });
        // Stays disabled until rebuildLists() finds at least one real game.
        btnJoinGame.setDisabled(true);
        btnJoinGame.pad(15);

        table = new Table(skin);
        table.setFillParent(true);

        // Setup game configuration
        tblGameConfig.add(new Label("", skin)).colspan(2).row();
        tblGameConfig.add(new Label("Game Details", skin)).colspan(2).row();
        tblGameConfig.add().colspan(2).expandX().row();

        tblGameConfig.add(new Label("Game Name", skin)).fill().pad(10);
        lblGameName.setAlignment(Align.right);
        tblGameConfig.add(lblGameName).expandX().fillX().pad(10).row();

        lstCurrentPlayers = new List<>(skin);
        // Kept final so the change listener can restore this placeholder list when the selection
        // has no players.
        final Array<String> playerNames = new Array<>();
        playerNames.add("[No Players Connected]");
        lstCurrentPlayers.setItems(playerNames);
        ScrollPane srcCurrentPlayers = new ScrollPane(lstCurrentPlayers);
        tblGameConfig.add(new Label("Players", skin)).fill().pad(10);
        lblMaxPlayers.setAlignment(Align.right);
        tblGameConfig.add(lblMaxPlayers).expandX().fill().pad(10).row();

        tblGameConfig.add(srcCurrentPlayers).pad(10).colspan(2).expand().fill();

        lstGamesAvailable = new List<>(skin);

        lstGamesAvailable.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // The placeholder has no player list, so selecting it resets the details. A
                // maxPlayers of -1 shows as "Lots": 3 connected players give "(3/Lots)".
                if (lstGamesAvailable.getSelected() != null && lstGamesAvailable.getSelected().currentPlayers != null) {
                    AvailableGame ag = lstGamesAvailable.getSelected();
                    lstCurrentPlayers.setItems(ag.currentPlayers);
                    lblGameName.setText(ag.gameName);
                    lblMaxPlayers.setText("("+ag.connectedPlayers+"/"+(ag.maxPlayers==-1?"Lots":ag.maxPlayers)+")");
                } else {
                    lstCurrentPlayers.setItems(playerNames);
                    lblGameName.setText("");
                    lblMaxPlayers.setText("(0/0)");
                }
            }
        });

        // Created here rather than in the constructor, which is why rebuildLists() needs show() to
        // have run first.
        gameNames = new HashMap<>();
        lstGameNames = new Array<>();
        gameNames.put(-1, new AvailableGame("[No Games Available]", -1));

        ScrollPane scrGamesAvailable = new ScrollPane(lstGamesAvailable);

        tblGamesAvailable = new Table(skin);

        Label lblPlayerName = new Label("Player Name:", skin);
        lblPlayerName.setAlignment(Align.left);
        tblGamesAvailable.add(lblPlayerName).pad(10);
        txtPlayerName = new TextField("No one", skin);
        tblGamesAvailable.add(txtPlayerName).pad(10).expandX().fill().row();

        tblGamesAvailable.add(new Label("Available Games", skin)).colspan(2).expandX().row();
        tblGamesAvailable.add(scrGamesAvailable).colspan(2).pad(10).expand().fill().row();
        tblGamesAvailable.add(btnJoinGame).colspan(2);

        table.add(tblGamesAvailable).expand().fill().pad(10);
        table.add(tblGameConfig).expand().fill().pad(10);

        stage.addActor(table);

        gameClient.startNetworkDiscovery(5000, 1000);
    }

    @Override
    public void render(float delta) {
        super.render(delta);

        // Rebuilt before the stage acts, so the list drawn this frame reflects the latest
        // discovery results.
        rebuildLists();

        stage.getViewport().apply();
        stage.act(delta);
        stage.draw();
    }

    @Override
    public void resize(int width, int height, int posX, int posY) {
        super.resize(width,height, posX, posY);

        // Marks the tables for relayout at the new size.
        table.invalidate();
        tblGameConfig.invalidate();
        tblGamesAvailable.invalidate();
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void hide() {
        super.hide();
        // dispose() sets gameClient to null, so this check covers a hide() that comes after
        // dispose().
        if (gameClient != null) {
            gameClient.stopNetworkDiscovery();
        }
    }

    @Override
    public void dispose() {
        // Set before anything is released, so a click arriving during teardown is ignored.
        gameOver = true;
        super.dispose();
        if (gameClient != null) {
            gameClient.dispose();
            gameClient = null;
        }
    }
}
