/*
 * Keeps a scene2d table centred over a 3D card and sized to the card's on-screen footprint. The
 * card type picks its front sprite from a shared atlas; update, called each frame with the 3D and
 * UI cameras, moves the table and re-measures it only after a move or invalidate.
 */
package tech.dorberen.yousuck.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

import tech.dorberen.yousuck.YouSuckGame;
import tech.dorberen.yousuck.client.Card;
import tech.dorberen.yousuck.server.CardInfo;

/**
 * Card with a UI table that follows it on screen
 */
public class CardActor extends Card {
	/**
	 * Cleared by moves and invalidate; update re-measures the table while false.
	 */
	private boolean initialised = false;
	/**
	 * Keeps table rotation fixed and swaps sprite width and height when sizing.
	 */
	private boolean tableRotationLocked = false;

	public Table table = new Table();

	public CardActor(CardInfo cardInfo) {
		super();

		table.pad(20);
		table.setTransform(true);
		// Parked far off-screen until the first update call moves it over the card.
		table.setPosition(-9999, -9999);

		initialised = false;

		type = cardInfo.type;
		configureModels();
	}

	public void lockTableRotation() {
		tableRotationLocked = true;
	}

	public void invalidate() {
		table.validate();
		initialised = false;
	}

	@Override
	public Card setPosition(float x, float y) {
		super.setPosition(x, y);

		return this;
	}

	@Override
	public Card setPosition(float x, float y, float z) {
		super.setPosition(x, y, z);
		// A move, including in depth, changes the projected size, so the next update re-measures
		// the table.
		initialised = false;

		return this;
	}

	@Override
	protected void configureModels() {
		TextureAtlas atlas = ((YouSuckGame) Gdx.app.getApplicationListener()).assetManager.get("Images/JumboCards.atlas", TextureAtlas.class);

		Sprite front = atlas.createSprite(type == CardInfo.TYPE.ANSWER ? "AnswerCardHD" : "QuestionCardHD");
		front.getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		front.setSize(2f, 2.72f);
		front.setPosition(-front.getWidth() * 0.5f, -front.getHeight() * 0.5f);

		frontModel = new CardModel();
		frontModel.sprite = front;
		// The sprite's texture belongs to the atlas, so dispose drops the reference without
		// disposing the texture.
		frontModel.backedBySharedTexture = true;

		super.configureModels();
	}

	public void update(PerspectiveCamera pcam, Camera ocam) {
		Vector3 v3 = new Vector3(position.x, position.y, position.z);

		v3 = pcam.project(v3);
		// project gives a bottom-left origin while unproject reads a top-left one, so y is flipped
		// between them.
		v3.y = Gdx.graphics.getHeight() - v3.y;
		v3 = ocam.unproject(v3);

		table.setPosition(v3.x - table.getWidth() / 2f, v3.y - table.getHeight() / 2f);

		if (!tableRotationLocked) {
			table.setRotation(getRotation());
		}

		// Size the table to the card's projected screen size
		if (!initialised) {
			v3 = new Vector3(0f, 0f, 0f);

			v3 = pcam.project(v3);

			v3 = ocam.unproject(v3);

			Vector3 v32 = new Vector3(tableRotationLocked ? frontModel.sprite.getHeight() : frontModel.sprite.getWidth(), tableRotationLocked ? frontModel.sprite.getWidth() : frontModel.sprite.getHeight(), position.z);

			v32 = pcam.project(v32);

			v32.y = Gdx.graphics.getHeight() - v32.y;

			v32 = ocam.unproject(v32);

			table.setSize(v32.x - v3.x, v32.y - v3.y);

			initialised = true;
		}
	}

	@Override
	public void dispose() {
		// A second call only logs an error, since frontModel is already null.
		if (disposed) {
			Gdx.app.error("CLEANUP", "Attempt to double dispose of card: " + this);
		} else {
			if (frontModel.mesh != null) {
				frontModel.mesh.dispose();
				frontModel.mesh = null;
			}
			frontModel.sprite = null;
			frontModel.material = null;
			frontModel = null;

			disposed = true;
		}
	}
}
