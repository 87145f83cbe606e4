package tech.dorberen.yousuck.actions;

import tech.dorberen.yousuck.client.Card;

public class RotateOverTimeAction extends CardAction{
    public float toAngle;

    public float rotationSpeed;

    @Override
    public void reset(){

    }

    @Override
    public boolean update(float delta, CardActionEngine cardActionEngine) {
        boolean finished = true;
        // Finishes only when the angle equals toAngle; the step is per update and ignores delta.
        // A step that would reach or pass toAngle snaps to it.
        if(card.getAngle()!=toAngle){
            float remaining = ((toAngle - card.getAngle()) % 360 + 360) % 360;
            card.setAngle(remaining <= rotationSpeed ? toAngle : card.getAngle()+rotationSpeed);
            if(card.getAngle()!=toAngle)
                finished = false;
        }
        return finished;
    }


    public CardAction setup(Card target, float destAngle, float rotationSpeed){
        setup(target);
        // Normalise the target to [0,360); e.g. -90 becomes 270.
        this.toAngle = destAngle%360;
        if(this.toAngle<0)
            this.toAngle+=360;
        this.rotationSpeed = rotationSpeed;
        return this;
    }

    @Override
    public String toString() {
        return "Rotating " + this.card + " from " + this.card.getAngle() + " to " + this.toAngle;
    }

}
