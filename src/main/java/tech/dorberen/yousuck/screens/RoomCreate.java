/*
 * A host lobby screen: showing it creates a Server and builds a two-column layout with game
 * settings on the left and the connected players on the right. Any edit to the name field or the
 * max-players box pushes the name and limit to the server through configureServer, and a matching
 * call after building the widgets sends the defaults. Each render refreshes the player list from
 * the server. The start button pushes a Console state built with this same server, and dispose
 * shuts the server down.
 */
package tech.dorberen.yousuck.screens;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;

import tech.dorberen.yousuck.server.Console;
import tech.dorberen.yousuck.server.Server;

public class RoomCreate extends GameState {
    private Server gameServer;
    private Skin skin;
    private Table table;
    private Table tblCurrentPlayers;
    private Table tblGameConfig;
    List<String> lstCurrentPlayers;
    private TextField txtGameName;
    SelectBox<String> lstNumPlayers;
    TextButton btnStartGame;

    /**
     * Nothing is built here; the server and widgets are created in show(), which needs the stage
     * and asset manager.
     */
    RoomCreate() {
    }

    @Override
    public void show() {
        // The guard stops a second server and second set of widgets from being created while the
        // screen is already showing.
        if (visible)
            return;
        super.show();

        gameServer = new Server(MathUtils.random(9999));

        skin = gameStateManager.game.assetManager.get("Skins/CustomNeon.json", Skin.class);
        tblGameConfig = new Table(skin);
        txtGameName = new TextField("New Game", skin);
        txtGameName.setMaxLength(30);
        txtGameName.addListener(new InputListener() {
            @Override
            public boolean keyUp(InputEvent event, int keycode) {
                // Runs on every key release so the server name follows the text as typed; "Lots"
                // is sent as -1 and any other choice is parsed as its number.
                gameServer.configureServer(
                        txtGameName.getText(),
                        Integer.parseInt(lstNumPlayers.getSelected().equals("Lots") ? "-1" : lstNumPlayers.getSelected()),
                        -1
                );
                return super.keyUp(event, keycode);
            }
        });
        lstNumPlayers = new SelectBox<String>(skin);
        // Widens the highlighted row's padding in the dropdown list.
        lstNumPlayers.getStyle().listStyle.selection.setRightWidth(10f);
        lstNumPlayers.getStyle().listStyle.selection.setLeftWidth(20f);
        lstNumPlayers.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                gameServer.configureServer(
                        txtGameName.getText(),
                        Integer.parseInt(lstNumPlayers.getSelected().equals("Lots") ? "-1" : lstNumPlayers.getSelected()),
                        -1
                );
            }
        });
        // "Lots" is listed first and chosen as the default, so a new room starts with the -1
        // limit.
        lstNumPlayers.setItems("Lots", "2","3","4","5","6","7","8","9","10","11","12","13","14","15","16");
        lstNumPlayers.setSelected("Lots");
        btnStartGame = new TextButton("Start Game", skin);
        btnStartGame.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // The Console is given the running server, so the players who joined this lobby
                // carry over.
                gameStateManager.pushState(new Console(gameServer));
            }
        });
        btnStartGame.pad(15f);
        
        table = new Table(skin);
        table.setFillParent(true);
        tblGameConfig.add(new Label("Game Settings", skin)).colspan(2).row();
        tblGameConfig.add().colspan(2).expandX().row();
        Label lblGameName = new Label("Game Name:", skin);
        lblGameName.setAlignment(Align.left);
        tblGameConfig.add(lblGameName).fill().pad(10f).padRight(50f);
        tblGameConfig.add(txtGameName).expandX().fillX().pad(10f).row();
        Label lblNumPlayers = new Label("Max Players:", skin);
        lblNumPlayers.setAlignment(Align.left);
        tblGameConfig.add(lblNumPlayers).pad(10f).padRight(50f);
        tblGameConfig.add(lstNumPlayers).expandX().fillX().pad(10f).row();
        tblGameConfig.add(new Label("", skin)).colspan(2).fill().row();
        // This expanding empty row pushes the start button to the bottom of the settings column.
        tblGameConfig.add().colspan(2).expandY().row();
        tblGameConfig.add(btnStartGame).width(400f).colspan(2).row();

        lstCurrentPlayers = new List<String>(skin);
        ScrollPane scrollPane = new ScrollPane(lstCurrentPlayers);
        tblCurrentPlayers = new Table(skin);
        tblCurrentPlayers.add(new Label("Current Players", skin)).expandX().row();
        tblCurrentPlayers.add(scrollPane).expand().fill();

        table.add(tblGameConfig).expand().fill().pad(10f);
        table.add(tblCurrentPlayers).expand().fill().pad(10f);
        stage.addActor(table);
        // Sends the default name and "Lots" limit once all widgets exist, so the server is
        // configured before any edit.
        gameServer.configureServer(
                txtGameName.getText(),
                Integer.parseInt(lstNumPlayers.getSelected().equals("Lots") ? "-1" : lstNumPlayers.getSelected()),
                -1
        );

        elements.add(txtGameName);
        elements.add(lstNumPlayers);
        elements.add(btnStartGame);
    }

    @Override
    public void render(float delta) {
        super.render(delta);
        Array<String> players = gameServer.getPlayers();
        // The list is replaced from the server each frame, so joins and leaves show without extra
        // events.
        lstCurrentPlayers.setItems(players);

        stage.getViewport().apply();
        stage.act(delta);
        stage.draw();
    }

    @Override
    public void resize(int width, int height, int posX, int posY) {
        super.resize(width, height, posX, posY);
        // Invalidating makes all three tables recompute their layout for the new size on the next
        // draw.
        table.invalidate();
        tblGameConfig.invalidate();
        tblCurrentPlayers.invalidate();
    }

    @Override
    public void dispose() {
        super.dispose();
        // The server is nulled after shutdown so a repeated dispose skips it.
        if (gameServer != null) {
            gameServer.shutdown();
            gameServer = null;
        }
    }
}
