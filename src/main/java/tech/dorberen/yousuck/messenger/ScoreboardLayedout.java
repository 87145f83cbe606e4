package tech.dorberen.yousuck.messenger;

/**
 * This event indicates that the score board is laid out.
 */
public class ScoreboardLayedout extends Message {}
