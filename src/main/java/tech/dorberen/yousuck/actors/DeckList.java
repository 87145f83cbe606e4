/*
 * Shows a header row over a scrolling list of deck rows, and refills the list whenever a
 * CardCastDecksReceived message arrives on the observer id given to the constructor. Each row
 * shows a shortened name, the category, a shortened author, a read-only NSFW checkbox and the
 * rating. Clicking a row calls CardCast.getDeck with the same id and that row's deck code. The
 * header widths (200, 270, 175, 175) match the row column widths, so the header labels line up
 * over their columns.
 */
package tech.dorberen.yousuck.actors;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;

import tech.dorberen.yousuck.messenger.CardCastDecksReceived;
import tech.dorberen.yousuck.messenger.Message;
import tech.dorberen.yousuck.messenger.Observer;
import tech.dorberen.yousuck.server.CardCast;
import tech.dorberen.yousuck.utilities.ObserverManager;

public class DeckList extends Table implements Observer {
    Window deckInfo;
    private int id;
    private Skin skin;
    private Table content;
    private ScrollPane scrollPane;


    public DeckList(int id, Skin skin) {
        this.id = id;
        this.skin = skin;

        Label code = new Label("Code", skin, "smallBlack");
        Label name = new Label("Name", skin, "smallBlack");
        Label category = new Label("Category", skin, "smallBlack");
        Label author = new Label("Author", skin, "smallBlack");
        Label createdAt = new Label("Created At", skin, "smallBlack");
        Label nsfw = new Label("NSFW", skin, "smallBlack");
        Label rating = new Label("Rating", skin, "smallBlack");

        content = new Table(skin);
        scrollPane = new ScrollPane(content, skin);

        add(name).align(Align.left).expandX();
        add(category).align(Align.left).width(200);
        add(author).align(Align.left).width(270);
        add(nsfw).align(Align.left).width(175);
        add(rating).align(Align.left).width(175).row();
        // The scroll pane sits on its own row under the headers and takes all remaining space.
        add(scrollPane).fill().expand().colspan(6);

        // The list is registered in the constructor, so it receives deck messages for this id from
        // the moment it is built.
        ObserverManager.getInstance().addObserver(this, id);
    }


    public void setItems(Array<CardCast.Deck> decks) {
        // Old rows are cleared first, so each delivery replaces the list rather than adding to it.
        content.clear();
        for (final CardCast.Deck deck : decks) {
            Table line = new Table(skin);
            // touchUp fires when the pointer is released over the row; each listener captures its
            // own final deck, so every row requests its own code.
            line.addListener(new ClickListener() {
                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    CardCast.getDeck(DeckList.this.id, deck.code);
                }
            });
            // Names longer than 35 characters keep their first 35 plus "...", so a 40-character
            // name shows as 38 characters.
            line.add(deck.name.length() > 35
                    ? deck.name.substring(0, 35) + "..."
                    : deck.name,
                    "smallBlack").align(Align.left).expandX();
            line.add(deck.category.getText(), "smallBlack").align(Align.center).width(200);
            // Authors are cut the same way at 15 characters.
            line.add(deck.author.length() > 15
                    ? deck.author.substring(0, 15) + "..."
                    : deck.author,
                    "smallBlack").align(Align.left).width(270);
            CheckBox nsfw_box = new CheckBox("", skin);
            nsfw_box.setChecked(deck.nsfw);
            // Disabled so the box shows the flag but cannot be toggled.
            nsfw_box.setDisabled(true);
            line.add(nsfw_box).align(Align.left).width(175);
            line.add("" + deck.rating, "smallBlack").align(Align.center).width(175).row();
            content.add(line).expandX().fillX().row();
        }
        // The trailing empty cell takes up the leftover height, so a short list stays packed at
        // the top.
        content.add().expand().fill();
    }


    @Override
    public void onMessage(Message message) {
        if (message instanceof CardCastDecksReceived) {
            setItems(((CardCastDecksReceived) message).decks);
        }
    }
}
