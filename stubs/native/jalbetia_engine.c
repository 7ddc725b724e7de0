/*
 * Stand-in for the composition SDK's native analysis engine (libjalbetia), which cannot be had.
 * It is a plain stand-in, not that engine: it implements the natives that CameraEventsManager
 * and PhiCamera declare, and computes everything by plain rules from what it is given (preview
 * frames, faces, points, the rules tree and the parameters), with no canned answers.
 *
 * - Each NV21 frame is averaged into a GW x GH grid of luma cells. The bright region is the set
 *   of cells at or above bright_threshold.
 * - Suggestion: the bright region's centre relative to the frame's centre, in [-1, 1], x along
 *   the frame's width (columns), y along its height (rows); -2 when there is no bright region.
 *   The third value is the share of the frame that the region's bounding box covers.
 * - Symmetry: the grid column and row about which the luma is most mirror-like (the mirrored
 *   cells' deviations from the mean agree most).
 * - Markers: the points added, where they were put; a point on a kept marker (within
 *   marker_radius on both axes) removes it; single point mode keeps only the last point.
 * - Mask: the luma thresholded at bright_threshold, at the mask size, as ARGB pixels.
 * - Alerts: from the faces and the frame's measures, by the rules of the rules tree (raw/tree).
 * Points, symmetry and contact lines are in the markers space (x along the frame's width,
 * markers space width by height); faces and metering areas in the camera's -1000..1000 space.
 * One mutex guards the state: frames arrive on the camera thread, analysis runs on others.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define GW 64
#define GH 48
#define MAX_FACES 16
#define MAX_POINTS 16
#define MAX_RULES 32
#define NM 8
#define CEM(name) Java_com_obmelio_jalbetia_CameraEventsManager_##name
#define PHI(name) Java_com_obmelio_jalbetia_PhiCamera_##name

/* The measures that rules test, as "<name>_min" and "<name>_max" attributes. */
static const char *MEASURES[NM] = {"faces", "front", "face_area", "bright_area", "bright_edge",
                                   "luma", "warmth", "saturation"};

typedef struct {
    int alert, scene, each_frame, held;
    double min[NM], max[NM];
} Rule;

typedef struct {
    int ok;                 /* a frame was there */
    float cell[GW * GH];
    double m[NM];           /* measures, as MEASURES names them */
    double sx, sy, size;    /* suggestion */
    int c0, c1, r0, r1;     /* bright region's bounding box, in cells */
    int span[4][2];         /* bright cells along column 0, column GW-1, row 0, row GH-1; -1 if none */
    int sym_col, sym_row;
} Analysis;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int width, height;
static unsigned char *frames[2];        /* [0] for the markers engine, [1] for the full analysis */
static int has_frame[2];
static float crops[2] = {1, 1};         /* share of the frame that is visible (inverse zoom) */
static int single_point, mw, mh, mask_w, mask_h, segments_visible, faces_visible, lines_visible, background;
static int orientation, front;          /* orientation is kept; no rule of this stand-in reads it */
static int faces[MAX_FACES * 4], n_faces;
static int points[MAX_POINTS * 2], n_points;
static int *mask, mask_len;
static Rule rules[MAX_RULES];
static int n_rules, scene;
/* defaults; raw/properties sets them */
static int bright_threshold = 160, marker_radius = 110;

/* The grid column (or row, with the strides swapped) about which the cells mirror best: the one
 * whose mirrored cells' deviations from the mean luma agree most (highest mean product).
 * Candidates lie in the middle half; ties go to the one nearest the centre. */
static int mirror_axis(const float *cell, double mean, int n, int m, int sn, int sm) {
    int best = n / 2;
    double best_score = -INFINITY;
    for (int k = 0; k <= n / 4; k++) {
        for (int s = -1; s <= 1; s += 2) {
            int c = n / 2 + s * k, span = c < n - 1 - c ? c : n - 1 - c;
            double sum = 0;
            for (int d = 1; d <= span; d++)
                for (int j = 0; j < m; j++)
                    sum += (cell[(c - d) * sn + j * sm] - mean) * (cell[(c + d) * sn + j * sm] - mean);
            sum /= (double) span * m;
            if (sum > best_score) {
                best_score = sum;
                best = c;
            }
        }
    }
    return best;
}

/* Measures one kept frame. Called with the lock held, which also guards the static sums. */
static void analyse(int which, Analysis *a) {
    static double sum[GW * GH];
    static int count[GW * GH];
    memset(a, 0, sizeof *a);
    a->sx = a->sy = a->size = -2;
    a->c0 = GW; a->r0 = GH; a->c1 = a->r1 = -1;
    for (int e = 0; e < 4; e++) a->span[e][0] = a->span[e][1] = -1;
    if (!has_frame[which]) return;
    a->ok = 1;
    const unsigned char *f = frames[which];
    int cw = (int) (width * crops[which]), ch = (int) (height * crops[which]);
    int x0 = (width - cw) / 2, y0 = (height - ch) / 2;
    double luma = 0, warmth = 0, saturation = 0;
    long chroma = 0;
    memset(sum, 0, sizeof sum);
    memset(count, 0, sizeof count);
    for (int y = 0; y < ch; y++) {
        for (int x = 0; x < cw; x++) {
            int v = f[(y0 + y) * width + x0 + x], i = (y * GH / ch) * GW + x * GW / cw;
            sum[i] += v;
            count[i]++;
            luma += v;
            if (((y0 + y) & 1) == 0 && ((x0 + x) & 1) == 0) {   /* NV21: V, U pairs after the Y plane */
                const unsigned char *vu = f + width * height + (y0 + y) / 2 * width + (x0 + x);
                warmth += vu[0] - 128;
                saturation += abs(vu[0] - 128) + abs(vu[1] - 128);
                chroma++;
            }
        }
    }
    int bright = 0;
    double gx = 0, gy = 0;
    for (int r = 0; r < GH; r++) {
        for (int c = 0; c < GW; c++) {
            int i = r * GW + c;
            a->cell[i] = count[i] ? (float) (sum[i] / count[i]) : 0;
            if (a->cell[i] < bright_threshold) continue;
            bright++; gx += c; gy += r;
            if (c < a->c0) a->c0 = c;
            if (c > a->c1) a->c1 = c;
            if (r < a->r0) a->r0 = r;
            if (r > a->r1) a->r1 = r;
            int on[4] = {c == 0, c == GW - 1, r == 0, r == GH - 1}, along[4] = {r, r, c, c};
            for (int e = 0; e < 4; e++) {
                if (!on[e]) continue;
                if (a->span[e][0] < 0) a->span[e][0] = along[e];
                a->span[e][1] = along[e];
            }
        }
    }
    double face_area = 0;
    for (int i = 0; i < n_faces; i++) {
        double area = (double) (faces[i * 4 + 2] - faces[i * 4]) * (faces[i * 4 + 3] - faces[i * 4 + 1]) / 4e6;
        if (area > face_area) face_area = area;
    }
    int edges = 0;
    for (int e = 0; e < 4; e++) edges += a->span[e][0] >= 0;
    double m[NM] = {n_faces, front, face_area, (double) bright / (GW * GH), edges,
                    luma / ((double) cw * ch), chroma ? warmth / chroma : 0, chroma ? saturation / chroma : 0};
    memcpy(a->m, m, sizeof m);
    if (bright) {
        a->sx = (gx / bright + 0.5) / GW * 2 - 1;
        a->sy = (gy / bright + 0.5) / GH * 2 - 1;
        a->size = (double) (a->c1 - a->c0 + 1) * (a->r1 - a->r0 + 1) / (GW * GH);
    }
    a->sym_col = mirror_axis(a->cell, m[5], GW, GH, 1, GW);
    a->sym_row = mirror_axis(a->cell, m[5], GH, GW, GW, 1);
}

static int holds(const Rule *r, const double *m) {
    for (int k = 0; k < NM; k++)
        if (m[k] < r->min[k] || m[k] > r->max[k]) return 0;
    return 1;
}

static void put_alert(JNIEnv *env, jobjectArray alerts, int n, const float *row, int len) {
    jfloatArray array = (*env)->NewFloatArray(env, len);
    (*env)->SetFloatArrayRegion(env, array, 0, len, row);
    (*env)->SetObjectArrayElement(env, alerts, n, array);
    (*env)->DeleteLocalRef(env, array);
}

/* Contact lines of the bright region on the frame's edges, four floats each, in the markers space. */
static int contact_lines(const Analysis *a, float *out) {
    int n = 0;
    for (int e = 0; e < 4; e++) {
        if (a->span[e][0] < 0) continue;
        float *line = out + n++ * 4;
        if (e < 2) {   /* column 0 or GW-1: the line runs along y */
            line[0] = line[2] = e ? mw : 0;
            line[1] = (float) a->span[e][0] * mh / GH;
            line[3] = (float) (a->span[e][1] + 1) * mh / GH;
        } else {       /* row 0 or GH-1: the line runs along x */
            line[1] = line[3] = e == 3 ? mh : 0;
            line[0] = (float) a->span[e][0] * mw / GW;
            line[2] = (float) (a->span[e][1] + 1) * mw / GW;
        }
    }
    return n;
}

static void set_rect(JNIEnv *env, jobject rect, int l, int t, int r, int b) {
    jclass cls = (*env)->GetObjectClass(env, rect);
    (*env)->SetIntField(env, rect, (*env)->GetFieldID(env, cls, "left", "I"), l);
    (*env)->SetIntField(env, rect, (*env)->GetFieldID(env, cls, "top", "I"), t);
    (*env)->SetIntField(env, rect, (*env)->GetFieldID(env, cls, "right", "I"), r);
    (*env)->SetIntField(env, rect, (*env)->GetFieldID(env, cls, "bottom", "I"), b);
    (*env)->DeleteLocalRef(env, cls);
}

static void mark(int x, int y, int color) {
    if (x >= 0 && x < mask_w && y >= 0 && y < mask_h) mask[y * mask_w + x] = color;
}

/* The full-analysis frame's luma thresholded at the mask size, with the faces' outlines and the
 * symmetry lines when they are visible. */
static void draw_mask(const Analysis *a) {
    if (mask_w * mask_h != mask_len) {
        mask_len = mask_w * mask_h;
        mask = realloc(mask, sizeof(int) * mask_len);
    }
    int cw = (int) (width * crops[1]), ch = (int) (height * crops[1]);
    int x0 = (width - cw) / 2, y0 = (height - ch) / 2;
    for (int y = 0; y < mask_h; y++) {
        for (int x = 0; x < mask_w; x++) {
            int v = frames[1][(y0 + y * ch / mask_h) * width + x0 + x * cw / mask_w], g = background ? v / background : 0;
            mask[y * mask_w + x] = v >= bright_threshold && segments_visible ? (int) 0xFFFFFFFF
                    : background ? (int) (0xFF000000u | g << 16 | g << 8 | g) : 0;
        }
    }
    for (int i = 0; faces_visible && i < n_faces; i++) {
        int *face = faces + i * 4, l = (face[0] + 1000) * mask_w / 2000, t = (face[1] + 1000) * mask_h / 2000;
        int r = (face[2] + 1000) * mask_w / 2000, b = (face[3] + 1000) * mask_h / 2000;
        for (int x = l; x <= r; x++) { mark(x, t, (int) 0xFF00FF00); mark(x, b, (int) 0xFF00FF00); }
        for (int y = t; y <= b; y++) { mark(l, y, (int) 0xFF00FF00); mark(r, y, (int) 0xFF00FF00); }
    }
    if (lines_visible) {
        int sx = (int) ((a->sym_col + 0.5) * mask_w / GW), sy = (int) ((a->sym_row + 0.5) * mask_h / GH);
        for (int y = 0; y < mask_h; y++) mark(sx, y, (int) 0xFFFFFF00);
        for (int x = 0; x < mask_w; x++) mark(x, sy, (int) 0xFFFFFF00);
    }
}

JNIEXPORT void JNICALL CEM(setPreviewSizeN)(JNIEnv *env, jobject self, jint w, jint h) {
    pthread_mutex_lock(&lock);
    width = w;
    height = h;
    for (int i = 0; i < 2; i++) {
        frames[i] = realloc(frames[i], (size_t) w * h * 3 / 2);
        has_frame[i] = 0;
    }
    pthread_mutex_unlock(&lock);
}

/* Keeps a copy of the frame for the full analysis or for the markers engine. A frame shorter
 * than the preview size is not kept. allowNewTask is not needed here: each call keeps the frame. */
static void keep_frame(JNIEnv *env, jbyteArray buffer, jboolean full, float crop) {
    pthread_mutex_lock(&lock);
    int n = width * height * 3 / 2, i = full ? 1 : 0;
    if (n > 0 && (*env)->GetArrayLength(env, buffer) >= n) {
        (*env)->GetByteArrayRegion(env, buffer, 0, n, (jbyte *) frames[i]);
        has_frame[i] = 1;
        crops[i] = crop;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL CEM(setImageDataN)(JNIEnv *env, jobject self, jbyteArray buffer, jboolean allowNewTask,
                                          jboolean fullAnalysis) {
    keep_frame(env, buffer, fullAnalysis, 1);
}

/* zoom is the inverse zoom ratio: only the frame's centre, that share of it, is analysed. */
JNIEXPORT void JNICALL CEM(setImageDataN2)(JNIEnv *env, jobject self, jbyteArray buffer, jboolean allowNewTask,
                                           jboolean fullAnalysis, jfloat zoom) {
    keep_frame(env, buffer, fullAnalysis, zoom);
}

/* returnValues: suggestion x, y, box size and the number of alerts written. Alert rows are the
 * type and its values; metering points are the bright region's box, then the faces. */
JNIEXPORT void JNICALL PHI(analyzeImage)(JNIEnv *env, jclass cls, jboolean drawMask, jdoubleArray returnValues,
                                         jobjectArray alerts, jobjectArray meteringPoints) {
    static Analysis a;
    pthread_mutex_lock(&lock);
    analyse(1, &a);
    int n = 0, cap = (*env)->GetArrayLength(env, alerts), scene_found = 0;
    for (int i = 0; a.ok && i < n_rules; i++) {
        Rule *r = &rules[i];
        int hold = holds(r, a.m);
        if (r->alert == 4) {            /* the first scene rule that holds names the scene */
            if (hold && !scene_found) {
                scene_found = 1;
                if (r->scene != scene && n < cap) {
                    scene = r->scene;
                    float row[2] = {4, (float) scene};
                    put_alert(env, alerts, n++, row, 2);
                }
            }
        } else {
            if (hold && (r->each_frame || !r->held) && n < cap) {
                float row[1 + 16] = {(float) r->alert};
                int len = 1 + (r->alert == 13 ? 4 * contact_lines(&a, row + 1) : 0);
                put_alert(env, alerts, n++, row, len);
            }
            r->held = hold;
        }
    }
    int boxes[(1 + MAX_FACES) * 4], n_boxes = 0;
    if (a.c1 >= 0) {
        int box[4] = {a.c0 * 2000 / GW - 1000, a.r0 * 2000 / GH - 1000,
                      (a.c1 + 1) * 2000 / GW - 1000, (a.r1 + 1) * 2000 / GH - 1000};
        memcpy(boxes, box, sizeof box);
        n_boxes++;
    }
    memcpy(boxes + n_boxes * 4, faces, sizeof(int) * 4 * n_faces);
    n_boxes += n_faces;
    for (int i = 0; i < (*env)->GetArrayLength(env, meteringPoints); i++) {
        jobject rect = (*env)->GetObjectArrayElement(env, meteringPoints, i);
        int *b = boxes + i * 4;
        if (i < n_boxes) set_rect(env, rect, b[0], b[1], b[2], b[3]);
        else set_rect(env, rect, 0, 0, 0, 0);
        (*env)->DeleteLocalRef(env, rect);
    }
    if (drawMask && a.ok && mask_w > 0 && mask_h > 0) draw_mask(&a);
    jdouble values[4] = {a.sx, a.sy, a.size, n};
    pthread_mutex_unlock(&lock);
    (*env)->SetDoubleArrayRegion(env, returnValues, 0, 4, values);
}

/* markers: x, y pairs of the kept points; suggestion: x, y as analyzeImage gives them, then the
 * symmetry column and row in the markers space. Returns the number of points. */
JNIEXPORT jint JNICALL PHI(updateMarkers)(JNIEnv *env, jclass cls, jintArray markers, jdoubleArray suggestion) {
    static Analysis a;
    pthread_mutex_lock(&lock);
    analyse(0, &a);
    int n = n_points, cap = (*env)->GetArrayLength(env, markers) / 2;
    if (n > cap) n = cap;
    (*env)->SetIntArrayRegion(env, markers, 0, n * 2, points);
    jdouble values[4] = {a.sx, a.sy, a.ok ? (a.sym_col + 0.5) * mw / GW : 0, a.ok ? (a.sym_row + 0.5) * mh / GH : 0};
    pthread_mutex_unlock(&lock);
    (*env)->SetDoubleArrayRegion(env, suggestion, 0, 4, values);
    return n;
}

JNIEXPORT void JNICALL PHI(addPoint)(JNIEnv *env, jobject self, jint x, jint y) {
    pthread_mutex_lock(&lock);
    int i = 0;
    while (i < n_points && !(abs(points[i * 2] - x) < marker_radius && abs(points[i * 2 + 1] - y) < marker_radius)) i++;
    if (i < n_points) {
        memmove(points + i * 2, points + i * 2 + 2, sizeof(int) * 2 * (n_points - i - 1));
        n_points--;
    } else {
        if (single_point) n_points = 0;
        if (n_points == MAX_POINTS) {
            memmove(points, points + 2, sizeof(int) * 2 * (MAX_POINTS - 1));
            n_points--;
        }
        points[n_points * 2] = x;
        points[n_points * 2 + 1] = y;
        n_points++;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL PHI(setFaces)(JNIEnv *env, jclass cls, jintArray rects, jboolean frontCamera, jint o) {
    pthread_mutex_lock(&lock);
    n_faces = (*env)->GetArrayLength(env, rects) / 4;
    if (n_faces > MAX_FACES) n_faces = MAX_FACES;
    (*env)->GetIntArrayRegion(env, rects, 0, n_faces * 4, faces);
    front = frontCamera;
    orientation = o;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL PHI(setOrientation)(JNIEnv *env, jclass cls, jint o) {
    pthread_mutex_lock(&lock);
    orientation = o;
    pthread_mutex_unlock(&lock);
}

static double attribute(const char *tag, const char *name, double fallback) {
    char pattern[64];
    snprintf(pattern, sizeof pattern, " %s=\"", name);
    const char *p = strstr(tag, pattern);
    return p ? atof(p + strlen(pattern)) : fallback;
}

/* Reads every <rule .../> element; see raw/tree for the attributes. */
JNIEXPORT void JNICALL PHI(setRulesTreeN)(JNIEnv *env, jclass cls, jstring tree) {
    const char *text = (*env)->GetStringUTFChars(env, tree, NULL);
    pthread_mutex_lock(&lock);
    n_rules = 0;
    scene = 0;
    for (const char *p = strstr(text, "<rule "); p && n_rules < MAX_RULES; p = strstr(p + 1, "<rule ")) {
        char tag[512], name[48];
        const char *end = strchr(p, '>');
        size_t len = end ? (size_t) (end - p) : strlen(p);
        if (len >= sizeof tag) len = sizeof tag - 1;
        memcpy(tag, p, len);
        tag[len] = 0;
        for (char *q = tag; *q; q++)
            if (*q == '\n' || *q == '\r' || *q == '\t') *q = ' ';
        Rule *r = &rules[n_rules++];
        r->alert = (int) attribute(tag, "alert", 0);
        r->scene = (int) attribute(tag, "scene", 0);
        r->each_frame = (int) attribute(tag, "each_frame", 0);
        r->held = 0;
        for (int k = 0; k < NM; k++) {
            snprintf(name, sizeof name, "%s_min", MEASURES[k]);
            r->min[k] = attribute(tag, name, -INFINITY);
            snprintf(name, sizeof name, "%s_max", MEASURES[k]);
            r->max[k] = attribute(tag, name, INFINITY);
        }
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, tree, text);
}

/* key=value lines; other lines are skipped. */
JNIEXPORT void JNICALL PHI(setParametersN)(JNIEnv *env, jclass cls, jstring parameters) {
    const char *text = (*env)->GetStringUTFChars(env, parameters, NULL);
    pthread_mutex_lock(&lock);
    for (const char *p = text; p; p = strchr(p, '\n'), p = p ? p + 1 : NULL) {
        if (!strncmp(p, "bright_threshold=", 17)) bright_threshold = atoi(p + 17);
        else if (!strncmp(p, "marker_radius=", 14)) marker_radius = atoi(p + 14);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, parameters, text);
}

/* Switching to single point mode keeps only the last point. */
JNIEXPORT void JNICALL PHI(setPhiParametersN)(JNIEnv *env, jclass cls, jboolean singlePointMode, jint markersWidth,
                                              jint markersHeight, jint maskWidth, jint maskHeight,
                                              jboolean segmentsVisible, jboolean facesVisible,
                                              jboolean linesVisible, jint maskBackground) {
    pthread_mutex_lock(&lock);
    single_point = singlePointMode;
    if (single_point && n_points > 1) {
        points[0] = points[n_points * 2 - 2];
        points[1] = points[n_points * 2 - 1];
        n_points = 1;
    }
    mw = markersWidth;
    mh = markersHeight;
    mask_w = maskWidth;
    mask_h = maskHeight;
    segments_visible = segmentsVisible;
    faces_visible = facesVisible;
    lines_visible = linesVisible;
    background = maskBackground;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL PHI(getMaskN)(JNIEnv *env, jclass cls, jintArray pixels) {
    pthread_mutex_lock(&lock);
    int n = (*env)->GetArrayLength(env, pixels);
    if (n > mask_len) n = mask_len;
    (*env)->SetIntArrayRegion(env, pixels, 0, n, mask);
    pthread_mutex_unlock(&lock);
}
