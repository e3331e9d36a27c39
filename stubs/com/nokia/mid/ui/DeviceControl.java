package com.nokia.mid.ui;

/**
 * Plain stand-in for Nokia's UI API: the vibrator is a device, so a buzz does nothing here.
 */
public class DeviceControl {
    public static void startVibra(int frequency, long duration) {
    }
}
