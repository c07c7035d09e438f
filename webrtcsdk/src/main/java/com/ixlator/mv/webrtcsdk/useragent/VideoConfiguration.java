/*
 * Holds video settings as public mutable fields with defaults: camera capture of 640x480 at 15
 * frames per second, plus position and size values for a local view while connecting and once
 * connected, and for a remote view.
 */
package com.ixlator.mv.webrtcsdk.useragent;

/**
 * Video configuration class
 *
 * Represents various configuration options for video
 */

public class VideoConfiguration {

    public int cameraWidth = 640;
    public int cameraHeight = 480;
    public int cameraFrameRate = 15;

    public int LOCAL_X_CONNECTING = 0;
    public int LOCAL_Y_CONNECTING = 0;
    public int LOCAL_WIDTH_CONNECTING = 100;
    public int LOCAL_HEIGHT_CONNECTING = 100;
    public int LOCAL_X_CONNECTED = 72;
    public int LOCAL_Y_CONNECTED = 72;
    public int LOCAL_WIDTH_CONNECTED = 25;
    public int LOCAL_HEIGHT_CONNECTED = 25;
    public int REMOTE_X = 0;
    public int REMOTE_Y = 0;
    public int REMOTE_WIDTH = 100;
    public int REMOTE_HEIGHT = 100;
}
