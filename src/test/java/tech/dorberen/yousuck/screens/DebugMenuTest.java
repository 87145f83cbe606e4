package tech.dorberen.yousuck.screens;

import com.badlogic.gdx.utils.Array;

import org.junit.After;
import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;

public class DebugMenuTest {
    private final GameWindow game = new GameWindow();

    @After
    public void close() throws Exception {
        game.close();
    }

    @Test
    public void theDebugCardOpensEachScreenAndPoppingAGridClosesIt() throws Exception {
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
            game.waitUntil(entry.getKey() + " open", 10, () -> entry.getValue().isInstance(GameWindow.current()));
            GameState opened = game.onGameThread(GameWindow::current);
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
        game.openFromMainMenu("Debug");
        game.tap("Back");
        game.waitUntil("the main menu", 10, () -> GameWindow.find(GameWindow.current(), "Join Game") != null);
    }
}
