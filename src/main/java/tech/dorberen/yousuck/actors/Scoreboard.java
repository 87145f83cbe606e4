/*
 * Keeps a leaderboard on an answer card (backingCard) that slides between offset -4 and 0. On
 * ScoreUpdate it stores the scores. If every score is zero, it lays out the rows at once;
 * otherwise it queues a 3 s wait, a 0.5 s slide to 0 and a 1 s wait, then sends ScoreboardLayedout
 * on its own id, and that message runs rebuildTable. RoundStarting slides the card back to -4.
 * Rows are kept by player name and reused across rebuilds. Shown rows glide to their rank slot;
 * rows not shown glide below the group.
 */
package tech.dorberen.yousuck.actors;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import tech.dorberen.yousuck.YouSuckGame;
import tech.dorberen.yousuck.actions.ActionChain;
import tech.dorberen.yousuck.actions.CardActionEngine;
import tech.dorberen.yousuck.actions.DelayAction;
import tech.dorberen.yousuck.actions.MoveOverTimeAction;
import tech.dorberen.yousuck.actions.NotifyObserver;
import tech.dorberen.yousuck.messenger.Message;
import tech.dorberen.yousuck.messenger.Observer;
import tech.dorberen.yousuck.messenger.RoundStarting;
import tech.dorberen.yousuck.messenger.ScoreUpdate;
import tech.dorberen.yousuck.messenger.ScoreboardLayedout;
import tech.dorberen.yousuck.screens.CardActor;
import tech.dorberen.yousuck.server.CardInfo;
import tech.dorberen.yousuck.server.Player;
import tech.dorberen.yousuck.utilities.ObserverManager;

public class Scoreboard implements Observer {
    public CardActor backingCard = new CardActor(new CardInfo(CardInfo.TYPE.ANSWER));
    /**
     * With more than eleven players, the top ten are shown, then the spacer row, then the last
     * player.
     */
    private static final int MAX_PLAYERS_TO_DISPLAY = 10;
    private Player[] playerScores;
    /**
     * Keyed by player name, so players with the same name share one row; the spacer row is stored
     * under "...".
     */
    private HashMap<String, ScoreRow> playerLabels = new HashMap<String, ScoreRow>();
    private Skin skin;
    private CardActionEngine cardActionEngine;
    private int id;
    private Texture firstCrown;
    private Texture secondCrown;
    private Texture thirdCrown;
    private Texture lastCrown;
    private Group group;
    private Player spacerPlayer;

    public Scoreboard(Skin skin, CardActionEngine cardActionEngine, int id) {
        this.skin = skin;
        this.cardActionEngine = cardActionEngine;
        this.id = id;
        // The crown textures are read from the game's asset manager, so they must already be
        // loaded there.
        AssetManager assetManager = ((YouSuckGame) Gdx.app.getApplicationListener()).assetManager;
        firstCrown = assetManager.get("Images/CrownGold.png");
        secondCrown = assetManager.get("Images/CrownRed.png");
        thirdCrown = assetManager.get("Images/CrownGreen.png");
        lastCrown = assetManager.get("Images/CrownBlack.png");

        ObserverManager.getInstance().addObserver(this, id);

        group = new Group();
        // The card starts at the -4 offset; the slides in onMessage move it between here and 0.
        backingCard.setPosition(-4f, 0, 0);
        backingCard.table.add(group).expand().fill();
        // The spacer is a player named "...", given a short row without a score, and inserted only
        // when players are cut.
        spacerPlayer = new Player("...");
        ScoreRow spacer = createScoreLabel(spacerPlayer);
        spacer.spacer();
    }

    public void invalidate() {
        backingCard.invalidate();
    }

    /**
     * New rows start hidden (see ScoreRow) until rebuildTable places them and makes them visible.
     */
    private ScoreRow createScoreLabel(Player player) {
        ScoreRow scoreRow = new ScoreRow(player, skin);
        playerLabels.put(player.name, scoreRow);
        group.addActor(scoreRow);
        return scoreRow;
    }

    private void rebuildTable() {

        // Sorting works on a copy, so the array from the message keeps its order.
        Array<Player> players = new Array<Player>(playerScores);
        // Every existing row name; names that are shown get removed below, and the rest slide off.
        Array<String> playerNames = new Array<String>(playerLabels.keySet().toArray(new String[playerLabels.size()]));


        players.sort(new Comparator<Player>() {
            @Override
            public int compare(Player o1, Player o2) {
                // Descending score order, so index 0 is the leader.
                return o2.score - o1.score;
            }
        });
        // Keep the top players and the last one, with the spacer row before the last. Eleven
        // players are all shown, with nothing to leave out.
        if (players.size > MAX_PLAYERS_TO_DISPLAY + 1) {
            // libGDX removeRange is inclusive at both ends: with 15 players it removes indices 10
            // to 13, leaving ten plus the last. The spacer then goes in at index 10, ahead of that
            // last player.
            players.removeRange(MAX_PLAYERS_TO_DISPLAY, players.size - 2);
            players.insert(players.size - 1, spacerPlayer);
        }

        for (final Player player : players) {
            playerNames.removeValue(player.name, false);

            if (!playerLabels.containsKey(player.name)) {
                createScoreLabel(player);
            }
            ScoreRow playerLabel = playerLabels.get(player.name);
            playerLabel.setScore(player.score);
            // Gold, red and green go to ranks 0 to 2; black goes only to the final entry; rows in
            // between get no crown. With three or fewer entries the last player keeps its podium
            // crown, so with 3 players the last one gets green.
            switch (players.indexOf(player, true)) {
                case 0:
                    playerLabel.image.setDrawable(new TextureRegionDrawable(new TextureRegion(firstCrown)));
                    break;
                case 1:
                    playerLabel.image.setDrawable(new TextureRegionDrawable(new TextureRegion(secondCrown)));
                    break;
                case 2:
                    playerLabel.image.setDrawable(new TextureRegionDrawable(new TextureRegion(thirdCrown)));
                    break;
                default:
                    playerLabel.image.setDrawable(players.indexOf(player, true) == players.size - 1
                            ? new TextureRegionDrawable(new TextureRegion(lastCrown))
                            : null
                    );
                    break;
            }
            playerLabel.invalidate();
            playerLabel.pack();
            playerLabel.setVisible(true);
            // y = group height - (rank + 1) * row height puts rank 0 at the top and each later
            // rank one row lower, reached over 0.5 s.
            playerLabel.addAction(Actions.moveTo(0, group.getHeight() - (players.indexOf(player, true) + 1) * playerLabel.getHeight(), .5f));
        }
        for (String player : playerNames) {
            ScoreRow playerLabel = playerLabels.get(player);
            // Rows not shown this round move to one group height below the group; they stay
            // visible and are not removed.
            playerLabel.addAction(Actions.moveTo(0, -group.getHeight(), .5f));
        }
    }

    @Override
    public void onMessage(Message message) {
        if (message instanceof ScoreUpdate) {
            playerScores = ((ScoreUpdate) message).scores;

            // An all-zero board (or an empty array) is laid out at once, with no delay or card
            // slide.
            boolean allPlayersAtZero = true;
            for (Player player : playerScores) {
                if (player.score != 0) {
                    allPlayersAtZero = false;
                    break;
                }
            }
            if (allPlayersAtZero) {
                rebuildTable();
                return;
            }

            // The notification comes last in the chain, so the rows only rearrange after the card
            // has slid in and 1 s has passed.
            cardActionEngine.runAction(
                    cardActionEngine.getAction(ActionChain.class).setup(
                            cardActionEngine.getAction(DelayAction.class).setup(3f),
                            cardActionEngine.getAction(MoveOverTimeAction.class).setup(backingCard, 0, 0, 0, 0, .5f, 0),
                            cardActionEngine.getAction(DelayAction.class).setup(1f),
                            cardActionEngine.getAction(NotifyObserver.class).setup(new ScoreboardLayedout(), id)
                    )
            );
        } else if (message instanceof ScoreboardLayedout) {
            rebuildTable();
        } else if (message instanceof RoundStarting) {
            cardActionEngine.runAction(
                    cardActionEngine.getAction(ActionChain.class).setup(
                            cardActionEngine.getAction(MoveOverTimeAction.class).setup(backingCard, -4f, 0, 0, 0, .5f, 0)
                    )
            );
        }
    }

    class ScoreRow extends Table {
        private Label playerName;
        private Label playerScore;
        public Image image;

        ScoreRow(Player player, Skin skin) {
            // Names shorter than 12 characters are kept; any longer name keeps 12 characters plus
            // "...", so a name of exactly 12 characters grows to 15.
            String s = player.name.length() < 12 ? player.name : player.name.substring(0, 12) + "...";
            playerName = new Label(s, skin, "mainMenu");
            playerName.setAlignment(Align.left);
            playerScore = new Label("", skin, "mainMenu");
            // The black crown is only a starting image; rebuildTable sets the crown that matches
            // the rank.
            image = new Image(lastCrown);
            // The crown cell is a square as high as the name label.
            add(image).width(playerName.getHeight()).height(playerName.getHeight());
            add(playerName).width(520);
            add(playerScore).width(100);
            setVisible(false);
        }

        void spacer() {
            // The spacer drops its score column and uses a fixed 20-unit height.
            removeActor(playerScore);
            setHeight(20f);
        }

        void setScore(int score) {
            // "%1$2s" right-aligns the score in two characters: 5 becomes " 5", and 123 stays
            // "123".
            playerScore.setText(String.format(Locale.US, "%1$2s", score));
            invalidate();
        }
    }
}
