package tech.dorberen.yousuck.messenger;

/**
 * An event for telling the game that it is starting.
 */
public class GameStarted extends Message {}
