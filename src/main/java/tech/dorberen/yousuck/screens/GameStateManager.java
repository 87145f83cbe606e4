package tech.dorberen.yousuck.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.utils.Disposable;

import java.util.Stack;

import tech.dorberen.yousuck.YouSuckGame;
import tech.dorberen.yousuck.tts.TTS;

// The controller that handles showing an entire "Screen" to the user.  Every
// major part of our game will become a screen.
public class GameStateManager implements Disposable {
  protected boolean gameOver = false;
  protected boolean popNextUpdate = false;
  /**
   * The top of the stack is the screen being shown. Screens below it stay alive until it is
   * popped.
   */
  protected Stack<GameState> gameStates = new Stack<>();
  private AssetManager assetManager = new AssetManager();
  public YouSuckGame game;
  protected TTS ttsParser;
  private GameState replacedState;

  // Prevent naked construction
  private GameStateManager() {}

  // Create a manager for the given game and TTS parser
  public GameStateManager(YouSuckGame game, TTS ttsParser) {
    this();
    this.game = game;
    this.ttsParser = ttsParser;
  }

  // Get the screen below the current one, if any
  public GameState getPreviousState() { return gameStates.size() > 1 ? gameStates.elementAt(gameStates.size() - 2) : null; }

  // Render the current screen
  public void render(float deltaTime) {
    // Pops are applied at the start of a frame, not inside popState, so a screen can ask to be
    // removed from its own render or input handler without being disposed mid-call.
    popStateOnUpdate();
    if (replacedState != null) {
      replacedState.dispose();
      replacedState = null;
    }
    // Once the last screen is popped the stack is empty, and peek would throw EmptyStackException.
    if (!gameOver) { gameStates.peek().render(deltaTime); }
  }

  // Set current screen to passed in screen
  public void pushState(GameState state) {
    // configure runs first so that show, called through setScreen, can already reach this manager.
    state.configure(this);
    gameStates.push(state);
    game.setScreen(state);
  }

  // Remove current screen and set to new passed in screen
  public void replaceState(GameState state) {
    state.configure(this);
    // The replaced screen is dropped from the stack; setScreen hides it and shows the new one.
    // It may still be in its own render, so it is disposed at the start of the next frame.
    replacedState = gameStates.pop();
    gameStates.push(state);
    game.setScreen(state);
  }

  // Get current screen
  public GameState peek() { return gameStates.peek(); }

  // Pop the current screen on the next update
  public void popState() { popNextUpdate = true; }

  // Remove current screen and set to whatever is on the stack. if something is
  // on the stack
  protected void popStateOnUpdate() {
    if (popNextUpdate) {
      popNextUpdate = false;
      GameState state = gameStates.pop();
      // hide runs before dispose so the stage leaves the shared multiplexer first.
      state.hide();
      state.dispose();
      if (gameStates.empty()) {
        // Application quit
        gameOver = true;
        Gdx.app.exit();
      } else {
        // Something is still on the stack
        game.setScreen(gameStates.peek());
      }
    }
  }

  @Override
  public void dispose() {
    // Empties the stack top-down, hiding and then disposing each screen.
    while (!gameStates.empty()) {
      GameState state = gameStates.pop();
      state.hide();
      state.dispose();
    }
    assetManager.dispose();
  }
}
