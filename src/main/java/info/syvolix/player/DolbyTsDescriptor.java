/*
 * Finds a tag 176 entry in a transport stream descriptor loop, decodes its 16-bit flag word into
 * profile, level and layer flags, and accepts it only for the profiles and levels checked in
 * configuration. For H.265 streams, wrap uses that result to put a DolbyH265Reader inside a
 * PesReader. The reader's format transform switches the sample MIME type to VIDEO_DOLBY_VISION,
 * sets a dvhe codecs string and appends the descriptor as a metadata entry. Caption formats from
 * tag 134 entries in the same loop go to the SeiReader. Parceling keeps only bits and
 * compatibility, and the other fields are derived again from them.
 */
package info.syvolix.player;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.media3.common.Format;
import androidx.media3.common.Metadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.CodecSpecificDataUtil;
import androidx.media3.extractor.ts.DolbyH265Reader;
import androidx.media3.extractor.ts.PesReader;
import androidx.media3.extractor.ts.SeiReader;
import androidx.media3.extractor.ts.TsExtractor;
import androidx.media3.extractor.ts.TsPayloadReader;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

public final class DolbyTsDescriptor implements Metadata.Entry {

    public static final Parcelable.Creator<DolbyTsDescriptor> CREATOR = new Parcelable.Creator<DolbyTsDescriptor>() {
        @Override
        public DolbyTsDescriptor createFromParcel(Parcel in) {
            // Reads bits and then compatibility, in the order writeToParcel writes them; swapping
            // the order would mix the two values up.
            return new DolbyTsDescriptor(in.readInt(), in.readInt());
        }

        @Override
        public DolbyTsDescriptor[] newArray(int size) {
            return new DolbyTsDescriptor[size];
        }
    };

    /**
     * The big-endian word from payload bytes 2 and 3; profile, level and the three flags are all
     * decoded from it, so it alone identifies them.
     */
    private final int bits;
    final int profile;
    final int level;
    final boolean rpu;
    final boolean el;
    final boolean bl;
    /**
     * Holds -1 when there is no fifth payload byte or the bl flag is clear; otherwise it holds the
     * upper four bits of byte 4.
     */
    final int compatibility;

    private DolbyTsDescriptor(int bits, int compatibility) {
        this.bits = bits;
        // Layout: profile from bit 9 up, level in bits 3 to 8, then rpu, el and bl in bits 2, 1
        // and 0. For example, 0x1035 gives profile 8, level 6, rpu and bl set, and el clear.
        profile = bits >> 9;
        level = (bits >> 3) & 63;
        rpu = (bits & 4) != 0;
        el = (bits & 2) != 0;
        bl = (bits & 1) != 0;
        this.compatibility = compatibility;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(bits);
        dest.writeInt(compatibility);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof DolbyTsDescriptor)) {
            return false;
        }
        DolbyTsDescriptor descriptor = (DolbyTsDescriptor) other;
        // Only the two stored ints are compared, because every other field follows from bits.
        return bits == descriptor.bits && compatibility == descriptor.compatibility;
    }

    @Override
    public int hashCode() {
        return 31 * bits + compatibility;
    }

    // Walks the tag/length descriptor loop and returns the first usable tag 176 entry.
    static DolbyTsDescriptor read(byte[] data) {
        // A length that runs past the array ends the scan with null instead of skipping ahead. A
        // tag 176 entry that fails validation is passed over and the scan goes on.
        for (int index = 0; index + 2 <= data.length; ) {
            int tag = data[index++] & 255;
            int length = data[index++] & 255;
            if (length > data.length - index) {
                return null;
            }
            if (tag == 176) {
                DolbyTsDescriptor descriptor = configuration(data, index, length);
                if (descriptor != null) {
                    return descriptor;
                }
            }
            index += length;
        }
        return null;
    }

    static DolbyTsDescriptor configuration(byte[] data, int offset, int length) {
        // Needs at least four bytes that lie inside the array, with the first byte equal to 1.
        // Checking offset against data.length - length keeps the bounds test free of overflow.
        if (data == null || length < 4 || offset < 0 || offset > data.length - length
                || data[offset] != 1) {
            return null;
        }
        int bits = ((data[offset + 2] & 255) << 8) | (data[offset + 3] & 255);
        // For example, a fifth byte of 0x20 with bl set gives compatibility 2.
        int compatibility = length >= 5 && (bits & 1) != 0 ? (data[offset + 4] & 255) >> 4 : -1;
        DolbyTsDescriptor descriptor = new DolbyTsDescriptor(bits, compatibility);
        // Rejects the entry unless both bl and rpu are set, level is in 1..13 and profile is 4, 5,
        // 7 or 8.
        if (!descriptor.bl || !descriptor.rpu
                || descriptor.level <= 0 || descriptor.level > 13
                || (descriptor.profile != 4 && descriptor.profile != 5
                && descriptor.profile != 7 && descriptor.profile != 8)) {
            return null;
        }
        return descriptor;
    }

    String codecs() {
        // Profile 8, level 6 gives "dvhe.08.06"; Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "dvhe.%02d.%02d", profile, level);
    }

    static TsPayloadReader wrap(int streamType, TsPayloadReader.EsInfo information,
                                TsPayloadReader current, Consumer<DolbyH265Reader> consumer) {
        // Only H.265 streams are wrapped. Anything else, or a null reader, passes through
        // unchanged.
        if (current == null || streamType != TsExtractor.TS_STREAM_TYPE_H265) {
            return current;
        }
        DolbyTsDescriptor descriptor = read(information.descriptorBytes);
        if (descriptor == null) {
            return current;
        }
        Log.i("TZDolby", "PMT " + descriptor.codecs() + " BL=" + descriptor.bl
                + " EL=" + descriptor.el + " RPU=" + descriptor.rpu
                + " compatibility=" + descriptor.compatibility);
        DolbyH265Reader reader = new DolbyH265Reader(
                new SeiReader(captions(information.descriptorBytes)),
                format -> {
                    // Keeps any metadata already on the format and adds the descriptor after it.
                    Metadata combined = format.metadata == null
                            ? new Metadata(descriptor)
                            : format.metadata.copyWithAppendedEntries(descriptor);
                    return format.buildUpon()
                            .setSampleMimeType(MimeTypes.VIDEO_DOLBY_VISION)
                            .setCodecs(descriptor.codecs())
                            .setMetadata(combined)
                            .build();
                });
        // The caller gets the inner reader before it is wrapped, so it can keep its own reference
        // to it.
        consumer.accept(reader);
        return new PesReader(reader);
    }

    // Builds caption formats from tag 134 descriptors; each service entry is 6 bytes long.
    private static List<Format> captions(byte[] data) {
        List<Format> captions = new ArrayList<>();
        for (int offset = 0; offset + 2 <= data.length; ) {
            int tag = data[offset++] & 255;
            int length = data[offset++] & 255;
            // A truncated entry stops the scan, and the captions collected so far are still
            // returned.
            if (length > data.length - offset) {
                break;
            }
            if (tag == 134 && length >= 1) {
                // The count is the low five bits of the first byte, capped by how many whole
                // 6-byte entries follow it. For example, length 13 with a count field of 3 yields
                // 2.
                int count = Math.min(data[offset] & 31, (length - 1) / 6);
                for (int index = 0; index < count; index++) {
                    int entry = offset + 1 + index * 6;
                    // The top bit of byte 3 picks CEA-708, and its low six bits become the service
                    // channel; CEA-608 captions always get channel 1.
                    boolean cea708 = (data[entry + 3] & 128) != 0;
                    Format.Builder builder = new Format.Builder()
                            .setLanguage(new String(data, entry, 3, StandardCharsets.US_ASCII))
                            .setSampleMimeType(cea708
                                    ? MimeTypes.APPLICATION_CEA708
                                    : MimeTypes.APPLICATION_CEA608)
                            .setAccessibilityChannel(cea708
                                    ? data[entry + 3] & 63
                                    : 1);
                    if (cea708) {
                        // Bit 6 of byte 4 is passed to the library's CEA-708 initialization-data
                        // builder.
                        builder.setInitializationData(
                                CodecSpecificDataUtil.buildCea708InitializationData(
                                        (data[entry + 4] & 64) != 0));
                    }
                    captions.add(builder.build());
                }
            }
            offset += length;
        }
        return captions;
    }
}
