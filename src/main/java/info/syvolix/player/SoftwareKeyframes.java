/*
 * Decodes single H.264 keyframes into small preview bitmaps using a software decoder. The caller
 * first gives the public extractor its data source, then calls configure once. configure selects
 * the first AVC track and starts the first software AVC decoder found. Each read seeks, feeds one
 * sync sample followed by end-of-stream, and converts the first YUV frame produced. close releases
 * both the codec and the extractor.
 */
package info.syvolix.player;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

final class SoftwareKeyframes {
    final MediaExtractor extractor = new MediaExtractor();
    private MediaCodec codec;
    /**
     * Becomes true after the first read, so every later read flushes the codec state left by the
     * previous read.
     */
    private boolean used;

    void configure() throws IOException {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            if (!"video/avc".equals(format.getString(MediaFormat.KEY_MIME))) continue;
            // Flexible YUV420 is requested so that output frames can be fetched as YUV_420_888
            // Images.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                String name = info.getName();
                // Before API 29 there is no isSoftwareOnly, so the name prefix is used to identify
                // software decoders.
                boolean software = Build.VERSION.SDK_INT >= 29 ? info.isSoftwareOnly() : name.startsWith("OMX.google.");
                if (!software || info.isEncoder() || !Arrays.asList(info.getSupportedTypes()).contains("video/avc")) continue;
                codec = MediaCodec.createByCodecName(name);
                codec.configure(format, null, null, 0);
                codec.start();
                extractor.selectTrack(i);
                return;
            }
        }
        throw new IOException("No software AVC preview decoder");
    }

    Bitmap read(long positionMs) {
        extractor.seekTo(positionMs * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        // Returns null when the seek finds no sample or lands on a frame that is not a sync frame;
        // only a lone keyframe can be decoded without its neighbours.
        if (extractor.getSampleTime() < 0 || (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) == 0) return null;
        if (used) codec.flush();
        used = true;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // The whole decode is limited to 1200 ms of wall time. fed counts the inputs queued: 0
        // means none yet, 1 means the sample is queued and end-of-stream is next, and 2 means
        // feeding is done.
        long deadline = SystemClock.elapsedRealtime() + 1200, fed = 0;
        while (SystemClock.elapsedRealtime() < deadline) {
            // Feed the single keyframe, then end of stream.
            if (fed < 2) {
                int inputIndex = codec.dequeueInputBuffer(5000);
                if (inputIndex >= 0) {
                    if (fed == 0) {
                        ByteBuffer input = codec.getInputBuffer(inputIndex);
                        if (input == null) return null;
                        ((Buffer) input).clear();
                        int bytes = extractor.readSampleData(input, 0);
                        if (bytes <= 0) return null;
                        codec.queueInputBuffer(inputIndex, 0, bytes, extractor.getSampleTime(), 0);
                    } else codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    fed++;
                }
            }
            int outputIndex = codec.dequeueOutputBuffer(info, 5000);
            // Negative results such as a timeout or a format change just retry until the deadline.
            if (outputIndex < 0) continue;
            try (Image image = codec.getOutputImage(outputIndex)) {
                // Frames that are not YUV_420_888 are released and skipped; null is returned once
                // end-of-stream comes out without a usable frame.
                if (image != null && image.getFormat() == ImageFormat.YUV_420_888)
                    return thumbnail(image, codec.getOutputFormat(outputIndex));
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return null;
            } finally { codec.releaseOutputBuffer(outputIndex, false); }
        }
        return null;
    }

    private static Bitmap thumbnail(Image image, MediaFormat output) {
        Rect rect = image.getCropRect();
        // Fits within 240×135 keeping the aspect ratio; a 1920×1080 crop gives scale 0.125 and a
        // 240×135 bitmap. Each output pixel samples its nearest source pixel.
        float scale = Math.min(240f / rect.width(), 135f / rect.height());
        int width = Math.max(1, Math.round(rect.width() * scale)), height = Math.max(1, Math.round(rect.height() * scale));
        int[] pixels = new int[width * height];
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer y = planes[0].getBuffer(), u = planes[1].getBuffer(), v = planes[2].getBuffer();
        boolean full = output.containsKey(MediaFormat.KEY_COLOR_RANGE) && output.getInteger(MediaFormat.KEY_COLOR_RANGE) == MediaFormat.COLOR_RANGE_FULL;
        for (int row = 0; row < height; row++) {
            int sourceY = rect.top + rect.height() * row / height;
            for (int column = 0; column < width; column++) {
                int sourceX = rect.left + rect.width() * column / width;
                // Fixed-point YUV to RGB for limited or full range.
                int lumaValue = sample(y, planes[0], sourceX, sourceY) - (full ? 0 : 16);
                // Chroma is read at half the coordinates, one U and V sample per 2×2 luma block.
                int chromaU = sample(u, planes[1], sourceX / 2, sourceY / 2) - 128, chromaV = sample(v, planes[2], sourceX / 2, sourceY / 2) - 128;
                int c = lumaValue * (full ? 256 : 298);
                int red = clamp((c + (full ? 403 : 459) * chromaV + 128) >> 8);
                int green = clamp((c - (full ? 48 : 55) * chromaU - (full ? 120 : 136) * chromaV + 128) >> 8);
                int blue = clamp((c + (full ? 475 : 541) * chromaU + 128) >> 8);
                pixels[row * width + column] = 0xff000000 | (red << 16) | (green << 8) | blue;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int sample(ByteBuffer buffer, Image.Plane plane, int x, int y) {
        // The offset is relative to the buffer's position and uses the plane's row and pixel
        // strides, so padded rows and interleaved chroma are both handled; & 0xff reads the byte
        // as unsigned.
        return buffer.get(buffer.position() + y * plane.getRowStride() + x * plane.getPixelStride()) & 0xff;
    }

    private static int clamp(int value) { return Math.max(0, Math.min(255, value)); }

    void close() {
        if (codec != null) codec.release();
        extractor.release();
    }
}
