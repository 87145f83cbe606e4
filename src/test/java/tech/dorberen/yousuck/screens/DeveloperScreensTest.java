/*
 * Pushes screens that no menu reaches onto the state stack and checks that they draw. First comes
 * a card test screen and its font. Then comes a deck search screen that talks to a local HTTP
 * server serving a JSON file. The search is run once empty and once with a typed word.
 */
package tech.dorberen.yousuck.screens;

import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;

import tech.dorberen.yousuck.desktop.CardCastServer;
import tech.dorberen.yousuck.screens.tests.CardTest;

/** The developer screens that no menu opens, pushed on the screen stack as a developer would. */
public class DeveloperScreensTest {
    private final HttpServer cardCast;
    private final GameWindow game;

    public DeveloperScreensTest() throws Exception {
        // The server and the URL property are set before the game starts, so both are in place
        // when its screens run.
        cardCast = CardCastServer.start(8087, "stubs/cardcast-decks.json");
        System.setProperty("cardcast.url", "http://127.0.0.1:8087/v1/");
        game = new GameWindow();
    }

    @After
    public void close() throws Exception {
        game.close();
        // Stopped at once, with no delay, and only after the game has closed.
        cardCast.stop(0);
    }

    private void push(GameState screen) throws Exception {
        game.onGameThread(() -> {
            // Pushed onto the current screen's state manager from the game thread.
            GameWindow.current().gameStateManager.pushState(screen);
            return null;
        });
        long frame = game.onGameThread(() -> Gdx.graphics.getFrameId());
        // Frame ids count up; if the push ends at frame n, this waits until n + 4, so the screen
        // has been drawn several times.
        game.waitUntil("a few frames drawn", 10, () -> Gdx.graphics.getFrameId() > frame + 3);
    }

    @Test
    public void cardTestAndTheDeckSearchScreenOpenAndDraw() throws Exception {
        game.waitUntil("the assets", 60, () -> GameWindow.current() instanceof MainMenuScreen);
        CardTest cards = game.onGameThread(CardTest::new);
        push(cards);
        // The pushed screen must be on top and its font must have a line height above 30 pixels.
        assertTrue(game.onGameThread(() -> GameWindow.current() == cards && cards.font.getLineHeight() > 30));
        game.onGameThread(() -> {
            cards.backPressed();
            return null;
        });
        game.waitUntil("back on the menu", 10, () -> GameWindow.current() instanceof MainMenuScreen);

        push(new CardCastUiTest());
        game.tap("Search");
        game.waitUntil("the decks from the stand-in", 10, () -> GameWindow.find(GameWindow.current(), "Director's Cut") != null);
        // A second Search is sent too, with the typed word.
        game.tap(game.onGameThread(() -> GameWindow.find(GameWindow.current(), actor -> actor instanceof TextField)));
        game.type("tune");
        game.tap("Search");
        // The typed word narrows the results: Director's Cut disappears and Out of Tune stays.
        game.waitUntil("only the matching deck", 10, () -> GameWindow.find(GameWindow.current(), "Director's Cut") == null
                && GameWindow.find(GameWindow.current(), "Out of Tune") != null);
    }
}
