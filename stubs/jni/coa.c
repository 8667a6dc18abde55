/*
 * Stand-in for the game's native engine, libcoa.so, which cannot be had here; the engine is not
 * rebuilt. Each native method of com.sylarix.coa.EngineProxy logs one line, its name and its
 * arguments, through android.util.Log under the tag "engine". nativeInit answers whether the main
 * file can be read, getString answers the name it is given, and the others return nothing.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <unistd.h>

#define ENGINE(name) Java_com_sylarix_coa_EngineProxy_##name

static void engine_log(JNIEnv *env, const char *format, ...)
{
	char line[4096];
	va_list args;
	jclass log;
	jmethodID info;

	va_start(args, format);
	vsnprintf(line, sizeof line, format, args);
	va_end(args);
	log = (*env)->FindClass(env, "android/util/Log");
	info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "engine"),
			(*env)->NewStringUTF(env, line));
}

/* Copies a Java string into buffer, or "null" for a null reference. */
static const char *text(JNIEnv *env, jstring string, char *buffer, size_t size)
{
	const char *chars;

	if (string == NULL) {
		snprintf(buffer, size, "null");
		return buffer;
	}
	chars = (*env)->GetStringUTFChars(env, string, NULL);
	snprintf(buffer, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, string, chars);
	return buffer;
}

JNIEXPORT jboolean JNICALL ENGINE(nativeInit)(JNIEnv *env, jclass cls, jstring main, jstring patch,
		jstring doc)
{
	char m[1024], p[1024], d[1024];

	engine_log(env, "nativeInit %s %s %s", text(env, main, m, sizeof m), text(env, patch, p, sizeof p),
			text(env, doc, d, sizeof d));
	return main != NULL && access(m, R_OK) == 0;
}

JNIEXPORT void JNICALL ENGINE(nativeResize)(JNIEnv *env, jclass cls, jint width, jint height)
{
	engine_log(env, "nativeResize %d %d", width, height);
}

JNIEXPORT void JNICALL ENGINE(nativeRender)(JNIEnv *env, jclass cls)
{
	engine_log(env, "nativeRender");
}

JNIEXPORT void JNICALL ENGINE(nativeDestroy)(JNIEnv *env, jclass cls)
{
	engine_log(env, "nativeDestroy");
}

JNIEXPORT void JNICALL ENGINE(nativeUploadGPUResources)(JNIEnv *env, jclass cls)
{
	engine_log(env, "nativeUploadGPUResources");
}

JNIEXPORT void JNICALL ENGINE(nativeUnloadGPUResources)(JNIEnv *env, jclass cls)
{
	engine_log(env, "nativeUnloadGPUResources");
}

JNIEXPORT void JNICALL ENGINE(nativeResume)(JNIEnv *env, jclass cls)
{
	engine_log(env, "nativeResume");
}

JNIEXPORT void JNICALL ENGINE(nativePause)(JNIEnv *env, jclass cls)
{
	engine_log(env, "nativePause");
}

JNIEXPORT void JNICALL ENGINE(nativeTouchStart)(JNIEnv *env, jclass cls, jint x, jint y)
{
	engine_log(env, "nativeTouchStart %d %d", x, y);
}

JNIEXPORT void JNICALL ENGINE(nativeTouch)(JNIEnv *env, jclass cls, jint x, jint y)
{
	engine_log(env, "nativeTouch %d %d", x, y);
}

JNIEXPORT void JNICALL ENGINE(nativeTouchEnd)(JNIEnv *env, jclass cls, jint x, jint y)
{
	engine_log(env, "nativeTouchEnd %d %d", x, y);
}

JNIEXPORT void JNICALL ENGINE(nativeMpgXmlLoaded)(JNIEnv *env, jclass cls, jstring xml)
{
	char x[2048];

	engine_log(env, "nativeMpgXmlLoaded %s", text(env, xml, x, sizeof x));
}

JNIEXPORT void JNICALL ENGINE(nativeMpgPageOpened)(JNIEnv *env, jclass cls)
{
	engine_log(env, "nativeMpgPageOpened");
}

JNIEXPORT void JNICALL ENGINE(nativeBackPressed)(JNIEnv *env, jclass cls)
{
	engine_log(env, "nativeBackPressed");
}

JNIEXPORT void JNICALL ENGINE(nativeMailSplashSent)(JNIEnv *env, jclass cls)
{
	engine_log(env, "nativeMailSplashSent");
}

JNIEXPORT void JNICALL ENGINE(buyFullVersionCallback)(JNIEnv *env, jclass cls, jboolean ok)
{
	engine_log(env, "buyFullVersionCallback %s", ok ? "true" : "false");
}

JNIEXPORT jstring JNICALL ENGINE(getString)(JNIEnv *env, jclass cls, jstring name)
{
	char n[1024];

	engine_log(env, "getString %s", text(env, name, n, sizeof n));
	return name;
}

JNIEXPORT void JNICALL ENGINE(setPlayerName)(JNIEnv *env, jclass cls, jstring name)
{
	char n[1024];

	engine_log(env, "setPlayerName %s", text(env, name, n, sizeof n));
}
