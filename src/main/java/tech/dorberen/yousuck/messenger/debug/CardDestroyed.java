package tech.dorberen.yousuck.messenger.debug;

import tech.dorberen.yousuck.messenger.Message;

/**
 * Internal signal
 */
public class CardDestroyed extends Message {
}
