/*
 * Opens each debug menu entry in turn, checks which screen it shows, and leaves that screen with
 * back. It then waits for the main menu title before the next entry. The Remote Screen entry also
 * gets a drawing check. At the end, the debug menu's own Back must lead back to the main menu.
 */
package tech.dorberen.yousuck.screens;

import static org.junit.Assert.assertFalse;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ScreenUtils;

import org.junit.After;
import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;

import tech.dorberen.yousuck.messenger.QuestionCardReceived;
import tech.dorberen.yousuck.server.CardInfo;

public class DebugMenuTest {
    private final GameWindow game = new GameWindow();

    @After
    public void close() throws Exception {
        game.close();
    }

    @Test
    public void theDebugCardOpensEachScreenAndPoppingAGridClosesIt() throws Exception {
        // LinkedHashMap keeps the entries in the order listed; several entries share one screen
        // class.
        Map<String, Class<?>> entries = new LinkedHashMap<>();
        entries.put("Host Game", TestRoomCreate.class);
        entries.put("Auto Test Server", TestRoomCreate.class);
        entries.put("Join Game", TestRoomJoin.class);
        entries.put("Auto Solo Multiplayer", TestRoomJoin.class);
        entries.put("Remote Screen", RemoteScreen.class);
        entries.put("Debug", MultiScreen.class);
        entries.put("Debug (Autoplay)", MultiScreen.class);
        entries.put("Auto 4x Multiplayer", MultiScreen.class);
        entries.put("Auto 8x Multiplayer", MultiScreen.class);
        entries.put("Auto 16x Multiplayer", MultiScreen.class);
        entries.put("Manual 8x", MultiScreen.class);

        for (Map.Entry<String, Class<?>> entry : entries.entrySet()) {
            game.openFromMainMenu("Debug");
            game.tap(entry.getKey());
            // isInstance also accepts subclasses of the expected screen class.
            game.waitUntil(entry.getKey() + " open", 10, () -> entry.getValue().isInstance(GameWindow.current()));
            GameState opened = game.onGameThread(GameWindow::current);
            if (opened instanceof RemoteScreen) {
                // With a card of four blanks shown, the background still fills the window: in the
                // second frame drawn, its top left corner is not the grey clear colour.
                byte[] corner = game.onGameThread(() -> {
                    ((RemoteScreen) opened).onMessage(new QuestionCardReceived(new CardInfo("Steps: _, _, _ and _.", 4, CardInfo.TYPE.QUESTION)));
                    // Two frames are rendered, so the pixel read below comes from the second one.
                    Gdx.app.getApplicationListener().render();
                    Gdx.app.getApplicationListener().render();
                    // Frame buffer rows count from the bottom, so backbuffer height minus one is
                    // the top row; one pixel at x 0 comes back as colour bytes.
                    return ScreenUtils.getFrameBufferPixels(0, Gdx.graphics.getBackBufferHeight() - 1, 1, 1, false);
                });
                // The clear colour is grey, with equal red, green and blue; a corner with equal
                // channels fails, which also covers black or white.
                assertFalse(corner[0] == corner[1] && corner[1] == corner[2]);
            }
            game.onGameThread(() -> {
                // Popping the first screen of a grid ends the whole grid.
                Array<GameState> screens = opened instanceof MultiScreen ? GameWindow.field(opened, "screens") : null;
                (screens != null ? screens.first() : opened).backPressed();
                return null;
            });
            // Leaving a screen shows the main menu's title again.
            game.waitUntil("the title", 10, () -> GameWindow.current() instanceof MainMenuScreen
                    && GameWindow.find(GameWindow.current(), "YOU") != null);
        }
        // After the loop, the debug menu is opened once more to test its Back entry.
        game.openFromMainMenu("Debug");
        game.tap("Back");
        game.waitUntil("the main menu", 10, () -> GameWindow.find(GameWindow.current(), "Join Game") != null);
    }
}
