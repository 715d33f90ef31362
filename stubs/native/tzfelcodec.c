/*
 * Stand-in for the player's native library "tzfelcodec", not production code: FelDecoder's
 * natives over Debian's libavcodec HEVC decoder. A decoder handle decodes one layer of a Dolby
 * Vision profile 7 FEL stream; a frame handle holds one decoded picture, with the Dolby Vision
 * mapping that libavcodec attaches from an RPU (NAL 62) ending the access unit, handed out as
 * the 768 floats FelGlRenderer's shader reads. Built for the host JVM into target/native by the pom.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#include <libavcodec/avcodec.h>
#include <libavutil/dovi_meta.h>
#include <libavutil/pixdesc.h>

/* A decoder handle has a decoder and the frame it received last; a frame handle only a frame. */
typedef struct {
    AVCodecContext *decoder;
    AVFrame *frame;
} Handle;

static void release(Handle *h) {
    if (!h) return;
    avcodec_free_context(&h->decoder);
    av_frame_free(&h->frame);
    free(h);
}

/* config: the layer's parameter sets in Annex B, or empty when they come in band. */
JNIEXPORT jlong JNICALL Java_info_syvolix_player_FelDecoder_create(JNIEnv *env, jclass type, jbyteArray config) {
    const AVCodec *codec = avcodec_find_decoder(AV_CODEC_ID_HEVC);
    Handle *h = calloc(1, sizeof(Handle));
    if (!codec || !h) { free(h); return 0; }
    h->decoder = avcodec_alloc_context3(codec);
    h->frame = av_frame_alloc();
    if (!h->decoder || !h->frame) goto fail;
    jsize length = config ? (*env)->GetArrayLength(env, config) : 0;
    if (length > 0) {
        h->decoder->extradata = av_mallocz(length + AV_INPUT_BUFFER_PADDING_SIZE);
        if (!h->decoder->extradata) goto fail;
        (*env)->GetByteArrayRegion(env, config, 0, length, (jbyte *) h->decoder->extradata);
        h->decoder->extradata_size = length;
    }
    if (avcodec_open2(h->decoder, codec, NULL) < 0) goto fail;
    return (jlong) (intptr_t) h;
fail:
    release(h);
    return 0;
}

/* A frame handle on the frame received last, valid until close. */
JNIEXPORT jlong JNICALL Java_info_syvolix_player_FelDecoder_retain(JNIEnv *env, jclass type, jlong handle) {
    Handle *frame = calloc(1, sizeof(Handle));
    if (!frame) return 0;
    frame->frame = av_frame_clone(((Handle *) (intptr_t) handle)->frame);
    if (!frame->frame) { free(frame); return 0; }
    return (jlong) (intptr_t) frame;
}

/* Decodes one access unit with its pts; data null drains. Returns libavcodec's code. */
JNIEXPORT jint JNICALL Java_info_syvolix_player_FelDecoder_send(JNIEnv *env, jclass type, jlong handle,
        jbyteArray data, jlong pts) {
    Handle *h = (Handle *) (intptr_t) handle;
    if (!data) return avcodec_send_packet(h->decoder, NULL);
    AVPacket *packet = av_packet_alloc();
    int ret = packet ? av_new_packet(packet, (*env)->GetArrayLength(env, data)) : AVERROR(ENOMEM);
    if (ret >= 0) {
        (*env)->GetByteArrayRegion(env, data, 0, packet->size, (jbyte *) packet->data);
        packet->pts = pts;
        ret = avcodec_send_packet(h->decoder, packet);
    }
    av_packet_free(&packet);
    return ret;
}

/*
 * Takes the next frame and describes it in info: [0] width, [1] height, [3] bit depth, [4] and
 * [5] log2 chroma shifts, [6]-[8] plane strides in bytes, [9] pts, [11] chroma location
 * (AVChromaLocation); [2] and [10] stay 0.
 */
JNIEXPORT jint JNICALL Java_info_syvolix_player_FelDecoder_receive(JNIEnv *env, jclass type, jlong handle, jlongArray info) {
    Handle *h = (Handle *) (intptr_t) handle;
    int ret = avcodec_receive_frame(h->decoder, h->frame);
    if (ret < 0) return ret;
    AVFrame *f = h->frame;
    const AVPixFmtDescriptor *d = av_pix_fmt_desc_get(f->format);
    jlong values[12] = {f->width, f->height, 0, d->comp[0].depth, d->log2_chroma_w, d->log2_chroma_h,
            f->linesize[0], f->linesize[1], f->linesize[2], f->pts, 0, f->chroma_location};
    (*env)->SetLongArrayRegion(env, info, 0, 12, values);
    return 0;
}

JNIEXPORT void JNICALL Java_info_syvolix_player_FelDecoder_flush(JNIEnv *env, jclass type, jlong handle) {
    avcodec_flush_buffers(((Handle *) (intptr_t) handle)->decoder);
}

/* A direct buffer over plane i of a frame handle, all its rows at its stride. */
JNIEXPORT jobject JNICALL Java_info_syvolix_player_FelDecoder_plane(JNIEnv *env, jclass type, jlong handle, jint i) {
    AVFrame *f = ((Handle *) (intptr_t) handle)->frame;
    int rows = i == 0 ? f->height : AV_CEIL_RSHIFT(f->height, av_pix_fmt_desc_get(f->format)->log2_chroma_h);
    return (*env)->NewDirectByteBuffer(env, f->data[i], (jlong) f->linesize[i] * rows);
}

/*
 * The frame's Dolby Vision mapping as FelGlRenderer reads it, or null without one: [0] BL bit
 * depth, [2] 1 when the NLQ residual applies, [3] 1, [4] the YCC to RGB matrix, [13] its offset,
 * [16] the RGB to LMS matrix, [25], [28], [31], [34] NLQ offset, slope, threshold and maximum per
 * component; from 48 + c*240 component c's curve: pivot count, pivots (over 2^BL depth), and at
 * +16 + piece*28 each piece: method, order, then polynomial x^0..x^2 at +2 or MMR constant at +5
 * and coefficients at +6 + order*7. Fixed-point values are over 2^coef_log2_denom.
 */
JNIEXPORT jfloatArray JNICALL Java_info_syvolix_player_FelDecoder_metadataFloats(JNIEnv *env, jclass type, jlong handle) {
    AVFrameSideData *side = av_frame_get_side_data(((Handle *) (intptr_t) handle)->frame, AV_FRAME_DATA_DOVI_METADATA);
    if (!side) return NULL;
    const AVDOVIMetadata *dovi = (const AVDOVIMetadata *) side->data;
    const AVDOVIRpuDataHeader *header = av_dovi_get_header(dovi);
    const AVDOVIDataMapping *mapping = av_dovi_get_mapping(dovi);
    const AVDOVIColorMetadata *color = av_dovi_get_color(dovi);
    double coef = 1.0 / (1ULL << header->coef_log2_denom), pivot = 1.0 / (1 << header->bl_bit_depth);
    float m[768] = {0};
    m[0] = header->bl_bit_depth;
    m[2] = mapping->nlq_method_idc == AV_DOVI_NLQ_LINEAR_DZ && !header->disable_residual_flag;
    m[3] = 1;
    for (int i = 0; i < 9; i++) {
        m[4 + i] = av_q2d(color->ycc_to_rgb_matrix[i]);
        m[16 + i] = av_q2d(color->rgb_to_lms_matrix[i]);
    }
    for (int c = 0; c < 3; c++) {
        const AVDOVINLQParams *nlq = &mapping->nlq[c];
        const AVDOVIReshapingCurve *curve = &mapping->curves[c];
        int b = 48 + c * 240;
        m[13 + c] = av_q2d(color->ycc_to_rgb_offset[c]);
        m[25 + c] = nlq->nlq_offset;
        m[28 + c] = nlq->linear_deadzone_slope * coef;
        m[31 + c] = nlq->linear_deadzone_threshold * coef;
        m[34 + c] = nlq->vdr_in_max * coef;
        m[b] = curve->num_pivots;
        for (int i = 0; i < curve->num_pivots; i++) m[b + 1 + i] = curve->pivots[i] * pivot;
        for (int i = 0; i < curve->num_pivots - 1; i++) {
            float *piece = m + b + 16 + i * 28;
            piece[0] = curve->mapping_idc[i];
            piece[1] = curve->mapping_idc[i] == AV_DOVI_MAPPING_MMR ? curve->mmr_order[i] : curve->poly_order[i];
            for (int k = 0; k < 3; k++) piece[2 + k] = curve->poly_coef[i][k] * coef;
            piece[5] = curve->mmr_constant[i] * coef;
            for (int order = 0; order < 3; order++)
                for (int k = 0; k < 7; k++) piece[6 + order * 7 + k] = curve->mmr_coef[i][order][k] * coef;
        }
    }
    jfloatArray out = (*env)->NewFloatArray(env, 768);
    if (out) (*env)->SetFloatArrayRegion(env, out, 0, 768, m);
    return out;
}

/* Closes a decoder handle or a frame handle. */
JNIEXPORT void JNICALL Java_info_syvolix_player_FelDecoder_close(JNIEnv *env, jclass type, jlong handle) {
    release((Handle *) (intptr_t) handle);
}
