package tech.dorberen.yousuck.messenger;

/**
 * The root Message object in the messaging system.
 */
public abstract class Message {
    /** The stack this message was created at. */
    public Throwable stack;
    
    /** The number of seconds to delay this message before sending it. */
    public float delay = 0.0f;

    /** the id of the sender */
    public int id = -1;
}
