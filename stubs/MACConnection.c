/*
 * Stand-in for the maker's native licence library MACConnection, which
 * can't be had here. It exports the four native methods of
 * apisub.LicensedConnection and always refuses: no licensed message is
 * ever produced and no message, key or session is ever valid.
 */
#include <jni.h>

JNIEXPORT jbyteArray JNICALL Java_apisub_LicensedConnection__1getLicensedTrn
  (JNIEnv *env, jobject self, jbyteArray trn, jboolean newSession)
{
    return NULL;
}

JNIEXPORT jboolean JNICALL Java_apisub_LicensedConnection__1isValidTrn
  (JNIEnv *env, jobject self, jbyteArray trn)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_apisub_LicensedConnection__1saveKey
  (JNIEnv *env, jobject self)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_apisub_LicensedConnection__1isKeySaved
  (JNIEnv *env, jobject self)
{
    return JNI_FALSE;
}
