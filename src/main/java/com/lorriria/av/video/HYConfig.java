/*
 * Holds two shared integer limits for landmark data and face detection.
 */
package com.lorriria.av.video;

public class HYConfig {

    public  static final int landmark_num = 6263;

    public static final int MAX_DETECT_FACE_NUM = 5;

}
