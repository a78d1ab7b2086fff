/*
 * Stand-in for the native part of the .NET for Android runtime (the host of the .NET MAUI wrappers in
 * brinetro, syvilio, dradelor; not to be had here). mono.android.Runtime.register binds each native
 * method a wrapper lists (n_onCreate ...) to the handler of the same name below. A handler does what a
 * managed override's base call does: it records the call through Runtime.dispatched and calls the
 * method of the same name of the wrapper's Java base class (nothing where that class has none, as for
 * interface methods). Built by the build (gcc, see pom.xml) into libmonoruntime.so.
 */
#include <jni.h>
#include <string.h>

static jclass runtime, object, integer;
static jmethodID dispatched, valueOf;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *e;
    if ((*vm)->GetEnv(vm, (void **) &e, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    runtime = (*e)->NewGlobalRef(e, (*e)->FindClass(e, "mono/android/Runtime"));
    object = (*e)->NewGlobalRef(e, (*e)->FindClass(e, "java/lang/Object"));
    integer = (*e)->NewGlobalRef(e, (*e)->FindClass(e, "java/lang/Integer"));
    dispatched = (*e)->GetStaticMethodID(e, runtime, "dispatched",
            "(Ljava/lang/Object;Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Class;");
    valueOf = (*e)->GetStaticMethodID(e, integer, "valueOf", "(I)Ljava/lang/Integer;");
    return dispatched && valueOf ? JNI_VERSION_1_6 : JNI_ERR;
}

/* records the call (arguments boxed after sig: I or objects), then runs the base class's method */
static void dispatch(JNIEnv *e, jobject self, const char *name, const char *sig, const jvalue *v) {
    jsize n = 0;
    for (const char *p = sig + 1; *p != ')'; p++, n++) if (*p == 'L') p = strchr(p, ';');
    jobjectArray args = (*e)->NewObjectArray(e, n, object, NULL);
    const char *p = sig + 1;
    for (jsize i = 0; i < n; i++, p++) {
        (*e)->SetObjectArrayElement(e, args, i, *p == 'I' ? (*e)->CallStaticObjectMethod(e, integer, valueOf, v[i].i) : v[i].l);
        if (*p == 'L') p = strchr(p, ';');
    }
    jclass base = (*e)->CallStaticObjectMethod(e, runtime, dispatched, self, (*e)->NewStringUTF(e, name), args);
    if (base == NULL) return;
    jmethodID m = (*e)->GetMethodID(e, base, name, sig);
    if (m == NULL) (*e)->ExceptionClear(e);
    else (*e)->CallNonvirtualVoidMethodA(e, self, base, m, v);
}

#define BUNDLE "(Landroid/os/Bundle;)V"
#define RESULT "(IILandroid/content/Intent;)V"
#define COLOR "(ILjava/lang/String;)V"

static void onCreate(JNIEnv *e, jobject self, jobject b) {
    jvalue v[] = {{.l = b}}; dispatch(e, self, "onCreate", BUNDLE, v); }
static void onSaveInstanceState(JNIEnv *e, jobject self, jobject b) {
    jvalue v[] = {{.l = b}}; dispatch(e, self, "onSaveInstanceState", BUNDLE, v); }
static void onActivityResult(JNIEnv *e, jobject self, jint request, jint result, jobject data) {
    jvalue v[] = {{.i = request}, {.i = result}, {.l = data}}; dispatch(e, self, "onActivityResult", RESULT, v); }
static void onDismiss(JNIEnv *e, jobject self) { dispatch(e, self, "onDismiss", "()V", NULL); }
static void onColorSelected(JNIEnv *e, jobject self, jint color, jstring hex) {
    jvalue v[] = {{.i = color}, {.l = hex}}; dispatch(e, self, "onColorSelected", COLOR, v); }

static const JNINativeMethod handlers[] = {
    {"n_onCreate", BUNDLE, onCreate},
    {"n_onSaveInstanceState", BUNDLE, onSaveInstanceState},
    {"n_onActivityResult", RESULT, onActivityResult},
    {"n_onDismiss", "()V", onDismiss},
    {"n_onColorSelected", COLOR, onColorSelected},
};

/* binds the handler of that name and signature; false where there is none or RegisterNatives fails */
JNIEXPORT jboolean JNICALL Java_mono_android_Runtime_bind(JNIEnv *e, jclass rt, jclass type, jstring name, jstring sig) {
    const char *n = (*e)->GetStringUTFChars(e, name, NULL), *s = (*e)->GetStringUTFChars(e, sig, NULL);
    jboolean bound = JNI_FALSE;
    for (size_t i = 0; i < sizeof handlers / sizeof handlers[0]; i++)
        if (!strcmp(handlers[i].name, n) && !strcmp(handlers[i].signature, s))
            bound = (*e)->RegisterNatives(e, type, &handlers[i], 1) == 0;
    (*e)->ReleaseStringUTFChars(e, name, n);
    (*e)->ReleaseStringUTFChars(e, sig, s);
    return bound;
}
