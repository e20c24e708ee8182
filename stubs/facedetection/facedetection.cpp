// Stand-in for the native library "facedetection", which no registry here serves: facedetect finds
// faces on the RGBA Mat it is given with OpenCV's frontal-face Haar cascade (Debian's opencv-data)
// and returns them as org.dp.facedetection.Face[] in that Mat's pixels.
#include <jni.h>
#include <cmath>
#include <vector>
#include <opencv2/imgproc.hpp>
#include <opencv2/objdetect.hpp>

static const char *CASCADE = "/usr/share/opencv4/haarcascades/haarcascade_frontalface_default.xml";

extern "C" JNIEXPORT jobjectArray JNICALL
Java_com_elvomex_yt_service_FaceScreenshotService_facedetect(JNIEnv *env, jobject, jlong matAddr) {
    static cv::CascadeClassifier cascade(CASCADE);
    cv::Mat &rgba = *reinterpret_cast<cv::Mat *>(matAddr);
    cv::Mat gray;
    cv::cvtColor(rgba, gray, cv::COLOR_RGBA2GRAY);
    cv::equalizeHist(gray, gray);
    std::vector<cv::Rect> rects;
    std::vector<int> levels;
    std::vector<double> weights;
    if (!cascade.empty()) {
        cascade.detectMultiScale(gray, rects, levels, weights, 1.1, 3, 0, cv::Size(), cv::Size(), true);
    }

    jclass faceClass = env->FindClass("org/dp/facedetection/Face");
    jclass rectClass = env->FindClass("org/opencv/core/Rect");
    jmethodID faceInit = env->GetMethodID(faceClass, "<init>", "()V");
    jmethodID rectInit = env->GetMethodID(rectClass, "<init>", "(IIII)V");
    jfieldID faceRect = env->GetFieldID(faceClass, "faceRect", "Lorg/opencv/core/Rect;");
    jfieldID faceConfidence = env->GetFieldID(faceClass, "faceConfidence", "I");
    jobjectArray result = env->NewObjectArray((jsize) rects.size(), faceClass, nullptr);
    for (size_t i = 0; i < rects.size(); i++) {
        const cv::Rect &r = rects[i];
        jobject rect = env->NewObject(rectClass, rectInit, r.x, r.y, r.width, r.height);
        jobject face = env->NewObject(faceClass, faceInit);
        env->SetObjectField(face, faceRect, rect);
        // the cascade's last-stage weight: the further above its threshold, the surer the face
        env->SetIntField(face, faceConfidence, i < weights.size() ? (jint) std::lround(weights[i] * 100) : 0);
        env->SetObjectArrayElement(result, (jsize) i, face);
        env->DeleteLocalRef(rect);
        env->DeleteLocalRef(face);
    }
    return result;
}
