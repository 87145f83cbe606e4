/*
 * Screen that runs the server and shows its state as text. Creating it starts the game. Each
 * render ticks the server, rebuilds a status block of dealer, clients, game state and deck
 * cursors, copies the static log text into a scrolling label, and draws the stage. log and addLine
 * are static and write to a static string, so they work without a Console instance; log also asks
 * the next render to scroll to the bottom. When the server reaches GAME_OVER, the screen shuts the
 * server down and pops itself.
 */
package tech.dorberen.yousuck.server;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

import tech.dorberen.yousuck.screens.GameState;

public class Console extends GameState implements Disposable {
    private Server server;
    private Skin skin;

    /**
     * Static, so the history outlives the screen and is shared by every Console; each line is
     * prefixed with a newline.
     */
    private static String consoleText = "";
    private Label consoleHistory;
    private Label serverStatus;
    private ScrollPane consoleHistoryPane;
    /**
     * Set by log and cleared by render once it has scrolled the pane to the bottom.
     */
    static boolean needToScroll = false;

    public Console(Server server){
        this.server = server;

        server.startGame();
    }

    @Override
    public void show() {
        super.show();

        // The skin must already be loaded in the asset manager; get does not load it.
        skin = gameStateManager.game.assetManager.get("Skins/CustomNeon.json", Skin.class);

        consoleHistory = new Label("", skin, "smallWhite");
        serverStatus = new Label("", skin, "smallWhite");

        consoleHistory.setWrap(true);
        consoleHistoryPane = new ScrollPane(consoleHistory,skin);

        Table container = new Table(skin);
        container.setFillParent(true);
        container.setBounds(20,-50, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        stage.addActor(container);
        container.add(serverStatus).left().row();
        container.add(consoleHistoryPane).expand().fillY().fillX();

        // Seeds the history with a run of empty lines ahead of any logged text.
        addLine("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
    }

    public static void log(String logLine){
        needToScroll = true;
        addLine(logLine);
    }

    /**
     * Appends without requesting a scroll, unlike log.
     */
    public static void addLine(String logLine){
        consoleText += "\n" + logLine;
    }

    // Truncates names longer than 7 characters
    private String formatPlayerName(String name){
        if(name.length() > 7){
            return name.substring(0, 7);
        }

        return name;
    }

    /**
     * Writes clients two to a row: three spaces follow each odd-numbered client and a newline
     * follows each even-numbered one, so clients A, B and C give "A   B\nC   ". The deck part
     * comes from CardDeck.toString, for example White: [4/120] Black: [2/40].
     */
    private void printStatus(){
        Array<String> players = server.getPlayers();
        if (players == null){
            players = new Array<String>();
        }
        players.removeValue("[No Players Connected]", false);

        StringBuilder builder =
            new StringBuilder("+----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------+\n");
        builder.append(String.format("                      Current Dealer:  %-15s                                           \n", server.getDealerName()));
        int i = 0;
        for(Client c : server.getActiveClients()){
            builder.append(c.toString());
            i++;
            if (i % 2 == 0){
                builder.append("\n");
            } else {
                builder.append("   ");
            }
        }
        builder.append("                                                                                            \n");
        builder.append(String.format("Server State: %-40s                                      \n", server.getGameState()));
        builder.append("                                                                                            \n");
        builder.append(server.cardDeck);
        builder.append("                                                                  \n");
        builder.append("+----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------+\n");

        serverStatus.setText(builder.toString());
    }

    @Override
    public void render(float dt) {
        super.render(dt);

        // Server logic runs before the status and history are read, so this frame shows the state
        // after the update.
        server.update(dt);
        printStatus();

        consoleHistory.setText(consoleText);

        /* -----------[ Draw GUI ]----------- */
        stage.getViewport().apply();
        stage.act(dt);
        stage.draw();

        // Scrolling comes after act and draw, so the label's new height is already laid out and
        // 100% reaches the last line.
        if(needToScroll) {
            consoleHistoryPane.setScrollPercentY(1.0f);
            needToScroll = false;
        }

        // Ending the game shuts the server down and leaves this screen.
        if(server.getGameState() == Server.STATE.GAME_OVER){
            server.shutdown();
            gameStateManager.popState();
        }
    }

    @Override
    public void resize(int width, int height) {
        super.resize(width, height);
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void hide() {

    }

    @Override
    public void dispose() {
        stage.dispose();
        server.shutdown();
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
