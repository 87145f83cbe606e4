/*
 * Shows a fixed, scrolling log of game events that fades out when idle. It registers for messages
 * addressed to the given player id and turns a few message types into text lines. Each new line
 * makes the window visible, scrolls it to the bottom on the next draw and brings back full
 * opacity. After three seconds with no new line, draw starts a three-second fade to transparent.
 */
package tech.dorberen.yousuck.utilities;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Window;

import tech.dorberen.yousuck.messenger.AbandonHand;
import tech.dorberen.yousuck.messenger.AnswerCardsReceived;
import tech.dorberen.yousuck.messenger.CurrentPlayers;
import tech.dorberen.yousuck.messenger.DealerSelected;
import tech.dorberen.yousuck.messenger.DealerSelectedCard;
import tech.dorberen.yousuck.messenger.DestroyCard;
import tech.dorberen.yousuck.messenger.DisplayedAnswerChanged;
import tech.dorberen.yousuck.messenger.GameStarted;
import tech.dorberen.yousuck.messenger.KeyPressed;
import tech.dorberen.yousuck.messenger.Message;
import tech.dorberen.yousuck.messenger.NetworkStatus;
import tech.dorberen.yousuck.messenger.NewPlayerJoined;
import tech.dorberen.yousuck.messenger.Observer;
import tech.dorberen.yousuck.messenger.PlayerPhaseEnded;
import tech.dorberen.yousuck.messenger.QuestionCardReceived;
import tech.dorberen.yousuck.messenger.RoundStarting;
import tech.dorberen.yousuck.messenger.ScoreUpdate;
import tech.dorberen.yousuck.messenger.SelectedCardChanged;
import tech.dorberen.yousuck.messenger.SelectedWhiteCard;
import tech.dorberen.yousuck.messenger.SelectedWinningCard;
import tech.dorberen.yousuck.messenger.TimeOut;
import tech.dorberen.yousuck.messenger.debug.CardDragged;
import tech.dorberen.yousuck.messenger.debug.DebugQuestionPlayed;
import tech.dorberen.yousuck.messenger.debug.PlayACard;

public class MessageOverlay extends Window implements Observer {
    private final Label messagesHistory;
    private ScrollPane messagesHistoryPane;
    /**
     * Set by addLine and cleared in draw, so the scroll to the bottom happens once per new line,
     * at draw time.
     */
    private boolean needToScroll;

    /**
     * Clock time in milliseconds of the latest line; draw compares it with the current time to
     * decide when to fade.
     */
    private long lastMessage;

    public MessageOverlay(String title, Skin skin, int myID) {
        super(title, skin, "MessageOverlay");
        setMovable(false);
        setResizable(false);

        messagesHistory = new Label("", skin, "smallWhite");
        messagesHistory.setWrap(true);
        messagesHistoryPane = new ScrollPane(messagesHistory, skin);
        add(messagesHistoryPane).expand().fill().row();

        // Registered under myID rather than globally, so only messages addressed to that id reach
        // onMessage.
        ObserverManager.getInstance().addObserver(this, myID);

        lastMessage = System.currentTimeMillis();

        // Hidden until the first line arrives.
        setVisible(false);
    }

    private void resetTimer() {
        lastMessage = System.currentTimeMillis();
        // Clearing a running fade first stops it from fighting the quarter-second return to full
        // opacity.
        clearActions();
        addAction(Actions.alpha(1f, 0.25f));
    }

    public void addLine(String line) {
        setVisible(true);
        // Lines accumulate in one label text and are never trimmed.
        messagesHistory.setText(messagesHistory.getText() + line + "\n");
        needToScroll = true;
        resetTimer();
    }

    @Override
    public void draw (Batch batch, float parentAlpha) {
        if (needToScroll) {
            messagesHistoryPane.setScrollPercentY(1f);
            needToScroll = false;
        }

        // For a line shown at 0 ms, a draw at 3001 ms finds no actions and starts the 3-second
        // fade, so the window is invisible about 6 seconds after the line. The empty-action check
        // stops a new fade from being queued every frame while one is running.
        if (System.currentTimeMillis() - lastMessage > 3000 && getActions().size == 0)
            addAction(Actions.alpha(0f, 3f));

        Color color = getColor();
        super.draw(batch, parentAlpha);
        // Resets the batch to the window's colour at full alpha, so the fade does not carry over
        // to whatever is drawn next with this batch.
        batch.setColor(color.r, color.g, color.b, 1f);
    }

    @Override
    public void onMessage(Message message) {
        // Only these four types add a line, and DealerSelected adds one only when the player is
        // the dealer. Every other type, listed or not, is ignored.
        if      (message instanceof NewPlayerJoined) {
            addLine(((NewPlayerJoined) message).playerName + " joined the game!");
        } else if (message instanceof TimeOut) {
            addLine("Too slow!");
        } else if (message instanceof DealerSelected) {
            if (((DealerSelected) message).playerIsDealer)
                addLine("You are the dealer");
        } else if (message instanceof AbandonHand) {
            addLine("The dealer done goofed.");
        } else if (message instanceof CurrentPlayers) {
        } else if (message instanceof SelectedCardChanged) {
        } else if (message instanceof ScoreUpdate) {
        } else if (message instanceof QuestionCardReceived) {
        } else if (message instanceof DestroyCard) {
        } else if (message instanceof PlayerPhaseEnded) {
        } else if (message instanceof DealerSelectedCard) {
        } else if (message instanceof AnswerCardsReceived) {
        } else if (message instanceof DebugQuestionPlayed) {
        } else if (message instanceof SelectedWhiteCard) {
        } else if (message instanceof NetworkStatus) {
        } else if (message instanceof SelectedWinningCard) {
        } else if (message instanceof PlayACard) {
        } else if (message instanceof CardDragged) {
        } else if (message instanceof KeyPressed) {
        } else if (message instanceof DisplayedAnswerChanged) {
        } else if (message instanceof GameStarted) {
        } else if (message instanceof RoundStarting) {
        } else {
        }
    }
}
