/*
 * Stand-in for the native library "country-database" (libcountry-database.so), which the first
 * commit does not hold. AroundMe loads it and calls countryFromJNI(lat, lng) for the ISO 3166
 * alpha-2 code of the country at a point. This replacement looks the point up in a small table of
 * country areas (rough boxes, smaller countries first so that they win over their neighbours) and
 * answers "" outside them. Built by the Maven build with gcc (pom.xml).
 */
#include <jni.h>

typedef struct { const char *code; double south, west, north, east; } Area;

static const Area AREAS[] = {
    {"CH", 45.82, 5.96, 47.81, 10.49},
    {"IE", 51.42, -10.48, 55.39, -6.00},
    {"GB", 54.00, -8.18, 55.31, -5.43},   /* Northern Ireland */
    {"GB", 49.86, -6.42, 58.67, 1.77},
    {"GB", 58.67, -8.65, 60.86, -0.72},
    {"DE", 47.27, 5.87, 55.06, 15.04},
    {"IT", 36.62, 6.63, 47.09, 18.52},
    {"ES", 35.95, -9.30, 43.79, 3.32},
    {"ES", 27.63, -18.16, 29.42, -13.42}, /* Canary Islands */
    {"FR", 42.33, -5.14, 51.09, 8.23},
    {"FR", 41.33, 8.53, 43.03, 9.56},     /* Corsica */
    {"US", 24.40, -124.85, 49.00, -66.88},
    {"US", 51.20, -179.99, 71.44, -129.99}, /* Alaska */
    {"US", 18.91, -160.24, 22.24, -154.81}, /* Hawaii */
    {"CA", 41.68, -141.00, 83.11, -52.62},
    {"AU", -43.64, 113.34, -10.67, 153.57},
    {"RU", 41.19, 27.30, 81.86, 180.00},
    {"RU", 54.32, 19.64, 55.29, 22.87},   /* Kaliningrad */
};

JNIEXPORT jstring JNICALL
Java_com_prilevel_aroundme_AroundMe_countryFromJNI(JNIEnv *env, jobject self, jdouble lat, jdouble lng)
{
    (void) self;
    for (unsigned i = 0; i < sizeof(AREAS) / sizeof(AREAS[0]); i++) {
        const Area *a = &AREAS[i];
        if (lat >= a->south && lat <= a->north && lng >= a->west && lng <= a->east) {
            return (*env)->NewStringUTF(env, a->code);
        }
    }
    return (*env)->NewStringUTF(env, "");
}
