package tech.dorberen.yousuck.utilities.controllers;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.g2d.Batch;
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
     */
    @Override
    public boolean isEscapeActionKeyCode(int keyCode) {
        return keyCode == Input.Keys.ESCAPE || super.isEscapeActionKeyCode(keyCode);
    }
}
