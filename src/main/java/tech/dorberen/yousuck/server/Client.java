/*
 * Per-connection server state: the KryoNet Connection plus its player, UUID, registration flag,
 * remote-display flag, hand and played cards.
 */
package tech.dorberen.yousuck.server;

import com.badlogic.gdx.utils.Array;
import com.esotericsoftware.kryonet.Connection;

import java.util.UUID;

/**
 * Wrapper for KryoNet Connection so we can store additional client references
 */
public class Client extends Connection {
    public Player player;
    public UUID uuid;
    public boolean established = false;
    public boolean remoteDisplay = false;
    /**
     * Typed with CardInfo.class so toArray returns a CardInfo[] rather than an Object[].
     */
    public Array<CardInfo> cards = new Array<CardInfo>(CardInfo.class);
    public Array<CardInfo> playedCard = new Array<CardInfo>(CardInfo.class);

    protected Client(){

    }

    @Override
    public String toString(){
        // Prefers the player's description, then the remote-display label, then a not-connected
        // label.
        if(player != null){
            return player.toString();
        } else if (remoteDisplay) {
            return "Remote Display";
        } else {
            return "Not connected";
        }
    }
}
