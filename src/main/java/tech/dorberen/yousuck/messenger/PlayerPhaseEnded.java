package tech.dorberen.yousuck.messenger;

/**
 * This event tells that the player phase has ended.
 */
public class PlayerPhaseEnded extends Message{}
