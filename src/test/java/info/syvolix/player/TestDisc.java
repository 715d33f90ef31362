/*
 * Builds a playable Blu-ray test disc from scratch: ffmpeg encodes one M2TS clip, the clip's
 * packets are scanned for random-access video entry points, and those points feed hand-written
 * CLPI, MPLS, index and MovieObject binaries. Every binary is assembled with Out, which writes
 * big-endian values. Each file has a 40-byte header whose offset fields are computed from the
 * lengths of the blocks after it, so adding bytes to a block shifts the later offsets
 * automatically. genisoimage then packs the folder into an ISO. Both tools must be on the PATH,
 * and either one failing stops the build with an IOException.
 */
package info.syvolix.player;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Test data: a small unencrypted Blu-ray disc, built as a BDMV folder and a UDF ISO from a 4 s clip
 * that ffmpeg makes (AVC video 0x1011, LPCM 0x1100, AC-3 0x1101). Playlist 00000 runs 4 s with
 * chapters at 0 and 2 s, playlist 00001 the first 2 s with chapters at 0 and 1 s. The HDMV menu
 * (first play and top menu) plays 00001 and then jumps to title 1, which plays 00000.
 */
final class TestDisc {
    private TestDisc() {}

    /** Builds the disc under dir: the folder dir/disc and the image dir/disc.iso. */
    static File build(File dir) throws Exception {
        File root = new File(dir, "disc"), bdmv = new File(root, "BDMV");
        // All three BDMV subfolders must exist before ffmpeg writes into STREAM and the later
        // writes go into CLIPINF and PLAYLIST.
        for (String sub : new String[]{"PLAYLIST", "CLIPINF", "STREAM"})
            Files.createDirectories(new File(bdmv, sub).toPath());
        File clip = new File(bdmv, "STREAM/00000.m2ts");
        // -mpegts_m2ts_mode writes 192-byte packets, a 4-byte prefix before each 188-byte TS
        // packet, which the scan below steps through. -g 24 at 24 fps gives a keyframe every
        // second.
        run("ffmpeg", "-hide_banner", "-loglevel", "error", "-y",
                "-f", "lavfi", "-i", "testsrc=size=160x90:rate=24",
                "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=48000",
                "-f", "lavfi", "-i", "sine=frequency=660:sample_rate=48000", "-t", "4",
                "-map", "0", "-map", "1", "-map", "2", "-c:v", "libx264", "-profile:v", "baseline",
                "-pix_fmt", "yuv420p", "-g", "24", "-b:v", "50k", "-c:a:0", "pcm_bluray", "-c:a:1", "ac3",
                "-b:a:1", "64k", "-ac", "2", "-f", "mpegts", "-mpegts_m2ts_mode", "1", clip.getPath());
        // Entry points: video packets that start a PES with the random access flag, with their PTS.
        byte[] ts = Files.readAllBytes(clip.toPath());
        List<long[]> points = new ArrayList<>();
        long last = 0;
        // Only whole 192-byte packets are read; a trailing partial packet is ignored.
        for (int p = 0; p + 192 <= ts.length; p += 192) {
            // Byte 5 is the TS header's second byte, after the 4-byte prefix and the sync byte.
            // Its low five bits and byte 6 form the 13-bit PID, and bits 4–5 of byte 7 are the
            // adaptation field control.
            int pid = (ts[p + 5] & 0x1f) << 8 | ts[p + 6] & 0xff, control = ts[p + 7] >> 4 & 3;
            // Only video packets with the payload-unit-start bit (0x40 of byte 5) begin a PES
            // header, so only those carry a PTS.
            if (pid != 0x1011 || (ts[p + 5] & 0x40) == 0) continue;
            // When an adaptation field is present (control bit 2), the PES starts after its length
            // byte plus that many bytes. The PTS is then read at PES bytes 9–13.
            int payload = p + 8 + ((control & 2) != 0 ? 1 + (ts[p + 8] & 0xff) : 0);
            // Reassembles the 33-bit PTS from its five PES header bytes, dropping the marker bits;
            // the result counts a 90 kHz clock.
            long pts = (ts[payload + 9] & 0x0eL) << 29 | (ts[payload + 10] & 0xffL) << 22
                    | (ts[payload + 11] & 0xfeL) << 14 | (ts[payload + 12] & 0xffL) << 7 | (ts[payload + 13] & 0xffL) >> 1;
            last = Math.max(last, pts);
            // The random-access indicator is bit 0x40 of the adaptation flags byte, which exists
            // only with an adaptation field. Each point stores the packet number and its PTS.
            if ((control & 2) != 0 && (ts[p + 9] & 0x40) != 0) points.add(new long[]{p / 192, pts});
        }
        // Disc times run on a 45 kHz clock, so 90 kHz PTS values are halved. out adds 3750 ticks,
        // one frame at 24 fps, to the last PTS so that the last frame is included. For example, a
        // first PTS of 126000 gives in = 63000, and 2 s later is 153000. With no entry point
        // found, get(0) throws.
        long in = points.get(0)[1] / 2, out = (last + 3750) / 2, second = 45000;
        write(new File(bdmv, "CLIPINF/00000.clpi"), clipInfo(ts.length / 192, in, out, points));
        write(new File(bdmv, "PLAYLIST/00000.mpls"), playlist(in, out, in, in + 2 * second));
        write(new File(bdmv, "PLAYLIST/00001.mpls"), playlist(in, in + 2 * second, in, in + second));
        write(new File(bdmv, "index.bdmv"), index());
        write(new File(bdmv, "MovieObject.bdmv"), movieObjects());
        run("genisoimage", "-quiet", "-udf", "-V", "TZDISC", "-o", new File(dir, "disc.iso").getPath(), root.getPath());
        return root;
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) throw new IOException(command[0] + " failed");
    }

    private static void write(File file, byte[] data) throws IOException {
        Files.write(file.toPath(), data);
    }

    /** Big-endian writer; block() prefixes a 32-bit length. */
    private static final class Out extends DataOutputStream {
        /**
         * bytes() may cast out because this constructor always wraps a ByteArrayOutputStream.
         */
        Out() { super(new ByteArrayOutputStream()); }
        byte[] bytes() { return ((ByteArrayOutputStream) out).toByteArray(); }
        Out text(String s) throws IOException { writeBytes(s); return this; }
        Out zeros(int n) throws IOException { write(new byte[n]); return this; }
        /**
         * The length counts only b, not its own 4 bytes, which is why every offset sum below adds
         * 4 per block.
         */
        Out block(byte[] b) throws IOException { writeInt(b.length); write(b); return this; }
    }

    private static byte[] clipInfo(int packets, long in, long out, List<long[]> points) throws IOException {
        Out info = new Out();
        // packets is the total count of 192-byte packets in the clip.
        info.writeShort(0); info.write(1); info.write(1); info.writeInt(0); info.writeInt(6_000_000); info.writeInt(packets);
        info.zeros(128); info.writeShort(30); info.write(0x80); info.text("HDMV").zeros(25);
        Out sequence = new Out();
        sequence.write(0); sequence.write(1); sequence.writeInt(0); sequence.write(1); sequence.write(0);
        // The sequence block carries the video PID and the clip's presentation span from in to out
        // in 45 kHz ticks.
        sequence.writeShort(0x1011); sequence.writeInt(0); sequence.writeInt((int) in); sequence.writeInt((int) out);
        Out program = new Out();
        // Three streams are declared, matching the three PIDs ffmpeg writes; the language codes
        // mirror the playlist's STN table.
        program.write(0); program.write(1); program.writeInt(0); program.writeShort(0x100); program.write(3); program.write(0);
        program.writeShort(0x1011); program.write(5); program.write(0x1b); program.write(0x62); program.zeros(3);
        program.writeShort(0x1100); program.write(5); program.write(0x80); program.write(0x31); program.text("eng");
        program.writeShort(0x1101); program.write(5); program.write(0x81); program.write(0x31); program.text("rus");
        // EP map for the video PID: one coarse entry per fine entry.
        Out map = new Out();
        int n = points.size();
        map.writeShort(1); map.write(0); map.write(1); map.writeShort(0x1011);
        // The coarse count n is split over the short, which holds its high bits after 1 << 2, and
        // the top 14 bits of the int. The int's low 18 bits hold the fine count, which is also n.
        // For n = 5 the int is 5 << 18 | 5.
        map.writeShort(1 << 2 | n >>> 14); map.writeInt((n & 0x3fff) << 18 | n); map.writeInt(14);
        // Offset of the fine table from the start of the coarse table: this 4-byte field plus 8
        // bytes per coarse entry, so 36 for n = 4.
        map.writeInt(4 + 8 * n);
        for (int i = 0; i < n; i++) {
            // Coarse entry i names fine entry i in its top bits and holds the PTS from bit 19 up.
            // The next int is the full packet number.
            map.writeInt(i << 14 | (int) (points.get(i)[1] >> 19 & 0x3fff));
            map.writeInt((int) points.get(i)[0]);
        }
        for (long[] point : points)
            map.writeInt(1 << 28 | (int) (point[1] >> 9 & 0x7ff) << 17 | (int) (point[0] & 0x1ffff));
        byte[] a = info.bytes(), s = sequence.bytes(), p = program.bytes(), m = map.bytes();
        // The header is 40 bytes: an 8-byte magic, four offsets, a zero int and 12 zero bytes.
        // Each block adds its 4-byte length, so a 170-byte info block puts the sequence block at
        // 214.
        int sequenceAt = 40 + 4 + a.length, programAt = sequenceAt + 4 + s.length, cpiAt = programAt + 4 + p.length;
        Out file = new Out();
        file.text("HDMV0200");
        file.writeInt(sequenceAt); file.writeInt(programAt); file.writeInt(cpiAt); file.writeInt(cpiAt + 4 + m.length);
        file.writeInt(0); file.zeros(12);
        // The closing zero int is an empty block, and the fourth header offset points at it.
        file.block(a).block(s).block(p).block(m).writeInt(0);
        return file.bytes();
    }

    private static byte[] playlist(long in, long out, long... marks) throws IOException {
        Out item = new Out();
        // The single play item names clip 00000 as M2TS and plays it from in to out.
        item.text("00000M2TS"); item.writeShort(1); item.write(0); item.writeInt((int) in); item.writeInt((int) out);
        item.zeros(8); item.write(0); item.write(0); item.writeShort(0);
        Out stn = new Out();
        // The STN header declares 1 video and 2 audio streams, and the loop writes them in that
        // order.
        stn.writeShort(0); stn.write(1); stn.write(2); stn.zeros(5); stn.zeros(5);
        int[][] streams = {{0x1011, 0x1b, 0x62}, {0x1100, 0x80, 0x31}, {0x1101, 0x81, 0x31}};
        // The video entry gets three zero bytes where each audio entry has a language code.
        String[] languages = {"\0\0\0", "eng", "rus"};
        for (int i = 0; i < 3; i++) {
            stn.write(9); stn.write(1); stn.writeShort(streams[i][0]); stn.zeros(6);
            stn.write(5); stn.write(streams[i][1]); stn.write(streams[i][2]); stn.text(languages[i]);
        }
        byte[] t = stn.bytes();
        item.writeShort(t.length); item.write(t);
        byte[] i = item.bytes();
        Out list = new Out();
        list.writeShort(0); list.writeShort(1); list.writeShort(0); list.writeShort(i.length); list.write(i);
        Out mark = new Out();
        mark.writeShort(marks.length);
        // Each mark is 14 bytes and holds its time in 45 kHz ticks, all on play item 0.
        for (long time : marks) { mark.write(0); mark.write(1); mark.writeShort(0); mark.writeInt((int) time); mark.writeShort(0xffff); mark.writeInt(0); }
        Out app = new Out();
        app.write(0); app.write(1); app.writeShort(0); app.zeros(8); app.writeShort(0);
        byte[] a = app.bytes(), l = list.bytes();
        // This uses the same 40-byte header layout as the clip info. The mark block starts after
        // the list block and its 4-byte length.
        int listAt = 40 + 4 + a.length;
        Out file = new Out();
        file.text("MPLS0200"); file.writeInt(listAt); file.writeInt(listAt + 4 + l.length); file.writeInt(0); file.zeros(20);
        file.block(a).block(l).block(mark.bytes());
        return file.bytes();
    }

    private static byte[] index() throws IOException {
        Out index = new Out();
        // First play and top menu: interactive HDMV object 0. Title 1: movie HDMV object 1.
        for (int object : new int[]{0, 0}) { index.writeInt(1 << 30); index.writeShort(1 << 14); index.writeShort(object); index.writeInt(0); }
        index.writeShort(1);
        index.writeInt(1 << 30); index.writeShort(0); index.writeShort(1); index.writeInt(0);
        Out file = new Out();
        // 78 is the index block's offset: the 40-byte header, plus the 4-byte length and 34 zero
        // bytes of the empty block written next.
        file.text("INDX0200"); file.writeInt(78); file.writeInt(0); file.zeros(24);
        file.writeInt(34); file.zeros(34);
        file.block(index.bytes());
        return file.bytes();
    }

    private static byte[] movieObjects() throws IOException {
        // Object 0: PlayPL 1, JumpTitle 1. Object 1: PlayPL 0, JumpObject 0.
        int[][][] objects = {{{0x22800000, 1}, {0x21810000, 1}}, {{0x22800000, 0}, {0x21800000, 0}}};
        Out body = new Out();
        body.writeInt(0); body.writeShort(objects.length);
        for (int[][] object : objects) {
            body.writeShort(0); body.writeShort(object.length);
            // Each command takes 12 bytes: the opcode word, its operand word and a zero third
            // word.
            for (int[] command : object) { body.writeInt(command[0]); body.writeInt(command[1]); body.writeInt(0); }
        }
        Out file = new Out();
        // A 40-byte header, then the object block.
        file.text("MOBJ0200"); file.writeInt(0); file.zeros(28);
        file.block(body.bytes());
        return file.bytes();
    }
}
