package com.evvirio.nimrecord.integrations.adb

/**
 * A transient inline notice under the USB card.
 */
enum class UsbNotice {
    /**
     * NONE is the state with no inline notice under the card.
     */
    NONE,

    /** The chosen default mode changes the data mode. */
    DATA_MODE_RISK,

    /** We could not read the current USB mode, so we will not guess. */
    COULD_NOT_CHECK
}
