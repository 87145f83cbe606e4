package tech.dorberen.yousuck.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.FillViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

import tech.dorberen.yousuck.YouSuckGame;
import tech.dorberen.yousuck.tts.TTS;

// This screen controller is capable of displaying multiple other screen
// controllers upon a single window.
public class MultiScreen extends GameState {

  // The screens shown together, their managers and the shared viewport
  private Array<GameState> screens;
  private Array<MultiScreenManager> managers;
  private Viewport viewport;

  /**
   * Each child screen gets its own manager, so its pushes and pops stay inside its grid cell
   * instead of replacing the window's screen.
   */
  private class MultiScreenManager extends GameStateManager {
    MultiScreen multiScreen;

    public MultiScreenManager(MultiScreen multiScreen, YouSuckGame game, TTS ttsParser) {
      super(game, ttsParser);
      this.multiScreen = multiScreen;
    }

    // Hide the current state of this manager, then show the new one being
    // pushed.
    @Override
    public void pushState(GameState state) {
      // Multi-display mode stops the child clearing the window or taking full-window resizes.
      state.setMultiDisplay();
      state.configure(this);
      // Calls hide and show directly, because game.setScreen would replace the whole MultiScreen.
      if (!gameStates.empty()) { peek().hide(); }
      gameStates.push(state);
      state.show();

      // Recalculate the sizes of all the displays.
      multiScreen.resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
    }

    // Popping any state ends this manager.
    @Override
    protected void popStateOnUpdate() {
      // Popping any state ends this manager, even if states remain below it. MultiScreen.render
      // then sees gameOver.
      if (popNextUpdate) {
        popNextUpdate = false;
        GameState state = gameStates.pop();
        state.hide();
        state.dispose();
        gameOver = true;
      }
    }

    // Clean up the screens.
    public void cleanup() {
      while (!gameStates.empty()) {
        GameState state = gameStates.pop();
        state.hide();
        state.dispose();
      }
    }
  }

  // Construct with a series of screens as arguments.
  public MultiScreen(GameState... screens) {
    super();

    // Track our persistent and internal screens.
    this.screens = new Array<GameState>(screens.length);
    this.managers = new Array<MultiScreenManager>(screens.length);
    for (GameState screen : screens) {
      this.screens.add(screen);
      screen.setMultiDisplay();
    }

    // Basic viewport.
    viewport = new FillViewport(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
  }

  // Pop this screen and clean up every child manager.
  private void cleanup() {
    gameStateManager.popState();
    for (int i = 0; i < managers.size; ++i) {
      MultiScreenManager manager = managers.get(i);
      manager.cleanup();
    }
  }

  @Override
  public void configure(GameStateManager gameStateManager) {
    super.configure(gameStateManager);
    for (GameState screen : screens) {
      MultiScreenManager multiScreenManager =
          new MultiScreenManager(this, gameStateManager.game, gameStateManager.ttsParser);
      managers.add(multiScreenManager);
      multiScreenManager.pushState(screen);
    }
  }

  // Display all scenes at once.
  @Override
  public void show() {
    super.show();
    // Each screen was already shown by its manager's pushState. Thanks to the visible flag, this
    // second call only renews the profiler and resets the monitor.
    for (GameState screen : screens) { screen.show(); }
  }

  @Override
  public void render(float delta) {
    Gdx.gl.glClearColor(0.14f, 0.14f, 0.14f, 1);
    Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
    for (int i = 0; i < managers.size; ++i) {
      MultiScreenManager manager = managers.get(i);
      // One child ending closes the whole MultiScreen: cleanup pops it from the outer manager and
      // clears every child manager.
      if (manager.gameOver) {
        cleanup();
        return;
      }
      // Re-applied around each child, because each child applies its own stage viewport while
      // rendering.
      viewport.apply();
      manager.render(delta);
    }
    viewport.apply();
  }

  // Figure out what each screen gets in size.
  @Override
  public void resize(int width, int height) {
    int posX = 0;
    int posY = 0;
    viewport.update(width, height);

    // Lay the screens out in a grid about sqrt(count) screens across.
    for (MultiScreenManager manager : managers) {
      // Columns = ceil(n / sqrt(n)). For example, 2 screens give 2, 3 give ceil(1.73) = 2, and 5
      // give ceil(2.24) = 3.
      int numScreensAcross = MathUtils.ceil(screens.size / (float)Math.sqrt(screens.size));
      if ((screens.size > 1) && (numScreensAcross == 1)) { numScreensAcross = 2; }
      if (numScreensAcross == 0) { numScreensAcross = 1; }
      // Both dimensions are divided by the column count, so 1920x1080 with 2 across gives 960x540
      // cells.
      manager.peek().resize(width / numScreensAcross, height / numScreensAcross, posX, posY);
      // Cells fill row by row: posX wraps to 0 and posY increases after each full row.
      posX++;
      posY += (posX / numScreensAcross);
      posX %= numScreensAcross;
    }
  }

  @Override
  public void pause() {
    for (GameState screen : screens) { screen.pause(); }
  }

  @Override
  public void resume() {
    for (GameState screen : screens) { screen.resume(); }
  }

  @Override
  public void hide() {
    for (GameState screen : screens) { screen.hide(); }
  }

  @Override
  public void dispose() {
    for (GameState screen : screens) { screen.dispose(); }
  }
}
