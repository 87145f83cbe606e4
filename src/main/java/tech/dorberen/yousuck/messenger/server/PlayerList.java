package tech.dorberen.yousuck.messenger.server;

import com.badlogic.gdx.utils.Array;

import tech.dorberen.yousuck.messenger.Message;

/**
 * Signal that holds list of players
 */
public class PlayerList extends Message {
	public Array<String> players;

	/**
	 * Keeps the passed array itself, so later changes to it show here.
	 */
	public PlayerList(Array<String> players) {
		this.players = players;
	}
}
