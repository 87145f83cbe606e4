/*
 * Interpolates the card linearly from where it stands at its first update to the target over a
 * duration in seconds. Each update also steps its angle by a fixed rotation amount that is not
 * scaled by delta. It finishes once the position is reached and the angle equals the target, or at
 * once when rotation is disabled. Setup normalises the target angle into [0, 360) and, when
 * rotation is disabled, sets it immediately.
 */
package tech.dorberen.yousuck.actions;

import com.badlogic.gdx.math.Vector3;

import tech.dorberen.yousuck.client.Card;

/**
 * This action moves a card towards a position over time while rotating it towards an angle.
 */
public class MoveOverTimeAction extends CardAction {
    //the start and target positions
    public final Vector3 fromPosition = new Vector3();
    public final Vector3 toPosition = new Vector3();

    //angle to go towards
    public float toAngle;

    /**
     * Duration in seconds rather than a velocity, because alpha grows by delta/speed.
     */
    public float speed;
    public float alpha;

    public float rotationSpeed;


    @Override
    public void reset() {
        // The start is taken at the first update rather than at setup, so a move queued behind
        // others starts from wherever the card ended up.
        fromPosition.set(this.card.position);
        alpha = 0;
        reset = true;
    }

    @Override
    public boolean update(float delta, CardActionEngine cardActionEngine) {
        if(!reset)
            reset();

        // Example: speed 0.5 with 0.1-second frames adds 0.2 per update, so the move completes on
        // the fifth update.
        alpha+=delta/speed;

        // A zero speed makes the division infinite or NaN, and this check forces the card straight
        // to the target.
        if(alpha>=1f||speed == 0)
            alpha = 1f;

        this.card.position.set(fromPosition).lerp(toPosition,alpha);

        if(toAngle!=card.getAngle()) {
            // With a positive step, a step that would reach or pass a larger target snaps to it;
            // otherwise the angle advances by one step.
            if (rotationSpeed > 0) {
                if (toAngle > card.getAngle() && (card.getAngle() + rotationSpeed >= toAngle))
                    card.setAngle(toAngle);
                else
                    card.setAngle(card.getAngle() + rotationSpeed);

            } else {
                if (toAngle < card.getAngle() && (card.getAngle() + rotationSpeed <= toAngle))
                    card.setAngle(toAngle);
                else
                    card.setAngle(card.getAngle() + rotationSpeed);
            }
        }

        // Once the position is done, snaps the angle if it is within one step of the target.
        if (alpha == 1f && Math.abs(toAngle - card.getAngle()) < rotationSpeed) {
            card.setAngle(toAngle);
        }

        this.card.update();

        if((card.getAngle()==toAngle||rotationSpeed==0)&&alpha==1f)
            System.currentTimeMillis();

        return (card.getAngle()==toAngle||rotationSpeed==0)&&alpha==1f;
    }

    public CardAction setup(Card target, float destX, float destY, float destZ, float destAngle, float speed, float rotationSpeed){
        setup(target);

        this.toPosition.set(destX,destY,destZ);


        this.toAngle = destAngle;

        // Java's % keeps the sign, so for example -90 becomes 270 after adding 360, and 450
        // becomes 90.
        this.toAngle%=360;
        if(this.toAngle<0)
            this.toAngle+=360;

        this.rotationSpeed = rotationSpeed;

        this.speed = speed;

        // With no rotation speed the angle is set immediately, which lets the end condition rely
        // on position alone.
        if(rotationSpeed==0&&toAngle!=card.getAngle()) {
            card.setAngle(toAngle);
        }

        return this;
    }

    public CardAction setup(Card target, float destX, float destY, float destAngle, float speed, float rotationSpeed){
        // Depth is derived as -|x|, the same way as in MoveInstantAction.
        return setup(target,destX,destY,-Math.abs(destX),destAngle,speed,rotationSpeed);
    }

    public CardAction setup(Card target, float destX, float destY, float speed){
        // Keeps the card's current angle and disables rotation, so only the position moves.
        return setup(target,destX,destY,target.getAngle(),speed,0);
    }

    @Override
    public String toString() {
        return "Moving " + this.card + " from " + this.fromPosition + " to " + this.toPosition;
    }
}
