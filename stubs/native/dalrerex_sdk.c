/*
 * Stand-in for the native library "DalrerexSDK.Android" (the SDK's C++ core, not to be had here).
 * Each JNI entry of the three LibHelper objects (de.dalrerex.sdk, de.dalrerex.sdk.ui,
 * de.dalrerex.sdk.dataextraction) hands its arguments unchanged to the static method of the same
 * name in the Java stand-in class nativelib.DalrerexNative, which does the work.
 * Built by the build (gcc, see pom.xml) into libDalrerexSDK.Android.so.
 */
#include <jni.h>

static jclass standIn;

/* The class is found here, on the loader of the class that loads the library (under Robolectric
 * its sandbox loader): worker threads could not find it through FindClass. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *e;
    if ((*vm)->GetEnv(vm, (void **) &e, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    jclass c = (*e)->FindClass(e, "nativelib/DalrerexNative");
    if (c == NULL) return JNI_ERR;
    standIn = (*e)->NewGlobalRef(e, c);
    return JNI_VERSION_1_6;
}

/* method looked up at the call: a missing one leaves NoSuchMethodError pending for the caller */
static jmethodID target(JNIEnv *e, const char *name, const char *sig) {
    return (*e)->GetStaticMethodID(e, standIn, name, sig);
}

#define PARAMS(...) __VA_ARGS__
#define FORWARD(RET, KIND, ENTRY, NAME, SIG, DECL, ARGS) \
    JNIEXPORT RET JNICALL ENTRY(JNIEnv *e, jobject self PARAMS DECL) { \
        jmethodID method = target(e, NAME, SIG); \
        return method ? (*e)->CallStatic##KIND##Method(e, standIn, method PARAMS ARGS) : (RET) 0; }
#define FORWARD_VOID(ENTRY, NAME, SIG, DECL, ARGS) \
    JNIEXPORT void JNICALL ENTRY(JNIEnv *e, jobject self PARAMS DECL) { \
        jmethodID method = target(e, NAME, SIG); \
        if (method) (*e)->CallStaticVoidMethod(e, standIn, method PARAMS ARGS); }

#define STR "Ljava/lang/String;"
#define POINT "Lde/dalrerex/sdk/ui/ImageDetectionPoint;"
#define POINTS POINT POINT POINT POINT
#define DECL_POINTS , jobject ul, jobject ur, jobject ll, jobject lr
#define ARGS_POINTS , ul, ur, ll, lr

/* de.dalrerex.sdk.LibHelper */
#define CORE(x) Java_de_dalrerex_sdk_LibHelper_##x
FORWARD(jstring, Object, CORE(loggerFilename), "loggerFilename", "()" STR, (), ())
FORWARD(jboolean, Boolean, CORE(getLicense), "getLicense", "(Lde/dalrerex/sdk/License;)Z", (, jobject l), (, l))
FORWARD(jboolean, Boolean, CORE(disableLicenseOption), "disableLicenseOption", "(I)Z", (, jint o), (, o))
FORWARD(jboolean, Boolean, CORE(initSDK), "initSDK", "(" STR STR STR "I)Z",
        (, jstring k, jstring b, jstring p, jint v), (, k, b, p, v))
FORWARD_VOID(CORE(setClipingModelPath), "setClipingModelPath", "(" STR ")V", (, jstring p), (, p))
FORWARD(jboolean, Boolean, CORE(libLoad), "libLoad", "([B" STR ")Z", (, jbyteArray b, jstring x), (, b, x))
FORWARD(jboolean, Boolean, CORE(libLoadFile), "libLoadFile", "(" STR ")Z", (, jstring p), (, p))
FORWARD(jboolean, Boolean, CORE(libAddPageFile), "libAddPageFile", "(" STR ")Z", (, jstring p), (, p))
FORWARD(jboolean, Boolean, CORE(libAddPage), "libAddPage", "([B" STR ")Z", (, jbyteArray b, jstring x), (, b, x))
FORWARD(jstring, Object, CORE(writePDF), "writePDF", "(" STR STR "ZII)" STR,
        (, jstring p, jstring n, jboolean o, jint f, jint k), (, p, n, o, f, k))
FORWARD(jstring, Object, CORE(writeImage), "writeImage", "(I" STR "I)" STR, (, jint p, jstring f, jint t), (, p, f, t))
FORWARD(jbyteArray, Object, CORE(getImage), "getImage", "(II)[B", (, jint p, jint s), (, p, s))
FORWARD(jint, Int, CORE(pageCount), "pageCount", "()I", (), ())
FORWARD_VOID(CORE(writeTrace), "writeTrace", "(I" STR ")V", (, jint l, jstring m), (, l, m))
FORWARD_VOID(CORE(setLogLevel), "setLogLevel", "(I)V", (, jint l), (, l))
FORWARD(jboolean, Boolean, CORE(deleteTempFiles), "deleteTempFiles", "(Z)Z", (, jboolean t), (, t))
FORWARD(jstring, Object, CORE(getLastError), "getLastError", "()" STR, (), ())
FORWARD(jboolean, Boolean, CORE(setLastError), "setLastError", "(I" STR ")Z", (, jint i, jstring t), (, i, t))
FORWARD(jint, Int, CORE(version), "version", "()I", (), ())

/* de.dalrerex.sdk.ui.LibHelper */
#define UI(x) Java_de_dalrerex_sdk_ui_LibHelper_##x
FORWARD(jboolean, Boolean, UI(readDeviceConfig), "readDeviceConfig", "(Lde/dalrerex/sdk/ui/DeviceConfig;)Z", (, jobject c), (, c))
FORWARD(jbyteArray, Object, UI(getStampJPG), "getStampJPG", "(I)[B", (, jint p), (, p))
FORWARD(jboolean, Boolean, UI(imageCut), "imageCut", "(IIIIIIII)Z",
        (, jint x1, jint y1, jint x2, jint y2, jint x3, jint y3, jint x4, jint y4), (, x1, y1, x2, y2, x3, y3, x4, y4))
FORWARD(jstring, Object, UI(getAktDokuPagePath), "getAktDokuPagePath", "(I)" STR, (, jint p), (, p))
FORWARD(jboolean, Boolean, UI(writeAktImagePageLocalFile), "writeAktImagePageLocalFile", "(" STR ")Z", (, jstring p), (, p))
FORWARD(jboolean, Boolean, UI(imageLoadAktPageColorMode), "imageLoadAktPageColorMode", "(IB)Z", (, jint f, jbyte d), (, f, d))
FORWARD(jboolean, Boolean, UI(imageGetColorModeAktPage), "imageGetColorModeAktPage", "(Lde/dalrerex/sdk/ui/ColorMode;)Z", (, jobject c), (, c))
FORWARD(jboolean, Boolean, UI(imageConvert), "imageConvert", "(I)Z", (, jint m), (, m))
FORWARD(jintArray, Object, UI(getSizeAktImage), "getSizeAktImage", "()[I", (), ())
FORWARD(jboolean, Boolean, UI(imageStoreAktToOrgCut), "imageStoreAktToOrgCut", "()Z", (), ())
FORWARD(jboolean, Boolean, UI(writeDeviceConfig), "writeDeviceConfig", "(Z)Z", (, jboolean a), (, a))
FORWARD(jobject, Object, UI(imageAktImageJPG), "imageAktImageJPG", "(II)Ljava/lang/Object;", (, jint w, jint h), (, w, h))
FORWARD(jboolean, Boolean, UI(imageCalcCliping), "imageCalcCliping", "(" POINTS ")Z", (DECL_POINTS), (ARGS_POINTS))
FORWARD(jboolean, Boolean, UI(imageRotate), "imageRotate", "(I)Z", (, jint d), (, d))
FORWARD_VOID(UI(imageCancelCalcCliping), "imageCancelCalcCliping", "()V", (), ())
FORWARD(jboolean, Boolean, UI(imageGetCornerPoints), "imageGetCornerPoints", "(I" POINTS ")Z", (, jint t DECL_POINTS), (, t ARGS_POINTS))
FORWARD(jboolean, Boolean, UI(libLoadPreviewImage), "libLoadPreviewImage", "()Z", (), ())
FORWARD(jstring, Object, UI(libGetFilterPreviewImage), "libGetFilterPreviewImage", "(I)" STR, (, jint f), (, f))
FORWARD(jboolean, Boolean, UI(imageLoadAndCalcClipingColor), "imageLoadAndCalcClipingColor", "(Ljava/nio/ByteBuffer;II" POINTS "Z)Z",
        (, jobject b, jint w, jint h DECL_POINTS, jboolean j), (, b, w, h ARGS_POINTS, j))
FORWARD(jboolean, Boolean, UI(setLastError), "setLastError", "(I" STR ")Z", (, jint i, jstring t), (, i, t))
FORWARD(jboolean, Boolean, UI(initScanStapel), "initScanStapel", "()Z", (), ())
FORWARD(jboolean, Boolean, UI(imageLoadOrgJPEGFile), "imageLoadOrgJPEGFile", "([BZ)Z", (, jbyteArray d, jboolean a), (, d, a))
FORWARD(jboolean, Boolean, UI(imageLoadOrg), "imageLoadOrg", "()Z", (), ())
FORWARD_VOID(UI(writeTrace), "writeTrace", "(I" STR ")V", (, jint l, jstring m), (, l, m))
FORWARD(jboolean, Boolean, UI(imageLoadOrgJPEGCamera), "imageLoadOrgJPEGCamera", "(Ljava/nio/ByteBuffer;IIIZZ)Z",
        (, jobject d, jint s, jint w, jint h, jboolean sw, jboolean o), (, d, s, w, h, sw, o))
FORWARD(jboolean, Boolean, UI(imageMovePage), "imageMovePage", "(II)Z", (, jint s, jint d), (, s, d))
FORWARD_VOID(UI(imageFreeAllScannedPages), "imageFreeAllScannedPages", "()V", (), ())
FORWARD(jboolean, Boolean, UI(imageRemovePage), "imageRemovePage", "(I)Z", (, jint p), (, p))
FORWARD(jboolean, Boolean, UI(imageGoToPage), "imageGoToPage", "(IZ)Z", (, jint p, jboolean i), (, p, i))
FORWARD(jint, Int, UI(imageNAktPage), "imageNAktPage", "()I", (), ())

/* de.dalrerex.sdk.dataextraction.LibHelper (its libLoad / libLoadFile queue the page for OCR) */
#define DE(x) Java_de_dalrerex_sdk_dataextraction_LibHelper_##x
FORWARD(jboolean, Boolean, DE(libLoad), "ocrLibLoad", "([B" STR ")Z", (, jbyteArray b, jstring x), (, b, x))
FORWARD(jboolean, Boolean, DE(libLoadFile), "ocrLibLoadFile", "(" STR ")Z", (, jstring p), (, p))
FORWARD(jboolean, Boolean, DE(libLoadDocFileMemory), "libLoadDocFileMemory", "([BIII)Z",
        (, jbyteArray b, jint l, jint t, jint p), (, b, l, t, p))
FORWARD(jboolean, Boolean, DE(libLoadDocFile), "libLoadDocFile", "(" STR "II)Z", (, jstring f, jint t, jint p), (, f, t, p))
FORWARD(jstring, Object, DE(analyze), "analyze", "()" STR, (), ())
FORWARD(jboolean, Boolean, DE(fulltextWriteOCRFile), "fulltextWriteOCRFile", "(I)Z", (, jint p), (, p))
FORWARD(jboolean, Boolean, DE(analyzeConfig), "analyzeConfig", "(I" STR ")Z", (, jint r, jstring i), (, r, i))
FORWARD(jstring, Object, DE(fulltextGetText), "fulltextGetText", "(I)" STR, (, jint p), (, p))
FORWARD(jboolean, Boolean, DE(fulltextAddWord), "fulltextAddWord", "(" STR "IIII)Z",
        (, jstring t, jint l, jint tp, jint r, jint b), (, t, l, tp, r, b))
FORWARD(jboolean, Boolean, DE(fulltextOpenPage), "fulltextOpenPage", "(III)Z", (, jint p, jint c, jint r), (, p, c, r))
FORWARD(jboolean, Boolean, DE(setLastError), "setLastError", "(I" STR ")Z", (, jint i, jstring t), (, i, t))
FORWARD(jboolean, Boolean, DE(initScanStapel), "initScanStapel", "()Z", (), ())
FORWARD(jboolean, Boolean, DE(nextOCRPageJPG), "nextOCRPageJPG", "(Lde/dalrerex/sdk/dataextraction/TextDetector;)Z", (, jobject d), (, d))
FORWARD(jstring, Object, DE(getOCRData), "getOCRData", "()" STR, (), ())
FORWARD_VOID(DE(writeTrace), "writeTrace", "(I" STR ")V", (, jint l, jstring m), (, l, m))
