/*
 * Holds one detected face: its OpenCV rectangle, angle and confidence.
 */
package org.dp.facedetection;

import org.opencv.core.Rect;

public class Face {
    public Rect faceRect;
    public int faceAngle;
    public int faceConfidence;

    public Face() {
    }
}
