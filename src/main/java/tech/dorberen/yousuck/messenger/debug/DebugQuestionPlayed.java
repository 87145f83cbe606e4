package tech.dorberen.yousuck.messenger.debug;

import tech.dorberen.yousuck.messenger.Message;

/**
 * Debug event
 */
public class DebugQuestionPlayed extends Message {
}
