package tech.dorberen.yousuck.messenger;

/**
 * This event indicates that the round timer has expired.
 */
public class RoundTimerExpired extends Message {}
