package mygame;

/**
 *  Stats mode for communicating over the network.
 */
public enum Mode {
    Normal,
    /**
     * Ping has no special send path in StateAccumulator.flush, so nothing is sent for it there.
     */
    Ping,
    Size,
    Frequency,
    Done;
}
