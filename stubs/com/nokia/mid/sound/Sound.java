package com.nokia.mid.sound;

/**
 * Plain stand-in for Nokia's sound API: the speaker is a device, so the tunes are not played.
 */
public class Sound {
    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }

    public void release() {
    }
}
