package com.drasaren.Media.zaman.jamil2020;

/** How the player gets its audio: STREAM plays it from its source. */
public enum PlayerType {
    STREAM
}
