package tech.dorberen.yousuck.messenger;

/**
 * A message that announces the fact that the layout has finished.
 */
public class LayoutComplete extends Message {
    /**
     * Stays false when the no-arg constructor is used.
     */
    private boolean debug;

    /**
     * Instantiates a new layout complete.
     */
    public LayoutComplete(){}

    /**
     * Instantiates a new layout complete.
     *
     * @param debug is debug enabled
     */
    public LayoutComplete(boolean debug) {
        this.debug = debug;
    }

    /**
     * Checks if is debug.
     *
     * @return true, if is debug
     */
    public boolean isDebug() {
        return debug;
    }
}
