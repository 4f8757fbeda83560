/*
 * Stand-in for the native OBD core library "obdcore" (libobdcore.so) behind
 * com.peldatix.obdcore.ObdImplment, together with the AD10 adapter and the car behind it.
 * It answers from a vehicle file (key=value lines, see the README) named by the system property
 * obdcore.vehicle or the environment variable OBDCORE_VEHICLE, read again when the core is
 * created and when the device is initialised.
 */
#include <jni.h>
#include <ctype.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define MAXN 64

typedef struct { char text[64], unit[16], value[64]; int pid; unsigned char iids[4]; } Item;

typedef struct {
    int protocol, baud, status, has_md5, npid, nraw, necu, nstream, nfreeze, ndtc[3], freeze_dtc;
    float voltage;
    char serial[64], version[64];
    unsigned char md5[16];
    struct { int pid; char value[64]; } pids[MAXN];
    struct { int pid, n; unsigned char b[32]; } raws[16];
    unsigned int ecus[16];
    unsigned short dtc[3][MAXN]; /* modes 03, 07, 0A */
    Item stream[MAXN], freeze[MAXN];
} Car;

typedef struct { Car car; int device, type; char link[128]; } Obd;

static jobject g_context;
static int g_updated; /* firmware written by the last update, kept by the adapter of that vehicle file */
static unsigned char g_md5[16];
static char g_version[64], g_file[1024], g_fw_file[1024]; /* file last read, file updated */

#define OBD(l) ((Obd *)(intptr_t)(l))

static char *trim(char *s)
{
    while (isspace((unsigned char)*s)) s++;
    char *e = s + strlen(s);
    while (e > s && isspace((unsigned char)e[-1])) *--e = 0;
    return s;
}

static void cpy(char *d, const char *s, size_t n) { snprintf(d, n, "%s", s); }

static int hexbytes(const char *s, unsigned char *out, int max)
{
    int n = 0;
    while (*s && n < max) {
        if (isxdigit((unsigned char)s[0]) && isxdigit((unsigned char)s[1])) {
            char h[3] = { s[0], s[1], 0 };
            out[n++] = (unsigned char)strtol(h, NULL, 16);
            s += 2;
        } else s++;
    }
    return n;
}

/* "P0301" -> 0x0301, "U0100" -> 0xC100; -1 when it is no code */
static int dtc_parse(const char *s)
{
    const char *l = strchr("PCBU", toupper((unsigned char)*s));
    char *end;
    if (!*s || !l || strlen(s) != 5) return -1;
    long v = strtol(s + 1, &end, 16);
    return (*end || v > 0x3FFF) ? -1 : (int)(((l - "PCBU") << 14) | v);
}

static void dtc_text(int code, char *out)
{
    sprintf(out, "%c%04X", "PCBU"[(code >> 14) & 3], code & 0x3FFF);
}

static int mode_index(int sid) { return sid == 3 ? 0 : sid == 7 ? 1 : sid == 0x0A ? 2 : -1; }

static void parse_item(char *v, Item *it)
{
    char *f[5] = { 0 };
    for (int i = 0; i < 5 && v; i++) {
        f[i] = v;
        if ((v = strchr(v, '|'))) *v++ = 0;
    }
    memset(it, 0, sizeof *it);
    cpy(it->text, f[0] ? trim(f[0]) : "", sizeof it->text);
    cpy(it->unit, f[1] ? trim(f[1]) : "", sizeof it->unit);
    it->pid = f[2] ? (int)strtol(f[2], NULL, 16) : 0;
    if (f[3]) hexbytes(f[3], it->iids, 4);
    cpy(it->value, f[4] ? trim(f[4]) : "", sizeof it->value);
}

/* The path comes from System.getProperty("obdcore.vehicle"), else from $OBDCORE_VEHICLE. */
static int load_car(JNIEnv *env, Car *c)
{
    char path[1024] = "", line[512];
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID gp = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "obdcore.vehicle");
    jstring val = (jstring)(*env)->CallStaticObjectMethod(env, sys, gp, key);
    if (val) {
        const char *p = (*env)->GetStringUTFChars(env, val, NULL);
        cpy(path, p, sizeof path);
        (*env)->ReleaseStringUTFChars(env, val, p);
    } else if (getenv("OBDCORE_VEHICLE")) {
        cpy(path, getenv("OBDCORE_VEHICLE"), sizeof path);
    }
    FILE *f = path[0] ? fopen(path, "r") : NULL;
    if (!f) return 0;
    memset(c, 0, sizeof *c);
    while (fgets(line, sizeof line, f)) {
        char *k = trim(line), *v = strchr(k, '=');
        if (*k == '#' || !v) continue;
        *v++ = 0;
        k = trim(k);
        v = trim(v);
        if (!strcmp(k, "protocol")) c->protocol = atoi(v);
        else if (!strcmp(k, "baud")) c->baud = atoi(v);
        else if (!strcmp(k, "voltage")) c->voltage = strtof(v, NULL);
        else if (!strcmp(k, "status")) c->status = (int)strtol(v, NULL, 0);
        else if (!strcmp(k, "serial")) cpy(c->serial, v, sizeof c->serial);
        else if (!strcmp(k, "version")) cpy(c->version, v, sizeof c->version);
        else if (!strcmp(k, "firmware_md5")) c->has_md5 = hexbytes(v, c->md5, 16) == 16;
        else if (!strcmp(k, "freeze_dtc")) c->freeze_dtc = dtc_parse(v) < 0 ? 0 : dtc_parse(v);
        else if (!strncmp(k, "pid.", 4) && c->npid < MAXN) {
            c->pids[c->npid].pid = (int)strtol(k + 4, NULL, 16);
            cpy(c->pids[c->npid++].value, v, sizeof c->pids[0].value);
        } else if (!strncmp(k, "raw.", 4) && c->nraw < 16) {
            c->raws[c->nraw].pid = (int)strtol(k + 4, NULL, 16);
            c->raws[c->nraw].n = hexbytes(v, c->raws[c->nraw].b, 32);
            c->nraw++;
        } else if (!strncmp(k, "dtc.", 4) && mode_index((int)strtol(k + 4, NULL, 16)) >= 0) {
            int m = mode_index((int)strtol(k + 4, NULL, 16));
            for (char *t = strtok(v, ", "); t && c->ndtc[m] < MAXN; t = strtok(NULL, ", "))
                if (dtc_parse(t) >= 0) c->dtc[m][c->ndtc[m]++] = (unsigned short)dtc_parse(t);
        } else if (!strcmp(k, "ecus")) {
            for (char *t = strtok(v, ", "); t && c->necu < 16; t = strtok(NULL, ", "))
                c->ecus[c->necu++] = (unsigned int)strtoul(t, NULL, 16);
        } else if (!strcmp(k, "stream") && c->nstream < MAXN) parse_item(v, &c->stream[c->nstream++]);
        else if (!strcmp(k, "freeze") && c->nfreeze < MAXN) parse_item(v, &c->freeze[c->nfreeze++]);
    }
    fclose(f);
    cpy(g_file, path, sizeof g_file);
    if (g_updated && !strcmp(path, g_fw_file)) {
        memcpy(c->md5, g_md5, 16);
        c->has_md5 = 1;
        cpy(c->version, g_version, sizeof c->version);
    }
    return 1;
}

static const char *pid_value(Car *c, int pid)
{
    for (int i = 0; i < c->npid; i++)
        if (c->pids[i].pid == pid) return c->pids[i].value;
    return NULL;
}

static int is_can(int type) { return type >= 1 && type <= 4; }

/* The car's answer to one OBD request (service, pid...); returns its length. */
static int answer(Obd *o, const unsigned char *req, int len, unsigned char *out)
{
    Car *c = &o->car;
    int sid = len > 0 ? req[0] : 0, pid = len > 1 ? req[1] : -1, n = 0, m = mode_index(sid);
    if (m >= 0) {
        out[n++] = (unsigned char)(0x40 + sid);
        if (is_can(o->type)) out[n++] = (unsigned char)c->ndtc[m];
        for (int i = 0; i < c->ndtc[m]; i++) {
            out[n++] = c->dtc[m][i] >> 8;
            out[n++] = c->dtc[m][i] & 0xFF;
        }
        while (!is_can(o->type) && (n == 1 || (n - 1) % 6)) out[n++] = 0; /* 3 codes a frame */
        return n;
    }
    if (sid == 0x04) {
        memset(c->ndtc, 0, sizeof c->ndtc);
        c->freeze_dtc = 0;
        for (int i = 0; i < c->nraw; i++)
            if (c->raws[i].pid == 0xF401 && c->raws[i].n) c->raws[i].b[0] = 0; /* MIL off, no codes */
        out[0] = 0x44;
        return 1;
    }
    if (sid == 0x01 && pid >= 0) {
        for (int i = 0; i < c->nraw; i++)
            if (c->raws[i].pid == (0xF400 | pid)) {
                out[0] = 0x41;
                out[1] = (unsigned char)pid;
                memcpy(out + 2, c->raws[i].b, c->raws[i].n);
                return 2 + c->raws[i].n;
            }
    }
    if (sid == 0x02 && pid == 0x02) {
        unsigned char r[5] = { 0x42, 0x02, len > 2 ? req[2] : 0, c->freeze_dtc >> 8, c->freeze_dtc & 0xFF };
        memcpy(out, r, 5);
        return 5;
    }
    const char *vin = pid_value(c, 0xF802);
    if (sid == 0x09 && pid == 0x02 && vin) {
        out[0] = 0x49; out[1] = 0x02; out[2] = 0x01;
        memcpy(out + 3, vin, strlen(vin));
        return 3 + (int)strlen(vin);
    }
    out[0] = 0x7F; out[1] = (unsigned char)sid; out[2] = pid < 0 ? 0x11 : 0x12;
    return 3;
}

static int service_of(int func) { return func == 1 ? 0x09 : func == 3 ? 0x02 : 0x01; }

/* ---- JNI helpers ---- */
static jbyteArray bytes(JNIEnv *env, const void *b, int n)
{
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)b);
    return a;
}

static jobjectArray one_reply(JNIEnv *env, Obd *o, const unsigned char *req, int len)
{
    unsigned char out[512];
    int n = answer(o, req, len, out);
    jobjectArray r = (*env)->NewObjectArray(env, 1, (*env)->FindClass(env, "[B"), NULL);
    (*env)->SetObjectArrayElement(env, r, 0, bytes(env, out, n));
    return r;
}

static jobjectArray strings(JNIEnv *env, int n)
{
    return (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
}

static void set_str(JNIEnv *env, jobjectArray a, int i, const char *s)
{
    jstring js = (*env)->NewStringUTF(env, s);
    (*env)->SetObjectArrayElement(env, a, i, js);
    (*env)->DeleteLocalRef(env, js);
}

static jobject new_list(JNIEnv *env)
{
    jclass cl = (*env)->FindClass(env, "java/util/ArrayList");
    return (*env)->NewObject(env, cl, (*env)->GetMethodID(env, cl, "<init>", "()V"));
}

/* Adds {text, unit, pid (Short), iids (byte[4]), value} to the list. */
static void add_item(JNIEnv *env, jobject list, const Item *it)
{
    jclass mc = (*env)->FindClass(env, "java/util/HashMap"), lc = (*env)->FindClass(env, "java/util/ArrayList");
    jclass sc = (*env)->FindClass(env, "java/lang/Short");
    jmethodID put = (*env)->GetMethodID(env, mc, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    jobject map = (*env)->NewObject(env, mc, (*env)->GetMethodID(env, mc, "<init>", "()V"));
    const char *keys[5] = { "text", "unit", "pid", "iids", "value" };
    jobject vals[5] = {
        (*env)->NewStringUTF(env, it->text), (*env)->NewStringUTF(env, it->unit),
        (*env)->CallStaticObjectMethod(env, sc, (*env)->GetStaticMethodID(env, sc, "valueOf", "(S)Ljava/lang/Short;"), (jshort)it->pid),
        bytes(env, it->iids, 4), (*env)->NewStringUTF(env, it->value)
    };
    for (int i = 0; i < 5; i++) {
        jstring k = (*env)->NewStringUTF(env, keys[i]);
        (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, map, put, k, vals[i]));
        (*env)->DeleteLocalRef(env, k);
        (*env)->DeleteLocalRef(env, vals[i]);
    }
    (*env)->CallBooleanMethod(env, list, (*env)->GetMethodID(env, lc, "add", "(Ljava/lang/Object;)Z"), map);
    (*env)->DeleteLocalRef(env, map);
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_peldatix_obdcore_ObdImplment_##name
#define CAR_UP(o) ((o) && (o)->device && (o)->type)

/* ---- instance, context, device ---- */
FN(jlong, nativeCreateInstance)(JNIEnv *env, jclass cls)
{
    Obd *o = calloc(1, sizeof(Obd));
    load_car(env, &o->car);
    return (jlong)(intptr_t)o;
}

FN(void, nativeSetContext)(JNIEnv *env, jclass cls, jobject ctx)
{
    if (g_context) (*env)->DeleteGlobalRef(env, g_context);
    g_context = ctx ? (*env)->NewGlobalRef(env, ctx) : NULL;
}

/* config is "language,unit,data path"; the data path must be a folder. */
FN(jboolean, nativeInitContext)(JNIEnv *env, jclass cls, jlong l, jstring config)
{
    const char *s = (*env)->GetStringUTFChars(env, config, NULL);
    const char *p = strchr(s, ',');
    struct stat st;
    p = p ? strchr(p + 1, ',') : NULL;
    jboolean ok = (jboolean)(p && stat(p + 1, &st) == 0 && S_ISDIR(st.st_mode));
    (*env)->ReleaseStringUTFChars(env, config, s);
    return ok;
}

FN(void, nativeFreeContext)(JNIEnv *env, jclass cls, jlong l) {}
FN(void, nativeReleaseInstance)(JNIEnv *env, jclass cls, jlong l) { free(OBD(l)); }

FN(jboolean, nativeInitDevice)(JNIEnv *env, jclass cls, jlong l, jstring name)
{
    Obd *o = OBD(l);
    o->type = 0;
    o->device = load_car(env, &o->car);
    return (jboolean)o->device;
}

FN(void, nativeFreeDevice)(JNIEnv *env, jclass cls, jlong l) { OBD(l)->device = OBD(l)->type = 0; }
FN(jint, nativeAutoDetectBps)(JNIEnv *env, jclass cls, jlong l) { return OBD(l)->device ? OBD(l)->car.baud : 0; }

/* The link string names the protocol: "CAN,std|ext,500k|250k,...", "KWP,fast|addr,...", "ISO", "VPW", "PWM". */
FN(jboolean, nativeEnterSystem)(JNIEnv *env, jclass cls, jlong l, jstring link)
{
    Obd *o = OBD(l);
    char bus[8] = "", mode[8] = "", speed[16] = "";
    const char *s = (*env)->GetStringUTFChars(env, link, NULL);
    sscanf(s, "%7[^,],%7[^,],%15[^,]", bus, mode, speed);
    int can = (strcmp(mode, "ext") ? 1 : 3) + (strcmp(speed, "500k") ? 1 : 0);
    int type = !strcmp(bus, "CAN") ? can : !strcmp(bus, "KWP") ? (strcmp(mode, "fast") ? 5 : 6)
             : !strcmp(bus, "ISO") ? 7 : !strcmp(bus, "VPW") ? 8 : !strcmp(bus, "PWM") ? 9 : 0;
    o->type = (o->device && type && type == o->car.protocol) ? type : 0;
    if (o->type) cpy(o->link, s, sizeof o->link);
    (*env)->ReleaseStringUTFChars(env, link, s);
    return (jboolean)(o->type != 0);
}

FN(void, nativeExitSystem)(JNIEnv *env, jclass cls, jlong l) { OBD(l)->type = 0; }

FN(jintArray, nativeGetEcuList)(JNIEnv *env, jclass cls, jlong l)
{
    Obd *o = OBD(l);
    if (!CAR_UP(o)) return NULL;
    jintArray a = (*env)->NewIntArray(env, o->car.necu);
    (*env)->SetIntArrayRegion(env, a, 0, o->car.necu, (const jint *)o->car.ecus);
    return a;
}

FN(jboolean, nativeSetCurEcuId)(JNIEnv *env, jclass cls, jlong l, jint id)
{
    Obd *o = OBD(l);
    for (int i = 0; CAR_UP(o) && i < o->car.necu; i++)
        if (o->car.ecus[i] == (unsigned int)id) return JNI_TRUE;
    return JNI_FALSE;
}

/* ---- PIDs, items and raw replies ---- */
static void add_pid(jshort *p, int *n, int pid)
{
    for (int k = 0; k < *n; k++)
        if (p[k] == (jshort)pid) return;
    p[(*n)++] = (jshort)pid;
}

/* func 1: the F8xx PIDs (service 09), func 2: the F4xx PIDs (service 01), func 3: the freeze items' PIDs */
FN(jshortArray, nativeGetPIDs)(JNIEnv *env, jclass cls, jlong l, jbyte func, jbyte no)
{
    Obd *o = OBD(l);
    jshort p[3 * MAXN + 16];
    int n = 0, hi = func == 1 ? 0xF8 : 0xF4;
    if (!CAR_UP(o)) return NULL;
    Car *c = &o->car;
    for (int i = 0; func == 3 && i < c->nfreeze; i++) add_pid(p, &n, c->freeze[i].pid);
    for (int i = 0; func != 3 && i < c->npid; i++)
        if ((c->pids[i].pid >> 8) == hi) add_pid(p, &n, c->pids[i].pid);
    for (int i = 0; func != 3 && i < c->nraw; i++)
        if ((c->raws[i].pid >> 8) == hi) add_pid(p, &n, c->raws[i].pid);
    for (int i = 0; func != 3 && i < c->nstream; i++)
        if ((c->stream[i].pid >> 8) == hi) add_pid(p, &n, c->stream[i].pid);
    jshortArray a = (*env)->NewShortArray(env, n);
    (*env)->SetShortArrayRegion(env, a, 0, n, p);
    return a;
}

/* The iids of the data stream items (freeze items for func 3) of each PID; a PID without items gives hi,lo,0,0. */
FN(jobjectArray, nativeGetItemIDs)(JNIEnv *env, jclass cls, jlong l, jbyte func, jshortArray pids)
{
    Obd *o = OBD(l);
    if (!CAR_UP(o)) return NULL;
    Item *items = func == 3 ? o->car.freeze : o->car.stream;
    int cnt = func == 3 ? o->car.nfreeze : o->car.nstream, np = (*env)->GetArrayLength(env, pids), n = 0;
    jshort *p = (*env)->GetShortArrayElements(env, pids, NULL);
    unsigned char (*ids)[4] = calloc((size_t)(np + cnt * np + 1), 4);
    for (int i = 0; i < np; i++) {
        int found = 0, pid = p[i] & 0xFFFF;
        for (int j = 0; j < cnt; j++)
            if (items[j].pid == pid) { memcpy(ids[n++], items[j].iids, 4); found = 1; }
        if (!found) { ids[n][0] = pid >> 8; ids[n][1] = pid & 0xFF; n++; }
    }
    (*env)->ReleaseShortArrayElements(env, pids, p, JNI_ABORT);
    jobjectArray a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "[B"), NULL);
    for (int i = 0; i < n; i++) {
        jbyteArray b = bytes(env, ids[i], 4);
        (*env)->SetObjectArrayElement(env, a, i, b);
        (*env)->DeleteLocalRef(env, b);
    }
    free(ids);
    return a;
}

FN(jobjectArray, nativeReadValue)(JNIEnv *env, jclass cls, jlong l, jbyte func, jshort pid, jbyte no)
{
    unsigned char req[3] = { (unsigned char)service_of(func), pid & 0xFF, (unsigned char)no };
    return CAR_UP(OBD(l)) ? one_reply(env, OBD(l), req, 3) : NULL;
}

/* func 3: freeze frame status (02 02 NO: the code that stored frame NO); else monitor status (01 01). */
FN(jbyteArray, nativeReadStatus)(JNIEnv *env, jclass cls, jlong l, jbyte func, jbyte no)
{
    unsigned char req[3] = { (unsigned char)service_of(func), func == 3 ? 0x02 : 0x01, (unsigned char)no }, out[512];
    return CAR_UP(OBD(l)) ? bytes(env, out, answer(OBD(l), req, 3, out)) : NULL;
}

/* Clears (service 04), then answers the stored-code read (service 03) that follows. */
FN(jbyteArray, nativeClearTroubleCode)(JNIEnv *env, jclass cls, jlong l)
{
    unsigned char clr = 0x04, rd = 0x03, out[512];
    if (!CAR_UP(OBD(l))) return NULL;
    answer(OBD(l), &clr, 1, out);
    return bytes(env, out, answer(OBD(l), &rd, 1, out));
}

/* A service 03/07/0A reply to its two-byte codes (CAN replies carry a count byte first). */
FN(jshortArray, nativeGetTroubleCode)(JNIEnv *env, jclass cls, jlong l, jbyteArray resp)
{
    int len = (*env)->GetArrayLength(env, resp), n = 0;
    jbyte *b = (*env)->GetByteArrayElements(env, resp, NULL);
    jshort *codes = calloc((size_t)len / 2 + 1, sizeof(jshort));
    int i = (len > 0 && mode_index((b[0] & 0xFF) - 0x40) >= 0) ? 1 : 0;
    if (i && is_can(OBD(l)->type)) i++;
    for (; i + 1 < len; i += 2)
        if (b[i] || b[i + 1]) codes[n++] = (jshort)(((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF));
    (*env)->ReleaseByteArrayElements(env, resp, b, JNI_ABORT);
    jshortArray a = (*env)->NewShortArray(env, n);
    (*env)->SetShortArrayRegion(env, a, 0, n, codes);
    free(codes);
    return a;
}

FN(jbyteArray, nativeComponetTest)(JNIEnv *env, jclass cls, jlong l, jshort tid)
{
    unsigned char req[2] = { 0x08, tid & 0xFF }, out[512];
    return CAR_UP(OBD(l)) ? bytes(env, out, answer(OBD(l), req, 2, out)) : NULL;
}

FN(jstring, nativeCodeToPCBU)(JNIEnv *env, jclass cls, jbyte hi, jbyte lo)
{
    char s[8];
    dtc_text(((hi & 0xFF) << 8) | (lo & 0xFF), s);
    return (*env)->NewStringUTF(env, s);
}

FN(jobjectArray, nativeSendReceive)(JNIEnv *env, jclass cls, jlong l, jint flag, jbyteArray send)
{
    unsigned char req[256];
    int len = (*env)->GetArrayLength(env, send);
    if (!CAR_UP(OBD(l))) return NULL;
    len = len > 256 ? 256 : len;
    (*env)->GetByteArrayRegion(env, send, 0, len, (jbyte *)req);
    return one_reply(env, OBD(l), req, len);
}

/* SAE J2012: P1xxx and P30xx-P33xx, and C/B/U 1xxx and 2xxx are the maker's own. */
FN(jboolean, nativeIsManufacturerDefined)(JNIEnv *env, jclass cls, jshort dtc)
{
    int sys = (dtc >> 14) & 3, d1 = (dtc >> 12) & 3, d2 = (dtc >> 8) & 0xF;
    return (jboolean)(sys == 0 ? (d1 == 1 || (d1 == 3 && d2 <= 3)) : (d1 == 1 || d1 == 2));
}

/* ---- protocol and adapter ---- */
FN(jint, nativeGetProtocol)(JNIEnv *env, jclass cls, jlong l)
{
    static const int pt[10] = { 0, 0x10, 0x11, 0x20, 0x21, 5, 4, 1, 2, 3 };
    return CAR_UP(OBD(l)) ? pt[OBD(l)->type] : 0;
}

FN(jboolean, nativeIsConnected)(JNIEnv *env, jclass cls, jlong l) { return (jboolean)(OBD(l)->device != 0); }
FN(jboolean, nativeIsCanStd)(JNIEnv *env, jclass cls, jlong l) { int t = OBD(l)->type; return (jboolean)(t == 1 || t == 2); }
FN(jboolean, nativeIsCanExt)(JNIEnv *env, jclass cls, jlong l) { int t = OBD(l)->type; return (jboolean)(t == 3 || t == 4); }
FN(jboolean, nativeIsCanProt)(JNIEnv *env, jclass cls, jlong l) { return (jboolean)is_can(OBD(l)->type); }
FN(jboolean, nativeIsKwpProt)(JNIEnv *env, jclass cls, jlong l) { int t = OBD(l)->type; return (jboolean)(t == 5 || t == 6); }

FN(jstring, nativeGetSerialNo)(JNIEnv *env, jclass cls, jlong l)
{
    return OBD(l)->device ? (*env)->NewStringUTF(env, OBD(l)->car.serial) : NULL;
}

FN(jstring, nativeGetSoftVer)(JNIEnv *env, jclass cls, jlong l)
{
    return OBD(l)->device ? (*env)->NewStringUTF(env, OBD(l)->car.version) : NULL;
}

FN(jfloat, nativeGetVoltage)(JNIEnv *env, jclass cls, jlong l) { return OBD(l)->device ? OBD(l)->car.voltage : 0; }
FN(jbyte, nativeGetStatus)(JNIEnv *env, jclass cls, jlong l) { return OBD(l)->device ? (jbyte)OBD(l)->car.status : 0; }

/* ---- values and trouble codes ---- */
FN(jobjectArray, nativeGetValueByPid)(JNIEnv *env, jclass cls, jlong l, jshortArray pids, jbyte func)
{
    Obd *o = OBD(l);
    if (!CAR_UP(o) || !pids) return NULL;
    int n = (*env)->GetArrayLength(env, pids);
    jshort *p = (*env)->GetShortArrayElements(env, pids, NULL);
    jobjectArray a = strings(env, n);
    for (int i = 0; i < n; i++) {
        const char *v = pid_value(&o->car, p[i] & 0xFFFF);
        set_str(env, a, i, v ? v : "");
    }
    (*env)->ReleaseShortArrayElements(env, pids, p, JNI_ABORT);
    return a;
}

/* By the data stream or freeze item with these iids (an item without a value takes its PID's),
   else iids hi,lo,0,0 read PID hi lo. */
FN(jobjectArray, nativeGetValueByIid)(JNIEnv *env, jclass cls, jlong l, jobjectArray iids, jbyte func)
{
    Obd *o = OBD(l);
    if (!CAR_UP(o) || !iids) return NULL;
    int n = (*env)->GetArrayLength(env, iids);
    jobjectArray a = strings(env, n);
    for (int i = 0; i < n; i++) {
        unsigned char id[4] = { 0 };
        const char *v = NULL;
        jbyteArray b = (jbyteArray)(*env)->GetObjectArrayElement(env, iids, i);
        if (b && (*env)->GetArrayLength(env, b) == 4) (*env)->GetByteArrayRegion(env, b, 0, 4, (jbyte *)id);
        for (int j = 0; !v && j < o->car.nstream + o->car.nfreeze; j++) {
            Item *it = j < o->car.nstream ? &o->car.stream[j] : &o->car.freeze[j - o->car.nstream];
            if (!memcmp(it->iids, id, 4)) v = it->value[0] ? it->value : pid_value(&o->car, it->pid);
        }
        if (!v && !id[2] && !id[3]) v = pid_value(&o->car, (id[0] << 8) | id[1]);
        set_str(env, a, i, v ? v : "");
        (*env)->DeleteLocalRef(env, b);
    }
    return a;
}

static jobjectArray code_texts(JNIEnv *env, const unsigned short *codes, int n)
{
    char s[8];
    jobjectArray a = strings(env, n);
    for (int i = 0; i < n; i++) {
        dtc_text(codes[i], s);
        set_str(env, a, i, s);
    }
    return a;
}

FN(jobjectArray, nativeReadTroubleCode)(JNIEnv *env, jclass cls, jlong l, jbyte sid)
{
    int m = mode_index(sid);
    return (CAR_UP(OBD(l)) && m >= 0) ? code_texts(env, OBD(l)->car.dtc[m], OBD(l)->car.ndtc[m]) : NULL;
}

FN(jshortArray, nativeReadTroubleCodeBefore)(JNIEnv *env, jclass cls, jlong l, jbyte sid)
{
    int m = mode_index(sid);
    if (!CAR_UP(OBD(l)) || m < 0) return NULL;
    jshortArray a = (*env)->NewShortArray(env, OBD(l)->car.ndtc[m]);
    (*env)->SetShortArrayRegion(env, a, 0, OBD(l)->car.ndtc[m], (const jshort *)OBD(l)->car.dtc[m]);
    return a;
}

/* The maker byte chooses the maker's own texts in the real core; here every code reads as J2012 text. */
FN(jobjectArray, nativeReadTroubleCodeAfter)(JNIEnv *env, jclass cls, jlong l, jbyte maker, jshortArray dtc)
{
    if (!CAR_UP(OBD(l)) || !dtc) return NULL;
    int n = (*env)->GetArrayLength(env, dtc);
    unsigned short *c = calloc((size_t)n + 1, sizeof *c);
    (*env)->GetShortArrayRegion(env, dtc, 0, n, (jshort *)c);
    jobjectArray a = code_texts(env, c, n);
    free(c);
    return a;
}

/* ---- item lists ---- */
/* Items without a value of their own show their PID's. */
static jobject item_list(JNIEnv *env, Car *c, const Item *items, int n)
{
    jobject list = new_list(env);
    for (int i = 0; i < n; i++) {
        Item it = items[i];
        if (!it.value[0] && pid_value(c, it.pid)) cpy(it.value, pid_value(c, it.pid), sizeof it.value);
        add_item(env, list, &it);
    }
    return list;
}

FN(jobject, nativeQueryFlowListItem)(JNIEnv *env, jclass cls, jlong l)
{
    return CAR_UP(OBD(l)) ? item_list(env, &OBD(l)->car, OBD(l)->car.stream, OBD(l)->car.nstream) : NULL;
}

FN(jobject, nativeQueryFreezeListItem)(JNIEnv *env, jclass cls, jlong l)
{
    return CAR_UP(OBD(l)) ? item_list(env, &OBD(l)->car, OBD(l)->car.freeze, OBD(l)->car.nfreeze) : NULL;
}

static const unsigned char *raw_of(Car *c, int pid, int *n)
{
    for (int i = 0; i < c->nraw; i++)
        if (c->raws[i].pid == pid && c->raws[i].n >= 4) { *n = c->raws[i].n; return c->raws[i].b; }
    return NULL;
}

/* F401 (since codes cleared) and F441 (this drive cycle), whichever the car has readiness bytes for */
FN(jshortArray, nativeQueryReadinessSupported)(JNIEnv *env, jclass cls, jlong l)
{
    jshort ids[2];
    int n = 0, len;
    if (!CAR_UP(OBD(l))) return NULL;
    if (raw_of(&OBD(l)->car, 0xF401, &len)) ids[n++] = (jshort)0xF401;
    if (raw_of(&OBD(l)->car, 0xF441, &len)) ids[n++] = (jshort)0xF441;
    jshortArray a = (*env)->NewShortArray(env, n);
    (*env)->SetShortArrayRegion(env, a, 0, n, ids);
    return a;
}

/* SAE J1979 PID 01/41 bytes A B C D: MIL and code count (A, PID 01 only), then every supported
   monitor (B bits 0-2 / C) as complete or incomplete (B bits 4-6 / D). */
FN(jobject, nativeQueryReadinessListItem)(JNIEnv *env, jclass cls, jlong l, jshort rid)
{
    static const char *common[3] = { "Misfire", "Fuel system", "Components" };
    static const char *spark[8] = { "Catalyst", "Heated catalyst", "Evaporative system", "Secondary air system",
                                    "A/C refrigerant", "Oxygen sensor", "Oxygen sensor heater", "EGR system" };
    static const char *diesel[8] = { "NMHC catalyst", "NOx/SCR monitor", "", "Boost pressure",
                                     "", "Exhaust gas sensor", "PM filter", "EGR/VVT system" };
    int len, pid = rid & 0xFFFF, k = 0;
    const unsigned char *b = CAR_UP(OBD(l)) ? raw_of(&OBD(l)->car, pid, &len) : NULL;
    jobject list = new_list(env);
    Item it;
    if (!b) return list;
    memset(&it, 0, sizeof it);
    it.pid = pid;
    it.iids[0] = pid >> 8;
    it.iids[1] = pid & 0xFF;
    if (pid == 0xF401) {
        cpy(it.text, "MIL", sizeof it.text);
        cpy(it.value, (b[0] & 0x80) ? "ON" : "OFF", sizeof it.value);
        it.iids[2] = (unsigned char)k++;
        add_item(env, list, &it);
        cpy(it.text, "Trouble codes", sizeof it.text);
        snprintf(it.value, sizeof it.value, "%d", b[0] & 0x7F);
        it.iids[2] = (unsigned char)k++;
        add_item(env, list, &it);
    }
    for (int i = 0; i < 11; i++) {
        const char *name = i < 3 ? common[i] : (b[1] & 0x08) ? diesel[i - 3] : spark[i - 3];
        int sup = i < 3 ? (b[1] >> i) & 1 : (b[2] >> (i - 3)) & 1;
        int inc = i < 3 ? (b[1] >> (i + 4)) & 1 : (b[3] >> (i - 3)) & 1;
        if (!sup || !*name) continue;
        cpy(it.text, name, sizeof it.text);
        cpy(it.value, inc ? "Incomplete" : "Complete", sizeof it.value);
        it.iids[2] = (unsigned char)k++;
        add_item(env, list, &it);
    }
    return list;
}

/* ---- firmware ---- */
static int md5_of(JNIEnv *env, const unsigned char *data, int n, unsigned char *md5)
{
    jclass mdc = (*env)->FindClass(env, "java/security/MessageDigest");
    jstring alg = (*env)->NewStringUTF(env, "MD5");
    jobject md = (*env)->CallStaticObjectMethod(env, mdc,
        (*env)->GetStaticMethodID(env, mdc, "getInstance", "(Ljava/lang/String;)Ljava/security/MessageDigest;"), alg);
    jbyteArray in = bytes(env, data, n);
    jbyteArray out = (jbyteArray)(*env)->CallObjectMethod(env, md, (*env)->GetMethodID(env, mdc, "digest", "([B)[B"), in);
    if (!out) return 0;
    (*env)->GetByteArrayRegion(env, out, 0, 16, (jbyte *)md5);
    return 1;
}

/* 1: the adapter's firmware differs from the bin (update), 0: it is that bin, -1: no adapter or no MD5 */
FN(jint, nativeCheckUpdateBinFile)(JNIEnv *env, jclass cls, jlong l, jbyteArray fileMd5, jbyteArray ver, jint size)
{
    unsigned char md5[16];
    Obd *o = OBD(l);
    if (!o->device || !fileMd5 || (*env)->GetArrayLength(env, fileMd5) != 16) return -1;
    (*env)->GetByteArrayRegion(env, fileMd5, 0, 16, (jbyte *)md5);
    return (o->car.has_md5 && !memcmp(md5, o->car.md5, 16)) ? 0 : 1;
}

/* Sends the bin in 512-byte blocks, reporting the bytes sent through downloadFirmwareCallback, and
   keeps it (its MD5 and the version text at byte 348) as the adapter's firmware. */
FN(jboolean, nativeUpdateBinFile)(JNIEnv *env, jclass cls, jlong l, jstring file)
{
    Obd *o = OBD(l);
    jmethodID cb = (*env)->GetStaticMethodID(env, cls, "downloadFirmwareCallback", "(ZI)V");
    const char *path = (*env)->GetStringUTFChars(env, file, NULL);
    FILE *f = o->device ? fopen(path, "rb") : NULL;
    (*env)->ReleaseStringUTFChars(env, file, path);
    if (!f) return JNI_FALSE;
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    unsigned char *data = malloc((size_t)size + 1);
    rewind(f);
    size = (long)fread(data, 1, (size_t)size, f);
    fclose(f);
    for (long sent = 512; size > 0 && sent < size && !(*env)->ExceptionCheck(env); sent += 512)
        (*env)->CallStaticVoidMethod(env, cls, cb, JNI_FALSE, (jint)sent);
    int ok = size > 0 && !(*env)->ExceptionCheck(env) && md5_of(env, data, (int)size, g_md5);
    if (ok) {
        memset(g_version, 0, sizeof g_version);
        if (size > 348) memcpy(g_version, data + 348, size - 348 < 19 ? (size_t)(size - 348) : 19);
        g_updated = 1;
        cpy(g_fw_file, g_file, sizeof g_fw_file);
        memcpy(o->car.md5, g_md5, 16);
        o->car.has_md5 = 1;
        cpy(o->car.version, g_version, sizeof o->car.version);
        (*env)->CallStaticVoidMethod(env, cls, cb, JNI_TRUE, (jint)size);
    }
    free(data);
    return (jboolean)ok;
}

/* KWP links only: the three addresses of the link string, then its baud rate (4 bytes, big-endian). */
FN(jbyteArray, nativeGetkwData)(JNIEnv *env, jclass cls, jlong l)
{
    unsigned int a, b, c, bps;
    Obd *o = OBD(l);
    if (!CAR_UP(o) || sscanf(o->link, "KWP,%*[^,],%ubps,%*[^,],%x/%x/%x", &bps, &a, &b, &c) != 4) return NULL;
    unsigned char d[7] = { a, b, c, bps >> 24, bps >> 16, bps >> 8, bps };
    return bytes(env, d, 7);
}
