/*
 * Drives the main menu as a stack of scenes that all draw their widgets on the scene2d tables of
 * two shared 3D card actors, one white and one black. setScene pushes a scene: it hides the
 * current top and starts a card animation. backPressed pops and disposes the top scene, and it
 * exits the application when the last scene is gone. Each frame, render advances the card action
 * engine and updates the top scene, which draws the card batch with a ModelBatch and then acts and
 * draws the stage. Scenes register with ObserverManager under this screen's random id and rebuild
 * their tables when a LayoutComplete message arrives at the end of a card move.
 */
package tech.dorberen.yousuck.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.utils.DefaultShaderProvider;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.ScalingViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import tech.dorberen.yousuck.actions.ActionChain;
import tech.dorberen.yousuck.actions.CardActionEngine;
import tech.dorberen.yousuck.actions.MoveConstant;
import tech.dorberen.yousuck.actions.MoveOverTimeAction;
import tech.dorberen.yousuck.actions.NotifyObserver;
import tech.dorberen.yousuck.actors.DeckList;
import tech.dorberen.yousuck.actors.QuadSlider;
import tech.dorberen.yousuck.actors.ScrollLabel;
import tech.dorberen.yousuck.client.AvailableGame;
import tech.dorberen.yousuck.client.Card;
import tech.dorberen.yousuck.client.Client;
import tech.dorberen.yousuck.messenger.CardCastDeckDetailsReceived;
import tech.dorberen.yousuck.messenger.DestroyCard;
import tech.dorberen.yousuck.messenger.LayoutComplete;
import tech.dorberen.yousuck.messenger.Message;
import tech.dorberen.yousuck.messenger.Observer;
import tech.dorberen.yousuck.messenger.server.PlayerList;
import tech.dorberen.yousuck.server.CardCast;
import tech.dorberen.yousuck.server.CardInfo;
import tech.dorberen.yousuck.server.Console;
import tech.dorberen.yousuck.server.Server;
import tech.dorberen.yousuck.utilities.CardBatch;
import tech.dorberen.yousuck.utilities.ObserverManager;
import tech.dorberen.yousuck.utilities.TextCheckbox;
import tech.dorberen.yousuck.utilities.controllers.ControllerMenuStage;

public class MainMenuScreen extends GameState {
    /**
     * Perspective camera that views the cards; show creates a new one each time and resize places
     * it on the z axis so the cards fill the view.
     */
    private PerspectiveCamera cam;
    /**
     * Scales the world size held in the inherited width and height fields with Scaling.fillY
     * around the perspective camera.
     */
    private Viewport viewport;
    private Skin skin;
    private Array<CardActor> cards;
    /**
     * When not null, render updates this scene every frame after the top scene.
     */
    private Scene disposing = null;
    /**
     * Set while a scene change runs and while a JoinGame dialog is open; setScene and backPressed
     * do nothing while it is set.
     */
    private boolean changingScenes = false;
    /**
     * Random key from 0 to 9999. Scenes register with ObserverManager under it, and NotifyObserver
     * actions, CardCast searches and the host Server are given it, so that their messages reach
     * the scenes registered under this key.
     */
    private int id = MathUtils.random(9999);
    /**
     * Scene history; the top is the active scene, and the TitleMenu created by show sits at the
     * bottom.
     */
    private Stack<Scene> cardScenes;
    /**
     * Renders the card batch in every Scene.update call and is disposed together with the screen.
     */
    private ModelBatch modelBatch = new ModelBatch(new DefaultShaderProvider());
    /**
     * Holds the two card actors added by Scene's first constructor; show disposes them before a
     * new title scene adds fresh ones.
     */
    private CardBatch batch = new CardBatch();
    /**
     * Runs the timed card moves and the message notifications chained after them; render advances
     * it before the top scene draws.
     */
    private CardActionEngine cardActionEngine = new CardActionEngine();

    /**
     * Only the scene stack is created here; cameras, viewport and skin come from show.
     */
    MainMenuScreen() {
        cardScenes = new Stack<Scene>();
    }

    /**
     * Pushes a scene and marks it active. With a scene already on top, that scene is hidden and
     * marked inactive, and the new scene's flipCards starts the animation whose closing
     * LayoutComplete makes it build its widgets. On an empty stack the scene is shown at once.
     */
    private void setScene(Scene scene) {
        if(!changingScenes) {
            changingScenes = true;
            if (!cardScenes.empty()) {
                cardScenes.peek().hide();
                cardScenes.peek().activeScene = false;
                // flipCards runs before the push, so its check for a non-empty stack still sees
                // the outgoing scene.
                scene.flipCards();
            } else {
                scene.show();
            }
            cardScenes.add(scene);
            // The flag is set before any LayoutComplete from the card engine can arrive, so the
            // scene's onMessage accepts that message and shows itself.
            scene.activeScene = true;
            changingScenes = false;
        }
    }

    private void changeToTitleScreen() {
        // TitleMenu reads the skin in its field initializers, so this call must come after show
        // has loaded the skin.
        setScene(new TitleMenu(stage));
    }

    private void changeToRemoteGameScreen() {
        // Leaves the menu by pushing a new GameScreen state on the game state manager; this screen
        // stays underneath.
        gameStateManager.pushState(new GameScreen());
    }

    private void changeToTestMenu() {
        // Same as the remote screen but gives GameScreen a fresh Client.
        gameStateManager.pushState(new GameScreen(new Client()));
    }

    @Override
    public void backPressed() {
        // Back from the stage or device animates the cards by default.
        backPressed(true);
    }

    /**
     * With flipCards false, the popped scene's own hide is left to move the cards, and the scene
     * below is not shown directly. It rebuilds itself when the LayoutComplete from that move
     * arrives, because it has already been marked active.
     */
    public void backPressed(boolean flipCards) {
        if(!changingScenes) {
            changingScenes = true;
            //leaving the last remaining scene exits the application
            if (!cardScenes.empty()) {
                cardScenes.peek().hide();
                Scene scene = cardScenes.pop();
                scene.activeScene = false;
                // The popped scene's flipCards runs after the pop, so it sees only the remaining
                // scenes; with none left the base version starts no animation.
                if(flipCards) scene.flipCards();
                // Removes the scene's stage listener and observer registration so it no longer
                // reacts to touches or messages.
                scene.dispose();
                if (cardScenes.empty()) {
                    // Popping the bottom scene ends the application.
                    Gdx.app.exit();
                } else {
                    cardScenes.peek().activeScene = true;
                    // The revealed scene's widgets are rebuilt right away; the LayoutComplete at
                    // the end of the flip can make it rebuild again.
                    if(flipCards)cardScenes.peek().show();
                }
                changingScenes = false;
            }
        }
    }

    /**
     * Runs each time this screen becomes the current state, including on return from a pushed game
     * screen. Every visit starts again from a new title scene with new cards.
     */
    public void show() {
        super.show();

        // Old scenes are disposed without hide, dropping their listeners and observer entries
        // before new ones are registered under the same id.
        while(!cardScenes.empty()) {
            Scene scene = cardScenes.pop();
            scene.dispose();
        }
        // The earlier visit's cards leave the batch before the title scene adds its own.
        for (Card card : batch) card.dispose();
        batch.clear();

        // resize reads this camera, so it relies on show having run before any resize.
        cam = new PerspectiveCamera();
        viewport = new ScalingViewport(Scaling.fillY, width, height, cam);

        // The scene constructors and widget field initializers all read this skin, so every scene
        // must be created after it is fetched.
        skin = gameStateManager.game.assetManager.get("Skins/CustomNeon.json", Skin.class);

        changeToTitleScreen();
    }

    /**
     * Order matters: the viewport is applied first, then card moves advance, then the top scene
     * draws with the cards already at this frame's positions.
     */
    public void render(float delta) {
        super.render(delta);

        viewport.apply();

        cardActionEngine.update(delta);

        if(!cardScenes.empty()) {
            // Only the top scene draws and acts its stage; scenes lower in the stack stay idle.
            cardScenes.peek().update(delta);
        }
        if(disposing != null) {
            disposing.update(delta);
        }

        // builder already holds the status text the scene appended this frame; the frame rate goes
        // last, the result becomes the window title, and the builder is emptied for the next
        // frame.
        builder.append(" -- FPS: ");
        builder.append(Gdx.graphics.getFramesPerSecond());
        Gdx.graphics.setTitle(builder.toString());
        builder.setLength(0);
    }

    /**
     * Moves the camera back until 1.5 world units above and below the origin are visible. For a
     * 67-degree field of view, tan(33.5°) ≈ 0.662, so landscape gives 1.5 / 0.662 ≈ 2.27 units. On
     * a 1080x1920 portrait window, halfHeight becomes 1.5 * 1920 / 1080 ≈ 2.67 and the distance ≈
     * 4.03.
     */
    public void resize(int width, int height, int posX, int posY) {
        super.resize(width, height, posX, posY);

        float halfHeight = 1.5F;
        // Scaling by the aspect ratio in portrait keeps the visible half-width at 1.5 units, so
        // cards laid out sideways still fit across the narrow screen.
        if(height > width) {
            halfHeight *= (float)height / (float)width;
        }

        //distance at which the camera sees 2 * halfHeight units vertically
        float halfFovRadians = (MathUtils.degreesToRadians * cam.fieldOfView) * 0.5F;
        // Distance d with tan(fov/2) = halfHeight / d, derived from the camera's field of view in
        // degrees.
        float distance = halfHeight / (float)(Math.tan(halfFovRadians));
        viewport.update(width, height);
        // The cards sit near z = 0, so the camera looks straight down the z axis at the origin.
        cam.position.set(0, 0, distance);
        cam.lookAt(0, 0, 0);
        cam.update();
    }

    public void hide() {
        super.hide();
        // The skin is fetched again from the asset manager on the next show.
        skin = null;
    }

    @Override
    public void dispose() {
        super.dispose();
        // Empties the stack from the top down, hiding and disposing each scene.
        while(!cardScenes.empty()) {
            Scene scene = cardScenes.pop();
            scene.hide();
            scene.dispose();
        }
        // Released after the scenes, since their update calls are the only users of it.
        modelBatch.dispose();
    }

    /**
     * Base for every menu page. It listens to the stage's input, receives messages under the
     * screen's id, and fills the tables carried by the two card actors. The screen sets
     * activeScene; subclasses check it so that late LayoutComplete messages do not rebuild a page
     * that is no longer on top.
     */
    abstract class Scene extends InputListener implements Observer {
        /**
         * True only while this scene is the top of the stack.
         */
        boolean activeScene = false;
        protected ControllerMenuStage stage;
        /**
         * Set by subclasses after their first show, to run one-time layout or fade-in work once.
         */
        protected boolean setup;
        /**
         * Shared across scenes: the first constructor creates them, and every later scene receives
         * the same two actors from the scene it was opened from.
         */
        CardActor whiteCard, blackCard;

        /**
         * Creates both cards off screen, at x = -4 and x = 4 and rotated 90, then slides them in.
         * The white card goes to (-0.9, 0.5, 0), and the black card goes to (0.9, -0.5, -0.01),
         * just behind the white one.
         */
        Scene(ControllerMenuStage stage){
            this.stage = stage;
            stage.addListener(this);

            // Registration happens before the animations start, so the LayoutComplete sent at the
            // end of the slide-in reaches this scene.
            ObserverManager.getInstance().addObserver(this, id);

            this.whiteCard = new CardActor(new CardInfo("This is a test string", CardInfo.TYPE.ANSWER));
            whiteCard.update(cam, stage.getCamera());
            whiteCard.setPosition(-4, 0.5F, 0);
            whiteCard.setRotation(90);
            // The table needs a skin so that subclasses can call add with a text and a style name,
            // as in table.add("Game Name:", "smallBlack").
            whiteCard.table.setSkin(skin);
            cardActionEngine.runAction(cardActionEngine.getAction(MoveOverTimeAction.class).setup(whiteCard, -0.9F, 0.5F, 0, 0, 0.5F, 0));

            this.blackCard = new CardActor(new CardInfo("This is a test string", CardInfo.TYPE.QUESTION));
            blackCard.update(cam, stage.getCamera());
            blackCard.setPosition(4, -0.5F, 0);
            blackCard.setRotation(90);
            blackCard.table.setSkin(skin);
            // Only the black card's move ends with a LayoutComplete; both moves share the same
            // duration argument, so the message marks the end of the slide-in.
            cardActionEngine.runAction(cardActionEngine.getAction(ActionChain.class).setup(
                    cardActionEngine.getAction(MoveOverTimeAction.class).setup(blackCard, 0.9F, -0.5F, -0.01F, 0, 0.5F, 0),
                    cardActionEngine.getAction(NotifyObserver.class).setup(new LayoutComplete(), id)
            ));

            // Cards in the batch are drawn by modelBatch in update and disposed by the screen's
            // show on the next visit.
            batch.add(whiteCard);
            batch.add(blackCard);

            whiteCard.lockTableRotation();
            blackCard.lockTableRotation();
        }

        /**
         * Reuses cards already on screen and starts no animation; subclasses that need a move
         * start one in their own constructor.
         */
        Scene(ControllerMenuStage stage, CardActor whiteCard, CardActor blackCard) {
            this.stage = stage;
            this.whiteCard = whiteCard;
            this.blackCard = blackCard;

            stage.addListener(this);

            ObserverManager.getInstance().addObserver(this, id);
        }

        /**
         * Swaps which card is in front. Each card first moves one unit outward, then back to its
         * starting x at the other card's depth. With white at (-0.9, 0.5, 0) and black at (0.9,
         * -0.5, -0.01), white goes to x -1.9 and back to -0.9 at z -0.01, while black goes to x
         * 1.9 and back to 0.9 at z 0. All target values are read when the actions are set up,
         * before either card moves.
         */
        protected void flipCards() {
            if(!cardScenes.empty()) {
                cardActionEngine.runAction(cardActionEngine.getAction(ActionChain.class).setup(
                        cardActionEngine.getAction(MoveOverTimeAction.class).setup(whiteCard, whiteCard.position.x - 1, whiteCard.position.y, whiteCard.position.z, 0, 0.2F, 0),
                        cardActionEngine.getAction(MoveOverTimeAction.class).setup(whiteCard, whiteCard.position.x, whiteCard.position.y, blackCard.position.z, 0, 0.2F, 0)
                ));
                // The black card's chain ends with LayoutComplete, so the scene that is active
                // when the flip ends rebuilds its widgets.
                cardActionEngine.runAction(cardActionEngine.getAction(ActionChain.class).setup(
                        cardActionEngine.getAction(MoveOverTimeAction.class).setup(blackCard, blackCard.position.x + 1, blackCard.position.y, blackCard.position.z, 0, 0.2F, 0),
                        cardActionEngine.getAction(MoveOverTimeAction.class).setup(blackCard, blackCard.position.x, blackCard.position.y, whiteCard.position.z, 0, 0.2F, 0),
                        cardActionEngine.getAction(NotifyObserver.class).setup(new LayoutComplete(), id)
                ));
            }
        }

        public void show() {
            // addActor on a table that is already on the stage takes it from its parent and adds
            // it again, so repeated show calls leave one copy of each table.
            stage.addActor(whiteCard.table);
            stage.addActor(blackCard.table);
        }

        public void hide() {
            // Subclasses clear their tables after calling this.
            activeScene = false;
        }

        public void moveBack() {
            // Steps of 0.01 match the depth gap that separates the two cards.
            whiteCard.setPosition(whiteCard.position.x, whiteCard.position.y, whiteCard.position.z - 0.01F);
            blackCard.setPosition(blackCard.position.x, blackCard.position.y, blackCard.position.z - 0.01F);
        }

        public void moveForward() {
            whiteCard.setPosition(whiteCard.position.x, whiteCard.position.y, whiteCard.position.z + 0.01F);
            blackCard.setPosition(blackCard.position.x, blackCard.position.y, blackCard.position.z + 0.01F);
        }

        public void dispose() {
            // A scene that is gone no longer hears the stage's input or this screen's messages.
            stage.removeListener(this);
            ObserverManager.getInstance().removeObserver(this, id);
        }

        /**
         * Draws the cards in 3D first and the stage after, so the widgets lie over the cards. The
         * profiler is reset before each part, and getStatus appends that part's figures to the
         * title text.
         */
        public void update(float delta) {
            glProfiler.reset();
            builder.append(" -- Batch: ");
            modelBatch.begin(cam);
            modelBatch.render(batch);
            modelBatch.end();
            getStatus(builder);

            glProfiler.reset();
            builder.append(" -- Stage: ");
            stage.act(delta);
            stage.draw();
            getStatus(builder);

            // Cards are updated after drawing, with both the perspective camera and the stage
            // camera.
            whiteCard.update(cam, stage.getCamera());
            blackCard.update(cam, stage.getCamera());
        }

        @Override
        public void onMessage(Message message) {
            if(message instanceof DestroyCard) {
            }
        }
    }

    class TitleMenu extends Scene {
        /**
         * Field initializers run when the scene is built, so the enclosing screen's skin must
         * already be loaded.
         */
        private Label titleLabelYou = new Label("YOU", skin, "titleMenu");
        private Label titleLabelSuck = new Label("SUCK", skin, "titleMenuWhite");

        public TitleMenu(ControllerMenuStage stage) {
            super(stage);
        }

        public void show() {
            super.show();
            // Show runs twice on the first visit: once from setScene on the empty stack and again
            // when the slide-in's LayoutComplete arrives. The setup flag keeps the rows from being
            // added twice.
            if(!setup) {
                whiteCard.table.add(titleLabelYou).row();
                // An expanding empty row under YOU pushes it to the top of the white card; the
                // black card puts its spacer first, so SUCK sits at the bottom.
                whiteCard.table.add().expandY().fillY().row();
                blackCard.table.add().expandY().fillY().row();
                blackCard.table.add(titleLabelSuck).row();
                setup = true;
            }
        }

        public void hide() {
            super.hide();
            whiteCard.table.clear();
            blackCard.table.clear();
        }

        @Override
        public void onMessage(Message message) {
            // Shows only while on top, so a LayoutComplete from a later scene's animation does not
            // refill tables that another scene now owns.
            if(message instanceof LayoutComplete) {
                if(activeScene) {
                    show();
                }
            }
        }

        @Override
        public void update(float delta) {
            super.update(delta);
        }

        @Override
        public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
            if(activeScene) {
                MainMenuScreen.this.setScene(new MainMenu(stage, whiteCard, blackCard));
                return true;
            }
            return false;
        }
    }

    /**
     * Lists the six main choices on the white card. Join, Host and Debug push new scenes; Remote
     * Screen and Test push game states; Quit exits.
     */
    class MainMenu extends Scene {
        private TextButton btnJoin = new TextButton("Join Game", skin, "mainMenu");
        private TextButton btnHost;
        private TextButton btnRemote;
        private TextButton btnDebug;
        private TextButton btnTest;
        private TextButton btnQuit;
        /**
         * True while the click listeners from addListeners are attached; hide resets it.
         */
        private boolean listening = false;

        /**
         * Only builds and pads the buttons; their click actions are attached by the first show and
         * removed again by hide.
         */
        public MainMenu(ControllerMenuStage stage, CardActor whiteCard, CardActor blackCard) {
            super(stage, whiteCard, blackCard);

            btnJoin.padLeft(15);

            btnHost = new TextButton("Host Game", skin, "mainMenu");
            btnHost.padLeft(15);

            btnRemote = new TextButton("Remote Screen", skin, "mainMenu");
            btnRemote.padLeft(15);

            btnDebug = new TextButton("Debug", skin, "mainMenu");
            btnDebug.padLeft(15);

            btnTest = new TextButton("Test", skin, "mainMenu");
            btnTest.padLeft(15);

            btnQuit = new TextButton("Quit", skin, "mainMenu");
            btnQuit.padLeft(15);
        }

        private void addListeners() {
            // Overriding touchUp without calling super replaces ClickListener's own handling, so
            // the action runs on every release of a touch that began on the button.
            btnJoin.addListener(new ClickListener() {
                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    MainMenuScreen.this.setScene(new JoinGame(stage, whiteCard, blackCard));
                }
            });

            btnHost.addListener(new ClickListener() {
                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    MainMenuScreen.this.setScene(new HostGame(stage, whiteCard, blackCard));
                }
            });

            btnRemote.addListener(new ClickListener() {
                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    // Resolves to the screen's method, which pushes a GameScreen without a client.
                    changeToRemoteGameScreen();
                }
            });

            btnDebug.addListener(new ClickListener() {
                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    MainMenuScreen.this.setScene(new Debug(stage, whiteCard, blackCard));
                }
            });

            btnTest.addListener(new ClickListener() {
                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    changeToTestMenu();
                }
            });

            btnQuit.addListener(new ClickListener() {
                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    Gdx.app.exit();
                }
            });
        }

        /**
         * Runs again on each LayoutComplete and from flipCards, so the tables and the focus list
         * are cleared first and rebuilt from scratch.
         */
        public void show() {
            super.show();
            stage.clearFocusableActors();
            whiteCard.table.clear();
            blackCard.table.clear();

            if(!setup) {
                // Only the first show fades both tables in, from alpha 0 to 1 over half a second.
                whiteCard.table.addAction(Actions.sequence(Actions.alpha(0), Actions.alpha(1, 0.5F)));
                blackCard.table.addAction(Actions.sequence(Actions.alpha(0), Actions.alpha(1, 0.5F)));
                setup = true;
            }

            whiteCard.table.add(btnJoin).left();
            // Each button shares its row with an empty expanding cell, which keeps the buttons
            // against the left edge.
            whiteCard.table.add().expandX().row();

            whiteCard.table.add(btnHost).left();
            whiteCard.table.add().expandX().row();

            whiteCard.table.add(btnRemote).left();
            whiteCard.table.add().expandX().row();

            whiteCard.table.add(btnDebug).left();
            whiteCard.table.add().expandX().row();

            whiteCard.table.add(btnTest).left();
            whiteCard.table.add().expandX().row();

            whiteCard.table.add(btnQuit).left();
            whiteCard.table.add().expandX().row();

            // Lays the table out at once, before it is shown.
            whiteCard.table.validate();
            whiteCard.table.setVisible(true);
            blackCard.table.setVisible(true);

            // Registers the focus targets for controller or keyboard navigation, starts on Join,
            // and makes Quit the escape actor.
            stage.addFocusableActor(btnJoin);
            stage.addFocusableActor(btnHost);
            stage.addFocusableActor(btnRemote);
            stage.addFocusableActor(btnDebug);
            stage.addFocusableActor(btnQuit);
            stage.setFocusedActor(btnJoin);
            stage.setEscapeActor(btnQuit);

            // Listeners are attached on each show and removed in hide. A show repeated before the
            // hide attaches none again, so a click runs its action once.
            if (!listening) {
                addListeners();
                listening = true;
            }

            setup = true;
        }

        public void hide() {
            // The focused button is told it lost focus while it is still on the stage.
            stage.setFocusedActor(null);
            super.hide();
            whiteCard.table.clear();
            blackCard.table.clear();
            listening = false;

            // clearListeners also removes each button's own ClickListener, which is why the loop
            // below adds it back.
            btnJoin.clearListeners();
            btnHost.clearListeners();
            btnRemote.clearListeners();
            btnDebug.clearListeners();
            btnTest.clearListeners();
            btnQuit.clearListeners();
            // Each button's own ClickListener goes back, so its pressed and focused looks keep
            // working.
            for (TextButton button : new TextButton[]{btnJoin, btnHost, btnRemote, btnDebug, btnTest, btnQuit}) {
                // getClickListener returns the TextButton's built-in listener, which drives its
                // pressed and hover looks.
                button.addListener(button.getClickListener());
            }
        }

        @Override
        public void onMessage(Message message) {
            if(message instanceof LayoutComplete) {
                if(activeScene) {
                    show();
                }
            }
        }

        /**
         * Replaces the card swap with an immediate rebuild, so entering from the title screen
         * sends no LayoutComplete and the buttons appear without waiting for an animation.
         */
        @Override
        protected void flipCards() {
            show();
        }
    }

    /**
     * Settings page for a game this client hosts. Each settings change is pushed to a Server owned
     * by this scene. The players list is filled from PlayerList messages, and decks are picked on
     * a DeckSelection scene that shares the same server.
     */
    class HostGame extends Scene {
        /**
         * Created with the scene and shut down when the scene is disposed, so leaving the page
         * with Back ends the server.
         */
        private Server gameServer = new Server(id);
        private TextField txtGameName = new TextField("New Game", skin, "defaultBlackText");
        private SelectBox<String> lstMaxPlayers, lstTimeLimit;
        private TextCheckbox dedicatedServer;
        private TextButton btnAddDecks, btnRemoveDeck, btnClearDecks, btnStartGame, backButton;
        private List<String> lstCurrentPlayers;
        private ScrollPane srcCurrentPlayers;
        private List<String> lstSelectedDecks;
        private ScrollPane scrSelectedDecks;
        private Array<String> playerNames;

        HostGame(final ControllerMenuStage controllerMenuStage, CardActor whiteCard, CardActor blackCard) {
            super(controllerMenuStage, whiteCard, blackCard);

            // Game names longer than 30 characters are cut off at input.
            txtGameName.setMaxLength(30);
            txtGameName.addListener(new InputListener() {
                @Override
                public boolean keyUp(InputEvent event, int keycode) {
                    return super.keyUp(event, keycode);
                }
            });

            // After the widget draws, the batch's alpha is set back to 1 with the red, green and
            // blue read from the color object taken before drawing.
            lstMaxPlayers = new SelectBox<String>(skin) {
                @Override
                public void draw(Batch batch, float parentAlpha) {
                    Color color = batch.getColor();
                    super.draw(batch, parentAlpha);
                    batch.setColor(color.r, color.g, color.b, 1.0F);
                }
            };
            // The drop-down shows at most five rows at once and scrolls the rest.
            lstMaxPlayers.setMaxListCount(5);
            // The selection drawable's side padding is changed on the style object this select box
            // uses.
            lstMaxPlayers.getStyle().listStyle.selection.setRightWidth(10);
            lstMaxPlayers.getStyle().listStyle.selection.setLeftWidth(20);
            // "Lots" is turned into -1 by updateServer; the other items are parsed as numbers.
            lstMaxPlayers.setItems("Lots", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16");
            lstMaxPlayers.setSelected("Lots");
            // Every selection change reconfigures the server at once.
            lstMaxPlayers.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    updateServer();
                }
            });


            lstTimeLimit = new SelectBox<String>(skin) {
                @Override
                public void draw(Batch batch, float parentAlpha) {
                    Color color = batch.getColor();
                    super.draw(batch, parentAlpha);
                    batch.setColor(color.r, color.g, color.b, 1.0F);
                }
            };
            lstTimeLimit.setMaxListCount(5);
            lstTimeLimit.getStyle().listStyle.selection.setRightWidth(10);
            lstTimeLimit.getStyle().listStyle.selection.setLeftWidth(20);
            lstTimeLimit.setItems("00:05", "00:10", "00:15", "00:20", "00:25", "00:30", "00:40", "00:50", "01:00", "02:00", "03:00", "Infinite");
            // The default one minute becomes 60 seconds in updateServer.
            lstTimeLimit.setSelected("01:00");
            lstTimeLimit.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    updateServer();
                }
            });

            // Whether this box is checked decides at start whether the game runs as a Console
            // state or as a local client.
            dedicatedServer = new TextCheckbox("Host Server and Play", "Host Dedicated Server", skin, "smallBlack");

            btnAddDecks = new TextButton("Add", skin);
            btnAddDecks.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    // The DeckSelection scene gets this server, so a deck added there is listed
                    // when this page shows again.
                    MainMenuScreen.this.setScene(new DeckSelection(stage, whiteCard, blackCard, gameServer));
                }
            });

            btnRemoveDeck = new TextButton("Remove", skin);
            btnRemoveDeck.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    // The list is refilled from the server after each change, so it always mirrors
                    // the server's loaded decks.
                    gameServer.removeDeck(lstSelectedDecks.getSelected());
                    lstSelectedDecks.setItems(gameServer.listLoadedDecks());
                }
            });

            btnClearDecks = new TextButton("Clear", skin);
            btnClearDecks.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    gameServer.clearDecks();
                    lstSelectedDecks.setItems(gameServer.listLoadedDecks());
                }
            });

            btnStartGame = new TextButton("Start Game", skin);
            btnStartGame.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    // Checked: the server runs under a Console state. Unchecked: a new Client
                    // hosts the server and a GameScreen is pushed for it.
                    if(dedicatedServer.isChecked()) {
                        gameStateManager.pushState(new Console(gameServer));
                    } else {
                        Client gameClient = new Client();
                        gameClient.hostServer(gameServer);
                        gameStateManager.pushState(new GameScreen(gameClient));
                    }
                }
            });

            backButton = new TextButton("Back", skin);
            backButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    backPressed();
                }
            });

            btnStartGame.pad(15);

            lstCurrentPlayers = new List<String>(skin);
            srcCurrentPlayers = new ScrollPane(lstCurrentPlayers);
            lstSelectedDecks = new List<String>(skin);
            scrSelectedDecks = new ScrollPane(lstSelectedDecks);

            // The same placeholder text is compared against in onMessage to keep Start disabled.
            playerNames = new Array<String>();
            playerNames.add("[No Players Connected]");
            lstCurrentPlayers.setItems(playerNames);
            // Stays disabled until a PlayerList with at least one real player arrives.
            btnStartGame.setDisabled(true);
        }

        /**
         * Converts the two selections into numbers for configureServer. Max players "Lots" becomes
         * -1 and "7" becomes 7. A time "mm:ss" becomes minutes times 60 plus seconds, so "03:00"
         * gives 180, "00:05" gives 5, and "Infinite" gives -1. The game name is read from the text
         * field at each call.
         */
        private void updateServer() {
            String selectedPlayers = lstMaxPlayers.getSelected();
            if(selectedPlayers.equals("Lots")) selectedPlayers = "-1";
            int maxPlayers = Integer.parseInt(selectedPlayers);

            int time = 0;
            String selectedTime = lstTimeLimit.getSelected();
            if(selectedTime.equals("Infinite")) {
                time = -1;
            } else {
                String[] timeComponents = selectedTime.split(":");
                // The list items are fixed, so both halves always parse as integers.
                time += (Integer.parseInt(timeComponents[0]) * 60) + Integer.parseInt(timeComponents[1]);
            }

            gameServer.configureServer(txtGameName.getText(), maxPlayers, time);
        }

        @Override
        public void show() {
            super.show();
            // Both cards are invalidated and updated with the perspective camera and the screen's
            // camera before their tables are filled.
            whiteCard.invalidate();
            whiteCard.update(cam, camera);
            blackCard.invalidate();
            blackCard.update(cam, camera);

            // Refreshed on every show, so decks added on the DeckSelection page appear on return.
            lstSelectedDecks.setItems(gameServer.listLoadedDecks());

            // Header row of Decks label and three buttons, with the list spanning all four columns
            // beneath.
            Table deckTable = new Table(skin);
            deckTable.add("Decks", "smallBlack").align(Align.left).expandX();
            deckTable.add(btnAddDecks);
            deckTable.add(btnRemoveDeck);
            deckTable.add(btnClearDecks).row();
            deckTable.add(scrSelectedDecks).expand().fill().colspan(4);

            Table buttonTable = new Table();
            // The Back cell takes the Start button's current width, and an expanding cell between
            // them pushes the two to opposite edges.
            buttonTable.add(backButton).width(btnStartGame.getWidth());
            buttonTable.add().expandX().fillX();
            buttonTable.add(btnStartGame);

            whiteCard.table.add(new Label("Game Settings", skin, "mainMenu")).colspan(2).row();

            whiteCard.table.add("Game Name:", "smallBlack").left().expandX().pad(10);
            whiteCard.table.add(txtGameName).minWidth(300).pad(10).row();

            whiteCard.table.add("Max Players:", "smallBlack").left().pad(10);
            whiteCard.table.add(lstMaxPlayers).minWidth(300).pad(10).row();

            whiteCard.table.add("Time Limit:", "smallBlack").left().pad(10);
            whiteCard.table.add(lstTimeLimit).minWidth(300).pad(10).row();

            whiteCard.table.add(dedicatedServer).left().pad(10);
            whiteCard.table.add().minWidth(300).pad(10).row();

            // The deck table takes the spare height of the white card.
            whiteCard.table.add(deckTable).pad(1, 10, 1, 10).expandY().fill();
            whiteCard.table.add().minWidth(300).row();

            whiteCard.table.add(buttonTable).fillX().pad(1, 10, 1, 10);

            blackCard.table.add(new Label("Current Players", skin, "mainMenuWhite")).expandX().row();
            blackCard.table.add(srcCurrentPlayers).expand().fill();

            // Focus moves among Start, the dedicated-server box and Back; Start is focused first
            // and Back handles escape.
            stage.clearFocusableActors();
            stage.addFocusableActor(btnStartGame);
            stage.addFocusableActor(dedicatedServer);
            stage.addFocusableActor(backButton);
            stage.setFocusedActor(btnStartGame);
            stage.setEscapeActor(backButton);

            // Applied once on show so the server starts with the widgets' current values.
            updateServer();
        }

        @Override
        public void hide() {
            super.hide();
            whiteCard.table.clear();
            blackCard.table.clear();
        }

        @Override
        public void dispose() {
            super.dispose();
            // Shutdown runs on its own thread, so the thread that disposes the scene does not wait
            // for it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    gameServer.shutdown();
                }
            }).start();

        }

        /**
         * A PlayerList replaces the players list; Start is disabled while the list holds only the
         * placeholder. For example, a list with two names enables it. A LayoutComplete rebuilds
         * the page if it is on top.
         */
        public void onMessage(Message message) {
            if(message instanceof PlayerList) {
                Array<String> players = ((PlayerList)message).players;
                lstCurrentPlayers.setItems(players);
                btnStartGame.setDisabled((players.size == 1 && players.get(0).equals("[No Players Connected]")));
            } else if(message instanceof LayoutComplete) {
                if(activeScene)
                    show();
            }
        }
    }

    /**
     * Browser for games found by the client's network discovery. Details of the selected game
     * appear on the black card. Joining uses the selected entry or an address typed in a dialog,
     * and both paths push a GameScreen with this scene's client.
     */
    class JoinGame extends Scene {
        private Label lblGameName, lblMaxPlayers;
        /**
         * One client per scene, used both for discovery and for joining.
         */
        private Client gameClient = new Client();
        private Label playerName;
        private TextButton changeName;
        private TextButton directConnect;
        private TextButton backButton;
        /**
         * Keyed by integer; key -1 holds the placeholder entry, which rebuildLists never prunes.
         */
        private HashMap<Integer, AvailableGame> gameNames;
        /**
         * Reused every rebuild: cleared, filled from the client, then from the map.
         */
        private Array<AvailableGame> lstGameNames;
        private List<AvailableGame> lstGamesAvailable;
        private ScrollPane scrGamesAvailable;
        private TextButton btnJoinGame;
        private List<String> lstCurrentPlayers;
        private Array<String> playerNames;
        private ScrollPane srcCurrentPlayers;

        JoinGame(final ControllerMenuStage controllerMenuStage, CardActor whiteCard, CardActor blackCard) {
            super(controllerMenuStage, whiteCard, blackCard);

            stage.clearFocusableActors();

            playerName = new Label("Nobody", skin, "smallBlack");
            playerName.setAlignment(Align.left);

            changeName = new TextButton("Change Name", skin);
            // Opens a modal dialog to edit the name. The stage's focus list, focused actor and
            // escape actor are saved and cleared so that keys go to the dialog, and the dialog's
            // hide puts them back.
            changeName.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    Array<Actor> focuses = new Array<Actor>();
                    for(Actor fa : stage.getFocusableActors()) {
                        focuses.add(fa);
                    }
                    Actor selected = stage.getFocusedActor();
                    Actor escape = stage.getEscapeActor();
                    stage.clearFocusableActors();

                    // Blocks scene changes, including Back, while the dialog is open; the dialog's
                    // hide clears it.
                    changingScenes = true;
                    final TextField editPlayerName = new TextField(playerName.getText().toString(), skin);
                    final Dialog dialog = new Dialog("", skin, "MessageOverlay") {
                        public void result(Object obj) {
                            // True comes from the Set Name button and the Enter key; Cancel,
                            // Escape and the device back key send false and leave the name
                            // unchanged.
                            if ((Boolean) obj) {
                                playerName.setText(editPlayerName.getText());
                            }
                        }

                        @Override
                        public Dialog show(Stage stage) {
                            // Gives the field keyboard focus with all text selected, so typing
                            // replaces the old name, and raises the on-screen keyboard.
                            Dialog d = super.show(stage);
                            stage.setKeyboardFocus(editPlayerName);
                            editPlayerName.selectAll();
                            Gdx.input.setOnscreenKeyboardVisible(true);
                            return d;
                        }

                        @Override
                        public void hide() {
                            super.hide();
                            changingScenes = false;
                            JoinGame.this.stage.clearFocusableActors();
                            for(Actor actor : focuses) {
                                JoinGame.this.stage.addFocusableActor(actor);
                            }
                            JoinGame.this.stage.setFocusedActor(selected);
                            JoinGame.this.stage.setEscapeActor(escape);
                            Gdx.input.setOnscreenKeyboardVisible(false);
                        }
                    };

                    Table buttonTable = dialog.getContentTable();
                    final Label title = new Label("Enter player name", skin, "smallWhite");
                    buttonTable.add(title).colspan(2).row();
                    buttonTable.add(editPlayerName).expandX().fillX().colspan(2);
                    buttonTable.invalidate();
                    dialog.button("Set Name", true);
                    dialog.button("Cancel", false);
                    dialog.setMovable(true);
                    dialog.setResizable(false);
                    dialog.setModal(true);
                    dialog.getTitleLabel().setAlignment(Align.center);
                    dialog.key(Input.Keys.ENTER, true);
                    dialog.key(Input.Keys.ESCAPE, false);
                    dialog.key(Input.Keys.BACK, false);
                    dialog.show(stage);
                    // Centred horizontally and placed at 66% of the free height from the bottom;
                    // with a 1080-high stage and a 200-high dialog, y = round(880 * 0.66) = 581.
                    dialog.setPosition(
                            Math.round((stage.getWidth() - dialog.getWidth()) / 2),
                            Math.round((stage.getHeight() - dialog.getHeight()) * 0.66));
                }
            });

            directConnect = new TextButton("Direct Connect", skin);
            // Same dialog pattern as the name editor, for joining by address.
            directConnect.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    Array<Actor> focuses = new Array<Actor>();
                    for(Actor fa : stage.getFocusableActors()) {
                        focuses.add(fa);
                    }
                    Actor selected = stage.getFocusedActor();
                    Actor escape = stage.getEscapeActor();
                    stage.clearFocusableActors();

                    changingScenes = true;
                    final TextField editIpAddress = new TextField("192.168.20.", skin);
                    final Dialog dialog = new Dialog("", skin, "MessageOverlay") {
                        public void result(Object obj) {
                            if ((Boolean) obj) {
                                try {
                                    // getByName takes a literal address or a host name. A failure
                                    // throws UnknownHostException, which is logged, and the player
                                    // stays on this page.
                                    gameClient.joinGame(new AvailableGame(InetAddress.getByName(editIpAddress.getText())), playerName.getText().toString());
                                    gameStateManager.pushState(new GameScreen(gameClient));
                                    // Discovery stops after the game screen is pushed.
                                    gameClient.stopNetworkDiscovery();
                                } catch (UnknownHostException e) {
                                    Gdx.app.error("", "Invalid IP");
                                }
                            }
                        }

                        @Override
                        public Dialog show(Stage stage) {
                            Dialog d = super.show(stage);
                            stage.setKeyboardFocus(editIpAddress);
                            editIpAddress.selectAll();
                            Gdx.input.setOnscreenKeyboardVisible(true);
                            return d;
                        }

                        @Override
                        public void hide() {
                            super.hide();
                            changingScenes = false;
                            JoinGame.this.stage.clearFocusableActors();
                            for(Actor actor : focuses) {
                                JoinGame.this.stage.addFocusableActor(actor);
                            }
                            JoinGame.this.stage.setFocusedActor(selected);
                            JoinGame.this.stage.setEscapeActor(escape);
                            Gdx.input.setOnscreenKeyboardVisible(false);
                        }
                    };

                    Table buttonTable = dialog.getContentTable();
                    final Label title = new Label("Enter IP to connect to", skin, "smallWhite");
                    buttonTable.add(title).colspan(2).row();
                    buttonTable.add(editIpAddress).expandX().fillX().colspan(2);
                    buttonTable.invalidate();
                    dialog.button("Connect", true);
                    dialog.button("Cancel", false);
                    dialog.setMovable(true);
                    dialog.setResizable(false);
                    dialog.setModal(true);
                    dialog.getTitleLabel().setAlignment(Align.center);
                    dialog.key(Input.Keys.ENTER, true);
                    dialog.key(Input.Keys.ESCAPE, false);
                    dialog.key(Input.Keys.BACK, false);
                    dialog.show(stage);
                    dialog.setPosition(
                            Math.round((stage.getWidth() - dialog.getWidth()) / 2),
                            Math.round((stage.getHeight() - dialog.getHeight()) * 0.66));
                }
            });

            backButton = new TextButton("Back", skin);
            backButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    backPressed();
                }
            });

            gameNames = new HashMap<Integer, AvailableGame>();
            lstGameNames = new Array<AvailableGame>();
            // Placeholder shown whenever no game is listed; rebuildLists puts it back each time
            // the list would be empty.
            gameNames.put(-1, new AvailableGame("[No Games Available]", -1));
            lstGamesAvailable = new List<AvailableGame>(skin);
            lstGamesAvailable.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    // Only entries with a player list count as real games; the placeholder has
                    // none, and it resets the details. For example, connectedPlayers 3 with
                    // maxPlayers -1 shows "(3/Lots)", and with maxPlayers 8 it shows "(3/8)".
                    if(lstGamesAvailable.getSelected() != null && lstGamesAvailable.getSelected().currentPlayers != null) {
                        AvailableGame ag = lstGamesAvailable.getSelected();
                        lstCurrentPlayers.setItems(ag.currentPlayers);
                        lblGameName.setText(ag.gameName);
                        lblMaxPlayers.setText("(" + ag.connectedPlayers + "/" + ((ag.maxPlayers == -1)?"Lots":ag.maxPlayers) + ")");
                    } else {
                        lstCurrentPlayers.setItems(playerNames);
                        lblGameName.setText("");
                        lblMaxPlayers.setText("(0/0)");
                    }
                }
            });
            scrGamesAvailable = new ScrollPane(lstGamesAvailable);

            btnJoinGame = new TextButton("Join Game", skin);
            btnJoinGame.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    // Enabled only when rebuildLists found at least one real game, so the
                    // selection is a discovered game.
                    gameClient.joinGame(lstGamesAvailable.getSelected(), playerName.getText().toString());
                    gameStateManager.pushState(new GameScreen(gameClient));
                    gameClient.stopNetworkDiscovery();
                }
            });

            lstCurrentPlayers = new List<String>(skin);
            playerNames = new Array<String>();
            playerNames.add("[No Players Connected]");
            lstCurrentPlayers.setItems(playerNames);
            srcCurrentPlayers = new ScrollPane(lstCurrentPlayers);

            // Disabled until the first rebuild finds a game.
            btnJoinGame.setDisabled(true);
        }

        /**
         * Runs on show and on every frame after it. Games the client reports now come first,
         * followed by map entries seen within the last 10 seconds; older entries are removed from
         * the map. With nothing left, the placeholder is listed and Join is disabled.
         */
        private void rebuildLists() {
            lstGameNames.clear();
            gameClient.getDiscoveredGames(lstGameNames);

            //drop games not seen for 10 seconds, keep the rest listed
            Iterator<Map.Entry<Integer, AvailableGame>> it = gameNames.entrySet().iterator();
            while(it.hasNext()) {
                Map.Entry<Integer, AvailableGame> pair = it.next();
                int key = pair.getKey();
                if(key != -1) {
                    AvailableGame value = pair.getValue();
                    // An entry last seen 12,000 ms ago is past the 10,000 ms window and is
                    // removed; one seen 4,000 ms ago stays listed.
                    if(System.currentTimeMillis() > value.lastSeen + 10000) {
                        it.remove();
                    } else {
                        lstGameNames.add(value);
                    }
                }
            }

            if(lstGameNames.size == 0) {
                lstGameNames.add(gameNames.get(-1));
                btnJoinGame.setDisabled(true);
            } else {
                btnJoinGame.setDisabled(false);
            }
            lstGamesAvailable.setItems(lstGameNames);
        }

        @Override
        public void show() {
            super.show();
            // Discovery runs only while this page is shown; hide stops it.
            gameClient.startNetworkDiscovery(5000, 1000);

            Table buttons = new Table();
            buttons.add(playerName).expandX().fillX().row();
            buttons.add(changeName).expandX().fillX().row();
            buttons.add(directConnect).expandX().fillX().row();
            buttons.add(backButton).expandX().fillX().row();
            // A final expanding empty row keeps the four controls at the top of their column.
            buttons.add().expandY().fillY().row();

            whiteCard.table.add(new Label("Available Games", skin, "mainMenu")).colspan(3).expandX().row();

            whiteCard.table.add(scrGamesAvailable).expandY().fillY().expandX().fillX().pad(10);
            whiteCard.table.add().width(60);
            whiteCard.table.add(buttons).expandY().fillY();

            // The detail labels are replaced on each show; the games list's change listener writes
            // to whichever pair is current.
            lblGameName = new Label("", skin, "smallWhite");
            lblGameName.setAlignment(Align.right);

            lblMaxPlayers = new Label("(0/0)", skin, "smallWhite");
            lblMaxPlayers.setAlignment(Align.right);

            blackCard.table.add(new Label("Game Details", skin, "mainMenuWhite")).colspan(3).row();
            blackCard.table.add(srcCurrentPlayers).pad(10).colspan(3).expand().fill().row();
            blackCard.table.add(new Label("Game Name", skin, "smallWhite")).fill().pad(10);
            blackCard.table.add(lblGameName).colspan(2).expandX().fillX().pad(10).row();
            blackCard.table.add(new Label("Players", skin, "smallWhite")).fill().pad(10);
            blackCard.table.add(lblMaxPlayers).colspan(2).expandX().fill().pad(10).row();
            blackCard.table.add();
            blackCard.table.add().expandX().fill();
            blackCard.table.add(btnJoinGame);

            // Join is focused first, and the games scroll pane is also a focus target; Back
            // handles escape.
            stage.clearFocusableActors();
            stage.addFocusableActor(changeName);
            stage.addFocusableActor(directConnect);
            stage.addFocusableActor(backButton);
            stage.addFocusableActor(btnJoinGame);
            stage.addFocusableActor(scrGamesAvailable);
            stage.setEscapeActor(backButton);
            stage.setFocusedActor(btnJoinGame);

            // Filled at once so the first frame already lists games or the placeholder.
            rebuildLists();

            // Turns on the per-frame rebuild in update.
            setup = true;
        }

        public void update(float delta) {
            super.update(delta);
            if(setup)
                rebuildLists();
        }

        @Override
        public void hide() {
            super.hide();
            whiteCard.table.clear();
            blackCard.table.clear();
            // Discovery stops with the page, including when a pushed game screen leaves it hidden
            // on the stack.
            gameClient.stopNetworkDiscovery();
        }

        @Override
        public void onMessage(Message message) {
            if(message instanceof LayoutComplete) {
                if(activeScene) {
                    show();
                }
            }
        }
    }

    /**
     * Full-view deck browser opened from HostGame. The white card moves forward to the centre with
     * search controls and a DeckList, and the black card drops out of view. When deck details
     * arrive, the black card slides in with a preview. Add loads the deck into the shared server
     * and pops this scene without a flip; hide then returns both cards to where they were.
     */
    class DeckSelection extends Scene {
        private DeckList deckList;
        private final Server gameServer;
        private Vector3 previousWhitePosition, previousBlackPosition;

        DeckSelection(ControllerMenuStage controllerMenuStage, CardActor whiteCard, CardActor blackCard, Server gameServer) {
            super(controllerMenuStage, whiteCard, blackCard);

            this.gameServer = gameServer;

            // Copies are kept because the card positions change during this scene; hide moves the
            // cards back to them.
            previousWhitePosition = new Vector3(whiteCard.position);
            previousBlackPosition = new Vector3(blackCard.position);

            // The white card moves to (0, 0, 0.75), nearer the camera, and its LayoutComplete
            // makes this scene show its widgets.
            cardActionEngine.runAction(cardActionEngine.getAction(ActionChain.class).setup(
                    cardActionEngine.getAction(MoveOverTimeAction.class).setup(whiteCard, 0, 0, 0.75F, 0, 0.5F, 0),
                    cardActionEngine.getAction(NotifyObserver.class).setup(new LayoutComplete(), id)
            ));

            // The black card drops to y = -4, below the view.
            cardActionEngine.runAction(cardActionEngine.getAction(MoveOverTimeAction.class).setup(blackCard, blackCard.position.x, -4, blackCard.position.z, 0, 0.5F, 0));
        }

        @Override
        public void show() {
            super.show();
            whiteCard.invalidate();
            // Only the white card is refreshed here, since the black card is off screen until a
            // deck is picked.
            whiteCard.update(cam, camera);

            TextField searchBox = new TextField("", skin, "defaultBlackText");
            final SelectBox<CardCast.Category> categorySelectBox = new SelectBox<CardCast.Category>(skin);
            categorySelectBox.setItems(CardCast.Category.values());
            final SelectBox<CardCast.SortBy> sortBySelectBox = new SelectBox<CardCast.SortBy>(skin);
            sortBySelectBox.setItems(CardCast.SortBy.values());
            final CheckBox nsfw = new CheckBox("Allow NSFW?", skin);
            TextButton button = new TextButton("Search", skin);
            button.addListener(new ClickListener() {
                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    // Search results are addressed with the screen's id, which is also the id the
                    // DeckList is created with.
                    CardCast.searchDecks(id, searchBox.getText(), categorySelectBox.getSelected(), sortBySelectBox.getSelected(), nsfw.isChecked());
                    super.touchUp(event, x, y, pointer, button);
                }
            });

            whiteCard.table.pad(30);
            whiteCard.table.add(searchBox).expandX().fillX();
            whiteCard.table.add(categorySelectBox);
            whiteCard.table.add(sortBySelectBox);
            whiteCard.table.add(nsfw);
            whiteCard.table.add(button).row();

            deckList = new DeckList(id, skin);
            whiteCard.table.add(deckList).expand().fill().colspan(6);

            // An initial search with the default controls fills the list as soon as the page
            // opens.
            CardCast.searchDecks(id, searchBox.getText(), categorySelectBox.getSelected(), sortBySelectBox.getSelected(), nsfw.isChecked());
        }

        @Override
        public void onMessage(Message message) {
            if(message instanceof LayoutComplete) {
                if(activeScene) {
                    show();
                }
            } else if(message instanceof CardCastDeckDetailsReceived && activeScene) {
                // Positions are read before the moves start. The white card heads up to y = 2, and
                // the black card is placed at y = -2 and heads to the white card's old spot. With
                // white at (0, 0, 0.75), black starts at (0, -2, 0.75) and ends at (0, 0, 0.75).
                cardActionEngine.runAction(cardActionEngine.getAction(MoveConstant.class).setup(whiteCard, whiteCard.position.x, 2, whiteCard.position.z, 0.1F));
                blackCard.position.set(whiteCard.position.x, -2, whiteCard.position.z);
                cardActionEngine.runAction(cardActionEngine.getAction(MoveConstant.class).setup(blackCard, whiteCard.position.x, whiteCard.position.y, whiteCard.position.z, 0.1F));

                CardCast.Deck deck = ((CardCastDeckDetailsReceived) message).deck;

                // The skin is set again because the text-and-style add calls below need it, and
                // the table is emptied of any earlier deck.
                blackCard.table.setSkin(skin);
                blackCard.table.clear();

                Table table = new Table(skin);
                table.add(deck.code, "smallWhite").align(Align.left);
                table.add("" + deck.rating, "smallWhite").align(Align.right);
                table.row();
                table.add("By " + deck.author, "smallWhite").align(Align.left).colspan(2);

                Label description = new Label(deck.description, skin, "smallWhite");
                description.setWrap(true);

                Table descriptionTable = new Table();
                descriptionTable.add(description).expandX().fillX().row();
                descriptionTable.add().expand().fill().row();

                Table cardImages = new Table();
                OrthographicCamera cardCamera = new OrthographicCamera();
                // The preview uses cards 0, 2, 3 and 4; in a deck with fewer cards it counts on
                // from the first card again.
                int count = ((CardCastDeckDetailsReceived) message).cards.length;
                // The first card's texture also sets the widths and height of the header and
                // preview cells below.
                Texture texture = new Card(((CardCastDeckDetailsReceived) message).cards[0], spriteBatch, cardCamera, false).frontModel.sprite.getTexture();
                cardImages.add(new Image(texture));
                // A deck of three cards gives indices 0, 2, 0 and 1; a deck of one card shows card
                // 0 four times.
                cardImages.add(new Image(new Card(((CardCastDeckDetailsReceived) message).cards[2 % count], spriteBatch, cardCamera, false).frontModel.sprite.getTexture())).row();
                cardImages.add(new Image(new Card(((CardCastDeckDetailsReceived) message).cards[3 % count], spriteBatch, cardCamera, false).frontModel.sprite.getTexture()));
                cardImages.add(new Image(new Card(((CardCastDeckDetailsReceived) message).cards[4 % count], spriteBatch, cardCamera, false).frontModel.sprite.getTexture())).row();


                blackCard.table.add(new ScrollLabel(new Label(deck.name, skin, "mainMenuWhite"))).pad(10).align(Align.left).expandX();
                blackCard.table.add(table).pad(5).width(texture.getWidth()).row();
                blackCard.table.add(new ScrollPane(descriptionTable)).fillX().expandX().pad(5).height(texture.getHeight()).align(Align.left);
                blackCard.table.add(new QuadSlider(cardImages)).width(texture.getWidth()).height(texture.getHeight()).row();

                Table allCards = new Table(skin);

                Table questionCards = new Table();
                int questionCardCount = 0;

                Table answerCards = new Table();
                int answerCardCount = 0;

                // Question and answer cards go into separate grids of three per row, each image
                // fitted into a 317-unit height; seven question cards give rows of 3, 3 and 1.
                for(CardInfo card : ((CardCastDeckDetailsReceived) message).cards) {
                    if(card.type == CardInfo.TYPE.QUESTION) {
                        Image image = new Image(new Card(card, spriteBatch, cardCamera, false).frontModel.sprite.getTexture());
                        image.setScaling(Scaling.fit);
                        questionCards.add(image).height(317);
                        questionCardCount++;
                        if(questionCardCount % 3 == 0)
                            questionCards.row();
                    } else if(card.type == CardInfo.TYPE.ANSWER) {
                        Image image = new Image(new Card(card, spriteBatch, cardCamera, false).frontModel.sprite.getTexture());
                        image.setScaling(Scaling.fit);
                        answerCards.add(image).height(317);
                        answerCardCount++;
                        if(answerCardCount % 3 == 0)
                            answerCards.row();
                    }
                }

                ScrollPane scQuestionCards = new ScrollPane(questionCards);
                // Horizontal scrolling is off and vertical scrolling is on.
                scQuestionCards.setScrollingDisabled(true, false);
                if(questionCardCount == 0) {
                    // When a kind of card is missing, a label takes its place, with half the black
                    // table's width.
                    allCards.add("No Question Cards", "mainMenuWhite").expandX().fillX().prefWidth(blackCard.table.getWidth() / 2);
                } else {
                    allCards.add(scQuestionCards).spaceRight(5).expandX().fillX();
                }

                ScrollPane scAnswerCards = new ScrollPane(answerCards);
                scAnswerCards.setScrollingDisabled(true, false);
                if(answerCardCount == 0) {
                    allCards.add("No Answer Cards", "mainMenuWhite").expandX().fillX().prefWidth(blackCard.table.getWidth() / 2);
                } else {
                    allCards.add(scAnswerCards).spaceLeft(5).expandX().fillX();
                }

                blackCard.table.add(allCards).padLeft(10).padRight(10).padBottom(3).colspan(2).expand().fill().row();

                Table buttons = new Table();

                TextButton btnBack = new TextButton("Back to Decks", skin);
                btnBack.addListener(new ClickListener() {
                    @Override
                    public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                        // Reverses the details move: the white card returns to the black card's
                        // current height, and the black card drops back to y = -2.
                        cardActionEngine.runAction(cardActionEngine.getAction(MoveConstant.class).setup(whiteCard, whiteCard.position.x, blackCard.position.y, whiteCard.position.z, 0.1F));
                        cardActionEngine.runAction(cardActionEngine.getAction(MoveConstant.class).setup(blackCard, whiteCard.position.x, -2, whiteCard.position.z, 0.1F));
                        super.touchUp(event, x, y, pointer, button);
                    }
                });

                TextButton btnAdd = new TextButton("Add Deck to Game", skin);
                btnAdd.addListener(new ClickListener() {
                    @Override
                    public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                        // The deck is loaded under its name. Popping without a flip leaves the
                        // return move to this scene's hide, whose LayoutComplete makes the
                        // HostGame page below rebuild with the new deck listed.
                        gameServer.loadDeck(((CardCastDeckDetailsReceived) message).deck.name, ((CardCastDeckDetailsReceived) message).cards);
                        backPressed(false);
                        super.touchUp(event, x, y, pointer, button);
                    }
                });

                Label deckCounts = new Label(questionCardCount + " Question cards, " + answerCardCount + " Answer Cards", skin, "smallWhite");

                buttons.add(btnBack).left();
                buttons.add(deckCounts).expandX();
                buttons.add(btnAdd).right().row();

                blackCard.table.add(buttons).colspan(2).expandX().fillX().padLeft(10).padRight(10);
            }
        }

        @Override
        protected void flipCards() {
        }

        /**
         * Moves both cards back to the positions saved at construction. The white card's chain
         * sends LayoutComplete, which rebuilds the scene below once it is active.
         */
        @Override
        public void hide() {
            super.hide();
            whiteCard.table.clear();
            blackCard.table.clear();

            cardActionEngine.runAction(cardActionEngine.getAction(ActionChain.class).setup(
                    cardActionEngine.getAction(MoveOverTimeAction.class).setup(whiteCard, previousWhitePosition.x, previousWhitePosition.y, previousWhitePosition.z, 0, 0.5F, 0),
                    cardActionEngine.getAction(NotifyObserver.class).setup(new LayoutComplete(), id)
            ));

            cardActionEngine.runAction(cardActionEngine.getAction(MoveOverTimeAction.class).setup(blackCard, previousBlackPosition.x, previousBlackPosition.y, previousBlackPosition.z, 0, 0.5F, 0));
        }
    }

    /**
     * Debug page listing buttons that push test game states, most of them MultiScreen groups, on
     * the game state manager; Back pops the page.
     */
    class Debug extends Scene {
        private TextButton btnHost, btnJoin, btnRemote, btnDebug, btnDebugAuto, btnDebugAutoMultiplayer, btnDebugAutoSoloMulti, btnDebugAuto8Multi, btnDebugAuto16Multi, btnDebugHost, btnDebugManual8x, btnBack;

        Debug(ControllerMenuStage controllerMenuStage, CardActor whiteCard, CardActor blackCard) {
            super(controllerMenuStage, whiteCard, blackCard);

            // The black card is moved to (0.9, -0.5, -0.01), with a LayoutComplete that makes this
            // page show its buttons; flipCards is empty here, so this is the page's only
            // animation.
            cardActionEngine.runAction(cardActionEngine.getAction(ActionChain.class).setup(
                    cardActionEngine.getAction(MoveOverTimeAction.class).setup(blackCard, 0.9F, -0.5F, -0.01F, 0, 0.5F, 0),
                    cardActionEngine.getAction(NotifyObserver.class).setup(new LayoutComplete(), id)
            ));

            btnHost = new TextButton("Host Game", skin, "mainMenuSmallBlack");
            btnHost.addListener(new ClickListener() {
                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    changeToHostGameScreen();
                    // Calling super keeps ClickListener's pressed and over state in step after the
                    // action runs.
                    super.touchUp(event, x, y, pointer, button);
                }
            });
            btnHost.pad(15);

            btnJoin = new TextButton("Join Game", skin, "mainMenuSmallBlack");
            btnJoin.addListener(new ClickListener() {
                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    changeToJoinGameScreen();
                    super.touchUp(event, x, y, pointer, button);
                }
            });
            btnJoin.pad(15);

            btnHost.align(Align.left);

            btnRemote = new TextButton("Remote Screen", skin, "mainMenuSmallBlack");
            btnRemote.addListener(new ClickListener() {
                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    changeToRemoteGameScreen();
                    super.touchUp(event, x, y, pointer, button);
                }
            });
            btnRemote.pad(15);
            btnRemote.align(Align.left);

            btnDebug = new TextButton("Debug", skin, "mainMenuSmallBlack");
            btnDebug.addListener(new ClickListener() {
                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    changeToDebug();
                    super.touchUp(event, x, y, pointer, button);
                }
            });
            btnDebug.pad(15);
            btnDebug.align(Align.left);

            btnDebugAuto = new TextButton("Debug (Autoplay)", skin, "mainMenuSmallBlack");
            btnDebugAuto.addListener(new ClickListener() {
                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    changeToDebugAuto();
                    super.touchUp(event, x, y, pointer, button);
                }
            });
            btnDebugAuto.pad(15);
            btnDebugAuto.align(Align.left);

            btnDebugAutoMultiplayer = new TextButton("Auto 4x Multiplayer", skin, "mainMenuSmallBlack");
            btnDebugAutoMultiplayer.addListener(new ClickListener() {
                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    changeToDebugAutoMultiplayer();
                    super.touchUp(event, x, y, pointer, button);
                }
            });
            btnDebugAutoMultiplayer.pad(15);
            btnDebugAutoMultiplayer.align(Align.left);

            btnDebugAutoSoloMulti = new TextButton("Auto Solo Multiplayer", skin, "mainMenuSmallBlack");
            btnDebugAutoSoloMulti.addListener(new ClickListener() {
                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    changeToDebugAutoSoloMultiplayer();
                    super.touchUp(event, x, y, pointer, button);
                }
            });
            btnDebugAutoSoloMulti.pad(15);
            btnDebugAutoSoloMulti.align(Align.left);

            btnDebugAuto8Multi = new TextButton("Auto 8x Multiplayer", skin, "mainMenuSmallBlack");
            btnDebugAuto8Multi.addListener(new ClickListener() {
                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    changeToDebugAuto8Multiplayer();
                    super.touchUp(event, x, y, pointer, button);
                }
            });
            btnDebugAuto8Multi.pad(15);
            btnDebugAuto8Multi.align(Align.left);

            btnDebugAuto16Multi = new TextButton("Auto 16x Multiplayer", skin, "mainMenuSmallBlack");
            btnDebugAuto16Multi.addListener(new ClickListener() {
                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    changeToDebugAuto16Multiplayer();
                    super.touchUp(event, x, y, pointer, button);
                }
            });
            btnDebugAuto16Multi.pad(15);
            btnDebugAuto16Multi.align(Align.left);

            btnDebugHost = new TextButton("Auto Test Server", skin, "mainMenuSmallBlack");
            btnDebugHost.addListener(new ClickListener() {
                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    changeToDebugHostGameScreen();
                    super.touchUp(event, x, y, pointer, button);
                }
            });
            btnDebugHost.pad(15);
            btnDebugHost.align(Align.left);

            btnDebugManual8x = new TextButton("Manual 8x", skin, "mainMenuSmallBlack");
            btnDebugManual8x.addListener(new ClickListener() {
                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    changeToDebugManual8xScreen();
                    super.touchUp(event, x, y, pointer, button);
                }
            });
            btnDebugManual8x.pad(15);
            btnDebugManual8x.align(Align.left);

            btnBack = new TextButton("Back", skin, "mainMenuSmallBlack");
            // Back reacts to the button's change event, fired by a full click, not to raw touch
            // releases.
            btnBack.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    backPressed();
                }
            });
        }

        /**
         * Clears both tables first, since show may run more than once. Then two buttons per row
         * are followed by an expanding empty cell that keeps them at the left.
         */
        public void show() {
            super.show();
            whiteCard.table.clear();
            blackCard.table.clear();

            whiteCard.table.add(new Label("Debug Menu", skin, "mainMenu")).colspan(2).row();

            whiteCard.table.add(btnHost).left();
            whiteCard.table.add(btnJoin).left();
            whiteCard.table.add().expandX().fillX().left().row();

            whiteCard.table.add(btnRemote).left();
            whiteCard.table.add(btnDebug).left();
            whiteCard.table.add().expandX().fillX().left().row();

            whiteCard.table.add(btnDebugAuto).left();
            whiteCard.table.add(btnDebugAutoMultiplayer).left();
            whiteCard.table.add().expandX().fillX().left().row();

            whiteCard.table.add(btnDebugAutoSoloMulti).left();
            whiteCard.table.add(btnDebugAuto8Multi).left();
            whiteCard.table.add().expandX().fillX().left().row();

            whiteCard.table.add(btnDebugAuto16Multi).left();
            whiteCard.table.add(btnDebugHost).left();
            whiteCard.table.add().expandX().fillX().left().row();

            whiteCard.table.add(btnDebugManual8x).left();
            whiteCard.table.add(btnBack).left();
            whiteCard.table.add().expandX().fillX().left().row();

            // No focus targets are registered for this page; only the escape actor is set, to
            // Back.
            stage.clearFocusableActors();

            stage.setEscapeActor(btnBack);
        }

        @Override
        public void onMessage(Message message) {
            if(message instanceof LayoutComplete) {
                if(activeScene) {
                    show();
                }
            }
        }

        @Override
        protected void flipCards() {
        }

        /**
         * Both host entries push a TestRoomCreate state.
         */
        private void changeToHostGameScreen() {
            gameStateManager.pushState(new TestRoomCreate());
        }

        private void changeToDebugHostGameScreen() {
            gameStateManager.pushState(new TestRoomCreate());
        }

        private void changeToJoinGameScreen() {
            gameStateManager.pushState(new TestRoomJoin(true));
        }

        private void changeToRemoteGameScreen() {
            gameStateManager.pushState(new RemoteScreen());
        }

        /**
         * Each MultiScreen gets the listed states as constructor arguments, from four room screens
         * here up to sixteen joining test rooms in the largest case.
         */
        private void changeToDebug() {
            gameStateManager.pushState(new MultiScreen(new RoomJoin(), new RoomCreate(), new RoomJoin(), new RemoteScreen()));
        }

        private void changeToDebugAuto() {
            gameStateManager.pushState(new MultiScreen(new GameScreen(), new TestRoomJoin(true), new TestRoomJoin(true), new TestRoomCreate()));
        }

        private void changeToDebugAutoMultiplayer() {
            gameStateManager.pushState(new MultiScreen(new TestRoomJoin(true), new TestRoomJoin(true), new TestRoomJoin(true), new TestRoomJoin(true)));
        }

        private void changeToDebugAuto8Multiplayer() {
            gameStateManager.pushState(new MultiScreen(new TestRoomJoin(true), new TestRoomJoin(true), new TestRoomJoin(true), new TestRoomJoin(true), new TestRoomJoin(true), new TestRoomJoin(true)));
        }

        private void changeToDebugManual8xScreen() {
            // TestRoomJoin(false) is used only by the manual entry; the auto entries pass true.
            gameStateManager.pushState(new MultiScreen(new TestRoomJoin(false), new TestRoomJoin(false), new TestRoomJoin(false), new TestRoomCreate()));
        }

        private void changeToDebugAuto16Multiplayer() {
            gameStateManager.pushState(new MultiScreen(
                    new TestRoomJoin(true),
                    new TestRoomJoin(true),
                    new TestRoomJoin(true),
                    new TestRoomJoin(true),
                    new TestRoomJoin(true),
                    new TestRoomJoin(true),
                    new TestRoomJoin(true),
                    new TestRoomJoin(true),
                    new TestRoomJoin(true),
                    new TestRoomJoin(true),
                    new TestRoomJoin(true),
                    new TestRoomJoin(true),
                    new TestRoomJoin(true),
                    new TestRoomJoin(true),
                    new TestRoomJoin(true),
                    new TestRoomJoin(true)
            ));
        }

        private void changeToDebugAutoSoloMultiplayer() {
            // Pushes a single joining test room on its own, not wrapped in a MultiScreen.
            gameStateManager.pushState(new TestRoomJoin(true));
        }
    }
}
