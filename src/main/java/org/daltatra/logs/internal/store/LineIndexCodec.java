package org.daltatra.logs.internal.store;

import java.util.Arrays;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

/**
 * The packed encoding of one closed index block: lines refer to dictionary entries, so the columns
 * bit-pack down. Written through {@link #encode}, read through {@link View}.
 *
 * <p><b>Byte layout</b>, offsets from the value's start:
 *
 * <pre>
 *   0  int32  lines                  entries in the block
 *   4  uint8  timeBits               width of one group's time offset
 *   5  uint8  entryBits              width of one entry number
 *   6             2 bytes reserved
 *   8  int64  firstTime              the first line's arrival time, the base the times count from
 *  16  int32  dictionaryEntries
 *  20         4 bytes reserved
 *  24  dictionaryEntries * {@value #DICTIONARY_ENTRY_BYTES}-byte dictionary entries
 * </pre>
 *
 * <p>Then, from the next 8-byte boundary: one time offset per {@link #GROUP_LINES} lines, then one
 * entry number per line, each column zero-padded to whole 64-bit words, then {@code SLACK} zero
 * bytes. A dictionary entry is an int32 block id at 0, an int16 template id at 4 and an int16 first
 * row at 6.
 */
public final class LineIndexCodec {

  /** Lines per group time. */
  public static final int GROUP_LINES = 64;

  /** The 24-byte prologue at the value's start. */
  static final int HEADER_BYTES = 24;

  /** One dictionary entry; {@link View#block} and {@link View#template} read these. */
  static final int DICTIONARY_ENTRY_BYTES = 8;

  private static final int LINES = 0;
  private static final int TIME_BITS = 4;
  private static final int ENTRY_BITS = 5;
  private static final int FIRST_TIME = 8;
  private static final int DICTIONARY_ENTRIES = 16;

  // Zeroed bytes past the last column, so reads of a word past a packed value stay in bounds.
  private static final int SLACK = 16;

  // Group times in a full block.
  private static final int GROUPS = 64;

  /** The largest packed block. */
  public static final int MAX_BYTES = 41528;

  private MutableDirectBuffer out;
  private int position;
  private long pending;
  private int pendingBits;

  /**
   * Packs a closed block of {@code lines} raw 16-byte entries starting at {@code rawStart} into
   * {@code target} from offset 0. {@code entryOf[i]} and the {@code dictionary*} parallel arrays are
   * the block's dictionary. Returns the packed length, a multiple of 8.
   */
  public int encode(
      DirectBuffer raw,
      int rawStart,
      int lines,
      short[] entryOf,
      int dictionaryEntries,
      int[] dictionaryBlock,
      short[] dictionaryTemplate,
      int[] dictionaryFirstRow,
      MutableDirectBuffer target) {
    long firstTime = raw.getLong(rawStart + 0);
    int groups = groups(lines);
    // Only the last group's offset sizes the column, so raw times must not decrease.
    long largestOffset = groupTime(raw, rawStart, groups - 1) - firstTime;
    int timeBits = bitsFor(largestOffset);
    // With 300 entries, bitsFor(299) is 9. A single entry needs 0 bits, and every line then reads
    // entry 0.
    int entryBits = bitsFor(dictionaryEntries - 1);

    target.putInt(LINES, lines);
    target.putByte(TIME_BITS, (byte) timeBits);
    target.putByte(ENTRY_BITS, (byte) entryBits);
    target.putShort(6, (short) 0);
    target.putLong(FIRST_TIME, firstTime);
    target.putInt(DICTIONARY_ENTRIES, dictionaryEntries);
    target.putInt(20, 0);
    for (int entry = 0; entry < dictionaryEntries; entry++) {
      int at = HEADER_BYTES + entry * DICTIONARY_ENTRY_BYTES;
      target.putInt(at, dictionaryBlock[entry]);
      target.putShort(at + 4, dictionaryTemplate[entry]);
      target.putShort(at + 6, (short) dictionaryFirstRow[entry]);
    }
    out = target;
    position = align8(HEADER_BYTES + dictionaryEntries * DICTIONARY_ENTRY_BYTES);
    for (int group = 0; group < groups; group++) {
      put(groupTime(raw, rawStart, group) - firstTime, timeBits);
    }
    finishColumn();
    for (int line = 0; line < lines; line++) put(entryOf[line], entryBits);
    finishColumn();
    // value() may read a 64-bit word starting inside the last column word. The zeroed slack keeps
    // that read inside written bytes.
    target.setMemory(position, SLACK, (byte) 0);
    out = null;
    return position + SLACK;
  }

  private static long groupTime(DirectBuffer raw, int rawStart, int group) {
    return raw.getLong(rawStart + group * GROUP_LINES * 16
        + 0);
  }

  /** The group count for {@code lines} entries. */
  static int groups(int lines) {
    // 100 lines make 2 groups.
    return (lines + GROUP_LINES - 1) / GROUP_LINES;
  }

  /** Appends one {@code bits}-wide value, emitting each completed word in little-endian order. */
  private void put(long value, int bits) {
    if (bits == 0) return;
    // Values must fit in bits. Higher set bits would spill into the next value.
    pending |= value << pendingBits;
    pendingBits += bits;
    if (pendingBits >= 64) {
      out.putLong(position, pending);
      position += 8;
      pendingBits -= 64;
      // This keeps the bits of value that overflowed the written word. Going from 60 pending bits
      // with a 9-bit value leaves value >>> 4. The zero case is explicit because a Java shift by
      // 64 leaves value unchanged.
      pending = pendingBits == 0 ? 0 : value >>> (bits - pendingBits);
    }
  }

  /** Flushes a column's partial word and rounds up to the word boundary its successor starts on. */
  private void finishColumn() {
    if (pendingBits > 0) {
      out.putLong(position, pending);
      position += 8;
    }
    pending = 0;
    pendingBits = 0;
  }

  /** The bit width of the largest of {@code 0}-based values: 0 for a single-value column. */
  static int bitsFor(long largest) {
    // A largest value of 5 needs 3 bits. A negative largest value needs 64.
    return largest == 0 ? 0 : 64 - Long.numberOfLeadingZeros(largest);
  }

  /** {@code lines} values of {@code bits} each, rounded to whole 64-bit words. */
  static int columnBytes(int lines, int bits) {
    // 4096 lines of 12 bits are 768 words, or 6144 bytes. The long math keeps the product from
    // overflowing.
    return (int) (((long) lines * bits + 63) >>> 6) << 3;
  }

  static int align8(int value) {
    // 25 rounds up to 32.
    return (value + 7) & ~7;
  }

  /** The {@code index}th {@code bits}-wide value of the column at {@code columnStart}. */
  static long value(DirectBuffer buffer, int columnStart, int index, int bits) {
    if (bits == 0) return 0L;
    long bit = (long) index * bits;
    // Index 5 at 12 bits starts at bit 60, which is byte 7 with shift 4. Only widths above 56 can
    // need a second word.
    int at = columnStart + (int) (bit >>> 3);
    int shift = (int) (bit & 7);
    long word = buffer.getLong(at) >>> shift;
    if (bits + shift > 64) word |= buffer.getLong(at + 8) << (64 - shift);
    // At 64 bits the mask would be (1L << 64) - 1, which is 0, so the word is returned whole.
    return bits == 64 ? word : word & ((1L << bits) - 1);
  }

  /** A reusable, allocation-free reader over one packed value; not thread-safe. */
  public static final class View {
    // Per-entry running line counts, reused across calls.
    private final int[] counts = new int[4096];
    private DirectBuffer buffer;
    private int lines;
    private int timeBits;
    private int entryBits;
    private long firstTime;
    private int dictionary;
    private int dictionaryEntries;
    private int times;
    private int entries;

    public View wrap(DirectBuffer packed, int start) {
      buffer = packed;
      lines = packed.getInt(start + LINES);
      timeBits = packed.getByte(start + TIME_BITS);
      entryBits = packed.getByte(start + ENTRY_BITS);
      firstTime = packed.getLong(start + FIRST_TIME);
      dictionary = start + HEADER_BYTES;
      dictionaryEntries = packed.getInt(start + DICTIONARY_ENTRIES);
      times = start + align8(HEADER_BYTES + dictionaryEntries * DICTIONARY_ENTRY_BYTES);
      // This must match encode, where the time column is padded to whole words before the entry
      // column.
      entries = times + columnBytes(groups(lines), timeBits);
      return this;
    }

    public int lines() {
      return lines;
    }

    /** The arrival time of the first line of {@code group}. */
    public long groupTime(int group) {
      return firstTime + value(buffer, times, group, timeBits);
    }

    /** The block id of a line's dictionary entry. */
    public int block(int line) {
      return buffer.getInt(entryAt(line));
    }

    /** The template id of a line's dictionary entry. */
    public int template(int line) {
      return buffer.getShort(entryAt(line) + 4);
    }

    /**
     * Row offsets of {@code count} lines from {@code line}: each entry's first row plus the number
     * of earlier lines with that entry.
     */
    public void rows(int line, int count, int[] rows, int offset) {
      // Each call rescans every earlier line, so its cost grows with line. counts limits a block's
      // dictionary to 4096 entries.
      Arrays.fill(counts, 0, dictionaryEntries, 0);
      for (int earlier = 0; earlier < line; earlier++) {
        counts[(int) value(buffer, entries, earlier, entryBits)]++;
      }
      for (int i = 0; i < count; i++) {
        int entry = (int) value(buffer, entries, line + i, entryBits);
        rows[offset + i] =
            (buffer.getShort(dictionary + entry * DICTIONARY_ENTRY_BYTES + 6) & 0xFFFF)
                + counts[entry]++;
      }
    }

    /** The first of the groups of {@code count} lines whose time reaches {@code epochNanos}. */
    public int firstGroupAtOrAfter(long epochNanos, int count) {
      // Only the groups covering count lines are searched, not every group of the block.
      int lo = 0, hi = groups(count);
      while (lo < hi) { // group times ascend
        int mid = (lo + hi) >>> 1;
        if (groupTime(mid) < epochNanos) lo = mid + 1;
        else hi = mid;
      }
      return lo;
    }

    private int entryAt(int line) {
      return dictionary
          + (int) value(buffer, entries, line, entryBits) * DICTIONARY_ENTRY_BYTES;
    }
  }
}
