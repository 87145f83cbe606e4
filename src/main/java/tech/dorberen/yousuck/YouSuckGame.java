/*
 * Root libGDX game: the constructor stores the TTS in a static field, create builds a
 * GameStateManager and pushes a LoadingScreen, every render forwards the frame delta to that
 * manager, and dispose runs the base Game dispose before disposing the manager.
 */
package tech.dorberen.yousuck;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;

import tech.dorberen.yousuck.screens.GameStateManager;
import tech.dorberen.yousuck.screens.LoadingScreen;
import tech.dorberen.yousuck.tts.TTS;

public class YouSuckGame extends Game {
	/**
	 * Static, so the instance passed to the most recently constructed game is the one shared
	 * everywhere.
	 */
	public static TTS ttsParser;
	private GameStateManager gameStateManager;
	private LoadingScreen loadingScreen;

	public final AssetManager assetManager = new AssetManager();

	public YouSuckGame(TTS ttsParser){

		YouSuckGame.ttsParser = ttsParser;
	}


	@Override
	public void create () {


		// Stops the Android back key from closing the app by default, so screens can handle it.
		Gdx.input.setCatchBackKey(true);

		gameStateManager = new GameStateManager(this,ttsParser);


		gameStateManager.pushState(new LoadingScreen(this));

	}

	@Override
	public void render () {
		gameStateManager.render(Gdx.graphics.getDeltaTime());
	}
	
	@Override
	public void dispose () {
		super.dispose();
		gameStateManager.dispose();
	}
}
