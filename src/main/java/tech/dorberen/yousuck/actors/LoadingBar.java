/*
 * Scene2d actor that plays an animation: act adds each frame's delta to stateTime, and draw picks
 * the key frame for that time, stretched to the actor's bounds.
 */
package tech.dorberen.yousuck.actors;

import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;

/**
 * Plays its animation at its position, sized to the first frame.
 */
public class LoadingBar extends Actor {
    private Animation<TextureRegion> animation;
    private float stateTime = 0;

    public LoadingBar(Animation<TextureRegion> animation) {
        this.animation = animation;
        TextureRegion frame = animation.getKeyFrame(0);
        // The size is fixed once from the first frame, so later frames of another size are
        // stretched to it.
        setSize(frame.getRegionWidth(), frame.getRegionHeight());
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        // stateTime only grows; the animation's own play mode decides whether frames loop or stop
        // on the last one.
        stateTime += delta;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        batch.draw(animation.getKeyFrame(stateTime), getX(), getY(), getWidth(), getHeight());
    }
}
