/*
 * Lists the playback modes; STREAM is the only one defined.
 */
package com.lorvedex.musikdjremix;

/**
 * How the audio screens play tracks.
 */
public enum PlayerType {
    STREAM
}
