/*
 * ProgressBar drawn as a circle. The background fills the actor's bounds, then the knob is drawn
 * over the same bounds. A RadialDrawable knob first gets its sweep angle from the visual percent.
 */
package tech.dorberen.yousuck.actors;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar;

/**
 * A progress bar drawn as a circle: the background, then the knob as a pie sector whose angle
 * follows the value.
 */
public class RadialProgressBar extends ProgressBar {

    /**
     * Adds nothing to ProgressBarStyle; it only names the style the constructor takes.
     */
    public static class CircularProgressBarStyle extends ProgressBarStyle {
    }

    public RadialProgressBar(float min, float max, float stepSize, CircularProgressBarStyle style) {
        // The vertical flag is passed as false; the draw below never reads the orientation.
        super(min, max, stepSize, false, style);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        ProgressBarStyle style = getStyle();
        Color color = getColor();
        // The tint is the actor's colour with alpha scaled by parentAlpha, so parent fades apply
        // to both drawables.
        batch.setColor(color.r, color.g, color.b, color.a * parentAlpha);
        if (style.background != null) {
            style.background.draw(batch, getX(), getY(), getWidth(), getHeight());
        }
        // Example: min 0, max 10 and a shown value of 2.5 give a visual percent of 0.25, so the
        // knob is a 90 degree sector.
        if (style.knob instanceof RadialDrawable) {
            ((RadialDrawable) style.knob).setAngle(360 * getVisualPercent());
        }
        if (style.knob != null) {
            style.knob.draw(batch, getX(), getY(), getWidth(), getHeight());
        }
    }
}
