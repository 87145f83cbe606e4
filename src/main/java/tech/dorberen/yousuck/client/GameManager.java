/*
 * Coordinates one game view. It registers with the ObserverManager under its id and turns incoming
 * messages into Card objects and round-timer state, then passes them to a Table and a Player. The
 * constructor that takes a Player builds a local view with drag and drop, and wires the same
 * CardActionEngine, DragAndDrop and Table into that player. The other constructor builds a remote
 * view with only a table. Each frame the caller runs update, which advances card animations, and
 * updateTimer, which counts down the round begun by RoundStarting and can post a TimeOut under the
 * same id.
 */
package tech.dorberen.yousuck.client;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

import tech.dorberen.yousuck.actions.CardActionEngine;
import tech.dorberen.yousuck.draganddrop.DragAndDrop;
import tech.dorberen.yousuck.messenger.AbandonHand;
import tech.dorberen.yousuck.messenger.AnswerCardsReceived;
import tech.dorberen.yousuck.messenger.DestroyCard;
import tech.dorberen.yousuck.messenger.Message;
import tech.dorberen.yousuck.messenger.Observer;
import tech.dorberen.yousuck.messenger.PlayerPhaseEnded;
import tech.dorberen.yousuck.messenger.PlayersAnswerCardsReceived;
import tech.dorberen.yousuck.messenger.QuestionCardReceived;
import tech.dorberen.yousuck.messenger.RoundStarting;
import tech.dorberen.yousuck.messenger.SelectedWhiteCard;
import tech.dorberen.yousuck.messenger.TimeOut;
import tech.dorberen.yousuck.messenger.WinnerSelected;
import tech.dorberen.yousuck.server.CardInfo;
import tech.dorberen.yousuck.utilities.CardBatch;
import tech.dorberen.yousuck.utilities.ObserverManager;

public class GameManager implements Observer, Disposable {
    private CardActionEngine cardActionEngine;
    private CardBatch batch;

    private ModelBatch modelBatch;

    private Table gameTable;
    private Player player;

    /**
     * Cleared by SelectedWhiteCard. After that the countdown keeps running but never ends the
     * round or sends TimeOut.
     */
    private boolean canTimeout;
    private boolean roundInProgress;
    /**
     * Seconds left in the round. It is reset to maxRoundTime on RoundStarting and may go below
     * zero.
     */
    private float currentRoundTime;
    private float maxRoundTime = 60;

    private OrthographicCamera camera;

    private SpriteBatch spriteBatch;
    private int id;
    /**
     * Set true only by the table-only constructor. It suppresses TimeOut messages and the handling
     * of other players' answers, since that view has no Player.
     */
    private boolean remoteGameScreen = false;

    public GameManager(int id, CardActionEngine cardActionEngine, CardBatch batch) {
        modelBatch = new ModelBatch();
        camera = new OrthographicCamera();
        spriteBatch = new SpriteBatch();

        this.id = id;
        this.cardActionEngine = cardActionEngine;
        this.batch = batch;

        // Because it registers under id, this instance also receives the DestroyCard messages that
        // Hand animations post with the same id.
        ObserverManager.getInstance().addObserver(this, id);

        gameTable = new Table(cardActionEngine, batch, id);
        remoteGameScreen = true;
        Gdx.app.error("REMOTE SCREEN", "Created");
    }

    public GameManager(int id, CardActionEngine cardActionEngine, CardBatch batch, Player player) {
        modelBatch = new ModelBatch();
        camera = new OrthographicCamera();
        spriteBatch = new SpriteBatch();

        this.id = id;
        this.cardActionEngine = cardActionEngine;
        this.batch = batch;

        ObserverManager.getInstance().addObserver(this, id);

        // The same DragAndDrop instance is given to both the table and the player.
        DragAndDrop dragAndDropManager = new DragAndDrop(id);
        if (player instanceof TestPlayer) {
            gameTable = new TestTable(cardActionEngine, batch, dragAndDropManager, player, id);
        } else
            gameTable = new Table(cardActionEngine, batch, dragAndDropManager, player, id);

        this.player = player;
        // These setters run before setTable because setTable spreads the hand, and that starts
        // actions on the engine set here.
        player.setCardActionEngine(cardActionEngine);
        player.setDragAndDropManager(dragAndDropManager);
        player.setTable(gameTable);
    }


    @Override
    public void onMessage(Message message) {
        if (message instanceof DestroyCard) {
            DestroyCard msg = (DestroyCard) message;
            // A missing card is only logged; the remove and dispose below still run.
            if (!msg.batch.contains(msg.card)) {
                Gdx.app.error("DESTROY-CARD", "Attempted to remove Type: " + msg.card.type + " Card: " + msg.card + " from batch that didn't contain it");
            }
            msg.batch.remove(msg.card);
            msg.card.dispose();
        } else if (message instanceof RoundStarting) {
            // Starting a round refills the countdown and re-enables the timeouts that an earlier
            // SelectedWhiteCard turned off.
            currentRoundTime = maxRoundTime;
            roundInProgress = true;
            canTimeout = true;
        } else if (message instanceof AbandonHand)
            roundInProgress = false;
        else if (message instanceof QuestionCardReceived) {
            Card card = new Card(((QuestionCardReceived) message).card, spriteBatch, camera);
            gameTable.drawQuestionCard(card);
        } else if (message instanceof PlayersAnswerCardsReceived) {
            // Someone played a card, add it to the stack.
            if (!remoteGameScreen) {
                Array<Card> cards = new Array<>(Card.class);
                for (CardInfo cardInfo: ((PlayersAnswerCardsReceived) message).cards) {
                    cards.add(new Card(cardInfo, spriteBatch, camera));
                }

                // Each player's answers are grouped into one PLAYER-type AnswerSet tagged with the
                // owner id. Player.drawCard then routes it into the player icon hand rather than
                // the answer hand.
                AnswerSet answerSet = new AnswerSet(new CardInfo(CardInfo.TYPE.PLAYER), spriteBatch, camera);
                answerSet.addAnswers(cards);
                answerSet.setUUID(((PlayersAnswerCardsReceived) message).ownerId);

                player.drawCard(answerSet);
            }
        // Server sending to regain your active hand.
        } else if (message instanceof AnswerCardsReceived) {
            AnswerCardsReceived received = (AnswerCardsReceived) message;
            Array<Card> cards = new Array<>(Card.class);
            for (CardInfo cardInfo: received.cards) {
                cards.add(new Card(cardInfo, spriteBatch, camera));
            }

            // Player.drawCard sends each card to the hand for its type, then animates the current
            // hand once for the whole group.
            player.drawCard(cards);
        } else if (message instanceof WinnerSelected) {
            roundInProgress = false;
        } else if (message instanceof SelectedWhiteCard) {
            canTimeout = false;
        } else if (message instanceof PlayerPhaseEnded) {
            roundInProgress = false;
        }
    }

    public Player getPlayer() {
        return player;
    }

    public Table getGameTable() {
        return gameTable;
    }

    public void update(float delta) {
        cardActionEngine.update(delta);
    }

    /**
     * Returns -1 when the ray misses the card's bounds; otherwise it returns the squared distance
     * from the box centre to the nearest point on the ray. The centre is the transform's
     * translation plus the model's centre offset, and len projects centre minus origin onto the
     * direction. Example: with direction (0,0,-1) from the origin and centre (1,0,-5), len is 5,
     * the nearest point is (0,0,-5) and the result is 1.
     */
    public static float intersects(Matrix4 transform, Ray ray, Card.CardModel card) {
        float result = -1;
        Vector3 position = new Vector3();
        transform.getTranslation(position).add(card.center);
        if (Intersector.intersectRayBoundsFast(ray, position, card.dimensions)) {
            final float len = ray.direction.dot(position.x - ray.origin.x, position.y - ray.origin.y, position.z - ray.origin.z);
            result = position.dst2(ray.origin.x + ray.direction.x * len, ray.origin.y + ray.direction.y * len, ray.origin.z + ray.direction.z * len);
        }

        return result;
    }

    /**
     * Returns the share of the round used, as a percentage, or -1 when no round is running. With
     * maxRoundTime 60 and 45 seconds left, timeRemaining is 75 and the result is 25. Once the time
     * falls below zero with timeouts enabled, a local view posts TimeOut and the round stops, so
     * the message is sent only once. With timeouts disabled the result keeps growing past 100; at
     * -6 seconds it is 110.
     */
    public float updateTimer(float deltaTime) {
        if (!roundInProgress)
            return -1;

        currentRoundTime -= deltaTime;
        float timeRemaining = currentRoundTime / maxRoundTime * 100f;
        if (timeRemaining < 0 && canTimeout) {
            if (!remoteGameScreen)
                ObserverManager.getInstance().message(new TimeOut(), id);
            roundInProgress = false;
        }
        return 100.0f - timeRemaining;
    }

    @Override
    public void dispose() {
        // Only the two batches this class created are disposed here. Cards built in onMessage hold
        // this same spriteBatch and camera.
        modelBatch.dispose();
        spriteBatch.dispose();
    }
}
