package tech.dorberen.yousuck.messenger;

/**
 * This event indicates that the round is starting.
 */
public class RoundStarting extends Message {}
