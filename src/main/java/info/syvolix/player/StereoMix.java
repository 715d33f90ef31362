/*
 * Builds a downmix matrix of a left and a right gain for each input channel of a channel mask.
 * Channel i takes the i-th lowest set bit of the mask. Front left and right go fully to their
 * side, other left or right positions go to that side at 0.7071, and LFE is dropped. Any other
 * position goes to both sides. The matrix is then scaled so that neither side's summed gain
 * exceeds 1.
 */
package info.syvolix.player;

import android.media.AudioFormat;

final class StereoMix {
    private StereoMix() {
    }

    static float[] coefficients(int channels, int chosenMask) {
        float[] matrix = new float[channels * 2];
        // Mono returns before the mask is read and feeds the single channel to both sides at full
        // gain.
        if (channels == 1) return new float[] { 1f, 1f };
        float left = 0f;
        float right = 0f;
        int mask = chosenMask;
        for (int channel = 0; channel < channels; channel++) {
            // If the mask has fewer set bits than channels, bit becomes 0 and that channel takes
            // the default gain on both sides.
            int bit = Integer.lowestOneBit(mask);
            mask &= ~bit;
            float l;
            float r;
            // 0.7071 is roughly -3 dB for channels folded into one side or both
            switch (bit) {
                case AudioFormat.CHANNEL_OUT_FRONT_LEFT -> { l = 1f; r = 0f; }
                case AudioFormat.CHANNEL_OUT_FRONT_RIGHT -> { l = 0f; r = 1f; }
                case AudioFormat.CHANNEL_OUT_BACK_LEFT, AudioFormat.CHANNEL_OUT_FRONT_LEFT_OF_CENTER,
                        AudioFormat.CHANNEL_OUT_SIDE_LEFT, AudioFormat.CHANNEL_OUT_TOP_FRONT_LEFT,
                        AudioFormat.CHANNEL_OUT_TOP_BACK_LEFT, AudioFormat.CHANNEL_OUT_TOP_SIDE_LEFT,
                        AudioFormat.CHANNEL_OUT_BOTTOM_FRONT_LEFT -> { l = 0.7071f; r = 0f; }
                case AudioFormat.CHANNEL_OUT_BACK_RIGHT, AudioFormat.CHANNEL_OUT_FRONT_RIGHT_OF_CENTER,
                        AudioFormat.CHANNEL_OUT_SIDE_RIGHT, AudioFormat.CHANNEL_OUT_TOP_FRONT_RIGHT,
                        AudioFormat.CHANNEL_OUT_TOP_BACK_RIGHT, AudioFormat.CHANNEL_OUT_TOP_SIDE_RIGHT,
                        AudioFormat.CHANNEL_OUT_BOTTOM_FRONT_RIGHT -> { l = 0f; r = 0.7071f; }
                case AudioFormat.CHANNEL_OUT_LOW_FREQUENCY,
                        AudioFormat.CHANNEL_OUT_LOW_FREQUENCY_2 -> { l = 0f; r = 0f; }
                default -> { l = 0.7071f; r = 0.7071f; }
            }
            matrix[channel * 2] = l;
            matrix[channel * 2 + 1] = r;
            left += l;
            right += r;
        }
        // Example: front left, front right, centre, LFE, back left and back right sum to 1 +
        // 0.7071 + 0.7071 = 2.4142 per side, so front left ends near 0.414; stereo sums to 1 and
        // is unchanged, and max with 1 never boosts smaller sums.
        float scale = Math.max(1f, Math.max(left, right));
        for (int index = 0; index < matrix.length; index++) matrix[index] /= scale;
        return matrix;
    }
}
