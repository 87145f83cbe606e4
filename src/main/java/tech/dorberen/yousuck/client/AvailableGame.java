/*
 * Describes a game seen on the network: its name, host address, player names, capacity and when it
 * was last seen. It formats itself for a list as the name plus a connected/max count.
 */
package tech.dorberen.yousuck.client;

import java.net.InetAddress;

public class AvailableGame {
    public InetAddress ipAddress;
    public String gameName;
    public String[] currentPlayers;
    public int maxPlayers;
    public int connectedPlayers;
    public long lastSeen;


    public AvailableGame(String gameName, int maxPlayers) {

        this.gameName = gameName;
        this.maxPlayers = maxPlayers;
        // Placeholder entry that the full constructor recognises and counts as zero players.
        this.currentPlayers = new String[]{"[No Players Connected]"};
    }

    public AvailableGame(InetAddress addr) {
        this.ipAddress = addr;
    }

    /**
     * Stamps lastSeen with the current time. connectedPlayers is 0 when the list holds only the
     * placeholder and the list length otherwise, e.g. {"ann", "bob"} gives 2.
     */
    AvailableGame(String gameName, InetAddress address, int maxPlayers, String[] currentPlayers) {
        this(gameName, maxPlayers);
        this.ipAddress = address;
        this.currentPlayers = currentPlayers;
        this.lastSeen = System.currentTimeMillis();
        this.connectedPlayers = currentPlayers.length == 1 && currentPlayers[0].equals("[No Players Connected]") ? 0 : currentPlayers.length;
    }

    @Override
    public String toString() {
        // A negative maxPlayers shows the bare name. Otherwise it shows counts, e.g. name "Lobby"
        // with 2 of 6 gives "Lobby (2/6)".
        return maxPlayers > -1 ? gameName + " (" + connectedPlayers + "/" + maxPlayers + ")" : gameName;
    }
}
