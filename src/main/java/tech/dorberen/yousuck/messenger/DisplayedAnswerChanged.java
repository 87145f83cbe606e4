package tech.dorberen.yousuck.messenger;

import java.util.UUID;

/**
 * This event indicates that the displayed dealer answer has changed. This happens when the dealer 
 * selects a different answer to preview.
 */
public class DisplayedAnswerChanged extends Message {
    /** The selected UUID. */
    public UUID selected;

    /**
     * Instantiates a new displayed answer changed.
     *
     * @param uuid the amended UUID (as {@link String}).
     */
    public DisplayedAnswerChanged(String uuid) {
        // UUID.fromString throws IllegalArgumentException on a malformed string and
        // NullPointerException on null.
        this.selected = UUID.fromString(uuid);
    }

    /**
     * Instantiates a new displayed answer changed.
     *
     * @param uuid the UUID to amend (as {@link UUID}).
     */
    public DisplayedAnswerChanged(UUID uuid) {
        // Stored as given; null is not rejected here.
        this.selected = uuid;
    }
}
