/*
 * Lists the ways screens play tracks; STREAM is the only value.
 */
package com.pelsazo.Dubstep.Radio;

/**
 * How the screens play their tracks. Streaming is the only kind.
 */
public enum PlayerType {
    STREAM
}
