/*
 * Stand-in for the native library "device" (libdevice.so), which is not to be had: a thin JNI shim for
 * every native method of com.lanlanix.device.JniImp, and for stopNative of
 * com.lanlanix.device.util.AttachmentNative (its only native that is reached: nothing calls
 * AttachmentNative.start). Each function hands the call on to the static method of the same name in the
 * Java class standin.DeviceLibrary (stubs/java), which holds the logic. FindClass from a native method
 * resolves through the class loader of the class that declares it, so each Robolectric sandbox reaches its
 * own copy of the stand-in. Built by the Maven build with the machine's gcc (no architecture flags).
 */
#include <jni.h>

#define LIB "standin/DeviceLibrary"
#define STR "Ljava/lang/String;"
#define BYTES "[B"

static jmethodID find(JNIEnv *env, jclass *cls, const char *name, const char *sig) {
    *cls = (*env)->FindClass(env, LIB);
    return *cls == NULL ? NULL : (*env)->GetStaticMethodID(env, *cls, name, sig);
}

/* void natives of JniImp: the instance itself is not passed on */
#define V(name, sig, params, ...)                                                    \
    JNIEXPORT void JNICALL Java_com_lanlanix_device_JniImp_##name params {           \
        jclass c;                                                                    \
        jmethodID m = find(env, &c, #name, sig);                                     \
        if (m != NULL) (*env)->CallStaticVoidMethod(env, c, m, ##__VA_ARGS__);       \
    }

/* object-returning natives of JniImp */
#define O(type, name, sig, params, ...)                                              \
    JNIEXPORT type JNICALL Java_com_lanlanix_device_JniImp_##name params {           \
        jclass c;                                                                    \
        jmethodID m = find(env, &c, #name, sig);                                     \
        return m == NULL ? NULL : (type)(*env)->CallStaticObjectMethod(env, c, m, ##__VA_ARGS__); \
    }

/* natives of AttachmentNative: the object is passed on */
#define A(name)                                                                      \
    JNIEXPORT void JNICALL Java_com_lanlanix_device_util_AttachmentNative_##name(JNIEnv *env, jobject self) { \
        jclass c;                                                                    \
        jmethodID m = find(env, &c, #name, "(Lcom/lanlanix/device/util/AttachmentNative;)V"); \
        if (m != NULL) (*env)->CallStaticVoidMethod(env, c, m, self);                \
    }

V(setDeviceCallback, "(Lcom/lanlanix/device/listener/DeviceListener;)V", (JNIEnv *env, jobject self, jobject l), l)
V(setPackCallback, "(Lcom/lanlanix/device/listener/PackListener;)V", (JNIEnv *env, jobject self, jobject l), l)
V(injectData, "(" BYTES ")V", (JNIEnv *env, jobject self, jbyteArray b), b)
O(jbyteArray, getFixData, "(" BYTES ")" BYTES, (JNIEnv *env, jobject self, jbyteArray b), b)
O(jobject, getFixDataList, "(" BYTES "I)Ljava/util/List;", (JNIEnv *env, jobject self, jbyteArray b, jint size), b, size)
V(setCommand, "(" BYTES ")V", (JNIEnv *env, jobject self, jbyteArray b), b)
V(setSFRRate, "(I)V", (JNIEnv *env, jobject self, jint r), r)
V(setMXRate, "(I)V", (JNIEnv *env, jobject self, jint r), r)
V(setIMURate, "(I)V", (JNIEnv *env, jobject self, jint r), r)
V(setRate, "(IZ)V", (JNIEnv *env, jobject self, jint r, jboolean z), r, z)
V(setRTCMStatus, "(IZ)V", (JNIEnv *env, jobject self, jint t, jboolean z), t, z)
V(setRTCMWhitelist, "(IZ)V", (JNIEnv *env, jobject self, jint t, jboolean z), t, z)
V(setNMEAEnable, "(" STR "Z)V", (JNIEnv *env, jobject self, jstring s, jboolean z), s, z)
V(injectFixData, "(" BYTES ")V", (JNIEnv *env, jobject self, jbyteArray b), b)
O(jintArray, getRTCMType, "(" BYTES ")[I", (JNIEnv *env, jobject self, jbyteArray b), b)
V(setDeviceId, "(" STR STR ")V", (JNIEnv *env, jobject self, jstring sn, jstring id), sn, id)
O(jobjectArray, update, "(" STR STR ")[" BYTES, (JNIEnv *env, jobject self, jstring p, jstring e), p, e)
V(closeDeviceNtrip, "()V", (JNIEnv *env, jobject self))
V(removeListener, "()V", (JNIEnv *env, jobject self))
V(refreshDeviceInfo, "()V", (JNIEnv *env, jobject self))
V(sendCheckFW, "()V", (JNIEnv *env, jobject self))
V(startBDPA, "(" STR STR STR STR STR "I" STR STR "Z)V",
  (JNIEnv *env, jobject self, jstring k, jstring s, jstring id, jstring t, jstring root, jint flag, jstring log,
   jstring sock, jboolean wgs), k, s, id, t, root, flag, log, sock, wgs)
O(jbyteArray, setLocation, "(DDD)" BYTES, (JNIEnv *env, jobject self, jdouble lat, jdouble lon, jdouble height), lat, lon, height)
V(setNtripConfig, "(" STR "I" STR STR "I)V",
  (JNIEnv *env, jobject self, jstring ip, jint port, jstring mp, jstring acc, jint mode), ip, port, mp, acc, mode)
O(jdoubleArray, parseStationLocation, "(" BYTES ")[D", (JNIEnv *env, jobject self, jbyteArray b), b)
V(injectNmea, "(" STR "I)V", (JNIEnv *env, jobject self, jstring s, jint n), s, n)
V(injectEphemeris, "(" BYTES "JDDD" STR ")V",
  (JNIEnv *env, jobject self, jbyteArray data, jlong time, jdouble lat, jdouble lon, jdouble alt, jstring type), data, time, lat, lon, alt, type)
V(setLaserStatus, "(Z)V", (JNIEnv *env, jobject self, jboolean z), z)

A(stopNative)
