/*
 * One callback method receiving a frame's bytes, length, size, rotation and tracking index.
 */
package com.lorriria.av.video;

public interface  ITMGVideoDataCallback {
void OnVideoDataCallback(int reserved,int eRotation, int width, int height,long gTrackingIndex ,byte []data,int length);
};
