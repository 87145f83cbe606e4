/*
 * Shows a logo and an animated progress bar while the game's assets load. show() first loads the
 * loading-screen atlases synchronously, builds the actors, then registers FreeType loaders and
 * generates five fonts synchronously, because the skin needs some of them as resources. The skin,
 * card atlases, crown textures and backgrounds are only queued; render() advances the AssetManager
 * a step each frame, eases the shown percentage toward the real progress and slides a cover image
 * along the bar. When loading finishes, render() replaces this screen with MainMenuScreen, and
 * resize() centres the logo and bar in the 1920x1080 world.
 */
package tech.dorberen.yousuck.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.assets.loaders.SkinLoader;
import com.badlogic.gdx.assets.loaders.resolvers.InternalFileHandleResolver;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGeneratorLoader;
import com.badlogic.gdx.graphics.g2d.freetype.FreetypeFontLoader;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.ObjectMap;

import tech.dorberen.yousuck.YouSuckGame;
import tech.dorberen.yousuck.actors.LoadingBar;

public class LoadingScreen extends GameState {
  private float startX, endX;
  private float percent;
  private Actor loadingBar;
  private Image loadingFrame;
  private Image loadingBarHidden;
  private Image loadingBg;
  private Image logo;
  private YouSuckGame game;

  public LoadingScreen(final YouSuckGame game) { this.game = game; }

  @Override
  public void show() {
    // The base show() creates the stage, so it must run before any actor is added below.
    super.show();
    game.assetManager.load("data/loading.pack", TextureAtlas.class);
    game.assetManager.load("Images/Sprites.atlas", TextureAtlas.class);
    // Blocks until both atlases are ready so the get calls below succeed.
    game.assetManager.finishLoading();

    TextureAtlas atlas = game.assetManager.get("data/loading.pack", TextureAtlas.class);
    TextureAtlas logoAtlas = game.assetManager.get("Images/Sprites.atlas", TextureAtlas.class);

    logo = new Image(logoAtlas.findRegion("Logo"));
    logo.setSize(300, 300);

    loadingFrame = new Image(atlas.findRegion("loading-frame"));
    loadingBarHidden = new Image(atlas.findRegion("loading-bar-hidden"));
    loadingBg = new Image(atlas.findRegion("loading-frame-bg"));

    // Each frame lasts 0.05 seconds, and LOOP_REVERSED plays the frames backwards repeatedly.
    Animation<TextureRegion> anim = new Animation<TextureRegion>(0.05f, atlas.findRegions("loading-bar-anim"));
    anim.setPlayMode(Animation.PlayMode.LOOP_REVERSED);

    loadingBar = new LoadingBar(anim);

    // Actors draw in the order added: the animated bar at the bottom, the background strip and
    // hidden-bar image over it, then the frame and logo on top.
    stage.addActor(loadingBar);
    stage.addActor(loadingBg);
    stage.addActor(loadingBarHidden);
    stage.addActor(loadingFrame);
    stage.addActor(logo);

    FileHandleResolver resolver = new InternalFileHandleResolver();
    // These loaders must be registered before any .ttf load; the names such as mainFont.ttf are
    // only asset keys, and the real file comes from fontFileName.
    game.assetManager.setLoader(FreeTypeFontGenerator.class, new FreeTypeFontGeneratorLoader(resolver));
    game.assetManager.setLoader(BitmapFont.class, ".ttf", new FreetypeFontLoader(resolver));

    FreetypeFontLoader.FreeTypeFontLoaderParameter mainFont = new FreetypeFontLoader.FreeTypeFontLoaderParameter();
    mainFont.fontFileName = "Fonts/OpenSans-Bold.ttf";
    // Sizes are in pixels: 60, 50, 30, 37 and 320 for the five fonts, each with linear filtering
    // for smooth scaling.
    mainFont.fontParameters.size = 60;
    mainFont.fontParameters.magFilter = Texture.TextureFilter.Linear;
    mainFont.fontParameters.minFilter = Texture.TextureFilter.Linear;
    game.assetManager.load("mainFont.ttf", BitmapFont.class, mainFont);

    FreetypeFontLoader.FreeTypeFontLoaderParameter mainFontMed = new FreetypeFontLoader.FreeTypeFontLoaderParameter();
    mainFontMed.fontFileName = "Fonts/OpenSans-Bold.ttf";
    mainFontMed.fontParameters.size = 50;
    mainFontMed.fontParameters.magFilter = Texture.TextureFilter.Linear;
    mainFontMed.fontParameters.minFilter = Texture.TextureFilter.Linear;
    game.assetManager.load("mainFontMed.ttf", BitmapFont.class, mainFontMed);

    FreetypeFontLoader.FreeTypeFontLoaderParameter mainFontSmall = new FreetypeFontLoader.FreeTypeFontLoaderParameter();
    mainFontSmall.fontFileName = "Fonts/OpenSans-Bold.ttf";
    mainFontSmall.fontParameters.size = 30;
    mainFontSmall.fontParameters.magFilter = Texture.TextureFilter.Linear;
    mainFontSmall.fontParameters.minFilter = Texture.TextureFilter.Linear;
    game.assetManager.load("mainFontSmall.ttf", BitmapFont.class, mainFontSmall);

    FreetypeFontLoader.FreeTypeFontLoaderParameter cardFont = new FreetypeFontLoader.FreeTypeFontLoaderParameter();
    cardFont.fontFileName = "Fonts/OpenSans-Bold.ttf";
    cardFont.fontParameters.size = 37;
    cardFont.fontParameters.magFilter = Texture.TextureFilter.Linear;
    cardFont.fontParameters.minFilter = Texture.TextureFilter.Linear;
    game.assetManager.load("cardFont.ttf", BitmapFont.class, cardFont);

    FreetypeFontLoader.FreeTypeFontLoaderParameter titleFont = new FreetypeFontLoader.FreeTypeFontLoaderParameter();
    titleFont.fontFileName = "Fonts/OpenSans-Bold.ttf";
    titleFont.fontParameters.size = 320;
    // Glyphs this large span several pages. Only the incremental packer keeps each glyph on the
    // page it is recorded on.
    titleFont.fontParameters.incremental = true;
    titleFont.fontParameters.magFilter = Texture.TextureFilter.Linear;
    titleFont.fontParameters.minFilter = Texture.TextureFilter.Linear;
    game.assetManager.load("titleFont.ttf", BitmapFont.class, titleFont);

    // The fonts must finish loading here because get() below requires loaded assets to fill the
    // skin's resource map.
    game.assetManager.finishLoading();

    // Set up extra "resources" to pass into our Skin
    ObjectMap<String, Object> resources = new ObjectMap<String, Object>();
    resources.put("mainFont", game.assetManager.get("mainFont.ttf", BitmapFont.class));
    resources.put("mainFontMed", game.assetManager.get("mainFontMed.ttf", BitmapFont.class));
    resources.put("mainFontSmall", game.assetManager.get("mainFontSmall.ttf", BitmapFont.class));
    resources.put("titleFont", game.assetManager.get("titleFont.ttf", BitmapFont.class));
    // The skin receives these fonts as named resources before its JSON is read, so the JSON can
    // refer to mainFont, mainFontMed, mainFontSmall and titleFont by name.
    SkinLoader.SkinParameter skinParameter = new SkinLoader.SkinParameter("Skins/CustomNeon.atlas", resources);
    game.assetManager.load("Skins/CustomNeon.json", Skin.class, skinParameter);

    // Everything from here on is only queued; render() loads it incrementally through update().
    game.assetManager.load("Images/Cards.atlas", TextureAtlas.class);
    game.assetManager.load("Images/JumboCards.atlas", TextureAtlas.class);

    game.assetManager.load("Images/CrownGold.png", Texture.class);
    game.assetManager.load("Images/CrownRed.png", Texture.class);
    game.assetManager.load("Images/CrownGreen.png", Texture.class);
    game.assetManager.load("Images/CrownBlack.png", Texture.class);

    // Load all background textures
    for (int i = 1; i <= 8; i++) {
      game.assetManager.load("Backgrounds/background" + i + ".jpg", Texture.class);
    }
  }

  @Override
  public void resize(int width, int height) {
    super.resize(width, height);
    stage.getViewport().setScreenSize(width, height);

    // Centred in the world: with the 300x300 logo, x is (1920 - 300) / 2 = 810 and y is (1080 -
    // 300) / 2 + 200 = 590.
    logo.setX((stage.getWidth() - logo.getWidth()) / 2);
    logo.setY((stage.getHeight() - logo.getHeight()) / 2 + 200);

    loadingFrame.setX((stage.getWidth() - loadingFrame.getWidth()) / 2);
    loadingFrame.setY((stage.getHeight() - loadingFrame.getHeight()) / 2);

    loadingBar.setX(loadingFrame.getX() + 15);
    loadingBar.setY(loadingFrame.getY() + 5);

    loadingBarHidden.setX(loadingBar.getX() + 35);
    loadingBarHidden.setY(loadingBar.getY() - 3);
    // startX is the cover image's position at zero progress, and endX is how far it moves at full
    // progress.
    startX = loadingBarHidden.getX();
    endX = 440;

    loadingBg.setSize(450, 50);
    loadingBg.setX(loadingBarHidden.getX() + 30);
    loadingBg.setY(loadingBarHidden.getY() + 3);
  }

  @Override
  public void render(float delta) {
    // Only the color buffer is cleared, and the base render is not called, so no background is
    // drawn and the ObserverManager is not updated here.
    Gdx.gl.glClearColor(0.145f, 0.145f, 0.145f, 1);
    Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

    // update() returns true once the queue is empty. The manager disposes the replaced screen at
    // the start of the next frame, so the drawing below still runs this frame.
    if (game.assetManager.update()) {
      gameStateManager.replaceState(new MainMenuScreen());
    }

    // Moves 10% of the remaining gap each frame: from 0 toward a progress of 0.5 it gives 0.05,
    // then 0.095.
    percent = Interpolation.linear.apply(percent, game.assetManager.getProgress(), 0.1f);

    // At percent 0.5 the cover sits at startX + 220, the strip starts 30 units further, and its
    // width is 225; at percent 1 the width reaches 0.
    loadingBarHidden.setX(startX + endX * percent);
    loadingBg.setX(loadingBarHidden.getX() + 30);
    loadingBg.setWidth(450 - 450 * percent);
    loadingBg.invalidate();

    // act() advances the bar animation by the frame's delta before the stage is drawn.
    stage.act();
    stage.draw();
  }

  @Override
  public void hide() {
    // Unlike the base hide(), visible is left set; only the stage is taken out of the multiplexer.
    multiplexer.removeProcessor(stage);
  }
}
