package tech.dorberen.yousuck.messenger;

/**
 * This event created whenever a keyboard key is pressed.
 */
public class KeyPressed extends Message {
    /** The key. */
    public Key key;

    /**
     * Instantiates a new key pressed.
     *
     * @param key the key that was pressed
     */
    public KeyPressed(Key key) {
        // Senders such as TestPlayer fake input with these same values.
        this.key = key;
    }

    /**
     * The Enum Key.
     */
    public enum Key {
        /** Up key. */
        UP, 
        /** Down key. */
        DOWN, 
        /** Left key. */
        LEFT, 
        /** Right key. */
        RIGHT, 
        /** Select key. */
        SELECT
    }
}
