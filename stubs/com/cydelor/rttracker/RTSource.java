// Stand-in for the native tracker's input frame (com.cydelor.rttracker.RTSource).
package com.cydelor.rttracker;

public class RTSource {
    public byte[] data;
    public byte[] nv21;
    public int width;
    public int height;
    public int format;
    public int rotation;
    public boolean faceMode = true;
    public boolean needTrackFace = true;
    public boolean detectFace = true;
}
