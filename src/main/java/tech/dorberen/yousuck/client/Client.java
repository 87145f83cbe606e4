/*
 * Manages one player's side of a networked card game: finding hosts on the local network, opening
 * a single game connection, and optionally running a local server. Discovery runs on a daemon
 * thread (NetworkDiscoverer) that fills a shared concurrent map of AvailableGame entries, which
 * the calling thread reads and prunes through getDiscoveredGames and getRandomGame. Joining
 * creates a GameConnection on its own daemon thread; it connects a ClientConnection and relays UI
 * messages that ObserverManager delivers under this client's id to the server as network packets.
 * The id from the static counter is the channel every observer here registers and publishes on.
 */
package tech.dorberen.yousuck.client;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryonet.ClientDiscoveryHandler;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tech.dorberen.yousuck.messenger.DealerSelectedCard;
import tech.dorberen.yousuck.messenger.DisplayedAnswerChanged;
import tech.dorberen.yousuck.messenger.Message;
import tech.dorberen.yousuck.messenger.NetworkStatus;
import tech.dorberen.yousuck.messenger.Observer;
import tech.dorberen.yousuck.messenger.SelectedWhiteCard;
import tech.dorberen.yousuck.messenger.SelectedWinningCard;
import tech.dorberen.yousuck.messenger.TimeOut;
import tech.dorberen.yousuck.messenger.debug.GameOver;
import tech.dorberen.yousuck.server.Network;
import tech.dorberen.yousuck.server.Server;
import tech.dorberen.yousuck.utilities.ObserverManager;

public class Client implements Disposable, Observer {
    /**
     * Shared counter that gives each Client a distinct id, starting at 0, so observers of
     * different clients in one process get separate message channels.
     */
    private static int nextID = 0;

    /**
     * Polls the LAN for hosts in a loop on its own thread until runNetworkDiscovery turns false,
     * recording each responder in gameNames.
     */
    class NetworkDiscoverer implements Runnable {
        /**
         * Volatile because stopNetworkDiscovery and isRunning are called from other threads while
         * run and the discovery callback read and write it.
         */
        private volatile boolean runNetworkDiscovery;
        private int pollRate;
        private int pollDuration;
        /**
         * Keyed by the gameId each host reports; concurrent so the discovery thread can put
         * entries while another thread iterates and removes stale ones.
         */
        private Map<Integer, AvailableGame> gameNames;
        private int id;

        public NetworkDiscoverer(int pollRate, int pollDuration, int id) {
            this.pollRate = pollRate;
            this.pollDuration = pollDuration;
            gameNames = new ConcurrentHashMap<>();
            this.id = id;
        }

        public void stopNetworkDiscovery() {
            runNetworkDiscovery = false;
        }

        public boolean isRunning() {
            return runNetworkDiscovery;
        }

        /**
         * Hands out the live map itself, so callers see later discoveries and their removals
         * affect this discoverer.
         */
        public Map<Integer , AvailableGame> getDiscoveredGames() {
            return gameNames;
        }

        /* Override this to do something when a game is discovered
         * If you return true, discovery will end and your overridden
         * discoveredGame() may wish to joinGame() and launch the game.
         *
         * If you return false, the discovery thread will remain open and
         * continue running until stopNetworkDiscovery() is explicitly called or
         * this method returns true.
         */
        public boolean discoveredGame(AvailableGame game){
            return false;
        }

        /**
         * Sets the flag itself, so a stop requested before the thread starts is overwritten and
         * discovery still runs.
         */
        public void run() {
            runNetworkDiscovery = true;
            com.esotericsoftware.kryonet.Client client = new com.esotericsoftware.kryonet.Client();
            Network.register(client);
            client.setDiscoveryHandler(new ClientDiscoveryHandler() {
                // Holds the Input wrapping the buffer of the most recent request packet, so
                // onDiscoveredHost can decode the bytes that just arrived into it.
                private Input input = null;

                @Override
                public DatagramPacket onRequestNewDatagramPacket () {
                    byte[] buffer = new byte[1024];
                    input = new Input(buffer);
                    return new DatagramPacket(buffer, buffer.length);
                }

                @Override
                public void onDiscoveredHost (DatagramPacket datagramPacket,
                                              Kryo kryo) {
                    if (runNetworkDiscovery && input != null) {
                        // Reads from the shared buffer, not from datagramPacket, which works
                        // because both were built on the same byte array in
                        // onRequestNewDatagramPacket.
                        Network.DiscoveryResponse packet = (Network.DiscoveryResponse) kryo.readClassAndObject(input);
                        AvailableGame game = new AvailableGame(packet.gameName,
                                                               datagramPacket.getAddress(),
                                                               packet.maxPlayers,
                                                               packet.currentPlayers);
                        // A host that answers again with the same gameId replaces its earlier
                        // entry rather than adding a duplicate.
                        gameNames.put(packet.gameId, game);
                        // Returning true only clears the flag; the loop ends after the current
                        // discoverHosts call and the following sleep finish.
                        if (discoveredGame(game)) {
                            runNetworkDiscovery = false;
                        }
                    }
                }

                @Override
                public void onFinally () {
                    if (input != null) input.close();
                }
            });
            client.start();
            while (runNetworkDiscovery) {
                // Kryonet's discoverHosts broadcasts on the game port and blocks for up to
                // pollDuration ms while replies arrive through the handler above.
                client.discoverHosts(Network.port, pollDuration);
                try {
                    // Jitters the pause; with pollRate 1000 the sleep is between 0 and 4000 ms,
                    // since MathUtils.random over ints includes both ends.
                    Thread.sleep(pollRate + MathUtils.random(-1000,3000));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Shuts down the kryonet client made for discovery; the game connection uses a
            // separate client.
            client.stop();
        }
    }

    private NetworkDiscoverer   networkDiscoverer;
    private Thread              networkDiscovererThread;
    private GameConnection      gameConnection;
    private Thread              gameConnectionThread;
    private Server              server;
    /**
     * Assigned at construction from the shared counter; the first Client gets 0, the next 1, and
     * so on.
     */
    public int id = nextID++;


    public Client() {
        ObserverManager.getInstance().addObserver(this, id);
    }

    /**
     * Starts discovery that joins the first host found as a remote display and then stops looking.
     */
    public void findAndJoinGame() {
        if (networkDiscoverer == null) {
            // The auto-joining discoverer is made only when none exists; if startNetworkDiscovery
            // created a plain one first, this reuses it and nothing joins automatically.
            networkDiscoverer = new NetworkDiscoverer(1000,1000, id) {
                @Override
                public boolean discoveredGame(AvailableGame game) {
                    joinGame(game);
                    return true;
                }
            };
        }
        // A discoverer whose thread has ended is restarted on a new thread; a live one is left as
        // is, so repeated calls do not spawn extra threads.
        if (networkDiscovererThread == null || !networkDiscovererThread.isAlive()) {
            networkDiscovererThread = new Thread(networkDiscoverer);
            networkDiscovererThread.setDaemon(true);
            networkDiscovererThread.start();
        }
    }

    /**
     * Discovery that only collects hosts; callers read them through getDiscoveredGames and pick
     * one to join.
     */
    public void startNetworkDiscovery(int pollRate, int pollDuration) {
        if (networkDiscoverer == null) {
            networkDiscoverer = new NetworkDiscoverer(pollRate,pollDuration,id);
        }
        if (networkDiscovererThread == null || !networkDiscovererThread.isAlive()) {
            networkDiscovererThread = new Thread(networkDiscoverer);
            networkDiscovererThread.setDaemon(true);
            networkDiscovererThread.start();
        }
    }
    public void stopNetworkDiscovery(){
        // Requires findAndJoinGame or startNetworkDiscovery to have run first; otherwise
        // networkDiscoverer is null.
        networkDiscoverer.stopNetworkDiscovery();
    }

    /**
     * Connects to the local machine over the loopback address as the player "Host", then tells the
     * server to start; the connection is made on its own thread, so startGame runs without waiting
     * for it.
     */
    public void hostServer(Server server) {
        this.server = server;
        joinGame(new AvailableGame(InetAddress.getLoopbackAddress()), "Host");
        server.startGame();
    }

    /**
     * Drives the hosted server from the caller's frame loop; does nothing when this client is not
     * hosting.
     */
    public void update(float delta) {
        if (server != null) {
            server.update(delta);
        }
    }


    /**
     * Appends every fresh entry to the caller's array and drops entries from the shared map whose
     * lastSeen is over 10000 ms old; pruning happens only while discovery runs, so after it stops
     * every entry is kept.
     */
    public void getDiscoveredGames(Array<AvailableGame> discoveredGames) {
        Iterator<Map.Entry<Integer, AvailableGame>> it = networkDiscoverer.getDiscoveredGames().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, AvailableGame> pair = it.next();
            AvailableGame value = pair.getValue();
            // Example: an entry last seen 12000 ms ago is removed, one seen 5000 ms ago is added.
            if (networkDiscoverer.isRunning()
                && System.currentTimeMillis() > (value.lastSeen + 10000)) {
                // Haven't seen it recently
                it.remove();
            } else {
                discoveredGames.add(value);
            }
        }
    }

    /**
     * Joins as a named player; if a connection already exists it only logs an error and keeps the
     * old connection, so leaveGame must come first to switch games.
     */
    public void joinGame(AvailableGame game, String playerName) {
        if (gameConnection != null) {
            Gdx.app.error("JOIN GAME", "Attempted to join a game while an existing connection existed");
        }
        else {
            gameConnection = new GameConnection(game, playerName, id);
            gameConnectionThread = new Thread(gameConnection);
            gameConnectionThread.setDaemon(true);
            gameConnectionThread.start();
        }
    }

    /**
     * Returns the first fresh entry in the map's iteration order, or null if none is left. Stale
     * entries passed on the way are removed, as in getDiscoveredGames.
     */
    public AvailableGame getRandomGame() {
        Iterator<Map.Entry<Integer, AvailableGame>> it = networkDiscoverer.getDiscoveredGames().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, AvailableGame> pair = it.next();
            AvailableGame value = pair.getValue();
            if (networkDiscoverer.isRunning()
                && System.currentTimeMillis() > (value.lastSeen + 10000)) {
                // Haven't seen it recently
                it.remove();
            } else {
                return value;
            }
        }
        return null;
    }

    /**
     * Reads the name from the current connection's game, so it reflects the last joinGame call
     * even before that connection succeeds.
     */
    public String getGameName() {
        if (gameConnection != null && gameConnection.game != null) {
            return gameConnection.game.gameName;
        }
        else return "Not Connected";
    }

    /**
     * Joins as a remote display, which registers with no player name.
     */
    public void joinGame(AvailableGame game) {
        // The connection being replaced is stopped and no longer hears this id.
        dropConnection();
        gameConnection = new GameConnection(game, id);
        gameConnectionThread = new Thread(gameConnection);
        gameConnectionThread.setDaemon(true);
        gameConnectionThread.start();
    }



    public void leaveGame() {
        dropConnection();
        if (server != null) {
            server.shutdown();
        }
    }

    /**
     * Safe to call with no connection; afterwards joinGame with a player name can create a new
     * one.
     */
    private void dropConnection() {
        if (gameConnection != null) {
            gameConnection.leaveGame();
            ObserverManager.getInstance().removeObserver(gameConnection, id);
            gameConnection = null;
        }
    }

    @Override
    public void dispose() {
        // A client that only hosted or joined directly never made a discoverer.
        if (networkDiscoverer != null) stopNetworkDiscovery();
    }

    @Override
    public void onMessage(Message message) {

    }

    /**
     * Bridges this client's observer channel to the server: run connects the kryonet client, and
     * onMessage turns UI messages into packets sent over TCP.
     */
    class GameConnection implements Runnable, Observer {
        private ClientConnection client;
        private boolean debug;
        private AvailableGame game;
        private int id;
        private boolean remoteDisplay;
        private String playerName;

        public GameConnection(AvailableGame game, String playerName, int id) {
            this.game = game;
            this.playerName = playerName;
            this.id = id;
            ObserverManager.getInstance().addObserver(this, id);
        }

        public GameConnection(AvailableGame game, int id) {
            this.game = game;
            this.id = id;
            this.remoteDisplay = true;
            this.playerName = "";
            ObserverManager.getInstance().addObserver(this, id);
        }

        private void leaveGame() {
            // A connection that failed still has its update thread running.
            if (client != null) client.stop();
        }

        @Override
        public void run() {
            if (!debug) {
                // The remote-display constructor sets remoteDisplay, choosing the ClientConnection
                // that registers as a display once connected.
                client = remoteDisplay ? new ClientConnection(id) : new ClientConnection(playerName, id);
                // Starts kryonet's update thread before connecting; the listener callbacks in
                // ClientConnection run on it.
                client.start();
                try {
                    ObserverManager.getInstance().message(new NetworkStatus("Connecting to server: " + game.ipAddress.toString()), id);
                    // Waits up to 60000 ms, using the game port for both TCP and UDP.
                    client.connect(60000, game.ipAddress, Network.port, Network.port);
                    ObserverManager.getInstance().message(new NetworkStatus("Connected to server: " + game.ipAddress.toString()), id);
                } catch (IOException ex) {
                    Gdx.app.log("CLIENT-" + id, "Failed to connect to " + game.ipAddress + ":" + Network.port);
                    ObserverManager.getInstance().message(new NetworkStatus("Failed to connect to server: " + game.ipAddress.toString()), id);
                    ex.printStackTrace();
                }
            }

        }

        @Override
        public void onMessage(Message message) {
            // Only the message types below are forwarded; any other message on this id is ignored.
            if (message instanceof DealerSelectedCard) {
                DealerSelectedCard msg = (DealerSelectedCard) message;
                client.sendTCP(new Network.SelectQuestionCard(msg.card.getId()));
            } else if (message instanceof SelectedWhiteCard) {
                SelectedWhiteCard msg = (SelectedWhiteCard) message;
                if (!debug) {
                    int[] ids = new int[msg.cards.length];
                    for (int i = 0; i < ids.length; i++) {
                        ids[i] = msg.cards[i].getId();
                    }
                    client.sendTCP(new Network.PlayAnswerCards(ids));
                }
            } else if (message instanceof SelectedWinningCard) {
                SelectedWinningCard card = (SelectedWinningCard) message;
                // A null uuid sends a SelectWinningCard with no card chosen.
                if (card.uuid == null) {
                    client.sendTCP(new Network.SelectWinningCard());
                } else {
                    client.sendTCP(new Network.SelectWinningCard(card.uuid.toString()));
                }
            } else if (message instanceof GameOver) {
                client.close();
            } else if (message instanceof TimeOut) {
                client.sendTCP(new Network.TimeOut());
            }
            else if (message instanceof DisplayedAnswerChanged) {
                client.sendTCP(new Network.SelectedCardChanged(((DisplayedAnswerChanged) message).selected));
            }
        }
    }
}
