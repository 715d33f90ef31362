/*
 * Keeps a raw configuration record as a parcelable metadata entry and decodes its version,
 * profile, level, layer flags, compatibility and compression fields from the bytes. parse limits
 * the size and requires a non-zero profile and level. from returns the first such entry in a
 * Format's metadata. native20Trial and native10 recognize two exact 24-byte shapes, and only for
 * those does appendToCsd join codec initialization data with the raw record. Equality, hashing and
 * parceling use only the byte copy.
 */
package info.syvolix.player;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.media3.common.Format;
import androidx.media3.common.Metadata;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class DolbyVisionRecord implements Metadata.Entry {

    public static final Parcelable.Creator<DolbyVisionRecord> CREATOR = new Parcelable.Creator<DolbyVisionRecord>() {
        @Override
        public DolbyVisionRecord createFromParcel(Parcel in) {
            return new DolbyVisionRecord(in.createByteArray());
        }

        @Override
        public DolbyVisionRecord[] newArray(int size) {
            return new DolbyVisionRecord[size];
        }
    };

    private final byte[] bytes;
    final int major;
    final int minor;
    final int profile;
    final int level;
    final boolean rpu;
    final boolean el;
    final boolean bl;
    final int compatibility;
    final int compression;

    private DolbyVisionRecord(byte[] input) {
        // The copy means later writes to the caller's array do not change this entry's equality or
        // parcel.
        bytes = input.clone();
        major = input[0] & 255;
        minor = input[1] & 255;
        int bits = ((input[2] & 255) << 8) | (input[3] & 255);
        profile = bits >>> 9;
        level = (bits >>> 3) & 63;
        rpu = (bits & 4) != 0;
        el = (bits & 2) != 0;
        bl = (bits & 1) != 0;
        // Compatibility is the upper four bits of byte 4, and compression is bits 2 and 3 of it;
        // both are -1 when the record has only four bytes.
        compatibility = input.length >= 5 ? (input[4] & 255) >>> 4 : -1;
        compression = input.length >= 5 ? (input[4] >>> 2) & 3 : -1;
    }

    static DolbyVisionRecord parse(byte[] input) {
        // Accepts 4 to 256 bytes; anything outside that range returns null before any field is
        // read.
        if (input == null || input.length < 4 || input.length > 256) {
            return null;
        }
        DolbyVisionRecord record = new DolbyVisionRecord(input);
        return record.profile > 0 && record.level > 0 ? record : null;
    }

    static DolbyVisionRecord from(Format format) {
        if (format != null && format.metadata != null) {
            for (int index = 0; index < format.metadata.length(); index++) {
                Metadata.Entry entry = format.metadata.get(index);
                if (entry instanceof DolbyVisionRecord) return (DolbyVisionRecord) entry;
            }
        }
        return null;
    }

    boolean native20Trial() {
        return bytes.length == 24 && major == 3 && minor == 0
                && profile == 20 && level <= 13 && rpu && bl && !el && compression == 0
                && (compatibility == 0 || compatibility == 4);
    }

    boolean native10() {
        return bytes.length == 24 && major == 1 && minor == 0
                && profile == 10 && level <= 13 && rpu && bl && !el && compression == 0;
    }

    static boolean av1Configuration(byte[] input) {
        return input != null && input.length >= 4 && input.length <= 1 << 20
                && (input[0] & 255) == 129;
    }

    ByteBuffer appendToCsd(ByteBuffer base) {
        // Throws when neither shape matches, or when base is null or has no bytes left. For
        // profile 10, base must also begin with byte 129, the value av1Configuration checks.
        if (!native20Trial() && !native10() || base == null || !base.hasRemaining()) {
            throw new IllegalArgumentException("Missing Dolby configuration or base codec initialization");
        }
        if (native10() && (base.remaining() < 4
                || (base.get(base.position()) & 255) != 129)) {
            throw new IllegalArgumentException("Missing AV1CodecConfigurationRecord for P10");
        }
        // Holds base's remaining bytes followed by the record. duplicate() leaves base's position
        // unchanged, and the cast to Buffer binds flip to the base-class method.
        ByteBuffer result = ByteBuffer.allocate(base.remaining() + bytes.length);
        ((Buffer) result.put(base.duplicate()).put(bytes)).flip();
        return result;
    }

    byte[] nativeCsd(List<byte[]> initializationData) {
        int length = 0;
        // addExact throws instead of letting a huge total wrap to a negative size.
        for (byte[] entry : initializationData) length = Math.addExact(length, entry.length);
        ByteBuffer merged = ByteBuffer.allocate(length);
        for (byte[] entry : initializationData) merged.put(entry);
        ((Buffer) merged).flip();
        // array() is exactly the joined bytes because the buffer was sized to fit them; for
        // example, 10 bytes of codec data plus the 24-byte record gives 34 bytes.
        return appendToCsd(merged).array();
    }

    String codecs() {
        return String.format(Locale.ROOT,
                profile == 10 ? "dav1.%02d.%02d" : "dvh1.%02d.%02d", profile, level);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(bytes);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DolbyVisionRecord && Arrays.equals(bytes, ((DolbyVisionRecord) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
