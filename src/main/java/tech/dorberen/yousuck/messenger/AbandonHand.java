package tech.dorberen.yousuck.messenger;

/**
 * This event is sent to players to tell them to kill their hand.
 */
public class AbandonHand extends Message {}
