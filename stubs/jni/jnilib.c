/*
 * jnilib.c - stand-in for the camera SDK's native library libjnilib.so, which backs
 * com.melmelor.toupview.TpLib. The real SDK cannot be had: this library simulates cameras
 * (no device, no network traffic) and does the real JPEG/MP4 file work with libjpeg and FFmpeg.
 *
 * Behaviour:
 * - The camera table starts empty, and fini empties it again. addIp(ip, mask) returns false when
 *   the host byte (ip & 0xff) is 0 or 255; otherwise it adds (once) a camera "IP-a.b.c.d" / "Camera a.b.c.d" that supports
 *   station mode and preview, and calls EnumCallBack() about 0.5 s later.
 * - Settings are Java system properties read at call time: camera.stub.wifi = comma-separated
 *   SSIDs the camera sees (getWifiList); camera.stub.panelType = getPanelType's answer while a
 *   camera is open (default 0; 0 with none open).
 * - USB: vid 0x1209 with pid < 0x8000 is an own camera (8192, "USB Camera vvvv:pppp"), with
 *   pid >= 0x8000 a generic UVC camera (8193); anything else is not simulated (0).
 * - Live sizes 1920x1080, 1280x720 (start), 640x480; capture size {0,0} = live size.
 *   A frame thread draws ~15 fps of moving colour bars with the frame number as blocks,
 *   applying exposure/gain, contrast, brightness, RGB gains and flips; OnEventImage per frame.
 *   step(0) only marks the frame taken: this library links no GL, so nothing is uploaded.
 * - Parameters: one table per camera (ids 0..20, 23). setParamValue clamps and stores and never
 *   echoes; while auto exposure (16) is on, ids 6/7 follow the AE target (8) once a second and
 *   are reported with ParamCallBack.
 * - takeSnapShot: JPEG (quality 90) of the latest frame. startRecord/stopRecord: MPEG-4 Part 2
 *   in MP4 (15 fps, the live size at start). readTag: first video frame as JPEG.
 * - Private block: stored in APP11 segments tagged "TpBlk\0" (up to 65527 data bytes each),
 *   placed right after SOI (after a leading APP0 JFIF segment, so JFIF readers stay happy);
 *   the rest of the file is copied byte for byte.
 * - capturePreviewImg: a 160x90 JPEG of the active camera's picture, rendered on demand.
 * Threads: up-calls come from attached native threads, never with a lock held; fini() waits
 * for every thread; releaseCamera() joins the frame thread and silences pending viewer up-calls.
 */
#include <errno.h>
#include <jni.h>
#include <pthread.h>
#include <setjmp.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <jpeglib.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libswscale/swscale.h>

#define FN(n) Java_com_melmelor_toupview_TpLib_##n
#define NP 24
#define MAXCAM 16
#define TAG "TpBlk"
#define TAGLEN 6
#define CHUNK (65533 - TAGLEN)

struct cam { char id[40], name[48], ssid[64], pwd[64]; int val[NP], roi[2][4], vid, pid; };
static const int RNG[NP][3] = { /* min, max, default */
    {0, 1, 0}, {0, 500, 0}, {-127, 127, 0}, {-127, 127, 0}, {-127, 127, 0}, {0, 100, 0},
    {100, 1000000, 33000}, {100, 1600, 100}, {16, 220, 120}, {2000, 15000, 6503}, {200, 2500, 1000},
    {-100, 100, 0}, {-180, 180, 0}, {0, 255, 128}, {-64, 64, 0}, {20, 180, 100},
    {0, 1, 0}, {0, 3, 0}, {0, 2, 0}, {0, 1, 0}, {0, 1, 0}, {0, 1, 0}, {0, 1, 0}, {0, 1, 0}};
#define HASPARAM(i) (((i) >= 0 && (i) <= 20) || (i) == 23)
static const int SIZES[3][2] = {{1920, 1080}, {1280, 720}, {640, 480}};

static JavaVM *jvm;
static jobject g_this;
static jclass c_string, c_intarr;
static jmethodID m_preview, m_enum, m_image, m_param, m_capture, m_record, m_wifi;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;     /* everything below */
static pthread_cond_t jobs_cv = PTHREAD_COND_INITIALIZER;
static int alive, njobs;                                    /* init..fini; running job threads */
static struct cam cams[MAXCAM], usbc, dflt, *cur;           /* cur = open camera or NULL */
static int ncams, active;
static int opened, streaming, paused, size_idx = 1;
static unsigned gen;                                        /* bumped on open/release */
static uint8_t *frame, *work;                               /* latest frame, frame being drawn */
static int fw, fh;
static unsigned seq, taken;
static double fps;
static pthread_mutex_t thr_mu = PTHREAD_MUTEX_INITIALIZER; /* frame thread handle */
static pthread_t fr_thr;
static int fr_running, fr_stop;

#define LOCK() pthread_mutex_lock(&mu)
#define UNLOCK() pthread_mutex_unlock(&mu)

/* ---------- JNI helpers ---------- */
static JNIEnv *attach(void) {
    JNIEnv *e = NULL;
    if ((*jvm)->AttachCurrentThread(jvm, (void *)&e, NULL) != JNI_OK) return NULL;
    return e;
}
static void detach(void) { (*jvm)->DetachCurrentThread(jvm); }

static void up(JNIEnv *e, jmethodID m, ...) {
    va_list ap;
    if (!e || !g_this) return;
    va_start(ap, m);
    (*e)->CallVoidMethodV(e, g_this, m, ap);
    va_end(ap);
    if ((*e)->ExceptionCheck(e)) { (*e)->ExceptionDescribe(e); (*e)->ExceptionClear(e); }
}

static char *jstr(JNIEnv *e, jstring s) {
    const char *c;
    char *r;
    if (!s || !(c = (*e)->GetStringUTFChars(e, s, NULL))) return NULL;
    r = strdup(c);
    (*e)->ReleaseStringUTFChars(e, s, c);
    return r;
}

/* System.getProperty(k) on the calling Java thread; malloc'd or NULL. */
static char *sysprop(JNIEnv *e, const char *k) {
    jclass s = (*e)->FindClass(e, "java/lang/System");
    jmethodID g = s ? (*e)->GetStaticMethodID(e, s, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;") : NULL;
    jstring ks = (*e)->NewStringUTF(e, k), v = g ? (*e)->CallStaticObjectMethod(e, s, g, ks) : NULL;
    char *r;
    if ((*e)->ExceptionCheck(e)) (*e)->ExceptionClear(e);
    r = jstr(e, v);
    (*e)->DeleteLocalRef(e, ks);
    if (v) (*e)->DeleteLocalRef(e, v);
    if (s) (*e)->DeleteLocalRef(e, s);
    return r;
}

/* Detached job thread, counted so that fini() can wait for it. */
static int spawn(void *(*fn)(void *), void *arg) {
    pthread_t t;
    pthread_attr_t a;
    int r;
    LOCK();
    if (!alive) { UNLOCK(); free(arg); return -1; }
    njobs++;
    UNLOCK();
    pthread_attr_init(&a);
    pthread_attr_setdetachstate(&a, PTHREAD_CREATE_DETACHED);
    r = pthread_create(&t, &a, fn, arg);
    pthread_attr_destroy(&a);
    if (r) { LOCK(); njobs--; pthread_cond_broadcast(&jobs_cv); UNLOCK(); free(arg); }
    return r;
}
static void job_end(void) {
    detach();
    LOCK();
    njobs--;
    pthread_cond_broadcast(&jobs_cv);
    UNLOCK();
}
/* May a job started in viewer session g still make its up-call? */
static int still(unsigned g) { int r; LOCK(); r = alive && g == gen; UNLOCK(); return r; }
static int is_alive(void) { int r; LOCK(); r = alive; UNLOCK(); return r; }

static uint64_t now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (uint64_t)t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

/* ---------- simulated picture ---------- */
static void cam_reset(struct cam *c) { for (int i = 0; i < NP; i++) c->val[i] = RNG[i][2]; }

static int clampi(int v, int lo, int hi) { return v < lo ? lo : v > hi ? hi : v; }

/* Moving colour bars over a moving grey ramp, frame number n as 16 blocks top left. */
static void render(uint8_t *p, int w, int h, unsigned n, const int *v) {
    static const int bars[8] = {7, 6, 3, 2, 5, 4, 1, 0};
    uint8_t lut[3][256];
    double f = (double)v[6] * v[7] / (33000.0 * 100.0);
    int bs = h / 24 > 2 ? h / 24 : 2, shift = (int)(n * 4 % (unsigned)w);
    if (f < 1.0 / 16) f = 1.0 / 16;
    if (f > 16) f = 16;
    for (int c = 0; c < 3; c++)
        for (int x = 0; x < 256; x++)
            lut[c][x] = (uint8_t)clampi((int)(((x * f) - 128) * (100 + v[11]) / 100 + 128) + 2 * v[14] + v[2 + c], 0, 255);
    for (int y = 0; y < h; y++) {
        int sy = v[19] ? h - 1 - y : y;
        uint8_t *q = p + (size_t)y * w * 3;
        for (int x = 0; x < w; x++, q += 3) {
            int sx = v[20] ? w - 1 - x : x, r, g, b;
            if (sy >= bs && sy < 2 * bs && sx >= bs && sx < bs * 17) {
                r = g = b = (n >> (15 - (sx - bs) / bs)) & 1 ? 235 : 16;
            } else if (sy > h * 3 / 4) {
                r = g = b = (sx * 255 / w + (int)n * 8) & 255;
            } else {
                int k = bars[((sx + shift) % w) * 8 / w];
                r = k & 4 ? 200 : 16; g = k & 2 ? 200 : 16; b = k & 1 ? 200 : 16;
            }
            q[0] = lut[0][r]; q[1] = lut[1][g]; q[2] = lut[2][b];
        }
    }
}

/* ---------- JPEG ---------- */
struct jerr { struct jpeg_error_mgr m; jmp_buf jb; };
static void jerr_exit(j_common_ptr c) { longjmp(((struct jerr *)c->err)->jb, 1); }

/* Packed RGB24 rows (stride apart) to a JPEG file at path, or to *mem (free it) when path is NULL. */
static int jpeg_out(const char *path, unsigned char **mem, unsigned long *msz,
                    const uint8_t *rgb, int w, int h, int stride, int q) {
    struct jpeg_compress_struct c;
    struct jerr je;
    FILE *volatile f = NULL;
    if (path && !(f = fopen(path, "wb"))) return -1;
    c.err = jpeg_std_error(&je.m);
    je.m.error_exit = jerr_exit;
    if (setjmp(je.jb)) { jpeg_destroy_compress(&c); if (f) fclose(f); return -1; }
    jpeg_create_compress(&c);
    if (f) jpeg_stdio_dest(&c, f); else jpeg_mem_dest(&c, mem, msz);
    c.image_width = w; c.image_height = h; c.input_components = 3; c.in_color_space = JCS_RGB;
    jpeg_set_defaults(&c);
    jpeg_set_quality(&c, q, TRUE);
    jpeg_start_compress(&c, TRUE);
    while (c.next_scanline < c.image_height) {
        JSAMPROW r = (JSAMPROW)(rgb + (size_t)c.next_scanline * stride);
        jpeg_write_scanlines(&c, &r, 1);
    }
    jpeg_finish_compress(&c);
    jpeg_destroy_compress(&c);
    return f && fclose(f) ? -1 : 0;
}

/* ---------- recorder (MPEG-4 Part 2 in MP4) ---------- */
static struct {
    pthread_mutex_t mu; pthread_cond_t cv;
    int state, stop; /* state 0 idle, 1 opening, 2 running, 3 closing */
    AVFormatContext *oc; AVCodecContext *cc; AVStream *st; struct SwsContext *sws; AVFrame *fr; AVPacket *pk;
    int64_t pts;
} R = {PTHREAD_MUTEX_INITIALIZER, PTHREAD_COND_INITIALIZER};

static int rec_encode(AVFrame *f) {
    int r = avcodec_send_frame(R.cc, f);
    while (r >= 0) {
        r = avcodec_receive_packet(R.cc, R.pk);
        if (r < 0) break;
        av_packet_rescale_ts(R.pk, R.cc->time_base, R.st->time_base);
        R.pk->stream_index = R.st->index;
        r = av_interleaved_write_frame(R.oc, R.pk);
    }
    return r == AVERROR(EAGAIN) || r == AVERROR_EOF ? 0 : r;
}

static void rec_free(void) {
    if (R.oc && R.oc->pb) avio_closep(&R.oc->pb);
    avformat_free_context(R.oc);
    avcodec_free_context(&R.cc);
    sws_freeContext(R.sws);
    av_frame_free(&R.fr);
    av_packet_free(&R.pk);
    R.oc = NULL; R.sws = NULL; R.st = NULL;
}

static int rec_open(const char *path, int w, int h) {
    const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_MPEG4);
    R.pts = 0;
    if (!codec || avformat_alloc_output_context2(&R.oc, NULL, "mp4", path) < 0) return -1;
    if (!(R.st = avformat_new_stream(R.oc, NULL)) || !(R.cc = avcodec_alloc_context3(codec))) return -1;
    R.cc->width = w; R.cc->height = h; R.cc->pix_fmt = AV_PIX_FMT_YUV420P;
    R.cc->time_base = (AVRational){1, 15}; R.cc->framerate = (AVRational){15, 1};
    R.cc->bit_rate = (int64_t)w * h * 3; R.cc->gop_size = 15;
    if (R.oc->oformat->flags & AVFMT_GLOBALHEADER) R.cc->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
    if (avcodec_open2(R.cc, codec, NULL) < 0 || avcodec_parameters_from_context(R.st->codecpar, R.cc) < 0) return -1;
    R.st->time_base = R.cc->time_base;
    if (!(R.fr = av_frame_alloc()) || !(R.pk = av_packet_alloc())) return -1;
    R.fr->format = AV_PIX_FMT_YUV420P; R.fr->width = w; R.fr->height = h;
    if (av_frame_get_buffer(R.fr, 0) < 0) return -1;
    if (avio_open(&R.oc->pb, path, AVIO_FLAG_WRITE) < 0) return -1;
    return avformat_write_header(R.oc, NULL) < 0 ? -1 : 0;
}

/* Frame thread: add one RGB24 frame when a recording runs. */
static void rec_push(const uint8_t *rgb, int w, int h) {
    pthread_mutex_lock(&R.mu);
    if (R.state == 2 && !R.stop) {
        const uint8_t *src[1] = {rgb};
        int ss[1] = {w * 3};
        R.sws = sws_getCachedContext(R.sws, w, h, AV_PIX_FMT_RGB24, R.cc->width, R.cc->height,
                                     AV_PIX_FMT_YUV420P, SWS_BILINEAR, NULL, NULL, NULL);
        if (R.sws && av_frame_make_writable(R.fr) >= 0) {
            sws_scale(R.sws, src, ss, 0, h, R.fr->data, R.fr->linesize);
            R.fr->pts = R.pts++;
            rec_encode(R.fr);
        }
    }
    pthread_mutex_unlock(&R.mu);
}

/* Asks a running recording to finish; 0 when none runs. */
static int rec_stop(void) {
    int r;
    pthread_mutex_lock(&R.mu);
    r = R.state == 1 || R.state == 2;
    if (r) { R.stop = 1; pthread_cond_signal(&R.cv); }
    pthread_mutex_unlock(&R.mu);
    return r;
}

struct job { unsigned gen; int w, h, code; char *path; uint8_t *rgb; struct cam cam; char list[]; };

static void *rec_main(void *a) {
    struct job *j = a;
    JNIEnv *e = attach();
    int ok;
    pthread_mutex_lock(&R.mu);
    ok = rec_open(j->path, j->w, j->h) == 0;
    if (!ok) rec_free();
    R.state = ok ? 2 : 0;
    pthread_mutex_unlock(&R.mu);
    if (still(j->gen)) up(e, m_record, ok ? 0 : -1);
    if (ok) {
        pthread_mutex_lock(&R.mu);
        while (!R.stop) pthread_cond_wait(&R.cv, &R.mu);
        R.state = 3;
        pthread_mutex_unlock(&R.mu);
        rec_encode(NULL);
        av_write_trailer(R.oc);
        rec_free();
        pthread_mutex_lock(&R.mu);
        R.state = 0; R.stop = 0;
        pthread_mutex_unlock(&R.mu);
        if (still(j->gen)) up(e, m_record, 1);
    }
    free(j->path);
    free(j);
    job_end();
    return NULL;
}

/* ---------- frame thread ---------- */
static void *frame_main(void *unused) {
    JNIEnv *e = attach();
    uint64_t t_fps = now_ms();
    unsigned n = 0, nf = 0;
    struct timespec next;
    (void)unused;
    clock_gettime(CLOCK_MONOTONIC, &next);
    for (;;) {
        int v[NP], w, h, run, ae[2], nae = 0;
        uint64_t t;
        LOCK();
        if (fr_stop) { UNLOCK(); break; }
        run = opened && streaming && !paused && cur;
        if (run) memcpy(v, cur->val, sizeof v);
        w = SIZES[size_idx][0]; h = SIZES[size_idx][1];
        UNLOCK();
        if (run) {
            uint8_t *p;
            render(work, w, h, n, v);
            LOCK();
            p = frame; frame = work; work = p; fw = w; fh = h; seq++;
            UNLOCK();
            rec_push(frame, w, h); /* only this thread swaps the buffers */
            up(e, m_image, w, h);
            nf++;
            if (v[16] && ++n % 15 == 0) { /* auto exposure: steer ids 6/7 towards target 8 */
                long sum = 0, cnt = 0;
                for (size_t i = 0; i < (size_t)w * h * 3; i += 3 * 61, cnt++) sum += frame[i + 1];
                LOCK();
                if (cur && cur->val[16]) {
                    int *c = cur->val, dir = sum / cnt < c[8] ? 1 : -1;
                    ae[0] = c[6]; ae[1] = c[7];
                    c[6] = clampi(c[6] + dir * (c[6] / 20 + 1), RNG[6][0], RNG[6][1]);
                    if (c[6] == ae[0]) c[7] = clampi(c[7] + dir * 10, RNG[7][0], RNG[7][1]);
                    nae = (c[6] != ae[0]) | (c[7] != ae[1]) << 1;
                    ae[0] = c[6]; ae[1] = c[7];
                }
                UNLOCK();
                if (nae & 1) up(e, m_param, 6, ae[0]);
                if (nae & 2) up(e, m_param, 7, ae[1]);
            } else if (!v[16]) n++;
        }
        t = now_ms();
        if (t - t_fps >= 1000) {
            LOCK(); fps = nf * 1000.0 / (t - t_fps); UNLOCK();
            nf = 0; t_fps = t;
        }
        next.tv_nsec += 66666667;
        if (next.tv_nsec >= 1000000000) { next.tv_sec++; next.tv_nsec -= 1000000000; }
        while (clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &next, NULL) == EINTR) {}
    }
    detach();
    return NULL;
}

/* Ends the viewer session: frame thread joined, recording asked to finish, no more viewer up-calls. */
static void stop_viewer(void) {
    pthread_mutex_lock(&thr_mu);
    LOCK();
    opened = streaming = paused = 0; cur = NULL; gen++; fps = 0; fr_stop = 1;
    UNLOCK();
    if (fr_running) { pthread_join(fr_thr, NULL); fr_running = 0; }
    LOCK(); fr_stop = 0; UNLOCK();
    pthread_mutex_unlock(&thr_mu);
    rec_stop();
}

/* ---------- library life and camera list ---------- */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *r) {
    (void)r;
    jvm = vm;
    cam_reset(&dflt);
    return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL FN(init)(JNIEnv *e, jobject self) {
    jclass c = (*e)->GetObjectClass(e, self), s = (*e)->FindClass(e, "java/lang/String"), ia = (*e)->FindClass(e, "[I");
    LOCK();
    if (!g_this) g_this = (*e)->NewGlobalRef(e, self); /* the singleton; kept until fini */
    if (!c_string) { c_string = (*e)->NewGlobalRef(e, s); c_intarr = (*e)->NewGlobalRef(e, ia); }
    m_preview = (*e)->GetMethodID(e, c, "PreviewCallBack", "(Ljava/lang/String;[B)V");
    m_enum = (*e)->GetMethodID(e, c, "EnumCallBack", "()V");
    m_image = (*e)->GetMethodID(e, c, "OnEventImage", "(II)V");
    m_param = (*e)->GetMethodID(e, c, "ParamCallBack", "(II)V");
    m_capture = (*e)->GetMethodID(e, c, "CaptureCallBack", "(I)V");
    m_record = (*e)->GetMethodID(e, c, "RecordCallBack", "(I)V");
    m_wifi = (*e)->GetMethodID(e, c, "updateWifiList", "([Ljava/lang/String;)V");
    alive = 1;
    UNLOCK();
}

JNIEXPORT void JNICALL FN(fini)(JNIEnv *e, jobject self) {
    (void)self;
    stop_viewer();
    LOCK();
    alive = 0;
    pthread_cond_broadcast(&jobs_cv);
    while (njobs) pthread_cond_wait(&jobs_cv, &mu);
    ncams = active = 0;
    if (g_this) (*e)->DeleteGlobalRef(e, g_this);
    g_this = NULL;
    UNLOCK();
}

JNIEXPORT jint JNICALL FN(enumCams)(JNIEnv *e, jobject self) { int n; LOCK(); n = ncams; UNLOCK(); return n; }

static jstring cam_str(JNIEnv *e, int i, int name) {
    char b[48] = "";
    LOCK();
    if (i >= 0 && i < ncams) strcpy(b, name ? cams[i].name : cams[i].id);
    UNLOCK();
    return (*e)->NewStringUTF(e, b);
}
JNIEXPORT jstring JNICALL FN(getCamIDbyIndex)(JNIEnv *e, jobject self, jint i) { return cam_str(e, i, 0); }
JNIEXPORT jstring JNICALL FN(getCamNamebyIndex)(JNIEnv *e, jobject self, jint i) { return cam_str(e, i, 1); }
static jboolean valid_index(int i) { int r; LOCK(); r = i >= 0 && i < ncams; UNLOCK(); return r; }
JNIEXPORT jboolean JNICALL FN(getSupportSTA)(JNIEnv *e, jobject self, jint i) { return valid_index(i); }
JNIEXPORT jboolean JNICALL FN(getSupportPreview)(JNIEnv *e, jobject self, jint i) { return valid_index(i); }

JNIEXPORT jboolean JNICALL FN(changeActiveCamera)(JNIEnv *e, jobject self, jint i) {
    int r;
    LOCK();
    if ((r = i >= 0 && i < ncams)) active = i;
    UNLOCK();
    return r;
}

static void *preview_main(void *a) {
    struct job *j = a;
    JNIEnv *e = attach();
    uint8_t rgb[160 * 90 * 3];
    unsigned char *mem = NULL;
    unsigned long sz = 0;
    render(rgb, 160, 90, (unsigned)(now_ms() / 66), j->cam.val);
    if (jpeg_out(NULL, &mem, &sz, rgb, 160, 90, 160 * 3, 80) == 0 && is_alive()) {
        jstring id = (*e)->NewStringUTF(e, j->cam.id);
        jbyteArray b = (*e)->NewByteArray(e, (jsize)sz);
        if (b) (*e)->SetByteArrayRegion(e, b, 0, (jsize)sz, (jbyte *)mem);
        if (id && b) up(e, m_preview, id, b);
    }
    free(mem);
    free(j);
    job_end();
    return NULL;
}

JNIEXPORT void JNICALL FN(capturePreviewImg)(JNIEnv *e, jobject self) {
    struct job *j = calloc(1, sizeof *j);
    LOCK();
    if (active >= ncams) { UNLOCK(); free(j); return; }
    j->cam = cams[active];
    UNLOCK();
    spawn(preview_main, j);
}

JNIEXPORT jint JNICALL FN(isSupportCam)(JNIEnv *e, jobject self, jint vid, jint pid) {
    return vid != 0x1209 ? 0 : pid < 0x8000 ? 8192 : 8193;
}

JNIEXPORT jstring JNICALL FN(getUsbCameraName)(JNIEnv *e, jobject self, jint vid, jint pid) {
    char b[32];
    snprintf(b, sizeof b, "USB Camera %04x:%04x", vid & 0xffff, pid & 0xffff);
    return (*e)->NewStringUTF(e, b);
}

static void *enum_main(void *a) {
    JNIEnv *e = attach();
    struct timespec t;
    int r;
    clock_gettime(CLOCK_REALTIME, &t);
    t.tv_nsec += 500000000;
    if (t.tv_nsec >= 1000000000) { t.tv_sec++; t.tv_nsec -= 1000000000; }
    LOCK(); /* ~0.5 s, cut short by fini */
    while (alive && pthread_cond_timedwait(&jobs_cv, &mu, &t) != ETIMEDOUT) {}
    r = alive;
    UNLOCK();
    if (r) up(e, m_enum);
    free(a);
    job_end();
    return NULL;
}

JNIEXPORT jboolean JNICALL FN(addIp)(JNIEnv *e, jobject self, jlong ip, jint mask) {
    char id[40];
    int i;
    if ((ip & 0xff) == 0 || (ip & 0xff) == 255) return JNI_FALSE;
    snprintf(id, sizeof id, "IP-%d.%d.%d.%d", (int)(ip >> 24 & 255), (int)(ip >> 16 & 255), (int)(ip >> 8 & 255), (int)(ip & 255));
    LOCK();
    for (i = 0; i < ncams && strcmp(cams[i].id, id); i++) {}
    if (i == ncams && ncams < MAXCAM) {
        memset(&cams[i], 0, sizeof cams[i]);
        strcpy(cams[i].id, id);
        snprintf(cams[i].name, sizeof cams[i].name, "Camera %s", id + 3);
        cam_reset(&cams[i]);
        ncams++;
    }
    UNLOCK();
    spawn(enum_main, calloc(1, 1));
    return JNI_TRUE;
}

static void *wifi_main(void *a) {
    struct job *j = a;
    JNIEnv *e = attach();
    char *tok[256], *s, *save = NULL;
    int n = 0;
    jobjectArray arr;
    for (s = strtok_r(j->list, ",", &save); s && n < 256; s = strtok_r(NULL, ",", &save)) tok[n++] = s;
    arr = (*e)->NewObjectArray(e, n, c_string, NULL);
    for (int i = 0; arr && i < n; i++) {
        jstring js = (*e)->NewStringUTF(e, tok[i]);
        (*e)->SetObjectArrayElement(e, arr, i, js);
        (*e)->DeleteLocalRef(e, js);
    }
    if (arr && is_alive()) up(e, m_wifi, arr);
    free(j);
    job_end();
    return NULL;
}

JNIEXPORT void JNICALL FN(getWifiList)(JNIEnv *e, jobject self) {
    char *p = sysprop(e, "camera.stub.wifi");
    size_t n = p ? strlen(p) : 0;
    struct job *j = calloc(1, sizeof *j + n + 1);
    if (j && p) memcpy(j->list, p, n);
    free(p);
    if (j) spawn(wifi_main, j);
}

JNIEXPORT jboolean JNICALL FN(putWifi)(JNIEnv *e, jobject self, jstring ssid, jstring pwd) {
    char *s = jstr(e, ssid), *p = jstr(e, pwd);
    LOCK();
    if (active < ncams) {
        snprintf(cams[active].ssid, sizeof cams[active].ssid, "%s", s ? s : "");
        snprintf(cams[active].pwd, sizeof cams[active].pwd, "%s", p ? p : "");
    }
    UNLOCK();
    free(s); free(p);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL FN(setParamValueByID)(JNIEnv *e, jobject self, jint id, jint v) {
    int r = -1;
    LOCK();
    if (HASPARAM(id) && active < ncams) { cams[active].val[id] = clampi(v, RNG[id][0], RNG[id][1]); r = 0; }
    UNLOCK();
    return r;
}

/* ---------- viewer ---------- */
JNIEXPORT jint JNICALL FN(openDevice)(JNIEnv *e, jobject self, jint vid, jint pid, jint bus, jint dev,
                                      jint fd, jstring usbfs, jint type, jboolean oth) {
    int ok;
    LOCK();
    ok = type == 4096 ? vid >= 0 && vid < ncams
                      : (type == 8192 || type == 8193) && vid == 0x1209;
    UNLOCK();
    if (!ok) return 1;
    stop_viewer();
    LOCK();
    if (!frame) frame = malloc(1920 * 1080 * 3), work = malloc(1920 * 1080 * 3);
    if (type == 4096) cur = &cams[vid];
    else {
        if (usbc.vid != vid || usbc.pid != pid) {
            memset(&usbc, 0, sizeof usbc);
            usbc.vid = vid; usbc.pid = pid;
            snprintf(usbc.id, sizeof usbc.id, "USB-%04x:%04x", vid & 0xffff, pid & 0xffff);
            cam_reset(&usbc);
        }
        cur = &usbc;
    }
    opened = frame && work;
    size_idx = 1; seq = taken = 0; fw = fh = 0;
    UNLOCK();
    return opened ? 0 : 1;
}

JNIEXPORT jboolean JNICALL FN(startCameraStream)(JNIEnv *e, jobject self) {
    int ok;
    pthread_mutex_lock(&thr_mu);
    LOCK();
    ok = opened;
    if (ok) streaming = 1, paused = 0;
    UNLOCK();
    if (ok && !fr_running) fr_running = ok = pthread_create(&fr_thr, NULL, frame_main, NULL) == 0;
    pthread_mutex_unlock(&thr_mu);
    return ok;
}

JNIEXPORT jobjectArray JNICALL FN(getSupportSize)(JNIEnv *e, jobject self) {
    jobjectArray a = (*e)->NewObjectArray(e, 3, c_intarr, NULL);
    for (int i = 0; a && i < 3; i++) {
        jintArray s = (*e)->NewIntArray(e, 2);
        (*e)->SetIntArrayRegion(e, s, 0, 2, SIZES[i]);
        (*e)->SetObjectArrayElement(e, a, i, s);
        (*e)->DeleteLocalRef(e, s);
    }
    return a;
}

static jintArray int2(JNIEnv *e, int a, int b) {
    jint v[2] = {a, b};
    jintArray r = (*e)->NewIntArray(e, 2);
    if (r) (*e)->SetIntArrayRegion(e, r, 0, 2, v);
    return r;
}

JNIEXPORT jint JNICALL FN(getLiveSizeIndex)(JNIEnv *e, jobject self) { int i; LOCK(); i = size_idx; UNLOCK(); return i; }
JNIEXPORT jboolean JNICALL FN(setLiveSize)(JNIEnv *e, jobject self, jint i) {
    if (i < 0 || i > 2) return JNI_FALSE;
    LOCK(); size_idx = i; UNLOCK();
    return JNI_TRUE;
}
JNIEXPORT jintArray JNICALL FN(getLiveSize)(JNIEnv *e, jobject self) {
    int i; LOCK(); i = size_idx; UNLOCK();
    return int2(e, SIZES[i][0], SIZES[i][1]);
}
JNIEXPORT jintArray JNICALL FN(getCaptureSize)(JNIEnv *e, jobject self) { return int2(e, 0, 0); }

JNIEXPORT jint JNICALL FN(getPanelType)(JNIEnv *e, jobject self) {
    int o; char *p;
    LOCK(); o = opened; UNLOCK();
    if (!o || !(p = sysprop(e, "camera.stub.panelType"))) return 0;
    o = (int)strtol(p, NULL, 0);
    free(p);
    return o;
}

JNIEXPORT jboolean JNICALL FN(isAlive)(JNIEnv *e, jobject self) { int r; LOCK(); r = opened; UNLOCK(); return r; }
JNIEXPORT jboolean JNICALL FN(restartCamera)(JNIEnv *e, jobject self) { LOCK(); paused = 0; UNLOCK(); return JNI_TRUE; }
JNIEXPORT void JNICALL FN(pauseCamera)(JNIEnv *e, jobject self) { LOCK(); paused = 1; UNLOCK(); }
JNIEXPORT void JNICALL FN(releaseCamera)(JNIEnv *e, jobject self) { stop_viewer(); }
JNIEXPORT jdouble JNICALL FN(getFps)(JNIEnv *e, jobject self) {
    double f; LOCK(); f = opened && streaming && !paused ? fps : 0; UNLOCK(); return f;
}
JNIEXPORT jboolean JNICALL FN(haveData)(JNIEnv *e, jobject self) {
    int r; LOCK(); r = opened && streaming && !paused && seq != taken; UNLOCK(); return r;
}
JNIEXPORT void JNICALL FN(step)(JNIEnv *e, jobject self, jint i) {
    if (i == 0) { LOCK(); taken = seq; UNLOCK(); } /* no GL linked: nothing to upload */
}
JNIEXPORT jboolean JNICALL FN(isHWDecode)(JNIEnv *e, jobject self) { return JNI_FALSE; }

/* ---------- parameters and ROI ---------- */
static struct cam *pcam(void) { return cur ? cur : &dflt; }
JNIEXPORT jint JNICALL FN(getParamIsAble)(JNIEnv *e, jobject self, jint id) { return HASPARAM(id) ? 0 : 1; }
JNIEXPORT jint JNICALL FN(getParamValue)(JNIEnv *e, jobject self, jint id) {
    int v = 0;
    LOCK();
    if (id >= 0 && id < NP) v = pcam()->val[id];
    UNLOCK();
    return v;
}
JNIEXPORT jintArray JNICALL FN(getParamRange)(JNIEnv *e, jobject self, jint id) {
    jintArray r = (*e)->NewIntArray(e, 3);
    if (r) (*e)->SetIntArrayRegion(e, r, 0, 3, RNG[id >= 0 && id < NP ? id : NP - 2]);
    return r;
}
JNIEXPORT jint JNICALL FN(setParamValue)(JNIEnv *e, jobject self, jint id, jint v) {
    if (!HASPARAM(id)) return -1;
    LOCK(); pcam()->val[id] = clampi(v, RNG[id][0], RNG[id][1]); UNLOCK();
    return 0;
}
JNIEXPORT jboolean JNICALL FN(setROI)(JNIEnv *e, jobject self, jint type, jint l, jint t, jint r, jint b) {
    if (type != 16 && type != 17) return JNI_FALSE;
    LOCK();
    int *q = pcam()->roi[type - 16];
    q[0] = l; q[1] = t; q[2] = r; q[3] = b;
    UNLOCK();
    return JNI_TRUE;
}

/* ---------- snapshot and recording ---------- */
static void *snap_main(void *a) {
    struct job *j = a;
    JNIEnv *e = attach();
    int err = !j->rgb || jpeg_out(j->path, NULL, NULL, j->rgb, j->w, j->h, j->w * 3, 90) != 0;
    if (still(j->gen)) up(e, m_capture, err);
    free(j->rgb); free(j->path); free(j);
    job_end();
    return NULL;
}

JNIEXPORT void JNICALL FN(takeSnapShot)(JNIEnv *e, jobject self, jstring path, jboolean java) {
    struct job *j = calloc(1, sizeof *j);
    if (!j) return;
    j->path = jstr(e, path);
    LOCK();
    j->gen = gen;
    if (opened && seq && j->path && (j->rgb = malloc((size_t)fw * fh * 3))) {
        memcpy(j->rgb, frame, (size_t)fw * fh * 3);
        j->w = fw; j->h = fh;
    }
    UNLOCK();
    spawn(snap_main, j);
}

static void *code_main(void *a) { /* reports a fixed RecordCallBack code */
    struct job *j = a;
    JNIEnv *e = attach();
    if (still(j->gen)) up(e, m_record, j->code);
    free(j);
    job_end();
    return NULL;
}

JNIEXPORT void JNICALL FN(startRecord)(JNIEnv *e, jobject self, jstring path) {
    struct job *j = calloc(1, sizeof *j);
    int ok;
    if (!j) return;
    j->path = jstr(e, path);
    LOCK();
    j->gen = gen; j->w = SIZES[size_idx][0]; j->h = SIZES[size_idx][1];
    ok = opened && j->path;
    UNLOCK();
    pthread_mutex_lock(&R.mu);
    if ((ok = ok && R.state == 0)) R.state = 1, R.stop = 0;
    pthread_mutex_unlock(&R.mu);
    if (!ok) { free(j->path); j->code = -1; spawn(code_main, j); return; }
    if (spawn(rec_main, j)) { pthread_mutex_lock(&R.mu); R.state = 0; pthread_mutex_unlock(&R.mu); }
}

JNIEXPORT void JNICALL FN(stopRecord)(JNIEnv *e, jobject self) {
    struct job *j;
    if (rec_stop() || !(j = calloc(1, sizeof *j))) return;
    LOCK(); j->gen = gen; UNLOCK();
    j->code = -1; /* nothing was recording */
    spawn(code_main, j);
}

/* ---------- private block in JPEG APP11 segments ---------- */
static void put_block(FILE *o, const uint8_t *b, size_t n) {
    size_t off = 0;
    do {
        size_t k = n - off > CHUNK ? CHUNK : n - off, L = k + TAGLEN + 2;
        uint8_t h[4] = {0xFF, 0xEB, (uint8_t)(L >> 8), (uint8_t)L};
        fwrite(h, 1, 4, o);
        fwrite(TAG, 1, TAGLEN, o);
        fwrite(b + off, 1, k, o);
        off += k;
    } while (off < n);
}

static int copy_bytes(FILE *f, FILE *o, long n) {
    char b[65536];
    while (n) {
        size_t k = fread(b, 1, n < 0 || n > (long)sizeof b ? sizeof b : (size_t)n, f);
        if (!k) return n < 0 ? 0 : -1;
        if (fwrite(b, 1, k, o) != k) return -1;
        if (n > 0) n -= k;
    }
    return 0;
}

/* Walks the marker segments before SOS. With o: copies the file to o, dropping our segments and
 * writing block (n bytes) after SOI / a leading APP0. With out: gathers our data there.
 * first: stop at our first segment. Returns our segment count, -1 when not a JPEG or on error. */
static int walk(FILE *f, FILE *o, const uint8_t *block, size_t n, uint8_t **out, size_t *olen, int first) {
    int found = 0, put = !o, k = 0;
    uint8_t t[TAGLEN];
    if (getc(f) != 0xFF || getc(f) != 0xD8) return -1;
    if (o) fwrite("\xFF\xD8", 1, 2, o);
    for (;; k++) {
        long pos = ftell(f), L;
        int a = getc(f), m = getc(f), hi = getc(f), lo = getc(f), ours;
        if (a != 0xFF || lo == EOF || m == 0xDA || m == 0xD9 || m == 0x01 || (m >= 0xD0 && m <= 0xD7) ||
            m == 0xFF || (L = hi << 8 | lo) < 2) { fseek(f, pos, SEEK_SET); break; }
        ours = m == 0xEB && L - 2 >= TAGLEN && fread(t, 1, TAGLEN, f) == TAGLEN && !memcmp(t, TAG, TAGLEN);
        if (!put && !(k == 0 && m == 0xE0)) { put_block(o, block, n); put = 1; }
        if (ours) {
            found++;
            if (first) return found;
            if (out) {
                uint8_t *p = realloc(*out, *olen + L - 2 - TAGLEN + 1);
                if (!p) return -1;
                *out = p;
                if (fread(p + *olen, 1, L - 2 - TAGLEN, f) != (size_t)(L - 2 - TAGLEN)) return -1;
                *olen += L - 2 - TAGLEN;
            } else fseek(f, pos + 2 + L, SEEK_SET);
        } else {
            fseek(f, o ? pos : pos + 2 + L, SEEK_SET);
            if (o && copy_bytes(f, o, 2 + L)) return -1;
        }
    }
    if (o) {
        if (!put) put_block(o, block, n);
        if (copy_bytes(f, o, -1)) return -1;
    }
    return found;
}

JNIEXPORT jboolean JNICALL FN(saveExifToFile)(JNIEnv *e, jobject self, jstring target, jstring tmp, jbyteArray block) {
    char *tp = jstr(e, target), *mp = jstr(e, tmp);
    jsize n = block ? (*e)->GetArrayLength(e, block) : 0;
    jbyte *b = block ? (*e)->GetByteArrayElements(e, block, NULL) : NULL;
    FILE *f = tp ? fopen(tp, "rb") : NULL, *o = f && mp ? fopen(mp, "wb") : NULL;
    int ok = o && walk(f, o, (uint8_t *)b, (size_t)n, NULL, NULL, 0) >= 0;
    if (f) fclose(f);
    if (o && fclose(o)) ok = 0;
    ok = ok && rename(mp, tp) == 0;
    if (!ok && o) unlink(mp);
    if (b) (*e)->ReleaseByteArrayElements(e, block, b, JNI_ABORT);
    free(tp); free(mp);
    return ok;
}

JNIEXPORT jbyteArray JNICALL FN(extractExifFromFile)(JNIEnv *e, jobject self, jstring path) {
    char *p = jstr(e, path);
    FILE *f = p ? fopen(p, "rb") : NULL;
    uint8_t *buf = NULL;
    size_t n = 0;
    jbyteArray r = NULL;
    if (f && walk(f, NULL, NULL, 0, &buf, &n, 0) > 0 && (r = (*e)->NewByteArray(e, (jsize)n)))
        (*e)->SetByteArrayRegion(e, r, 0, (jsize)n, (jbyte *)buf);
    if (f) fclose(f);
    free(buf); free(p);
    return r;
}

JNIEXPORT jboolean JNICALL FN(isPrivatePicture)(JNIEnv *e, jobject self, jstring path) {
    char *p = jstr(e, path);
    FILE *f = p ? fopen(p, "rb") : NULL;
    int r = f && walk(f, NULL, NULL, 0, NULL, NULL, 1) > 0;
    if (f) fclose(f);
    free(p);
    return r;
}

/* ---------- video cover ---------- */
static int video_cover(const char *in, const char *out) {
    AVFormatContext *fc = NULL;
    AVCodecContext *cc = NULL;
    AVPacket *pk = av_packet_alloc();
    AVFrame *fr = av_frame_alloc();
    const AVCodec *dec = NULL;
    int si, got = 0, eof = 0, ok = 0;
    if (!pk || !fr || avformat_open_input(&fc, in, NULL, NULL) < 0) goto end;
    if (avformat_find_stream_info(fc, NULL) < 0) goto end;
    if ((si = av_find_best_stream(fc, AVMEDIA_TYPE_VIDEO, -1, -1, &dec, 0)) < 0) goto end;
    if (!(cc = avcodec_alloc_context3(dec)) || avcodec_parameters_to_context(cc, fc->streams[si]->codecpar) < 0 ||
        avcodec_open2(cc, dec, NULL) < 0) goto end;
    while (!got) {
        int r;
        if (!eof) {
            if (av_read_frame(fc, pk) < 0) { eof = 1; avcodec_send_packet(cc, NULL); }
            else { if (pk->stream_index == si) avcodec_send_packet(cc, pk); av_packet_unref(pk); }
        }
        r = avcodec_receive_frame(cc, fr);
        if (r == 0) got = 1;
        else if (r != AVERROR(EAGAIN) || eof) break;
    }
    if (got) {
        int w = fr->width, h = fr->height, ls = w * 3;
        uint8_t *rgb = malloc((size_t)ls * h);
        struct SwsContext *s = sws_getContext(w, h, fr->format, w, h, AV_PIX_FMT_RGB24, SWS_BILINEAR, NULL, NULL, NULL);
        if (rgb && s) {
            uint8_t *d[1] = {rgb};
            sws_scale(s, (const uint8_t *const *)fr->data, fr->linesize, 0, h, d, &ls);
            ok = jpeg_out(out, NULL, NULL, rgb, w, h, ls, 85) == 0;
        }
        sws_freeContext(s);
        free(rgb);
    }
end:
    avcodec_free_context(&cc);
    avformat_close_input(&fc);
    av_packet_free(&pk);
    av_frame_free(&fr);
    return ok;
}

JNIEXPORT jboolean JNICALL FN(readTag)(JNIEnv *e, jclass cls, jstring video, jstring cover) {
    char *v = jstr(e, video), *c = jstr(e, cover);
    int ok = v && c && video_cover(v, c);
    free(v); free(c);
    return ok;
}
