/*
 * Runs one game table: it shows a question card, answer slots made from ghost cards, and each
 * player's answers, which are kept in answer sets keyed by owner UUID. setCurrentLayout is the
 * state machine that turns each layout change into chains of CardActionEngine animations.
 * onMessage is driven by ObserverManager messages sent under this table's id, while tap, drag and
 * release come from SwipeInterface gestures. drawQuestionCard must run before any layout takes
 * effect, because setCurrentLayout does nothing while questionCard is null. The answers map,
 * answerSets and currentlySelected are shared by every path and are cleared by the ALL_RESET_TABLE
 * layout.
 */
package tech.dorberen.yousuck.client;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Array;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;

import tech.dorberen.yousuck.YouSuckGame;
import tech.dorberen.yousuck.actions.ActionChain;
import tech.dorberen.yousuck.actions.BatchSwap;
import tech.dorberen.yousuck.actions.CardActionEngine;
import tech.dorberen.yousuck.actions.DelayAction;
import tech.dorberen.yousuck.actions.MoveConstant;
import tech.dorberen.yousuck.actions.MoveInstantAction;
import tech.dorberen.yousuck.actions.MoveOverTimeAction;
import tech.dorberen.yousuck.actions.NotifyObserver;
import tech.dorberen.yousuck.actions.RotateOverTimeAction;
import tech.dorberen.yousuck.draganddrop.DragAndDrop;
import tech.dorberen.yousuck.draganddrop.Source;
import tech.dorberen.yousuck.draganddrop.Target;
import tech.dorberen.yousuck.messenger.DealerSelectedCard;
import tech.dorberen.yousuck.messenger.DealerSelectedNewAnswer;
import tech.dorberen.yousuck.messenger.DestroyCard;
import tech.dorberen.yousuck.messenger.DisplayedAnswerChanged;
import tech.dorberen.yousuck.messenger.LayoutComplete;
import tech.dorberen.yousuck.messenger.Message;
import tech.dorberen.yousuck.messenger.Observer;
import tech.dorberen.yousuck.messenger.PlayerPhaseEnded;
import tech.dorberen.yousuck.messenger.PlayersAnswerCardsReceived;
import tech.dorberen.yousuck.messenger.RoundStarting;
import tech.dorberen.yousuck.messenger.SelectedCardChanged;
import tech.dorberen.yousuck.messenger.SelectedWhiteCard;
import tech.dorberen.yousuck.messenger.SelectedWinningCard;
import tech.dorberen.yousuck.messenger.TimeOut;
import tech.dorberen.yousuck.messenger.WinnerSelected;
import tech.dorberen.yousuck.messenger.debug.GameOver;
import tech.dorberen.yousuck.server.CardInfo;
import tech.dorberen.yousuck.utilities.CardBatch;
import tech.dorberen.yousuck.utilities.ObserverManager;
import tech.dorberen.yousuck.utilities.SwipeInterface;

public class Table implements SwipeInterface, Observer {

  /**
   *  Layouts and states of the table.
   */
  enum Layout {

    /**
     * setCurrentLayout only acts on some of these values. ALL_DISPLAY_WINNER,
     * ALL_DISPLAY_SCOREBOARD and MISC_DISPLAY_QUESTION_CARD hit its default branch, which records
     * the layout and does nothing else.
     */
    PLAYER_SHOW_QUESTION_CARD, PLAYER_PLAY_AN_ANSWER_CARD, PLAYER_WAIT_FOR_ALL_PLAYERS_TO_PLAY, PLAYER_DEALER_SELECTING, DEALER_READ_QUESTION_CARD,
    DEALER_SELECTING_WINNER, DEALER_SELECTED_WINNER, ALL_DISPLAY_WINNER, ALL_DISPLAY_SCOREBOARD, ALL_RESET_TABLE,
    REMOTE_SHOW_QUESTION_CARD, MISC_DISPLAY_QUESTION_CARD
  }

  /**
   * WAITING is the start and reset value, drawQuestionCard moves a local table to
   * DISPLAY_GAME_CARD, and allCardsPlayed sets DISPLAY_ANSWERS.
   */
  enum State {
    WAITING, DISPLAY_GAME_CARD, DISPLAY_ANSWERS
  }

  /**
   * Vertical centre used when the question card and the revealed answers are brought to the middle
   * of the table.
   */
  private static final float CENTER_Y = 0.4f;
  private Layout currentLayout;
  /**
   * UUID of the answer set being shown. A null value is treated as ghostUUID before use.
   */
  private UUID currentlySelected;
  /**
   * Set to true when an animated layout starts and cleared when a LayoutComplete message arrives.
   * While it is true, showHelp does nothing.
   */
  private boolean layoutInProgress;

  protected Card questionCard;

  private Card selectedCard;
  //Answers on the table, keyed by answer slot
  private HashMap<Card, Card> answers = new HashMap<>();
  /**
   * Filled only by the local-table constructor, with the same ghost Card objects as the ghost
   * answer set. Index i is the slot for blank i, and the answers map is keyed by these cards.
   */
  protected Array<Card> answerSlots = new Array<>();
  private Array<Card> targets = new Array<>();
  private OrthographicCamera camera = new OrthographicCamera();
  private SpriteBatch spriteBatch = new SpriteBatch();

  private boolean remoteTable = false;
  /**
   * Toggled by tap to record whether the question card is enlarged in the centre or parked
   * top-left.
   */
  private boolean questionCardBeingDisplayed = false;
  /**
   * Fixed key of the placeholder answer set. ALL_RESET_TABLE never removes this entry; it only
   * rebuilds the map around it.
   */
  private UUID ghostUUID = UUID.fromString("00000000-0000-0000-0000-000000000000");
  private HashMap<UUID, AnswerSet> answerSets = new HashMap<>();

  /**
   * Help pointer card, parked at (-10,-10) whenever it is not animating.
   */
  private Card helpCard = new Card(new CardInfo(CardInfo.TYPE.HELP));
  private CardBatch batch;
  protected int id;
  private State state;
  protected CardActionEngine cardActionEngine;
  private DragAndDrop dragAndDropManager;
  private Player player;
  /**
   * Only created by the local-table constructor. This is the drop target the dealer drags a chosen
   * answer set onto.
   */
  protected Card acceptGhost;

  /**
   * Shared setup for both public constructors. Only three ghost answers are made, so the per-blank
   * loops in this class expect a question card with at most three blanks.
   */
  private Table(int id, CardBatch batch) {
    this.batch = batch;
    this.batch.add(helpCard);
    helpCard.setPosition(-10, -10);
    this.id = id;
    // Registering under id is what routes messages sent with the same id to onMessage.
    ObserverManager.getInstance().addObserver(this, id);

    state = State.WAITING;


    AnswerSet ghostAnswers = new AnswerSet();
    for (int i = 1; i <= 3; i++) {
        Card card = new Card(new CardInfo("Answer " + i, CardInfo.TYPE.GHOST), spriteBatch, camera);
        ghostAnswers.addAnswer(card);
    }

    answerSets.put(ghostUUID, ghostAnswers);
  }

  /**
   * Remote table: it has no drag manager, player, answer slots or accept ghost. The remoteTable
   * flag makes layouts skip the player-only steps.
   */
  public Table(CardActionEngine cardActionEngine, CardBatch batch, int id) {
    this(id, batch);
    remoteTable = true;
    this.cardActionEngine = cardActionEngine;
  }


  /**
   * Local table for a player. It needs a drag manager and a player, because layouts, drops and
   * gestures all use them.
   */
  public Table(CardActionEngine cardActionEngine, CardBatch batch, DragAndDrop dragAndDropManager, Player player, int id) {
    this(id, batch);


    this.cardActionEngine = cardActionEngine;
    this.dragAndDropManager = dragAndDropManager;
    this.player = player;

    acceptGhost = new Card(new CardInfo("Accept", CardInfo.TYPE.GHOST), spriteBatch, camera);

    for (Card card : answerSets.get(ghostUUID).answers) {
        answerSlots.add(card);
    }
  }

  /**
   * Returns early when there is no question card or the layout is unchanged, so repeating a layout
   * does not replay its animations. Cases that return finish here.
   * PLAYER_WAIT_FOR_ALL_PLAYERS_TO_PLAY and PLAYER_DEALER_SELECTING instead break into the tail at
   * the end, which clears played answers and lowers the hand.
   */
  private void setCurrentLayout(Layout layout) {
    if (questionCard == null || layout == currentLayout) {
      return;
    }

    currentLayout = layout;
    switch (currentLayout) {
      case PLAYER_SHOW_QUESTION_CARD:
        // Snaps the question card high (y=4) at z 2.3, then moves it down to the centre.
        cardActionEngine.runAction(cardActionEngine.getAction(ActionChain.class).setup(
          cardActionEngine.getAction(MoveInstantAction.class).setup(questionCard, 0, 4f, 2.3f, 0), cardActionEngine.getAction(MoveOverTimeAction.class).setup(questionCard, 0, CENTER_Y, 2.3f, 0, 0.8f, 5)));
        return;

      case DEALER_SELECTED_WINNER:
        // Gathers the played cards in slot order into a new set, checking slots 0 to
        // answers.size()-1. For example, two entries in answers means slots 0 and 1 are checked.
        AnswerSet answerSet = new AnswerSet();
        for (int i = 0; i < answers.size(); i++) {
          Card card = answerSlots.get(i);
          if (answers.containsKey(card)) {
            answerSet.addAnswer(answers.get(card));
          }
        }
        answers.clear();

        // Stored under currentlySelected, which acceptAnswer sets to the winning set's UUID just
        // before entering this layout.
        answerSets.put(currentlySelected, answerSet);

        layoutDisplayedCards();
        return;
      case PLAYER_WAIT_FOR_ALL_PLAYERS_TO_PLAY:
        setStatus(
          "Answer sent! You can update your answer anytime before the timer expires " +
            "or the final player submits their answer."
        );
        break;



      case PLAYER_PLAY_AN_ANSWER_CARD:

        // The ghosts must be in the batch for the slots to be drawn and hit by the help pointer.
        addAnswerGhostsToBatch();
        layoutInProgress = true;
        // The question card parks at top-left (-2.75, 1.97). x then becomes -1.75, so slot i lands
        // at i + x + 0.2 + 0.05i: -1.55, -0.5, 0.55. Each slot starts at x-1, behind the question
        // card.
        float x = -2.75f;
        float y = 1.97f;

        cardActionEngine.runAction(cardActionEngine.getAction(MoveOverTimeAction.class).setup(questionCard, x, y, -1, 0, 1.0f, 0));
        x++;


          // Each slot chain waits 1s for the question card to move, then posts
          // LayoutComplete(true). The first one to finish clears layoutInProgress.
          for (int i = 0; i < questionCard.getBlanks(); i++ ) {
          cardActionEngine.runAction(
              cardActionEngine.getAction(ActionChain.class).setup(
                  cardActionEngine.getAction(DelayAction.class).setup(1.0f),
                  cardActionEngine.getAction(MoveInstantAction.class).setup(answerSlots.get(i), x - 1, y, -1, 0),
                  cardActionEngine.getAction(MoveOverTimeAction.class).setup(answerSlots.get(i), (float) i + x + 0.2f + (float) i * 0.05f, y, -1, 0, 0.8f, 5),
                  cardActionEngine.getAction(NotifyObserver.class).setup(new LayoutComplete(true), id)
              ));
        }
        // The dealer plays no answers, so the slot drop targets added by drawQuestionCard are
        // removed.
        if (player.isDealer()) {
          ObserverManager.getInstance().message(new DealerSelectedCard(questionCard), id);
          dragAndDropManager.clearTargets();
        }
        state = State.WAITING;
        return;

      case PLAYER_DEALER_SELECTING:
        break;
      case DEALER_SELECTING_WINNER:
        // Needs an AnswerSet selected in the player's icon hand. If that set is empty, it logs and
        // returns with layoutInProgress still true.
        layoutInProgress = true;
        if (player.playerIconHand.getSelectedCard() != null) {
          if (((AnswerSet) player.playerIconHand.getSelectedCard()).answers.size == 0) {
              Gdx.app.error("DEALER-TABLE-ERROR", "Error, tried to layout table with no cards");
            return;
          }
            x = 2f;
            y = 1.97f;
            // Placed three units above its final spot, then slid down to (2, 1.97). The
            // LayoutComplete message that follows clears layoutInProgress.
            acceptGhost.setPosition(x, y+3, -1);
            batch.add(acceptGhost);
            cardActionEngine.runAction(cardActionEngine.getAction(ActionChain.class).setup(
              cardActionEngine.getAction(MoveOverTimeAction.class).setup(acceptGhost, x, y, -1f, 0, 0.8f, 5),
              cardActionEngine.getAction(NotifyObserver.class).setup(new LayoutComplete(), id)
            ));
            dragAndDropManager.clearTargets();
            // Highlights while a card is dragged over it. On drop, it hides the ghost, accepts the
            // dragged answer set and clears the source payload.
            dragAndDropManager.addTarget(new Target(acceptGhost) {
                @Override
                public boolean drag(Source source) {
                    target.setSelected(true);
                    return false;
                }

                @Override
                public void reset(Source source) {
                    target.setSelected(false);
                    super.reset(source);
                }

                @Override
                public void drop(Source source) {
                    target.setSelected(false);
                    batch.remove(acceptGhost);
                    acceptAnswer(source.payload);
                    source.payload = null;
                }
            });
        }
        return;
      case ALL_RESET_TABLE:
        // The question card slides up to y=3 and is then destroyed by message. The field is nulled
        // at once, so later layout calls return until the next drawQuestionCard.
        cardActionEngine.runAction(
                cardActionEngine.getAction(ActionChain.class).setup(
                        cardActionEngine.getAction(MoveOverTimeAction.class).setup(questionCard, questionCard.position.x, 3.0f, questionCard.position.z, questionCard.getAngle(), 0.5f, 0.0f),
                        cardActionEngine.getAction(NotifyObserver.class).setup(new DestroyCard(questionCard, batch), id)
                ));
        questionCard = null;
        // Every non-ghost set's cards slide down to y=-2 and are destroyed, and then the set is
        // disposed.
        for (Map.Entry<UUID, AnswerSet> entry : answerSets.entrySet()) {
          if (! entry.getKey().equals(ghostUUID)) { //leave the blank ghost ones.

            AnswerSet answerSet1 = entry.getValue();

            for (Card card : answerSet1.answers) {
              cardActionEngine.runAction(
                      cardActionEngine.getAction(ActionChain.class).setup(
                              cardActionEngine.getAction(MoveOverTimeAction.class).setup(card, card.position.x, -2.0f, card.position.z, card.getAngle(), 0.5f, 0.0f),
                              cardActionEngine.getAction(NotifyObserver.class).setup(new DestroyCard(card, batch), id)
                      ));
            }
            answerSet1.dispose();
          }
        }

        // The map is rebuilt with only the ghost set, which drops all player entries.
        answerSet = answerSets.get(ghostUUID);
        answerSets.clear();
        answerSets.put(ghostUUID, answerSet);
        // Ghosts are hidden and taken out of the batch but kept for reuse as slots in the next
        // round.
        for (Card card : answerSets.get(ghostUUID).answers) { //remove ghosts
          card.setPosition(10, 10); //move off the table
          batch.remove(card);
        }
        if (acceptGhost != null) {
            batch.remove(acceptGhost);
            acceptGhost.setSelected(false);
        }
        state = State.WAITING;
        // Resetting to the ghost set makes the next layoutDisplayedCards start from the
        // placeholders.
        currentlySelected = ghostUUID;
        return;
      // A remote table goes straight to showing the question with the currently selected answers.
      case REMOTE_SHOW_QUESTION_CARD:
        addAnswerGhostsToBatch();
        layoutDisplayedCards();
        return;
      default:
        return;
    }

    //clear the played answers, move the hand down out of view and show the displayed answers
    clearAnswers();
    // Each chain's later targets read card.position when it is set up, before the first move runs.
    // The card therefore ends at its original x with y four units lower.
    for (Card card : player.getCurrentHand().cards) {
      cardActionEngine.runAction(cardActionEngine.getAction(ActionChain.class).setup(
              cardActionEngine.getAction(MoveOverTimeAction.class).setup(card, 0, 0, 0, 0, 0.8f, 0),
              cardActionEngine.getAction(MoveOverTimeAction.class).setup(card, 0, card.position.y - 4.0f, card.position.z, 0, 0.8f, 0),
              cardActionEngine.getAction(MoveOverTimeAction.class).setup(card, card.position.x, card.position.y - 4.0f, card.position.z, 0, 0.8f, 0)
      ));
    }
    layoutDisplayedCards();

  }

  /**
   * Each played card rises two units and is destroyed. The map is cleared after the loop, while
   * the slot cards themselves stay.
   */
  private void clearAnswers() {
      for (Card card : answerSlots) {
          Card c = answers.get(card);
          if (c != null) {
              cardActionEngine.runAction(cardActionEngine.getAction(ActionChain.class).setup(
                      cardActionEngine.getAction(MoveOverTimeAction.class).setup(c, c.position.x,
                          c.position.y + 2.0f, c.position.z, 0, 0.8f, 0),
                      cardActionEngine.getAction(NotifyObserver.class).setup(new DestroyCard(c, batch), id)
              ));


          }

      }
      answers.clear();
  }

  private void setStatus(String status) {
  }

  /**
   * Centres the question card with the selected set's answers to its right. x starts at
   * -(blanks+1)/2 + 0.5: with 2 blanks the question sits at -1.0 and the answers at 0.01 and 1.01.
   */
  private void layoutDisplayedCards() {
      if (currentlySelected == null)
          currentlySelected = ghostUUID;

      float x, y, z;
      x = -(questionCard.getBlanks()+1f) / 2.0f + 0.5f;
      y = CENTER_Y;
      z = 2.3f;
      // True only on a local non-dealer table. The remoteTable check comes first, so player is
      // never read on a remote table where it is null.
      boolean relayoutExitingCards = !(remoteTable || player.isDealer());
      if (relayoutExitingCards)
          questionCard.setPosition(x, 2, z);

      // z is reduced by one for each blank above two, e.g. 3 blanks gives z 1.3.
      if (questionCard.blanks > 2) {
          z -= questionCard.blanks - 2;
      }
      cardActionEngine.runAction(cardActionEngine.getAction(ActionChain.class).setup(
              cardActionEngine.getAction(MoveInstantAction.class).setup(questionCard, x, 4, z, 0),
              cardActionEngine.getAction(MoveConstant.class).setup(questionCard, x, y, z, 0.1f)
      ));


      x = (float) (x + 1.01);
      AnswerSet answerSet = answerSets.get(currentlySelected);
      // The loop stops at once if the set is empty. Otherwise the set must hold at least
      // getBlanks() cards.
      for (int i = 0; i < questionCard.getBlanks() && answerSet.answers.size != 0; i++ ) {
          Card card = answerSet.answers.get(i);
          if (relayoutExitingCards)
            card.setPosition(x, -2, z);


          cardActionEngine.cancelActions(card); //cancel so that the moveconstant takes over.
          cardActionEngine.runAction(cardActionEngine.getAction(ActionChain.class).setup(
                  cardActionEngine.getAction(MoveInstantAction.class).setup(card, x, 4, z, 0),
                  cardActionEngine.getAction(MoveConstant.class).setup(card, x, y, z, 0.1f)

          ));
          x++;
      }

  }

  /**
   * Swaps the shown answer set on non-dealer tables (player may be null on remote ones). For each
   * blank, the old card rises to y=3 and the new card starts at y=-2 in the same column and rises
   * to 0.4. Both sets must hold getBlanks() cards, and selected must be a key of answerSets.
   */
  private void selectedAnswerChanged(UUID selected) {
      if (player != null && player.isDealer())
          return;

      if (currentlySelected == null)
          currentlySelected = ghostUUID;
    Card card;
    if (questionCard == null || selected.equals(currentlySelected))
        return;

    AnswerSet previousAnswerSet = answerSets.get(currentlySelected);

    AnswerSet currentAnswerSet = answerSets.get(selected);
    // Updated before animating, so a repeated message with the same UUID returns early above.
    currentlySelected = selected;
    for (int i = 0; i < questionCard.getBlanks(); i++) {
      card = previousAnswerSet.answers.get(i);
      Card reveal = currentAnswerSet.answers.get(i);

      cardActionEngine.cancelActions(card);
      cardActionEngine.cancelActions(reveal);

      cardActionEngine.runAction(cardActionEngine.getAction(MoveConstant.class).setup(card, card.position.x, 3, card.position.z, 0.1f));

      reveal.position.set(card.position.x, -2, card.position.z);
      cardActionEngine.runAction(cardActionEngine.getAction(MoveConstant.class).setup(reveal, card.position.x, 0.4f, card.position.z, 0.1f));
    }
  }

  /**
   * Makes the ghost slot cards for the question's blanks visible.
   */
  private void addAnswerGhostsToBatch() {
      Card card;
      for (int i = 0; i < questionCard.getBlanks(); i++) {
          card = answerSets.get(ghostUUID).answers.get(i);
          batch.add(card);
      }
  }



    /**
     * Stores and shows the question card and rebuilds the drop targets, one per blank, on the
     * ghost slots. Then it enters the right layout for a remote or local table.
     */
    public void drawQuestionCard(Card questionCard) {
    this.questionCard = questionCard;
    Card card;
    batch.add(questionCard);
    if (dragAndDropManager != null) {
        dragAndDropManager.clearTargets();
    }

    for (int i = 0; i < questionCard.getBlanks(); i++) {
      card = answerSets.get(ghostUUID).answers.get(i);
      if (dragAndDropManager != null) {
          dragAndDropManager.addTarget(new Target(card) {
              @Override
              public boolean drag(Source source) {
                  target.setSelected(true);
                  return false;
              }

              @Override
              public void reset(Source source) {
                  target.setSelected(false);
                  super.reset(source);
              }

              @Override
              public void drop(Source source) {
                  target.setSelected(false);
                  if (answerSlots.contains(target, true)) {
                      // playCard returns the card that was already in this slot, if any. Making it
                      // the new payload hands that card back to the drag.
                      source.payload = playCard(target, source.payload);
                  }

                  // A drop that fills the last empty blank sends the whole answer at once.
                  if (validateAnswers()) {
                      sendCards();
                  }

              }
          });
      }
    }


      if (remoteTable) {
          setCurrentLayout(Layout.REMOTE_SHOW_QUESTION_CARD);
      } else {
          setCurrentLayout(Layout.PLAYER_SHOW_QUESTION_CARD);
          // Only the first display from WAITING moves the state and the player into display mode.
          if (state == State.WAITING) {
              state = State.DISPLAY_GAME_CARD;
              player.playerState = Player.PlayerState.DISPLAY;
          }
      }
  }

  /**
   * Points the help card at the next place to act: the accept ghost for the dealer, or the first
   * empty slot while answering. Pending help actions are cancelled first, so a new call restarts
   * the animation.
   */
  void showHelp() {

    if (state == State.DISPLAY_GAME_CARD) {
        return;
    }

      cardActionEngine.cancelActions(helpCard);

    if (layoutInProgress) {
        return;
    }

      Card card = null;

      if (player.isDealer()) {
        card = acceptGhost;
      } else if (currentLayout == Layout.PLAYER_PLAY_AN_ANSWER_CARD) {
          card = getNextBlankAnswer();
      }


      // Nothing to point at if there is no target or it is not currently drawn.
      if (card == null || !batch.contains(card)) {
          return;
      }


    // Snaps the help card to (0,0,0.5), glides over 1s onto the target just in front of it (z
    // -0.99), waits 2s, then parks it off-table again.
    cardActionEngine.runAction(cardActionEngine.getAction(ActionChain.class).setup(
      cardActionEngine.getAction(MoveInstantAction.class).setup(helpCard, 0, 0, 0.5f, 0),
      cardActionEngine.getAction(MoveOverTimeAction.class).setup(helpCard, card.position.x, card.position.y, -0.99f, card.getAngle(), 1f, 0),
      cardActionEngine.getAction(DelayAction.class).setup(2f),
      cardActionEngine.getAction(MoveInstantAction.class).setup(helpCard, -10, -10, 0, 0)
    ));

  }



  /**
   * selectedAnswer must be an AnswerSet, because its uuid identifies the winner. The card moves
   * onto the accept ghost, rises two units and is destroyed, and then the winner layout runs.
   */
  public void acceptAnswer(Card selectedAnswer) {

      currentlySelected = ((AnswerSet) selectedAnswer).uuid;
      ObserverManager.getInstance().message(new SelectedWinningCard(currentlySelected), id);

      cardActionEngine.runAction(cardActionEngine.getAction(ActionChain.class).setup(
          cardActionEngine.getAction(MoveOverTimeAction.class).setup(
                  selectedAnswer,
                  acceptGhost.position.x,
                  acceptGhost.position.y,
                  acceptGhost.position.z,
                  0,
                  0.5f,
                  0),
          cardActionEngine.getAction(MoveOverTimeAction.class).setup(
                  selectedAnswer,
                  acceptGhost.position.x,
                  acceptGhost.position.y + 2.0f,
                  -1,
                  0,
                  0.8f,
                  0),
          cardActionEngine.getAction(NotifyObserver.class).setup(new DestroyCard(selectedAnswer, batch), id)
      ));
      setCurrentLayout(Layout.DEALER_SELECTED_WINNER);

  }

    /**
     * Returns true only when every blank's slot holds a played card. It also marks the player
     * PLAYED_CARD at that point, and returns false when there is no question card.
     */
    private boolean validateAnswers() {
      boolean valid = false;
      if (questionCard != null) {

          for (int i = 0; i < questionCard.getBlanks(); i++) {
              if (answers.get(answerSlots.get(i)) == null) {
                  return valid; //one of the blanks is still empty
              }
          }
          player.playerState = Player.PlayerState.PLAYED_CARD;
          valid = true;
      }
      return valid;
    }

    /**
     * The array is built before the layout change, because the PLAYER_WAIT_FOR_ALL_PLAYERS_TO_PLAY
     * tail clears the answers map.
     */
    private void sendCards() {
      Card[] answersList = new Card[questionCard.blanks];

      for (int i = 0; i < answersList.length; i++) {
        answersList[i] = answers.get(answerSlots.get(i));
      }

      ObserverManager.getInstance().message(new SelectedWhiteCard(answersList), id);
      setCurrentLayout(Layout.PLAYER_WAIT_FOR_ALL_PLAYERS_TO_PLAY);

  }



  @Override
  public void tap(Ray ray) {
    float intersects;
    if (questionCard != null) {
      intersects = GameManager.intersects(questionCard.worldTransform, ray, questionCard.frontModel);
      if (intersects >= 0) {
          if (questionCardBeingDisplayed) {
              questionCardBeingDisplayed = false;
              float x, y;
              x = -2.75f;
              y = 1.97f;
              cardActionEngine.runAction(cardActionEngine.getAction(MoveOverTimeAction.class).setup(questionCard, x, y, -1, 0, 1.0f, 0));

          } else {
              if (currentLayout == Layout.PLAYER_PLAY_AN_ANSWER_CARD) {
                  //move card to middle.
                  cardActionEngine.runAction(
                          cardActionEngine.getAction(ActionChain.class).setup(
                                  cardActionEngine.getAction(MoveOverTimeAction.class).setup(questionCard, 0, CENTER_Y, 2.3f, 0, 0.8f, 5)
                          ));
                  questionCardBeingDisplayed = true;
              }

          }
      }


    }

  }


  /**
   * Returns -1 when the ray misses the box around the card's centre. Only the transform's
   * translation is used. On a hit it returns the squared distance from that centre to the closest
   * point on the ray, where len projects the origin-to-centre vector onto the ray direction.
   */
  public float intersects(Matrix4 transform, Ray ray, Card.CardModel card) {
    Vector3 position = new Vector3();
    float dst2;

    transform.getTranslation(position).add(card.center);

    if (Intersector.intersectRayBoundsFast(ray, position, card.dimensions)) {
      float len = ray.direction.dot(position.x - ray.origin.x, position.y - ray.origin.y, position.z - ray.origin.z);
      dst2 = position.dst2(ray.origin.x + ray.direction.x * len, ray.origin.y + ray.direction.y * len, ray.origin.z + ray.direction.z * len);
    } else {
      dst2 = -1;
    }
    return dst2;
  }

  @Override
  public void drag(float x, float y, boolean draggingX, boolean draggingY) {
      // Refreshes which drop target is under the dragged card, which drives the highlighting done
      // in each Target's drag.
      dragAndDropManager.updateTargets();
    if (selectedCard == null) {
    }
  }

  @Override
  public void drag(float x, float y, float touchX, float touchY, boolean draggingX, boolean draggingY) {
    if (selectedCard != null) {
    }
  }

  @Override
  public void release() {
    // The drag manager is released first, so a drop completes before layout changes. The first
    // release after the question card is shown moves a local player into answering.
    dragAndDropManager.release();
    if (currentLayout == Layout.PLAYER_SHOW_QUESTION_CARD) {
        setCurrentLayout(Layout.PLAYER_PLAY_AN_ANSWER_CARD);
        player.playerState = Player.PlayerState.SELECTING_CARD;
    }
  }


    /**
     * Returns the first slot, in blank order, that has no played card. It returns null for the
     * dealer or when every blank is filled.
     */
    private Card getNextBlankAnswer() {
      Card card = null;

      if (! player.isDealer()) {
          for (int i = 0; i < questionCard.getBlanks(); i++) {
              if (answers.get(answerSlots.get(i)) == null) {
                  return answerSlots.get(i);
              }
          }
      }

      return card;
    }

  /**
   * Linear scan returning the first key mapped to value, or null. playCard keeps each card in at
   * most one slot, so the result is unique.
   */
  private static <T, E> T getKeyByValue(Map<T, E> map, E value) {
    for (Map.Entry<T, E> entry: map.entrySet()) {
      if (Objects.equals(value, entry.getValue())) {
        return entry.getKey();
      }
    }
    return null;
  }

    /**
     * Puts toPlay into target's slot, first detaching it from any slot it already held. It returns
     * the slot's earlier card, deselected, so the caller can hand it back.
     */
    private Card playCard(Card target, Card toPlay) {
        int index = answerSlots.indexOf(target, true);

        // A filled slot's ghost is hidden; the played card is drawn in its place.
        batch.remove(answerSlots.get(index));


        Card previousAnswerSlot = getKeyByValue(answers, toPlay);

        //if we already had that in a card, remove it
        if (previousAnswerSlot != null)
            answers.remove(previousAnswerSlot);



        // Read after the detach above, so moving a card onto the slot it already holds returns
        // null.
        Card previousAnswer = answers.get(answerSlots.get(index));
        if (previousAnswer != null)
            previousAnswer.setSelected(false);

        answers.put(target, toPlay);


        cardActionEngine.runAction(
            cardActionEngine.getAction(ActionChain.class).setup(
                cardActionEngine.getAction(MoveOverTimeAction.class).setup(toPlay, target.position.x, target.position.y, -0.99f, 0, 0.5f, 0)
            ));
        return previousAnswer;
    }

    /**
     * Plays a card without dragging. For the dealer the card must be an AnswerSet and is accepted
     * as winner. A player's card fills the next empty blank, and the method returns false when
     * none is left.
     */
    public boolean playCard(Card card) {
      if (player.isDealer()) {
          batch.remove(acceptGhost);
          batch.add(card);
          acceptAnswer(card);
      } else {
          Card nextAnswerSlot = getNextBlankAnswer();
          if (nextAnswerSlot == null)
              return false;

          playCard(nextAnswerSlot, card);

          if (validateAnswers()) {
              sendCards();
          }
      }
    return true;
    }

  /**
   * Moves straight into answering and marks the player as selecting.
   */
  public void playCard() {
          setCurrentLayout(Layout.PLAYER_PLAY_AN_ANSWER_CARD);
          player.playerState = Player.PlayerState.SELECTING_CARD;
      }




  /**
   * Dealer preview: shows the selected AnswerSet's cards in the slots. A slot whose card changes
   * flips the old card to 180°, places the new card face-down and swaps them in the batch, then
   * flips it to 0°. An empty slot simply gets the new card. The set must not have more cards than
   * there are slots.
   */
  private void redisplayAnswerSet() {
    if (! player.playerIconHand.empty()) {
      Array<Card> cards = ((AnswerSet) player.playerIconHand.getSelectedCard()).answers;
      for (int i = 0; i < cards.size; i++) {
        Card card = cards.get(i);
        Card slot = answerSlots.get(i);
        Card previous = answers.get(slot);
        if (card != previous) {
            batch.remove(slot);
            answers.put(slot, card);
            cardActionEngine.cancelActions(slot);
            cardActionEngine.cancelActions(card);
            if (previous != null) {
                cardActionEngine.cancelActions(previous);
            }
          ActionChain chain = (ActionChain) cardActionEngine.getAction(ActionChain.class).setup();
            if (previous != null) {
                chain.addAction(
                        cardActionEngine.getAction(RotateOverTimeAction.class).setup(previous, 180f, 12f),
                        cardActionEngine.getAction(MoveInstantAction.class).setup(card, slot.position.x, slot.position.y, -0.99f, 180f),
                        cardActionEngine.getAction(BatchSwap.class).setup(batch, previous, card),
                        cardActionEngine.getAction(RotateOverTimeAction.class).setup(card, 0f, 12f)
                );

              cardActionEngine.runAction(chain);
            } else {
                card.setPosition(slot.position.x, slot.position.y, -0.99f);
                card.setAngle(0);
                batch.add(card);
            }

        }

      }

      // Sent even when no slot changed, naming the set now shown.
      ObserverManager.getInstance().message(new DisplayedAnswerChanged(((AnswerSet) player.playerIconHand.getSelectedCard()).uuid), id);
  }
  }


  /**
   * Marks all answers as in. Only local tables change layout: the dealer starts choosing a winner,
   * and other players wait.
   */
  private void allCardsPlayed() {
    state = State.DISPLAY_ANSWERS;
    if (!remoteTable) {
      if (dragAndDropManager != null) {
          dragAndDropManager.clearTargets();
      }

      if (player.isDealer()){
        setCurrentLayout(Layout.DEALER_SELECTING_WINNER);
      } else {
        setCurrentLayout(Layout.PLAYER_DEALER_SELECTING);
      }
    }

  }


  @Override
  public void onMessage(Message message) {
    // Messages are matched in order by type, and only the first matching branch runs.
    if (message instanceof PlayerPhaseEnded) {
      allCardsPlayed();
    } else if (message instanceof WinnerSelected) {

        // Shows the winning set on non-dealer tables before the layout change, which hits the
        // default branch.
        selectedAnswerChanged(((WinnerSelected) message).uuid);

      setCurrentLayout(Layout.ALL_DISPLAY_WINNER);

      if (questionCard != null) {
          Array<Card> cards = answerSets.get(((WinnerSelected) message).uuid).answers;
          if (cards.size != 0) {
              String sentence;
              sentence = questionCard.getText();

              if (sentence.indexOf('_') != -1) {
                  for (int i = 0; i < cards.size; i++) {
                      if (sentence.indexOf('_') != -1) {
                          //fill the first remaining blank
                          try {
                              sentence = sentence.replaceFirst("_+", Matcher.quoteReplacement(cards.get(i).text));
                          } catch(Exception e) {
                              System.nanoTime();
                          }

                      }
                  }
              } else {
                  //no blanks, append the answer to the end
                  try {
                      sentence = sentence + " " + cards.get(0).text;
                  } catch (java.lang.IndexOutOfBoundsException e) {
                      System.currentTimeMillis();
                  }
              }

              // Only remote tables speak the winning sentence.
              if (remoteTable) {
                  YouSuckGame.ttsParser.say(sentence);
              }
          }
      }
    } else if (message instanceof GameOver) {
        // Resets the table, then disposes the slot cards and empties answerSlots.
        setCurrentLayout(Layout.ALL_RESET_TABLE);

        for (Card card : answerSlots) {
            batch.remove(card);
            card.dispose();
        }
        answerSlots.clear();
        Gdx.app.error("Game Over", "Cleaned up table. Batch contents: " + batch.size);
    } else if (message instanceof RoundStarting) {
        setCurrentLayout(Layout.ALL_RESET_TABLE);
    } else if (message instanceof SelectedCardChanged) {

      // A dealer's change of selected answer set is previewed only once all answers are in.
      if (player.isDealer() && state == State.DISPLAY_ANSWERS) {
        redisplayAnswerSet();
      }
    } else if (message instanceof DealerSelectedNewAnswer) {
        selectedAnswerChanged(((DealerSelectedNewAnswer) message).selected);

    } else if (message instanceof PlayersAnswerCardsReceived) {
      // Non-dealer and remote tables build the owner's AnswerSet, add its cards to the batch and
      // key it by ownerId. ownerId must parse as a UUID.
      if (player == null || !player.isDealer()) {
        PlayersAnswerCardsReceived msg = (PlayersAnswerCardsReceived) message;
        Card card;

        AnswerSet answerSet = new AnswerSet(new CardInfo(CardInfo.TYPE.PLAYER), spriteBatch, camera);

        for (CardInfo info : msg.cards) {
          card = new Card(info, spriteBatch, camera);
          answerSet.addAnswer(card);
          batch.add(card);
        }

        answerSet.setUUID(msg.ownerId);
        answerSets.put(UUID.fromString(msg.ownerId), answerSet);
      }

    } else if (message instanceof LayoutComplete) {
      // Ends the in-progress layout so that showHelp can act again.
      layoutInProgress = false;
      if (((LayoutComplete) message).isDebug()) {
        System.nanoTime();
      }
    } else if (message instanceof TimeOut) {
      // At timeout, any cards still in slots go back to the player's hand and the map is emptied.
      if (answers.values().size() > 0) {
        player.drawCard(answers.values().toArray(new Card[0]));
        answers.clear();
      }
    }

  }

}
