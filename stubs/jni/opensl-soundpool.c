/*
 * opensl-soundpool.c - a stand-in for the app's native OpenSL ES sound engine
 * (libopensl-soundpool), for running the app under Robolectric on a plain JVM.
 *
 * Like the real engine it keeps the engine's state (pages and their note grids, the track's
 * position -> page table, bpm, loop/repeat/metronome/drum-on-start flags, loaded samples) and
 * steps through the track on a thread, reporting back to SoundService (onPlayStateChanged,
 * onPageChanged, onNoteChanged, onStreamDataReceived). But instead of playing through a device
 * it mixes each step's samples into a 16-bit mono 44.1 kHz buffer handed to Java.
 *
 * Only the native methods SoundService calls are implemented (not nativePlaySample,
 * nativePreparePage, nativeGetPagesCount). Callers: SoundService <- PlayerService <- TrackActivity.
 *
 * Build: gcc -O2 -Wall -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *        stubs/jni/opensl-soundpool.c -o target/native/libopensl-soundpool.so -lpthread
 */
#define _POSIX_C_SOURCE 200809L
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define FN(name) Java_ru_zalrarel_livecajon_service_SoundService_##name
#define RATE 44100          /* output sample rate of the mixed buffers */
#define MAX_VOICES 64       /* samples sounding at once; the oldest is dropped beyond this */
#define METRO_SLOT 6        /* PlayerService.loadSamples: 6 = metronom2 */
#define STICKS_SLOT 7       /* 7 = sticks, the drum-on-start count-in */
#define MAX_CATCH_UP_NS 200000000LL /* after a longer stall the schedule restarts from now */
#define MAX_DIM 1024        /* bound on a page's beats, note tick and slots */
#define CLAMP(v, lo, hi) ((v) < (lo) ? (lo) : (v) > (hi) ? (hi) : (v))

typedef struct { int beats, tick, slots; unsigned char *grid; } Page; /* grid[step*slots+slot] */
typedef struct { int16_t *data; int len; } Sample;
typedef struct { int sample, pos; } Voice;

/* All engine state, guarded by mu. cond wakes a sleeping playback thread (stop) and joiners. */
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cond;
static JavaVM *g_vm;
static struct {
    int created;
    Page *pages; int npages;
    int *track; int track_len;          /* position -> page index, -1 = no page */
    Sample *samples; int nsamples;      /* id = index, in load order */
    int bpm, beat_count;
    int track_loop, show_metro, drum_on_start, repeat_page;
    /* callbacks registered by nativeSetCallbacks */
    jobject cb;
    jmethodID on_page, on_note, on_state, on_data;
    /* playback thread */
    pthread_t tid;
    int thread_exists, running, joining, stop_req;
    int start_pos, start_step, loop;
    int cursor_req, cursor_pos, cursor_step;
} g = { .bpm = 120, .beat_count = 4, .repeat_page = -1 };

/* ---------------------------------------------------------------- helpers */

static void check_exc(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void call_int(JNIEnv *env, jobject obj, jmethodID mid, jint v)
{
    if (!env || !obj || !mid) return;
    (*env)->CallVoidMethod(env, obj, mid, v);
    check_exc(env);
}

static void call_data(JNIEnv *env, jobject obj, jmethodID mid, const int16_t *buf, int n)
{
    if (!env || !obj || !mid) return;
    jshortArray arr = (*env)->NewShortArray(env, n);
    if (arr) {
        (*env)->SetShortArrayRegion(env, arr, 0, n, (const jshort *)buf);
        (*env)->CallVoidMethod(env, obj, mid, arr);
        (*env)->DeleteLocalRef(env, arr);
    }
    check_exc(env);
}

/* Under mu: a local ref to the registered SoundService (NULL if none), so freeCallbacks on
 * another thread cannot pull the object away while a callback is running. */
static jobject cb_ref_locked(JNIEnv *env)
{
    return (env && g.cb) ? (*env)->NewLocalRef(env, g.cb) : NULL;
}

static void drop_ref(JNIEnv *env, jobject obj)
{
    if (env && obj) (*env)->DeleteLocalRef(env, obj);
}

static int64_t now_ns(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (int64_t)t.tv_sec * 1000000000LL + t.tv_nsec;
}

static void set_field(int *field, int v)
{
    pthread_mutex_lock(&mu);
    *field = v;
    pthread_mutex_unlock(&mu);
}

static void free_samples_locked(void)
{
    for (int i = 0; i < g.nsamples; i++) free(g.samples[i].data);
    free(g.samples);
    g.samples = NULL;
    g.nsamples = 0;
}

/* ---------------------------------------------------------------- playback thread */

static void start_voice(Voice *v, int *nv, int sample)
{
    if (sample < 0 || sample >= g.nsamples || g.samples[sample].len <= 0) return;
    int at = *nv;
    if (at == MAX_VOICES) {             /* full: replace the voice furthest into its sample */
        at = 0;
        for (int i = 1; i < MAX_VOICES; i++) if (v[i].pos > v[at].pos) at = i;
    } else {
        (*nv)++;
    }
    v[at].sample = sample;
    v[at].pos = 0;
}

/* Mixes n frames of the active voices into out (clipped to int16); drops finished voices. */
static void mix_locked(Voice *v, int *nv, int16_t *out, int n)
{
    for (int i = 0; i < n; i++) {
        int32_t s = 0;
        for (int k = 0; k < *nv; k++) {
            if (v[k].sample >= g.nsamples) continue;   /* samples freed by destroyEngine */
            const Sample *smp = &g.samples[v[k].sample];
            if (v[k].pos < smp->len) s += smp->data[v[k].pos++];
        }
        out[i] = (int16_t)(s > 32767 ? 32767 : s < -32768 ? -32768 : s);
    }
    int keep = 0;
    for (int k = 0; k < *nv; k++)
        if (v[k].sample < g.nsamples && v[k].pos < g.samples[v[k].sample].len) v[keep++] = v[k];
    *nv = keep;
}

static void *play_thread(void *arg)
{
    (void)arg;
    JNIEnv *env = NULL;
    JavaVMAttachArgs aa = { JNI_VERSION_1_6, "opensl-soundpool", NULL };
    if (!g_vm || (*g_vm)->AttachCurrentThread(g_vm, (void **)&env, &aa) != JNI_OK) env = NULL;

    Voice voices[MAX_VOICES];
    int nv = 0, cap = 0, first = 1, new_page = 1;
    int16_t *buf = NULL;
    double frac = 0;                    /* fractional frames carried over, so lengths don't drift */
    int64_t deadline = now_ns();

    pthread_mutex_lock(&mu);
    int pos = g.start_pos, step = g.start_step, loop = g.loop;
    jobject cb = cb_ref_locked(env);
    jmethodID on_state = g.on_state;
    pthread_mutex_unlock(&mu);
    call_int(env, cb, on_state, 1);
    drop_ref(env, cb);

    pthread_mutex_lock(&mu);
    while (!g.stop_req) {
        if (g.cursor_req) {             /* nativeMoveCursorToPos: continue from (position, step) */
            pos = g.cursor_pos < 0 ? 0 : g.cursor_pos;
            step = g.cursor_step;
            g.cursor_req = 0;
            new_page = 1;
        }
        /* Find the next position that has a page; positions without one are passed over. After
         * the last position wrap to 0 if the track loops (once: a track with no page ends). */
        int pg = -1, wrapped = 0;
        for (;;) {
            if (pos >= g.track_len) {
                if (!g.track_loop || wrapped) break;
                pos = 0; step = 0; new_page = 1; wrapped = 1;
            }
            pg = g.track[pos];
            if (pg >= 0 && pg < g.npages) break;
            pg = -1; pos++; step = 0; new_page = 1;
        }
        if (pg < 0) break;              /* end of track */

        const Page *p = &g.pages[pg];
        int steps = p->beats * p->tick;
        if (step < 0 || step >= steps) step = 0;
        /* each beat is split into noteTick steps: one step lasts 60/bpm/noteTick s */
        double dur = 60.0 / g.bpm / p->tick;
        frac += RATE * dur;
        int n = (int)frac;
        frac -= n;
        if (n > cap || !buf) {
            int16_t *nb = realloc(buf, (size_t)(n ? n : 1) * sizeof *buf);
            if (!nb) break;
            buf = nb; cap = n;
        }
        for (int s = 0; s < p->slots; s++)              /* slot i plays sample id i */
            if (p->grid[step * p->slots + s]) start_voice(voices, &nv, s);
        if (g.show_metro && step % p->tick == 0) start_voice(voices, &nv, METRO_SLOT);
        if (first && g.drum_on_start) start_voice(voices, &nv, STICKS_SLOT);
        mix_locked(voices, &nv, buf, n);

        int rep_pos = pos, rep_step = step, announce = new_page;
        cb = cb_ref_locked(env);
        jmethodID on_page = g.on_page, on_note = g.on_note, on_data = g.on_data;
        first = 0;
        new_page = 0;
        if (++step >= steps) {          /* page done: stay (repeat page / loop) or move on */
            step = 0;
            new_page = 1;
            if (!loop && g.repeat_page < 0) pos++;
        }
        pthread_mutex_unlock(&mu);

        /* callbacks with no lock held: Java may call back into the engine */
        if (announce) call_int(env, cb, on_page, rep_pos);
        call_int(env, cb, on_note, rep_step);
        call_data(env, cb, on_data, buf, n);
        drop_ref(env, cb);

        /* sleep until this step's end on an accumulated schedule; a stop wakes it early */
        deadline += (int64_t)(dur * 1e9);
        int64_t now = now_ns();
        if (deadline < now - MAX_CATCH_UP_NS) deadline = now;
        struct timespec until = { (time_t)(deadline / 1000000000LL), (long)(deadline % 1000000000LL) };
        pthread_mutex_lock(&mu);
        while (!g.stop_req)
            if (pthread_cond_timedwait(&cond, &mu, &until) == ETIMEDOUT) break;
    }
    g.running = 0;
    cb = cb_ref_locked(env);
    on_state = g.on_state;
    pthread_mutex_unlock(&mu);

    call_int(env, cb, on_state, 0);     /* exactly once per playback */
    drop_ref(env, cb);
    free(buf);
    if (env) (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

/* Under mu: stop the playback thread and join it (mu is released while joining). A call from the
 * playback thread itself (a Java callback calling stop) only requests the stop. */
static void stop_join_locked(void)
{
    while (g.thread_exists) {
        g.stop_req = 1;
        pthread_cond_broadcast(&cond);
        if (pthread_equal(pthread_self(), g.tid)) return;
        if (g.joining) {                /* another caller is joining: wait for it */
            pthread_cond_wait(&cond, &mu);
            continue;
        }
        g.joining = 1;
        pthread_t t = g.tid;
        pthread_mutex_unlock(&mu);
        pthread_join(t, NULL);
        pthread_mutex_lock(&mu);
        g.joining = 0;
        g.thread_exists = 0;
        pthread_cond_broadcast(&cond);
    }
}

/* nativePlayPage / nativeStoreTrack. PlayerService passes (start position, start step 0, loop,
 * stopPrevious=true, rewind); rewind is not needed here: playback always starts at (pos, step). */
static void start_playback(int pos, int step, int loop, int stop_prev)
{
    pthread_mutex_lock(&mu);
    if ((g.thread_exists && pthread_equal(pthread_self(), g.tid)) || (g.running && !stop_prev)) {
        pthread_mutex_unlock(&mu);
        return;
    }
    stop_join_locked();                 /* also reaps a thread that ended on its own */
    g.stop_req = 0;
    g.cursor_req = 0;
    g.start_pos = pos < 0 ? 0 : pos;    /* PlayerService's repeatPage starts out as -1 */
    g.start_step = step < 0 ? 0 : step;
    g.loop = loop;
    if (pthread_create(&g.tid, NULL, play_thread, NULL) == 0) g.thread_exists = g.running = 1;
    pthread_mutex_unlock(&mu);
}

/* ---------------------------------------------------------------- WAV loading */

static unsigned rd16(const unsigned char *b) { return b[0] | (unsigned)b[1] << 8; }
static uint32_t rd32(const unsigned char *b) { return rd16(b) | (uint32_t)rd16(b + 2) << 16; }

/* Parses a RIFF/WAVE file of 16-bit PCM at RATE (mono, or stereo downmixed to mono).
 * Returns 0 and a malloc'ed buffer, or -1. */
static int parse_wav(const unsigned char *b, size_t n, int16_t **out, int *out_len)
{
    const unsigned char *fmt = NULL, *data = NULL;
    size_t fmt_len = 0, data_len = 0, p = 12;
    if (n < 12 || memcmp(b, "RIFF", 4) || memcmp(b + 8, "WAVE", 4)) return -1;
    while (p + 8 <= n) {                /* walk the chunks: id, size, body padded to even */
        uint32_t sz = rd32(b + p + 4);
        size_t avail = n - (p + 8), len = sz < avail ? sz : avail;
        if (!memcmp(b + p, "fmt ", 4)) { fmt = b + p + 8; fmt_len = len; }
        else if (!memcmp(b + p, "data", 4)) { data = b + p + 8; data_len = len; }
        if (sz >= avail) break;
        p += 8 + (size_t)sz + (sz & 1);
    }
    if (!fmt || fmt_len < 16 || !data) return -1;
    unsigned format = rd16(fmt), ch = rd16(fmt + 2), bits = rd16(fmt + 14);
    uint32_t rate = rd32(fmt + 4);
    if (format != 1 || bits != 16 || (ch != 1 && ch != 2) || rate != RATE) return -1;

    size_t frames = data_len / (2 * ch);
    if (frames > INT32_MAX / 4) return -1;
    int16_t *mono = malloc((frames ? frames : 1) * sizeof *mono);
    if (!mono) return -1;
    for (size_t i = 0; i < frames; i++) {
        const unsigned char *f = data + i * 2 * ch;
        int v = (int16_t)rd16(f);
        if (ch == 2) v = (v + (int16_t)rd16(f + 2)) / 2;
        mono[i] = (int16_t)v;
    }
    *out = mono;
    *out_len = (int)frames;
    return 0;
}

/* ---------------------------------------------------------------- JNI entry points */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void)reserved;
    pthread_condattr_t ca;
    pthread_condattr_init(&ca);
    pthread_condattr_setclock(&ca, CLOCK_MONOTONIC);    /* timed waits on the monotonic clock */
    pthread_cond_init(&cond, &ca);
    pthread_condattr_destroy(&ca);
    g_vm = vm;
    return JNI_VERSION_1_6;
}

/* instance method: SoundService.setCallbacks(), called after createEngine and loadSamples */
JNIEXPORT void JNICALL FN(nativeSetCallbacks)(JNIEnv *env, jobject thiz)
{
    /* method ids come from the object's class: the playback thread could not FindClass it */
    jclass cls = (*env)->GetObjectClass(env, thiz);
    const char *names[4] = { "onPageChanged", "onNoteChanged", "onPlayStateChanged", "onStreamDataReceived" };
    const char *sigs[4] = { "(I)V", "(I)V", "(I)V", "([S)V" };
    jmethodID ids[4];
    for (int i = 0; i < 4; i++) {
        ids[i] = (*env)->GetMethodID(env, cls, names[i], sigs[i]);
        if (!ids[i]) (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, cls);
    jobject ref = (*env)->NewGlobalRef(env, thiz);
    pthread_mutex_lock(&mu);
    if (g.cb) (*env)->DeleteGlobalRef(env, g.cb);
    g.cb = ref;
    g.on_page = ids[0]; g.on_note = ids[1]; g.on_state = ids[2]; g.on_data = ids[3];
    pthread_mutex_unlock(&mu);
}

/* instance method: SoundService.destroyEngine() calls it after nativeDestroyEngine */
JNIEXPORT void JNICALL FN(nativeFreeCallbacks)(JNIEnv *env, jobject thiz)
{
    (void)thiz;
    pthread_mutex_lock(&mu);
    if (g.cb) (*env)->DeleteGlobalRef(env, g.cb);
    g.cb = NULL;
    pthread_mutex_unlock(&mu);
}

/* PlayerService may load the track (pages, bpm, ...) before its thread creates the engine, so
 * creating it keeps all state. */
JNIEXPORT void JNICALL FN(nativeCreateEngine)(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    set_field(&g.created, 1);
}

/* Stops playback; frees the samples, so the next engine's loadSamples gets ids 0..7 again, and
 * sets the flags back to what a new PlayerService starts with. */
JNIEXPORT void JNICALL FN(nativeDestroyEngine)(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    pthread_mutex_lock(&mu);
    stop_join_locked();
    free_samples_locked();
    g.track_loop = g.show_metro = g.drum_on_start = 0;
    g.repeat_page = -1;
    g.created = 0;
    pthread_mutex_unlock(&mu);
}

/* Reads the WAV at (fd, offset, length) (an asset's AssetFileDescriptor) and returns its id, the
 * index in load order: PlayerService loads slot 0..7 in order, so slot i plays sample i. */
JNIEXPORT jint JNICALL FN(nativeLoadSample)(JNIEnv *env, jclass cls, jobject fdobj, jint offset, jint length)
{
    (void)cls;
    if (!fdobj || offset < 0 || length <= 0) return -1;
    /* java.io.FileDescriptor's int field: "descriptor" on Android, "fd" on OpenJDK (Robolectric) */
    jclass fdcls = (*env)->GetObjectClass(env, fdobj);
    jfieldID fid = (*env)->GetFieldID(env, fdcls, "descriptor", "I");
    if (!fid) {
        (*env)->ExceptionClear(env);
        fid = (*env)->GetFieldID(env, fdcls, "fd", "I");
    }
    (*env)->DeleteLocalRef(env, fdcls);
    if (!fid) { (*env)->ExceptionClear(env); return -1; }
    int fd = (*env)->GetIntField(env, fdobj, fid);
    if (fd < 0) return -1;

    unsigned char *raw = malloc((size_t)length);
    if (!raw) return -1;
    size_t got = 0;
    while (got < (size_t)length) {
        ssize_t r = pread(fd, raw + got, (size_t)length - got, (off_t)offset + (off_t)got);
        if (r < 0 && errno == EINTR) continue;
        if (r <= 0) break;
        got += (size_t)r;
    }
    int16_t *pcm = NULL;
    int len = 0, id = -1;
    int ok = parse_wav(raw, got, &pcm, &len) == 0;
    free(raw);
    if (!ok) return -1;

    pthread_mutex_lock(&mu);
    Sample *ns = realloc(g.samples, (size_t)(g.nsamples + 1) * sizeof *ns);
    if (ns) {
        g.samples = ns;
        g.samples[g.nsamples].data = pcm;
        g.samples[g.nsamples].len = len;
        id = g.nsamples++;
    }
    pthread_mutex_unlock(&mu);
    if (id < 0) free(pcm);
    return id;
}

/* PlayerService: addPage(page.getDimensionUp(), page.getDimensionDown(), 8). The page has
 * beatCount*noteTick steps x sampleCount slots, all off. Returns its index. */
JNIEXPORT jint JNICALL FN(nativeAddPage)(JNIEnv *env, jclass cls, jint beatCount, jint noteTick, jint sampleCount)
{
    (void)env; (void)cls;
    Page pg = { CLAMP(beatCount, 1, MAX_DIM), CLAMP(noteTick, 1, MAX_DIM),
                CLAMP(sampleCount, 0, MAX_DIM), NULL };
    size_t cells = (size_t)pg.beats * (size_t)pg.tick * (size_t)pg.slots;
    pg.grid = calloc(cells ? cells : 1, 1);
    if (!pg.grid) return -1;
    pthread_mutex_lock(&mu);
    int idx = -1;
    Page *np = realloc(g.pages, (size_t)(g.npages + 1) * sizeof *np);
    if (np) {
        g.pages = np;
        g.pages[g.npages] = pg;
        idx = g.npages++;
    }
    pthread_mutex_unlock(&mu);
    if (idx < 0) free(pg.grid);
    return idx;
}

/* Later pages shift down; the position table follows, like Track.removePage's repetitions. */
JNIEXPORT void JNICALL FN(nativeRemovePage)(JNIEnv *env, jclass cls, jint pageIndex)
{
    (void)env; (void)cls;
    pthread_mutex_lock(&mu);
    if (pageIndex >= 0 && pageIndex < g.npages) {
        free(g.pages[pageIndex].grid);
        memmove(&g.pages[pageIndex], &g.pages[pageIndex + 1],
                (size_t)(g.npages - pageIndex - 1) * sizeof *g.pages);
        g.npages--;
        for (int i = 0; i < g.track_len; i++) {
            if (g.track[i] == pageIndex) g.track[i] = -1;
            else if (g.track[i] > pageIndex) g.track[i]--;
        }
    }
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL FN(nativeRemoveAllPages)(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    pthread_mutex_lock(&mu);
    for (int i = 0; i < g.npages; i++) free(g.pages[i].grid);
    free(g.pages);
    g.pages = NULL;
    g.npages = 0;
    pthread_mutex_unlock(&mu);
}

/* beatIndex is the step (0 .. beatCount*noteTick-1), samplePos the slot */
JNIEXPORT void JNICALL FN(nativeSetNoteInPage)(JNIEnv *env, jclass cls, jint pageIndex, jint beatIndex, jint samplePos, jint val)
{
    (void)env; (void)cls;
    pthread_mutex_lock(&mu);
    if (pageIndex >= 0 && pageIndex < g.npages) {
        Page *p = &g.pages[pageIndex];
        if (beatIndex >= 0 && beatIndex < p->beats * p->tick && samplePos >= 0 && samplePos < p->slots)
            p->grid[beatIndex * p->slots + samplePos] = val != 0;
    }
    pthread_mutex_unlock(&mu);
}

/* beatCount is kept but not used for timing: each page has its own beat count and note tick */
JNIEXPORT void JNICALL FN(nativeSetBpm)(JNIEnv *env, jclass cls, jint bpm, jint beatCount)
{
    (void)env; (void)cls;
    pthread_mutex_lock(&mu);
    if (bpm > 0) g.bpm = bpm;           /* a non-positive bpm would mean an endless step */
    g.beat_count = beatCount;
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL FN(nativePlayPage)(JNIEnv *env, jclass cls, jint repeatPos, jint playPage,
                                          jboolean loop, jboolean stopPrevious, jboolean rewind)
{
    (void)env; (void)cls; (void)rewind;
    start_playback(repeatPos, playPage, loop == JNI_TRUE, stopPrevious == JNI_TRUE);
}

/* storing (recording) mode: same playback; the buffers are what TrackActivity encodes */
JNIEXPORT void JNICALL FN(nativeStoreTrack)(JNIEnv *env, jclass cls, jint repeatPos, jint playPage,
                                            jboolean loop, jboolean stopPrevious, jboolean rewind)
{
    (void)env; (void)cls; (void)rewind;
    start_playback(repeatPos, playPage, loop == JNI_TRUE, stopPrevious == JNI_TRUE);
}

/* p >= 0: playback stays on its current position; -1: off */
JNIEXPORT void JNICALL FN(nativeSetRepeatCurrentPage)(JNIEnv *env, jclass cls, jint page)
{
    (void)env; (void)cls;
    set_field(&g.repeat_page, page);
}

JNIEXPORT void JNICALL FN(nativeStop)(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    pthread_mutex_lock(&mu);
    stop_join_locked();                 /* the thread sends onPlayStateChanged(0) as it exits */
    pthread_mutex_unlock(&mu);
}

/* Nothing to precompute: the thread reads the table at each step and passes over bad entries. */
JNIEXPORT void JNICALL FN(nativePrepareTrack)(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
}

/* the track's length in positions; new positions have no page */
JNIEXPORT void JNICALL FN(nativeSetPagesInTrackCount)(JNIEnv *env, jclass cls, jint pageCount)
{
    (void)env; (void)cls;
    int n = pageCount < 0 ? 0 : pageCount;
    pthread_mutex_lock(&mu);
    int *nt = realloc(g.track, (size_t)(n ? n : 1) * sizeof *nt);
    if (nt) {
        for (int i = g.track_len; i < n; i++) nt[i] = -1;
        g.track = nt;
        g.track_len = n;
    }
    pthread_mutex_unlock(&mu);
}

/* A position in the track and the page index it plays, or -1 for none. */
JNIEXPORT void JNICALL FN(nativeSetPagePosInTrack)(JNIEnv *env, jclass cls, jint posInTrack, jint pageIndex)
{
    (void)env; (void)cls;
    pthread_mutex_lock(&mu);
    if (posInTrack >= 0 && posInTrack < g.track_len) g.track[posInTrack] = pageIndex < 0 ? -1 : pageIndex;
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL FN(nativeSetTrackLoop)(JNIEnv *env, jclass cls, jboolean trackLoop)
{
    (void)env; (void)cls;
    set_field(&g.track_loop, trackLoop == JNI_TRUE);
}

/* metronome: slot 6's sample on each beat (step % noteTick == 0) */
JNIEXPORT void JNICALL FN(nativeSetShowMetro)(JNIEnv *env, jclass cls, jboolean showMetro)
{
    (void)env; (void)cls;
    set_field(&g.show_metro, showMetro == JNI_TRUE);
}

/* drum on start: slot 7's sample (sticks) in the very first step of a playback */
JNIEXPORT void JNICALL FN(nativeSetDrumOnStart)(JNIEnv *env, jclass cls, jboolean drumOnStart)
{
    (void)env; (void)cls;
    set_field(&g.drum_on_start, drumOnStart == JNI_TRUE);
}

/* A position in the track and a step of its page: TrackActivity.moveToStart -> moveCursor(currentRepeat, 0). The
 * running playback continues from there at its next step; without one it is dropped (a new
 * playback starts where it is told). */
JNIEXPORT void JNICALL FN(nativeMoveCursorToPos)(JNIEnv *env, jclass cls, jint posInTrack, jint noteIndex)
{
    (void)env; (void)cls;
    pthread_mutex_lock(&mu);
    if (g.running) {
        g.cursor_pos = posInTrack;
        g.cursor_step = noteIndex;
        g.cursor_req = 1;
    }
    pthread_mutex_unlock(&mu);
}
