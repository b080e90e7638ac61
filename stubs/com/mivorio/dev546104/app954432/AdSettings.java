// Stand-in for the ad network's settings: the places an ad may take on a screen.
package com.mivorio.dev546104.app954432;

public final class AdSettings {

    private AdSettings() {
    }

    public enum Position {
        CONTENT
    }
}
