/*
 * Stand-in for the native library "country-database" (libcountry-database.so), which the first
 * commit does not hold. AroundMe loads it and calls countryFromJNI(lat, lng) for the ISO 3166
 * alpha-2 code of the country at a point. This replacement looks the point up in a small table of
 * country areas (rough boxes, neighbours and border regions first so that they win over the larger
 * boxes after them) and answers "" outside them. Built by the Maven build with gcc (pom.xml).
 */
#include <jni.h>

typedef struct { const char *code; double south, west, north, east; } Area;

static const Area AREAS[] = {
    /* Switzerland */
    {"CH", 46.13, 5.96, 47.50, 10.49}, {"CH", 47.50, 7.55, 47.81, 9.60}, {"CH", 45.82, 8.40, 46.13, 9.30},
    /* Northern Ireland, Ireland, Great Britain */
    {"GB", 54.02, -7.90, 55.31, -5.43},
    {"IE", 51.42, -10.48, 55.39, -6.00},
    {"GB", 49.86, -6.42, 58.67, 1.77}, {"GB", 58.67, -8.65, 60.86, -0.72},
    /* Germany, along its western, southern and eastern borders */
    {"DE", 50.30, 6.00, 51.00, 15.04}, {"DE", 51.00, 6.00, 51.90, 15.04}, {"DE", 51.90, 7.00, 54.91, 14.30},
    {"DE", 47.27, 7.80, 50.30, 13.84}, {"DE", 49.10, 6.35, 50.30, 7.80},
    /* French Riviera and Corsica before Italy */
    {"FR", 43.50, 6.63, 44.40, 7.52}, {"FR", 41.33, 8.53, 43.03, 9.56},
    /* Italy, without Tunisia and the Balkans */
    {"IT", 38.80, 6.63, 47.09, 13.90}, {"IT", 36.62, 12.40, 38.80, 13.90}, {"IT", 36.62, 13.90, 42.90, 18.52},
    /* Spain, without Portugal, southern France and Algeria */
    {"ES", 35.95, -7.50, 43.79, -1.80}, {"ES", 42.00, -9.30, 43.79, -7.50}, {"ES", 37.00, -1.80, 42.40, 4.33},
    {"ES", 42.40, -1.80, 42.85, 0.70}, {"ES", 27.63, -18.16, 29.42, -13.42},
    /* France, without Belgium and Luxembourg */
    {"FR", 42.33, -5.14, 49.45, 8.23}, {"FR", 49.45, -5.14, 51.09, 3.10}, {"FR", 49.45, 3.10, 50.30, 5.00},
    /* Canadian cities south of the 49th parallel, then Mexico, before the United States */
    {"CA", 48.30, -123.60, 48.80, -123.20}, {"CA", 43.20, -80.60, 44.50, -78.90}, {"CA", 42.60, -82.40, 43.20, -80.60},
    {"CA", 45.02, -76.50, 47.50, -71.10},
    {"MX", 14.50, -118.50, 31.30, -106.50}, {"MX", 31.30, -117.20, 32.62, -114.80}, {"MX", 14.50, -106.50, 28.00, -99.50},
    {"MX", 28.00, -106.50, 29.00, -101.00}, {"MX", 14.50, -99.50, 25.80, -86.70},
    {"US", 24.40, -124.85, 49.00, -66.88}, {"US", 51.20, -179.99, 71.44, -141.00}, {"US", 54.60, -141.00, 60.00, -130.00},
    {"US", 18.91, -160.24, 22.24, -154.81},
    {"CA", 41.68, -141.00, 83.11, -52.62},
    {"AU", -43.64, 113.34, -10.67, 153.57},
    /* Russia, without its western and southern neighbours */
    {"RU", 52.00, 32.00, 70.00, 60.00}, {"RU", 56.00, 27.30, 70.00, 32.00}, {"RU", 50.30, 36.50, 52.00, 48.00},
    {"RU", 43.40, 38.50, 50.30, 48.00}, {"RU", 42.00, 46.50, 43.40, 48.00}, {"RU", 51.00, 48.00, 55.00, 61.00},
    {"RU", 55.00, 48.00, 82.00, 180.00}, {"RU", 50.30, 87.00, 55.00, 120.00}, {"RU", 48.00, 130.50, 55.00, 142.00},
    {"RU", 42.50, 131.00, 48.00, 139.00}, {"RU", 45.90, 141.60, 54.40, 144.80}, {"RU", 54.32, 19.64, 55.29, 22.87},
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
