/*
 * A client screen that finds a hosted game through network discovery, joins it, and draws the
 * round's question and answer cards in 3D. Messages reach onMessage because the constructor
 * registers this screen under the client's id. A question card lays out placeholder ghost cards,
 * each player's answers are stored by owner UUID, display changes and winner picks swap a stored
 * set into the blanks, and a new round or abandoned hand clears the table. All card movement is
 * queued on cardActionEngine, which render advances each frame before drawing the stage and then
 * the card batch. The ghost set created in show() must exist before any layout runs.
 */
package tech.dorberen.yousuck.screens;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.Array;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;

import tech.dorberen.yousuck.YouSuckGame;
import tech.dorberen.yousuck.actions.ActionChain;
import tech.dorberen.yousuck.actions.CardActionEngine;
import tech.dorberen.yousuck.actions.MoveOverTimeAction;
import tech.dorberen.yousuck.actions.NotifyObserver;
import tech.dorberen.yousuck.actors.Scoreboard;
import tech.dorberen.yousuck.client.AnswerSet;
import tech.dorberen.yousuck.client.AvailableGame;
import tech.dorberen.yousuck.client.Card;
import tech.dorberen.yousuck.client.Client;
import tech.dorberen.yousuck.messenger.AbandonHand;
import tech.dorberen.yousuck.messenger.DestroyCard;
import tech.dorberen.yousuck.messenger.DisplayedAnswerChanged;
import tech.dorberen.yousuck.messenger.Message;
import tech.dorberen.yousuck.messenger.Observer;
import tech.dorberen.yousuck.messenger.PlayerPhaseEnded;
import tech.dorberen.yousuck.messenger.PlayersAnswerCardsReceived;
import tech.dorberen.yousuck.messenger.QuestionCardReceived;
import tech.dorberen.yousuck.messenger.RoundStarting;
import tech.dorberen.yousuck.messenger.WinnerSelected;
import tech.dorberen.yousuck.server.CardInfo;
import tech.dorberen.yousuck.utilities.CardBatch;
import tech.dorberen.yousuck.utilities.ObserverManager;

public class RemoteScreen extends GameState implements Observer {
	/**
	 * Set once render has joined a game, which stops the per-frame polling of discovered games.
	 */
	private boolean connected = false;
	/**
	 * Key of the placeholder answer set; clearHand keeps this entry while dropping all others.
	 */
	private UUID ghostUUID = UUID.fromString("00000000-0000-0000-0000-000000000000");
	private Client gameClient = new Client();
	private PerspectiveCamera cam;
	/** Cards draw their text with this camera; the stage's own camera must keep its view. */
	private OrthographicCamera cardCamera = new OrthographicCamera();
	private ModelBatch modelBatch;
	private CardBatch batch;
	/**
	 * Holds the ghost set plus one set per player whose answers have arrived; a later set from the
	 * same owner replaces the earlier one.
	 */
	private HashMap<UUID, AnswerSet> answerSets;
	/**
	 * Key of the set now shown in the blanks; layoutAnswerSet compares against it so re-selecting
	 * the same set does nothing.
	 */
	private UUID currentlySelected;
	private Card questionCard;

	private CardActionEngine cardActionEngine;

	/**
	 * Discovery starts at once; the observer is registered under the client's id, and the same id
	 * is used when clearHand queues DestroyCard notifications.
	 */
	public RemoteScreen() {
		// Connect to the server
		gameClient.startNetworkDiscovery(5000, 1000);
		ObserverManager.getInstance().addObserver(this, gameClient.id);
		cam = new PerspectiveCamera();
		modelBatch = new ModelBatch();
		batch = new CardBatch();
		answerSets = new HashMap<UUID, AnswerSet>();
		cardActionEngine = new CardActionEngine();
	}

	@Override
	public void show() {
		// Skipping setup when already visible avoids adding a second scoreboard and a second ghost
		// set.
		if (visible)
			return;
		super.show();

		// Setup the player scoreboard
		Skin skin = gameStateManager.game.assetManager.get("Skins/CustomNeon.json", Skin.class);
		stage.addActor(new Scoreboard(skin, cardActionEngine, gameClient.id).backingCard.table);

		// Create some ghost cards to use
		AnswerSet ghostAnswers = new AnswerSet();
		// Layout reads one ghost card per blank by index, so these four cards are what fill the
		// blanks before any answers are shown.
		ghostAnswers.addAnswer(new Card(new CardInfo("Answer 1", CardInfo.TYPE.GHOST), spriteBatch, cardCamera));
		ghostAnswers.addAnswer(new Card(new CardInfo("Answer 2", CardInfo.TYPE.GHOST), spriteBatch, cardCamera));
		ghostAnswers.addAnswer(new Card(new CardInfo("Answer 3", CardInfo.TYPE.GHOST), spriteBatch, cardCamera));
		ghostAnswers.addAnswer(new Card(new CardInfo("Answer 4", CardInfo.TYPE.GHOST), spriteBatch, cardCamera));
		answerSets.put(ghostUUID, ghostAnswers);
		for (Card c : ghostAnswers.answers)
			batch.add(c);
	}

	/**
	 * With cardsPlayed false, the question card and ghost cards slide in from below; otherwise the
	 * displayed set is swapped for `selected` only when it differs from the current one.
	 */
	private void layoutAnswerSet(boolean cardsPlayed, UUID selected) {
		if (questionCard == null)
			return;

		if (!cardsPlayed) {
			currentlySelected = ghostUUID;
			// Centres a row of blanks+1 cards: with 2 blanks x = -(3/2) + 0.5 = -1, so the
			// question sits at -1 and the ghosts at 0.01 and 1.01.
			float x = -((questionCard.blanks + 1f) / 2f) + 0.5f;
			float z = 1f;
			questionCard.setPosition(x, -2f, z);

			// Calculate the minimum z position we can set ghost cards to
			// ==========================================================
			if (questionCard.blanks > 2) {
				// Each blank beyond two moves the row's target z back by one, e.g. 4 blanks gives
				// z = 1 - 2 = -1; the question card starts at z = 1 and slides to this z.
				z = 1 - (questionCard.blanks - 2);
			}
			cardActionEngine.runAction(cardActionEngine.getAction(MoveOverTimeAction.class).setup(questionCard, x, 0f, z, questionCard.getAngle(), 0.5f, 0f));
			// The extra 0.01 leaves a small gap after the question card; later cards step by
			// exactly 1.
			x += 1.01;
			for (int i=0; i < questionCard.blanks; i++) {
				Card answerCard = answerSets.get(ghostUUID).answers.get(i);
				batch.add(answerCard);
				answerCard.setPosition(x,2f,z);
				cardActionEngine.runAction(cardActionEngine.getAction(MoveOverTimeAction.class).setup(answerCard, x, 0f, z, questionCard.getAngle(), 0.5f, 0f));
				x++;
			}
		} 

		else if (!selected.equals(currentlySelected)) {
			// Move the currently displayed cards out of view and move the selected card into view
			AnswerSet previousAnswerSet = answerSets.get(currentlySelected);
			// The old set slides up to y = 3 while the new set starts at y = -2 and rises to 0 in
			// the old cards' x and z slots, so both sets need at least `blanks` cards.
			AnswerSet currentAnswerSet = answerSets.get(selected);
			// Updated before the animations so a repeated message for the same set is ignored.
			currentlySelected = selected;

			for (int i=0; i < questionCard.blanks; i++) {
				Card previousCard = previousAnswerSet.answers.get(i);
				Card currentCard = currentAnswerSet.answers.get(i);
				cardActionEngine.runAction(cardActionEngine.getAction(ActionChain.class).setup(
							cardActionEngine.getAction(MoveOverTimeAction.class).setup(
								previousCard,
								previousCard.position.x,
								3f,
								previousCard.position.z,
								previousAnswerSet.getAngle(),
								0.5f,
								0f
								)
						));
				batch.add(currentCard);
				currentCard.position.set(previousCard.position.x, -2f, previousCard.position.z);
				cardActionEngine.runAction(cardActionEngine.getAction(MoveOverTimeAction.class).setup(
							currentCard,
							previousCard.position.x,
							0f,
							previousCard.position.z,
							previousAnswerSet.getAngle(),
							0.5f,
							0f
							));
			}
		}
	}

	/**
	 * The question card flies up and every player card flies down; each move is chained to a
	 * DestroyCard notification, so removal from the batch and disposal happen in onMessage only
	 * after the animation finishes.
	 */
	private void clearHand(int id) {
		if (questionCard != null)
			cardActionEngine.runAction(cardActionEngine.getAction(ActionChain.class).setup(
						cardActionEngine.getAction(MoveOverTimeAction.class).setup(
							questionCard,
							questionCard.position.x,
							3f,
							questionCard.position.z,
							questionCard.getAngle(),
							0.5f,
							0f
							),
						cardActionEngine.getAction(NotifyObserver.class).setup(
							new DestroyCard(questionCard, batch),
							id
							)
						));
		for (Map.Entry<UUID, AnswerSet> entry : answerSets.entrySet()) {
			if (!entry.getKey().equals(ghostUUID)) {
				AnswerSet answerSet = entry.getValue();
				for (Card c : answerSet.answers) {
					cardActionEngine.runAction(cardActionEngine.getAction(ActionChain.class).setup(
								cardActionEngine.getAction(MoveOverTimeAction.class).setup(
									c,
									c.position.x,
									-2f,
									c.position.z,
									c.getAngle(),
									0.5f,
									0f
									),
								cardActionEngine.getAction(NotifyObserver.class).setup(
									new DestroyCard(c, batch),
									id
									)
								));
				}
				answerSet.dispose();
			}
		}
		// The map is rebuilt with only the ghost set so the next question can lay it out again.
		AnswerSet ghostAnswers = answerSets.get(ghostUUID);
		answerSets.clear();
		answerSets.put(ghostUUID, ghostAnswers);
		for (Card c : answerSets.get(ghostUUID).answers)
			c.setPosition(10f,10f);
		// With no question card, layoutAnswerSet and WinnerSelected return early until the next
		// question arrives.
		questionCard = null;
	}

	@Override
	public void render(float delta) {
		super.render(delta);
		// Actions are stepped before drawing so the cards are drawn at this frame's positions.
		cardActionEngine.update(delta);
		// Polls each frame until a game is found, then stops discovery and joins exactly once.
		if (!connected) {
			AvailableGame game = gameClient.getRandomGame();
			if (game != null) {
				gameClient.stopNetworkDiscovery();
				gameClient.joinGame(game);
				connected = true;
			}
		}

		// Draw Graphics
		stage.getViewport().apply();
		stage.act(delta);
		stage.draw();

		// The 3D cards are drawn after the stage UI.
		modelBatch.begin(cam);
		modelBatch.render(batch);
		modelBatch.end();
	}

	@Override
	public void resize(int width, int height, int posX, int posY) {
		super.resize(width, height, posX, posY);
		// Places the camera so a half-extent of 1.5 world units fills half the vertical field of
		// view; with libGDX's default 67° fov, tan(33.5°) ≈ 0.662 gives distance ≈ 2.27. In
		// portrait, e.g. 1080x1920, the target grows to 1.5 × 1.78 ≈ 2.67, so the camera backs off
		// to ≈ 4.03.
		float targetDimension = 1.5f;

		// Determine direction for resize calculations
		if (height > width)
			targetDimension *= (float)height / (float)width;

		float hfov = (cam.fieldOfView * MathUtils.degreesToRadians) * 0.5f;
		float distance = targetDimension / (float)Math.tan(hfov);
		cam.viewportWidth = width;
		cam.viewportHeight = height;
		cam.position.set(0f, 0f, distance);
		cam.lookAt(0f, 0f, 0f);
		cam.update();
	}

	@Override
	public void dispose() {
		// Each resource is nulled after disposal so a second dispose call skips it.
		super.dispose();
		if (gameClient != null) {
			gameClient.dispose();
			gameClient = null;
		}
		if (stage != null) {
			stage.dispose();
			stage = null;
		}
		if (modelBatch != null) {
			modelBatch.dispose();
			modelBatch = null;
		}
	}

	@Override
	public void onMessage(Message message) {
		if (message instanceof QuestionCardReceived) {
			Card card = new Card(((QuestionCardReceived)message).card, spriteBatch, cardCamera);
			batch.add(card);
			questionCard = card;
			layoutAnswerSet(false, null);
		}
		else if (message instanceof WinnerSelected) {
			if (questionCard == null)
				return;
			WinnerSelected ws = (WinnerSelected)message;
			Array<Card> cards = answerSets.get(ws.uuid).answers;
			if (questionCard != null) {
				String tts = questionCard.getText();
				if (tts.indexOf('_') != -1) {
					for (int i=0; i < cards.size; i++) {
						if (tts.indexOf('_') != -1)
							try {
								// quoteReplacement keeps '$' and '\' in answer text literal
								// instead of being read as group references.
								tts = tts.replaceFirst("_+", Matcher.quoteReplacement(cards.get(i).text));
							} catch(Exception e) {
								System.nanoTime();
							}
					}
				} else
					tts += " " + cards.get(0).text;
				YouSuckGame.ttsParser.say(tts);

				// After speaking, the winner's set is swapped into view.
				layoutAnswerSet(true, ws.uuid);
			}
		}
		else if (message instanceof PlayersAnswerCardsReceived) {
			PlayersAnswerCardsReceived msg = (PlayersAnswerCardsReceived)message;
			// Sets are keyed by the parsed ownerId, so a non-UUID string would throw here.
			AnswerSet answerSet = new AnswerSet(new CardInfo(CardInfo.TYPE.PLAYER), spriteBatch, cardCamera);
			for (CardInfo a : msg.cards)
				answerSet.addAnswer(new Card(a , spriteBatch, cardCamera));
			answerSet.setUUID(msg.ownerId);
			answerSets.put(UUID.fromString(msg.ownerId), answerSet);
		}
		else if (message instanceof AbandonHand) {
			clearHand(gameClient.id);
		}
		else if (message instanceof RoundStarting) {
			clearHand(gameClient.id);
		}
		else if (message instanceof DestroyCard) {
			// Arrives at the end of an animation chain queued by clearHand, and removes the card
			// from the batch it was queued with.
			DestroyCard msg = (DestroyCard)message;
			msg.batch.remove(msg.card);
			msg.card.dispose();
		}
		else if (message instanceof PlayerPhaseEnded) {
		}
		else if (message instanceof DisplayedAnswerChanged) {
			// Uses the swap path, so the question card must already be laid out.
			layoutAnswerSet(true, ((DisplayedAnswerChanged)message).selected);
		}
	}
}
