/*
 * Adapts the kryonet client to the game's message bus: each packet type received from the server
 * is turned into the matching messenger event and published through ObserverManager under this
 * client's id. On connect it registers either as a player, identified by a name and a UUID kept in
 * preferences, or as a remote display. Registration replies drive retries when the server reports
 * a name or UUID collision.
 */
package tech.dorberen.yousuck.client;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.FrameworkMessage;
import com.esotericsoftware.kryonet.Listener;

import java.util.Objects;
import java.util.UUID;

import tech.dorberen.yousuck.messenger.AbandonHand;
import tech.dorberen.yousuck.messenger.AnswerCardsReceived;
import tech.dorberen.yousuck.messenger.CurrentPlayers;
import tech.dorberen.yousuck.messenger.DealerSelected;
import tech.dorberen.yousuck.messenger.DealerSelectedNewAnswer;
import tech.dorberen.yousuck.messenger.GameStarted;
import tech.dorberen.yousuck.messenger.NetworkStatus;
import tech.dorberen.yousuck.messenger.NewPlayerJoined;
import tech.dorberen.yousuck.messenger.PlayerPhaseEnded;
import tech.dorberen.yousuck.messenger.PlayersAnswerCardsReceived;
import tech.dorberen.yousuck.messenger.QuestionCardReceived;
import tech.dorberen.yousuck.messenger.RoundStarting;
import tech.dorberen.yousuck.messenger.RoundTimerExpired;
import tech.dorberen.yousuck.messenger.ScoreUpdate;
import tech.dorberen.yousuck.messenger.WinnerSelected;
import tech.dorberen.yousuck.server.Network;
import tech.dorberen.yousuck.utilities.ObserverManager;

public class ClientConnection extends com.esotericsoftware.kryonet.Client {

    private String playerName;
    private int id;
    private UUID uuid;
    /**
     * Read by the connected callback when it fires, so the remote-display constructor can still
     * set it after the listener is added.
     */
    private boolean remoteDisplay = false;

    public ClientConnection(String playerName, int id) {
        this.playerName = playerName;
        this.id = id;
        // Loaded from preferences named after playerName, so the same player name keeps the same
        // UUID across runs.
        this.uuid = getUUID();
        Network.register(this);
        this.addListener(new Listener() {
            @Override
            public void connected(Connection connection) {
                // Registration happens here, once the connection is up, because registerPlayer
                // sends nothing while unconnected.
                if (remoteDisplay) {
                    Gdx.app.log("REMOTE-DISPLAY-" + id, "Connected");
                    registerRemoteDisplay();
                } else {
                    Gdx.app.error("CLIENT-" + id, "Connected");
                    registerPlayer();
                }
            }

            @Override
            public void disconnected(Connection connection) {
                super.disconnected(connection);
            }

            @Override
            public void received(Connection connection, Object object) {
                // Dispatches on the concrete packet class; each branch forwards to a handler that
                // publishes one messenger event under id.
                if (object instanceof Network.NewPlayer) {
                    handleNewPlayer((Network.NewPlayer) object);
                } else if (object instanceof Network.GetPlayers) {
                    handleGetPlayers((Network.GetPlayers)object);
                } else if (object instanceof Network.DrawAnswerCard) {
                    handleDrawAnswerCard((Network.DrawAnswerCard)object);
                } else if (object instanceof Network.StartGame) {
                    handleStartGame();
                } else if (object instanceof Network.SelectDealer) {
                    handleSelectDealer((Network.SelectDealer) object);
                } else if (object instanceof Network.QuestionCard) {
                    handleQuestionCard((Network.QuestionCard) object);
                } else if (object instanceof Network.PlayedCards) {
                    handlePlayedCardsToDealer((Network.PlayedCards) object);
                } else if (object instanceof Network.RoundResults) {
                    handleRoundResults((Network.RoundResults) object);
                } else if(object instanceof Network.Scores) {
                    handleScores((Network.Scores) object);
                }
                else if (object instanceof Network.RegistrationSuccessful) {
                    handleRegistrationSuccessful((Network.RegistrationSuccessful) object);
                } else if (object instanceof Network.RoundTimerExpired) {
                    handleRoundTimerExpired((Network.RoundTimerExpired) object);
                } else if (object instanceof FrameworkMessage.KeepAlive) {
                    // Keep-alives go to the Listener default so they are not logged as unknown
                    // packets below.
                    super.received(connection, object);
                } else if (object instanceof Network.AllCardsPlayed) {
                    handleAllCardsPlayed((Network.AllCardsPlayed) object);
                } else if (object instanceof Network.RoundStarting) {
                   handleAllRoundStarting((Network.RoundStarting) object);
                } else if (object instanceof Network.SelectedCardChanged) {
                    handleSelectedCardChanged((Network.SelectedCardChanged) object);
                }else {
                    Gdx.app.log("CLIENT-" + id, "Received unknown packet type: " + object);
                }
            }
        });
    }

    /**
     * Chains to the player constructor, so a preferences entry and UUID for the name "Remote
     * Display" are still created.
     */
    public ClientConnection(int id) {
        this("Remote Display", id);
        this.remoteDisplay = true;
    }

    /**
     * The first call for a name generates a random UUID and flushes it to preferences; later calls
     * return the stored one.
     */
    private UUID getUUID() {
        Preferences preferences = Gdx.app.getPreferences(playerName);
        if (!preferences.contains("uuid")) {
            preferences.putString("uuid", UUID.randomUUID().toString());
            preferences.flush();
        }
        return UUID.fromString(preferences.getString("uuid", UUID.randomUUID().toString()));
    }

    @Override
    public void close() {
        super.close();
    }

    private void handleNewPlayer(Network.NewPlayer newPlayer) {
        ObserverManager.getInstance().message(new NewPlayerJoined(newPlayer.playerName), id);
    }

    private void handleGetPlayers(Network.GetPlayers getPlayers) {
        ObserverManager.getInstance().message(new CurrentPlayers(getPlayers.players), id);
    }

    private void handleDrawAnswerCard(Network.DrawAnswerCard drawCard) {
        ObserverManager.getInstance().message(new AnswerCardsReceived(drawCard.cards), id);
    }

    private void handleQuestionCard(Network.QuestionCard questionCard) {
        ObserverManager.getInstance().message(new QuestionCardReceived(questionCard.card), id);
    }

    private void handleStartGame() {
        ObserverManager.getInstance().message(new GameStarted(), id);
    }

    private void handleSelectDealer(Network.SelectDealer selectDealer) {
        // The server names the dealer by UUID string, so this client is the dealer only when that
        // string equals its own.
        boolean isDealer = Objects.equals(selectDealer.dealerId, uuid.toString());
        ObserverManager.getInstance().message(new DealerSelected(isDealer), id);
    }

    private void handlePlayedCardsToDealer(Network.PlayedCards playedCardsToDealer) {
        ObserverManager.getInstance().message(new PlayersAnswerCardsReceived(playedCardsToDealer.ownerId,playedCardsToDealer.cards),id);
    }

    private void handleAllCardsPlayed(Network.AllCardsPlayed allCardsPlayed) {
        ObserverManager.getInstance().message(new PlayerPhaseEnded(),id);
    }

    private void handleAllRoundStarting(Network.RoundStarting roundStarting) {
        ObserverManager.getInstance().message(new RoundStarting(),id);
    }

    private void handleSelectedCardChanged(Network.SelectedCardChanged selectedCardChanged) {
        ObserverManager.getInstance().message(new DealerSelectedNewAnswer(selectedCardChanged.selected),id);
    }
    private void handleRegistrationSuccessful(Network.RegistrationSuccessful registrationSuccessful) {
        switch(registrationSuccessful.reason) {
            case SUCCESS:
                ObserverManager.getInstance().message(new NetworkStatus("Waiting for host to start game"), id);
                break;
            case NAMECOLLISION:
                // Example: "Ann" becomes "Ann the 2nd"; a second collision gives "Ann the 2nd the
                // 2nd", each name with its own stored UUID.
                playerName = playerName + " the 2nd";
                uuid = getUUID();
                registerPlayer();
                break;
            case UUIDCOLLISION:
                // The stored uuid is the one that collided, so this try uses a fresh one.
                uuid = UUID.randomUUID();
                registerPlayer();
                break;
        }
    }

    private void handleRoundResults(Network.RoundResults roundResults) {
        // A round with no winner id is reported as abandoned rather than as a win or loss.
        if(roundResults.winnerId == null){
            ObserverManager.getInstance().message(new AbandonHand(),id);
        }
        else{
            // The won flag is true only when the winner id matches this client's UUID; name and
            // winner id are passed on as received.
            ObserverManager.getInstance().message(new WinnerSelected(Objects.equals(roundResults.winnerId, uuid.toString()), roundResults.name, roundResults.winnerId), id);
        }
    }

    private void handleScores(Network.Scores scores) {
        ObserverManager.getInstance().message(new ScoreUpdate(scores.scores), id);
    }

    private void handleRoundTimerExpired(Network.RoundTimerExpired roundTimerExpired) {
        ObserverManager.getInstance().message(new RoundTimerExpired(), id);
    }

    /**
     * Needs an open connection; otherwise it logs and sends nothing, so no retry is queued.
     */
    private void registerPlayer() {
        if (!isConnected()){
            Gdx.app.log("CLIENT-" + id, "Tried to register player before connecting");
        } else {
            Gdx.app.log("CLIENT-" + id, "Registering player as " + playerName);
            ObserverManager.getInstance().message(new NetworkStatus("Registering player: " + playerName), id);
            sendTCP(new Network.RegisterPlayer(playerName, uuid.toString()));
        }
    }

    private void registerRemoteDisplay() {
        Gdx.app.log("REMOTE-DISPLAY--" + id, "Registering as remote display");
        sendTCP(new Network.RegisterRemoteDisplay());
    }

}
