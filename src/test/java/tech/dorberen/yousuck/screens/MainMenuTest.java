/*
 * Starts the window from nothing and waits for loading to end on the title cards. A tap there must
 * swap them for the main menu and its four entries. The test then walks the menu with the
 * keyboard: DOWN moves focus, ENTER opens the host card, and ESCAPE returns to the menu. A second
 * ESCAPE on the menu must end the app, which waitForExit waits for.
 */
package tech.dorberen.yousuck.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

import org.junit.After;
import org.junit.Test;

public class MainMenuTest {
    private final GameWindow game = new GameWindow();

    @After
    public void close() throws Exception {
        game.close();
    }

    @Test
    public void loadingEndsOnTheTitleAndATapOpensTheMainMenu() throws Exception {
        // This wait allows 60, far more than the later waits, because assets load before the title
        // shows.
        game.waitUntil("the title cards", 60, () -> GameWindow.current() instanceof MainMenuScreen
                && GameWindow.find(GameWindow.current(), "YOU") != null
                && GameWindow.find(GameWindow.current(), "SUCK") != null);

        game.tap("YOU");
        game.waitUntil("the main menu", 10, () -> GameWindow.find(GameWindow.current(), "Join Game") != null);
        // The menu screen is captured once, so the later lookups check that same screen.
        GameState menu = game.onGameThread(GameWindow::current);
        for (String entry : new String[]{"Host Game", "Remote Screen", "Quit"}) {
            assertNotNull(entry, game.onGameThread(() -> GameWindow.find(menu, entry)));
        }
        // The title card's "YOU" must be gone once the menu shows.
        assertNull(game.onGameThread(() -> GameWindow.find(menu, "YOU")));

        // Once the card has slid onto the screen, the keyboard moves the focus down it.
        game.waitUntil("the card on screen", 5,
                () -> GameWindow.find(menu, "Join Game").localToStageCoordinates(new Vector2()).x >= 0);
        game.key(Input.Keys.DOWN);
        // One DOWN press must leave focus on the Host Game button.
        assertEquals("Host Game", game.onGameThread(() -> ((TextButton) menu.stage.getFocusedActor()).getText().toString()));

        // Enter opens the focused entry once: Escape on its card leads straight back to the menu.
        game.key(Input.Keys.ENTER);
        // "Game Settings" only shows on the host card, so it marks that ENTER opened Host Game.
        game.waitUntil("the host card", 10, () -> GameWindow.find(GameWindow.current(), "Game Settings") != null);
        game.key(Input.Keys.ESCAPE);
        game.waitUntil("the main menu again", 10, () -> GameWindow.find(GameWindow.current(), "Join Game") != null
                && GameWindow.find(GameWindow.current(), "Game Settings") == null);

        // ESCAPE on the main menu itself closes the app.
        game.key(Input.Keys.ESCAPE);
        game.waitForExit();
    }
}
