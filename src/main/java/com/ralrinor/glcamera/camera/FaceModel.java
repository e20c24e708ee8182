/*
 * Plain mutable holder for a detected face: a float top-left corner plus two integer sizes, with
 * no behaviour.
 */
package com.ralrinor.glcamera.camera;

/**
 * 脸部model
 */
public class FaceModel {
    //左上角
    public float left;
    /**
     * Paired with left to give the corner point.
     */
    public float top;
    //长度
    public int xBili;
    public int YBili;
}
