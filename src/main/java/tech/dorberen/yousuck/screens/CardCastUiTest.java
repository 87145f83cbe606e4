/*
 * Test screen for searching decks through CardCast: a row of search text, category, sort order and
 * NSFW filter controls sits above a deck list. Releasing Search asks CardCast for the first page
 * of matching decks. The screen registers itself with ObserverManager, updates that manager every
 * frame in render, and fills the deck list when a CardCastDecksReceived message reaches onMessage;
 * other messages are ignored.
 */
package tech.dorberen.yousuck.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import tech.dorberen.yousuck.actors.DeckList;
import tech.dorberen.yousuck.messenger.CardCastDecksReceived;
import tech.dorberen.yousuck.messenger.Message;
import tech.dorberen.yousuck.messenger.Observer;
import tech.dorberen.yousuck.server.CardCast;
import tech.dorberen.yousuck.utilities.ObserverManager;

/**
 * A test of the card cast api with UI
 */
public class CardCastUiTest extends GameState implements Observer {
	/**
	 * Set in show before the screen registers as an observer, so onMessage always finds it.
	 */
	DeckList deckList;
	Skin skin;

	@Override
	public void show() {
		super.show();

		Gdx.gl.glClearColor(1, 1, 1, 1);
		skin = gameStateManager.game.assetManager.get("Skins/CustomNeon.json", Skin.class);

		Table table = new Table();
		table.setFillParent(true);

		// Add widgets to table
		final TextField searchBox = new TextField("", skin);
		final SelectBox<CardCast.Category> categorySelectBox = new SelectBox<CardCast.Category>(skin);
		categorySelectBox.setItems(CardCast.Category.values());
		final SelectBox<CardCast.SortBy> sortBySelectBox = new SelectBox<CardCast.SortBy>(skin);
		sortBySelectBox.setItems(CardCast.SortBy.values());
		final CheckBox nsfw = new CheckBox("Allow NSFW?", skin);
		TextButton button = new TextButton("Search", skin);
		// The search fires on release; calling super keeps the ClickListener's pressed state
		// correct.
		button.addListener(new ClickListener() {
			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				CardCast.searchDecks(1, searchBox.getText(), categorySelectBox.getSelected(), sortBySelectBox.getSelected(), nsfw.isChecked());
				super.touchUp(event, x, y, pointer, button);
			}
		});

		deckList = new DeckList(1, skin);
		// An empty expanding first cell pushes the controls to the right.
		table.add().expandX();
		table.add(searchBox);
		table.add(categorySelectBox);
		table.add(sortBySelectBox);
		table.add(nsfw);
		table.add(button).row();
		// colspan 6 spans the six cells of the row above.
		table.add(deckList).expand().fill().colspan(6);

		stage.addActor(table);
		Gdx.input.setInputProcessor(stage);

		ObserverManager.getInstance().addObserver(this, 1);
	}

	@Override
	public void render(float deltaTime) {
		// Updated before the stage acts and draws, so list changes made in response reach this
		// frame's draw.
		ObserverManager.getInstance().update(deltaTime);

		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
		stage.act();
		stage.draw();
	}

	@Override
	public void onMessage(Message message) {
		if (message instanceof CardCastDecksReceived) {
			deckList.setItems(((CardCastDecksReceived) message).decks);
		}
	}
}
