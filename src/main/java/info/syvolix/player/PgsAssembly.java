/*
 * Reassembles PGS subtitle segments from arbitrarily split byte chunks and repacks each completed
 * display set into a sample for an Output. accept gathers a 3-byte type-and-length header, then
 * the body, and hands each whole segment to consume. consume keeps the latest composition, caches
 * palettes and object data, and calls emit on an end segment. emit writes one composition,
 * palette, object and end segment per listed object into a single sample stamped with the
 * composition's time. reset drops any partial segment, the pending composition and all caches.
 */
package info.syvolix.player;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class PgsAssembly {
 interface Output {
  void sample(long timeUs, byte[] payload);
  default void unsupportedCrop() {
  }
 }

 private final Output output;
 /**
  * segment holds the bytes gathered so far, and pcs is the last composition segment still waiting
  * for an end segment.
  */
 private byte[] segment = new byte[3], pcs;
 /**
  * need is 3 while the header is read, then the full segment length.
  */
 private int used, need = 3;
 private long segmentTime, pcsTime;
 /**
  * Each palette array stores entries at their palette index, plus the id and version bytes in slot
  * 256.
  */
 private final Map<Integer, byte[][]> palettes = new HashMap<>();
 private final Map<Integer, java.io.ByteArrayOutputStream> objects = new HashMap<>();
 private final Set<Integer> complete = new HashSet<>();
 private int cacheBytes;

 PgsAssembly(Output output) {
  this.output = output;
 }

 void reset() {
  used = 0;
  need = 3;
  segment = new byte[3];
  pcs = null;
  clearCache();
 }

 private void clearCache() {
  palettes.clear();
  objects.clear();
  complete.clear();
  cacheBytes = 0;
 }

 void accept(byte[] payload, int offset, int size, long timeUs) {
  int position = offset;
  int remaining = size;
  while (remaining > 0) {
   // A segment takes the timestamp of the chunk its first byte arrived in.
   if (used == 0) segmentTime = timeUs;
   int count = Math.min(remaining, need - used);
   System.arraycopy(payload, position, segment, used, count);
   position += count;
   remaining -= count;
   used += count;
   if (used != need) continue;
   // After the 3-byte header, grow the buffer to the full segment length.
   if (need == 3) {
    // Length bytes 0x00 0x61 give 97, so the buffer grows to 100 bytes. A zero length is consumed
    // straight away as a 3-byte segment.
    int total = 3 + readUnsigned16(segment, 1);
    if (total > 3) {
     need = total;
     segment = Arrays.copyOf(segment, total);
     continue;
    }
   }
   consume(segment);
   segment = new byte[3];
   used = 0;
   need = 3;
  }
 }

 private static int readUnsigned16(byte[] data, int offset) {
  return (data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF;
 }

 private void consume(byte[] data) {
  int type = data[0] & 0xFF;
  // Presentation composition segment
  if (type == 0x16 && data.length >= 14) {
   // A set high bit in the composition state drops all earlier palettes and objects.
   if ((data[10] & 0x80) != 0) clearCache();
   pcs = data;
   pcsTime = segmentTime;
   return;
  }
  // Palette definition segment
  if (type == 0x14 && data.length >= 5 && (data.length - 5) % 5 == 0) {
   int paletteId = data[3] & 0xFF;
   // Once 16 palette ids are cached, new ids are ignored, but known ids can still be updated.
   if (palettes.size() >= 16 && !palettes.containsKey(paletteId)) return;
   byte[][] palette = palettes.computeIfAbsent(paletteId, value -> new byte[257][]);
   palette[256] = new byte[] {data[3], data[4]};
   // Entries are stored under their own index byte, so a later definition replaces single entries
   // and keeps the rest.
   for (int index = 5; index + 5 <= data.length; index += 5) palette[data[index] & 0xFF] = Arrays.copyOfRange(data, index, index + 5);
   return;
  }
  // Object definition segment
  if (type == 0x15 && data.length >= 7) {
   int objectId = readUnsigned16(data, 3);
   // Only a first-in-sequence fragment starts an object. Later fragments append to an object
   // already started, or are dropped.
   boolean first = (data[6] & 0x80) != 0;
   if (first) {
    if (data.length < 14) return;
    int width = readUnsigned16(data, 10), height = readUnsigned16(data, 12);
    int rleSize = (data[7] & 0xFF) << 16 | readUnsigned16(data, 8);
    // When an object is rejected here, its continuation fragments find no stream and are dropped
    // as well.
    if (width == 0 || height == 0 || width > 4096 || height > 2160 || rleSize > 8 * 1024 * 1024 || objects.size() > 64) return;
    // Replacing an object removes its old bytes from the total and marks it incomplete until its
    // last fragment arrives.
    java.io.ByteArrayOutputStream old = objects.remove(objectId);
    if (old != null) cacheBytes -= old.size();
    objects.put(objectId, new java.io.ByteArrayOutputStream());
    complete.remove(objectId);
   }
   java.io.ByteArrayOutputStream current = objects.get(objectId);
   if (current == null) return;
   // Passing 16 MiB clears every cache, not just this object, and the fragment is lost.
   if (cacheBytes + data.length > 16 * 1024 * 1024) {
    clearCache();
    return;
   }
   // The raw segment is stored with its header, so emit can copy object segments out unchanged.
   current.write(data, 0, data.length);
   cacheBytes += data.length;
   if ((data[6] & 0x40) != 0) complete.add(objectId);
   return;
  }
  // End of display set
  if (type == 0x80) emit();
 }

 private void emit() {
  byte[] currentPcs = pcs;
  if (currentPcs == null) return;
  int objectCount = currentPcs[13] & 0xFF;
  // A composition without objects becomes an empty sample, which clears the display at pcsTime.
  if (objectCount == 0) {
   output.sample(pcsTime, new byte[0]);
   pcs = null;
   return;
  }
  byte[][] palette = palettes.get(currentPcs[12] & 0xFF);
  // This exit, and the missing-object check below, keep pcs, so the next end segment retries with
  // whatever has arrived since.
  if (palette == null) return;
  java.io.ByteArrayOutputStream palettePayload = new java.io.ByteArrayOutputStream();
  // The palette body is the id and version bytes followed by each defined entry in index order.
  // Three entries give 2 + 15 = 17 bytes.
  palettePayload.write(palette[256], 0, 2);
  for (int index = 0; index < 256; index++) {
   if (palette[index] != null) palettePayload.write(palette[index], 0, 5);
  }
  byte[] paletteSegment = palettePayload.toByteArray();
  java.io.ByteArrayOutputStream sample = new java.io.ByteArrayOutputStream();
  int position = 14;
  // Each composition object becomes its own PCS + PDS + ODS + END display set.
  for (int index = 0; index < objectCount; index++) {
   if (position + 8 > pcs.length) return;
   int objectId = readUnsigned16(pcs, position);
   boolean cropped = (pcs[position + 3] & 0x80) != 0;
   // For a cropped object the Output is told, and an empty sample clears the screen instead.
   if (cropped) {
    output.unsupportedCrop();
    output.sample(pcsTime, new byte[0]);
    pcs = null;
    return;
   }
   java.io.ByteArrayOutputStream objectStream = objects.get(objectId);
   if (objectStream == null || !complete.contains(objectId)) return;
   // The rebuilt composition keeps the first 14 bytes and sets its body length to 19 and its
   // object count to 1. That makes a 22-byte segment holding one 8-byte object entry.
   byte[] header = Arrays.copyOf(pcs, 22);
   header[1] = 0;
   header[2] = 0x13;
   header[13] = 1;
   System.arraycopy(pcs, position, header, 14, 8);
   // Clears the cropped flag in the copied object entry.
   header[17] &= 0x7F;
   sample.write(header, 0, header.length);
   sample.write(0x14);
   // The length is written big-endian, and write keeps only the low byte of each int.
   sample.write(paletteSegment.length >> 8);
   sample.write(paletteSegment.length);
   sample.write(paletteSegment, 0, paletteSegment.length);
   byte[] object = objectStream.toByteArray();
   sample.write(object, 0, object.length);
   // A zero-length end segment closes each object's display set.
   sample.write(0x80);
   sample.write(0);
   sample.write(0);
    position += cropped ? 16 : 8;
   if (sample.size() > 16 * 1024 * 1024) return;
  }
  // All per-object display sets go out together as one sample, after which pcs is cleared.
  output.sample(pcsTime, sample.toByteArray());
  pcs = null;
 }
}
