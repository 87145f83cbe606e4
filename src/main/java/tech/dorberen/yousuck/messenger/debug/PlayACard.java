/*
 * Debug message asking for a card to be played, carrying a shuffle flag.
 */
package tech.dorberen.yousuck.messenger.debug;

import tech.dorberen.yousuck.messenger.Message;

/**
 * Debug event
 */
public class PlayACard extends Message {
	public boolean shuffle;

	public PlayACard(boolean shuffle) {
		this.shuffle = shuffle;
	}
}
