/*
 * Fetches deck listings and whole decks from the CardCast web API using libGDX HTTP, and turns the
 * JSON into Deck objects and CardInfo arrays. searchDecks builds a query string from the search
 * text, Category and SortBy. getDeck sends two requests, one for the deck details and one for its
 * cards. Each response is parsed when it arrives and handed to ObserverManager as a message for
 * the caller's id; neither method returns a result. A status other than 200 or 206, a transport
 * failure, a cancellation or a parse error ends without any message being sent.
 */
package tech.dorberen.yousuck.server;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.net.HttpStatus;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import tech.dorberen.yousuck.messenger.CardCastDeckDetailsReceived;
import tech.dorberen.yousuck.messenger.CardCastDecksReceived;
import tech.dorberen.yousuck.utilities.ObserverManager;

public class CardCast {

    //CardCast deck categories
    public enum Category {

        /**
         * Each constant carries its display text, which fromString matches and searchDecks
         * lowercases into the category parameter; ALL adds no category filter.
         */
        ALL ("All"),
        BOOKS ("Books"),
        COMMUNITY ("Community"),
        GAMING ("Gaming"),
        MOVIES ("Movies"),
        MUSIC ("Music"),
        SPORTS ("Sports"),
        TECHNOLOGY ("Technology"),
        TRANSLATION ("Translation"),
        OTHER ("Other"),
        RANDOM ("Random");

        private String text;

        Category(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        /**
         * Compares the text with each constant's display text, ignoring case, so "music" and
         * "MUSIC" both give MUSIC; no match, including null, falls back to ALL.
         */
        public static Category fromString(String text) {
            for (Category b : Category.values()) {
                if (b.text.equalsIgnoreCase(text)) {
                    return b;
                }
            }
            return ALL;
        }
    }

    /**
     * Pairs a display label with the field name the API sorts on; searchDecks sends param_name, so
     * NEWEST becomes sort=created_at.
     */
    public enum SortBy {

        RATING ("Rating", "rating"),
        NAME ("Name", "name"),
        NEWEST ("Newest", "created_at"),
        SIZE ("Size", "card_count");

        private String text;
        private String param_name;

        SortBy(String text, String param_name) {
            this.text = text;
            this.param_name = param_name;
        }

        public String getText() {
            return text;
        }

        /**
         * Uses the same case-insensitive lookup as Category.fromString, on the display label
         * rather than param_name; unknown text yields RATING.
         */
        public static SortBy fromString(String text) {
            for (SortBy b : SortBy.values()) {
                if (b.text.equalsIgnoreCase(text)) {
                    return b;
                }
            }
            return RATING;
        }

    }


    /**
     * The base URL is read once from the cardcast.url system property, with a default; DECK_API is
     * appended right after it, so an override needs its trailing slash.
     */
    static private String URL_BASE = System.getProperty("cardcast.url", "https://api.cardcastgame.com/v1/");
    static private String DECK_API = "decks";
    static private String CARD_API = "cards";


    /**
     * Flattens a deck's cards response: every entry under "calls" becomes a QUESTION and every
     * entry under "responses" becomes an ANSWER, with questions first. Each entry's text is an
     * array of fragments, so the String[] CardInfo constructor joins them around blanks and sets
     * blanks to the fragment count minus one. If a key is missing, get returns null and the
     * iterator call throws; the caller's catch absorbs this.
     */
    static private CardInfo[] buildCardDeck(JsonValue value) {
        Array<CardInfo> cards = new Array<>(CardInfo.class);

        JsonValue question_values = value.get("calls");
        Iterator<JsonValue> questionIterator = question_values.iterator();
        while (questionIterator.hasNext()) {
            JsonValue question = questionIterator.next();
            cards.add(new CardInfo(question.get("text").asStringArray(), CardInfo.TYPE.QUESTION));
        }
        JsonValue answer_values = value.get("responses");
        Iterator<JsonValue> answerIterator = answer_values.iterator();
        while (answerIterator.hasNext()) {
            JsonValue answer = answerIterator.next();
            cards.add(new CardInfo(answer.get("text").asStringArray(), CardInfo.TYPE.ANSWER));
        }

        return cards.toArray();
    }

    /**
     * Lists decks that match the filters and publishes a CardCastDecksReceived with them to
     * observer id. Each optional parameter adds a key=value& pair only when it is set, and nsfw is
     * always last, so the query never ends in a stray &. For example, "Cats", MUSIC, NEWEST and
     * false give decks?search=cats&category=music&sort=created_at&nsfw=false after the base URL.
     */
    static public void searchDecks(final int id, final String search, final Category category, final SortBy sortBy, final boolean allow_nsfw){
        Net.HttpRequest request = new Net.HttpRequest("GET");

        com.badlogic.gdx.utils.StringBuilder builder = new com.badlogic.gdx.utils.StringBuilder();
        builder.append(URL_BASE);
        builder.append(DECK_API);
        builder.append("?");
        if (search != null && search.length() > 0){
            builder.append("search=");
            try {
                // The search text is lowercased and URL-encoded; UTF-8 is a charset every Java
                // runtime must support, so the catch branch, which appends the text unencoded, is
                // not reached in practice.
                builder.append(URLEncoder.encode(search.toLowerCase(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                builder.append(search.toLowerCase());
            }
            builder.append("&");
        }
        if (category != null && category != Category.ALL){
            builder.append("category=");
            builder.append(category.getText().toLowerCase());
            builder.append("&");
        }
        if (sortBy != null){
            builder.append("sort=");
            builder.append(sortBy.param_name);
            builder.append("&");
        }

        builder.append("nsfw=");
        builder.append(allow_nsfw);

        String url = builder.toString();

        Gdx.app.error("CARDCAST-API", url);

        request.setUrl(url);
        request.setHeader("Content-Type", "application/json");
        request.setHeader("Accept", "application/json");

        Gdx.net.sendHttpRequest(request, new Net.HttpResponseListener() {
            @Override
            public void handleHttpResponse(Net.HttpResponse httpResponse) {
                int status = httpResponse.getStatus().getStatusCode();
                // Both 200 and 206 count as success; any other status is only logged.
                if (status != HttpStatus.SC_OK && status != HttpStatus.SC_PARTIAL_CONTENT){
                    Gdx.app.error("CARDCAST-API", "Request Failed");
                } else {
                    String responseJson = httpResponse.getResultAsString();
                    try {
                        JsonReader jsonReader = new JsonReader();
                        JsonValue base = jsonReader.parse(responseJson);
                        // Decks sit under results.data; if either level is missing this line
                        // throws, the catch takes over, and no message is sent.
                        JsonValue deck_values = base.get("results").get("data");

                        Array<Deck> decks = new Array<>();


                        // Walks the children as a linked list through child and next, building one
                        // Deck per entry in response order.
                        JsonValue jsonValue = deck_values.child;
                        while (jsonValue != null){
                            Deck deck = new Deck(jsonValue);
                            decks.add(deck);
                            jsonValue = jsonValue.next;
                        }

                        ObserverManager.getInstance().message(new CardCastDecksReceived(decks), id);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            // Transport failure and cancellation are ignored, so the observer hears nothing in
            // those cases.
            @Override
            public void failed(Throwable t) {

            }

            @Override
            public void cancelled() {

            }
        });
    }

    /**
     * Sends two independent requests on the same URL builder: details at decks/<code> and cards at
     * decks/<code>/cards. Both callbacks fill the one shared message, and the one that completes it
     * publishes it.
     */
    static public void getDeck(final int id, String code){
        // Shared by both callbacks and used as their lock, so only the callback that finds the
        // other half already set publishes the message.
        final CardCastDeckDetailsReceived message = new CardCastDeckDetailsReceived();

        Net.HttpRequest request = new Net.HttpRequest("GET");

        com.badlogic.gdx.utils.StringBuilder builder = new com.badlogic.gdx.utils.StringBuilder();
        builder.append(URL_BASE);
        builder.append(DECK_API);
        builder.append("/");
        builder.append(code);

        String url = builder.toString();

        Gdx.app.error("CARDCAST-API", url);

        request.setUrl(url);
        request.setHeader("Content-Type", "application/json");
        request.setHeader("Accept", "application/json");

        Gdx.net.sendHttpRequest(request, new Net.HttpResponseListener() {
            @Override
            public void handleHttpResponse(Net.HttpResponse httpResponse) {
                int status = httpResponse.getStatus().getStatusCode();
                if (status != HttpStatus.SC_OK && status != HttpStatus.SC_PARTIAL_CONTENT){
                    Gdx.app.error("CARDCAST-API", "Request Failed");
                } else {
                    String responseJson = httpResponse.getResultAsString();
                    try {
                        JsonReader jsonReader = new JsonReader();
                        JsonValue base = jsonReader.parse(responseJson);

                        // The lock is needed because the two responses are handled independently;
                        // without it both callbacks could see the other field unset and never
                        // publish, or both could see it set and publish twice.
                        synchronized (message) {
                            message.setDeck(new Deck(base));
                            if (message.cards != null)
                                ObserverManager.getInstance().message(message, id);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void failed(Throwable t) {

            }

            @Override
            public void cancelled() {

            }
        });

        //Load the cards now
        request = new Net.HttpRequest("GET");

        // Extends the same builder, so this URL is the details URL plus /cards; the details URL
        // was already copied into a String, so the first request is unaffected.
        builder.append("/");
        builder.append(CARD_API);

        url = builder.toString();

        Gdx.app.error("CARDCAST-API", url);

        request.setUrl(url);
        request.setHeader("Content-Type", "application/json");
        request.setHeader("Accept", "application/json");

        Gdx.net.sendHttpRequest(request, new Net.HttpResponseListener() {
            @Override
            public void handleHttpResponse(Net.HttpResponse httpResponse) {
                int status = httpResponse.getStatus().getStatusCode();
                if (status != HttpStatus.SC_OK && status != HttpStatus.SC_PARTIAL_CONTENT){
                    Gdx.app.error("CARDCAST-API", "Request Failed");
                } else {
                    String responseJson = httpResponse.getResultAsString();
                    try {
                        JsonReader jsonReader = new JsonReader();
                        JsonValue base = jsonReader.parse(responseJson);

                        // Whichever part arrives last publishes the message. A failed request
                        // means no message at all, even if the other part arrived.
                        synchronized (message) {
                            // buildCardDeck runs before setCards, so a parse failure leaves cards
                            // unset and the message is never published.
                            message.setCards(buildCardDeck(base));
                            if (message.deck != null)
                                ObserverManager.getInstance().message(message, id);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void failed(Throwable t) {

            }

            @Override
            public void cancelled() {

            }
        });

    }

    /**
     * Deck metadata read from one JSON deck object; a field whose key is absent keeps its Java
     * default (null, 0 or false).
     */
    static public class Deck{
        public String code;
        public String name;
        public String description;
        public Category category;
        public String author;
        public float rating;
        public boolean copyright;
        public String created_at;
        public String updated_at;
        public int call_count;
        public int response_count;
        public boolean nsfw;

        /**
         * Copies each known key when it is present. category goes through Category.fromString, so
         * an unknown name becomes ALL. author is read from the nested author.username; an author
         * object without username makes get return null and asString throw.
         */
        public Deck(JsonValue value){
            if (value.has("code")){
                code = value.get("code").asString();
            }
            if (value.has("name")){
                name = value.get("name").asString();
            }
            if (value.has("description")){
                description = value.get("description").asString();
            }
            if (value.has("category")){
                category = Category.fromString(value.get("category").asString());
            }
            if (value.has("external_copyright")){
                copyright = value.get("external_copyright").asBoolean();
            }
            if (value.has("created_at")){
                created_at  = value.get("created_at").asString();
            }
            if (value.has("updated_at")){
                updated_at = value.get("updated_at").asString();
            }
            if (value.has("call_count")){
                call_count = value.get("call_count").asInt();
            }
            if (value.has("response_count")){
                response_count = value.get("response_count").asInt();
            }
            if (value.has("has_nsfw_cards")){
                nsfw = value.get("has_nsfw_cards").asBoolean();
            }
            if (value.has("author")){
                author = value.get("author").get("username").asString();
            }
            if (value.has("rating")){
                rating = value.get("rating").asFloat();
            }
        }

        /**
         * Builds a deck from fixed sample values instead of JSON: a code, name, long multi-line
         * description, GAMING, an author and a rating of 5, while the dates stay null and the
         * counts stay 0.
         */
        public Deck() {
            code = "CODE";
            name = "Deck Name";
            description = "This is a description" +
                    "A really long description" +
                    "filler\n" +
                    "filler\n" +
                    "filler\n" +
                    "filler\n" +
                    "filler\n" +
                    "filler\n" +
                    "filler\n" +
                    "filler\n" +
                    "filler\n" +
                    "filler\n" +
                    "filler\n" +
                    "filler\n" +
                    "filler\n" +
                    "filler\n" +
                    "filler\n" +
                    "filler\n" +
                    "filler\n" +
                    "filler\n" +
                    "filler\n" +
                    "filler\n" +
                    "filler\n" +
                    "The end";
            category = Category.GAMING;
            author = "Someone";
            rating = 5;
        }

        public String toString(){
            // Joins the fields with spaces; unset strings print as null.
            return code + " " + name + " " + category + " " + author + " " + created_at + " " + nsfw + " " + rating;
        }
    }
}
