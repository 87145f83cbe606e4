package tech.dorberen.yousuck.messenger;

import java.util.UUID;

/**
 * An event indicating the UUID of the dealers selected winning card.
 */
public class SelectedWinningCard extends Message {
    /** The uuid. */
    public UUID uuid;

    /**
     * Instantiates a new selected winning card event.
     *
     * @param uuid the uuid of the winning card
     */
    public SelectedWinningCard(UUID uuid) {
        this.uuid = uuid;
    }

    /** Instantiates a new selected winning card event. */
    public SelectedWinningCard() {
        // Leaves uuid null, so receivers must handle a missing uuid.
        this.uuid = null;
    }
}
