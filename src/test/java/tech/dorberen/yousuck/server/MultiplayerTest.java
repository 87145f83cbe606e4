/*
 * Runs a Server and its Clients over loopback inside one GameWindow shared by every test. Each
 * test hosts a fresh server, then joins clients whose messages collect in Inbox observers
 * registered under each client's id. The server only advances when play calls update with a fixed
 * delta between checks of the condition, so the test sets how fast game time passes. Player
 * actions are posted with send through ObserverManager under the acting client's id. After each
 * test every client leaves and the server shuts down on the game thread, and the window closes
 * once after the last test.
 */
package tech.dorberen.yousuck.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.Array;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import tech.dorberen.yousuck.YouSuckGame;
import tech.dorberen.yousuck.client.AvailableGame;
import tech.dorberen.yousuck.client.Card;
import tech.dorberen.yousuck.client.Client;
import tech.dorberen.yousuck.messenger.AbandonHand;
import tech.dorberen.yousuck.messenger.AnswerCardsReceived;
import tech.dorberen.yousuck.messenger.DealerSelected;
import tech.dorberen.yousuck.messenger.DealerSelectedCard;
import tech.dorberen.yousuck.messenger.Message;
import tech.dorberen.yousuck.messenger.Observer;
import tech.dorberen.yousuck.messenger.PlayerPhaseEnded;
import tech.dorberen.yousuck.messenger.PlayersAnswerCardsReceived;
import tech.dorberen.yousuck.messenger.QuestionCardReceived;
import tech.dorberen.yousuck.messenger.RoundTimerExpired;
import tech.dorberen.yousuck.messenger.ScoreUpdate;
import tech.dorberen.yousuck.messenger.SelectedWhiteCard;
import tech.dorberen.yousuck.messenger.SelectedWinningCard;
import tech.dorberen.yousuck.messenger.WinnerSelected;
import tech.dorberen.yousuck.screens.GameWindow;
import tech.dorberen.yousuck.screens.MainMenuScreen;
import tech.dorberen.yousuck.tts.TTS;
import tech.dorberen.yousuck.utilities.ObserverManager;

/**
 * The game server and its clients over loopback, inside the game's desktop window, whose frames
 * deliver the messages and whose assets let cards be built.
 */
public class MultiplayerTest {
    private static GameWindow game;
    private Server server;
    /**
     * Holds every client made by join, so stop can make each one leave. Its size also sets the
     * port in host.
     */
    private final List<Client> clients = new ArrayList<>();

    /** Every message a client's connection hands to the game. */
    static class Inbox implements Observer {
        /**
         * The list is synchronized because the game thread adds messages while the test thread
         * reads them.
         */
        final List<Message> messages = Collections.synchronizedList(new ArrayList<>());
        Client client;
        int id;

        @Override
        public void onMessage(Message message) {
            messages.add(message);
        }

        <T extends Message> List<T> all(Class<T> type) {
            List<T> found = new ArrayList<>();
            // Iterating a synchronized list needs a lock on the list itself, so a message added
            // meanwhile cannot break the loop.
            synchronized (messages) {
                for (Message message : messages) {
                    if (type.isInstance(message)) {
                        found.add(type.cast(message));
                    }
                }
            }
            return found;
        }

        <T extends Message> T last(Class<T> type) {
            List<T> found = all(type);
            return found.isEmpty() ? null : found.get(found.size() - 1);
        }
    }

    @BeforeClass
    public static void openWindow() throws Exception {
        game = new GameWindow();
        game.waitUntil("the assets", 60, () -> GameWindow.current() instanceof MainMenuScreen);
    }

    @AfterClass
    public static void closeWindow() throws Exception {
        game.close();
    }

    @After
    public void stop() throws Exception {
        // Clients leave before the server shuts down, all in one call on the game thread.
        game.onGameThread(() -> {
            for (Client client : clients) {
                client.leaveGame();
            }
            server.shutdown();
            return null;
        });
    }

    private void host(String name, int maxPlayers, int timeLimit) throws Exception {
        // Every test calls host before any join, so clients is empty and the port works out to
        // 9000. The server is built on the game thread, and configured on the test thread.
        server = game.onGameThread(() -> new Server(9000 + clients.size()));
        server.configureServer(name, maxPlayers, timeLimit);
    }

    /**
     * Registering the inbox under the client's id makes messages for that client land in it. A
     * null name creates the client without joining, which the tests use for discovery, the remote
     * screen and the host's own client.
     */
    private Inbox join(String name) throws Exception {
        Inbox inbox = game.onGameThread(() -> {
            Inbox created = new Inbox();
            created.client = new Client();
            clients.add(created.client);
            ObserverManager.getInstance().addObserver(created, created.client.id);
            return created;
        });
        if (name != null) {
            inbox.client.joinGame(new AvailableGame(InetAddress.getLoopbackAddress()), name);
        }
        return inbox;
    }

    /** Runs the server's frames, as the host's screen does, until the condition holds. */
    private void play(String what, float delta, Callable<Boolean> condition) throws Exception {
        game.waitUntil(what, 20, () -> {
            server.update(delta);
            return condition.call();
        });
    }

    /**
     * The message is posted under the sender's client id on the game thread, as that player's own
     * screen would post it.
     */
    private static void send(Inbox from, Message message) throws Exception {
        game.onGameThread(() -> {
            ObserverManager.getInstance().message(message, from.client.id);
            return null;
        });
    }

    /**
     * A Card needs a SpriteBatch, which needs the GL context, so it is built on the game thread.
     */
    private static Card card(CardInfo info) throws Exception {
        return game.onGameThread(() -> new Card(info, new SpriteBatch(), new OrthographicCamera()));
    }

    /** Two players join and the game starts; returns the dealer, once it holds the question, and the other. */
    private Inbox[] dealUntilQuestion(String firstName, String secondName) throws Exception {
        Inbox first = join(firstName);
        Inbox second = join(secondName);
        // The placeholder "[No Players Connected]" can sit in the player list, so a size of 2
        // alone is not enough and its absence is also required.
        play("both players registered", 0.1f, () -> server.getPlayers().size == 2 && !server.getPlayers().contains("[No Players Connected]", false));
        game.onGameThread(() -> {
            server.startGame();
            return null;
        });
        play("a question for the dealer", 0.5f, () -> first.last(QuestionCardReceived.class) != null
                || second.last(QuestionCardReceived.class) != null);
        // The dealer is whichever inbox got the question, and it is returned first.
        return first.last(QuestionCardReceived.class) != null ? new Inbox[]{first, second} : new Inbox[]{second, first};
    }

    @Test
    public void discoveredGameCarriesItsNameMaxPlayersAndPlayers() throws Exception {
        host("Friday Night", 6, 30);
        // The same long name, commas included, is used by both clients; the server must keep it
        // for the first and register the second as "... the 2nd".
        String alice = "Alice, who always gives her full name";
        Inbox first = join(alice);
        Inbox second = join(alice);
        // The second one is told the name is taken and registers again under a new one.
        play("both registered", 0.1f, () -> server.getPlayers().size == 2
                && !server.getPlayers().contains("[No Players Connected]", false));
        assertTrue(server.getPlayers().contains(alice, false));
        assertTrue(server.getPlayers().contains(alice + " the 2nd", false));
        // A client that never looked for games can still be disposed.
        first.client.dispose();

        Inbox finder = join(null);
        finder.client.startNetworkDiscovery(1000, 500);
        Array<AvailableGame> games = new Array<>();
        // getDiscoveredGames fills the array it is given, so it is cleared before each check.
        game.waitUntil("the game found on the network", 20, () -> {
            games.clear();
            finder.client.getDiscoveredGames(games);
            return games.size > 0;
        });
        finder.client.stopNetworkDiscovery();
        AvailableGame found = games.first();
        assertEquals("Friday Night", found.gameName);
        assertEquals(6, found.maxPlayers);
        assertEquals(2, found.connectedPlayers);
        // The discovered player names must match the server's list in order, and the label is
        // "Friday Night (2/6)".
        assertArrayEquals(server.getPlayers().toArray(), found.currentPlayers);
        assertEquals("Friday Night (2/6)", found.toString());
        // The game was never started, so no answer cards are dealt.
        assertTrue(second.all(AnswerCardsReceived.class).isEmpty());
    }

    @Test
    public void aPlayersUuidIsKeptForTheNextStartAndATakenOneIsReplaced() throws Exception {
        host("Twins", -1, 60);
        // The stored preferences for Ivy are deleted first, so the uuid read back is one made for
        // this registration, and the file must then hold it.
        FileHandle stored = game.onGameThread(() -> Gdx.files.external(".prefs/Ivy"));
        stored.delete();
        join("Ivy");
        play("Ivy registered", 0.1f, () -> server.getPlayers().contains("Ivy", false));
        String uuid = game.onGameThread(() -> Gdx.app.getPreferences("Ivy").getString("uuid"));
        assertTrue(stored.readString().contains(uuid));

        // Jack's stored uuid is the one Ivy uses.
        game.onGameThread(() -> Gdx.app.getPreferences("Jack").putString("uuid", uuid));
        join("Jack");
        play("Jack registered", 0.1f, () -> server.getPlayers().contains("Jack", false));
    }

    @Test
    public void aRemoteScreenLeavingBeforeTheGameStartsLeavesItWaiting() throws Exception {
        host("Early", -1, 60);
        join("Kim");
        play("Kim registered", 0.1f, () -> server.getPlayers().contains("Kim", false));
        Inbox display = join(null);
        // joinGame without a name joins as a remote screen, which the server counts apart from
        // players.
        display.client.joinGame(new AvailableGame(InetAddress.getLoopbackAddress()));
        play("the remote screen joined", 0.1f, () -> server.getRemoteScreenCount() == 1);
        // The state is saved before the screen leaves. Ten updates of 0.5, five seconds of server
        // time, must leave it unchanged.
        Server.STATE waiting = server.getGameState();
        game.onGameThread(() -> {
            display.client.leaveGame();
            return null;
        });
        play("the remote screen gone", 0.1f, () -> server.getRemoteScreenCount() == 0);
        game.onGameThread(() -> {
            for (int i = 0; i < 10; i++) {
                server.update(0.5f);
            }
            return null;
        });
        assertEquals(waiting, server.getGameState());
    }

    @Test
    public void hostAndPlayerPlayARoundAndTheNextOneDealsAgain() throws Exception {
        // The window is a remote screen: it joins as a display and speaks the winning sentence.
        List<String> said = Collections.synchronizedList(new ArrayList<>());
        TTS speech = YouSuckGame.ttsParser;
        // The wrapper records each sentence and still passes every call on to the TTS it replaced.
        YouSuckGame.ttsParser = new TTS() {
            @Override
            public void say(String toSay) {
                said.add(toSay);
                speech.say(toSay);
            }

            @Override
            public void setMonitor(int num) {
                speech.setMonitor(num);
            }
        };
        // Opening Remote Screen makes the window itself the remote screen the server counts once
        // hosting starts.
        game.openFromMainMenu("Remote Screen");
        host("Round", -1, 60);
        play("the remote screen joined", 0.1f, () -> server.getRemoteScreenCount() == 1);
        Inbox player = join("Bob");
        play("Bob registered", 0.1f, () -> server.getPlayers().contains("Bob", false));
        // Host and play: the host's own client joins its server as "Host" and starts the game.
        Inbox hostInbox = join(null);
        game.onGameThread(() -> {
            // The host's client takes over the running server rather than joining by address.
            hostInbox.client.hostServer(server);
            return null;
        });
        play("a question for the dealer", 0.5f, () -> hostInbox.last(QuestionCardReceived.class) != null
                || player.last(QuestionCardReceived.class) != null);
        Inbox dealer = hostInbox.last(QuestionCardReceived.class) != null ? hostInbox : player;
        Inbox other = dealer == hostInbox ? player : hostInbox;

        // Both players start with nine answer cards, and only the dealer is told it deals.
        assertEquals(9, dealer.last(AnswerCardsReceived.class).cards.length);
        assertEquals(9, other.last(AnswerCardsReceived.class).cards.length);
        assertTrue(dealer.last(DealerSelected.class).playerIsDealer);
        assertTrue(!other.last(DealerSelected.class).playerIsDealer);
        // The other player gets no question until the dealer plays it.
        assertTrue(other.all(QuestionCardReceived.class).isEmpty());

        // The dealer plays the question; the other player then sees it.
        CardInfo question = dealer.last(QuestionCardReceived.class).card;
        send(dealer, new DealerSelectedCard(card(question)));
        play("the question reaches the player", 0.1f, () -> other.last(QuestionCardReceived.class) != null);
        assertEquals(question.text, other.last(QuestionCardReceived.class).card.text);

        // The player answers with one card a blank; the dealer gets the set and the phase ends.
        CardInfo[] hand = other.last(AnswerCardsReceived.class).cards;
        // One answer card is taken per blank, from the front of the hand, so the expected set
        // starts with hand[0].
        Card[] answers = new Card[question.blanks];
        for (int i = 0; i < answers.length; i++) {
            answers[i] = card(hand[i]);
        }
        send(other, new SelectedWhiteCard(answers));
        play("every answer played", 0.1f, () -> dealer.last(PlayersAnswerCardsReceived.class) != null
                && dealer.last(PlayerPhaseEnded.class) != null && other.last(PlayerPhaseEnded.class) != null);
        PlayersAnswerCardsReceived set = dealer.last(PlayersAnswerCardsReceived.class);
        assertEquals(question.blanks, set.cards.length);
        assertEquals(hand[0].text, set.cards[0].text);

        // The dealer accepts the set: its owner wins and scores.
        send(dealer, new SelectedWinningCard(UUID.fromString(set.ownerId)));
        play("the winner told", 0.1f, () -> other.last(WinnerSelected.class) != null && dealer.last(WinnerSelected.class) != null);
        assertTrue(other.last(WinnerSelected.class).playerIsWinner);
        // Each replaceFirst fills the leftmost blank still open, so answers A and B turn "defeats
        // _ with _." into "defeats A with B.".
        String sentence = question.text;
        for (CardInfo answer : set.cards) {
            sentence = sentence.replaceFirst("_", answer.text);
        }
        // Exactly one sentence must be spoken for the round.
        game.waitUntil("the remote screen saying the sentence", 10, () -> said.size() == 1);
        assertEquals(sentence, said.get(0));
        assertTrue(!dealer.last(WinnerSelected.class).playerIsWinner);
        // Two scores, for Host and Bob, summing to 1 show that only the winner scored and the
        // remote screen is not counted.
        play("the new scores", 0.1f, () -> other.last(ScoreUpdate.class) != null
                && other.last(ScoreUpdate.class).scores.length == 2 && total(other.last(ScoreUpdate.class)) == 1);
        String winnerName = other.last(WinnerSelected.class).name;
        for (Player score : other.last(ScoreUpdate.class).scores) {
            assertEquals(score.name, score.name.equals(winnerName) ? 1 : 0, score.score);
        }

        // The next round tops the hands up and hands the deal to the other player.
        int dealsBefore = other.all(AnswerCardsReceived.class).size();
        // A second DealerSelected for the other player marks the next round. Its refill holds as
        // many cards as were played, one per blank.
        play("the next dealer", 1f, () -> other.all(DealerSelected.class).size() == 2);
        assertTrue(other.last(DealerSelected.class).playerIsDealer);
        assertEquals(dealsBefore + 1, other.all(AnswerCardsReceived.class).size());
        assertEquals(question.blanks, other.last(AnswerCardsReceived.class).cards.length);
        play("the next question", 0.1f, () -> other.all(QuestionCardReceived.class).size() == 2);
        // The new round's question must differ from the first.
        assertNotEquals(question.text, other.last(QuestionCardReceived.class).card.text);
    }

    private static int total(ScoreUpdate update) {
        int total = 0;
        for (Player score : update.scores) {
            total += score.score;
        }
        return total;
    }

    @Test
    public void theDealerLeavingAbandonsTheHand() throws Exception {
        host("Leaving", -1, 60);
        Inbox[] players = dealUntilQuestion("Carol", "Dave");
        Inbox dealer = players[0];
        Inbox other = players[1];
        // Here the dealer leaves from the test thread.
        dealer.client.leaveGame();
        play("the hand abandoned", 0.1f, () -> other.last(AbandonHand.class) != null);
        // Any of the three states counts as the game recovering after the abandoned hand.
        play("back to dealing", 0.1f, () -> server.getGameState() == Server.STATE.WAITING_FOR_PLAYERS_TO_CONNECT
                || server.getGameState() == Server.STATE.DEALING_CARDS || server.getGameState() == Server.STATE.HUMAN_PROCESSING_TIME);
    }

    @Test
    public void theTimeLimitRunningOutEndsTheRound() throws Exception {
        // Sets a time limit of 2.
        host("Quick", -1, 2);
        Inbox[] players = dealUntilQuestion("Erin", "Frank");
        Inbox dealer = players[0];
        Inbox other = players[1];
        send(dealer, new DealerSelectedCard(card(dealer.last(QuestionCardReceived.class).card)));
        play("the question reaches the player", 0.1f, () -> other.last(QuestionCardReceived.class) != null);

        // Nobody answers within the two seconds: everyone is told, and the hand is abandoned.
        play("the timer expired", 0.5f, () -> other.last(RoundTimerExpired.class) != null
                && dealer.last(RoundTimerExpired.class) != null);
        play("the hand abandoned", 0.1f, () -> other.last(AbandonHand.class) != null);
    }

    @Test
    public void anAddedDeckIsTheOneDealtOnceTheOthersAreCleared() throws Exception {
        host("Own Deck", -1, 60);
        // The parts are joined with blanks, so "Only ", " and " and "." become "Only _ and _.", as
        // checked below.
        CardInfo question = new CardInfo(new String[]{"Only ", " and ", "."}, CardInfo.TYPE.QUESTION);
        CardInfo[] answers = new CardInfo[5];
        for (int i = 0; i < answers.length; i++) {
            answers[i] = new CardInfo("Answer " + i, CardInfo.TYPE.ANSWER);
        }
        // The default decks are cleared first, so "Mine" is the only one listed and the only
        // source of dealt cards.
        server.clearDecks();
        server.loadDeck("Mine", question, answers[0], answers[1], answers[2], answers[3], answers[4]);
        assertArrayEquals(new String[]{"Mine"}, server.listLoadedDecks());

        Inbox[] players = dealUntilQuestion("Gina", "Hal");
        assertEquals("Only _ and _.", players[0].last(QuestionCardReceived.class).card.text);
        for (Inbox inbox : players) {
            // Every dealt answer must come from this deck, so each text starts with "Answer ".
            for (CardInfo dealt : inbox.last(AnswerCardsReceived.class).cards) {
                assertTrue(dealt.text, dealt.text.startsWith("Answer "));
            }
        }
    }
}
