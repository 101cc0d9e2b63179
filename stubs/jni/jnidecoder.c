/*
 * Stand-in for libjnidecoder.so, the native video player behind com.melmelor.toupview.DecoderLib.
 * The original library is not available; this one plays real files with FFmpeg (libavformat,
 * libavcodec, libswscale). One video at a time: nativeOpenVideo opens the file and starts a
 * decoding thread that plays at once, in real time by the frame timestamps. For each frame it
 * calls DecoderLib.updateCallback(w, h); Java then calls nativeRefresh(buf) on the same thread,
 * which copies that frame as packed RGB24, rows top-first, each row padded to 4 bytes. At the end
 * of the stream OnEventCallback(129) is sent once and the thread waits, so seek + start replays.
 * Open and decode errors send OnEventCallback(128). All player state is guarded by one mutex and
 * condition variable; no lock is held across the up-calls.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <string.h>
#include <time.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>
#include <libavutil/mem.h>

#define EV_ERROR 128
#define EV_END 129

static JavaVM *jvm;
static jobject g_this;
static jmethodID mid_update, mid_event;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv;

/* Fields below "guarded" are read and written under mu. The AV objects belong to the decoding
 * thread while it runs; open and close touch them only before it starts / after it is joined. */
static struct {
    int open;          /* a thread was started and not yet joined */
    pthread_t th;
    /* guarded */
    int quit, paused, ended, seek_req;
    int64_t seek_ms, pos_ms, dur_ms, base_ms; /* frame with pts p is due at base_ms + p */
    /* decoding thread only */
    AVFormatContext *fmt;
    AVCodecContext *dec;
    int vidx;
    AVFrame *frm;      /* the frame announced by updateCallback, copied by nativeRefresh */
    AVPacket *pkt;
    struct SwsContext *sws;
    uint8_t *rgb;
    int rgb_size;
} P;

static int64_t now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (int64_t)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static void wait_until(int64_t ms)
{
    struct timespec ts;
    ts.tv_sec = ms / 1000;
    ts.tv_nsec = (ms % 1000) * 1000000;
    pthread_cond_timedwait(&cv, &mu, &ts);
}

static void up_event(JNIEnv *env, int ev)
{
    (*env)->CallVoidMethod(env, g_this, mid_event, ev);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    pthread_condattr_t ca;
    jvm = vm;
    pthread_condattr_init(&ca);
    pthread_condattr_setclock(&ca, CLOCK_MONOTONIC);
    pthread_cond_init(&cv, &ca);
    pthread_condattr_destroy(&ca);
    return JNI_VERSION_1_6;
}

/* Frame timestamp in ms from the start of the stream. */
static int64_t frame_ms(AVFrame *f)
{
    AVStream *st = P.fmt->streams[P.vidx];
    int64_t t = f->best_effort_timestamp;
    if (t == AV_NOPTS_VALUE)
        t = f->pts;
    if (t == AV_NOPTS_VALUE)
        return -1;
    if (st->start_time != AV_NOPTS_VALUE)
        t -= st->start_time;
    return av_rescale_q(t, st->time_base, (AVRational){1, 1000});
}

/* Next decoded video frame into P.frm: 0, AVERROR_EOF at the end, or another error. */
static int decode_next(void)
{
    for (;;) {
        int r = avcodec_receive_frame(P.dec, P.frm);
        if (r != AVERROR(EAGAIN))
            return r;
        r = av_read_frame(P.fmt, P.pkt);
        if (r == AVERROR_EOF) {
            avcodec_send_packet(P.dec, NULL); /* drain; receive then ends with AVERROR_EOF */
            continue;
        }
        if (r < 0)
            return r;
        if (P.pkt->stream_index == P.vidx)
            r = avcodec_send_packet(P.dec, P.pkt);
        av_packet_unref(P.pkt);
        if (r < 0 && r != AVERROR(EAGAIN) && r != AVERROR_INVALIDDATA)
            return r;
    }
}

static void do_seek(int64_t ms)
{
    AVStream *st = P.fmt->streams[P.vidx];
    int64_t ts = av_rescale_q(ms, (AVRational){1, 1000}, st->time_base);
    if (st->start_time != AV_NOPTS_VALUE)
        ts += st->start_time;
    av_seek_frame(P.fmt, P.vidx, ts, AVSEEK_FLAG_BACKWARD);
    avcodec_flush_buffers(P.dec);
}

static void *run(void *arg)
{
    JNIEnv *env;
    int have = 0;
    int64_t pts = 0, skip_until = 0, step = 40;
    AVRational fr = P.fmt->streams[P.vidx]->avg_frame_rate;
    (void)arg;
    if (fr.num > 0 && fr.den > 0)
        step = av_rescale(1000, fr.den, fr.num);
    if ((*jvm)->AttachCurrentThread(jvm, (void **)&env, NULL) != JNI_OK)
        return NULL;
    pthread_mutex_lock(&mu);
    while (!P.quit) {
        if (P.seek_req) {
            int64_t t = P.seek_ms;
            P.seek_req = 0;
            pthread_mutex_unlock(&mu);
            if (have)
                av_frame_unref(P.frm);
            do_seek(t);
            pthread_mutex_lock(&mu);
            have = 0;
            P.ended = 0;
            skip_until = t;
            continue;
        }
        if (P.paused || P.ended) {
            pthread_cond_wait(&cv, &mu);
            continue;
        }
        if (!have) {
            int r;
            pthread_mutex_unlock(&mu);
            r = decode_next();
            if (r == 0) {
                int64_t t = frame_ms(P.frm);
                pts = t >= 0 ? t : pts + step;
                have = pts + step / 2 >= skip_until; /* else still decoding up to the seek target */
                if (!have)
                    av_frame_unref(P.frm);
            }
            pthread_mutex_lock(&mu);
            if (have && skip_until >= 0) {
                /* the first frame, or the first after a seek, is due now */
                P.base_ms = now_ms() - pts;
                skip_until = -1;
            } else if (r != 0 && !P.seek_req && !P.quit) {
                P.ended = 1;
                pthread_mutex_unlock(&mu);
                up_event(env, r == AVERROR_EOF ? EV_END : EV_ERROR);
                pthread_mutex_lock(&mu);
            }
            continue;
        }
        if (P.base_ms + pts > now_ms()) {
            wait_until(P.base_ms + pts);
            continue;
        }
        P.pos_ms = pts < P.dur_ms ? pts : P.dur_ms;
        pthread_mutex_unlock(&mu);
        (*env)->CallVoidMethod(env, g_this, mid_update, P.frm->width, P.frm->height);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
        av_frame_unref(P.frm);
        have = 0;
        pthread_mutex_lock(&mu);
    }
    pthread_mutex_unlock(&mu);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

static void free_av(void)
{
    sws_freeContext(P.sws);
    P.sws = NULL;
    av_freep(&P.rgb);
    P.rgb_size = 0;
    av_frame_free(&P.frm);
    av_packet_free(&P.pkt);
    avcodec_free_context(&P.dec);
    avformat_close_input(&P.fmt);
}

static void close_video(void)
{
    if (!P.open)
        return;
    pthread_mutex_lock(&mu);
    P.quit = 1;
    pthread_cond_broadcast(&cv);
    pthread_mutex_unlock(&mu);
    pthread_join(P.th, NULL);
    P.open = 0;
    free_av();
}

static int open_av(const char *path)
{
    const AVCodec *codec = NULL;
    AVStream *st;
    int64_t d;
    if (avformat_open_input(&P.fmt, path, NULL, NULL) < 0)
        return -1;
    if (avformat_find_stream_info(P.fmt, NULL) < 0)
        return -1;
    P.vidx = av_find_best_stream(P.fmt, AVMEDIA_TYPE_VIDEO, -1, -1, &codec, 0);
    if (P.vidx < 0 || !codec)
        return -1;
    st = P.fmt->streams[P.vidx];
    P.dec = avcodec_alloc_context3(codec);
    if (!P.dec || avcodec_parameters_to_context(P.dec, st->codecpar) < 0
        || avcodec_open2(P.dec, codec, NULL) < 0)
        return -1;
    P.frm = av_frame_alloc();
    P.pkt = av_packet_alloc();
    if (!P.frm || !P.pkt)
        return -1;
    d = P.fmt->duration != AV_NOPTS_VALUE ? P.fmt->duration / 1000 : 0;
    if (d <= 0 && st->duration != AV_NOPTS_VALUE)
        d = av_rescale_q(st->duration, st->time_base, (AVRational){1, 1000});
    return d > 0 ? (int)d : 1;
}

JNIEXPORT void JNICALL Java_com_melmelor_toupview_DecoderLib_nativeInit(JNIEnv *env, jobject self)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    if (g_this)
        (*env)->DeleteGlobalRef(env, g_this);
    g_this = (*env)->NewGlobalRef(env, self);
    mid_update = (*env)->GetMethodID(env, cls, "updateCallback", "(II)V");
    mid_event = (*env)->GetMethodID(env, cls, "OnEventCallback", "(I)V");
}

JNIEXPORT jint JNICALL Java_com_melmelor_toupview_DecoderLib_nativeOpenVideo(JNIEnv *env, jobject self,
                                                                             jstring jpath)
{
    const char *path;
    int dur;
    close_video();
    path = jpath ? (*env)->GetStringUTFChars(env, jpath, NULL) : NULL;
    dur = path ? open_av(path) : -1;
    if (path)
        (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (dur < 0) {
        free_av();
        up_event(env, EV_ERROR);
        return -1;
    }
    pthread_mutex_lock(&mu);
    P.quit = P.paused = P.ended = P.seek_req = 0;
    P.pos_ms = 0;
    P.dur_ms = dur;
    pthread_mutex_unlock(&mu);
    if (pthread_create(&P.th, NULL, run, NULL) != 0) {
        free_av();
        up_event(env, EV_ERROR);
        return -1;
    }
    P.open = 1;
    return 0;
}

/* Runs inside updateCallback on the decoding thread, so P.frm is the frame just announced. */
JNIEXPORT void JNICALL Java_com_melmelor_toupview_DecoderLib_nativeRefresh(JNIEnv *env, jobject self,
                                                                           jobject buf)
{
    uint8_t *dst = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
    jlong cap = buf ? (*env)->GetDirectBufferCapacity(env, buf) : 0;
    AVFrame *f = P.frm;
    int w, h, stride, size;
    uint8_t *planes[4] = {NULL};
    int lines[4] = {0};
    if (!dst || !f || !f->data[0])
        return;
    w = f->width;
    h = f->height;
    stride = ((w * 24 + 31) & ~31) / 8;
    size = stride * h;
    if (cap < size)
        return;
    P.sws = sws_getCachedContext(P.sws, w, h, f->format, w, h, AV_PIX_FMT_RGB24, SWS_BILINEAR,
                                 NULL, NULL, NULL);
    if (!P.sws)
        return;
    if (P.rgb_size < size) {
        av_free(P.rgb);
        P.rgb = av_malloc(size + 64); /* slack for swscale's wide stores */
        P.rgb_size = P.rgb ? size : 0;
        if (!P.rgb)
            return;
    }
    planes[0] = P.rgb;
    lines[0] = stride;
    sws_scale(P.sws, (const uint8_t *const *)f->data, f->linesize, 0, h, planes, lines);
    memcpy(dst, P.rgb, size);
}

JNIEXPORT jint JNICALL Java_com_melmelor_toupview_DecoderLib_nativeStart(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&mu);
    if (P.paused) {
        P.paused = 0;
        P.base_ms = now_ms() - P.pos_ms; /* carry on from where it stopped */
        pthread_cond_broadcast(&cv);
    }
    pthread_mutex_unlock(&mu);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_melmelor_toupview_DecoderLib_nativePause(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&mu);
    P.paused = 1;
    pthread_cond_broadcast(&cv);
    pthread_mutex_unlock(&mu);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_melmelor_toupview_DecoderLib_nativeSeek(JNIEnv *env, jobject self, jint ms)
{
    pthread_mutex_lock(&mu);
    if (ms < 0)
        ms = 0;
    if (P.dur_ms > 0 && ms > P.dur_ms)
        ms = (jint)P.dur_ms;
    P.seek_ms = ms;
    P.seek_req = 1;
    P.pos_ms = ms;
    pthread_cond_broadcast(&cv);
    pthread_mutex_unlock(&mu);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_melmelor_toupview_DecoderLib_nativeGetPos(JNIEnv *env, jobject self)
{
    jint r;
    pthread_mutex_lock(&mu);
    r = (jint)P.pos_ms;
    pthread_mutex_unlock(&mu);
    return r;
}

JNIEXPORT jint JNICALL Java_com_melmelor_toupview_DecoderLib_nativeGetDuration(JNIEnv *env, jobject self)
{
    jint r;
    pthread_mutex_lock(&mu);
    r = (jint)P.dur_ms;
    pthread_mutex_unlock(&mu);
    return r;
}

JNIEXPORT void JNICALL Java_com_melmelor_toupview_DecoderLib_nativeCloseVideo(JNIEnv *env, jobject self)
{
    close_video();
}
