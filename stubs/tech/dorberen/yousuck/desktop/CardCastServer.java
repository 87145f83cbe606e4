/*
 * Stand-in for the CardCast deck web service, which is gone. A small HTTP server on 127.0.0.1
 * that answers the three requests the game's CardCast class makes, from its own deck file
 * (stubs/cardcast-decks.json): the deck search, one deck's details and one deck's cards.
 * Port: the system property cardcast.port (default 8085); the deck file: the first argument.
 */
package tech.dorberen.yousuck.desktop;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads the deck file once into a JSON tree and serves it from one /v1/decks handler that routes
 * on the path after that prefix. No further path runs the search. One more segment gives the
 * details of the deck whose code matches, ignoring case. A second segment "cards" gives that
 * deck's calls and responses. Any other path, or an unknown code, gets a 404 with a Not found
 * message. Search filters by name substring, category and nsfw, then sorts by rating unless sort
 * names another order. Details here always report external_copyright as false and copy created_at
 * into updated_at.
 */
public class CardCastServer {
    private final JsonValue decks;

    private CardCastServer(JsonValue decks) {
        this.decks = decks;
    }

    public static void main(String[] args) throws IOException {
        String file = args.length > 0 ? args[0] : "stubs/cardcast-decks.json";
        int port = Integer.getInteger("cardcast.port", 8085);
        start(port, file);
        System.out.println("CardCast stand-in on http://127.0.0.1:" + port + "/v1/");
    }

    public static HttpServer start(int port, String deckFile) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(deckFile)), StandardCharsets.UTF_8);
        CardCastServer cardCast = new CardCastServer(new JsonReader().parse(text));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/decks", cardCast::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String rest = exchange.getRequestURI().getPath().substring("/v1/decks".length());
        String[] path = rest.split("/");
        JsonValue answer = null;
        if (rest.isEmpty()) {
            answer = search(query(exchange.getRequestURI().getRawQuery()));
        } else if (path[0].isEmpty() && path.length > 1) {
            JsonValue deck = find(path[1]);
            if (deck != null && path.length == 2) {
                answer = details(deck);
            } else if (deck != null && path.length == 3 && path[2].equals("cards")) {
                answer = cards(deck);
            }
        }
        byte[] body = answer == null ? "{\"message\":\"Not found\"}".getBytes(StandardCharsets.UTF_8)
                : answer.toJson(JsonWriter.OutputType.json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private JsonValue find(String code) {
        for (JsonValue deck : decks) {
            if (deck.getString("code").equalsIgnoreCase(code)) {
                return deck;
            }
        }
        return null;
    }

    private static int cardCount(JsonValue deck) {
        return deck.get("calls").size + deck.get("responses").size;
    }

    private JsonValue search(Map<String, String> query) {
        String search = query.getOrDefault("search", "").toLowerCase();
        String category = query.get("category");
        boolean nsfw = !"false".equals(query.get("nsfw"));
        Array<JsonValue> found = new Array<>();
        for (JsonValue deck : decks) {
            if (deck.getString("name").toLowerCase().contains(search)
                    && (category == null || deck.getString("category").equalsIgnoreCase(category))
                    && (nsfw || !deck.getBoolean("nsfw"))) {
                found.add(deck);
            }
        }
        Comparator<JsonValue> order;
        switch (query.getOrDefault("sort", "rating")) {
            case "name":
                order = Comparator.comparing(deck -> deck.getString("name").toLowerCase());
                break;
            case "created_at":
                order = Comparator.comparing((JsonValue deck) -> deck.getString("created_at")).reversed();
                break;
            case "card_count":
                order = Comparator.comparingInt(CardCastServer::cardCount).reversed();
                break;
            default:
                order = Comparator.comparingDouble((JsonValue deck) -> deck.getDouble("rating")).reversed();
        }
        found.sort(order);

        JsonValue data = new JsonValue(JsonValue.ValueType.array);
        for (JsonValue deck : found) {
            data.addChild(details(deck));
        }
        JsonValue results = new JsonValue(JsonValue.ValueType.object);
        results.addChild("count", new JsonValue(found.size));
        results.addChild("data", data);
        JsonValue answer = new JsonValue(JsonValue.ValueType.object);
        answer.addChild("results", results);
        return answer;
    }

    private static JsonValue details(JsonValue deck) {
        JsonValue author = new JsonValue(JsonValue.ValueType.object);
        author.addChild("username", new JsonValue(deck.getString("author")));
        JsonValue details = new JsonValue(JsonValue.ValueType.object);
        for (String field : new String[]{"code", "name", "description", "category", "created_at"}) {
            details.addChild(field, new JsonValue(deck.getString(field)));
        }
        details.addChild("updated_at", new JsonValue(deck.getString("created_at")));
        details.addChild("external_copyright", new JsonValue(false));
        details.addChild("has_nsfw_cards", new JsonValue(deck.getBoolean("nsfw")));
        details.addChild("call_count", new JsonValue(deck.get("calls").size));
        details.addChild("response_count", new JsonValue(deck.get("responses").size));
        details.addChild("rating", new JsonValue(deck.getDouble("rating")));
        details.addChild("author", author);
        return details;
    }

    /** Each card's text is an array of its parts: a question's blanks fall between them. */
    private static JsonValue cards(JsonValue deck) {
        JsonValue calls = new JsonValue(JsonValue.ValueType.array);
        for (JsonValue call : deck.get("calls")) {
            calls.addChild(card(call.asStringArray()));
        }
        JsonValue responses = new JsonValue(JsonValue.ValueType.array);
        for (JsonValue response : deck.get("responses")) {
            responses.addChild(card(response.asString()));
        }
        JsonValue cards = new JsonValue(JsonValue.ValueType.object);
        cards.addChild("calls", calls);
        cards.addChild("responses", responses);
        return cards;
    }

    private static JsonValue card(String... parts) {
        JsonValue text = new JsonValue(JsonValue.ValueType.array);
        for (String part : parts) {
            text.addChild(new JsonValue(part));
        }
        JsonValue card = new JsonValue(JsonValue.ValueType.object);
        card.addChild("text", text);
        return card;
    }
}
