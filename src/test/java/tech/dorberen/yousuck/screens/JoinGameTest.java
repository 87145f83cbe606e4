/*
 * Runs the join flow in the window against a real Server on port 4242, created on the game thread.
 * The join list must discover the hosted game, and the player renames itself through a dialog
 * before joining. The test then checks the name in the server's player list and leaves through the
 * options card. The name must then be gone from the server. close shuts the server down after each
 * test, before the window closes.
 */
package tech.dorberen.yousuck.screens;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.List;

import org.junit.After;
import org.junit.Test;

import tech.dorberen.yousuck.client.AvailableGame;
import tech.dorberen.yousuck.server.Server;

public class JoinGameTest {
    private final GameWindow game = new GameWindow();
    private Server server;

    @After
    public void close() throws Exception {
        if (server != null) {
            server.shutdown();
        }
        game.close();
    }

    /**
     * Picks the List whose selected item is an AvailableGame, which tells the games list apart
     * from any other List on the card. The cast is unchecked because the item type is erased at
     * run time.
     */
    @SuppressWarnings("unchecked")
    private static List<AvailableGame> games() {
        return (List<AvailableGame>) GameWindow.find(GameWindow.current(),
                actor -> actor instanceof List && ((List<?>) actor).getSelected() instanceof AvailableGame);
    }

    @Test
    public void joinFindsTheGameTakesANewNameAndEntersTheGameScreen() throws Exception {
        game.openFromMainMenu("Join Game");
        server = game.onGameThread(() -> {
            Server hosted = new Server(4242);
            // The game is named "Friday Night", takes at most 6 players and has a time limit of
            // 60.
            hosted.configureServer("Friday Night", 6, 60);
            return hosted;
        });

        // Until the game is found, the list holds the placeholder "[No Games Available]".
        game.waitUntil("the game found", 20, () -> games() != null && games().getSelected().toString().equals("Friday Night (0/6)"));

        game.tap("Change Name");
        game.waitUntil("the name dialog", 5, () -> GameWindow.find(GameWindow.current(), "Enter player name") != null);
        // The typed name is confirmed with ENTER rather than a button.
        game.type("Zed");
        game.key(Input.Keys.ENTER);
        game.waitUntil("the new name", 5, () -> GameWindow.find(GameWindow.current(), "Zed") != null);

        // Join Game is tapped only once the dialog has closed, so the tap cannot land on the
        // dialog.
        game.waitUntil("the dialog gone", 5, () -> GameWindow.find(GameWindow.current(), "Enter player name") == null);
        game.tap("Join Game");
        game.waitUntil("the game screen", 10, () -> GameWindow.current() instanceof GameScreen);
        // Array.contains with identity false compares by equals, so any string "Zed" matches.
        game.waitUntil("Zed registered", 10, () -> server.getPlayers().contains("Zed", false));

        // The options button's card: Leave Game leaves the server and returns to the menu.
        game.tap(game.onGameThread(() -> GameWindow.find(GameWindow.current(), actor -> actor instanceof ImageButton)));
        game.tap("Leave Game");
        game.waitUntil("back on the menu", 10, () -> GameWindow.current() instanceof MainMenuScreen);
        game.waitUntil("Zed gone from the server", 10, () -> !server.getPlayers().contains("Zed", false));
    }
}
