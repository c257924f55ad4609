/*
 * Stand-in for the native library that the Titanium host builds for this module and loads
 * before it calls bootstrap(). The host's real bootstrap binds the module into its JavaScript
 * runtime, which is not here, so this one only gives nativeBootstrap() a body to link to.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_ti_notificare_NotificareTitaniumAndroidBootstrap_nativeBootstrap(JNIEnv *env, jobject module)
{
    (void) env;
    (void) module;
}
