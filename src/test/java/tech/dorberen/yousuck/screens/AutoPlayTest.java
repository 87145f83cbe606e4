/*
 * Plays the autoplay debug grid through a round with no input. It picks two players in the grid's
 * room screen, waits for that cell's console, then waits for a label that shows a player with a
 * non-zero score.
 */
package tech.dorberen.yousuck.screens;

import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Array;

import org.junit.After;
import org.junit.Test;

import tech.dorberen.yousuck.server.Console;

public class AutoPlayTest {
    private final GameWindow game = new GameWindow();

    @After
    public void close() throws Exception {
        game.close();
    }

    @Test
    public void theAutoplayGridPlaysARoundToAWinnerByItself() throws Exception {
        game.openFromMainMenu("Debug");
        game.tap("Debug (Autoplay)");
        game.waitUntil("the grid", 10, () -> GameWindow.current() instanceof MultiScreen);
        MultiScreen grid = game.onGameThread(() -> (MultiScreen) GameWindow.current());
        Array<GameState> screens = GameWindow.field(grid, "screens");
        // Index 3 of the grid's screens is taken as the room host; the cast fails otherwise.
        TestRoomCreate server = (TestRoomCreate) screens.get(3);
        // Two players are enough: the two automatic players fill the room and it starts itself.
        game.waitUntil("the room open", 10, () -> server.lstNumPlayers != null);
        game.onGameThread(() -> {
            server.lstNumPlayers.setSelected("2");
            return null;
        });

        Array<GameStateManager> managers = GameWindow.field(grid, "managers");
        game.waitUntil("the console", 60, () -> managers.get(3).peek() instanceof Console);
        GameState console = game.onGameThread(() -> managers.get(3).peek());
        game.waitUntil("a winner scored", 180, () -> GameWindow.find(console,
                actor -> actor instanceof Label && ((Label) actor).getText().toString().matches("(?s).*Player \\d+( the 2nd)? - [1-9]\\d* - .*")) != null);
    }
}
