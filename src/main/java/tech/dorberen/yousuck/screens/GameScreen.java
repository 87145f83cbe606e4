/*
 * Runs one card game session on screen. show builds a GameManager, whose type depends on which
 * constructor ran, plus the scene2d UI. Each frame, render draws two 3D passes: playerBatch
 * through playerHandCamera and its viewport, then uiBatch through cam, which resize lines up with
 * the stage. The screen is registered with ObserverManager under the client id, and it reacts to
 * messages by rebuilding the info window or dropping closed menu cards. show must run before
 * render or resize, because gameManager, circleBar, playerHandViewport and scoreboard are first
 * created there.
 */
package tech.dorberen.yousuck.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.utils.DefaultShaderProvider;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.FitViewport;

import tech.dorberen.yousuck.actions.ActionChain;
import tech.dorberen.yousuck.actions.CardActionEngine;
import tech.dorberen.yousuck.actions.MoveInstantAction;
import tech.dorberen.yousuck.actions.MoveOverTimeAction;
import tech.dorberen.yousuck.actions.NotifyObserver;
import tech.dorberen.yousuck.actors.RadialDrawable;
import tech.dorberen.yousuck.actors.RadialProgressBar;
import tech.dorberen.yousuck.actors.Scoreboard;
import tech.dorberen.yousuck.actors.WinnerBanner;
import tech.dorberen.yousuck.client.Client;
import tech.dorberen.yousuck.client.GameManager;
import tech.dorberen.yousuck.client.Player;
import tech.dorberen.yousuck.client.TestPlayer;
import tech.dorberen.yousuck.messenger.AnswerCardsReceived;
import tech.dorberen.yousuck.messenger.CurrentPlayers;
import tech.dorberen.yousuck.messenger.DestroyCard;
import tech.dorberen.yousuck.messenger.GameStarted;
import tech.dorberen.yousuck.messenger.Message;
import tech.dorberen.yousuck.messenger.NetworkStatus;
import tech.dorberen.yousuck.messenger.Observer;
import tech.dorberen.yousuck.messenger.QuestionCardReceived;
import tech.dorberen.yousuck.messenger.RoundStarting;
import tech.dorberen.yousuck.messenger.ScoreUpdate;
import tech.dorberen.yousuck.server.CardInfo;
import tech.dorberen.yousuck.utilities.CardBatch;
import tech.dorberen.yousuck.utilities.MessageOverlay;
import tech.dorberen.yousuck.utilities.ObserverManager;
import tech.dorberen.yousuck.utilities.SwipeProcessor;

public class GameScreen extends GameState implements Observer {

    /**
     * Span in world units of the shorter screen axis as seen by cam: resize keeps 3 units tall in
     * landscape and 3 units wide in portrait.
     */
    public static final float VIEWPORT_SIZE = 3f;

    /**
     * A single batch shared by both 3D passes in render; dispose releases it.
     */
    private final ModelBatch modelBatch = new ModelBatch(new DefaultShaderProvider());
    /**
     * Cards drawn with cam over the stage: the scoreboard's backing card and every menu card.
     */
    private CardBatch uiBatch = new CardBatch();
    /**
     * Given to GameManager and its player, so cards they add are drawn by the hand pass in render.
     */
    private CardBatch playerBatch = new CardBatch();
    private PerspectiveCamera playerHandCamera = new PerspectiveCamera();
    /**
     * Menu cards that are currently open. The options button treats size 0 as no menu shown. Cards
     * leave this list only when their DestroyCard message reaches onMessage.
     */
    private Array<CardActor> menuCards = new Array<>();
    /**
     * Positioned in resize so that VIEWPORT_SIZE fits the screen; also passed to card update calls
     * so each card's table stays in step with the stage camera.
     */
    private PerspectiveCamera cam = new PerspectiveCamera();
    /**
     * Shared with GameManager and Scoreboard. Actions are taken with getAction, configured with
     * setup, then started with runAction.
     */
    private CardActionEngine cardActionEngine = new CardActionEngine();

    private RadialProgressBar circleBar;
    private Scoreboard scoreboard;
    private Skin skin;
    private GameManager gameManager;
    private PartialOffsetViewport playerHandViewport;
    private Client gameClient;
    private FitViewport viewport;
    /**
     * Copied from gameClient.id; it is the key both for the observer registration and for every
     * message this screen posts.
     */
    private int id;
    private SwipeProcessor playerHandSwipeProcessor;
    private Window infoScreen;
    private Label statusLabel;
    private WinnerBanner winnerBanner;
    private SwipeProcessor tableSwipeProcessor;
    /**
     * Set to true only by the no-argument constructor. It skips the touch processors and builds
     * GameManager without a local player.
     */
    private boolean remoteGameScreen;
    private boolean debugSession = false;

    /**
     * Package-private constructor: test selects a TestPlayer in show. The delegated constructor
     * has already registered this observer.
     */
    GameScreen(Client gameClient, boolean test) {
        this(gameClient);
        this.debugSession = test;
    }

    /**
     * Registers with ObserverManager at construction, before show has built any UI; dispose undoes
     * the registration.
     */
    public GameScreen(Client gameClient) {
        remoteGameScreen = false;
        this.gameClient = gameClient;
        this.id = gameClient.id;
        ObserverManager.getInstance().addObserver(this, id);
    }

    /**
     * Creates its own Client and starts matchmaking. remoteGameScreen is set after delegation,
     * because the delegated constructor resets it to false.
     */
    public GameScreen() {
        this(new Client());
        gameClient.findAndJoinGame();
        remoteGameScreen = true;
    }

    @Override
    public void show() {
        // The whole setup is skipped while the inherited visible flag is already true.
        if (!visible) {
            super.show();

            // Remote sessions get no Player, debug sessions get a TestPlayer, and local sessions
            // get a Player, each sharing playerBatch.
            if (remoteGameScreen) {
                gameManager = new GameManager(id, cardActionEngine, playerBatch);
            }
            else if (debugSession) {
                gameManager = new GameManager(id, cardActionEngine, playerBatch, new TestPlayer(id, playerBatch));
            }
            else {
                gameManager = new GameManager(id, cardActionEngine, playerBatch, new Player(id, playerBatch));
            }


            // The skin must already be loaded in the asset manager, because every widget below is
            // styled from it.
            skin = gameStateManager.game.assetManager.get("Skins/CustomNeon.json", Skin.class);

            // The scoreboard's card is drawn in the 3D UI pass while its table lives on the stage;
            // render calls update each frame to keep the two aligned.
            scoreboard = new Scoreboard(skin, cardActionEngine, gameClient.id);
            uiBatch.add(scoreboard.backingCard);
            stage.addActor(scoreboard.backingCard.table);
            stage.getCamera().update();

            // Created before setupTouchProcessors because both swipe processors are built on this
            // viewport.
            playerHandViewport = new PartialOffsetViewport(1920, 1620, playerHandCamera);
            // Only a session with a local player takes swipe input.
            if (!remoteGameScreen) {
                setupTouchProcessors();
            }

            RadialProgressBar.CircularProgressBarStyle circleStyle = new RadialProgressBar.CircularProgressBarStyle();
            circleStyle.background = skin.getDrawable("progress-bar-circle");
            circleStyle.knob = new RadialDrawable(skin.getRegion("progress-bar-circle-knob"));

            Table mainTable = new Table();
            mainTable.setFillParent(true);

            // Range 0 to 100 with step 1; render sets the value from gameManager.updateTimer each
            // frame.
            circleBar = new RadialProgressBar(0, 100, 1, circleStyle);

            final ImageButton options = new ImageButton(skin);
            options.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Toggles the menu: it opens when none is shown and otherwise closes every
                    // open card. Either way the info window fades over one second and is then
                    // hidden.
                    if (menuCards.size == 0) {
                        showMenu();
                    }
                    else {
                        hideAllMenus();
                    }

                    infoScreen.addAction(Actions.sequence(Actions.alpha(0, 1),
                            Actions.visible(false)));
                    super.clicked(event, x, y);
                }
            });

            // Two rows each hold a three-column expanding spacer and one right-hand widget, the
            // timer and then the options button. The final expanding row takes up the leftover
            // height, which pushes both rows to the top.
            mainTable.add(new Label("", skin)).expandX().fillX().colspan(3);
            mainTable.add(circleBar).row();
            mainTable.add(new Label("", skin)).expandX().fillX().colspan(3);
            mainTable.add(options).padTop(20).row();
            mainTable.pad(50f, 50f, 50f, 50f);

            mainTable.add(new Label("", skin)).expand().fillX().fillY().colspan(4).row();

            stage.addActor(mainTable);

            // Set to a third of the stage size and anchored at the bottom-left corner.
            MessageOverlay messageOverlay = new MessageOverlay("", skin, id);
            messageOverlay.setSize(stage.getWidth() / 3, stage.getHeight() / 3);
            messageOverlay.setPosition(0, 0);
            stage.addActor(messageOverlay);

            statusLabel = new Label("Status", skin, "mainMenuWhite");
            // Centred at 66% of the stage. For a 1920x1080 stage that gives 1267.2x712.8 at
            // (326.4, 183.6). The top pad of 1.25 mainFont line heights clears the title.
            infoScreen = new Window("Welcome to " + gameClient.getGameName(), skin, "InfoWindow");
            infoScreen.setMovable(false);
            infoScreen.setResizable(false);
            infoScreen.setModal(false);
            infoScreen.setSize(stage.getWidth() * 0.66f, stage.getHeight() * 0.66f);
            infoScreen.setPosition(stage.getWidth() / 2 - infoScreen.getWidth() / 2, stage.getHeight() / 2 - infoScreen.getHeight() / 2);
            infoScreen.padTop(skin.getFont("mainFont").getLineHeight() * 1.25f);
            infoScreen.getTitleLabel().setAlignment(Align.center);
            // Initial layout of filler, filler and status row; the CurrentPlayers handler rebuilds
            // the same shape with player names in place of the first filler.
            infoScreen.add(new Label("", skin)).expand().fill();
            infoScreen.add(new Label("", skin)).colspan(2).expand().fill().row();
            infoScreen.add(statusLabel).colspan(2);
            stage.addActor(infoScreen);

            winnerBanner = new WinnerBanner(skin, id);
            stage.addActor(winnerBanner);
        }
    }

    /**
     * Slides each open card out with first coordinate 5, the side opposite the -5 that the show
     * methods start from, over 0.3 seconds. It then posts DestroyCard under id. The list itself is
     * not changed here, so cards stay in menuCards until that message is handled.
     */
    private void hideAllMenus() {
        for (final CardActor card : menuCards) {
            cardActionEngine.runAction(cardActionEngine.getAction(ActionChain.class).setup(
                    cardActionEngine.getAction(MoveOverTimeAction.class).setup(
                            card, 5, 0, 0, 0, 0.3f, 0),
                    cardActionEngine.getAction(NotifyObserver.class).setup(new DestroyCard(card, uiBatch), id)));
        }
    }

    /**
     * Builds a card turned 90 degrees with a locked table rotation; update syncs its table with
     * the cameras before it is first drawn. The card is added to the stage, to uiBatch and to
     * menuCards, then jumps to -5 and slides to 0 over 0.3 seconds.
     */
    private void showMenu() {
        final CardActor infoCard = new CardActor(new CardInfo("", CardInfo.TYPE.ANSWER));
        infoCard.lockTableRotation();
        infoCard.setRotation(90);
        infoCard.update(cam, stage.getCamera());

        final TextButton btnSettings = new TextButton("Settings", skin, "mainMenu");
        btnSettings.padLeft(15);
        btnSettings.addListener(new ClickListener() {
            // Only passes the event on to ClickListener; no other handling is attached.
            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                super.touchUp(event, x, y, pointer, button);
            }
        });

        final TextButton btnDebug = new TextButton("Debug", skin, "mainMenu");
        btnDebug.padLeft(15);
        btnDebug.addListener(new ClickListener() {
            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                // Slides the info card away without posting DestroyCard, so it stays in menuCards;
                // a later hideAllMenus closes it together with the debug card.
                cardActionEngine.runAction(cardActionEngine.getAction(ActionChain.class).setup(
                        cardActionEngine.getAction(MoveOverTimeAction.class).setup(
                                infoCard, 5, 0, 0, 0, 0.3f, 0)));
                showDebugLayout();
                super.touchUp(event, x, y, pointer, button);
            }
        });

        final TextButton btnBack = new TextButton("Back", skin, "mainMenu");
        btnBack.padLeft(15);
        btnBack.addListener(new ClickListener(){
            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                hideAllMenus();
                super.touchUp(event, x, y, pointer, button);
            }
        });

        final TextButton btnLeave = new TextButton("Leave Game", skin, "mainMenu");
        btnLeave.padLeft(15);
        btnLeave.addListener(new ClickListener() {
            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                // Leaves the network game before popping this state off the state manager.
                gameClient.leaveGame();
                gameStateManager.popState();
                super.touchUp(event, x, y, pointer, button);
            }
        });

        infoCard.table.add(btnSettings).left();
        infoCard.table.add(new Label("", skin)).expandX().row();
        infoCard.table.add(btnDebug).left();
        infoCard.table.add(new Label("", skin)).expandX().row();
        infoCard.table.add(btnBack).left();
        infoCard.table.add(new Label("", skin)).expandX().row();
        infoCard.table.add(new Label("", skin)).expandX().row();
        infoCard.table.add(btnLeave).left();

        stage.addActor(infoCard.table);
        uiBatch.add(infoCard);
        menuCards.add(infoCard);

        cardActionEngine.runAction(cardActionEngine.getAction(ActionChain.class).setup(
                cardActionEngine.getAction(MoveInstantAction.class).setup(
                        infoCard, -5, 0, 0, 0),
                cardActionEngine.getAction(MoveOverTimeAction.class).setup(
                        infoCard, 0, 0, 0, 0, 0.3f, 0)));
    }

    /**
     * Same build and slide-in as showMenu. Its buttons post made-up messages under id, so the rest
     * of the client handles them as if a server had sent them.
     */
    private void showDebugLayout() {
        final CardActor debugCard = new CardActor(new CardInfo("", CardInfo.TYPE.QUESTION));
        debugCard.lockTableRotation();
        debugCard.setRotation(90);
        debugCard.update(cam, stage.getCamera());

        final TextButton btnDebugQuestion = new TextButton("Draw Question Card", skin, "mainMenuWhite");
        btnDebugQuestion.padLeft(15);
        btnDebugQuestion.addListener(new ClickListener() {
            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                ObserverManager.getInstance().message(
                        new QuestionCardReceived(new CardInfo("What is the meaning of life?", CardInfo.TYPE.QUESTION)), id);
                super.touchUp(event, x, y, pointer, button);
            }
        });

        final TextButton btnDebugAnswer = new TextButton("Draw Answer Card", skin, "mainMenuWhite");
        btnDebugAnswer.padLeft(15);
        btnDebugAnswer.addListener(new ClickListener() {
            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                ObserverManager.getInstance().message(
                        new AnswerCardsReceived(new CardInfo("42", CardInfo.TYPE.ANSWER)), id);
                super.touchUp(event, x, y, pointer, button);
            }
        });

        final TextButton btnDebugHand = new TextButton("Draw Full Hand", skin, "mainMenuWhite");
        btnDebugHand.padLeft(15);
        btnDebugHand.addListener(new ClickListener() {
            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                // Posts eight answer cards named 42_0 through 42_7, one message each.
                for (int i = 0; i < 8; i++) {
                    ObserverManager.getInstance().message(
                            new AnswerCardsReceived(new CardInfo("42_" + i, CardInfo.TYPE.ANSWER)), id);
                }
                super.touchUp(event, x, y, pointer, button);
            }
        });

        final TextButton btnPlayerLayout = new TextButton("Load Player Layout", skin, "mainMenuWhite");
        btnPlayerLayout.padLeft(15);
        btnPlayerLayout.addListener(new ClickListener() {
            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                // Sends the same eight answer-card messages as the full-hand button.
                for (int i = 0; i < 8; i++) {
                    ObserverManager.getInstance().message(
                            new AnswerCardsReceived(new CardInfo("42_" + i, CardInfo.TYPE.ANSWER)), id);
                }
                super.touchUp(event, x, y, pointer, button);
            }
        });

        final TextButton btnScoreCard = new TextButton("Test Score Card", skin, "mainMenuWhite");
        btnScoreCard.padLeft(15);
        btnScoreCard.addListener(new ClickListener() {
            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                // Twelve players, each with a random score from 0 to 10 inclusive, including one
                // long name.
                ObserverManager.getInstance().message(
                        new ScoreUpdate(
                                new tech.dorberen.yousuck.server.Player("Some player", MathUtils.random(0, 10)),
                                new tech.dorberen.yousuck.server.Player("Jeff", MathUtils.random(0, 10)),
                                new tech.dorberen.yousuck.server.Player("Bob", MathUtils.random(0, 10)),
                                new tech.dorberen.yousuck.server.Player("Sam", MathUtils.random(0, 10)),
                                new tech.dorberen.yousuck.server.Player("John", MathUtils.random(0, 10)),
                                new tech.dorberen.yousuck.server.Player("Jane", MathUtils.random(0, 10)),
                                new tech.dorberen.yousuck.server.Player("Morgan", MathUtils.random(0, 10)),
                                new tech.dorberen.yousuck.server.Player("Robin", MathUtils.random(0, 10)),
                                new tech.dorberen.yousuck.server.Player("Name", MathUtils.random(0, 10)),
                                new tech.dorberen.yousuck.server.Player("So many names", MathUtils.random(0, 10)),
                                new tech.dorberen.yousuck.server.Player("One more", MathUtils.random(0, 10)),
                                new tech.dorberen.yousuck.server.Player("This is a really long name", MathUtils.random(0, 10))
                        ), id);
                super.touchUp(event, x, y, pointer, button);
            }
        });

        final TextButton btnBack = new TextButton("Back", skin, "mainMenuWhite");
        btnBack.padLeft(15);
        btnBack.addListener(new ClickListener() {
            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                // Closes both the debug card and the info card that was moved aside earlier, since
                // both are still in menuCards.
                hideAllMenus();
                super.touchUp(event, x, y, pointer, button);
            }
        });

        debugCard.table.add(btnDebugQuestion).left();
        debugCard.table.add(new Label("", skin)).expandX().row();
        debugCard.table.add(btnDebugAnswer).left();
        debugCard.table.add(new Label("", skin)).expandX().row();
        debugCard.table.add(btnDebugHand).left();
        debugCard.table.add(new Label("", skin)).expandX().row();
        debugCard.table.add(btnPlayerLayout).left();
        debugCard.table.add(new Label("", skin)).expandX().row();
        debugCard.table.add(btnScoreCard).left();
        debugCard.table.add(new Label("", skin)).expandX().row();
        debugCard.table.add(new Label("", skin)).expandX().row();
        debugCard.table.add(btnBack).left();

        stage.addActor(debugCard.table);
        uiBatch.add(debugCard);
        menuCards.add(debugCard);

        cardActionEngine.runAction(cardActionEngine.getAction(ActionChain.class).setup(
                cardActionEngine.getAction(MoveInstantAction.class).setup(
                        debugCard, -5, 0, 0, 0),
                cardActionEngine.getAction(MoveOverTimeAction.class).setup(
                        debugCard, 0, 0, 0, 0, 0.3f, 0)));
    }

    private void setStatus(String status) {
        statusLabel.setText(status);
    }

    /**
     * Requires gameManager to exist already. The hand processor is added to the multiplexer first,
     * so it sees gestures before the table processor. Both processors get their bounds in resize.
     */
    private void setupTouchProcessors() {
        playerHandSwipeProcessor = new SwipeProcessor(playerHandViewport);
        multiplexer.addProcessor(new GestureDetector(playerHandSwipeProcessor));
        playerHandSwipeProcessor.addObserver(gameManager.getPlayer());

        tableSwipeProcessor = new SwipeProcessor(playerHandViewport);
        tableSwipeProcessor.addObserver(gameManager.getGameTable());
        multiplexer.addProcessor(new GestureDetector(tableSwipeProcessor));
    }

    @Override
    public void onMessage(Message message) {
        // A game start and a round start both fade the info window over one second and then hide
        // it.
        if (message instanceof GameStarted) {
            infoScreen.addAction(Actions.sequence(Actions.alpha(0, 1), Actions.visible(false)));
        }
        else if (message instanceof CurrentPlayers) {
            // Lays player names out in two columns, starting a new row after every second name.
            // With three names the rows are [A, B] and [C]; the odd count then closes the last row
            // so the filler and status rows start cleanly.
            infoScreen.clear();
            int i = 0;
            for (String player : ((CurrentPlayers)message).players) {
                infoScreen.add(new Label(player, skin, "smallWhite"));
                i++;
                if (i % 2 == 0) {
                    infoScreen.row();
                }
            }
            if (i % 2 != 0) {
                infoScreen.row();
            }
            infoScreen.add(new Label("", skin)).colspan(2).expand().fill().row();
            infoScreen.add(statusLabel).colspan(2);
        }
        else if (message instanceof NetworkStatus) {
            setStatus(((NetworkStatus) message).status);
        }
        else if (message instanceof RoundStarting) {
            infoScreen.addAction(Actions.sequence(Actions.alpha(0, 1), Actions.visible(false)));
        }
        else if (message instanceof DestroyCard) {
            // Removes by identity, and only when the destroyed card is a CardActor.
            if (((DestroyCard) message).card instanceof CardActor) {
                menuCards.removeValue((CardActor)((DestroyCard) message).card, true);
            }
        }
    }

    @Override
    public void render(float delta) {
        // Network and game state are updated before drawing, so this frame shows the newest card
        // positions and timer value.
        super.render(delta);
        gameClient.update(delta);
        gameManager.update(delta);
        circleBar.setValue(gameManager.updateTimer(delta));

        // Each pass applies its own viewport first so its camera projects into the right screen
        // area.
        playerHandViewport.apply();
        modelBatch.begin(playerHandCamera);
        modelBatch.render(playerBatch);
        modelBatch.end();

        stage.getViewport().apply();
        modelBatch.begin(cam);
        modelBatch.render(uiBatch);
        modelBatch.end();

        // Card tables are re-aligned after the 3D passes and before the stage draws, so the
        // scene2d widgets sit on top of their cards.
        for (CardActor cardActor : menuCards) {
            cardActor.update(cam, stage.getCamera());
        }

        scoreboard.backingCard.update(cam, stage.getCamera());

        // Uses the graphics delta rather than the delta parameter.
        stage.act(Gdx.graphics.getDeltaTime());
        stage.draw();
    }

    @Override
    public void resize(int width, int height, int posX, int posY) {
        // posX and posY are screen fractions: multiplying them by width and height gives the pixel
        // offset of this screen's area.
        super.resize(width, height, posX, posY);
        playerHandCamera.fieldOfView = 50;
        playerHandCamera.position.set(0, 0, 5);
        playerHandCamera.near = 1;
        playerHandCamera.far = 300;
        playerHandCamera.update();
        playerHandViewport.update(width, height, width * posX, height * posY);

        if (!remoteGameScreen) {
            // The hand processor covers the lower half of the height from the same origin; the
            // table processor covers the full area.
            playerHandSwipeProcessor.updateBoundingBox(width * posX, height * posY, width, height / 2);
            tableSwipeProcessor.updateBoundingBox(width * posX, height * posY, width, height);
        }

        // Place the camera so that half the viewport size fits the vertical field of view
        float halfHeight = VIEWPORT_SIZE / 2f;
        // Portrait screens scale the half-height by the aspect ratio so the width still spans
        // VIEWPORT_SIZE. With the default 67 degree field of view, 1920x1080 gives 1.5 /
        // tan(33.5°) ≈ 2.27 and 1080x1920 gives 2.67 / 0.662 ≈ 4.03.
        if (height > width) {
            halfHeight *= (float) height / (float) width;
        }
        float halfFovRadians = MathUtils.degreesToRadians * cam.fieldOfView * 0.5f;
        float dist = halfHeight / (float) Math.tan(halfFovRadians);
        cam.viewportWidth = width;
        cam.viewportHeight = height;
        cam.position.set(0f, 0f, dist);
        cam.lookAt(0f,0f, 0f);
        cam.update();

        // Lays the scoreboard out again for the new stage size.
        scoreboard.invalidate();
    }

    @Override
    public void resize(int width, int height) {
        super.resize(width, height);
    }

    @Override
    public void hide() {
        super.hide();
    }

    @Override
    public void dispose() {
        // Unregisters the observer so ObserverManager stops delivering messages, then leaves the
        // game as the Leave button does.
        super.dispose();
        modelBatch.dispose();
        ObserverManager.getInstance().removeObserver(this, id);
        gameClient.leaveGame();
    }
}
