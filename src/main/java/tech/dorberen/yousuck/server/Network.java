/*
 * Defines the port and every message type that the server and clients exchange over KryoNet, plus
 * the Kryo registration both sides need. register must run on each endpoint with the same list in
 * the same order, because Kryo numbers classes in the order they are registered. Message classes
 * hold public fields and have a no-argument constructor that Kryo uses to create them. UUIDs
 * travel as strings, since UUID itself is not in the registered list.
 */
package tech.dorberen.yousuck.server;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryonet.EndPoint;

import java.util.UUID;

/**
 * Contains all the network classes and network setup
 */
public class Network {
    /**
     * Server and clients must use this same value.
     */
    public static final int port = 44148;

    //Call this method to register all the classes we are going to be sending across the network
    public static void register(EndPoint endPoint){
        // Besides the message classes, their field types are registered too: CardInfo,
        // CardInfo.TYPE, Player, Player.STATE and the String, int, CardInfo and Player arrays.
        // This lets Kryo serialize message fields of those types.
        Kryo kryo = endPoint.getKryo();
        kryo.register(Network.DiscoveryResponse.class);
        kryo.register(Network.RegisterPlayer.class);
        kryo.register(Network.RegistrationSuccessful.Reason.class);
        kryo.register(Network.RegistrationSuccessful.class);
        kryo.register(Network.RegisterRemoteDisplay.class);
        kryo.register(Network.DrawAnswerCard.class);
        kryo.register(CardInfo.TYPE.class);
        kryo.register(CardInfo.class);
        kryo.register(CardInfo[].class);
        kryo.register(Network.GetPlayers.class);
        kryo.register(Network.NewPlayer.class);
        kryo.register(Network.SelectDealer.class);
        kryo.register(Network.SelectQuestionCard.class);
        kryo.register(Network.PlayAnswerCards.class);
        kryo.register(Network.PlayedCards.class);
        kryo.register(Network.SelectedCardChanged.class);
        kryo.register(Network.SelectWinningCard.class);
        kryo.register(Network.RoundTimerExpired.class);
        kryo.register(Network.RoundResults.class);
        kryo.register(Network.QuestionCard.class);
        kryo.register(Network.StartGame.class);
        kryo.register(Network.Scores.class);
        kryo.register(String[].class);
        kryo.register(int[].class);
        kryo.register(Player[].class);
        kryo.register(Player.class);
        kryo.register(Network.RoundStarting.class);
        kryo.register(Network.TimeOut.class);
        kryo.register(Player.STATE.class);
        kryo.register(Network.AllCardsPlayed.class);
    }

    /**
     * This class carries no fields, like TimeOut, RoundTimerExpired, AllCardsPlayed and StartGame,
     * so receiving one conveys only its type.
     */
    public static class RoundStarting {
        public RoundStarting() {}
    }

    /**
     * A Player array, each with name, score and state, which is why Player and Player[] appear in
     * register.
     */
    public static class Scores {
        public Player[] scores;

        public Scores() {

        }

        public Scores(Player[] scores) {
            this.scores = scores;
        }
    }

    /**
     * The convenience constructor sets remoteDisplay to false; any other value must be assigned to
     * the field directly.
     */
    public static class QuestionCard {
        public CardInfo card;
        public boolean remoteDisplay;

        public QuestionCard() {

        }

        public QuestionCard(CardInfo card) {
            this.card = card;
            this.remoteDisplay = false;
        }
    }

    public static class RoundResults {
        public String winnerId;
        public String name;

        public RoundResults() {

        }

        /**
         * The winner's UUID is stored in its string form, as with every other id in these
         * messages.
         */
        public RoundResults(UUID winnerId, String name) {
            this.winnerId = winnerId.toString();
            this.name = name;
        }
    }

    public static class TimeOut {
        public TimeOut() {

        }
    }

    public static class RoundTimerExpired {
        public RoundTimerExpired() {

        }
    }

    public static class SelectWinningCard {
        public String uuid;

        public SelectWinningCard() {

        }

        public SelectWinningCard(String uuid) {
            this.uuid = uuid;
        }
    }

    public static class AllCardsPlayed {
        public AllCardsPlayed() {

        }
    }

    public static class SelectedCardChanged {
        public String selected;

        public SelectedCardChanged() {

        }

        public SelectedCardChanged(UUID selected) {
            this.selected = selected.toString();
        }
    }

    public static class PlayedCards {
        public String ownerId;
        public CardInfo[] cards;

        public PlayedCards() {

        }

        /**
         * Varargs, so one played card or several fit in the same message; ownerId is the owner's
         * UUID string.
         */
        public PlayedCards(UUID ownerId, CardInfo... cards) {
            this.ownerId = ownerId.toString();
            this.cards = cards;
        }
    }

    public static class PlayAnswerCards {
        public int[] cardIds;

        public PlayAnswerCards() {

        }

        public PlayAnswerCards(int... cardIds) {
            this.cardIds = cardIds;
        }
    }

    public static class SelectQuestionCard {
        public int cardId;

        public SelectQuestionCard() {

        }

        public SelectQuestionCard(int cardId) {
            this.cardId = cardId;
        }
    }

    public static class SelectDealer {
        public String dealerId;

        public SelectDealer() {

        }

        public SelectDealer(UUID id) {
            dealerId = id.toString();
        }
    }

    /**
     * Reason reports whether registration succeeded or collided on the name or on the UUID.
     */
    public static class RegistrationSuccessful {
        public Reason reason;

        public RegistrationSuccessful() {

        }

        public RegistrationSuccessful(Reason reason) {
            this.reason = reason;
        }

        public enum Reason {SUCCESS, NAMECOLLISION, UUIDCOLLISION};


    }

    public static class NewPlayer {
        public String playerName;
        public String id;


        public NewPlayer() {
            //I need an empty constructor for kryonet class registration
        }

        public NewPlayer(String playerName, UUID id) {
            this.playerName = playerName;
            this.id = id.toString();
        }
    }

    public static class GetPlayers {
        public String[] players;

        public GetPlayers() {
            //I need an empty constructor for kryonet class registration
        }

        public GetPlayers(String[] players) {
            this.players = players;
        }
    }

    public static class StartGame {
        public StartGame() {

        }
    }

    /**
     * Neither constructor sets dealer; it must be assigned to the field directly.
     */
    public static class DrawAnswerCard {
        public String dealer;
        public CardInfo[] cards;

        public DrawAnswerCard() {
            //I need an empty constructor for kryonet class registration
        }

        public DrawAnswerCard(CardInfo... cards) {
            this.cards = cards;
        }
    }

    /**
     * Has no fields and no explicit constructor; the default one is enough for Kryo.
     */
    public static class RegisterRemoteDisplay {

    }

    /**
     * Carries the client's name and its UUID as a string.
     */
    public static class RegisterPlayer {
        public String name;
        public String uuid;

        public RegisterPlayer() {
            //I need an empty constructor for kryonet
        }

        public RegisterPlayer(String name, String uuid) {
            this.name = name;
            this.uuid = uuid;
        }
    }

    /**
     * Declares no constructor, so its four fields are set directly before it is sent.
     */
    public static class DiscoveryResponse {
        public String[] currentPlayers;
        public int gameId;
        public String gameName;
        public int maxPlayers;
    }
}
