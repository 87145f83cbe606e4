package tech.dorberen.yousuck.messenger;

/**
 * An event indicating that the selected card has changed.
 */
public class SelectedCardChanged extends Message {}
