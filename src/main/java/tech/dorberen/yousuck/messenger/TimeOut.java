package tech.dorberen.yousuck.messenger;

/**
 * This event indicates that this client has timed out.
 */
public class TimeOut extends Message {
    
}
