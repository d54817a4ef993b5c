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
#include "com_solmelin_hdrc_hdrcServerContext.h"
#include "com_solmelin_hdrc_hdrcSerializer.h"
#include "com_solmelin_hdrc_hdrcVolumeDataContext.h"
#include "com_solmelin_hdrc_hdrcOctreeContext.h"
#include "com_solmelin_hdrc_hdrcRenderEngineContext.h"
#include "com_solmelin_hdrc_hdrcRenderQueue.h"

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
 * type and jvalue member (v for void), the parameters and the arguments passed on. Parameters
 * must not be named a or t, the names the macros use. */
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
VOID(hdrcext, JNICalls, destroyStretch, (JNIEnv *env, jclass c, jlong s), L(c), J(s))
INT(hdrcext, JNICalls, configureClient, (JNIEnv *env, jclass c, jobject info), L(c), L(info))
VOID(hdrcext, JNICalls, decompressJPEG8, (JNIEnv *env, jclass c, jbyteArray in, jint n, jbyteArray out, jint w), L(c), L(in), I(n), L(out), I(w))
VOID(hdrcext, JNICalls, initDataMarshalling, (JNIEnv *env, jclass c), L(c))

/* hdrcServerContext */
LONG(hdrc, hdrcServerContext, getClientVersion, (JNIEnv *env, jobject self), L(self))
LONG(hdrc, hdrcServerContext, getServerVersion, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
LONG(hdrc, hdrcServerContext, createNativeObject, (JNIEnv *env, jobject self), L(self))
VOID(hdrc, hdrcServerContext, destroyNativeObject, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
LONG(hdrc, hdrcServerContext, getStreamID, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
INT(hdrc, hdrcServerContext, connect, (JNIEnv *env, jobject self, jlong nid, jstring host, jint port, jint opt), L(self), J(nid), L(host), I(port), I(opt))
VOID(hdrc, hdrcServerContext, disconnect, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
VOID(hdrc, hdrcServerContext, beginServerCall, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
VOID(hdrc, hdrcServerContext, endServerCall, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
LONG(hdrc, hdrcServerContext, createRenderEngine, (JNIEnv *env, jobject self, jlong sid, jint flags), L(self), J(sid), I(flags))
LONG(hdrc, hdrcServerContext, createOctreeEx2, (JNIEnv *env, jobject self, jlong sid, jlong vol, jboolean use, jint type), L(self), J(sid), J(vol), Z(use), I(type))
LONG(hdrc, hdrcServerContext, loadRawFiles, (JNIEnv *env, jobject self, jlong sid, jobject rdd), L(self), J(sid), L(rdd))
LONG(hdrc, hdrcServerContext, loadCustomDataset, (JNIEnv *env, jobject self, jlong sid, jint type, jstring path), L(self), J(sid), I(type), L(path))
INT(hdrc, hdrcServerContext, setLoggingEnabled, (JNIEnv *env, jclass c, jboolean detailed, jint flags, jstring folder), L(c), Z(detailed), I(flags), L(folder))

/* hdrcServerContext: DICOM, server jobs, presets, data holder */
LONG(hdrc, hdrcServerContext, scanDICOMDirectory, (JNIEnv *env, jobject self, jlong sid, jstring dir, jobject data), L(self), J(sid), L(dir), L(data))
LONG(hdrc, hdrcServerContext, loadDICOMFromFileList, (JNIEnv *env, jobject self, jlong sid, jobjectArray paths, jobject data), L(self), J(sid), L(paths), L(data))
LONG(hdrc, hdrcServerContext, loadSeriesFromDICOMList, (JNIEnv *env, jobject self, jlong sid, jlongArray ids, jstring vid), L(self), J(sid), L(ids), L(vid))
LONG(hdrc, hdrcServerContext, getJobInfo, (JNIEnv *env, jobject self, jlong sid, jlong job, jobject info), L(self), J(sid), J(job), L(info))
INT(hdrc, hdrcServerContext, cancelJob, (JNIEnv *env, jobject self, jlong sid, jlong job), L(self), J(sid), J(job))
LONG(hdrc, hdrcServerContext, startJobLoadRawFiles, (JNIEnv *env, jobject self, jlong sid, jobject rdd), L(self), J(sid), L(rdd))
LONG(hdrc, hdrcServerContext, startJobLoadCustomDataset, (JNIEnv *env, jobject self, jlong sid, jint type, jstring path), L(self), J(sid), I(type), L(path))
LONG(hdrc, hdrcServerContext, startJobScanDICOMDirectory, (JNIEnv *env, jobject self, jlong sid, jstring dir), L(self), J(sid), L(dir))
LONG(hdrc, hdrcServerContext, startJobLoadDICOMFromFileList, (JNIEnv *env, jobject self, jlong sid, jobjectArray paths), L(self), J(sid), L(paths))
LONG(hdrc, hdrcServerContext, startJobLoadSeriesFromDICOMList, (JNIEnv *env, jobject self, jlong sid, jlongArray ids, jstring vid), L(self), J(sid), L(ids), L(vid))
LONG(hdrc, hdrcServerContext, startJobCreateOctree, (JNIEnv *env, jobject self, jlong sid, jlong vol, jboolean use, jint type), L(self), J(sid), J(vol), Z(use), I(type))
LONG(hdrc, hdrcServerContext, finishJobLoadRawFiles, (JNIEnv *env, jobject self, jlong sid, jlong job), L(self), J(sid), J(job))
LONG(hdrc, hdrcServerContext, finishJobCustomLoadDataset, (JNIEnv *env, jobject self, jlong sid, jlong job), L(self), J(sid), J(job))
LONG(hdrc, hdrcServerContext, finishJobLoadDICOMFromFileList, (JNIEnv *env, jobject self, jlong sid, jlong job, jint n, jlongArray nids), L(self), J(sid), J(job), I(n), L(nids))
LONG(hdrc, hdrcServerContext, finishJobScanDICOMDirectory, (JNIEnv *env, jobject self, jlong sid, jlong job, jobject data), L(self), J(sid), J(job), L(data))
LONG(hdrc, hdrcServerContext, finishJobLoadSeriesFromDICOMList, (JNIEnv *env, jobject self, jlong sid, jlong job), L(self), J(sid), J(job))
LONG(hdrc, hdrcServerContext, finishJobCreateOctree, (JNIEnv *env, jobject self, jlong sid, jlong job), L(self), J(sid), J(job))
INT(hdrc, hdrcServerContext, loadPreset, (JNIEnv *env, jobject self, jlong sid, jstring file, jobject rp), L(self), J(sid), L(file), L(rp))
INT(hdrc, hdrcServerContext, savePreset, (JNIEnv *env, jobject self, jlong sid, jstring file, jobject rp), L(self), J(sid), L(file), L(rp))
LONG(hdrc, hdrcServerContext, getObjectDataHolder, (JNIEnv *env, jobject self, jlong sid, jint type), L(self), J(sid), I(type))

/* hdrcILiteDICOMFile */
#include "com_solmelin_hdrc_hdrcILiteDICOMFile.h"
LONG(hdrc, hdrcILiteDICOMFile, getID, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
LONG(hdrc, hdrcILiteDICOMFile, releaseSessionResources, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
LONG(hdrc, hdrcILiteDICOMFile, releaseSessionAllResources, (JNIEnv *env, jobject self, jlong nid, jlongArray related), L(self), J(nid), L(related))
INT(hdrc, hdrcILiteDICOMFile, getTags, (JNIEnv *env, jobject self, jlong nid, jobjectArray out, jlongArray related, jobjectArray requests), L(self), J(nid), L(out), L(related), L(requests))
INT(hdrc, hdrcILiteDICOMFile, setTags, (JNIEnv *env, jobject self, jlong nid, jlongArray related, jobjectArray requests, jobject result), L(self), J(nid), L(related), L(requests), L(result))

/* hdrcSerializer */
SHORT(hdrc, hdrcSerializer, readShort, (JNIEnv *env, jobject self, jlong id), L(self), J(id))
INT(hdrc, hdrcSerializer, readInt, (JNIEnv *env, jobject self, jlong id), L(self), J(id))
LONG(hdrc, hdrcSerializer, readLong, (JNIEnv *env, jobject self, jlong id), L(self), J(id))
FLOAT(hdrc, hdrcSerializer, readFloat, (JNIEnv *env, jobject self, jlong id), L(self), J(id))
DOUBLE(hdrc, hdrcSerializer, readDouble, (JNIEnv *env, jobject self, jlong id), L(self), J(id))
INT(hdrc, hdrcSerializer, readFully, (JNIEnv *env, jobject self, jlong id, jbyteArray b), L(self), J(id), L(b))
VOID(hdrc, hdrcSerializer, writeShort, (JNIEnv *env, jobject self, jlong id, jshort v), L(self), J(id), S(v))
VOID(hdrc, hdrcSerializer, writeInt, (JNIEnv *env, jobject self, jlong id, jint v), L(self), J(id), I(v))
VOID(hdrc, hdrcSerializer, writeLong, (JNIEnv *env, jobject self, jlong id, jlong v), L(self), J(id), J(v))
VOID(hdrc, hdrcSerializer, writeFloat, (JNIEnv *env, jobject self, jlong id, jfloat v), L(self), J(id), F(v))
VOID(hdrc, hdrcSerializer, writeDouble, (JNIEnv *env, jobject self, jlong id, jdouble v), L(self), J(id), D(v))
INT(hdrc, hdrcSerializer, writeFully, (JNIEnv *env, jobject self, jlong id, jbyteArray b), L(self), J(id), L(b))
INT(hdrc, hdrcSerializer, write, (JNIEnv *env, jobject self, jlong id, jbyteArray b, jint off, jint len), L(self), J(id), L(b), I(off), I(len))
VOID(hdrc, hdrcSerializer, flush, (JNIEnv *env, jobject self, jlong id), L(self), J(id))

/* hdrcVolumeDataContext */
LONG(hdrc, hdrcVolumeDataContext, getID, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
INT(hdrc, hdrcVolumeDataContext, getVolumeDataParams, (JNIEnv *env, jobject self, jlong nid, jobject vdp, jboolean raw), L(self), J(nid), L(vdp), Z(raw))
INT(hdrc, hdrcVolumeDataContext, getHistogram, (JNIEnv *env, jobject self, jlong nid, jintArray h), L(self), J(nid), L(h))
LONG(hdrc, hdrcVolumeDataContext, releaseSessionResources, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))

/* hdrcOctreeContext */
LONG(hdrc, hdrcOctreeContext, getId, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
LONG(hdrc, hdrcOctreeContext, releaseSessionResources, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
OBJECT(hdrc, hdrcOctreeContext, getSegmentationMap, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
ENTRY(jint, i, hdrc, hdrcOctreeContext, setSegmentationMap__J_3B, setSegmentationMap, (JNIEnv *env, jobject self, jlong nid, jbyteArray map), L(self), J(nid), L(map))
ENTRY(jint, i, hdrc, hdrcOctreeContext, setSegmentationMap__J_3BZ, setSegmentationMap, (JNIEnv *env, jobject self, jlong nid, jbyteArray map, jboolean gen), L(self), J(nid), L(map), Z(gen))
VOID(hdrc, hdrcOctreeContext, setSegmented, (JNIEnv *env, jobject self, jlong nid, jboolean on), L(self), J(nid), Z(on))
BOOL(hdrc, hdrcOctreeContext, getSegmented, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
BOOL(hdrc, hdrcOctreeContext, isSegmented, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
INT(hdrc, hdrcOctreeContext, setColorizationEnabled, (JNIEnv *env, jobject self, jlong nid, jboolean on, jlong vdc), L(self), J(nid), Z(on), J(vdc))
INT(hdrc, hdrcOctreeContext, setColorizationActiveIndex, (JNIEnv *env, jobject self, jlong nid, jint i), L(self), J(nid), I(i))
INT(hdrc, hdrcOctreeContext, setActiveTransferFunctionIndex, (JNIEnv *env, jobject self, jlong nid, jint i), L(self), J(nid), I(i))
INT(hdrc, hdrcOctreeContext, setColorizationColors, (JNIEnv *env, jobject self, jlong nid, jintArray c), L(self), J(nid), L(c))
INT(hdrc, hdrcOctreeContext, findPath, (JNIEnv *env, jobject self, jlong nid, jobject x, jobject y, jint axisA, jint axisB, jfloat tol, jfloat step, jint thick, jint mode, jobject out), L(self), J(nid), L(x), L(y), I(axisA), I(axisB), F(tol), F(step), I(thick), I(mode), L(out))
OBJECT(hdrc, hdrcOctreeContext, getColorizationMap, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
INT(hdrc, hdrcOctreeContext, setColorizationMapEx, (JNIEnv *env, jobject self, jlong nid, jobjectArray map, jboolean prevent), L(self), J(nid), L(map), Z(prevent))

/* Segmentation and meshes (hdrcServerContext factories, hdrcIVolumeSegmentation,
 * hdrcVertexCallListContext, hdrcPolygonUtilContext) */
#include "com_solmelin_hdrc_hdrcIVolumeSegmentation.h"
#include "com_solmelin_hdrc_hdrcVertexCallListContext.h"
#include "com_solmelin_hdrc_hdrcPolygonUtilContext.h"

LONG(hdrc, hdrcServerContext, createVolumeSegmentation, (JNIEnv *env, jobject self, jlong sid), L(self), J(sid))
LONG(hdrc, hdrcServerContext, createVertexCallList, (JNIEnv *env, jobject self, jlong sid), L(self), J(sid))
INT(hdrc, hdrcServerContext, updateVertexCallLists, (JNIEnv *env, jobject self, jlong sid, jlongArray ids), L(self), J(sid), L(ids))
LONG(hdrc, hdrcServerContext, createPolygonUtil, (JNIEnv *env, jobject self, jlong sid), L(self), J(sid))

LONG(hdrc, hdrcIVolumeSegmentation, getId, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
INT(hdrc, hdrcIVolumeSegmentation, setVolumeData, (JNIEnv *env, jobject self, jlong nid, jlong oct), L(self), J(nid), J(oct))
INT(hdrc, hdrcIVolumeSegmentation, setSegmentationParams, (JNIEnv *env, jobject self, jlong nid, jobject p), L(self), J(nid), L(p))
INT(hdrc, hdrcIVolumeSegmentation, getSegmentationParams, (JNIEnv *env, jobject self, jlong nid, jobject p), L(self), J(nid), L(p))
INT(hdrc, hdrcIVolumeSegmentation, segment, (JNIEnv *env, jobject self, jlong nid, jobject pt, jint loc, jint type), L(self), J(nid), L(pt), I(loc), I(type))
INT(hdrc, hdrcIVolumeSegmentation, clear, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
INT(hdrc, hdrcIVolumeSegmentation, clearEx, (JNIEnv *env, jobject self, jlong nid, jboolean x, jboolean y), L(self), J(nid), Z(x), Z(y))
INT(hdrc, hdrcIVolumeSegmentation, invert, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
INT(hdrc, hdrcIVolumeSegmentation, invertEx, (JNIEnv *env, jobject self, jlong nid, jboolean x), L(self), J(nid), Z(x))
INT(hdrc, hdrcIVolumeSegmentation, freeHandCut, (JNIEnv *env, jobject self, jlong nid, jlong eng, jobjectArray pts, jint w, jint h), L(self), J(nid), J(eng), L(pts), I(w), I(h))
INT(hdrc, hdrcIVolumeSegmentation, setGranularity, (JNIEnv *env, jobject self, jlong nid, jint g), L(self), J(nid), I(g))
INT(hdrc, hdrcIVolumeSegmentation, setFreeHandCutMode, (JNIEnv *env, jobject self, jlong nid, jlong eng, jint mode), L(self), J(nid), J(eng), I(mode))
INT(hdrc, hdrcIVolumeSegmentation, releaseSessionResources, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
INT(hdrc, hdrcIVolumeSegmentation, findPath, (JNIEnv *env, jobject self, jlong nid, jlong eng, jobject x, jobject y, jobject p, jobject res), L(self), J(nid), J(eng), L(x), L(y), L(p), L(res))
LONG(hdrc, hdrcIVolumeSegmentation, startJobFindPath, (JNIEnv *env, jobject self, jlong nid, jlong eng, jobject x, jobject y, jobject p), L(self), J(nid), J(eng), L(x), L(y), L(p))
INT(hdrc, hdrcIVolumeSegmentation, finishJobFindPath, (JNIEnv *env, jobject self, jlong nid, jlong job, jobject res), L(self), J(nid), J(job), L(res))
DOUBLE(hdrc, hdrcIVolumeSegmentation, assessRangeFromPointArray, (JNIEnv *env, jobject self, jlong nid, jobjectArray pts), L(self), J(nid), L(pts))
INT(hdrc, hdrcIVolumeSegmentation, customSegmentationFunction, (JNIEnv *env, jobject self, jlong nid, jint choice, jstring xml, jlong vdc, jlong oct), L(self), J(nid), I(choice), L(xml), J(vdc), J(oct))

INT(hdrc, hdrcVertexCallListContext, getTransform, (JNIEnv *env, jobject self, jlong nid, jobject m), L(self), J(nid), L(m))
INT(hdrc, hdrcVertexCallListContext, setTransform, (JNIEnv *env, jobject self, jlong nid, jobject m), L(self), J(nid), L(m))
LONG(hdrc, hdrcVertexCallListContext, getId, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
BOOL(hdrc, hdrcVertexCallListContext, isEdited, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
INT(hdrc, hdrcVertexCallListContext, getNumVertices, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
INT(hdrc, hdrcVertexCallListContext, setNumVertices, (JNIEnv *env, jobject self, jlong nid, jint n), L(self), J(nid), I(n))
INT(hdrc, hdrcVertexCallListContext, getNumIndices, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
INT(hdrc, hdrcVertexCallListContext, setNumIndices, (JNIEnv *env, jobject self, jlong nid, jint n), L(self), J(nid), I(n))
INT(hdrc, hdrcVertexCallListContext, setType, (JNIEnv *env, jobject self, jlong nid, jint type), L(self), J(nid), I(type))
INT(hdrc, hdrcVertexCallListContext, getType, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
INT(hdrc, hdrcVertexCallListContext, setLineWidth, (JNIEnv *env, jobject self, jlong nid, jfloat w), L(self), J(nid), F(w))
FLOAT(hdrc, hdrcVertexCallListContext, getLineWidth, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
OBJECT(hdrc, hdrcVertexCallListContext, lockVertices, (JNIEnv *env, jobject self, jlong nid, jint off, jint len), L(self), J(nid), I(off), I(len))
OBJECT(hdrc, hdrcVertexCallListContext, lockNormals, (JNIEnv *env, jobject self, jlong nid, jint off, jint len), L(self), J(nid), I(off), I(len))
OBJECT(hdrc, hdrcVertexCallListContext, lockColors, (JNIEnv *env, jobject self, jlong nid, jint off, jint len), L(self), J(nid), I(off), I(len))
OBJECT(hdrc, hdrcVertexCallListContext, lockShadingEnabled, (JNIEnv *env, jobject self, jlong nid, jint off, jint len), L(self), J(nid), I(off), I(len))
OBJECT(hdrc, hdrcVertexCallListContext, lockIndices, (JNIEnv *env, jobject self, jlong nid, jint off, jint len), L(self), J(nid), I(off), I(len))
INT(hdrc, hdrcVertexCallListContext, unlockVertices, (JNIEnv *env, jobject self, jlong nid, jfloatArray x, jboolean u, jint off, jint len), L(self), J(nid), L(x), Z(u), I(off), I(len))
INT(hdrc, hdrcVertexCallListContext, unlockNormals, (JNIEnv *env, jobject self, jlong nid, jfloatArray x, jboolean u, jint off, jint len), L(self), J(nid), L(x), Z(u), I(off), I(len))
INT(hdrc, hdrcVertexCallListContext, unlockColors, (JNIEnv *env, jobject self, jlong nid, jbyteArray x, jboolean u, jint off, jint len), L(self), J(nid), L(x), Z(u), I(off), I(len))
INT(hdrc, hdrcVertexCallListContext, unlockShadingEnabled, (JNIEnv *env, jobject self, jlong nid, jbyteArray x, jboolean u, jint off, jint len), L(self), J(nid), L(x), Z(u), I(off), I(len))
INT(hdrc, hdrcVertexCallListContext, unlockIndices, (JNIEnv *env, jobject self, jlong nid, jintArray x, jboolean u, jint off, jint len), L(self), J(nid), L(x), Z(u), I(off), I(len))
LONG(hdrc, hdrcVertexCallListContext, releaseSessionResources, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))

LONG(hdrc, hdrcPolygonUtilContext, getId, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
INT(hdrc, hdrcPolygonUtilContext, saveSTL, (JNIEnv *env, jobject self, jlong nid, jstring f, jlong vcl), L(self), J(nid), L(f), J(vcl))
INT(hdrc, hdrcPolygonUtilContext, saveOBJ, (JNIEnv *env, jobject self, jlong nid, jstring f, jlong vcl), L(self), J(nid), L(f), J(vcl))
INT(hdrc, hdrcPolygonUtilContext, loadSTL, (JNIEnv *env, jobject self, jlong nid, jstring f, jlong vcl, jint d), L(self), J(nid), L(f), J(vcl), I(d))
INT(hdrc, hdrcPolygonUtilContext, loadOBJWithTextureMap, (JNIEnv *env, jobject self, jlong nid, jstring f, jstring tex, jlong vcl, jint d), L(self), J(nid), L(f), L(tex), J(vcl), I(d))
INT(hdrc, hdrcPolygonUtilContext, smooth, (JNIEnv *env, jobject self, jlong nid, jlong vcl, jint mode, jintArray limits), L(self), J(nid), J(vcl), I(mode), L(limits))
INT(hdrc, hdrcPolygonUtilContext, extractPolygons, (JNIEnv *env, jobject self, jlong nid, jlong vcl, jobject pep, jlong vdc, jlong oct), L(self), J(nid), J(vcl), L(pep), J(vdc), J(oct))

/* hdrcRenderEngineContext */
INT(hdrc, hdrcRenderEngineContext, setVolumeData, (JNIEnv *env, jobject self, jlong nid, jlong vdc, jlong oct), L(self), J(nid), J(vdc), J(oct))
INT(hdrc, hdrcRenderEngineContext, setRenderParams, (JNIEnv *env, jobject self, jlong nid, jobject rp, jint mask, jlongArray ids, jlongArray flags, jobjectArray ranges), L(self), J(nid), L(rp), I(mask), L(ids), L(flags), L(ranges))
INT(hdrc, hdrcRenderEngineContext, getRenderParams, (JNIEnv *env, jobject self, jlong nid, jobject rp), L(self), J(nid), L(rp))
INT(hdrc, hdrcRenderEngineContext, render, (JNIEnv *env, jobject self, jlong nid, jobject vvi, jobject out), L(self), J(nid), L(vvi), L(out))
INT(hdrc, hdrcRenderEngineContext, setRenderParamsRenderRead, (JNIEnv *env, jobject self, jlong nid, jobject rp, jobject vvi, jobject out), L(self), J(nid), L(rp), L(vvi), L(out))
LONG(hdrc, hdrcRenderEngineContext, getID, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
BOOL(hdrc, hdrcRenderEngineContext, isRenderingFinished, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
INT(hdrc, hdrcRenderEngineContext, setViewMode, (JNIEnv *env, jobject self, jlong nid, jint mode), L(self), J(nid), I(mode))
LONG(hdrc, hdrcRenderEngineContext, getVolumeDataContext, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
LONG(hdrc, hdrcRenderEngineContext, getOctreeContext, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
INT(hdrc, hdrcRenderEngineContext, setTransferFunction, (JNIEnv *env, jobject self, jlong nid, jint i, jobjectArray tf), L(self), J(nid), I(i), L(tf))
INT(hdrc, hdrcRenderEngineContext, getTransferFunction, (JNIEnv *env, jobject self, jlong nid, jint i, jobjectArray tf), L(self), J(nid), I(i), L(tf))
INT(hdrc, hdrcRenderEngineContext, getTransferFunctionCount, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
INT(hdrc, hdrcRenderEngineContext, shootRay, (JNIEnv *env, jobject self, jlong nid, jobjectArray pts, jobjectArray rsi, jint n), L(self), J(nid), L(pts), L(rsi), I(n))
INT(hdrc, hdrcRenderEngineContext, shootRayFast, (JNIEnv *env, jobject self, jlong nid, jobjectArray pts, jobjectArray rsi, jint n), L(self), J(nid), L(pts), L(rsi), I(n))
INT(hdrc, hdrcRenderEngineContext, projectPoint, (JNIEnv *env, jobject self, jlong nid, jobjectArray pts, jobjectArray out, jint n), L(self), J(nid), L(pts), L(out), I(n))
INT(hdrc, hdrcRenderEngineContext, getPointVisibility, (JNIEnv *env, jobject self, jlong nid, jobjectArray pts, jobjectArray pvi, jint n), L(self), J(nid), L(pts), L(pvi), I(n))
INT(hdrc, hdrcRenderEngineContext, releaseSessionResources, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
INT(hdrc, hdrcRenderEngineContext, setVolumeData4D, (JNIEnv *env, jobject self, jlong nid, jlongArray vdc, jlongArray oct, jint n), L(self), J(nid), L(vdc), L(oct), I(n))
INT(hdrc, hdrcRenderEngineContext, fastSwap, (JNIEnv *env, jobject self, jlong nid, jlong vdc, jlong oct), L(self), J(nid), J(vdc), J(oct))
INT(hdrc, hdrcRenderEngineContext, setPhase, (JNIEnv *env, jobject self, jlong nid, jint p), L(self), J(nid), I(p))
INT(hdrc, hdrcRenderEngineContext, setFramesPerPhase, (JNIEnv *env, jobject self, jlong nid, jint n), L(self), J(nid), I(n))
INT(hdrc, hdrcRenderEngineContext, getFramesPerPhase, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
INT(hdrc, hdrcRenderEngineContext, setCurvedMPRPath, (JNIEnv *env, jobject self, jlong nid, jint i, jobjectArray path, jint h), L(self), J(nid), I(i), L(path), I(h))
OBJECT(hdrc, hdrcRenderEngineContext, getCurvedMPRPath, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
INT(hdrc, hdrcRenderEngineContext, getCurvedReformatEx, (JNIEnv *env, jobject self, jlong nid, jlongArray ids, jboolean dicom, jint q, jint nx, jint ny, jint nz, jint ox, jint oy, jfloat r, jobjectArray path, jint len), L(self), J(nid), L(ids), Z(dicom), I(q), I(nx), I(ny), I(nz), I(ox), I(oy), F(r), L(path), I(len))
INT(hdrc, hdrcRenderEngineContext, renderStreamed, (JNIEnv *env, jobject self, jlong nid, jobject res, jobject rp, jint mask, jlongArray ids, jlongArray flags, jobjectArray ranges, jobject out, jboolean stereo), L(self), J(nid), L(res), L(rp), I(mask), L(ids), L(flags), L(ranges), L(out), Z(stereo))
INT(hdrc, hdrcRenderEngineContext, setRenderParamsRenderAndSendPrevFrame, (JNIEnv *env, jobject self, jlong nid, jlong rate, jobject read, jobject rp, jint mask, jlongArray ids, jlongArray flags, jobjectArray ranges, jobject rvi), L(self), J(nid), J(rate), L(read), L(rp), I(mask), L(ids), L(flags), L(ranges), L(rvi))
LONG(hdrc, hdrcRenderEngineContext, waitForPrevRender, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
INT(hdrc, hdrcRenderEngineContext, checkChannel, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
INT(hdrc, hdrcRenderEngineContext, setAdaptiveJPEGStatus, (JNIEnv *env, jobject self, jlong nid, jboolean y), L(self), J(nid), Z(y))
BOOL(hdrc, hdrcRenderEngineContext, getAdaptiveJPEGStatus, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
INT(hdrc, hdrcRenderEngineContext, setAdaptiveJPEGCompressionParam, (JNIEnv *env, jobject self, jlong nid, jobject p), L(self), J(nid), L(p))
INT(hdrc, hdrcRenderEngineContext, projectVolumetricShadow, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))

/* hdrcRenderQueue */
LONG(hdrc, hdrcRenderQueue, createNativeRenderQueue, (JNIEnv *env, jclass c, jboolean raw), L(c), Z(raw))
INT(hdrc, hdrcRenderQueue, releaseSessionResources, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
INT(hdrc, hdrcRenderQueue, destroyNativeObject, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
BOOL(hdrc, hdrcRenderQueue, init, (JNIEnv *env, jobject self, jlong nid, jlong sc, jlong vdc, jlong oct), L(self), J(nid), J(sc), J(vdc), J(oct))
BOOL(hdrc, hdrcRenderQueue, init4D, (JNIEnv *env, jobject self, jlong nid, jlong sc, jlongArray vdc, jlongArray oct), L(self), J(nid), J(sc), L(vdc), L(oct))
LONG(hdrc, hdrcRenderQueue, getCurvedReformat, (JNIEnv *env, jobject self, jlong nid, jint w, jint h, jint h2, jint frames, jint buf, jfloat len, jobjectArray path, jint mode), L(self), J(nid), I(w), I(h), I(h2), I(frames), I(buf), F(len), L(path), I(mode))
INT(hdrc, hdrcRenderQueue, setRenderEngineContext, (JNIEnv *env, jobject self, jlong nid, jlong rec), L(self), J(nid), J(rec))
INT(hdrc, hdrcRenderQueue, getRenderEngineType, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
INT(hdrc, hdrcRenderQueue, setNoFinalRenders, (JNIEnv *env, jobject self, jlong nid, jboolean b), L(self), J(nid), Z(b))
INT(hdrc, hdrcRenderQueue, setDontRenderWhileDisplaying, (JNIEnv *env, jobject self, jlong nid, jboolean b), L(self), J(nid), Z(b))
INT(hdrc, hdrcRenderQueue, setLocalRendering, (JNIEnv *env, jobject self, jlong nid, jboolean b), L(self), J(nid), Z(b))
INT(hdrc, hdrcRenderQueue, setParameterIgnoringEnabled, (JNIEnv *env, jobject self, jlong nid, jboolean b), L(self), J(nid), Z(b))
LONG(hdrc, hdrcRenderQueue, getRenderEngineContext, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
INT(hdrc, hdrcRenderQueue, render, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
INT(hdrc, hdrcRenderQueue, applyTransformToQueue, (JNIEnv *env, jobject self, jlong nid, jobject m), L(self), J(nid), L(m))
INT(hdrc, hdrcRenderQueue, setAutonavigating, (JNIEnv *env, jobject self, jlong nid, jboolean b, jdouble fps), L(self), J(nid), Z(b), D(fps))
INT(hdrc, hdrcRenderQueue, setFinalRenderTimeout, (JNIEnv *env, jobject self, jlong nid, jlong ms), L(self), J(nid), J(ms))
INT(hdrc, hdrcRenderQueue, setFrameListener, (JNIEnv *env, jobject self, jlong nid, jobject l, jobject img), L(self), J(nid), L(l), L(img))
INT(hdrc, hdrcRenderQueue, fastSwap, (JNIEnv *env, jobject self, jlong nid, jlong vdc, jlong oct), L(self), J(nid), J(vdc), J(oct))
OBJECT(hdrc, hdrcRenderQueue, getRenderParams, (JNIEnv *env, jobject self, jlong nid, jboolean update), L(self), J(nid), Z(update))
INT(hdrc, hdrcRenderQueue, updateImage, (JNIEnv *env, jobject self, jlong nid, jobject vi, jobject rp), L(self), J(nid), L(vi), L(rp))
INT(hdrc, hdrcRenderQueue, renderFinal, (JNIEnv *env, jobject self, jlong nid, jboolean force, jint timeout), L(self), J(nid), Z(force), I(timeout))
INT(hdrc, hdrcRenderQueue, setCompressionType, (JNIEnv *env, jobject self, jlong nid, jint type, jint level), L(self), J(nid), I(type), I(level))
INT(hdrc, hdrcRenderQueue, updateRenderParamMembers, (JNIEnv *env, jobject self, jlong nid, jobject rp), L(self), J(nid), L(rp))
INT(hdrc, hdrcRenderQueue, setFinalCompressionType, (JNIEnv *env, jobject self, jlong nid, jint type, jint level), L(self), J(nid), I(type), I(level))
INT(hdrc, hdrcRenderQueue, setMaximumFrameRate, (JNIEnv *env, jobject self, jlong nid, jint fps), L(self), J(nid), I(fps))
INT(hdrc, hdrcRenderQueue, getMaximumFrameRate, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
INT(hdrc, hdrcRenderQueue, waitForParamsToBeSet, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
INT(hdrc, hdrcRenderQueue, setCurvedMPRPath, (JNIEnv *env, jobject self, jlong nid, jint id, jobjectArray path, jint n), L(self), J(nid), I(id), L(path), I(n))
INT(hdrc, hdrcRenderQueue, breakStreaming, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
INT(hdrc, hdrcRenderQueue, clearQueue, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
BOOL(hdrc, hdrcRenderQueue, isRendering, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
BOOL(hdrc, hdrcRenderQueue, isFinalShown, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
INT(hdrc, hdrcRenderQueue, setUseAdaptiveJPEGCompression, (JNIEnv *env, jobject self, jlong nid, jboolean b), L(self), J(nid), Z(b))
INT(hdrc, hdrcRenderQueue, setAdaptiveJPEGCompressionParam, (JNIEnv *env, jobject self, jlong nid, jobject p), L(self), J(nid), L(p))
INT(hdrc, hdrcRenderQueue, stopThreads, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
OBJECT(hdrc, hdrcRenderQueue, getRenderParamsCached, (JNIEnv *env, jobject self, jlong nid), L(self), J(nid))
INT(hdrc, hdrcRenderQueue, getTransferFunctionCached, (JNIEnv *env, jobject self, jlong nid, jobjectArray tf, jint ch), L(self), J(nid), L(tf), I(ch))
INT(hdrc, hdrcRenderQueue, getTransferFunction, (JNIEnv *env, jobject self, jlong nid, jobjectArray tf, jint ch, jboolean blocking), L(self), J(nid), L(tf), I(ch), Z(blocking))
INT(hdrc, hdrcRenderQueue, getAndResetModifiedTFs, (JNIEnv *env, jobject self, jlong nid, jlongArray m), L(self), J(nid), L(m))
INT(hdrc, hdrcRenderQueue, setTransferFunction, (JNIEnv *env, jobject self, jlong nid, jint ch, jobjectArray tf), L(self), J(nid), I(ch), L(tf))
INT(hdrc, hdrcRenderQueue, setViewMode, (JNIEnv *env, jobject self, jlong nid, jint mode), L(self), J(nid), I(mode))
INT(hdrc, hdrcRenderQueue, setRenderParams, (JNIEnv *env, jobject self, jlong nid, jobject rp, jint mask, jlongArray ids), L(self), J(nid), L(rp), I(mask), L(ids))
