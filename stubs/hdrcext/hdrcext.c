/*
 * Stand-in for the maker's native client library hdrcext, which can't be had (see README.md,
 * "Stand-ins"). This file holds the JNI entry points and nothing else: each one hands its call to
 * the static Java method of the same name in stubs/hdrcext/java/hdrcext/<SDK class>Stub, passing
 * the calling object (the jclass for static natives) first, then its own arguments, and returns
 * what that method returns. Java exceptions thrown there reach the SDK's caller unchanged.
 * It is compiled against the headers that javac -h writes, so an entry point that disagrees with
 * its Java declaration fails the build.
 */
#include <jni.h>
#include <string.h>
#include "com_solmelin_hdrcext_JNICalls.h"

typedef struct { jclass cls; jmethodID mid; } target;

/* Finds the stand-in method by class, name and argument count, once per entry point. */
static jmethodID lookup(JNIEnv *env, target *t, const char *cls, const char *name, int nargs)
{
	if (t->mid)
		return t->mid;
	jclass c = (*env)->FindClass(env, cls);
	if (!c)
		return NULL;
	jclass classClass = (*env)->FindClass(env, "java/lang/Class");
	jclass methodClass = (*env)->FindClass(env, "java/lang/reflect/Method");
	jmethodID getMethods = (*env)->GetMethodID(env, classClass, "getDeclaredMethods", "()[Ljava/lang/reflect/Method;");
	jmethodID getName = (*env)->GetMethodID(env, methodClass, "getName", "()Ljava/lang/String;");
	jmethodID getCount = (*env)->GetMethodID(env, methodClass, "getParameterCount", "()I");
	jobjectArray methods = (*env)->CallObjectMethod(env, c, getMethods);
	jsize n = (*env)->GetArrayLength(env, methods);
	for (jsize i = 0; i < n && !t->mid; i++) {
		jobject m = (*env)->GetObjectArrayElement(env, methods, i);
		jstring mname = (*env)->CallObjectMethod(env, m, getName);
		const char *s = (*env)->GetStringUTFChars(env, mname, NULL);
		if (strcmp(s, name) == 0 && (*env)->CallIntMethod(env, m, getCount) == nargs) {
			t->cls = (*env)->NewGlobalRef(env, c);
			t->mid = (*env)->FromReflectedMethod(env, m);
		}
		(*env)->ReleaseStringUTFChars(env, mname, s);
	}
	if (!t->mid) {
		jclass err = (*env)->FindClass(env, "java/lang/UnsatisfiedLinkError");
		(*env)->ThrowNew(env, err, name);
	}
	return t->mid;
}

static jvalue call(JNIEnv *env, target *t, const char *cls, const char *name, char kind, jvalue *args, int nargs)
{
	jvalue r;
	memset(&r, 0, sizeof r);
	if (!lookup(env, t, cls, name, nargs))
		return r;
	switch (kind) {
	case 'v': (*env)->CallStaticVoidMethodA(env, t->cls, t->mid, args); break;
	case 'z': r.z = (*env)->CallStaticBooleanMethodA(env, t->cls, t->mid, args); break;
	case 's': r.s = (*env)->CallStaticShortMethodA(env, t->cls, t->mid, args); break;
	case 'i': r.i = (*env)->CallStaticIntMethodA(env, t->cls, t->mid, args); break;
	case 'j': r.j = (*env)->CallStaticLongMethodA(env, t->cls, t->mid, args); break;
	case 'f': r.f = (*env)->CallStaticFloatMethodA(env, t->cls, t->mid, args); break;
	case 'd': r.d = (*env)->CallStaticDoubleMethodA(env, t->cls, t->mid, args); break;
	default: r.l = (*env)->CallStaticObjectMethodA(env, t->cls, t->mid, args); break;
	}
	return r;
}

/* Argument wrappers, named by their jvalue member. */
#define L(x) {.l = (x)}
#define Z(x) {.z = (x)}
#define S(x) {.s = (x)}
#define I(x) {.i = (x)}
#define J(x) {.j = (x)}
#define F(x) {.f = (x)}
#define D(x) {.d = (x)}

/* One entry point of com.solmelin.<pkg>.<cls>: its JNI name, the stand-in method, its return
 * type and jvalue member (v for void), the parameters and the arguments passed on. */
#define ENTRY(type, k, pkg, cls, jname, name, params, ...) \
	JNIEXPORT type JNICALL Java_com_solmelin_##pkg##_##cls##_##jname params { \
		static target t; jvalue a[] = {__VA_ARGS__}; \
		return (type) call(env, &t, "hdrcext/" #cls "Stub", #name, #k[0], a, sizeof a / sizeof a[0]).k; }

/* One macro per return kind. */
#define VOID(pkg, cls, name, params, ...) \
	JNIEXPORT void JNICALL Java_com_solmelin_##pkg##_##cls##_##name params { \
		static target t; jvalue a[] = {__VA_ARGS__}; \
		call(env, &t, "hdrcext/" #cls "Stub", #name, 'v', a, sizeof a / sizeof a[0]); }
#define BOOL(pkg, cls, name, params, ...) ENTRY(jboolean, z, pkg, cls, name, name, params, __VA_ARGS__)
#define SHORT(pkg, cls, name, params, ...) ENTRY(jshort, s, pkg, cls, name, name, params, __VA_ARGS__)
#define INT(pkg, cls, name, params, ...) ENTRY(jint, i, pkg, cls, name, name, params, __VA_ARGS__)
#define LONG(pkg, cls, name, params, ...) ENTRY(jlong, j, pkg, cls, name, name, params, __VA_ARGS__)
#define FLOAT(pkg, cls, name, params, ...) ENTRY(jfloat, f, pkg, cls, name, name, params, __VA_ARGS__)
#define DOUBLE(pkg, cls, name, params, ...) ENTRY(jdouble, d, pkg, cls, name, name, params, __VA_ARGS__)
#define OBJECT(pkg, cls, name, params, ...) ENTRY(jobject, l, pkg, cls, name, name, params, __VA_ARGS__)

/* JNICalls */
DOUBLE(hdrcext, JNICalls, getHPTime, (JNIEnv *env, jclass c), L(c))
VOID(hdrcext, JNICalls, bicubicScale, (JNIEnv *env, jclass c, jlong s, jbyteArray in, jbyteArray out, jint iw, jint ih, jint ow, jint oh, jfloat zoom, jint cx, jint cy), L(c), J(s), L(in), L(out), I(iw), I(ih), I(ow), I(oh), F(zoom), I(cx), I(cy))
LONG(hdrcext, JNICalls, createStretch, (JNIEnv *env, jclass c), L(c))
VOID(hdrcext, JNICalls, destroyStretch, (JNIEnv *env, jclass c, jint s), L(c), I(s))
INT(hdrcext, JNICalls, configureClient, (JNIEnv *env, jclass c, jobject info), L(c), L(info))
VOID(hdrcext, JNICalls, decompressJPEG8, (JNIEnv *env, jclass c, jbyteArray in, jint n, jbyteArray out, jint w), L(c), L(in), I(n), L(out), I(w))
VOID(hdrcext, JNICalls, initDataMarshalling, (JNIEnv *env, jclass c), L(c))
