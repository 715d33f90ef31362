/*
 * Stand-in for the player's native library "tzsurround", not production code: SurroundCodec's
 * three natives over Debian's libavcodec and libswresample. A session splits the source bitstream
 * (DTS, TrueHD, AC-3, E-AC-3) into frames with the codec's parser, decodes them, converts the
 * audio to 48 kHz with 2 or 6 channels and returns it as native-order 16-bit PCM or encodes it
 * again as AC-3, E-AC-3 or DTS frames. Built for the host JVM into target/native by the pom.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#include <libavcodec/avcodec.h>
#include <libavutil/audio_fifo.h>
#include <libavutil/channel_layout.h>
#include <libavutil/opt.h>
#include <libswresample/swresample.h>

enum { PCM = 0, DTS = 1, TRUEHD = 2, AC3 = 3, EAC3 = 4 };

typedef struct {
    AVCodecParserContext *parser;
    AVCodecContext *decoder;
    AVCodecContext *encoder; /* NULL for PCM output */
    SwrContext *swr;
    AVChannelLayout layout;  /* output layout */
    enum AVSampleFormat format;
    AVAudioFifo *fifo;
    AVPacket *packet;
    AVFrame *frame;
    uint8_t *out;            /* output collected by one process call */
    size_t size, capacity;
    int units, samples;
    int64_t inputLayoutMask; /* swr input parameters, to notice a change */
    int inputRate, inputFormat, inputChannels;
} Session;

static enum AVCodecID codecId(int codec) {
    switch (codec) {
        case DTS: return AV_CODEC_ID_DTS;
        case TRUEHD: return AV_CODEC_ID_TRUEHD;
        case AC3: return AV_CODEC_ID_AC3;
        case EAC3: return AV_CODEC_ID_EAC3;
        default: return AV_CODEC_ID_NONE;
    }
}

static void release(Session *s) {
    if (!s) return;
    av_parser_close(s->parser);
    avcodec_free_context(&s->decoder);
    avcodec_free_context(&s->encoder);
    swr_free(&s->swr);
    if (s->fifo) av_audio_fifo_free(s->fifo);
    av_packet_free(&s->packet);
    av_frame_free(&s->frame);
    av_channel_layout_uninit(&s->layout);
    free(s->out);
    free(s);
}

static int append(Session *s, const uint8_t *data, size_t length) {
    if (s->size + length > s->capacity) {
        size_t capacity = (s->size + length) * 2;
        uint8_t *grown = realloc(s->out, capacity);
        if (!grown) return AVERROR(ENOMEM);
        s->out = grown;
        s->capacity = capacity;
    }
    memcpy(s->out + s->size, data, length);
    s->size += length;
    return 0;
}

JNIEXPORT jlong JNICALL Java_info_syvolix_player_SurroundCodec_open(JNIEnv *env, jclass type,
        jint source, jint target, jint channels) {
    if (codecId(source) == AV_CODEC_ID_NONE || (channels != 2 && channels != 6)) return 0;
    if (target != PCM && target != DTS && target != AC3 && target != EAC3) return 0;
    Session *s = calloc(1, sizeof(Session));
    if (!s) return 0;
    const AVCodec *decoder = avcodec_find_decoder(codecId(source));
    s->parser = av_parser_init(codecId(source));
    s->packet = av_packet_alloc();
    s->frame = av_frame_alloc();
    if (!decoder || !s->parser || !s->packet || !s->frame) goto fail;
    s->decoder = avcodec_alloc_context3(decoder);
    if (!s->decoder || avcodec_open2(s->decoder, decoder, NULL) < 0) goto fail;
    av_channel_layout_default(&s->layout, channels);
    if (channels == 6) {
        av_channel_layout_uninit(&s->layout);
        s->layout = (AVChannelLayout) AV_CHANNEL_LAYOUT_5POINT1;
    }
    s->format = AV_SAMPLE_FMT_S16;
    if (target != PCM) {
        const AVCodec *encoder = avcodec_find_encoder(codecId(target));
        if (!encoder) goto fail;
        s->encoder = avcodec_alloc_context3(encoder);
        if (!s->encoder) goto fail;
        s->format = encoder->sample_fmts[0];
        s->encoder->sample_fmt = s->format;
        s->encoder->sample_rate = 48000;
        av_channel_layout_copy(&s->encoder->ch_layout, &s->layout);
        s->encoder->bit_rate = target == DTS ? (channels == 6 ? 1509000 : 768000)
                : target == EAC3 ? (channels == 6 ? 640000 : 224000) : (channels == 6 ? 448000 : 192000);
        s->encoder->strict_std_compliance = FF_COMPLIANCE_EXPERIMENTAL;
        if (avcodec_open2(s->encoder, encoder, NULL) < 0) goto fail;
    }
    s->fifo = av_audio_fifo_alloc(s->format, channels, 4096);
    if (!s->fifo) goto fail;
    return (jlong) (intptr_t) s;
fail:
    release(s);
    return 0;
}

/* Points swr at the decoder's current output format, rebuilding it when that format changes. */
static int resampler(Session *s, const AVFrame *frame) {
    AVChannelLayout in = {0};
    int ret = av_channel_layout_copy(&in, &frame->ch_layout);
    if (ret < 0) return ret;
    if (in.order == AV_CHANNEL_ORDER_UNSPEC) {
        av_channel_layout_uninit(&in);
        av_channel_layout_default(&in, frame->ch_layout.nb_channels);
    }
    int64_t mask = in.order == AV_CHANNEL_ORDER_NATIVE ? (int64_t) in.u.mask : 0;
    if (s->swr && mask == s->inputLayoutMask && frame->sample_rate == s->inputRate
            && frame->format == s->inputFormat && in.nb_channels == s->inputChannels) {
        av_channel_layout_uninit(&in);
        return 0;
    }
    swr_free(&s->swr);
    ret = swr_alloc_set_opts2(&s->swr, &s->layout, s->format, 48000,
            &in, frame->format, frame->sample_rate, 0, NULL);
    av_channel_layout_uninit(&in);
    if (ret < 0) return ret;
    if ((ret = swr_init(s->swr)) < 0) return ret;
    s->inputLayoutMask = mask;
    s->inputRate = frame->sample_rate;
    s->inputFormat = frame->format;
    s->inputChannels = frame->ch_layout.nb_channels;
    return 0;
}

/* Converts decoded audio (or, with frame NULL, what swr still holds) into the fifo. */
static int convert(Session *s, const AVFrame *frame) {
    if (!s->swr) return 0;
    int room = swr_get_out_samples(s->swr, frame ? frame->nb_samples : 0);
    if (room <= 0) return 0;
    uint8_t **planes = NULL;
    int ret = av_samples_alloc_array_and_samples(&planes, NULL, s->layout.nb_channels, room, s->format, 0);
    if (ret < 0) return ret;
    int made = swr_convert(s->swr, planes, room, frame ? (const uint8_t **) frame->extended_data : NULL,
            frame ? frame->nb_samples : 0);
    if (made > 0 && av_audio_fifo_write(s->fifo, (void **) planes, made) < made) made = AVERROR(ENOMEM);
    av_freep(&planes[0]);
    av_freep(&planes);
    return made < 0 ? made : 0;
}

static int collectPackets(Session *s) {
    int ret;
    while ((ret = avcodec_receive_packet(s->encoder, s->packet)) >= 0) {
        ret = append(s, s->packet->data, s->packet->size);
        s->units++;
        s->samples += s->packet->duration > 0 ? (int) s->packet->duration : s->encoder->frame_size;
        av_packet_unref(s->packet);
        if (ret < 0) return ret;
    }
    return ret == AVERROR(EAGAIN) || ret == AVERROR_EOF ? 0 : ret;
}

/* Moves converted audio from the fifo to the output: PCM as is, else whole encoder frames
 * (the last one padded with silence when flushing). */
static int emit(Session *s, int flushing) {
    int ret;
    if (!s->encoder) {
        int n = av_audio_fifo_size(s->fifo);
        if (n <= 0) return 0;
        int bytes = n * s->layout.nb_channels * 2;
        uint8_t *pcm = malloc(bytes);
        if (!pcm) return AVERROR(ENOMEM);
        void *planes[1] = {pcm};
        av_audio_fifo_read(s->fifo, planes, n);
        ret = append(s, pcm, bytes);
        free(pcm);
        s->samples += n;
        return ret;
    }
    int size = s->encoder->frame_size;
    while (av_audio_fifo_size(s->fifo) >= size || (flushing && av_audio_fifo_size(s->fifo) > 0)) {
        AVFrame *frame = av_frame_alloc();
        if (!frame) return AVERROR(ENOMEM);
        frame->nb_samples = size;
        frame->format = s->format;
        frame->sample_rate = 48000;
        av_channel_layout_copy(&frame->ch_layout, &s->layout);
        if ((ret = av_frame_get_buffer(frame, 0)) < 0) { av_frame_free(&frame); return ret; }
        int n = av_audio_fifo_read(s->fifo, (void **) frame->extended_data, size);
        if (n < size) av_samples_set_silence(frame->extended_data, n, size - n, s->layout.nb_channels, s->format);
        ret = avcodec_send_frame(s->encoder, frame);
        av_frame_free(&frame);
        if (ret < 0 || (ret = collectPackets(s)) < 0) return ret;
    }
    if (flushing) {
        if ((ret = avcodec_send_frame(s->encoder, NULL)) < 0) return ret;
        return collectPackets(s);
    }
    return 0;
}

static int receiveFrames(Session *s) {
    int ret;
    while ((ret = avcodec_receive_frame(s->decoder, s->frame)) >= 0) {
        if (!s->encoder) s->units++;
        ret = resampler(s, s->frame);
        if (ret >= 0) ret = convert(s, s->frame);
        av_frame_unref(s->frame);
        if (ret < 0) return ret;
    }
    return ret == AVERROR(EAGAIN) || ret == AVERROR_EOF ? 0 : ret;
}

/* Decodes one parsed frame; a frame the decoder rejects as invalid (as before the first TrueHD
 * major sync after a seek) is skipped. */
static int decode(Session *s, AVPacket *packet) {
    int ret = avcodec_send_packet(s->decoder, packet);
    if (ret == AVERROR_INVALIDDATA) return 0;
    if (ret < 0) return ret;
    return receiveFrames(s);
}

static int run(Session *s, const uint8_t *data, int length) {
    int flushing = data == NULL, ret;
    do {
        uint8_t *frame = NULL;
        int frameSize = 0;
        int used = av_parser_parse2(s->parser, s->decoder, &frame, &frameSize,
                flushing ? NULL : data, flushing ? 0 : length, AV_NOPTS_VALUE, AV_NOPTS_VALUE, 0);
        if (used < 0) return used;
        if (!flushing) { data += used; length -= used; }
        if (frameSize > 0) {
            s->packet->data = frame;
            s->packet->size = frameSize;
            ret = decode(s, s->packet);
            s->packet->data = NULL;
            s->packet->size = 0;
            if (ret < 0) return ret;
        } else if (flushing) break;
    } while (length > 0 || flushing);
    if (flushing) {
        if ((ret = avcodec_send_packet(s->decoder, NULL)) < 0 && ret != AVERROR_EOF) return ret;
        if ((ret = receiveFrames(s)) < 0) return ret;
        if ((ret = convert(s, NULL)) < 0) return ret;
    }
    return emit(s, flushing);
}

JNIEXPORT jobject JNICALL Java_info_syvolix_player_SurroundCodec_process(JNIEnv *env, jclass type,
        jlong handle, jobject input, jint offset, jint length, jintArray counts) {
    Session *s = (Session *) (intptr_t) handle;
    jint result[3] = {0, 0, 0};
    s->size = 0;
    s->units = 0;
    s->samples = 0;
    const uint8_t *data = NULL;
    jbyteArray array = NULL;
    jbyte *elements = NULL;
    if (input != NULL) {
        data = (*env)->GetDirectBufferAddress(env, input);
        if (data == NULL) {
            jclass buffer = (*env)->GetObjectClass(env, input);
            array = (jbyteArray) (*env)->CallObjectMethod(env, input,
                    (*env)->GetMethodID(env, buffer, "array", "()[B"));
            jint base = (*env)->CallIntMethod(env, input, (*env)->GetMethodID(env, buffer, "arrayOffset", "()I"));
            if ((*env)->ExceptionCheck(env)) return NULL;
            elements = (*env)->GetByteArrayElements(env, array, NULL);
            data = (const uint8_t *) elements + base;
        }
        data += offset;
    }
    int ret = input == NULL ? run(s, NULL, 0) : length > 0 ? run(s, data, length) : 0;
    if (elements) (*env)->ReleaseByteArrayElements(env, array, elements, JNI_ABORT);
    jobject out = NULL;
    if (ret >= 0 && s->size > 0) {
        jclass buffer = (*env)->FindClass(env, "java/nio/ByteBuffer");
        out = (*env)->CallStaticObjectMethod(env, buffer,
                (*env)->GetStaticMethodID(env, buffer, "allocateDirect", "(I)Ljava/nio/ByteBuffer;"), (jint) s->size);
        if (out == NULL) return NULL;
        memcpy((*env)->GetDirectBufferAddress(env, out), s->out, s->size);
    }
    result[0] = ret < 0 ? ret : 0;
    result[1] = ret < 0 ? 0 : s->units;
    result[2] = ret < 0 ? 0 : s->samples;
    (*env)->SetIntArrayRegion(env, counts, 0, 3, result);
    return ret < 0 ? NULL : out;
}

JNIEXPORT void JNICALL Java_info_syvolix_player_SurroundCodec_close(JNIEnv *env, jclass type, jlong handle) {
    release((Session *) (intptr_t) handle);
}
