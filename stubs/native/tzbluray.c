/*
 * tzbluray on the host: a stand-in for the app's native Blu-ray library, not production code.
 * It implements the natives of info.syvolix.player.DiscNative over Debian's libbluray: discs open
 * from a folder, an ISO or /proc/self/fd/N, or through an access object's list/open methods
 * (libbluray's file callbacks); titles, chapters and the byte stream of a playlist; HDMV menus
 * with their events and the interactive-graphics plane as ARGB.
 * Built by the pom (gcc into target/native) and loaded through java.library.path.
 */
#include <jni.h>
#include <libbluray/bluray.h>
#include <libbluray/filesystem.h>
#include <libbluray/overlay.h>
#include <libbluray/keys.h>

#include <errno.h>
#include <limits.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <unistd.h>

typedef struct {
    BLURAY *bd;
    jobject access;
    int playlist, playitem, still, visible, error;
    int audio, pg, pg_on;           /* stream numbers as libbluray reports them */
    long reported_audio, reported_pg;
    unsigned char *buffer;
    uint32_t *plane;
    int plane_w, plane_h, dirty, cleared;
} Disc;

static JavaVM *jvm;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    jvm = vm;
    return JNI_VERSION_1_6;
}

static JNIEnv *env_now(void) {
    JNIEnv *env = NULL;
    if ((*jvm)->GetEnv(jvm, (void **) &env, JNI_VERSION_1_6) == JNI_EDETACHED)
        (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL);
    return env;
}

static void fail(JNIEnv *env, const char *message) {
    if ((*env)->ExceptionCheck(env)) return;
    jclass type = (*env)->FindClass(env, "java/io/IOException");
    if (type) (*env)->ThrowNew(env, type, message);
}

static Disc *disc(JNIEnv *env, jlong handle) {
    Disc *d = (Disc *) (intptr_t) handle;
    if (!d || !d->bd) fail(env, "Disc is closed");
    return d && d->bd ? d : NULL;
}

/* Files handed out by the access object: a detached descriptor read at a private offset. */
typedef struct { int fd; int64_t pos; } Fd;

static void fd_close(BD_FILE_H *file) {
    close(((Fd *) file->internal)->fd);
    free(file->internal);
    free(file);
}

static int64_t fd_seek(BD_FILE_H *file, int64_t offset, int32_t origin) {
    Fd *f = file->internal;
    struct stat st;
    if (origin == SEEK_CUR) offset += f->pos;
    else if (origin == SEEK_END) {
        if (fstat(f->fd, &st) < 0) return -1;
        offset += st.st_size;
    }
    if (offset < 0) return -1;
    return f->pos = offset;
}

static int64_t fd_tell(BD_FILE_H *file) { return ((Fd *) file->internal)->pos; }

static int64_t fd_read(BD_FILE_H *file, uint8_t *buf, int64_t size) {
    Fd *f = file->internal;
    int64_t done = 0;
    while (done < size) {
        ssize_t n = pread(f->fd, buf + done, (size_t) (size - done), f->pos + done);
        if (n < 0 && errno == EINTR) continue;
        if (n < 0) return done ? done : -1;
        if (n == 0) break;
        done += n;
    }
    f->pos += done;
    return done;
}

static int64_t fd_write(BD_FILE_H *file, const uint8_t *buf, int64_t size) { return -1; }

static BD_FILE_H *tree_file(void *handle, const char *path) {
    Disc *d = handle;
    JNIEnv *env = env_now();
    jclass type = (*env)->GetObjectClass(env, d->access);
    jmethodID open = (*env)->GetMethodID(env, type, "open", "(Ljava/lang/String;)I");
    jstring name = (*env)->NewStringUTF(env, path);
    jint fd = open && name ? (*env)->CallIntMethod(env, d->access, open, name) : -1;
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); fd = -1; }
    (*env)->DeleteLocalRef(env, name);
    (*env)->DeleteLocalRef(env, type);
    if (fd < 0) return NULL;
    BD_FILE_H *file = calloc(1, sizeof *file);
    Fd *f = calloc(1, sizeof *f);
    f->fd = fd;
    file->internal = f;
    file->close = fd_close;
    file->seek = fd_seek;
    file->tell = fd_tell;
    file->read = fd_read;
    file->write = fd_write;
    return file;
}

/* Directories handed out by the access object: its listing, read one name at a time. */
typedef struct { char **names; int count, next; } Listing;

static void dir_close(BD_DIR_H *dir) {
    Listing *l = dir->internal;
    for (int i = 0; i < l->count; i++) free(l->names[i]);
    free(l->names);
    free(l);
    free(dir);
}

static int dir_read(BD_DIR_H *dir, BD_DIRENT *entry) {
    Listing *l = dir->internal;
    if (l->next >= l->count) return 1;
    snprintf(entry->d_name, sizeof entry->d_name, "%s", l->names[l->next++]);
    return 0;
}

static BD_DIR_H *tree_dir(void *handle, const char *path) {
    Disc *d = handle;
    JNIEnv *env = env_now();
    jclass type = (*env)->GetObjectClass(env, d->access);
    jmethodID list = (*env)->GetMethodID(env, type, "list", "(Ljava/lang/String;)[Ljava/lang/String;");
    jstring name = (*env)->NewStringUTF(env, path);
    jobjectArray names = list && name ? (*env)->CallObjectMethod(env, d->access, list, name) : NULL;
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); names = NULL; }
    (*env)->DeleteLocalRef(env, name);
    (*env)->DeleteLocalRef(env, type);
    if (!names) return NULL;
    Listing *l = calloc(1, sizeof *l);
    l->count = (*env)->GetArrayLength(env, names);
    l->names = calloc(l->count ? l->count : 1, sizeof *l->names);
    for (int i = 0; i < l->count; i++) {
        jstring item = (*env)->GetObjectArrayElement(env, names, i);
        const char *text = item ? (*env)->GetStringUTFChars(env, item, NULL) : NULL;
        l->names[i] = strdup(text ? text : "");
        if (text) (*env)->ReleaseStringUTFChars(env, item, text);
        (*env)->DeleteLocalRef(env, item);
    }
    (*env)->DeleteLocalRef(env, names);
    BD_DIR_H *dir = calloc(1, sizeof *dir);
    dir->internal = l;
    dir->close = dir_close;
    dir->read = dir_read;
    return dir;
}

static Disc *new_disc(void) {
    Disc *d = calloc(1, sizeof *d);
    d->playlist = -1;
    d->reported_audio = d->reported_pg = -3;
    return d;
}

JNIEXPORT jlong JNICALL Java_info_syvolix_player_DiscNative_open(JNIEnv *env, jclass c, jstring folder) {
    const char *path = folder ? (*env)->GetStringUTFChars(env, folder, NULL) : NULL;
    if (!path) { fail(env, "Missing disc path"); return 0; }
    char root[PATH_MAX];
    snprintf(root, sizeof root, "%s", path);
    (*env)->ReleaseStringUTFChars(env, folder, path);
    /* A picked index.bdmv arrives as /proc/self/fd/N; its disc is the parent of its folder. */
    if (!strncmp(root, "/proc/self/fd/", 14)) {
        char target[PATH_MAX];
        ssize_t n = readlink(root, target, sizeof target - 1);
        if (n > 0) {
            target[n] = 0;
            char *name = strrchr(target, '/');
            if (name && !strcasecmp(name + 1, "index.bdmv")) {
                *name = 0;
                char *up = strrchr(target, '/');
                if (up) { *up = 0; snprintf(root, sizeof root, "%s", *target ? target : "/"); }
            }
        }
    }
    BLURAY *bd = bd_open(root, NULL);
    if (!bd) { fail(env, "Cannot open disc"); return 0; }
    Disc *d = new_disc();
    d->bd = bd;
    return (jlong) (intptr_t) d;
}

JNIEXPORT jlong JNICALL Java_info_syvolix_player_DiscNative_openTree(JNIEnv *env, jclass c, jobject access) {
    if (!access) { fail(env, "Missing disc access"); return 0; }
    Disc *d = new_disc();
    d->access = (*env)->NewGlobalRef(env, access);
    d->bd = bd_init();
    if (!d->bd || !bd_open_files(d->bd, d, tree_dir, tree_file)) {
        if (d->bd) bd_close(d->bd);
        (*env)->DeleteGlobalRef(env, d->access);
        free(d);
        fail(env, "Cannot open disc");
        return 0;
    }
    return (jlong) (intptr_t) d;
}

JNIEXPORT void JNICALL Java_info_syvolix_player_DiscNative_close(JNIEnv *env, jclass c, jlong handle) {
    Disc *d = (Disc *) (intptr_t) handle;
    if (!d) return;
    if (d->bd) bd_close(d->bd);
    if (d->access) (*env)->DeleteGlobalRef(env, d->access);
    free(d->plane);
    free(d->buffer);
    free(d);
}

static jlongArray longs(JNIEnv *env, const jlong *values, int count) {
    jlongArray array = (*env)->NewLongArray(env, count);
    if (array) (*env)->SetLongArrayRegion(env, array, 0, count, values);
    return array;
}

JNIEXPORT jobjectArray JNICALL Java_info_syvolix_player_DiscNative_titles(JNIEnv *env, jclass c, jlong handle) {
    Disc *d = disc(env, handle);
    if (!d) return NULL;
    uint32_t count = bd_get_titles(d->bd, TITLES_RELEVANT, 0);
    jobjectArray rows = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "[J"), NULL);
    for (uint32_t i = 0; rows && i < count; i++) {
        BLURAY_TITLE_INFO *info = bd_get_title_info(d->bd, i, 0);
        if (!info) continue;
        jlong row[5] = {info->playlist, (jlong) (info->duration / 90), info->clip_count,
                        info->angle_count, info->chapter_count};
        bd_free_title_info(info);
        jlongArray item = longs(env, row, 5);
        (*env)->SetObjectArrayElement(env, rows, i, item);
        (*env)->DeleteLocalRef(env, item);
    }
    return rows;
}

JNIEXPORT jint JNICALL Java_info_syvolix_player_DiscNative_flags(JNIEnv *env, jclass c, jlong handle) {
    Disc *d = disc(env, handle);
    if (!d) return 0;
    const BLURAY_DISC_INFO *info = bd_get_disc_info(d->bd);
    if (!info) return 0;
    int hdmv = info->top_menu_supported && info->top_menu && !info->top_menu->bdj;
    return (hdmv ? 1 : 0) | (info->bdj_detected ? 2 : 0);
}

JNIEXPORT jlongArray JNICALL Java_info_syvolix_player_DiscNative_select(JNIEnv *env, jclass c, jlong handle, jint playlist) {
    Disc *d = disc(env, handle);
    if (!d) return NULL;
    BLURAY_TITLE_INFO *info = playlist < 0 ? NULL : bd_get_playlist_info(d->bd, (uint32_t) playlist, 0);
    if (!info || !bd_select_playlist(d->bd, (uint32_t) playlist)) {
        if (info) bd_free_title_info(info);
        fail(env, "Cannot select playlist");
        return NULL;
    }
    d->playlist = playlist;
    int count = 5 + (int) info->chapter_count;
    jlong *values = calloc(count, sizeof *values);
    values[0] = info->playlist;
    values[1] = (jlong) (info->duration / 90);
    values[2] = info->clip_count;
    values[3] = info->angle_count;
    values[4] = info->chapter_count;
    for (uint32_t i = 0; i < info->chapter_count; i++) values[5 + i] = (jlong) (info->chapters[i].start / 90);
    bd_free_title_info(info);
    jlongArray result = longs(env, values, count);
    free(values);
    return result;
}

JNIEXPORT jint JNICALL Java_info_syvolix_player_DiscNative_read(JNIEnv *env, jclass c, jlong handle, jbyteArray buffer) {
    Disc *d = disc(env, handle);
    if (!d || !buffer) return -1;
    jsize length = (*env)->GetArrayLength(env, buffer);
    unsigned char *bytes = malloc(length > 0 ? length : 1);
    int n = bd_read(d->bd, bytes, length);
    if (n > 0) (*env)->SetByteArrayRegion(env, buffer, 0, n, (const jbyte *) bytes);
    free(bytes);
    if (n < 0) fail(env, "Disc read failed");
    return n;
}

JNIEXPORT jlong JNICALL Java_info_syvolix_player_DiscNative_seek(JNIEnv *env, jclass c, jlong handle, jlong position) {
    Disc *d = disc(env, handle);
    if (!d) return -1;
    if (position < 0) { fail(env, "Invalid disc position"); return -1; }
    int64_t landed = bd_seek(d->bd, (uint64_t) position);
    if (landed < 0) fail(env, "Disc seek failed");
    return landed;
}

JNIEXPORT jlong JNICALL Java_info_syvolix_player_DiscNative_position(JNIEnv *env, jclass c, jlong handle) {
    Disc *d = (Disc *) (intptr_t) handle;
    return d && d->bd ? (jlong) bd_tell(d->bd) : 0;
}

JNIEXPORT jlong JNICALL Java_info_syvolix_player_DiscNative_size(JNIEnv *env, jclass c, jlong handle) {
    Disc *d = (Disc *) (intptr_t) handle;
    return d && d->bd ? (jlong) bd_get_title_size(d->bd) : 0;
}

/* The interactive-graphics plane, kept as ARGB and handed out after each flush. */
static uint32_t argb(const BD_PG_PALETTE_ENTRY *p, int hd) {
    double y = 1.164 * (p->Y - 16), cr = p->Cr - 128, cb = p->Cb - 128;
    double r = y + (hd ? 1.793 : 1.596) * cr;
    double g = y - (hd ? 0.213 : 0.392) * cb - (hd ? 0.533 : 0.813) * cr;
    double b = y + (hd ? 2.112 : 2.017) * cb;
#define CLAMP(v) ((uint32_t) ((v) < 0 ? 0 : (v) > 255 ? 255 : (v)))
    return (uint32_t) p->T << 24 | CLAMP(r) << 16 | CLAMP(g) << 8 | CLAMP(b);
#undef CLAMP
}

static void overlay(void *handle, const BD_OVERLAY *ov) {
    Disc *d = handle;
    if (!ov || ov->cmd == BD_OVERLAY_CLOSE) {
        if (ov && ov->plane != BD_OVERLAY_IG) return;
        free(d->plane);
        d->plane = NULL;
        d->plane_w = d->plane_h = d->dirty = 0;
        d->cleared = 1;
        return;
    }
    if (ov->plane != BD_OVERLAY_IG) return;
    if (ov->cmd == BD_OVERLAY_INIT) {
        free(d->plane);
        d->plane = calloc((size_t) ov->w * ov->h, sizeof *d->plane);
        d->plane_w = d->plane ? ov->w : 0;
        d->plane_h = d->plane ? ov->h : 0;
        return;
    }
    if (!d->plane) return;
    if (ov->cmd == BD_OVERLAY_CLEAR || ov->cmd == BD_OVERLAY_HIDE) {
        memset(d->plane, 0, (size_t) d->plane_w * d->plane_h * sizeof *d->plane);
        if (ov->cmd == BD_OVERLAY_HIDE) d->dirty = 1;
    } else if (ov->cmd == BD_OVERLAY_WIPE) {
        for (int y = ov->y; y < ov->y + ov->h && y < d->plane_h; y++)
            for (int x = ov->x; x < ov->x + ov->w && x < d->plane_w; x++) d->plane[y * d->plane_w + x] = 0;
    } else if (ov->cmd == BD_OVERLAY_DRAW && ov->img && ov->palette) {
        int hd = d->plane_h >= 720, x = 0, y = 0;
        for (const BD_PG_RLE_ELEM *e = ov->img; y < ov->h; e++) {
            if (!e->len) { x = 0; y++; continue; }
            uint32_t color = argb(&ov->palette[e->color & 0xff], hd);
            for (int i = 0; i < e->len; i++, x++) {
                int px = ov->x + x, py = ov->y + y;
                if (x < ov->w && px < d->plane_w && py < d->plane_h) d->plane[py * d->plane_w + px] = color;
            }
        }
    } else if (ov->cmd == BD_OVERLAY_FLUSH) {
        d->dirty = 1;
    }
}

JNIEXPORT void JNICALL Java_info_syvolix_player_DiscNative_menuStart(JNIEnv *env, jclass c, jlong handle) {
    Disc *d = disc(env, handle);
    if (!d) return;
    bd_register_overlay_proc(d->bd, d, overlay);
    if (!bd_play(d->bd)) fail(env, "Cannot start disc navigation");
}

static long stream_pid(Disc *d, int audio, int number) {
    if (d->playlist < 0 || number < 1) return -1;
    BLURAY_TITLE_INFO *info = bd_get_playlist_info(d->bd, (uint32_t) d->playlist, 0);
    long pid = -1;
    if (info && info->clip_count) {
        const BLURAY_CLIP_INFO *clip = &info->clips[d->playitem < (int) info->clip_count ? d->playitem : 0];
        int count = audio ? clip->audio_stream_count : clip->pg_stream_count;
        const BLURAY_STREAM_INFO *streams = audio ? clip->audio_streams : clip->pg_streams;
        if (number <= count) pid = streams[number - 1].pid;
    }
    if (info) bd_free_title_info(info);
    return pid;
}

/* Handles one event; returns 1 when a playlist started, which ends the poll. */
static int handle_event(Disc *d, const BD_EVENT *e, jlong *out) {
    switch (e->event) {
    case BD_EVENT_ERROR: case BD_EVENT_ENCRYPTED: d->error = 1; break;
    case BD_EVENT_PLAYLIST:
        d->playlist = (int) e->param;
        d->playitem = 0;
        d->still = 0;
        d->reported_audio = d->reported_pg = -3;
        out[0] = e->param;
        out[1] = -1;
        out[7] = (jlong) bd_get_title_size(d->bd);
        {
            BLURAY_TITLE_INFO *info = bd_get_playlist_info(d->bd, e->param, 0);
            out[8] = info ? (jlong) (info->duration / 90) : 0;
            if (info) bd_free_title_info(info);
        }
        return 1;
    case BD_EVENT_PLAYITEM: d->playitem = (int) e->param; break;
    case BD_EVENT_SEEK: out[1] = e->param / 45; break;
    case BD_EVENT_MENU: d->visible = e->param != 0; break;
    case BD_EVENT_STILL:
        if (e->param && !d->still) { d->still = 1; out[3] = 0; }
        if (!e->param) d->still = 0;
        break;
    case BD_EVENT_STILL_TIME:
        if (!d->still) { d->still = 1; out[3] = e->param; }
        break;
    case BD_EVENT_AUDIO_STREAM: d->audio = e->param == 0xff ? 0 : (int) e->param; break;
    case BD_EVENT_PG_TEXTST_STREAM: d->pg = e->param == 0xfff ? 0 : (int) e->param; break;
    case BD_EVENT_PG_TEXTST: d->pg_on = e->param != 0; break;
    default: break;
    }
    return 0;
}

JNIEXPORT jlongArray JNICALL Java_info_syvolix_player_DiscNative_menuPoll(JNIEnv *env, jclass c, jlong handle, jlong position, jboolean ended) {
    Disc *d = disc(env, handle);
    if (!d) return NULL;
    jlong out[9] = {-1, -1, 0, -1, 0, -1, -2, -1, -1};
    const int size = 32 * 6144;
    if (!d->buffer && !(d->buffer = malloc(size))) { fail(env, "Out of memory"); return NULL; }
    BD_EVENT e;
    int started = 0;
    uint64_t target = (uint64_t) (position < 0 ? 0 : position) * 90 + 90000;
    /* The menu stream is read up to the player's position (a second ahead, so menus decode in
     * time); at the player's end it is read to its end, which lets the HDMV program go on. */
    if (ended && d->playlist >= 0 && !d->still && bd_tell(d->bd) + (4 << 20) < bd_get_title_size(d->bd)) {
        bd_seek(d->bd, bd_get_title_size(d->bd) - 6144);
        while (bd_get_event(d->bd, &e) && e.event != BD_EVENT_NONE)
            if (e.event != BD_EVENT_SEEK && handle_event(d, &e, out)) started = 1;
    }
    for (int budget = 256; budget > 0 && !started && !d->error; budget--) {
        /* The read that ends the playlist (and lets the program go on) waits for the player's end. */
        int64_t left = (int64_t) bd_get_title_size(d->bd) - (int64_t) bd_tell(d->bd);
        int len = 0;
        if (d->playlist >= 0 && !d->still && (ended || (bd_tell_time(d->bd) < target && left > 0)))
            len = ended || left > size ? size : (int) left;
        int n = bd_read_ext(d->bd, d->buffer, len, &e);
        if (n < 0) { d->error = 1; break; }
        if (e.event != BD_EVENT_NONE) { started = handle_event(d, &e, out); continue; }
        if (!len) break;
    }
    out[2] = d->visible;
    out[4] = d->error;
    long audio = stream_pid(d, 1, d->audio);
    if (audio >= 0 && audio != d->reported_audio) out[5] = d->reported_audio = audio;
    long pg = d->pg_on ? stream_pid(d, 0, d->pg) : -1;
    if ((pg >= 0 || !d->pg_on) && pg != d->reported_pg) out[6] = d->reported_pg = pg;
    return longs(env, out, 9);
}

JNIEXPORT jintArray JNICALL Java_info_syvolix_player_DiscNative_menuImage(JNIEnv *env, jclass c, jlong handle, jlong position) {
    Disc *d = (Disc *) (intptr_t) handle;
    if (!d || !d->bd) return NULL;
    if (d->cleared && !d->plane) {
        /* {0, 0} matches no plane size, which clears the overlay. */
        d->cleared = 0;
        return (*env)->NewIntArray(env, 2);
    }
    if (!d->dirty || !d->plane) return NULL;
    d->dirty = d->cleared = 0;
    jsize count = 2 + d->plane_w * d->plane_h;
    jintArray image = (*env)->NewIntArray(env, count);
    if (!image) return NULL;
    jint size[2] = {d->plane_w, d->plane_h};
    (*env)->SetIntArrayRegion(env, image, 0, 2, size);
    (*env)->SetIntArrayRegion(env, image, 2, count - 2, (const jint *) d->plane);
    return image;
}

JNIEXPORT void JNICALL Java_info_syvolix_player_DiscNative_menuKey(JNIEnv *env, jclass c, jlong handle, jint key) {
    Disc *d = (Disc *) (intptr_t) handle;
    if (!d || !d->bd) return;
    if (key == -1) { d->still = 0; bd_read_skip_still(d->bd); }
    else if (key == BD_VK_ROOT_MENU) bd_menu_call(d->bd, -1);
    else if (key >= BD_VK_POPUP && key <= BD_VK_ENTER) {
        bd_user_input(d->bd, -1, (uint32_t) key);
    }
}
