package tech.dorberen.yousuck.server;

/**
 * Represents the other clients when they are in the waiting room as players
 */
public class Player {
    public String name;

    public int score;
    public STATE state;

    /**
     * New players start with score 0 in WAITING_FOR_NEXT_ROUND.
     */
    public Player(String name){
        this.name = name;
        this.score = 0;
        this.state = STATE.WAITING_FOR_NEXT_ROUND;
    }

    /**
     * For Kryo. It leaves name and state null and score 0.
     */
    public Player(){}

    public Player(String name, int score){
        this(name);
        this.score = score;
    }

    //Can be used when debugging
    public String toString(){
        return name + " - " + score + " - " + state;
    }

    /**
     * Registered with Kryo in Network.register, so it travels inside Player objects.
     */
    protected enum STATE {
        WAITING_FOR_NEXT_ROUND,
        WAITING_FOR_HAND,
        RECEIVED_CARDS,
        PLAYED_CARDS,
        DEALER,
        TIMEOUT
    }

}
