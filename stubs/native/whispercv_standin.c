/*
 * STAND-IN for libwhispercv.so, the app's native build of whisper.cpp behind WhisperNative (JNI), which
 * no package served here provides, and for whose models no weights can be had. It exports every
 * WhisperNative function. initContext reads a stand-in model file (StandInModelHost.writeStandInModel:
 * a header line `NIMRECORD STAND-IN MODEL <name>`, then bytes used here as int8 weights). transcribe
 * finds speech in the 16 kHz audio it is given by frame energy (the VAD stretches; its thresholds come
 * from the VAD model file when one is passed), splits each stretch into words at energy dips, and
 * names each word by projecting the spectrum of its frames (24 Goertzel bands) through the model's
 * weights: the row that wins most of the word's frames spells the word. Segments are the stretches.
 * Progress runs over the audio's frames; requestAbort stops the pass, keeping the stretches done.
 * Built by Maven (pom.xml, exec-maven-plugin) with the JDK's JNI headers into target/native.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define RATE 16000
#define FRAME 320 /* 20 ms */
#define FRAME_MS 20
#define BANDS 24
#define HEADER "NIMRECORD STAND-IN MODEL "
#define VAD_HEADER "NIMRECORD STAND-IN VAD MODEL"

typedef struct { long start_ms, end_ms; char *text, *words; } segment;
typedef struct { long start_ms, end_ms; } stretch;

typedef struct {
    signed char *weights;
    long rows;
    segment *segs;
    int nsegs;
    stretch *vad;
    int nvad;
} context;

static volatile int g_abort = 0;
static volatile int g_progress = 0;

static const char *CONSONANTS = "bdfgklmnprstvz";
static const char *VOWELS = "aeiou";

#define FN(name) Java_com_evvirio_nimrecord_transcription_WhisperNative_##name

JNIEXPORT jstring JNICALL FN(systemInfo)(JNIEnv *env, jobject self, jstring libDir) {
    char info[256];
    snprintf(info, sizeof info, "NIMRECORD STAND-IN WHISPER | CPU = %ld | ENERGY_VAD = 1", sysconf(_SC_NPROCESSORS_ONLN));
    return (*env)->NewStringUTF(env, info);
}

JNIEXPORT jlong JNICALL FN(initContext)(JNIEnv *env, jobject self, jstring modelPath, jstring libDir) {
    g_abort = 0;
    g_progress = 0;
    const char *path = (*env)->GetStringUTFChars(env, modelPath, NULL);
    FILE *f = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, modelPath, path);
    if (!f) return 0;
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    fseek(f, 0, SEEK_SET);
    char header[256] = {0};
    if (!fgets(header, sizeof header, f) || strncmp(header, HEADER, strlen(HEADER)) != 0) { fclose(f); return 0; }
    long body = size - (long) strlen(header);
    long rows = body / BANDS;
    if (rows <= 0) { fclose(f); return 0; }
    context *ctx = calloc(1, sizeof *ctx);
    ctx->weights = malloc(rows * BANDS);
    ctx->rows = rows;
    if (fread(ctx->weights, 1, rows * BANDS, f) != (size_t) (rows * BANDS)) { fclose(f); free(ctx->weights); free(ctx); return 0; }
    fclose(f);
    return (jlong) (intptr_t) ctx;
}

static void clear(context *ctx) {
    for (int i = 0; i < ctx->nsegs; i++) { free(ctx->segs[i].text); free(ctx->segs[i].words); }
    free(ctx->segs);
    free(ctx->vad);
    ctx->segs = NULL; ctx->nsegs = 0; ctx->vad = NULL; ctx->nvad = 0;
}

JNIEXPORT void JNICALL FN(freeContext)(JNIEnv *env, jobject self, jlong ptr) {
    context *ctx = (context *) (intptr_t) ptr;
    if (!ctx) return;
    clear(ctx);
    free(ctx->weights);
    free(ctx);
}

JNIEXPORT void JNICALL FN(requestAbort)(JNIEnv *env, jobject self) { g_abort = 1; }

JNIEXPORT jint JNICALL FN(progressPercent)(JNIEnv *env, jobject self) { return g_progress; }

/* VAD thresholds: the VAD model file's `key=value` lines, else whisper's defaults. */
typedef struct { double margin_db, floor_db; long min_speech_ms, min_silence_ms, pad_ms; } vad_params;

static int read_vad(const char *path, vad_params *p) {
    FILE *f = fopen(path, "r");
    if (!f) return 0;
    char line[256];
    int ok = fgets(line, sizeof line, f) && strncmp(line, VAD_HEADER, strlen(VAD_HEADER)) == 0;
    while (ok && fgets(line, sizeof line, f)) {
        double v;
        if (sscanf(line, "margin_db=%lf", &v) == 1) p->margin_db = v;
        else if (sscanf(line, "floor_db=%lf", &v) == 1) p->floor_db = v;
        else if (sscanf(line, "min_speech_ms=%lf", &v) == 1) p->min_speech_ms = (long) v;
        else if (sscanf(line, "min_silence_ms=%lf", &v) == 1) p->min_silence_ms = (long) v;
        else if (sscanf(line, "pad_ms=%lf", &v) == 1) p->pad_ms = (long) v;
    }
    fclose(f);
    return ok;
}

static int cmp_double(const void *a, const void *b) {
    double x = *(const double *) a, y = *(const double *) b;
    return x < y ? -1 : x > y;
}

/* Spectrum of one frame in BANDS log-spaced Goertzel bands from 100 Hz to 4 kHz, normalised. */
static void spectrum(const float *x, double *out) {
    double total = 1e-12;
    for (int b = 0; b < BANDS; b++) {
        double freq = 100.0 * pow(40.0, (double) b / (BANDS - 1));
        double w = 2 * cos(2 * M_PI * freq / RATE), s1 = 0, s2 = 0;
        for (int i = 0; i < FRAME; i++) { double s = x[i] + w * s1 - s2; s2 = s1; s1 = s; }
        out[b] = sqrt(fmax(s1 * s1 + s2 * s2 - w * s1 * s2, 0));
        total += out[b];
    }
    for (int b = 0; b < BANDS; b++) out[b] = out[b] / total - 1.0 / BANDS;
}

/* The model row whose weights best match the frame's spectrum. */
static long best_row(const context *ctx, const double *spec) {
    long best = 0;
    double best_score = -1e300;
    for (long r = 0; r < ctx->rows; r++) {
        const signed char *w = ctx->weights + r * BANDS;
        double score = 0;
        for (int b = 0; b < BANDS; b++) score += spec[b] * w[b];
        if (score > best_score) { best_score = score; best = r; }
    }
    return best;
}

/* Spells a model row as 2-3 syllables. */
static void spell(long row, char *out) {
    int n = 2 + (int) (row % 2);
    row /= 2;
    for (int i = 0; i < n; i++) {
        *out++ = CONSONANTS[row % 14]; row /= 14;
        *out++ = VOWELS[row % 5]; row /= 5;
    }
    *out = 0;
}

JNIEXPORT void JNICALL FN(transcribe)(JNIEnv *env, jobject self, jlong ptr, jfloatArray audio, jint threads,
                                      jstring language, jstring prompt, jstring vadModelPath, jint beamSize, jint maxTextCtx) {
    context *ctx = (context *) (intptr_t) ptr;
    clear(ctx);
    g_progress = 0;
    vad_params p = { 12.0, -50.0, 200, 300, 30 };
    int use_vad = 0;
    if (vadModelPath) {
        const char *path = (*env)->GetStringUTFChars(env, vadModelPath, NULL);
        use_vad = read_vad(path, &p);
        (*env)->ReleaseStringUTFChars(env, vadModelPath, path);
    }
    jsize n = (*env)->GetArrayLength(env, audio);
    float *x = malloc(sizeof(float) * (n + FRAME));
    (*env)->GetFloatArrayRegion(env, audio, 0, n, x);
    int frames = n / FRAME;
    double *db = malloc(sizeof(double) * (frames + 1)), *sorted = malloc(sizeof(double) * (frames + 1));
    for (int i = 0; i < frames; i++) {
        double sum = 1e-12;
        for (int j = 0; j < FRAME; j++) sum += (double) x[i * FRAME + j] * x[i * FRAME + j];
        db[i] = sorted[i] = 10 * log10(sum / FRAME);
    }
    /* Speech: frames a margin above the noise floor (10th percentile) and above an absolute floor. */
    qsort(sorted, frames, sizeof(double), cmp_double);
    double threshold = frames ? fmax(sorted[frames / 10] + p.margin_db, p.floor_db) : 0;
    free(sorted);
    stretch *found = malloc(sizeof(stretch) * (frames / 2 + 1));
    int nfound = 0;
    for (int i = 0; i < frames;) {
        if (db[i] <= threshold) { i++; continue; }
        int start = i;
        while (i < frames && db[i] > threshold) i++;
        long s = (long) start * FRAME_MS, e = (long) i * FRAME_MS;
        if (nfound && s - found[nfound - 1].end_ms < p.min_silence_ms) found[nfound - 1].end_ms = e;
        else found[nfound++] = (stretch) { s, e };
    }
    int kept = 0;
    for (int k = 0; k < nfound; k++) {
        if (found[k].end_ms - found[k].start_ms < p.min_speech_ms) continue;
        found[kept].start_ms = found[k].start_ms > p.pad_ms ? found[k].start_ms - p.pad_ms : 0;
        long end = found[k].end_ms + p.pad_ms, total = (long) frames * FRAME_MS;
        found[kept++].end_ms = end < total ? end : total;
    }
    ctx->segs = calloc(kept + 1, sizeof(segment));
    long *rows = malloc(sizeof(long) * (frames + 1));
    double spec[BANDS];
    for (int k = 0; k < kept && !g_abort; k++) {
        int f0 = (int) (found[k].start_ms / FRAME_MS), f1 = (int) (found[k].end_ms / FRAME_MS);
        double peak = -1e9;
        for (int i = f0; i < f1; i++) peak = fmax(peak, db[i]);
        size_t cap = 64 + (size_t) (f1 - f0) * 32;
        char *text = calloc(1, cap), *words = calloc(1, cap * 2);
        for (int i = f0; i < f1 && !g_abort;) {
            /* A word: loud frames within 20 dB of the stretch's peak, ended by a 40 ms dip. */
            if (db[i] < peak - 20) { i++; continue; }
            int w0 = i, quiet = 0;
            while (i < f1 && quiet < 2) { quiet = db[i] < peak - 20 ? quiet + 1 : 0; i++; }
            int w1 = i - quiet;
            if (w1 - w0 < 3) continue;
            for (int j = w0; j < w1; j++) {
                spectrum(x + (size_t) j * FRAME, spec);
                rows[j] = best_row(ctx, spec);
                g_progress = (int) ((long) j * 100 / frames);
                if (g_abort) break;
            }
            if (g_abort) break;
            long best = rows[w0];
            int best_votes = 0;
            for (int a = w0; a < w1; a++) {
                int votes = 0;
                for (int b = w0; b < w1; b++) votes += rows[b] == rows[a];
                if (votes > best_votes) { best_votes = votes; best = rows[a]; }
            }
            char word[16];
            spell(best, word);
            if (*text) strcat(text, " ");
            strcat(text, word);
            sprintf(words + strlen(words), "%ld\t%ld\t%s\n", (long) w0 * FRAME_MS, (long) w1 * FRAME_MS, word);
        }
        if (g_abort || !*text) { free(text); free(words); continue; }
        text[0] = (char) (text[0] - 'a' + 'A');
        strcat(text, ".");
        ctx->segs[ctx->nsegs++] = (segment) { found[k].start_ms, found[k].end_ms, text, words };
    }
    if (use_vad) { ctx->vad = found; ctx->nvad = kept; } else free(found);
    if (!g_abort) g_progress = 100;
    free(rows);
    free(db);
    free(x);
}

JNIEXPORT jint JNICALL FN(vadSegmentCount)(JNIEnv *env, jobject self, jlong ptr) { return ((context *) (intptr_t) ptr)->nvad; }
JNIEXPORT jlong JNICALL FN(vadSegmentStartMs)(JNIEnv *env, jobject self, jlong ptr, jint i) { return ((context *) (intptr_t) ptr)->vad[i].start_ms; }
JNIEXPORT jlong JNICALL FN(vadSegmentEndMs)(JNIEnv *env, jobject self, jlong ptr, jint i) { return ((context *) (intptr_t) ptr)->vad[i].end_ms; }
JNIEXPORT jint JNICALL FN(segmentCount)(JNIEnv *env, jobject self, jlong ptr) { return ((context *) (intptr_t) ptr)->nsegs; }
JNIEXPORT jlong JNICALL FN(segmentStartMs)(JNIEnv *env, jobject self, jlong ptr, jint i) { return ((context *) (intptr_t) ptr)->segs[i].start_ms; }
JNIEXPORT jlong JNICALL FN(segmentEndMs)(JNIEnv *env, jobject self, jlong ptr, jint i) { return ((context *) (intptr_t) ptr)->segs[i].end_ms; }
JNIEXPORT jstring JNICALL FN(segmentText)(JNIEnv *env, jobject self, jlong ptr, jint i) {
    return (*env)->NewStringUTF(env, ((context *) (intptr_t) ptr)->segs[i].text);
}
JNIEXPORT jstring JNICALL FN(segmentWords)(JNIEnv *env, jobject self, jlong ptr, jint i) {
    return (*env)->NewStringUTF(env, ((context *) (intptr_t) ptr)->segs[i].words);
}
