/*
 * Base for every screen. show() builds a fresh camera, SpriteBatch and ControllerMenuStage on a
 * 1920x1080 fill-height viewport, registers this object as the stage's input listener and adds the
 * stage to one input multiplexer shared by all screens. render() clears the window, updates the
 * ObserverManager and draws a randomly picked background across the whole world. hide() takes the
 * stage out of the multiplexer and marks the screen to be rebuilt on its next show(), and
 * dispose() releases the stage and batch. A screen placed in a multi-display grid skips clearing
 * and whole-window resizing so its parent can lay it out.
 */
package tech.dorberen.yousuck.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.profiling.GLProfiler;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.ScalingViewport;

import tech.dorberen.yousuck.utilities.ObserverManager;
import tech.dorberen.yousuck.utilities.controllers.ControllerMenuStage;

// A GameState defines a screen within the game.
public abstract class GameState extends InputListener implements Screen {
  /**
   * Display modes chosen with keys 4 and 5 in keyDown, each carrying a fixed integer value.
   */
  enum ScreenType {
    FULLSCREEN(0), WINDOWEDFULLSCREEN(1);

    private final int value;
    ScreenType(int value) { this.value = value; }

    public int getValue() { return value; }
  }

  /**
   * Static, so every screen adds its stage to the same multiplexer, and show() installs that one
   * object as the input processor.
   */
  protected static InputMultiplexer multiplexer = new InputMultiplexer();
  public Texture background;
  protected OrthographicCamera camera;
  protected GameStateManager gameStateManager;
  protected GLProfiler glProfiler;
  protected SpriteBatch spriteBatch;
  protected ControllerMenuStage stage;
  protected float width = 1920; // Dimension width set for every class
  protected float height = 1080; // Dimension height set for every class
  /**
   * Changed only by keys 4 and 5 in keyDown.
   */
  ScreenType screenType = ScreenType.FULLSCREEN;
  private int monitorNumber = -1;
  protected StringBuilder builder = new StringBuilder();
  protected Array<Actor> elements = new Array<>();
  protected boolean multiDisplay = false;
  /**
   * Guards show() so the stage is rebuilt only after hide() has cleared this flag, not on every
   * show() call.
   */
  protected boolean visible = false;

  // Handle a back button
  public void backPressed() { gameStateManager.popState(); }

  /**
   * Places this screen in one grid cell: with a 960x540 cell, posX 1 and posY 0 give screen bounds
   * starting at x 960, y 0.
   */
  public void resize(int width, int height, int posX, int posY) {
    stage.getViewport().update(width, height, true);
    stage.getViewport().setScreenBounds(width * posX, height * posY, width, height);
    stage.getCamera().update();
  }

  // Fill the whole window unless the window is shared with other screens.
  @Override
  public void resize(int width, int height) {
    // A screen flagged by setMultiDisplay ignores the window callback; its cell size comes only
    // through the four-argument overload.
    if (!multiDisplay) {
      resize(width, height, 0, 0);
    }
  }

  // Attach the state manager that owns this screen
  public void configure(GameStateManager gameStateManager) { this.gameStateManager = gameStateManager; }

  /**
   * Makes render skip clearing the window and makes the two-argument resize do nothing.
   */
  protected void setMultiDisplay() { multiDisplay = true; }

  /**
   * Needs show() to have run first, because glProfiler is only created there. The reset at the end
   * means each call reports counts gathered since the previous call.
   */
  protected void getStatus(StringBuilder stringBuilder) {
    stringBuilder.append("GL calls: ");
    stringBuilder.append(glProfiler.getCalls());
    stringBuilder.append(" Draw calls: ");
    stringBuilder.append(glProfiler.getDrawCalls());
    stringBuilder.append(" Shader switches: ");
    stringBuilder.append(glProfiler.getShaderSwitches());
    stringBuilder.append(" Texture bindings: ");
    stringBuilder.append(glProfiler.getTextureBindings());
    stringBuilder.append(" Vertices: ");
    stringBuilder.append(glProfiler.getVertexCount().total);
    glProfiler.reset();
  }

  // Render everything in the proper viewports
  @Override
  public void render(float deltaTime) {
    if (!multiDisplay) {
      // In multi-display the parent clears once per frame, so children skip this and do not wipe
      // each other's cells.
      Gdx.gl.glClearColor(0.14f, 0.14f, 0.14f, 1);
      Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
    }

    ObserverManager.getInstance().update(deltaTime);

    // This sets the viewport back to the game size
    stage.getViewport().apply();

    // Draw the background
    stage.getBatch().begin();
    // Alpha is forced to 1 so the background is drawn opaque whatever alpha the batch color was
    // left at.
    Color color = stage.getBatch().getColor();
    color.a = 1.0f;
    stage.getBatch().setColor(color);
    stage.getBatch().draw(background, 0, 0, stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight());
    stage.getBatch().end();
  }

  // Handle cleanup upon exit
  @Override
  public void dispose() {
    multiplexer.removeProcessor(stage);
    // Setting the fields to null means a second dispose skips both releases.
    if (stage != null) {
      stage.dispose();
      stage = null;
    }
    // The stage was handed this batch, so it does not dispose it itself.
    if (spriteBatch != null) {
      spriteBatch.dispose();
      spriteBatch = null;
    }
  }

  // Set up the stage and pick a background texture
  @Override
  public void show() {
    glProfiler = new GLProfiler(Gdx.graphics);
    glProfiler.enable();

    // Set monitor
    gameStateManager.ttsParser.setMonitor(-1);

    // When becoming visible, set up the scene
    if (!visible) {
      // The batch is disposed along with the old stage, because the stage was handed it and does
      // not free it.
      visible = true;
      // A screen shown again after the one above it is popped lets go of its earlier stage.
      if (stage != null) stage.dispose();
      if (spriteBatch != null) spriteBatch.dispose();
      camera = new OrthographicCamera();
      spriteBatch = new SpriteBatch();
      // fillY scales the 1920x1080 world so its height fills the viewport height; the width is
      // cropped or padded to match.
      stage = new ControllerMenuStage(new ScalingViewport(Scaling.fillY, width, height, camera), spriteBatch);
      // Registering this object as a listener routes stage events to keyDown and touchDown.
      stage.addListener(this);
      multiplexer.addProcessor(stage);
      Gdx.input.setInputProcessor(multiplexer);

      // MathUtils.random is inclusive at both ends, giving background1.jpg through
      // background8.jpg, the same names LoadingScreen queues.
      String backgroundName = "Backgrounds/background" + MathUtils.random(1, 8) + ".jpg";
      // If that texture is not loaded yet, background keeps its previous value.
      if (gameStateManager.game.assetManager.isLoaded(backgroundName)) {
        background = gameStateManager.game.assetManager.get(backgroundName, Texture.class);
      }
    }
  }

  // Handle leaving the screen
  @Override
  public void hide() {
    // Removing the stage stops a hidden screen from taking input, and clearing visible makes the
    // next show() build a new stage.
    multiplexer.removeProcessor(stage);
    visible = false;
  }

  @Override
  public void pause() {}

  @Override
  public void resume() {}

  @Override
  public boolean keyDown(InputEvent event, int keycode) {
    // InputListener.keyDown returns false by default, so the number keys below are reached unless
    // a subclass handles the key first.
    if (super.keyDown(event, keycode)) {
      return true;
    } else {
      switch (keycode) {
        // Keys 1 to 3 pass monitor indexes 0 to 2 to the TTS parser; returning true marks the
        // event handled.
        case Input.Keys.NUM_1:
          gameStateManager.ttsParser.setMonitor(0);
          return true;
        case Input.Keys.NUM_2:
          gameStateManager.ttsParser.setMonitor(1);
          return true;
        case Input.Keys.NUM_3:
          gameStateManager.ttsParser.setMonitor(2);
          return true;
        case Input.Keys.NUM_4:
          // Keys 4 and 5 change only screenType and then pass the stored monitorNumber to the
          // parser.
          screenType = ScreenType.FULLSCREEN;
          gameStateManager.ttsParser.setMonitor(monitorNumber);
          return true;
        case Input.Keys.NUM_5:
          screenType = ScreenType.WINDOWEDFULLSCREEN;
          gameStateManager.ttsParser.setMonitor(monitorNumber);
          return true;
        default:
          break;
      }
    }
    return false;
  }

  @Override
  public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
    return super.touchDown(event, x, y, pointer, button);
  }
}
