/*
 * A single end-to-end test on the desktop game window. It opens the test screen and uses its debug
 * entries to deal cards and show a score card. It then checks the scoreboard rows, that disposing
 * a card frees its meshes, how a new hand picks a selection, and that hand swipes only come from
 * the hand's half of the screen. All reads and input run on the game's thread through GameWindow.
 */
package tech.dorberen.yousuck.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tech.dorberen.yousuck.actions.CardActionEngine;
import tech.dorberen.yousuck.actors.Scoreboard;
import tech.dorberen.yousuck.messenger.ScoreUpdate;
import tech.dorberen.yousuck.screens.GameScreen;
import tech.dorberen.yousuck.screens.GameWindow;
import tech.dorberen.yousuck.server.CardInfo;
import tech.dorberen.yousuck.server.Player;
import tech.dorberen.yousuck.utilities.SwipeInterface;
import tech.dorberen.yousuck.utilities.SwipeProcessor;

public class TestScreenTest {
    private final GameWindow game = new GameWindow();

    @After
    public void close() throws Exception {
        game.close();
    }

    @Test
    public void debugDrawsReachTheHandTheTableAndTheScoreboardAndSwipesKeepToTheirHalf() throws Exception {
        game.openFromMainMenu("Test");
        game.waitUntil("the test game screen", 10, () -> GameWindow.current() instanceof GameScreen);
        // The Debug entry sits behind the first visible ImageButton, which is tapped before it.
        game.tap(game.onGameThread(() -> GameWindow.find(GameWindow.current(), actor -> actor instanceof ImageButton)));
        game.tap("Debug");
        // The taps run in order, and each waits for its button to stop moving.
        for (String draw : new String[]{"Draw Question Card", "Draw Answer Card", "Draw Full Hand", "Test Score Card"}) {
            game.tap(draw);
        }

        // gameManager is private to the screen, so it is read by reflection.
        GameManager manager = GameWindow.field(game.onGameThread(GameWindow::current), "gameManager");
        // Both conditions are polled together for up to ten seconds, not read once.
        game.waitUntil("nine cards in hand and a question on the table", 10,
                () -> manager.getPlayer().getCurrentHand().count() == 9 && manager.getGameTable().questionCard != null);
        assertEquals("What is the meaning of life?", game.onGameThread(() -> manager.getGameTable().questionCard.getText()));
        // Twelve players: the top ten, a spacer and the last. The scores are random, so the long
        // name may be the one left out; where it is shown, it is cut.
        game.waitUntil("the score card", 10, () -> GameWindow.find(GameWindow.current(), "...") != null);
        // Counts the visible rows of the table two levels above the "..." label; hidden rows are
        // not counted.
        assertEquals(12, (int) game.onGameThread(() -> {
            int shown = 0;
            for (Actor row : GameWindow.find(GameWindow.current(), "...").getParent().getParent().getChildren()) {
                shown += row.isVisible() ? 1 : 0;
            }
            return shown;
        }));
        // No visible label may start with the full long name, which holds whether that player is
        // left out or the name is cut.
        assertNull(game.onGameThread(() -> GameWindow.find(GameWindow.current(),
                actor -> actor instanceof Label && ((Label) actor).getText().toString().startsWith("This is a really"))));

        // Eleven players: all are ranked, none is left out.
        GameScreen screen = (GameScreen) game.onGameThread(GameWindow::current);
        Scoreboard scoreboard = GameWindow.field(screen, "scoreboard");
        game.onGameThread(() -> {
            Player[] eleven = new Player[11];
            for (int i = 0; i < eleven.length; i++) {
                // Names run from Player 0 to Player 10, so Player 10 is the last of the eleven.
                eleven[i] = new Player("Player " + i);
            }
            // onMessage is called directly on the game thread to replace the scores.
            scoreboard.onMessage(new ScoreUpdate(eleven));
            return null;
        });
        // Player 10 being shown proves that no player is dropped when there are eleven.
        assertNotNull(game.onGameThread(() -> GameWindow.find(GameWindow.current(), "Player 10")));

        // The screen's id is read so the hand below is built with it.
        int id = GameWindow.field(screen, "id");

        // A card gives back every mesh it made when it is disposed.
        SpriteBatch batch = game.onGameThread(SpriteBatch::new);
        assertTrue(game.onGameThread(() -> {
            // getManagedStatus lists the meshes libGDX manages; matching strings before and after
            // show that dispose removed every mesh the card made.
            String before = Mesh.getManagedStatus();
            new Card(new CardInfo("Gone", CardInfo.TYPE.ANSWER), batch, new OrthographicCamera()).dispose();
            return before.equals(Mesh.getManagedStatus());
        }));

        // A new hand has no selection; turning it left selects its last card.
        Card[] cards = new Card[3];
        Card selected = game.onGameThread(() -> {
            Hand hand = new Hand(CardInfo.TYPE.ANSWER, id);
            hand.setCardActionEngine(new CardActionEngine());
            for (int i = 0; i < cards.length; i++) {
                cards[i] = new Card(new CardInfo("Card " + i, CardInfo.TYPE.ANSWER), batch, new OrthographicCamera());
                hand.addCard(cards[i]);
            }
            // rotateHand(true) is the left turn; with no selection it lands on the last card
            // added, cards[2].
            hand.rotateHand(true);
            return hand.getSelectedCard();
        });
        assertSame(cards[2], selected);

        // After a tap in the hand's half of the screen, a pan that starts above it does not drag
        // the hand.
        SwipeProcessor handSwipes = GameWindow.field(screen, "playerHandSwipeProcessor");
        // Filled on the game thread and read on the test thread, so the list is synchronized.
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        game.onGameThread(() -> {
            handSwipes.addObserver(new SwipeInterface() {
                public void drag(float deltaX, float deltaY, boolean dragX, boolean dragY) { heard.add("drag"); }
                public void release() { heard.add("release"); }
                public void tap(Ray ray) { heard.add("tap"); }
                // Only the four-argument drag is recorded; the six-argument form is ignored.
                public void drag(float deltaX, float deltaY, float screen3DX, float screen3DY, boolean dragX, boolean dragY) {}
            });
            InputProcessor input = Gdx.input.getInputProcessor();
            // Input y grows downward, so five pixels from the bottom-right corner lies in the
            // bottom half of the screen.
            int bottom = Gdx.graphics.getHeight() - 5, right = Gdx.graphics.getWidth() - 5;
            input.touchDown(right, bottom, 0, Input.Buttons.LEFT);
            input.touchUp(right, bottom, 0, Input.Buttons.LEFT);
            return null;
        });
        // A tap there reports tap and then release, in that order.
        assertEquals(List.of("tap", "release"), heard);
        heard.clear();
        game.onGameThread(() -> {
            InputProcessor input = Gdx.input.getInputProcessor();
            // A quarter of the height from the top is in the upper half; the pan then moves 200
            // pixels to the right.
            int x = Gdx.graphics.getWidth() / 2, y = Gdx.graphics.getHeight() / 4;
            input.touchDown(x, y, 0, Input.Buttons.LEFT);
            input.touchDragged(x + 100, y, 0);
            input.touchDragged(x + 200, y, 0);
            input.touchUp(x + 200, y, 0, Input.Buttons.LEFT);
            return null;
        });
        // Nothing is heard, because the pan began outside the hand's half.
        assertEquals(List.of(), heard);
    }
}
