package com.ralrinor.glcamera.utils;

import android.media.FaceDetector;

import org.dp.facedetection.Face;

import java.util.List;

/**
 * EventBus message with the faces found on one frame: opencvFaces from the native detector, or
 * faces from the platform detector when opencvFaces is null.
 */
public class FaceEventBus {
    public Face[] opencvFaces;
    public List<FaceDetector.Face> faces;

    public FaceEventBus(Face[] opencvFaces) {
        this.opencvFaces = opencvFaces;
    }
}
