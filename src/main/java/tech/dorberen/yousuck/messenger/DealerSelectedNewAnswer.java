package tech.dorberen.yousuck.messenger;

import java.util.UUID;

/**
 * This event indicates that the dealer has selected a new answer to preview on their table.
 */
public class DealerSelectedNewAnswer extends Message {
    /** The UUID selected (marked as a {@link UUID}). */
    public UUID selected;

    /**
     * Instantiates a new dealer selected new answer.
     *
     * @param uuid the UUID (marked as a {@link String}).
     */
    public DealerSelectedNewAnswer(String uuid) {
        // UUID.fromString throws IllegalArgumentException on a malformed string and
        // NullPointerException on null.
        this.selected = UUID.fromString(uuid);
    }

    /**
     * Instantiates a new dealer selected new answer.
     *
     * @param uuid the UUID (marked as a {@link UUID}).
     */
    public DealerSelectedNewAnswer(UUID uuid) {
        // Stored as given; null is not rejected here.
        this.selected = uuid;
    }
}
