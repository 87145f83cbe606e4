/*
 * Tests the CardCast search and deck lookups, and the host card's deck browser, against a local
 * stub started from stubs/cardcast-decks.json on port 8086. The game reaches the stub through a
 * relay on 8088, set as the cardcast.url property, which delays deck-detail requests. Results
 * arrive as messages to MultiplayerTest.Inbox observers, each registered with ObserverManager
 * under a fresh id. One window and both HTTP servers are created once for the whole class and
 * stopped after its last test.
 */
package tech.dorberen.yousuck.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.Executors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import tech.dorberen.yousuck.desktop.CardCastServer;
import tech.dorberen.yousuck.messenger.CardCastDeckDetailsReceived;
import tech.dorberen.yousuck.messenger.CardCastDecksReceived;
import tech.dorberen.yousuck.screens.GameWindow;
import tech.dorberen.yousuck.screens.MainMenuScreen;
import tech.dorberen.yousuck.utilities.ObserverManager;

/** The deck browser's web requests and screens against the CardCast stand-in. */
public class CardCastTest {
    private static GameWindow game;
    private static HttpServer cardCast;
    private static HttpServer slowDetails;
    /**
     * Each inbox takes the next value, so no two inboxes in this class share an observer id.
     */
    private static int nextId = 8100;

    @BeforeClass
    public static void start() throws Exception {
        cardCast = CardCastServer.start(8086, "stubs/cardcast-decks.json");
        // The game asks through a relay that holds each deck's details back, so its cards arrive first.
        slowDetails = HttpServer.create(new InetSocketAddress("127.0.0.1", 8088), 0);
        // A cached pool lets a delayed details request run alongside the card request instead of
        // queueing behind it.
        slowDetails.setExecutor(Executors.newCachedThreadPool());
        slowDetails.createContext("/v1/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // For FILM3, "/v1/decks/FILM3" sleeps 500 ms while "/v1/decks/FILM3/cards" passes at
            // once, so the cards come back before the deck details.
            if (path.startsWith("/v1/decks/") && !path.endsWith("/cards")) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // HttpHandler.handle may only throw IOException, so the interrupt is wrapped
                    // in one.
                    throw new IOException(e);
                }
            }
            // The same path and query are forwarded to the stub on 8086.
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8086" + exchange.getRequestURI()).openConnection();
            int status = connection.getResponseCode();
            // HttpURLConnection throws from getInputStream on error codes, so those bodies are
            // read from the error stream. The status and body pass through unchanged, so a lookup
            // the stub fails also fails through the relay.
            byte[] body = (status < 400 ? connection.getInputStream() : connection.getErrorStream()).readAllBytes();
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        slowDetails.start();
        // Set before the window is created, so the game's CardCast requests go to the relay
        // instead of the stub directly.
        System.setProperty("cardcast.url", "http://127.0.0.1:8088/v1/");
        game = new GameWindow();
        game.waitUntil("the assets", 60, () -> GameWindow.current() instanceof MainMenuScreen);
    }

    @AfterClass
    public static void stop() throws Exception {
        game.close();
        cardCast.stop(0);
        slowDetails.stop(0);
    }

    /**
     * Creates and registers the inbox on the game thread. nextId++ registers the current value and
     * then advances, so nextId - 1 is the id just used; for example it registers 8100 and leaves
     * nextId at 8101.
     */
    private static MultiplayerTest.Inbox inbox() throws Exception {
        return game.onGameThread(() -> {
            MultiplayerTest.Inbox inbox = new MultiplayerTest.Inbox();
            ObserverManager.getInstance().addObserver(inbox, nextId++);
            inbox.id = nextId - 1;
            return inbox;
        });
    }

    /**
     * A fresh inbox per search means last only sees this search's reply. The deck codes are copied
     * out in the order they were delivered.
     */
    private static String[] search(String text, CardCast.Category category, CardCast.SortBy sort, boolean nsfw) throws Exception {
        MultiplayerTest.Inbox inbox = inbox();
        CardCast.searchDecks(inbox.id, text, category, sort, nsfw);
        game.waitUntil("the decks", 10, () -> inbox.last(CardCastDecksReceived.class) != null);
        String[] codes = new String[inbox.last(CardCastDecksReceived.class).decks.size];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = inbox.last(CardCastDecksReceived.class).decks.get(i).code;
        }
        return codes;
    }

    @Test
    public void searchSendsItsFiltersAndDeliversTheDecksChosen() throws Exception {
        // TECH4 only appears when nsfw is true, between FILM3 and TUNE2, which shows the flag
        // reaches the stub. Each later call changes one filter or the sort.
        assertArrayEquals(new String[]{"FILM3", "GAME1", "TUNE2", "MISC5"}, search("", CardCast.Category.ALL, CardCast.SortBy.RATING, false));
        assertArrayEquals(new String[]{"FILM3", "GAME1", "TECH4", "TUNE2", "MISC5"}, search("", CardCast.Category.ALL, CardCast.SortBy.RATING, true));
        assertArrayEquals(new String[]{"GAME1"}, search("PIXEL", CardCast.Category.ALL, CardCast.SortBy.RATING, false));
        assertArrayEquals(new String[]{"TUNE2"}, search("", CardCast.Category.MUSIC, CardCast.SortBy.RATING, false));
        assertArrayEquals(new String[]{"FILM3", "MISC5", "TUNE2", "GAME1"}, search("", CardCast.Category.ALL, CardCast.SortBy.NAME, false));
        assertArrayEquals(new String[]{"MISC5", "TUNE2", "GAME1", "FILM3"}, search("", CardCast.Category.ALL, CardCast.SortBy.NEWEST, false));
        // For SIZE only the first deck is checked.
        assertEquals("GAME1", search("", CardCast.Category.ALL, CardCast.SortBy.SIZE, false)[0]);
        // A search with no match still delivers a message, with zero decks.
        assertEquals(0, search("no such deck", CardCast.Category.ALL, CardCast.SortBy.RATING, true).length);
    }

    @Test
    public void deckDetailsArriveWithTheirCardsAndAFailedRequestSendsNothing() throws Exception {
        // NOPE is requested first and checked only at the end, after the FILM3 round trip, so a
        // failed reply had that long to arrive.
        MultiplayerTest.Inbox missing = inbox();
        CardCast.getDeck(missing.id, "NOPE");

        MultiplayerTest.Inbox inbox = inbox();
        CardCast.getDeck(inbox.id, "FILM3");
        game.waitUntil("the deck", 10, () -> inbox.last(CardCastDeckDetailsReceived.class) != null);
        CardCastDeckDetailsReceived details = inbox.last(CardCastDeckDetailsReceived.class);
        assertNotNull(details.deck);
        assertEquals("Director's Cut", details.deck.name);
        assertEquals("reelfan", details.deck.author);
        assertEquals(CardCast.Category.MOVIES, details.deck.category);
        assertEquals(4.9f, details.deck.rating, 0.001f);

        // FILM3 has 9 cards. Index 1 is a question with two blanks shown as "_", index 2 a
        // one-blank question, and index 3 an answer.
        assertEquals(9, details.cards.length);
        CardInfo twoBlanks = details.cards[1];
        assertEquals(CardInfo.TYPE.QUESTION, twoBlanks.type);
        assertEquals("In the final scene, the hero defeats _ with _.", twoBlanks.text);
        assertEquals(2, twoBlanks.blanks);
        assertEquals("Coming soon: _ 2.", details.cards[2].text);
        assertEquals(CardInfo.TYPE.ANSWER, details.cards[3].type);
        assertEquals("A talking horse", details.cards[3].text);

        assertTrue(missing.messages.isEmpty());
    }

    @Test
    public void aDeckFoundInTheBrowserIsAddedToTheHostedGame() throws Exception {
        // On the host card, "Add" opens the deck browser, which lists decks without a search.
        game.openFromMainMenu("Host Game");
        game.tap("Add");
        game.waitUntil("the decks listed", 10, () -> GameWindow.find(GameWindow.current(), "Director's Cut") != null);

        // Search answers every click, not only the first.
        game.tap("Search");
        // The first TextField on the browser is the search box, and it must be focused before
        // "tune" is typed.
        game.tap(game.onGameThread(() -> GameWindow.find(GameWindow.current(),
                actor -> actor instanceof com.badlogic.gdx.scenes.scene2d.ui.TextField)));
        game.type("tune");
        game.tap("Search");
        // "Director's Cut" must disappear, so a new search replaces the list rather than adding to
        // it.
        game.waitUntil("the search result", 10, () -> GameWindow.find(GameWindow.current(), "Out of Tune") != null
                && GameWindow.find(GameWindow.current(), "Director's Cut") == null);

        game.tap("Out of Tune");
        // The details page must show the card counts, the code and the author once both delayed
        // replies are in.
        game.waitUntil("the deck's details", 10, () -> GameWindow.find(GameWindow.current(), "3 Question cards, 6 Answer Cards") != null
                && GameWindow.find(GameWindow.current(), "TUNE2") != null && GameWindow.find(GameWindow.current(), "By bassdrop") != null);
        game.tap("Add Deck to Game");
        game.waitUntil("the deck in the host's list", 10, () -> GameWindow.listShows("Out of Tune"));

        // A deck of fewer than five cards shows its details too.
        game.tap("Add");
        game.waitUntil("the decks listed again", 10, () -> GameWindow.find(GameWindow.current(), "Director's Cut") != null);
        // The message is built by hand and sent to the browser's own observer id, read through
        // GameWindow.field, so no request is made. One question and two answers must read "1
        // Question cards, 2 Answer Cards".
        game.onGameThread(() -> {
            CardCastDeckDetailsReceived small = new CardCastDeckDetailsReceived();
            small.setDeck(new CardCast.Deck());
            small.deck.code = "SMALL";
            small.deck.name = "Small";
            small.deck.description = "Three cards";
            small.setCards(new CardInfo("Why _?", 1, CardInfo.TYPE.QUESTION), new CardInfo("Yes", CardInfo.TYPE.ANSWER),
                    new CardInfo("No", CardInfo.TYPE.ANSWER));
            ObserverManager.getInstance().message(small, GameWindow.field(GameWindow.current(), "id"));
            return null;
        });
        game.waitUntil("the small deck's details", 10, () -> GameWindow.find(GameWindow.current(), "1 Question cards, 2 Answer Cards") != null);
    }
}
