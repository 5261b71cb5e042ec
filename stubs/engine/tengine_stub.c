/*
 * Stand-in for the native wallpaper engine, libwallpaper-tengine-ndk.so. The real engine is a
 * renderer and is not rebuilt here: this library implements every native of GlToJniLib and
 * TimeLocationJniLib, keeps per instance id what it is told, and writes one line per call to a
 * trace (frames are counted and reported at pause and destroy), appended to the file that the
 * environment variable TENGINE_TRACE names, else to stderr.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_POINTERS 16

typedef struct property {
    char *name;
    char *value;
    struct property *next;
} property;

typedef struct {
    int created;
    int running;
    int width, height;
    property *properties;
    float camera_offset;
    float touch_x[MAX_POINTERS], touch_y[MAX_POINTERS];
    int touch_event[MAX_POINTERS];
    long frames;
    int utc[7], local[7];
    double location[2];
    float gyroscope[3], angle[3], gravity[3], orientation[3];
} instance;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static instance *instances;
static int instance_count;
static int asset_manager_set;

/* Called with the lock held: the instance for an id, made on first use. */
static instance *get(int id) {
    if (id < 0) {
        id = 0;
    }
    if (id >= instance_count) {
        int count = id + 8;
        instances = realloc(instances, sizeof(instance) * count);
        memset(instances + instance_count, 0, sizeof(instance) * (count - instance_count));
        instance_count = count;
    }
    return &instances[id];
}

/* Called with the lock held, so lines from several threads never interleave. */
static void trace(const char *format, ...) {
    const char *path = getenv("TENGINE_TRACE");
    FILE *out = path && *path ? fopen(path, "a") : NULL;
    va_list args;
    va_start(args, format);
    fputs("tengine: ", out ? out : stderr);
    vfprintf(out ? out : stderr, format, args);
    fputc('\n', out ? out : stderr);
    va_end(args);
    if (out) {
        fclose(out);
    } else {
        fflush(stderr);
    }
}

static void set_vector(float *vector, float x, float y, float z) {
    vector[0] = x;
    vector[1] = y;
    vector[2] = z;
}

static void set_time(int *time, int year, int month, int day, int hour, int minute, int second,
        int millisecond) {
    int values[7] = {year, month, day, hour, minute, second, millisecond};
    memcpy(time, values, sizeof(values));
}

#define LOCKED(body) do { pthread_mutex_lock(&lock); body; pthread_mutex_unlock(&lock); } while (0)
#define GL(name) Java_ru_alnelio_kv_livewall_GlToJniLib_##name
#define TL(name) Java_ru_alnelio_kv_livewall_TimeLocationJniLib_##name

JNIEXPORT void JNICALL GL(touch)(JNIEnv *env, jclass cls, jint id, jint pointer, jfloat x,
        jfloat y, jint event, jboolean primary) {
    LOCKED({
        instance *i = get(id);
        int p = pointer >= 0 && pointer < MAX_POINTERS ? pointer : MAX_POINTERS - 1;
        i->touch_x[p] = x;
        i->touch_y[p] = y;
        i->touch_event[p] = event;
        trace("touch id=%d pointer=%d event=%d x=%.1f y=%.1f primary=%d", id, pointer, event,
                x, y, primary ? 1 : 0);
    });
}

JNIEXPORT jboolean JNICALL GL(isRunning)(JNIEnv *env, jclass cls, jint id) {
    int running;
    LOCKED({
        running = get(id)->running;
        trace("isRunning id=%d running=%d", id, running);
    });
    return running ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL GL(create)(JNIEnv *env, jclass cls, jint id) {
    LOCKED({
        get(id)->created = 1;
        trace("create id=%d", id);
    });
}

JNIEXPORT void JNICALL GL(init)(JNIEnv *env, jclass cls, jint id, jint width, jint height) {
    LOCKED({
        instance *i = get(id);
        i->width = width;
        i->height = height;
        trace("init id=%d width=%d height=%d", id, width, height);
    });
}

JNIEXPORT void JNICALL GL(deInitializeScreen)(JNIEnv *env, jclass cls, jint id) {
    LOCKED(trace("deInitializeScreen id=%d", id));
}

JNIEXPORT void JNICALL GL(step)(JNIEnv *env, jclass cls, jint id) {
    LOCKED(get(id)->frames++);
}

JNIEXPORT void JNICALL GL(destroy)(JNIEnv *env, jclass cls, jint id) {
    LOCKED({
        instance *i = get(id);
        i->created = 0;
        i->running = 0;
        trace("destroy id=%d frames=%ld", id, i->frames);
    });
}

JNIEXPORT void JNICALL GL(initAssetManager)(JNIEnv *env, jclass cls) {
    jclass service = (*env)->FindClass(env, "ru/alnelio/kv/livewall/TengineWallpaperService");
    jfieldID field = service ? (*env)->GetStaticFieldID(env, service, "assetManager",
            "Landroid/content/res/AssetManager;") : NULL;
    if (!field) {
        return; /* the pending exception reaches the caller */
    }
    jobject assets = (*env)->GetStaticObjectField(env, service, field);
    LOCKED({
        asset_manager_set = assets != NULL;
        trace("initAssetManager assetManager=%s", asset_manager_set ? "set" : "null");
    });
}

JNIEXPORT void JNICALL GL(moveCamera)(JNIEnv *env, jclass cls, jint id, jfloat offset) {
    LOCKED({
        get(id)->camera_offset = offset;
        trace("moveCamera id=%d offset=%.2f", id, offset);
    });
}

JNIEXPORT void JNICALL GL(setProperty)(JNIEnv *env, jclass cls, jint id, jstring name,
        jstring value) {
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    const char *v = (*env)->GetStringUTFChars(env, value, NULL);
    LOCKED({
        instance *i = get(id);
        property *p = i->properties;
        while (p && strcmp(p->name, n) != 0) {
            p = p->next;
        }
        if (!p) {
            p = calloc(1, sizeof(property));
            p->name = strdup(n);
            p->next = i->properties;
            i->properties = p;
        }
        free(p->value);
        p->value = strdup(v);
        trace("setProperty id=%d %s=%s", id, n, v);
    });
    (*env)->ReleaseStringUTFChars(env, name, n);
    (*env)->ReleaseStringUTFChars(env, value, v);
}

JNIEXPORT void JNICALL GL(pause)(JNIEnv *env, jclass cls, jint id) {
    LOCKED({
        instance *i = get(id);
        i->running = 0;
        trace("pause id=%d frames=%ld", id, i->frames);
    });
}

JNIEXPORT void JNICALL GL(start)(JNIEnv *env, jclass cls, jint id) {
    LOCKED({
        get(id)->running = 1;
        trace("start id=%d", id);
    });
}

JNIEXPORT void JNICALL TL(setLocation)(JNIEnv *env, jclass cls, jint id, jdouble longitude,
        jdouble latitude) {
    LOCKED({
        instance *i = get(id);
        i->location[0] = longitude;
        i->location[1] = latitude;
        trace("setLocation id=%d %.4f %.4f", id, longitude, latitude);
    });
}

JNIEXPORT void JNICALL TL(setTime)(JNIEnv *env, jclass cls, jint id, jint year, jint month,
        jint day, jint hour, jint minute, jint second, jint millisecond) {
    LOCKED({
        set_time(get(id)->utc, year, month, day, hour, minute, second, millisecond);
        trace("setTime id=%d %04d-%02d-%02d %02d:%02d:%02d.%03d", id, year, month, day, hour,
                minute, second, millisecond);
    });
}

JNIEXPORT void JNICALL TL(setTimeLocal)(JNIEnv *env, jclass cls, jint id, jint year, jint month,
        jint day, jint hour, jint minute, jint second, jint millisecond) {
    LOCKED({
        set_time(get(id)->local, year, month, day, hour, minute, second, millisecond);
        trace("setTimeLocal id=%d %04d-%02d-%02d %02d:%02d:%02d.%03d", id, year, month, day,
                hour, minute, second, millisecond);
    });
}

#define VECTOR_SETTER(name, field) \
    JNIEXPORT void JNICALL TL(name)(JNIEnv *env, jclass cls, jint id, jfloat x, jfloat y, \
            jfloat z) { \
        LOCKED({ \
            set_vector(get(id)->field, x, y, z); \
            trace(#name " id=%d %.2f %.2f %.2f", id, x, y, z); \
        }); \
    }

VECTOR_SETTER(setGyroscopeVector, gyroscope)
VECTOR_SETTER(setAngleVector, angle)
VECTOR_SETTER(setGravityVector, gravity)
VECTOR_SETTER(setOrientationVector, orientation)
