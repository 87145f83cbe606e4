package tech.dorberen.yousuck.actors;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

/**
 * Draws its region as a pie sector starting at twelve o'clock and running clockwise through
 * angle degrees.
 */
public class RadialDrawable extends TextureRegionDrawable {
    private static final float STEP = 6;
    private final float[] vertices = new float[20];
    private float angle = 360;

    public RadialDrawable(TextureRegion region) {
        super(region);
    }

    public void setAngle(float angle) {
        this.angle = MathUtils.clamp(angle, 0, 360);
    }

    @Override
    public void draw(Batch batch, float x, float y, float width, float height) {
        TextureRegion region = getRegion();
        float color = batch.getPackedColor();
        // Each slice is a quad whose first two corners meet at the centre, so it draws as a
        // triangle from the centre to two points on the region's edge.
        for (float start = 0; start < angle; start += STEP) {
            float end = Math.min(start + STEP, angle);
            corner(0, region, x, y, width, height, 0.5f, 0.5f, color);
            corner(5, region, x, y, width, height, 0.5f, 0.5f, color);
            edge(10, region, x, y, width, height, start, color);
            edge(15, region, x, y, width, height, end, color);
            batch.draw(region.getTexture(), vertices, 0, 20);
        }
    }

    // Places a corner where the ray at degrees clockwise from twelve o'clock meets the edge.
    private void edge(int offset, TextureRegion region, float x, float y, float width, float height,
                      float degrees, float color) {
        float dx = MathUtils.sinDeg(degrees);
        float dy = MathUtils.cosDeg(degrees);
        float scale = 0.5f / Math.max(Math.abs(dx), Math.abs(dy));
        corner(offset, region, x, y, width, height, 0.5f + dx * scale, 0.5f + dy * scale, color);
    }

    private void corner(int offset, TextureRegion region, float x, float y, float width, float height,
                        float fx, float fy, float color) {
        vertices[offset] = x + width * fx;
        vertices[offset + 1] = y + height * fy;
        vertices[offset + 2] = color;
        vertices[offset + 3] = region.getU() + (region.getU2() - region.getU()) * fx;
        vertices[offset + 4] = region.getV2() + (region.getV() - region.getV2()) * fy;
    }
}
