/*
 * Runs a multiplayer card game host over kryonet. The constructor binds a server that answers LAN
 * discovery requests and routes each received message to a handler, and each handler changes
 * per-connection Client state. A frame-driven update(delta) then moves a round state machine
 * through dealing, dealer rotation, question, answers, winner and reset. The handlers run on
 * kryonet's thread while update runs on the caller's, and both share gameState, dealer,
 * dealerCards, roundTimer and activeCards. startGame must run before play, because it merges the
 * loaded decks into cardDeck, which every draw uses. Joins and disconnects post a PlayerList to
 * observers registered under id.
 */
package tech.dorberen.yousuck.server;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.FrameworkMessage;
import com.esotericsoftware.kryonet.Listener;
import com.esotericsoftware.kryonet.Serialization;
import com.esotericsoftware.kryonet.ServerDiscoveryHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;

import tech.dorberen.yousuck.messenger.Message;
import tech.dorberen.yousuck.messenger.Observer;
import tech.dorberen.yousuck.messenger.server.PlayerList;
import tech.dorberen.yousuck.utilities.ObserverManager;

public class Server implements Observer {

    /**
     * Phases of the round loop; toString gives the spaced label printed by setGameState's log
     * line.
     */
    enum STATE {
        WAITING_FOR_PLAYERS_TO_JOIN("WAITING FOR PLAYERS TO JOIN"),
        WAITING_FOR_PLAYERS_TO_CONNECT("WAITING FOR PLAYERS TO CONNECT"),
        DEALING_CARDS("DEALING CARDS"),
        HUMAN_PROCESSING_TIME("HUMAN PROCESSING TIME"),
        SETTING_UP_GAME("SETTING UP GAME"),
        SELECTING_DEALER("SELECTING DEALER"),
        DEALING_QUESTION_CARD("DEALING QUESTION CARD"),
        WAITING_FOR_QUESTION_CARD_TO_BE_PLAYED("WAITING FOR QUESTION CARD TO BE PLAYED"),
        WAITING_FOR_ANSWER_CARDS_TO_BE_PLAYED("WAITING FOR ANSWER CARDS TO BE PLAYED"),
        SENDING_CARDS_TO_DEALER("SENDING CARDS TO DEALER"),
        WAITING_FOR_WINNER("WAITING FOR WINNER"),
        GAME_ENDING("GAME RESETTING"),
        RESETTING("RESETTING"),
        GAME_OVER("GAME OVER");

        private final String name;

        STATE(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Merged deck that every draw comes from; it stays null until startGame calls finaliseDecks.
     */
    protected CardDeck cardDeck;
    /**
     * Kept across rounds so that SELECTING_DEALER rotates on from the previous dealer's position
     * in clients.
     */
    private Client dealer;
    /**
     * Question card of the current round; its blanks count is how many answer cards each player
     * must submit.
     */
    private CardInfo dealerCards;
    /**
     * Key under which this server registers with ObserverManager and posts PlayerList messages.
     */
    private int id;

    /**
     * Countdown in seconds for HUMAN_PROCESSING_TIME (set to 3) and GAME_ENDING (pinned to 10
     * while WAITING_FOR_WINNER).
     */
    private float timer;

    private String gameName = "Unnamed";
    private int maxPlayers = 0;
    private int timeLimit = 0;
    /**
     * Random id in [0, Integer.MAX_VALUE - 1], reported in every discovery response.
     */
    private int gameId = MathUtils.random(Integer.MAX_VALUE - 1);
    private STATE gameState = STATE.WAITING_FOR_PLAYERS_TO_JOIN;

    /**
     * Seconds left: startGame sets 60 for the connect wait, and a chosen question card sets it to
     * timeLimit; a timeLimit of -1 turns off answer expiry.
     */
    private float roundTimer = -1;

    /**
     * Connections in connect order, used for dealer rotation; additions and removals lock on this
     * array.
     */
    private Array<Client> clients;
    /**
     * Deck name to deck; finaliseDecks merges every entry into cardDeck and then empties the map.
     */
    private HashMap<String, CardDeck> loadedDecks;
    /**
     * Every card drawn this session, so that card ids sent back by clients can be resolved to
     * CardInfo objects.
     */
    private Array<CardInfo> activeCards;

    private com.esotericsoftware.kryonet.Server server;

    /**
     * Registers as an observer, seeds one built-in deck, sets up discovery and listeners, then
     * binds and starts the network thread. If binding throws, the stack trace is printed and start
     * still runs.
     */
    public Server(final int id) {
        this.id = id;
        ObserverManager.getInstance().addObserver(this, id);
        clients = new Array<Client>();
        loadedDecks = new HashMap<String, CardDeck>();
        loadedDecks.put("Cards Against Humanity Classic", new CardDeck("AnswerCards.json", "QuestionCards.json", "Default"));
        activeCards = new Array<CardInfo>();

        // Overriding newConnection makes kryonet create Client objects, which is why every
        // Connection from this server is cast to Client.
        server = new com.esotericsoftware.kryonet.Server() {
            @Override
            protected Connection newConnection() {
                return new Client();
            }
        };

        Network.register(server);

        // Answers UDP discovery with game id, name, seat count and current names; returning true
        // tells kryonet a reply was sent.
        server.setDiscoveryHandler(new ServerDiscoveryHandler() {
            @Override
            public boolean onDiscoverHost(DatagramChannel datagramChannel, InetSocketAddress fromAddress, Serialization serialization) throws IOException {
                Network.DiscoveryResponse packet = new Network.DiscoveryResponse();
                packet.gameId = gameId;
                packet.gameName = gameName;
                packet.maxPlayers = maxPlayers;
                // getPlayers builds its Array with String.class, so toArray yields a real
                // String[]; with nobody registered it holds only the placeholder name.
                packet.currentPlayers = (String[]) getPlayers().toArray();

                // As large as the discovering client's buffer, whatever the names' lengths.
                ByteBuffer buffer = ByteBuffer.allocate(1024);
                // A null connection is passed because the reply goes out on the raw datagram
                // channel, not over an open connection.
                serialization.write(null, buffer, packet);
                ((Buffer) buffer).flip();
                datagramChannel.send(buffer, fromAddress);
                return true;
            }
        });

        server.addListener(new Listener() {
            public void connected(Connection c) {
                // Connections come and go on kryonet's thread, and shutdown closes them on the
                // caller's, so the list is changed under its lock.
                synchronized (clients) { clients.add((Client) c); }
            }

            // Dealer loss resets the round; removing the last registered player drops the game
            // back to waiting for joins. Observers always receive the updated name list.
            public void disconnected(Connection c) {
                final Client player = (Client) c;

                // Unregistered connections and remote displays have no uuid, and neither has the
                // dealer before one is picked.
                if(player.uuid != null && player.uuid == getDealerId()) {
                    reset();
                }

                synchronized (clients) { clients.removeValue(player, true); }
                // Counts registered, non-display connections still known to kryonet, not entries
                // in clients.
                if(getActiveClients().size == 0) {
                    gameState = STATE.WAITING_FOR_PLAYERS_TO_JOIN;
                }

                ObserverManager.getInstance().message(new PlayerList(getPlayers()), id);
            }

            // Dispatches on message class. Any handling that takes longer than 100 ms is logged as
            // an error.
            public void received(Connection c, Object object) {
                final Client client = (Client) c;
                long start = System.currentTimeMillis();

                if (object instanceof Network.RegisterPlayer) {
                    handleRegisterPlayer((Network.RegisterPlayer) object, client);
                } else if (object instanceof Network.SelectQuestionCard) {
                    handleSelectQuestionCard((Network.SelectQuestionCard) object, client);
                } else if (object instanceof Network.PlayAnswerCards) {
                    handlePlayAnswerCards((Network.PlayAnswerCards) object, client);
                } else if (object instanceof Network.SelectWinningCard) {
                    handleSelectWinningCard((Network.SelectWinningCard) object);
                } else if (object instanceof Network.RegisterRemoteDisplay) {
                    handleRegisterRemoteDisplay((Network.RegisterRemoteDisplay) object, client);
                } else if (object instanceof Network.TimeOut) {
                    handleTimeOut((Network.TimeOut) object, client);
                } else if (object instanceof Network.SelectedCardChanged) {
                    // Only logged: the event is still relayed to everyone but the dealer.
                    if (client != dealer) {
                        Console.log("A non dealer is sending us selected card change events for some reason");
                    }
                    handleSelectedCardChanged((Network.SelectedCardChanged) object, client);
                } else if (object instanceof FrameworkMessage.KeepAlive) {
                    // KeepAlive is handed to the base listener so that it is not logged as
                    // unknown.
                    super.received(c, object);
                } else {
                    Console.log("Unknown function called: " + object);
                }

                long end = System.currentTimeMillis();
                if (end - start > 100) {
                    Gdx.app.error("TIME-CHECK", "Handling " + object + " took too long: " + (end - start));
                }
            }
        });
        try {
            // Listen on ports 44148 TCP/UDP
            server.bind(Network.port, Network.port);
        } catch (IOException e) {
            e.printStackTrace();
        }
        server.start();
    }

    /**
     * Broadcasts results with no winner, then RESETTING returns played cards, and the next update
     * deals fresh hands.
     */
    private void reset() {
        sendToAll(new Network.RoundResults());
        setGameState(STATE.RESETTING);
    }

    /**
     * Ignored for an already registered connection or a null name. Names are compared first and
     * UUIDs second, against registered non-display players only; the first clash rejects the
     * request. For example, a second "Ann" gets NAMECOLLISION. message.uuid must parse as a UUID,
     * or UUID.fromString throws.
     */
    private void handleRegisterPlayer(final Network.RegisterPlayer message, Client client) {
        if (client.player != null) {
            return;
        }

        final String playerName = message.name;
        if (playerName != null) {
            // Check if the name or UUID already exists
            for (Connection connection : server.getConnections()) {
                Client cli = (Client) connection;

                if (cli.remoteDisplay || cli.player == null) {
                    continue;
                }

                if (Objects.equals(cli.player.name, playerName)) {
                    client.sendTCP(new Network.RegistrationSuccessful(Network.RegistrationSuccessful.Reason.NAMECOLLISION));
                    return;
                }

                if (cli.uuid.toString().equals(message.uuid)) {
                    Console.log("Collision in the players UUID");
                    client.sendTCP(new Network.RegistrationSuccessful(Network.RegistrationSuccessful.Reason.UUIDCOLLISION));
                    return;
                }

            }

            client.player = new Player(playerName);
            client.uuid = UUID.fromString(message.uuid);
            client.established = true;
            // Goes to every connection, registered or not, including the newcomer; the success
            // reply and GetPlayers name list follow.
            server.sendToAllTCP(new Network.NewPlayer(playerName, client.uuid));

            client.sendTCP(new Network.RegistrationSuccessful(Network.RegistrationSuccessful.Reason.SUCCESS));
            updatePlayerNames();
            Console.log("SERVER MESSAGE - " + playerName + " (" + client.uuid + ") joined the game");
            ObserverManager.getInstance().message(new PlayerList(getPlayers()), id);
        }
    }

    /**
     * Only ids drawn this session resolve. A valid card goes to everyone but the dealer and starts
     * the answer countdown at timeLimit. An unknown id sends the game back to SELECTING_DEALER,
     * which rotates the dealer on.
     */
    private void handleSelectQuestionCard(final Network.SelectQuestionCard message, Client client) {
        final CardInfo card = getCardWithId(message.cardId);
        if (card != null) {
            Console.log(client.player.name + " Player selected " + card.text);
            Network.QuestionCard gc = new Network.QuestionCard(card);
            sendToAllExceptDealer(gc);
            setGameState(STATE.WAITING_FOR_ANSWER_CARDS_TO_BE_PLAYED);
            roundTimer = timeLimit;
        } else {
            Console.log("We somehow got a card that doesn't exist, resetting the game state and selecting new dealer");
            setGameState(STATE.SELECTING_DEALER);
        }
    }

    /**
     * Each resolvable id is appended to the player's played cards. Exactly when the count reaches
     * the question's blanks, the set is broadcast and the player is marked PLAYED_CARDS. With
     * blanks 2 and ids [5, 7], the broadcast happens after 7. Unknown ids are skipped and do not
     * count.
     */
    private void handlePlayAnswerCards(final Network.PlayAnswerCards message, Client client) {
        for (int cardId : message.cardIds) {
            final CardInfo card = getCardWithId(cardId);
            if (card != null) {
                client.playedCard.add(card);

                if (client.playedCard.size == dealerCards.blanks) {
                    sendToAll(new Network.PlayedCards(client.uuid, client.playedCard.toArray()));
                    client.player.state = Player.STATE.PLAYED_CARDS;
                }

            } else {
                Console.log("We somehow got a card that doesn't exist, so we will just ignore it");
            }
        }
    }

    /**
     * Linear scan over live connections that skips any without a uuid; returns null when none
     * match.
     */
    private Client getPlayerById(UUID uuid) {

        for (Connection other : server.getConnections()) {
            if (((Client) other).uuid != null && ((Client) other).uuid.equals(uuid)) {
                return (Client) other;
            }
        }

        return null;
    }

    /**
     * A missing or unknown winner uuid just resets. Otherwise the winner scores, everyone gets
     * results and scores, and GAME_ENDING counts down the timer held at 10 while waiting.
     */
    private void handleSelectWinningCard(final Network.SelectWinningCard object) {
        if (object.uuid == null || object.uuid.length() == 0) {
            reset();
        } else {

            final Client winner = getPlayerById(UUID.fromString(object.uuid));
            if (winner == null) {
                reset();

            } else {
                winner.player.score++;
                sendToAll(new Network.RoundResults(winner.uuid, winner.player.name));
                sendScoreBoardsToPlayers();
                setGameState(STATE.GAME_ENDING);
            }
        }
    }

    /**
     * Established lets the display receive sendToAll broadcasts. The remoteDisplay flag and its
     * null player keep it out of name lists, dealing and dealer choice.
     */
    private void handleRegisterRemoteDisplay(final Network.RegisterRemoteDisplay object, Client client) {
        client.remoteDisplay = true;
        client.established = true;
    }

    /**
     * TIMEOUT players are skipped by the answer checks, and a dealer in TIMEOUT resets the round
     * while its question card is awaited.
     */
    private void handleTimeOut(Network.TimeOut object, Client client) {
        if (client.player != null) {
            client.player.state = Player.STATE.TIMEOUT;
        }
    }

    /**
     * Relays the dealer's highlighted card to every other established connection.
     */
    private void handleSelectedCardChanged(Network.SelectedCardChanged object, Client client) {
        sendToAllExceptDealer(object);
    }

    /**
     * gameName and maxPlayers are read by discovery replies. timeLimit becomes the answer
     * countdown, and -1 disables its expiry.
     */
    public void configureServer(final String gameName, final int maxPlayers, final int timeLimit) {
        this.gameName = gameName;
        this.maxPlayers = maxPlayers;
        this.timeLimit = timeLimit;

        Gdx.app.log("SERVER MESSAGE", "Now hosting \"" + gameName + "\" for " + maxPlayers + " players with a time limit of " + timeLimit);
    }

    /**
     * Every state change passes through here so that each transition is logged.
     */
    private void setGameState(final STATE state) {
        Console.log("Changing state from " + gameState + " to " + state);
        gameState = state;
    }

    /**
     * Merges decks, closes connections that neither registered nor declared a display, then tells
     * everyone the game started. Players then have 60 seconds to report WAITING_FOR_NEXT_ROUND.
     */
    public void startGame() {
        finaliseDecks();
        setGameState(STATE.WAITING_FOR_PLAYERS_TO_CONNECT);

        // TODO: Make this configurable??
        this.roundTimer = 60.0F;

        // No players can join once the game starts
        for (Connection connection : server.getConnections()) {
            final Client client = (Client) connection;

            if (client.remoteDisplay) {
                continue;

            } else if (client.player == null) {
                // Player is not set well then disconnect them
                client.close();
                synchronized (clients) { clients.removeValue(client, true); }
            }
        }

        server.sendToAllTCP(new Network.StartGame());
        sendScoreBoardsToPlayers();
    }

    /**
     * Advances the state machine by at most one step per call; delta is in seconds.
     * WAITING_FOR_PLAYERS_TO_JOIN and GAME_OVER have no case, so nothing happens in them.
     */
    public void update(final float delta) {
        boolean all;

        switch (gameState) {

            // Needs at least two registered players, then proceeds once all are
            // WAITING_FOR_NEXT_ROUND or roundTimer drops below zero. For example, 3 players with 2
            // ready proceed when the timer passes 0. A lone player keeps waiting, since the timer
            // is not refilled.
            case WAITING_FOR_PLAYERS_TO_CONNECT:
                all = true;
                int playersConnected = 0;

                this.roundTimer -= delta;
                // Wait for all the players to respond and join the game, or time out, then proceed with game

                for (Connection connection : server.getConnections()) {
                    final Client client = (Client) connection;
                    if (client.player == null || client.remoteDisplay) {
                        continue;
                    }
                    playersConnected++;
                    if (client.player.state != Player.STATE.WAITING_FOR_NEXT_ROUND) {
                        all = false;
                    }
                }

                if (playersConnected > 1 && (all || this.roundTimer < 0)) {
                    setGameState(STATE.DEALING_CARDS);
                    for (Connection connection : server.getConnections()) {
                        final Client client = (Client) connection;
                        if (client.player == null || client.remoteDisplay) {
                            continue;
                        }
                        // All registered players are marked, including any that never reported
                        // ready.
                        client.player.state = Player.STATE.WAITING_FOR_HAND;
                    }
                }
                break;


            case DEALING_CARDS:
                for (Connection connection : server.getConnections()) {
                    final Client client = (Client) connection;
                    if (client.player != null && client.player.state == Player.STATE.WAITING_FOR_HAND && !client.remoteDisplay) {

                        // Tops each hand up to 9 cards: a first deal draws 9, and a hand of 7
                        // after playing 2 draws 2.
                        final Array<CardInfo> cards = drawCards(CardInfo.TYPE.ANSWER, 9 - client.cards.size);
                        drawCardsAndSendToClient(client, cards.toArray());
                    }
                }
                setGameState(STATE.HUMAN_PROCESSING_TIME);
                // Gives players 3 seconds to look at their new hands before the round starts.
                this.timer = 3.0F;
                break;

            case HUMAN_PROCESSING_TIME:
                this.timer -= delta;
                if (this.timer < 0) {
                    setGameState(STATE.SETTING_UP_GAME);
                }
                break;

            case SETTING_UP_GAME:
                for (Connection connection : server.getConnections()) {
                    final Client client = (Client) connection;
                    // Players still WAITING_FOR_NEXT_ROUND keep that state here, which keeps them
                    // out of dealer choice and answer checks this round.
                    if (client.player == null || client.player.state == Player.STATE.WAITING_FOR_NEXT_ROUND || client.remoteDisplay) {
                        continue;
                    }
                    client.playedCard.clear();
                    client.player.state = Player.STATE.WAITING_FOR_HAND;
                }

                server.sendToAllTCP(new Network.RoundStarting());
                setGameState(STATE.SELECTING_DEALER);
                break;


            case SELECTING_DEALER:
                // Tries up to size + 1 positions after the previous dealer. With clients [A, B, C]
                // and B as dealer, C is tried first, then A, then B. A random first pick is itself
                // passed over, because the search starts one place after it. A dealer no longer
                // listed gives indexOf -1, so the search starts at 0.
                int dealerAttempts = clients.size;

                // TODO: Make the dealer ordered properly
                // We need valid entries for dealer

                if (dealer == null) {
                    dealer = clients.random();
                }

                while (true) {
                    int currentDealer = clients.indexOf(dealer, true) + 1;
                    if (currentDealer >= clients.size) {
                        currentDealer = 0;
                    }

                    // Checked after the index step because libGDX Array.random returns null on an
                    // empty array.
                    if (clients.size == 0) {
                        setGameState(STATE.WAITING_FOR_PLAYERS_TO_JOIN);
                        break;
                    }

                    dealer = clients.get(currentDealer);

                    // Only a registered client in WAITING_FOR_HAND can deal, so remote displays
                    // and players sitting out are passed over.
                    if (dealer.player != null && dealer.player.state == Player.STATE.WAITING_FOR_HAND) {
                        dealer.player.state = Player.STATE.DEALER;

                        Console.log(dealer.player.name + " " + getDealerId() + " is the dealer");
                        sendToAll(new Network.SelectDealer(getDealerId()));

                        setGameState(STATE.DEALING_QUESTION_CARD);
                        break;
                    }

                    // On failure, every registered player is set back to WAITING_FOR_HAND and the
                    // game returns to the connect wait. There roundTimer is probably already
                    // negative, so play resumes once two players exist.
                    if (--dealerAttempts < 0) {
                        Gdx.app.error("[SERVER ERROR]", "Failed to find a valid dealer");
                        for (Connection connection : server.getConnections()) {
                            final Client client = (Client) connection;
                            if (client.player == null) {
                                continue;
                            }

                            client.player.state = Player.STATE.WAITING_FOR_HAND;
                        }
                        setGameState(STATE.WAITING_FOR_PLAYERS_TO_CONNECT);
                        break;
                    }
                }


                break;

            case DEALING_QUESTION_CARD:
                // Only the dealer receives the question. Everyone else who is eligible is marked
                // RECEIVED_CARDS, the state the answer check waits on.
                dealerCards = drawCards(CardInfo.TYPE.QUESTION, 1).first();
                final Network.QuestionCard gc = new Network.QuestionCard(dealerCards);
                sendToDealer(gc);

                setGameState(STATE.WAITING_FOR_QUESTION_CARD_TO_BE_PLAYED);

                for (Client client : clients) {
                    if (client.player == null || client.player.state == Player.STATE.WAITING_FOR_NEXT_ROUND || client.player.state == Player.STATE.DEALER) {
                        continue;
                    }
                    client.player.state = Player.STATE.RECEIVED_CARDS;
                }
                break;

            case WAITING_FOR_QUESTION_CARD_TO_BE_PLAYED:
                // Only a dealer timeout ends this wait early; otherwise handleSelectQuestionCard
                // advances the state.
                if (dealer.player.state == Player.STATE.TIMEOUT) {
                    reset();
                }
                break;

            case WAITING_FOR_ANSWER_CARDS_TO_BE_PLAYED:
                boolean roundOver = true;

                this.roundTimer -= delta;
                // Once the countdown passes zero with a time limit set, everyone is told, and
                // roundOver stays true so the round closes with whatever was played.
                if (this.roundTimer < 0 && timeLimit != -1) {
                    server.sendToAllTCP(new Network.RoundTimerExpired());
                } else {

                    for (Connection connection : server.getConnections()) {
                        final Client client = (Client) connection;
                        if (client.player == null || client.player.state == Player.STATE.WAITING_FOR_NEXT_ROUND || client.player.state == Player.STATE.TIMEOUT ||
                                client.remoteDisplay || client.uuid == getDealerId()) {
                            continue;
                        }

                        // A RECEIVED_CARDS player whose played count differs from blanks holds the
                        // round open. With blanks 1, a player who has played nothing blocks the
                        // round.
                        if (client.player.state == Player.STATE.RECEIVED_CARDS && client.playedCard.size != dealerCards.blanks) {
                            roundOver = false;
                            break;
                        }
                    }
                }

                // TODO: Deal with each person's timeout better

                if (roundOver) {
                    boolean validAnswerReceived = false;

                    for (Connection connection : server.getConnections()) {
                        final Client client = (Client) connection;
                        if (client.player == null || client.player.state == Player.STATE.WAITING_FOR_NEXT_ROUND || client.player.state == Player.STATE.TIMEOUT ||
                                client.remoteDisplay || client.uuid == getDealerId()) {
                            continue;
                        }

                        if (client.player.state == Player.STATE.PLAYED_CARDS) {
                            validAnswerReceived = true;
                        }
                    }

                    // At least one complete answer is needed to move to judging; otherwise the
                    // round resets with no winner.
                    if (validAnswerReceived) {
                        setGameState(STATE.WAITING_FOR_WINNER);
                        sendToAll(new Network.AllCardsPlayed());
                    } else {
                        reset();
                    }
                }
                break;

            case WAITING_FOR_WINNER:
                // We wait until the dealer selects the winner
                this.timer = 10;
                break;

            case GAME_ENDING:
                this.timer -= delta;
                if (this.timer < 0) {
                    setGameState(STATE.RESETTING);
                }
                break;
            case RESETTING:
                // Removes each played card from its hand so that DEALING_CARDS can top the hand
                // back to 9. The played list itself is cleared later in SETTING_UP_GAME, and
                // players sitting out rejoin as WAITING_FOR_HAND.
                for (Connection connection : server.getConnections()) {
                    final Client client = (Client) connection;
                    if (client.player == null || client.remoteDisplay) {
                        continue;
                    }

                    client.player.state = Player.STATE.WAITING_FOR_HAND;

                    for (CardInfo cardInfo : client.playedCard) {
                        client.cards.removeValue(cardInfo, true);
                    }
                }
                setGameState(STATE.DEALING_CARDS);
                break;

        }
    }

    /**
     * Applies the answer-round completeness test but does not skip TIMEOUT or
     * WAITING_FOR_NEXT_ROUND players. It returns false at the first incomplete RECEIVED_CARDS
     * player.
     */
    private boolean allCardsPlayed() {
        boolean result = false;

        for (Connection connection : server.getConnections()) {
            final Client client = (Client) connection;
            if (client.player == null || client.remoteDisplay || client.uuid == getDealerId()) {
                continue;
            }

            if (client.player.state == Player.STATE.RECEIVED_CARDS && client.playedCard.size != dealerCards.blanks) {
                return result;
            }
        }
        return true;
    }

    /**
     * Sends nothing for an empty draw. Answer cards join the client's hand before all the cards
     * are sent in a single DrawAnswerCard message.
     */
    private void drawCardsAndSendToClient(final Client client, final CardInfo... cards) {
        if (cards.length == 0) {
            return;
        }

        if (cards[0].type != CardInfo.TYPE.ANSWER) {
            System.currentTimeMillis();
        }

        if (cards[0].type == CardInfo.TYPE.ANSWER) {
            client.cards.addAll(cards);
        }

        client.sendTCP(new Network.DrawAnswerCard(cards));
    }

    /**
     * Established covers registered players and remote displays, so unregistered connections
     * receive nothing.
     */
    private void sendToAll(final Object message) {
        for (Connection client : server.getConnections()) {
            if (((Client) client).established) {
                client.sendTCP(message);
            }
        }
    }

    /**
     * The dealer is matched by reference; with no dealer chosen, every established connection
     * receives the message.
     */
    private void sendToAllExceptDealer(final Object message) {
        for (Connection client : server.getConnections()) {
            if (client != dealer && ((Client) client).established) {
                client.sendTCP(message);
            }
        }
    }

    /**
     * Requires a chosen dealer; it is only reached after SELECTING_DEALER has set one.
     */
    private void sendToDealer(final Object message) {
        dealer.sendTCP(message);
    }

    /**
     * Targets registered players not sitting out, skipping the connection whose kryonet id equals
     * except.
     */
    private void sendToActivePlayers(final Object message, final int except) {
        for (Connection client : server.getConnections()) {
            // TODO: Maybe make it so this doesn't need to check each connection?
            if (((Client) client).player != null && ((Client) client).player.state != Player.STATE.WAITING_FOR_NEXT_ROUND && client.getID() != except) {
                client.sendTCP(message);
            }
        }
    }

    private void sendToActivePlayers(final Object message) {
        // Passes -1 as the id to skip.
        sendToActivePlayers(message, -1);
    }

    /**
     * Collects every registered player's record and sends it to all connections, registered or
     * not.
     */
    private void sendScoreBoardsToPlayers() {
        final Array<Player> scores = new Array<Player>(Player.class);
        for (Connection client : server.getConnections()) {
            if (((Client) client).player == null)
                continue;

            scores.add(((Client) client).player);
        }

        server.sendToAllTCP(new Network.Scores(scores.toArray()));
    }

    /**
     * Each card is recorded in activeCards so its id can be resolved later; a quantity of 0 or
     * less returns an empty array.
     */
    private Array<CardInfo> drawCards(final CardInfo.TYPE type, final int quantity) {
        final Array<CardInfo> cards = new Array<CardInfo>(CardInfo.class);
        for (int i = 0; i < quantity; i++) {

            final CardInfo card = cardDeck.drawCard(type);
            activeCards.add(card);
            cards.add(card);
        }
        return cards;
    }


    public STATE getGameState() {
        return gameState;
    }

    /**
     * Counts connections with a registered player; remote displays have no player and are
     * excluded.
     */
    private int getPlayerCount() {
        final Connection[] connections = server.getConnections();
        int players = 0;
        for (int i = connections.length - 1; i >= 0; i--) {
            final Client connection = (Client) connections[i];
            if (connection.player == null) {
                continue;
            }

            players += 1;
        }
        return players;
    }

    /**
     * Sends the same name list that discovery uses, placeholder included, to every connection.
     */
    private void updatePlayerNames() {
        final String[] players = (String[]) getPlayers().toArray();
        if (players != null) {
            server.sendToAllTCP(new Network.GetPlayers(players));
        }
    }

    /**
     * Starts with a placeholder, which the first real name replaces. No players gives ["[No
     * Players Connected]"], while Ann and Bob give ["Ann", "Bob"].
     */
    public Array<String> getPlayers() {

        // TODO: Maybe add a remote display counter here as well.
        Array<Client> clients = getActiveClients();
        Array<String> players = new Array<String>(true, clients.size, String.class);
        players.add("[No Players Connected]");

        boolean foundPlayers = false;
        for (final Client client : clients) {
            if (client.remoteDisplay || client.player == null) {
                continue;
            }
            if (!foundPlayers) {
                players.clear();
            }
            players.add(client.player.name);
            foundPlayers = true;
        }
        return players;
    }

    /**
     * Counts live connections flagged as remote displays.
     */
    public int getRemoteScreenCount() {
        int remote = 0;
        final Connection[] connections = server.getConnections();
        for (int i = connections.length - 1; i >= 0; i--) {
            final Client player = (Client) connections[i];
            if (!player.remoteDisplay) {
                continue;
            }

            remote += 1;
        }
        return remote;
    }

    /**
     * Builds a new array from the live kryonet connections on each call, so callers may change it
     * freely.
     */
    protected Array<Client> getActiveClients() {
        Array<Client> players = new Array<Client>();

        for (Connection connection : server.getConnections()) {
            Client client = (Client) connection;
            if (client.remoteDisplay || client.player == null) {
                continue;
            }

            players.add(client);
        }
        return players;
    }

    /**
     * Falls back to "Unselected" until a dealer with a registered player exists.
     */
    public String getDealerName() {
        return dealer != null && dealer.player != null ? dealer.player.name : "Unselected";
    }

    private UUID getDealerId() {
        return dealer != null ? dealer.uuid : null;
    }

    /**
     * Linear search through every card drawn this session; returns the first card with a matching
     * id, or null.
     */
    private CardInfo getCardWithId(int id) {
        for (CardInfo info : activeCards) {
            if (info.id == id) {
                return info;
            }
        }

        return null;
    }

    /**
     * Stopping kryonet closes every connection, which runs the disconnected listener for each one.
     */
    public void shutdown() {
        Gdx.app.log("SERVER STATUS", "Server is shutting down");
        server.stop();
    }

    /**
     * A deck loaded under an existing name replaces the previous deck.
     */
    public void loadDeck(final String deckName, final CardInfo... cards) {
        loadedDecks.put(deckName, new CardDeck(cards));
    }

    public void removeDeck(final String deckName) {
        loadedDecks.remove(deckName);
    }

    public void clearDecks() {
        loadedDecks.clear();
    }

    public String[] listLoadedDecks() {
        return loadedDecks.keySet().toArray(new String[0]);
    }

    /**
     * Combines all answer and question cards into a fresh deck. Because loadedDecks is cleared
     * afterwards, a later startGame merges only decks loaded since then.
     */
    private void finaliseDecks() {
        cardDeck = new CardDeck();

        for (CardDeck deck : loadedDecks.values()) {
            cardDeck.addAnswerCards(deck.getAnswerCards());
            cardDeck.addQuestionCards(deck.getQuestionCards());
        }

        loadedDecks.clear();
    }

    /**
     * Messages delivered to this observer are ignored; the server only posts through
     * ObserverManager.
     */
    @Override
    public void onMessage(Message message) {

    }
}
