/*
 * Holds the base address of a card-deck web service and its decks endpoint path.
 */
package tech.dorberen.yousuck.cardcast;

public class API {
    String URI = "https://api.cardcastgame.com";
    String decks = URI + "/v1/decks";


}
