/*
 * Sets the card's angle and position to the target on its first update, calls card.update, and
 * finishes in that same update. The start position is captured only so that toString can report
 * it.
 */
package tech.dorberen.yousuck.actions;

import com.badlogic.gdx.math.Vector3;

import tech.dorberen.yousuck.client.Card;

/**
 * This action moves a card instantly to a position and sets its angle.
 */
public class MoveInstantAction extends CardAction {
    //the start and target positions
    public final Vector3 fromPosition = new Vector3();
    public final Vector3 toPosition = new Vector3();

    //angle to go towards
    public float toAngle;
    public float fromAngle;

    public float alpha;

    @Override
    public void reset() {
        // Reads the card, so a setup method must run before the first update.
        fromPosition.set(this.card.position);
        alpha = 0;
        reset = true;
    }

    @Override
    public boolean update(float delta, CardActionEngine cardActionEngine) {
        if(!reset)
            reset();

        // Angle and position are applied first, so card.update sees both.
        this.card.setAngle(this.toAngle);
        this.card.setPosition(this.toPosition.x,this.toPosition.y,this.toPosition.z);
        this.card.update();

        return true;
    }

    public CardAction setup(Card target, float destX, float destY, float destZ, float destAngle){
        setup(target);

        this.toPosition.set(destX,destY,destZ);

        this.toAngle = destAngle;

        return this;
    }

    public CardAction setup(Card target, float destX, float destY, float destAngle){
        // Derives depth from x, so z is -|x|; for example x = 3 or x = -3 both give z = -3.
        return setup(target,destX,destY,-Math.abs(destX),destAngle);
    }

    @Override
    public String toString() {
        return "Moving " + this.card + " from " + this.fromPosition + " to " + this.toPosition;
    }
}
