package tech.dorberen.yousuck.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import org.junit.After;
import org.junit.Test;

import tech.dorberen.yousuck.screens.GameScreen;
import tech.dorberen.yousuck.screens.GameWindow;

public class TestScreenTest {
    private final GameWindow game = new GameWindow();

    @After
    public void close() throws Exception {
        game.close();
    }

    @Test
    public void debugDrawsReachTheHandTheTableAndTheScoreboard() throws Exception {
        game.openFromMainMenu("Test");
        game.waitUntil("the test game screen", 10, () -> GameWindow.current() instanceof GameScreen);
        game.tap(game.onGameThread(() -> GameWindow.find(GameWindow.current(), actor -> actor instanceof ImageButton)));
        game.tap("Debug");
        for (String draw : new String[]{"Draw Question Card", "Draw Answer Card", "Draw Full Hand", "Test Score Card"}) {
            game.tap(draw);
        }

        GameManager manager = GameWindow.field(game.onGameThread(GameWindow::current), "gameManager");
        game.waitUntil("nine cards in hand and a question on the table", 10,
                () -> manager.getPlayer().getCurrentHand().count() == 9 && manager.getGameTable().questionCard != null);
        assertEquals("What is the meaning of life?", game.onGameThread(() -> manager.getGameTable().questionCard.getText()));
        // Twelve players: the top ten, a spacer and the last. The scores are random, so the long
        // name may be the one left out; where it is shown, it is cut.
        game.waitUntil("the score card", 10, () -> GameWindow.find(GameWindow.current(), "...") != null);
        assertEquals(12, (int) game.onGameThread(() -> {
            int shown = 0;
            for (Actor row : GameWindow.find(GameWindow.current(), "...").getParent().getParent().getChildren()) {
                shown += row.isVisible() ? 1 : 0;
            }
            return shown;
        }));
        assertNull(game.onGameThread(() -> GameWindow.find(GameWindow.current(),
                actor -> actor instanceof Label && ((Label) actor).getText().toString().startsWith("This is a really"))));
    }
}
