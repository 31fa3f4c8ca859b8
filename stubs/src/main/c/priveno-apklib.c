/*
 * Stand-in for the native speech engine libpriveno-apklib, which is not to be had here. It serves
 * the native methods of com.priveno.speech.recognition.SpeechRecognizer and
 * com.priveno.speech.tts.TextToSpeech, reading their private settings fields and calling their
 * private handleOn... methods from a thread of its own.
 *
 * Recognition is handed to pocketsphinx with its en-us model, whatever mLanguage says. The
 * recognizer's user dictionary (mUserDict) holds one phrase per line; when it has any, those
 * phrases are the grammar, else the en-us language model is used (the word services WORD, EWORD
 * and LGUP_WORD need a dictionary: ERROR_SERVER_USERDICT_EMPTY). Audio arrives 20 ms at a time
 * through addSpeech, which returns the frame's energy in dB. Times are counted in audio frames:
 * speech begins after BEGIN_FRAMES loud frames, ends after END_FRAMES quiet ones, a partial
 * result follows every mRecognitionInterval ms of speech, and with no speech within mTimeout ms
 * the session ends in ERROR_NO_RESULT. stopListening ends the speech at once with what was heard;
 * cancel ends it with no result. Every session ends with handleOnInactive.
 *
 * Synthesis is handed to espeak-ng (voice from mLanguage, e.g. "ko" for ko_KR; mSpeechSpeed
 * scales the rate; a MAN_ voice asks for a male one), resampled to 16 kHz and handed on in 100 ms
 * chunks: handleOnReady, handleOnSpeech..., handleOnSpeechEnd, handleOnInactive. Empty text gives
 * ERROR_SERVER_SPEECH_TEXT_BAD.
 */
#include <ctype.h>
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <espeak-ng/speak_lib.h>
#include <pocketsphinx.h>

#define FRAME 320              /* samples in 20 ms at 16 kHz */
#define QUEUE (FRAME * 50)     /* one second of audio waiting for the recognizer */
#define SPEECH_DB 40.0         /* a frame louder than this is speech */
#define BEGIN_FRAMES 3
#define END_FRAMES 40
#define MAX_RESULTS 5
#define TTS_CHUNK 1600         /* 100 ms at 16 kHz */

#define ERROR_NO_RESULT 4
#define ERROR_CLIENT_INTERNAL 5
#define ERROR_SERVER_SPEECH_TEXT_BAD 9
#define ERROR_SERVER_USERDICT_EMPTY 12

static JavaVM *vm;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;
static __thread int on_engine_thread;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved)
{
    vm = jvm;
    return JNI_VERSION_1_6;
}

/* ---- helpers ---- */

static char *string_field(JNIEnv *env, jobject obj, const char *name)
{
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "Ljava/lang/String;");
    jstring s = (*env)->GetObjectField(env, obj, id);
    if (s == NULL) {
        return strdup("");
    }
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return copy;
}

static int int_field(JNIEnv *env, jobject obj, const char *name)
{
    return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I"));
}

/* Calls a private void handler of the Java object; an exception the listener throws is printed. */
static void handler(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
    va_list ap;
    va_start(ap, sig);
    (*env)->CallVoidMethodV(env, obj, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig), ap);
    va_end(ap);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void error(JNIEnv *env, jobject obj, int code, const char *message)
{
    jstring text = (*env)->NewStringUTF(env, message);
    handler(env, obj, "handleOnError", "(ILjava/lang/String;)V", code, text);
    (*env)->DeleteLocalRef(env, text);
}

static void wait_for_threads(int *threads)
{
    pthread_mutex_lock(&lock);
    while (*threads > 0 && !on_engine_thread) {
        pthread_cond_wait(&changed, &lock);
    }
    pthread_mutex_unlock(&lock);
}

/* The session no longer runs: handleOnInactive, then its thread is done. */
static void end_session(JNIEnv *env, jobject self, int *threads)
{
    handler(env, self, "handleOnInactive", "()V");
    (*env)->DeleteGlobalRef(env, self);
    pthread_mutex_lock(&lock);
    (*threads)--;
    pthread_cond_broadcast(&changed);
    pthread_mutex_unlock(&lock);
    (*vm)->DetachCurrentThread(vm);
}

static void start_thread(void *(*run)(void *), void *session)
{
    pthread_t thread;
    pthread_create(&thread, NULL, run, session);
    pthread_detach(thread);
}

/* ---- recognition ---- */

typedef struct {
    jobject self;
    char *dict;
    char *service;
    int timeout_frames;
    int partial_frames;
    short queue[QUEUE];
    int head, count;
    int stop, cancel, ended;
} recognition;

static recognition *rec;          /* the running session */
static int rec_threads;
static long rec_sent, rec_recv;
static ps_decoder_t *ps;
static int lm_loaded;

static double energy_db(const short *samples, int n)
{
    double sum = 0;
    for (int i = 0; i < n; i++) {
        sum += (double) samples[i] * samples[i];
    }
    double rms = n > 0 ? sqrt(sum / n) : 0;
    return rms < 1 ? 0 : 20 * log10(rms);
}

/* Builds the JSGF grammar from the dictionary's lines, lower-cased; NULL when it has none. */
static char *grammar(const char *dict)
{
    size_t size = strlen(dict) * 3 + 128;
    char *jsgf = malloc(size);
    int phrases = 0;
    strcpy(jsgf, "#JSGF V1.0;\ngrammar user;\npublic <phrase> = ");
    char *out = jsgf + strlen(jsgf);
    const char *p = dict;
    while (*p) {
        const char *end = strchr(p, '\n');
        if (end == NULL) {
            end = p + strlen(p);
        }
        char *start = out;
        if (phrases > 0) {
            out += sprintf(out, " | ");
        }
        int words = 0, space = 0;
        for (; p < end; p++) {
            char c = (char) tolower((unsigned char) *p);
            if (isalnum((unsigned char) c) || c == '\'') {
                if (space && words) {
                    *out++ = ' ';
                }
                words = 1;
                space = 0;
                *out++ = c;
            } else {
                space = 1;
            }
        }
        if (words) {
            phrases++;
        } else {
            out = start;
        }
        if (*p == '\n') {
            p++;
        }
    }
    strcpy(out, ";\n");
    if (phrases == 0) {
        free(jsgf);
        return NULL;
    }
    return jsgf;
}

/* Chooses the search for the session; returns an error code, with its message. */
static int prepare(recognition *s, const char **message)
{
    if (ps == NULL) {
        cmd_ln_t *config = cmd_ln_init(NULL, ps_args(), TRUE, "-hmm", MODELDIR "/en-us/en-us",
                                       "-dict", MODELDIR "/en-us/cmudict-en-us.dict", "-samprate", "16000",
                                       "-dither", "yes", "-seed", "1", "-logfn", "/dev/null", NULL);
        ps = config != NULL ? ps_init(config) : NULL;
        if (ps == NULL) {
            *message = "speech model not found";
            return ERROR_CLIENT_INTERNAL;
        }
    }
    char *jsgf = grammar(s->dict);
    if (jsgf != NULL) {
        int failed = ps_set_jsgf_string(ps, "user", jsgf) < 0 || ps_set_search(ps, "user") < 0;
        free(jsgf);
        *message = "user dictionary has words the model does not know";
        return failed ? ERROR_CLIENT_INTERNAL : 0;
    }
    if (!strcmp(s->service, "WORD") || !strcmp(s->service, "EWORD") || !strcmp(s->service, "LGUP_WORD")) {
        *message = "user dictionary is empty";
        return ERROR_SERVER_USERDICT_EMPTY;
    }
    if (!lm_loaded) {
        lm_loaded = ps_set_lm_file(ps, "lm", MODELDIR "/en-us/en-us.lm.bin") >= 0;
    }
    *message = "language model not found";
    return lm_loaded && ps_set_search(ps, "lm") >= 0 ? 0 : ERROR_CLIENT_INTERNAL;
}

/* Takes one frame into buf; returns its length, 0 once the session is stopped or cancelled. */
static int take_frame(recognition *s, short *buf)
{
    pthread_mutex_lock(&lock);
    while (s->count < FRAME && !s->stop && !s->cancel) {
        pthread_cond_wait(&changed, &lock);
    }
    int n = s->stop || s->cancel ? 0 : FRAME;
    for (int i = 0; i < n; i++) {
        buf[i] = s->queue[(s->head + i) % QUEUE];
    }
    s->head = (s->head + n) % QUEUE;
    s->count -= n;
    pthread_cond_broadcast(&changed);
    pthread_mutex_unlock(&lock);
    return n;
}

static jobjectArray results(JNIEnv *env, const char *best)
{
    const char *texts[MAX_RESULTS];
    int n = 0;
    texts[n++] = best;
    ps_nbest_t *nbest = ps_nbest(ps);
    for (; nbest != NULL && n < MAX_RESULTS; nbest = ps_nbest_next(nbest)) {
        const char *hyp = ps_nbest_hyp(nbest, NULL);
        int seen = hyp == NULL || !*hyp;
        for (int i = 0; i < n && !seen; i++) {
            seen = !strcmp(texts[i], hyp);
        }
        if (!seen) {
            texts[n++] = strdup(hyp);
        }
    }
    if (nbest != NULL) {
        ps_nbest_free(nbest);
    }
    jobjectArray array = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < n; i++) {
        (*env)->SetObjectArrayElement(env, array, i, (*env)->NewStringUTF(env, texts[i]));
        rec_recv += strlen(texts[i]);
        if (i > 0) {
            free((char *) texts[i]);
        }
    }
    return array;
}

static void *recognize(void *arg)
{
    recognition *s = arg;
    JNIEnv *env;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    on_engine_thread = 1;

    const char *message = NULL;
    int code = prepare(s, &message);
    short frame[FRAME];
    int frames = 0, loud = 0, quiet = 0, begun = 0, ended_speech = 0;
    char partial[1024] = "";
    if (code == 0) {
        ps_start_utt(ps);
    }
    while (take_frame(s, frame) > 0 && code == 0) {
        ps_process_raw(ps, frame, FRAME, FALSE, FALSE);
        frames++;
        int is_loud = energy_db(frame, FRAME) > SPEECH_DB;
        if (!begun) {
            loud = is_loud ? loud + 1 : 0;
            if (loud >= BEGIN_FRAMES) {
                begun = frames;
                handler(env, s->self, "handleOnBeginPointDetect", "()V");
            } else if (frames >= s->timeout_frames) {
                break;
            }
            continue;
        }
        quiet = is_loud ? 0 : quiet + 1;
        if (quiet >= END_FRAMES) {
            ended_speech = 1;
            break;
        }
        const char *hyp = (frames - begun) % s->partial_frames == 0 ? ps_get_hyp(ps, NULL) : NULL;
        if (hyp != NULL && *hyp && strcmp(hyp, partial)) {
            snprintf(partial, sizeof partial, "%s", hyp);
            jstring text = (*env)->NewStringUTF(env, hyp);
            handler(env, s->self, "handleOnPartialResult", "(Ljava/lang/String;)V", text);
            (*env)->DeleteLocalRef(env, text);
        }
    }

    pthread_mutex_lock(&lock);
    s->ended = 1;
    int cancelled = s->cancel;
    ended_speech |= s->stop && begun;
    pthread_cond_broadcast(&changed);
    pthread_mutex_unlock(&lock);

    if (code == 0) {
        ps_end_utt(ps);
    }
    if (code != 0) {
        error(env, s->self, code, message);
    } else if (cancelled) {
        /* no result */
    } else if (!ended_speech) {
        error(env, s->self, ERROR_NO_RESULT, begun ? "recognition stopped" : "no speech before the time-out");
    } else {
        handler(env, s->self, "handleOnEndPointDetect", "()V");
        const char *hyp = ps_get_hyp(ps, NULL);
        if (hyp == NULL || !*hyp) {
            hyp = partial;      /* stopped before the grammar's end: what was heard so far */
        }
        if (!*hyp) {
            error(env, s->self, ERROR_NO_RESULT, "nothing was recognised");
        } else {
            handler(env, s->self, "handleOnFinalResult", "([Ljava/lang/String;)V", results(env, hyp));
        }
    }

    pthread_mutex_lock(&lock);
    rec = NULL;
    pthread_mutex_unlock(&lock);
    end_session(env, s->self, &rec_threads);
    free(s->dict);
    free(s->service);
    free(s);
    return NULL;
}

JNIEXPORT jstring JNICALL Java_com_priveno_speech_recognition_SpeechRecognizer_getVersion(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "stand-in 1.0 (pocketsphinx)");
}

JNIEXPORT jboolean JNICALL
Java_com_priveno_speech_recognition_SpeechRecognizer_startListeningJNI(JNIEnv *env, jobject self, jobject package_info)
{
    pthread_mutex_lock(&lock);
    if (rec != NULL) {
        pthread_mutex_unlock(&lock);
        return JNI_FALSE;
    }
    recognition *s = calloc(1, sizeof *s);
    s->self = (*env)->NewGlobalRef(env, self);
    s->dict = string_field(env, self, "mUserDict");
    s->service = string_field(env, self, "mService");
    s->timeout_frames = int_field(env, self, "mTimeout") / 20;
    s->partial_frames = int_field(env, self, "mRecognitionInterval") / 20;
    if (s->partial_frames < 1) {
        s->partial_frames = 1;
    }
    rec = s;
    rec_threads++;
    rec_sent = rec_recv = 0;
    pthread_mutex_unlock(&lock);
    start_thread(recognize, s);
    return JNI_TRUE;
}

/* Queues the frame for the recognizer (waiting while its queue is full) and returns its energy. */
JNIEXPORT jint JNICALL Java_com_priveno_speech_recognition_SpeechRecognizer_addSpeech(JNIEnv *env, jobject self, jshortArray speech)
{
    jsize n = (*env)->GetArrayLength(env, speech);
    short *samples = malloc(sizeof(short) * (n > 0 ? n : 1));
    (*env)->GetShortArrayRegion(env, speech, 0, n, samples);
    double db = energy_db(samples, n);
    pthread_mutex_lock(&lock);
    recognition *s = rec;
    for (int i = 0; s != NULL && i < n;) {
        if (s->ended || s->stop || s->cancel) {
            break;
        }
        if (s->count == QUEUE) {
            pthread_cond_wait(&changed, &lock);
            continue;
        }
        s->queue[(s->head + s->count) % QUEUE] = samples[i++];
        s->count++;
        rec_sent += 2;
    }
    pthread_cond_broadcast(&changed);
    pthread_mutex_unlock(&lock);
    free(samples);
    return (jint) db;
}

static jboolean flag_session(int stop)
{
    pthread_mutex_lock(&lock);
    recognition *s = rec;
    if (s != NULL) {
        if (stop) {
            s->stop = 1;
        } else {
            s->cancel = 1;
        }
        pthread_cond_broadcast(&changed);
    }
    pthread_mutex_unlock(&lock);
    return s != NULL;
}

JNIEXPORT jboolean JNICALL Java_com_priveno_speech_recognition_SpeechRecognizer_stopListeningJNI(JNIEnv *env, jobject self)
{
    return flag_session(1);
}

JNIEXPORT jboolean JNICALL Java_com_priveno_speech_recognition_SpeechRecognizer_cancelJNI(JNIEnv *env, jobject self)
{
    return flag_session(0);
}

JNIEXPORT void JNICALL Java_com_priveno_speech_recognition_SpeechRecognizer_joinJNI(JNIEnv *env, jobject self)
{
    wait_for_threads(&rec_threads);
}

JNIEXPORT jboolean JNICALL Java_com_priveno_speech_recognition_SpeechRecognizer_isRunningJNI(JNIEnv *env, jobject self)
{
    return rec != NULL;
}

JNIEXPORT jint JNICALL Java_com_priveno_speech_recognition_SpeechRecognizer_getSentDataSizeSessionJNI(JNIEnv *env, jobject self)
{
    return (jint) rec_sent;
}

JNIEXPORT jint JNICALL Java_com_priveno_speech_recognition_SpeechRecognizer_getRecvDataSizeSessionJNI(JNIEnv *env, jobject self)
{
    return (jint) rec_recv;
}

/* ---- synthesis ---- */

typedef struct {
    jobject self;
    JNIEnv *env;
    char *text;
    char *language;
    char *voice;
    double speed;
    int cancel;
    double step, position;     /* resampling: input samples per output sample, next position */
    short previous;
    short chunk[TTS_CHUNK];
    int filled;
} synthesis;

static synthesis *tts;
static int tts_threads;
static long tts_sent, tts_recv;
static int espeak_rate;

static void send_chunk(synthesis *s)
{
    if (s->filled == 0) {
        return;
    }
    JNIEnv *env = s->env;
    jshortArray data = (*env)->NewShortArray(env, s->filled);
    (*env)->SetShortArrayRegion(env, data, 0, s->filled, s->chunk);
    handler(env, s->self, "handleOnSpeech", "([SI)V", data, s->filled);
    (*env)->DeleteLocalRef(env, data);
    tts_recv += s->filled * 2;
    s->filled = 0;
}

/* espeak-ng hands its samples here; they are resampled to 16 kHz by linear interpolation. */
static int synthesized(short *wav, int n, espeak_EVENT *events)
{
    synthesis *s = events->user_data;
    if (s->cancel) {
        return 1;
    }
    for (; wav != NULL && s->position < n - 1; s->position += s->step) {
        int i = (int) floor(s->position);
        double f = s->position - i;
        double a = i < 0 ? s->previous : wav[i];
        s->chunk[s->filled++] = (short) lrint(a + f * (wav[i + 1] - a));
        if (s->filled == TTS_CHUNK) {
            send_chunk(s);
        }
    }
    if (wav != NULL && n > 0) {
        s->position -= n;
        s->previous = wav[n - 1];
    }
    return s->cancel;
}

static int blank(const char *text)
{
    for (; *text; text++) {
        if (!isspace((unsigned char) *text)) {
            return 0;
        }
    }
    return 1;
}

/* "ko_KR" asks for the voice "ko-kr", else "ko". */
static void choose_voice(synthesis *s)
{
    char name[32];
    espeak_VOICE voice;
    memset(&voice, 0, sizeof voice);
    snprintf(name, sizeof name, "%s", s->language);
    for (char *c = name; *c; c++) {
        *c = *c == '_' ? '-' : (char) tolower((unsigned char) *c);
    }
    voice.languages = name;
    voice.gender = !strncmp(s->voice, "MAN", 3) ? 1 : 2;
    if (espeak_SetVoiceByProperties(&voice) != EE_OK) {
        name[strcspn(name, "-")] = '\0';
        espeak_SetVoiceByProperties(&voice);
    }
}

static void *synthesize(void *arg)
{
    synthesis *s = arg;
    JNIEnv *env;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    on_engine_thread = 1;
    s->env = env;

    if (blank(s->text)) {
        error(env, s->self, ERROR_SERVER_SPEECH_TEXT_BAD, "speech text is empty");
    } else {
        if (espeak_rate == 0) {
            espeak_rate = espeak_Initialize(AUDIO_OUTPUT_SYNCHRONOUS, 0, NULL, espeakINITIALIZE_DONT_EXIT);
            espeak_SetSynthCallback(synthesized);
        }
        if (espeak_rate <= 0) {
            espeak_rate = 0;
            error(env, s->self, ERROR_CLIENT_INTERNAL, "speech synthesizer not found");
        } else if (!s->cancel) {
            choose_voice(s);
            espeak_SetParameter(espeakRATE, (int) lrint(espeakRATE_NORMAL * s->speed), 0);
            s->step = espeak_rate / 16000.0;
            handler(env, s->self, "handleOnReady", "()V");
            espeak_Synth(s->text, strlen(s->text) + 1, 0, POS_CHARACTER, 0, espeakCHARS_UTF8, NULL, s);
            if (!s->cancel) {
                send_chunk(s);
            }
            handler(env, s->self, "handleOnSpeechEnd", "()V");
        }
    }

    pthread_mutex_lock(&lock);
    tts = NULL;
    pthread_mutex_unlock(&lock);
    end_session(env, s->self, &tts_threads);
    free(s->text);
    free(s->language);
    free(s->voice);
    free(s);
    return NULL;
}

JNIEXPORT jstring JNICALL Java_com_priveno_speech_tts_TextToSpeech_getVersion(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "stand-in 1.0 (espeak-ng)");
}

JNIEXPORT jboolean JNICALL Java_com_priveno_speech_tts_TextToSpeech_makeTTSDataJNI(JNIEnv *env, jobject self, jobject package_info)
{
    pthread_mutex_lock(&lock);
    if (tts != NULL) {
        pthread_mutex_unlock(&lock);
        return JNI_FALSE;
    }
    synthesis *s = calloc(1, sizeof *s);
    s->self = (*env)->NewGlobalRef(env, self);
    s->text = string_field(env, self, "mSpeechText");
    s->language = string_field(env, self, "mLanguage");
    s->voice = string_field(env, self, "mSpeechVoice");
    s->speed = (*env)->GetDoubleField(env, self, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "mSpeechSpeed", "D"));
    if (s->speed <= 0) {
        s->speed = 1;
    }
    tts = s;
    tts_threads++;
    tts_sent = strlen(s->text);
    tts_recv = 0;
    pthread_mutex_unlock(&lock);
    start_thread(synthesize, s);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_priveno_speech_tts_TextToSpeech_cancelJNI(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    synthesis *s = tts;
    if (s != NULL) {
        s->cancel = 1;
    }
    pthread_mutex_unlock(&lock);
    return s != NULL;
}

JNIEXPORT void JNICALL Java_com_priveno_speech_tts_TextToSpeech_joinJNI(JNIEnv *env, jobject self)
{
    wait_for_threads(&tts_threads);
}

JNIEXPORT jboolean JNICALL Java_com_priveno_speech_tts_TextToSpeech_isRunningJNI(JNIEnv *env, jobject self)
{
    return tts != NULL;
}

JNIEXPORT jint JNICALL Java_com_priveno_speech_tts_TextToSpeech_getSentDataSizeSessionJNI(JNIEnv *env, jobject self)
{
    return (jint) tts_sent;
}

JNIEXPORT jint JNICALL Java_com_priveno_speech_tts_TextToSpeech_getRecvDataSizeSessionJNI(JNIEnv *env, jobject self)
{
    return (jint) tts_recv;
}
