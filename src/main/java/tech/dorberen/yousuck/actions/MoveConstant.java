/*
 * Moves the card a fixed distance per update, ignoring delta, in a straight line toward the goal.
 * The direction is recomputed from the card's current position on every update. When the next step
 * would overshoot, or the card is already at the goal, the card snaps to the goal and the action
 * finishes.
 */
package tech.dorberen.yousuck.actions;

import tech.dorberen.yousuck.client.Card;

/**A kinematic move action that uses constant movement */
public class MoveConstant extends CardAction {

    private float   goalX,
                    goalY,
                    goalZ,
                    destX,
                    destY,
                    destZ,
                    dist,
                    speed,
                    travelX,
                    travelY,
                    travelZ;

    private double distTravel;

    @Override
    public void reset() {
        reset = true;
    }

    @Override
    public boolean update(float delta, CardActionEngine cardActionEngine) {
        // Only sets the flag; this action keeps no start state.
        if(!reset)
            reset();
        destX = goalX-card.position.x;
        destY = goalY-card.position.y;
        destZ = goalZ-card.position.z;

        // Example: from (0,0,0) to (3,4,0) at speed 2, dist is 5, the unit direction is
        // (0.6,0.8,0) and the step is (1.2,1.6,0). The card reaches (2.4,3.2,0) after two updates
        // and snaps on the third, when 1 remains.
        dist =(float) Math.sqrt(destX*destX+destY*destY+destZ*destZ);

        destX/=dist;
        destY/=dist;
        destZ/=dist;

        travelX = destX*speed;
        travelY = destY*speed;
        travelZ = destZ*speed;

        // Equals the absolute value of speed, since the direction vector has length one.
        distTravel = Math.sqrt(travelX*travelX+travelY*travelY+travelZ*travelZ);
        // already at the goal: the normalised direction is NaN, so snap instead
        if(dist==0||distTravel>dist){
            card.setPosition(goalX,goalY,goalZ);
            return true;
        }

        card.setPosition(card.position.x+travelX,card.position.y+travelY,card.position.z+travelZ);


        return false;
    }

    /**
     * The inherited setup sets the card and clears the reset flag.
     */
    public CardAction setup(Card target,float destX,float destY,float destZ,float speed){
        setup(target);
        this.goalX = destX;
        this.goalY = destY;
        this.goalZ = destZ;
        this.speed = speed;
        return this;
    }

}
