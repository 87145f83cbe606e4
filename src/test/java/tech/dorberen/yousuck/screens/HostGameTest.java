/*
 * Drives the desktop game window through hosting a game. It opens the host card twice and edits
 * the game name, then has a loopback client join. It then starts a dedicated server, whose console
 * must show that player and the server state. Every read of a scene actor goes through
 * game.onGameThread, and waitUntil covers the steps that finish later, such as network joins and
 * screen changes. The bob client is created inside the test and leaves in close before the window
 * is closed.
 */
package tech.dorberen.yousuck.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;

import org.junit.After;
import org.junit.Test;

import java.net.InetAddress;

import tech.dorberen.yousuck.client.AvailableGame;
import tech.dorberen.yousuck.client.Client;
import tech.dorberen.yousuck.server.Console;

public class HostGameTest {
    /**
     * JUnit 4 makes a new instance for each test method, so each test gets a window of its own.
     */
    private final GameWindow game = new GameWindow();
    /**
     * Stays null until the join step, so close only makes it leave when the test got that far.
     */
    private Client bob;

    @After
    public void close() throws Exception {
        if (bob != null) {
            bob.leaveGame();
        }
        game.close();
    }

    /**
     * Matches by substring, so a label with more text around the fragment still counts. A null
     * result means no such label is on the current screen yet, which the waits below treat as not
     * shown.
     */
    private static Label labelContaining(String text) {
        return (Label) GameWindow.find(GameWindow.current(),
                actor -> actor instanceof Label && ((Label) actor).getText().toString().contains(text));
    }

    @Test
    public void hostCardFillsWithPlayersAndStartsTheDedicatedServerConsole() throws Exception {
        // Back shuts the first server down; hosting again must give a server that players reach.
        game.openFromMainMenu("Host Game");
        game.tap("Back");
        game.tap("Host Game");
        // The host card appears after a screen change, so the test waits for its Start Game button
        // instead of reading it at once.
        game.waitUntil("the host card", 10, () -> GameWindow.find(GameWindow.current(), "Start Game") != null);

        // The button is fetched once and kept, so its disabled flag can be checked again after Bob
        // joins.
        TextButton start = (TextButton) game.onGameThread(() -> GameWindow.find(GameWindow.current(), "Start Game"));
        assertTrue(game.onGameThread(() -> GameWindow.listShows("[No Players Connected]")));
        // With only the placeholder in the player list, Start Game must be disabled. The same
        // button must be enabled once Bob is listed.
        assertTrue(start.isDisabled());

        // Backspace in the Game Name field deletes a character; the card and its server stay.
        TextField name = (TextField) game.onGameThread(() -> GameWindow.find(GameWindow.current(), actor -> actor instanceof TextField));
        // Tapping focuses the field and END puts the cursor after the last character, so one
        // backspace turns the default "New Game" into "New Gam".
        game.tap(name);
        game.key(Input.Keys.END);
        // Down, typed '\b' and up are sent in one game-thread call, in the order a real key press
        // delivers them. keyUp's result is returned only because onGameThread takes a
        // value-returning lambda.
        game.onGameThread(() -> {
            Gdx.input.getInputProcessor().keyDown(Input.Keys.BACKSPACE);
            Gdx.input.getInputProcessor().keyTyped('\b');
            return Gdx.input.getInputProcessor().keyUp(Input.Keys.BACKSPACE);
        });
        assertEquals("New Gam", game.onGameThread(name::getText));
        assertTrue(game.onGameThread(() -> GameWindow.find(GameWindow.current(), "Start Game") != null));

        // The client is built on the game thread, but it joins from the test thread. It joins at
        // the loopback address, so it reaches the server this window hosts.
        bob = game.onGameThread(Client::new);
        bob.joinGame(new AvailableGame(InetAddress.getLoopbackAddress()), "Bob");
        game.waitUntil("Bob in the player list", 10, () -> GameWindow.listShows("Bob"));
        assertFalse(start.isDisabled());

        // The toggle is expected to relabel itself "Host Dedicated Server". Start is tapped only
        // after that label shows, so the game starts in dedicated mode, which leads to the Console
        // screen.
        game.tap("Host Server and Play");
        game.waitUntil("the dedicated toggle", 5, () -> GameWindow.find(GameWindow.current(), "Host Dedicated Server") != null);
        game.tap(start);

        game.waitUntil("the console with its status", 10, () -> GameWindow.current() instanceof Console
                && labelContaining("Current Dealer:") != null);
        // The dealer status must name Bob with the values 0 and WAITING_FOR_NEXT_ROUND. The
        // server-state label must read the waiting-for-players state at the same time.
        game.waitUntil("Bob and the state in the status", 10, () -> labelContaining("Current Dealer:").getText().toString()
                .contains("Bob - 0 - WAITING_FOR_NEXT_ROUND") && labelContaining("Server State: WAITING FOR PLAYERS TO CONNECT") != null);
        game.waitUntil("the server's log", 10, () -> labelContaining("to WAITING FOR PLAYERS TO CONNECT") != null);
    }
}
