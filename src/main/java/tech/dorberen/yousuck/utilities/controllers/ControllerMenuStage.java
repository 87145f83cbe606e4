package tech.dorberen.yousuck.utilities.controllers;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.utils.viewport.Viewport;

/**
 * A stage whose focusable actors can be reached with keys and controllers.
 */
public class ControllerMenuStage extends de.golfgl.gdx.controllers.ControllerMenuStage {
    public ControllerMenuStage(Viewport viewport, Batch batch) {
        super(viewport, batch);
    }

    /**
     * The library was built against an older libGDX, whose Escape key had another code.
     * Backspace edits a text field that has the keyboard focus instead of leaving the screen.
     */
    @Override
    public boolean isEscapeActionKeyCode(int keyCode) {
        if (keyCode == Input.Keys.BACKSPACE && getKeyboardFocus() instanceof TextField) {
            return false;
        }
        return keyCode == Input.Keys.ESCAPE || super.isEscapeActionKeyCode(keyCode);
    }

    /**
     * A key's touchUp goes straight to the actor, so the touch focus its touchDown took is
     * released first. Otherwise removing the actor later cancels that focus with a second touchUp.
     */
    @Override
    protected boolean triggerActionOnActor(boolean keyDown, Actor actor) {
        if (!keyDown && actor != null) {
            for (EventListener listener : actor.getListeners()) {
                removeTouchFocus(listener, actor, actor, 0, 0);
            }
        }
        return super.triggerActionOnActor(keyDown, actor);
    }
}
