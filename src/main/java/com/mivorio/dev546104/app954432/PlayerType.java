package com.mivorio.dev546104.app954432;

/** How AudioService plays a track: streamed from where it is. */
public enum PlayerType {
    STREAM
}
