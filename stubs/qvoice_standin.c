/*
 * Stand-in for the native speech engine (libQvoice and libvprint).
 *
 * This is NOT the real engine. The project does not have the native libraries that its Java
 * classes load, so this one C file, built twice by mvn (target/stubs/libQvoice.so, and
 * target/stubs/libvprint.so with STANDIN_VPRINT defined), gives the native methods that the
 * Java code calls, with the signatures that it declares, and the plain behaviour of
 * ../shared/standin.md: every answer is computed from its input, there is no sign-in, no server
 * and no recogniser.
 *
 * Audio is 16 kHz, 16-bit little-endian mono PCM in 20 ms frames of 640 bytes; a frame is voiced
 * when the mean absolute value of its samples is over 500. Every handle is a small number from
 * one table, output is a queue of messages per handle, one mutex guards all state and readers
 * wait at most 20 ms on a condition variable.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define EXPORT __attribute__((visibility("default")))

#define FRAME_BYTES 640
#define VOICED_LEVEL 500
#define SILENT_FRAMES_TO_END 10
#define MAX_OBJS 1024
#define TTS_CHUNK 3200

enum kind { K_SESSION = 1, K_ENGINE, K_AUDIO, K_QVOICE, K_ECHO, K_MIC, K_VPRINT };
enum role { R_NONE, R_VAD, R_ASR, R_TTS, R_SEMDLG, R_EVAL, R_WAKEUP, R_BFIO, R_VPRINT };

typedef struct kv {
    struct kv *next;
    char *key;
    char *value;
} kv;

typedef struct msg {
    struct msg *next;
    int len;
    unsigned char data[];
} msg;

typedef struct voice {
    struct voice *next;
    char *name;
    double loudness;
    double crossings;
} voice;

typedef struct obj {
    long id;
    int kind;
    int role;
    msg *head, *tail;
    kv *settings;
    /* utterance */
    long bytes;
    long frames;
    long voiced;
    int in_speech;
    int silent_run;
    double voiced_abs;
    long voiced_samples;
    long voiced_crossings;
    char *text;
    size_t text_len;
    char *hotwords;
    char *xbnf;
    /* audio device */
    char *mic;
    char *spk;
    FILE *mic_fp;
    int recording;
    int started;
    int format[3];
    /* microphone check: -1 before start */
    int mic_result;
} obj;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t arrived = PTHREAD_COND_INITIALIZER;
static obj *objs[MAX_OBJS];
static long next_id = 1;
static voice *voices;

/* ---- key=value; lists ---- */

static char *dup_n(const char *s, size_t n) {
    char *r = malloc(n + 1);
    memcpy(r, s, n);
    r[n] = 0;
    return r;
}

static void kv_put(kv **list, const char *key, const char *value) {
    for (kv *p = *list; p; p = p->next) {
        if (strcmp(p->key, key) == 0) {
            free(p->value);
            p->value = strdup(value);
            return;
        }
    }
    kv *n = malloc(sizeof *n);
    n->key = strdup(key);
    n->value = strdup(value);
    n->next = *list;
    *list = n;
}

static const char *kv_get(kv *list, const char *key) {
    for (kv *p = list; p; p = p->next) {
        if (strcmp(p->key, key) == 0) return p->value;
    }
    return NULL;
}

static void kv_free(kv *list) {
    while (list) {
        kv *n = list->next;
        free(list->key);
        free(list->value);
        free(list);
        list = n;
    }
}

/* Parses "key=value;" pairs, a value possibly in double quotes; an item without '=' is skipped. */
static kv *parse_pairs(const char *s) {
    kv *list = NULL;
    if (!s) return NULL;
    while (*s) {
        while (*s == ';' || *s == ' ' || *s == '\t' || *s == '\n' || *s == '\r') s++;
        if (!*s) break;
        const char *k = s;
        while (*s && *s != '=' && *s != ';') s++;
        if (*s != '=') continue;
        const char *ke = s;
        while (ke > k && (ke[-1] == ' ' || ke[-1] == '\t')) ke--;
        s++;
        char *value;
        if (*s == '"') {
            const char *v = ++s;
            while (*s && *s != '"') s++;
            value = dup_n(v, s - v);
            if (*s) s++;
            while (*s && *s != ';') s++;
        } else {
            const char *v = s;
            while (*s && *s != ';') s++;
            value = dup_n(v, s - v);
        }
        char *key = dup_n(k, ke - k);
        kv_put(&list, key, value);
        free(key);
        free(value);
    }
    return list;
}

static double setting(obj *o, const char *key, double fallback) {
    const char *v = kv_get(o->settings, key);
    return v && *v ? atof(v) : fallback;
}

/* ---- handles and queues ---- */

static obj *find(long id, int kind) {
    if (id <= 0) return NULL;
    for (int i = 0; i < MAX_OBJS; i++) {
        if (objs[i] && objs[i]->id == id) return objs[i]->kind == kind ? objs[i] : NULL;
    }
    return NULL;
}

static obj *add(int kind) {
    for (int i = 0; i < MAX_OBJS; i++) {
        if (!objs[i]) {
            obj *o = calloc(1, sizeof *o);
            o->id = next_id++;
            o->kind = kind;
            o->mic_result = -1;
            objs[i] = o;
            return o;
        }
    }
    return NULL;
}

static void drop(long id, int kind) {
    for (int i = 0; i < MAX_OBJS; i++) {
        obj *o = objs[i];
        if (o && o->id == id && o->kind == kind) {
            while (o->head) {
                msg *m = o->head;
                o->head = m->next;
                free(m);
            }
            kv_free(o->settings);
            if (o->mic_fp) fclose(o->mic_fp);
            free(o->text);
            free(o->hotwords);
            free(o->xbnf);
            free(o->mic);
            free(o->spk);
            free(o);
            objs[i] = NULL;
            pthread_cond_broadcast(&arrived);
            return;
        }
    }
}

/* Queues one message: the type byte (none when type < 0), then the payload. */
static void push(obj *o, int type, const void *payload, int len) {
    int head = type >= 0 ? 1 : 0;
    msg *m = malloc(sizeof *m + head + len);
    m->next = NULL;
    m->len = head + len;
    if (head) m->data[0] = (unsigned char) type;
    if (len) memcpy(m->data + head, payload, len);
    if (o->tail) o->tail->next = m; else o->head = m;
    o->tail = m;
    pthread_cond_broadcast(&arrived);
}

static void push_text(obj *o, int type, const char *text) {
    push(o, type, text, (int) strlen(text));
}

/* Takes the next message as a Java byte array; NULL when the queue is empty. Lock held. */
static jbyteArray pop(JNIEnv *env, obj *o) {
    msg *m = o->head;
    if (!m) return NULL;
    o->head = m->next;
    if (!o->head) o->tail = NULL;
    jbyteArray r = (*env)->NewByteArray(env, m->len);
    (*env)->SetByteArrayRegion(env, r, 0, m->len, (const jbyte *) m->data);
    free(m);
    return r;
}

/* Waits up to 20 ms for a message on the handle; NULL for none or an unknown handle. */
static jbyteArray read_queue(JNIEnv *env, long id, int kind) {
    struct timespec until;
    clock_gettime(CLOCK_REALTIME, &until);
    until.tv_nsec += 20 * 1000000L;
    if (until.tv_nsec >= 1000000000L) {
        until.tv_sec++;
        until.tv_nsec -= 1000000000L;
    }
    jbyteArray r = NULL;
    pthread_mutex_lock(&lock);
    for (;;) {
        obj *o = find(id, kind);
        if (!o) break;
        if (o->head) {
            r = pop(env, o);
            break;
        }
        if (pthread_cond_timedwait(&arrived, &lock, &until) != 0) {
            o = find(id, kind);
            if (o) r = pop(env, o);
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    return r;
}

static void sleep_frame(void) {
    struct timespec t = { 0, 20 * 1000000L };
    nanosleep(&t, NULL);
}

/* ---- audio ---- */

static int sample(const unsigned char *p) {
    return (short) (p[0] | (p[1] << 8));
}

static double loudness(const unsigned char *data, int len) {
    int n = len / 2;
    if (n == 0) return 0;
    double sum = 0;
    for (int i = 0; i < n; i++) sum += abs(sample(data + 2 * i));
    return sum / n;
}

static void end_utterance(obj *o) {
    o->bytes = o->frames = o->voiced = 0;
    o->in_speech = o->silent_run = 0;
    o->voiced_abs = 0;
    o->voiced_samples = o->voiced_crossings = 0;
    free(o->text);
    o->text = NULL;
    o->text_len = 0;
}

/* Counts one frame; returns whether it is voiced, adding a voiced frame to the voice. */
static int count_frame(obj *o, const unsigned char *f, int len) {
    double level = loudness(f, len);
    o->frames++;
    if (level <= VOICED_LEVEL) return 0;
    int n = len / 2;
    o->voiced++;
    o->voiced_abs += level * n;
    o->voiced_samples += n;
    for (int i = 1; i < n; i++) {
        if ((sample(f + 2 * i - 2) < 0) != (sample(f + 2 * i) < 0)) o->voiced_crossings++;
    }
    return 1;
}

/* The vad rule over every frame of data; wake >= 0 is queued just before each start. */
static void vad(obj *o, const unsigned char *data, int len, int is_last,
                int t_start, int t_data, int t_end, int wake) {
    for (int off = 0; off < len; off += FRAME_BYTES) {
        int n = len - off < FRAME_BYTES ? len - off : FRAME_BYTES;
        int voiced = count_frame(o, data + off, n);
        if (voiced && !o->in_speech) {
            if (wake >= 0) push(o, wake, NULL, 0);
            push(o, t_start, NULL, 0);
            o->in_speech = 1;
            o->silent_run = 0;
        }
        if (!o->in_speech) continue;
        push(o, t_data, data + off, n);
        o->silent_run = voiced ? 0 : o->silent_run + 1;
        if (o->silent_run >= SILENT_FRAMES_TO_END) {
            push(o, t_end, NULL, 0);
            o->in_speech = 0;
        }
    }
    if (is_last && o->in_speech) {
        push(o, t_end, NULL, 0);
        o->in_speech = 0;
    }
}

/* A copy of the file's text, or NULL when it cannot be read. */
static char *read_file(const char *path) {
    FILE *f = path ? fopen(path, "rb") : NULL;
    if (!f) return NULL;
    size_t cap = 256, len = 0, got;
    char *s = malloc(cap + 1);
    while ((got = fread(s + len, 1, cap - len, f)) > 0) {
        len += got;
        if (len == cap) s = realloc(s, (cap *= 2) + 1);
    }
    fclose(f);
    s[len] = 0;
    return s;
}

/* A FILE of an audio config, taken from the config file's folder when relative. */
static char *config_path(const char *cfg_path, const char *file) {
    if (!file || !*file) return NULL;
    if (file[0] == '/') return strdup(file);
    const char *slash = strrchr(cfg_path, '/');
    size_t dir = slash ? (size_t) (slash - cfg_path + 1) : 0;
    char *r = malloc(dir + strlen(file) + 1);
    memcpy(r, cfg_path, dir);
    strcpy(r + dir, file);
    return r;
}

/* Reads an audio config into o (mic and spk); 0 when the file is unreadable. */
static int load_audio_config(obj *o, const char *cfg_path) {
    char *text = read_file(cfg_path);
    if (!text) return 0;
    kv *cfg = parse_pairs(text);
    o->mic = config_path(cfg_path, kv_get(cfg, "mic"));
    o->spk = config_path(cfg_path, kv_get(cfg, "spk"));
    kv_free(cfg);
    free(text);
    return 1;
}

static void open_mic(obj *o) {
    if (o->mic_fp) fclose(o->mic_fp);
    o->mic_fp = o->mic ? fopen(o->mic, "rb") : NULL;
}

/* The microphone's next frame: the file's next bytes, then silence. */
static void next_frame(obj *o, unsigned char *frame) {
    size_t got = o->mic_fp ? fread(frame, 1, FRAME_BYTES, o->mic_fp) : 0;
    memset(frame + got, 0, FRAME_BYTES - got);
}

/* ---- Java strings and arrays ---- */

static char *jstr(JNIEnv *env, jstring s) {
    if (!s) return strdup("");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

/* A copy of the first len bytes of data (at most its length); *out_len gets the count. */
static unsigned char *jbytes(JNIEnv *env, jbyteArray data, jint len, int *out_len) {
    int n = 0;
    if (data && len > 0) {
        n = (*env)->GetArrayLength(env, data);
        if (len < n) n = len;
    }
    unsigned char *r = malloc(n + 1);
    if (n) (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *) r);
    *out_len = n;
    return r;
}

static void json_escape_into(char *out, const char *s, size_t n) {
    for (size_t i = 0; i < n; i++) {
        if (s[i] == '"' || s[i] == '\\') *out++ = '\\';
        *out++ = s[i];
    }
    *out = 0;
}

/* Runs f on the handle's object under the lock: 0, or -1 for an unknown handle. */
static jint on_handle(jlong h, int kind, void (*f)(obj *)) {
    pthread_mutex_lock(&lock);
    obj *o = find(h, kind);
    if (o && f) f(o);
    pthread_mutex_unlock(&lock);
    return o ? 0 : -1;
}

/* Drops the handle's object: 0, or -1 for an unknown handle. */
static jint drop_handle(jlong h, int kind) {
    pthread_mutex_lock(&lock);
    int known = find(h, kind) != NULL;
    drop(h, kind);
    pthread_mutex_unlock(&lock);
    return known ? 0 : -1;
}

/* ---- voiceprints ---- */

static voice *voice_find(const char *name) {
    for (voice *v = voices; v; v = v->next) {
        if (strcmp(v->name, name) == 0) return v;
    }
    return NULL;
}

/* Queues [result][name]; name may be NULL. */
static void push_vprint(obj *o, int type, int result, const char *name) {
    size_t n = name ? strlen(name) : 0;
    unsigned char *p = malloc(n + 1);
    p[0] = (unsigned char) result;
    if (n) memcpy(p + 1, name, n);
    push(o, type, p, (int) n + 1);
    free(p);
}

static void vprint_result(obj *o) {
    voice *best = NULL;
    int best_score = 0;
    if (o->voiced_samples > 0) {
        double l = o->voiced_abs / o->voiced_samples;
        double z = o->voiced_crossings * 1000.0 / o->voiced_samples;
        for (voice *v = voices; v; v = v->next) {
            double score = 100 - fabs(l - v->loudness) / 100 - fabs(z - v->crossings);
            int s = score > 0 ? (int) floor(score) : 0;
            if (!best || s > best_score) {
                best = v;
                best_score = s;
            }
        }
    }
    push_vprint(o, 0, best ? best_score : 0, best ? best->name : NULL);
}

static void vprint_write(obj *o, const char *name) {
    if (o->voiced_samples == 0) {
        push_vprint(o, 1, 1, name);
        return;
    }
    voice *v = voice_find(name);
    if (!v) {
        v = calloc(1, sizeof *v);
        v->name = strdup(name);
        v->next = voices;
        voices = v;
    }
    v->loudness = o->voiced_abs / o->voiced_samples;
    v->crossings = o->voiced_crossings * 1000.0 / o->voiced_samples;
    push_vprint(o, 1, 0, name);
}

static void vprint_query(obj *o, const char *name) {
    push_vprint(o, 2, voice_find(name) ? 1 : 0, name);
}

static void vprint_delete(obj *o, const char *name) {
    for (voice **p = &voices; *p; p = &(*p)->next) {
        if (strcmp((*p)->name, name) == 0) {
            voice *v = *p;
            *p = v->next;
            free(v->name);
            free(v);
            push_vprint(o, 3, 0, name);
            return;
        }
    }
    push_vprint(o, 3, 1, name);
}

static void vprint_delete_all(obj *o) {
    while (voices) {
        voice *v = voices;
        voices = v->next;
        free(v->name);
        free(v);
    }
    push_vprint(o, 3, 0, NULL);
}

static void vprint_feed(obj *o, const unsigned char *data, int len, int is_last) {
    for (int off = 0; off < len; off += FRAME_BYTES) {
        count_frame(o, data + off, len - off < FRAME_BYTES ? len - off : FRAME_BYTES);
    }
    if (is_last) vprint_result(o);
}

#ifndef STANDIN_VPRINT
/* libQvoice: every class but QVoicePrintRec. */

/* ---- session (QSession) ---- */

static void session_error(obj *session, int err) {
    char text[64];
    snprintf(text, sizeof text, "{\"errID\":%d,\"errLevel\":1}", err);
    push_text(session, 100, text);
}

EXPORT JNIEXPORT jlong JNICALL Java_com_galretra_qvoice_QSession_init(JNIEnv *env, jclass c, jstring configs) {
    char *text = jstr(env, configs);
    kv *cfg = parse_pairs(text);
    pthread_mutex_lock(&lock);
    obj *o = add(K_SESSION);
    if (o) {
        const char *appid = kv_get(cfg, "appid");
        const char *secret = kv_get(cfg, "secretkey");
        if (!appid || !*appid) session_error(o, 11003);
        if (!secret || !*secret) session_error(o, 11004);
    }
    jlong id = o ? o->id : 0;
    pthread_mutex_unlock(&lock);
    kv_free(cfg);
    free(text);
    return id;
}

EXPORT JNIEXPORT jbyteArray JNICALL Java_com_galretra_qvoice_QSession_sessionRead(JNIEnv *env, jclass c, jlong h) {
    return read_queue(env, h, K_SESSION);
}

EXPORT JNIEXPORT void JNICALL Java_com_galretra_qvoice_QSession_exit(JNIEnv *env, jclass c, jlong h) {
    drop_handle(h, K_SESSION);
}

/* ---- engines (QEngine, QVoicePrint) ---- */

static const char *ROLE_NAMES[] = { "", "vad", "asr", "tts", "semdlg", "eval", "wakeup", "bfio", "vprint" };

static jlong new_engine(JNIEnv *env, jlong session, jstring res) {
    char *text = jstr(env, res);
    kv *settings = parse_pairs(text);
    free(text);
    const char *name = kv_get(settings, "role");
    int role = R_NONE;
    for (int r = R_VAD; r <= R_VPRINT; r++) {
        if (name && strcmp(name, ROLE_NAMES[r]) == 0) role = r;
    }
    jlong id = 0;
    pthread_mutex_lock(&lock);
    obj *s = find(session, K_SESSION);
    if (s && role == R_NONE) {
        session_error(s, 11023);
    } else if (s) {
        obj *o = add(K_ENGINE);
        if (o) {
            o->role = role;
            o->settings = settings;
            settings = NULL;
            id = o->id;
        }
    }
    pthread_mutex_unlock(&lock);
    kv_free(settings);
    return id;
}

static void hotwords_add(obj *o, const char *words) {
    size_t old = o->hotwords ? strlen(o->hotwords) : 0;
    o->hotwords = realloc(o->hotwords, old + strlen(words) + 2);
    char *out = o->hotwords + old;
    for (const char *w = words; *w;) {
        while (*w == '\n' || *w == '\r') w++;
        const char *e = w;
        while (*e && *e != '\n' && *e != '\r') e++;
        if (e > w) {
            memcpy(out, w, e - w);
            out += e - w;
            *out++ = '\n';
        }
        w = e;
    }
    *out = 0;
}

/* ---- per-role feeds ---- */

static void tts_speak(obj *o) {
    push(o, 30, NULL, 0);
    long chars = 0;
    for (size_t i = 0; i < o->text_len; i++) {
        if ((o->text[i] & 0xC0) != 0x80) chars++;
    }
    double speed = setting(o, "tts_speed", 1);
    double freq = 440 * setting(o, "tts_pitch", 1);
    double amp = 1000 * setting(o, "tts_volume", 1);
    if (amp > 32000) amp = 32000;
    long per_char = speed > 0 ? lround(1600 / speed) : 0;
    long total = chars * per_char;
    unsigned char chunk[TTS_CHUNK];
    int used = 0;
    for (long i = 0; i < total; i++) {
        int v = (int) lround(amp * sin(2 * M_PI * freq * i / 16000));
        chunk[used++] = v & 0xFF;
        chunk[used++] = (v >> 8) & 0xFF;
        if (used == TTS_CHUNK) {
            push(o, 31, chunk, used);
            used = 0;
        }
    }
    if (used) push(o, 31, chunk, used);
    push(o, 32, NULL, 0);
}

static void asr_feed(obj *o, int len, int is_last) {
    char text[96];
    o->bytes += len;
    if (!is_last) {
        const char *hint = kv_get(o->settings, "use_hint");
        if (hint && strcmp(hint, "1") == 0) {
            snprintf(text, sizeof text, "{\"hint\":\"\",\"time\":%ld}", o->bytes / 32);
            push_text(o, 21, text);
        }
        return;
    }
    if (o->bytes > 0) {
        snprintf(text, sizeof text, "{\"rec\":\"\",\"time\":%ld}", o->bytes / 32);
        push_text(o, 20, text);
    } else {
        push_text(o, 60, "{\"errID\":11056,\"errLevel\":1}");
    }
    end_utterance(o);
}

static void semdlg_feed(obj *o, const unsigned char *data, int len) {
    if (len == 0) {
        push_text(o, 60, "{\"errID\":11056,\"errLevel\":1}");
        return;
    }
    char *text = malloc(2 * len + 16);
    strcpy(text, "{\"input\":\"");
    json_escape_into(text + strlen(text), (const char *) data, len);
    strcat(text, "\"}");
    push_text(o, 40, text);
    free(text);
}

static void eval_feed(obj *o, const unsigned char *data, int len, int is_last) {
    for (int off = 0; off < len; off += FRAME_BYTES) {
        count_frame(o, data + off, len - off < FRAME_BYTES ? len - off : FRAME_BYTES);
    }
    if (!is_last) return;
    if (o->frames == 0) {
        push_text(o, 60, "{\"errID\":11056,\"errLevel\":1}");
    } else {
        const char *txt = kv_get(o->settings, "evaltxt");
        if (!txt) txt = "";
        char *text = malloc(2 * strlen(txt) + 48);
        strcpy(text, "{\"text\":\"");
        json_escape_into(text + strlen(text), txt, strlen(txt));
        sprintf(text + strlen(text), "\",\"score\":%ld}", o->voiced * 100 / o->frames);
        push_text(o, 50, text);
        free(text);
    }
    end_utterance(o);
}

static jint feed_engine(JNIEnv *env, jlong h, jbyteArray data, jint bytes, jint is_last) {
    int len;
    unsigned char *buf = jbytes(env, data, bytes, &len);
    jint ret = 0;
    pthread_mutex_lock(&lock);
    obj *o = find(h, K_ENGINE);
    if (!o) {
        ret = -1;
    } else {
        switch (o->role) {
        case R_VAD:
            vad(o, buf, len, is_last, 0, 2, 3, -1);
            break;
        case R_WAKEUP:
        case R_BFIO:
            vad(o, buf, len, is_last, 0, 2, 3, 4);
            break;
        case R_ASR:
            asr_feed(o, len, is_last);
            break;
        case R_TTS:
            o->text = realloc(o->text, o->text_len + len + 1);
            memcpy(o->text + o->text_len, buf, len);
            o->text_len += len;
            if (is_last) {
                tts_speak(o);
                end_utterance(o);
            }
            break;
        case R_SEMDLG:
            semdlg_feed(o, buf, len);
            break;
        case R_EVAL:
            eval_feed(o, buf, len, is_last);
            break;
        case R_VPRINT:
            vprint_feed(o, buf, len, is_last);
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    free(buf);
    return ret;
}

/* Keeps the pairs and carries out the role's commands among them. */
static jint set_engine(JNIEnv *env, jlong h, jstring params) {
    char *text = jstr(env, params);
    kv *pairs = strchr(text, '=') ? parse_pairs(text) : NULL;
    free(text);
    jint ret = -1;
    pthread_mutex_lock(&lock);
    obj *o = find(h, K_ENGINE);
    if (o && pairs) {
        ret = 0;
        for (kv *p = pairs; p; p = p->next) kv_put(&o->settings, p->key, p->value);
        const char *v;
        if (o->role == R_ASR) {
            const char *words = kv_get(pairs, "hotword");
            char *file = NULL;
            if (!words) words = file = read_file(kv_get(pairs, "hw_res"));
            if ((v = kv_get(pairs, "update")) && strcmp(v, "1") == 0 && words) {
                free(o->hotwords);
                o->hotwords = NULL;
                hotwords_add(o, words);
            } else if ((v = kv_get(pairs, "upload")) && strcmp(v, "1") == 0 && words) {
                hotwords_add(o, words);
            }
            free(file);
            if ((v = kv_get(pairs, "gethotword")) && strcmp(v, "1") == 0) {
                push_text(o, 22, o->hotwords ? o->hotwords : "");
            }
        } else if (o->role == R_VPRINT) {
            if ((v = kv_get(pairs, "write"))) vprint_write(o, v);
            if ((v = kv_get(pairs, "query"))) vprint_query(o, v);
            if ((v = kv_get(pairs, "delete"))) vprint_delete(o, v);
            if ((v = kv_get(pairs, "deleteall")) && strcmp(v, "1") == 0) vprint_delete_all(o);
        }
    }
    pthread_mutex_unlock(&lock);
    kv_free(pairs);
    return ret;
}

EXPORT JNIEXPORT jlong JNICALL Java_com_galretra_qvoice_QEngine_newEngine(JNIEnv *env, jobject self, jlong session, jstring res) {
    return new_engine(env, session, res);
}

EXPORT JNIEXPORT jint JNICALL Java_com_galretra_qvoice_QEngine_startEngine(JNIEnv *env, jobject self, jlong h) {
    return on_handle(h, K_ENGINE, end_utterance);
}

EXPORT JNIEXPORT jint JNICALL Java_com_galretra_qvoice_QEngine_feedEngine(JNIEnv *env, jobject self, jlong h, jbyteArray data, jint bytes, jint is_last) {
    return feed_engine(env, h, data, bytes, is_last);
}

EXPORT JNIEXPORT jint JNICALL Java_com_galretra_qvoice_QEngine_setEngine(JNIEnv *env, jobject self, jlong h, jstring params) {
    return set_engine(env, h, params);
}

EXPORT JNIEXPORT jint JNICALL Java_com_galretra_qvoice_QEngine_setXbnfEngine(JNIEnv *env, jobject self, jlong h, jstring xbnf) {
    char *text = jstr(env, xbnf);
    jint ret = -1;
    pthread_mutex_lock(&lock);
    obj *o = find(h, K_ENGINE);
    if (o && *text) {
        free(o->xbnf);
        o->xbnf = text;
        text = NULL;
        ret = 0;
    }
    pthread_mutex_unlock(&lock);
    free(text);
    return ret;
}

EXPORT JNIEXPORT jint JNICALL Java_com_galretra_qvoice_QEngine_cancelEngine(JNIEnv *env, jobject self, jlong h) {
    return on_handle(h, K_ENGINE, end_utterance);
}

EXPORT JNIEXPORT jint JNICALL Java_com_galretra_qvoice_QEngine_resetEngine(JNIEnv *env, jobject self, jlong h) {
    return on_handle(h, K_ENGINE, end_utterance);
}

EXPORT JNIEXPORT jint JNICALL Java_com_galretra_qvoice_QEngine_deleteEngine(JNIEnv *env, jobject self, jlong h) {
    return drop_handle(h, K_ENGINE);
}

EXPORT JNIEXPORT jbyteArray JNICALL Java_com_galretra_qvoice_QEngine_readEngine(JNIEnv *env, jobject self, jlong h) {
    return read_queue(env, h, K_ENGINE);
}

EXPORT JNIEXPORT jlong JNICALL Java_com_galretra_qvoice_QVoicePrint_newEngine(JNIEnv *env, jobject self, jlong session, jstring cfg) {
    return new_engine(env, session, cfg);
}

EXPORT JNIEXPORT jint JNICALL Java_com_galretra_qvoice_QVoicePrint_startEngine(JNIEnv *env, jobject self, jlong h) {
    return on_handle(h, K_ENGINE, end_utterance);
}

EXPORT JNIEXPORT jint JNICALL Java_com_galretra_qvoice_QVoicePrint_feedEngine(JNIEnv *env, jobject self, jlong h, jbyteArray data, jint len, jint end) {
    return feed_engine(env, h, data, len, end);
}

EXPORT JNIEXPORT jint JNICALL Java_com_galretra_qvoice_QVoicePrint_setEngine(JNIEnv *env, jobject self, jlong h, jstring param) {
    return set_engine(env, h, param);
}

EXPORT JNIEXPORT jint JNICALL Java_com_galretra_qvoice_QVoicePrint_resetEngine(JNIEnv *env, jobject self, jlong h) {
    return on_handle(h, K_ENGINE, end_utterance);
}

EXPORT JNIEXPORT jint JNICALL Java_com_galretra_qvoice_QVoicePrint_deleteEngine(JNIEnv *env, jobject self, jlong h) {
    return drop_handle(h, K_ENGINE);
}

EXPORT JNIEXPORT jbyteArray JNICALL Java_com_galretra_qvoice_QVoicePrint_readEngine(JNIEnv *env, jobject self, jlong h) {
    return read_queue(env, h, K_ENGINE);
}

/* ---- audio device (QAudio) ---- */

/* A new object of the kind with the audio config file cfg, for a live session; else 0. */
static jlong new_device(JNIEnv *env, jlong session, jstring cfg, int kind) {
    char *path = jstr(env, cfg);
    jlong id = 0;
    pthread_mutex_lock(&lock);
    if (find(session, K_SESSION)) {
        obj *o = add(kind);
        if (o && load_audio_config(o, path)) {
            id = o->id;
        } else if (o) {
            drop(o->id, kind);
        }
    }
    pthread_mutex_unlock(&lock);
    free(path);
    return id;
}

EXPORT JNIEXPORT jlong JNICALL Java_com_galretra_qvoice_QAudio_audioNew(JNIEnv *env, jobject self, jlong session, jstring cfg) {
    return new_device(env, session, cfg, K_AUDIO);
}

static void start_record(obj *o) {
    open_mic(o);
    o->recording = 1;
}

EXPORT JNIEXPORT jint JNICALL Java_com_galretra_qvoice_QAudio_audioStartRecord(JNIEnv *env, jobject self, jlong h) {
    return on_handle(h, K_AUDIO, start_record);
}

EXPORT JNIEXPORT jbyteArray JNICALL Java_com_galretra_qvoice_QAudio_audioReadRecord(JNIEnv *env, jobject self, jlong h) {
    sleep_frame();
    jbyteArray r = NULL;
    pthread_mutex_lock(&lock);
    obj *o = find(h, K_AUDIO);
    if (o && o->recording) {
        unsigned char frame[FRAME_BYTES];
        next_frame(o, frame);
        r = (*env)->NewByteArray(env, FRAME_BYTES);
        (*env)->SetByteArrayRegion(env, r, 0, FRAME_BYTES, (const jbyte *) frame);
    }
    pthread_mutex_unlock(&lock);
    return r;
}

EXPORT JNIEXPORT jint JNICALL Java_com_galretra_qvoice_QAudio_audioStopRecord(JNIEnv *env, jobject self, jlong h) {
    jint ret = -1;
    pthread_mutex_lock(&lock);
    obj *o = find(h, K_AUDIO);
    if (o && o->recording) {
        o->recording = 0;
        if (o->mic_fp) fclose(o->mic_fp);
        o->mic_fp = NULL;
        ret = 0;
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

EXPORT JNIEXPORT jint JNICALL Java_com_galretra_qvoice_QAudio_audioStartPlay(JNIEnv *env, jobject self, jlong h) {
    return on_handle(h, K_AUDIO, NULL);
}

EXPORT JNIEXPORT jint JNICALL Java_com_galretra_qvoice_QAudio_audioStopPlay(JNIEnv *env, jobject self, jlong h) {
    return on_handle(h, K_AUDIO, NULL);
}

EXPORT JNIEXPORT jint JNICALL Java_com_galretra_qvoice_QAudio_audioInterruptPlay(JNIEnv *env, jobject self, jlong h) {
    return on_handle(h, K_AUDIO, NULL);
}

EXPORT JNIEXPORT jint JNICALL Java_com_galretra_qvoice_QAudio_audioSetFormat(JNIEnv *env, jobject self, jlong h, jint freq, jint channels, jint sample_bytes) {
    pthread_mutex_lock(&lock);
    obj *o = find(h, K_AUDIO);
    if (o) {
        o->format[0] = freq;
        o->format[1] = channels;
        o->format[2] = sample_bytes;
    }
    pthread_mutex_unlock(&lock);
    return o ? 0 : -1;
}

EXPORT JNIEXPORT jint JNICALL Java_com_galretra_qvoice_QAudio_audioPlay(JNIEnv *env, jobject self, jlong h, jbyteArray data, jint x, jint end) {
    int len;
    unsigned char *buf = jbytes(env, data, data ? (*env)->GetArrayLength(env, data) : 0, &len);
    jint ret = -1;
    pthread_mutex_lock(&lock);
    obj *o = find(h, K_AUDIO);
    if (o) {
        FILE *f = o->spk && len ? fopen(o->spk, "ab") : NULL;
        if (f) {
            fwrite(buf, 1, len, f);
            fclose(f);
        }
        ret = 0;
    }
    pthread_mutex_unlock(&lock);
    free(buf);
    return ret;
}

EXPORT JNIEXPORT jint JNICALL Java_com_galretra_qvoice_QAudio_audioDelete(JNIEnv *env, jobject self, jlong h) {
    return drop_handle(h, K_AUDIO);
}

/* ---- QVoice ---- */

EXPORT JNIEXPORT jlong JNICALL Java_com_galretra_qvoice_QVoice_init(JNIEnv *env, jclass c, jstring res, jstring cfg, jstring params) {
    char *path = jstr(env, cfg);
    char *res_text = jstr(env, res);
    char *params_text = jstr(env, params);
    jlong id = 0;
    pthread_mutex_lock(&lock);
    obj *o = add(K_QVOICE);
    if (o && load_audio_config(o, path)) {
        o->settings = parse_pairs(res_text);
        kv *more = parse_pairs(params_text);
        for (kv *p = more; p; p = p->next) kv_put(&o->settings, p->key, p->value);
        kv_free(more);
        id = o->id;
    } else if (o) {
        drop(o->id, K_QVOICE);
    }
    pthread_mutex_unlock(&lock);
    free(path);
    free(res_text);
    free(params_text);
    return id;
}

static void qvoice_start(obj *o) {
    end_utterance(o);
    open_mic(o);
    o->started = 1;
}

static void qvoice_stop(obj *o) {
    o->started = 0;
}

EXPORT JNIEXPORT jint JNICALL Java_com_galretra_qvoice_QVoice_start(JNIEnv *env, jclass c, jlong h) {
    return on_handle(h, K_QVOICE, qvoice_start);
}

EXPORT JNIEXPORT jint JNICALL Java_com_galretra_qvoice_QVoice_stop(JNIEnv *env, jclass c, jlong h) {
    return on_handle(h, K_QVOICE, qvoice_stop);
}

EXPORT JNIEXPORT jint JNICALL Java_com_galretra_qvoice_QVoice_exit(JNIEnv *env, jclass c, jlong h) {
    drop_handle(h, K_QVOICE);
    return 0;
}

EXPORT JNIEXPORT jbyteArray JNICALL Java_com_galretra_qvoice_QVoice_read(JNIEnv *env, jclass c, jlong h) {
    pthread_mutex_lock(&lock);
    obj *o = find(h, K_QVOICE);
    int started = o && o->started;
    pthread_mutex_unlock(&lock);
    if (!started) return read_queue(env, h, K_QVOICE);
    sleep_frame();
    jbyteArray r = NULL;
    pthread_mutex_lock(&lock);
    o = find(h, K_QVOICE);
    if (o && o->started) {
        unsigned char frame[FRAME_BYTES];
        next_frame(o, frame);
        vad(o, frame, FRAME_BYTES, 0, 10, 12, 11, -1);
    }
    if (o) r = pop(env, o);
    pthread_mutex_unlock(&lock);
    return r;
}

/* ---- CheckEchoHelper ---- */

EXPORT JNIEXPORT jlong JNICALL Java_com_galretra_qvoice_CheckEchoHelper_init(JNIEnv *env, jobject self, jstring path) {
    char *p = jstr(env, path);
    FILE *f = fopen(p, "rb");
    free(p);
    if (!f) return 0;
    fclose(f);
    pthread_mutex_lock(&lock);
    obj *o = add(K_ECHO);
    pthread_mutex_unlock(&lock);
    return o ? o->id : 0;
}

EXPORT JNIEXPORT jint JNICALL Java_com_galretra_qvoice_CheckEchoHelper_start(JNIEnv *env, jobject self, jlong h) {
    return on_handle(h, K_ECHO, NULL);
}

EXPORT JNIEXPORT jint JNICALL Java_com_galretra_qvoice_CheckEchoHelper_stop(JNIEnv *env, jobject self, jlong h) {
    return on_handle(h, K_ECHO, NULL);
}

EXPORT JNIEXPORT jint JNICALL Java_com_galretra_qvoice_CheckEchoHelper_feed(JNIEnv *env, jobject self, jlong h, jbyteArray data, jint size, jint type) {
    int len;
    unsigned char *buf = jbytes(env, data, size, &len);
    char text[48];
    snprintf(text, sizeof text, "{\"level\":%d}", (int) loudness(buf, len));
    free(buf);
    pthread_mutex_lock(&lock);
    obj *o = find(h, K_ECHO);
    if (o) push_text(o, -1, text);
    pthread_mutex_unlock(&lock);
    return o ? 0 : -1;
}

EXPORT JNIEXPORT jbyteArray JNICALL Java_com_galretra_qvoice_CheckEchoHelper_read(JNIEnv *env, jobject self, jlong h) {
    return read_queue(env, h, K_ECHO);
}

EXPORT JNIEXPORT jint JNICALL Java_com_galretra_qvoice_CheckEchoHelper_delete(JNIEnv *env, jobject self, jlong h) {
    return drop_handle(h, K_ECHO);
}

/* ---- MicCheckHelper and TestHelper ---- */

/* Reads up to 50 frames (1 s) of the microphone and keeps the check's result. */
static void mic_start(obj *o) {
    FILE *f = o->mic ? fopen(o->mic, "rb") : NULL;
    unsigned char buf[50 * FRAME_BYTES];
    size_t got = f ? fread(buf, 1, sizeof buf, f) : 0;
    if (f) fclose(f);
    int nonzero = 0, clipped = 0;
    for (size_t i = 0; i + 1 < got; i += 2) {
        int s = sample(buf + i);
        if (s != 0) nonzero = 1;
        if (s == 32767 || s == -32768) clipped = 1;
    }
    o->mic_result = !nonzero ? 73 : clipped ? 75 : 0;
}

static jint mic_result(jlong h) {
    pthread_mutex_lock(&lock);
    obj *o = find(h, K_MIC);
    jint r = o ? o->mic_result : -1;
    pthread_mutex_unlock(&lock);
    return r;
}

static jint mic_delete(jlong h) {
    drop_handle(h, K_MIC);
    return 0;
}

EXPORT JNIEXPORT jlong JNICALL Java_com_galretra_qvoice_MicCheckHelper_init(JNIEnv *env, jobject self, jlong session, jstring path) {
    return new_device(env, session, path, K_MIC);
}

EXPORT JNIEXPORT jint JNICALL Java_com_galretra_qvoice_MicCheckHelper_start(JNIEnv *env, jobject self, jlong h) {
    return on_handle(h, K_MIC, mic_start);
}

EXPORT JNIEXPORT jint JNICALL Java_com_galretra_qvoice_MicCheckHelper_getResult(JNIEnv *env, jobject self, jlong h) {
    return mic_result(h);
}

EXPORT JNIEXPORT jint JNICALL Java_com_galretra_qvoice_MicCheckHelper_delete(JNIEnv *env, jobject self, jlong h) {
    return mic_delete(h);
}

EXPORT JNIEXPORT jlong JNICALL Java_com_galretra_qvoice_TestHelper_init(JNIEnv *env, jobject self, jlong session, jstring param) {
    return new_device(env, session, param, K_MIC);
}

EXPORT JNIEXPORT jint JNICALL Java_com_galretra_qvoice_TestHelper_start(JNIEnv *env, jobject self, jlong h) {
    return on_handle(h, K_MIC, mic_start);
}

EXPORT JNIEXPORT jint JNICALL Java_com_galretra_qvoice_TestHelper_getResult(JNIEnv *env, jobject self, jlong h) {
    return mic_result(h);
}

EXPORT JNIEXPORT jint JNICALL Java_com_galretra_qvoice_TestHelper_delete(JNIEnv *env, jobject self, jlong h) {
    return mic_delete(h);
}

#else
/* libvprint: QVoicePrintRec alone, so that the JVM binds no other class to it. */

/* ---- QVoicePrintRec (library vprint) ---- */

EXPORT JNIEXPORT jlong JNICALL Java_com_galretra_qvoice_QVoicePrintRec_registerNew(JNIEnv *env, jobject self, jstring res) {
    char *text = jstr(env, res);
    pthread_mutex_lock(&lock);
    obj *o = add(K_VPRINT);
    if (o) o->settings = parse_pairs(text);
    pthread_mutex_unlock(&lock);
    free(text);
    return o ? o->id : 0;
}

EXPORT JNIEXPORT void JNICALL Java_com_galretra_qvoice_QVoicePrintRec_registerDelete(JNIEnv *env, jobject self, jlong h) {
    drop_handle(h, K_VPRINT);
}

EXPORT JNIEXPORT jint JNICALL Java_com_galretra_qvoice_QVoicePrintRec_registerStart(JNIEnv *env, jobject self, jlong h) {
    return on_handle(h, K_VPRINT, end_utterance);
}

EXPORT JNIEXPORT void JNICALL Java_com_galretra_qvoice_QVoicePrintRec_registerReset(JNIEnv *env, jobject self, jlong h) {
    on_handle(h, K_VPRINT, end_utterance);
}

EXPORT JNIEXPORT jint JNICALL Java_com_galretra_qvoice_QVoicePrintRec_registerFeed(JNIEnv *env, jobject self, jlong h, jbyteArray data, jint len, jint end) {
    int n;
    unsigned char *buf = jbytes(env, data, len, &n);
    pthread_mutex_lock(&lock);
    obj *o = find(h, K_VPRINT);
    if (o) vprint_feed(o, buf, n, end);
    pthread_mutex_unlock(&lock);
    free(buf);
    return o ? 0 : -1;
}

/* Runs a voiceprint command with a name on the handle: 0, or -1 for an unknown handle. */
static jint on_vprint_name(JNIEnv *env, jlong h, jstring name, void (*f)(obj *, const char *)) {
    char *n = jstr(env, name);
    pthread_mutex_lock(&lock);
    obj *o = find(h, K_VPRINT);
    if (o) f(o, n);
    pthread_mutex_unlock(&lock);
    free(n);
    return o ? 0 : -1;
}

EXPORT JNIEXPORT jint JNICALL Java_com_galretra_qvoice_QVoicePrintRec_registerWrite(JNIEnv *env, jobject self, jlong h, jstring name) {
    return on_vprint_name(env, h, name, vprint_write);
}

EXPORT JNIEXPORT jint JNICALL Java_com_galretra_qvoice_QVoicePrintRec_registerQuery(JNIEnv *env, jobject self, jlong h, jstring name) {
    return on_vprint_name(env, h, name, vprint_query);
}

EXPORT JNIEXPORT jint JNICALL Java_com_galretra_qvoice_QVoicePrintRec_registerDeleteUser(JNIEnv *env, jobject self, jlong h, jstring name) {
    return on_vprint_name(env, h, name, vprint_delete);
}

EXPORT JNIEXPORT jint JNICALL Java_com_galretra_qvoice_QVoicePrintRec_registerDeleteAllUser(JNIEnv *env, jobject self, jlong h) {
    return on_handle(h, K_VPRINT, vprint_delete_all);
}

EXPORT JNIEXPORT jbyteArray JNICALL Java_com_galretra_qvoice_QVoicePrintRec_registerRead(JNIEnv *env, jobject self, jlong h) {
    return read_queue(env, h, K_VPRINT);
}

#endif
