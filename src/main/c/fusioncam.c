/*
 * The native half of com.selvotra.fusioncam.FusionCamAndroid: pins a frame array so that its
 * address can be handed to Unity, and releases it again without changing the array.
 */
#include <jni.h>
#include <stdint.h>

JNIEXPORT jlong JNICALL Java_com_selvotra_fusioncam_FusionCamAndroid_pinArray(
    JNIEnv *env, jclass cls, jbyteArray arr) {
  return (jlong) (intptr_t) (*env)->GetByteArrayElements(env, arr, NULL);
}

JNIEXPORT void JNICALL Java_com_selvotra_fusioncam_FusionCamAndroid_releaseArray(
    JNIEnv *env, jclass cls, jbyteArray arr, jlong address) {
  (*env)->ReleaseByteArrayElements(env, arr, (jbyte *) (intptr_t) address, JNI_ABORT);
}
