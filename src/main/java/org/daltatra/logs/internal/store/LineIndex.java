package org.daltatra.logs.internal.store;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import org.agrona.concurrent.UnsafeBuffer;

/** Maps view lines to the index blocks holding them, packed or still open. */
final class LineIndex implements AutoCloseable {

  /**
   * Window keys are this constant ORed with the slice shifted left by 20 and then with a window
   * number.
   */
  private static final long INDEX_KEYS = 0x20000000000L;

  /** Supplies the file that packed blocks are mapped from. */
  interface PackedFile {
    /** A retained channel on the packed file; pair with {@link #release}. */
    FileChannel acquirePacked();

    void release();
  }

  /** Reads the arrival times of view lines. */
  @FunctionalInterface
  interface Times {
    /** Writes {@code count} times starting at view line {@code first} into {@code into[0..count)}. */
    void read(long first, int count, long[] into);
  }

  private final long keys; // mapped-window key prefix for this slice, ORed with a window number
  private final PackedFile packed;
  private final SegmentedFile directory; // indexdir.dat's directory, 32 bytes per block
  private final MappedWindows windows;
  private final Supplier<AsynchronousFileChannel> openSlots; // open.dat, for open blocks only

  private final ThreadLocal<Cursor> cursors = ThreadLocal.withInitial(Cursor::new);

  /**
   * Each indexdir.dat block's first arrival time, cached so translating an instant costs one block
   * read. Grown under this object's lock; only ever appended to.
   */
  private long[] firstTimes = new long[1024];
  private int knownBlocks;

  LineIndex(
      Path root,
      int slice,
      MappedWindows windows,
      PackedFile packed,
      Supplier<AsynchronousFileChannel> openSlots) {
    // The low 20 bits are left for the window number, so a window number of 2^20 or more would
    // give a key that belongs to the next slice.
    this.keys = INDEX_KEYS | ((long) slice << 20);
    this.packed = packed;
    this.directory = SegmentedFile.openForReading(StoreLayout.indexDirectory(root), StoreLayout.INDEX_DIR_SEGMENT_BYTES);
    this.windows = windows;
    this.openSlots = openSlots;
  }

  /**
   * The view line of the first line at or after {@code from}, over a snapshot of {@code published}
   * lines. Narrows to a block via the cached first times of the blocks, then searches within it.
   */
  long firstAtOrAfter(long from, long published, Times times) {
    if (published == 0) return 0;
    // This is the published count divided by 4096, rounded up: 4096 lines give 1 block and 4097
    // give 2.
    long completed = ((published - 1) >>> 12) + 1; // blocks [0, completed) hold published lines
    int first;
    synchronized (this) {
      learnFirstTimes(completed);
      int lo = 0;
      int hi = (int) completed;
      // The search finds the first block whose first time is at or after from, so the block before
      // it starts before from.
      while (lo < hi) { // binary-search for the first block whose first time is at or after from
        int mid = (lo + hi) >>> 1;
        if (firstTimes[mid] < from) lo = mid + 1;
        else hi = mid;
      }
      first = lo;
    }
    if (first == 0) return 0; // from precedes every block, so the snapshot's first line
    long block = first - 1; // the block whose range holds `from`
    long base = block << StoreLayout.INDEX_BLOCK_SHIFT;
    // The last block may be partial. With 5000 published lines, block 1 starts at 4096 and holds
    // 904 of them.
    int lines = (int) Math.min(StoreLayout.INDEX_BLOCK_LINES, published - base);
    Cursor cursor = cursors.get();
    cursor.open(block, lines);
    int lo;
    int hi;
    try {
      // This can return base + lines when no line reaches from, which is the next block's first
      // line.
      if (cursor.window == null) return base + cursor.firstAtOrAfter(from, lines); // open block
      // Group 0's time is the block's first time, which is below from, so group is at least 1. If
      // no group reaches from, group is the group count and hi becomes lines.
      int group = cursor.view.firstGroupAtOrAfter(from, lines);
      // the line lies in the group before it; read that group's times to find the exact line
      lo = (group - 1) * LineIndexCodec.GROUP_LINES;
      hi = Math.min(lines, group * LineIndexCodec.GROUP_LINES);
    } finally {
      // The window is released before times.read runs, so no mapping stays held across that call.
      cursor.release();
    }
    long[] batch = new long[hi - lo];
    times.read(base + lo, hi - lo, batch);
    for (int i = 0; i < batch.length; i++) {
      if (batch[i] >= from) return base + lo + i;
    }
    // This can be the first line of the next block, or published itself.
    return base + hi; // no line of the group reaches the instant, so the line after it
  }

  /** Ensures {@code firstTimes} covers the first {@code blocks} blocks. Caller holds this. */
  private void learnFirstTimes(long blocks) {
    // Cached times are never reread, so a block's first time must not change once it is published.
    while (knownBlocks < blocks) {
      if (knownBlocks == firstTimes.length) firstTimes = Arrays.copyOf(firstTimes, knownBlocks * 2);
      // Directory entries are 32 bytes and the first time sits at +8. Block 3's time is at byte
      // 104.
      long entry = knownBlocks * 32L;
      firstTimes[knownBlocks] =
          directory
              .segmentFor(entry)
              .getLong(directory.offsetInSegment(entry) + StoreLayout.INDEX_DIR_FIRST_TIME);
      knownBlocks++;
    }
  }

  /**
   * Fills {@code blocks[i]}, {@code rows[i]} and, when {@code templates} is non-null,
   * {@code templates[i]} for the line {@code i} lines after view line {@code from}.
   */
  void entries(long from, int count, int[] blocks, int[] rows, int[] templates) {
    Cursor cursor = cursors.get();
    for (int done = 0; done < count; ) {
      long line = from + done;
      // A run never crosses a block end. From 4090 with count 10, block 0 gets 6 lines and block 1
      // gets 4.
      int offset = (int) (line & 0xfff);
      int run = Math.min(count - done, StoreLayout.INDEX_BLOCK_LINES - offset);
      // Passing offset + run makes an open block read only the slot bytes these lines need.
      cursor.open(line >>> StoreLayout.INDEX_BLOCK_SHIFT, offset + run);
      try {
        cursor.rows(offset, run, rows, done);
        for (int i = 0; i < run; i++) {
          blocks[done + i] = cursor.block(offset + i);
          if (templates != null) templates[done + i] = cursor.template(offset + i);
        }
      } finally {
        cursor.release();
      }
      done += run;
    }
  }

  /**
   * The mapped window's size: a full 1 MiB window, or what remains of the file from {@code offset}
   * when that is less. Queried at acquire time, as the file may grow.
   */
  private static int windowBytes(FileChannel file, long offset) {
    try {
      // Only the file's last window is shorter than 1 MiB. The min keeps the cast to int within
      // range.
      return (int) Math.min(StoreLayout.INDEX_WINDOW_BYTES, file.size() - offset);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** A thread's reader over one block at a time. */
  private final class Cursor {
    private final LineIndexCodec.View view = new LineIndexCodec.View(); // for packed blocks
    // open.dat slot runs (16 bytes/line, 4096 lines), read on demand.
    private final ByteBuffer rawBytes = ByteBuffer.allocateDirect(StoreLayout.INDEX_SLOT_BYTES);
    private final UnsafeBuffer raw = new UnsafeBuffer(rawBytes);
    private MappedWindows.Window window; // held open while a line is read out of it

    /** Resolves the {@code lines} lines of {@code block} from its indexdir.dat entry, packed or open. */
    void open(long block, int lines) {
      while (true) {
        long entry = block * StoreLayout.INDEX_DIR_ENTRY_BYTES;
        UnsafeBuffer directory = LineIndex.this.directory.segmentFor(entry);
        int at = LineIndex.this.directory.offsetInSegment(entry) + StoreLayout.INDEX_DIR_LOCATION;
        // The entry word is read again after the slot read. If the word is unchanged, the slot
        // bytes belong to this entry; otherwise the loop resolves the entry again, possibly as
        // packed.
        long word = directory.getLongVolatile(at);
        if (StoreLayout.codec(word) != StoreLayout.CODEC_PACKED) {
          // an open block: read its slot from open.dat
          readSlot(StoreLayout.offset(word), lines);
          if (directory.getLongVolatile(at) == word) return;
          continue; // the entry changed mid-read; resolve it again
        }
        // a packed block: map the 1 MiB window holding its offset
        long offset = StoreLayout.offset(word);
        // Offset 3,500,000 gives window 3, starting at 3,145,728, with the block at 354,272 inside
        // it.
        long index = offset / StoreLayout.INDEX_WINDOW_BYTES;
        long fileStart = index * StoreLayout.INDEX_WINDOW_BYTES;
        // An already mapped window is reused without acquiring the packed file.
        window = windows.acquireIfMapped(keys | index);
        if (window == null) {
          FileChannel channel = packed.acquirePacked();
          try {
            window =
                windows.acquire(
                    keys | index,
                    channel,
                    fileStart,
                    windowBytes(channel, fileStart));
          } finally {
            // The packed file is retained only around the acquire call.
            packed.release();
          }
        }
        view.wrap(window.buffer(), (int) (offset - fileStart));
        return;
      }
    }

    /** Reads the {@code lines} lines of an open block's slot from open.dat into {@link #rawBytes}. */
    private void readSlot(long slot, int lines) {
      AsynchronousFileChannel channel = openSlots.get();
      if (channel == null) {
        throw new IllegalStateException("an index block is open in indexdir.dat but open.dat is gone");
      }
      // lines is at most 4096, so lines * 16 always fits the 65536-byte buffer.
      rawBytes.clear().limit(lines * StoreLayout.INDEX_ENTRY_BYTES);
      try {
        while (rawBytes.hasRemaining()) {
          // Reads are positional at slot plus the bytes read so far, so a short read resumes where
          // it stopped.
          int n = channel.read(rawBytes, slot + rawBytes.position()).get();
          if (n < 0) throw new IllegalStateException("open.dat ends inside an index block's slot");
        }
      } catch (InterruptedException e) {
        // The interrupt flag is restored before the failure is reported.
        Thread.currentThread().interrupt();
        throw new IllegalStateException(e);
      } catch (ExecutionException e) {
        throw new UncheckedIOException(new IOException(e.getCause()));
      }
    }

    /** The arrival time of an open block's line. */
    long time(int i) {
      // Each slot line is laid out as time at 0, block int at 8, template short at 12 and row at
      // 14.
      return raw.getLong(i * StoreLayout.INDEX_ENTRY_BYTES + StoreLayout.INDEX_TIME);
    }

    /** The block id of a line. */
    int block(int i) {
      return window != null ? view.block(i) : raw.getInt(i * StoreLayout.INDEX_ENTRY_BYTES + StoreLayout.INDEX_BLOCK);
    }

    /** The template id of a line. */
    int template(int i) {
      return window != null
          ? view.template(i)
          : raw.getShort(i * StoreLayout.INDEX_ENTRY_BYTES + StoreLayout.INDEX_TEMPLATE);
    }

    /** Row offsets of lines {@code from}..{@code from + count}. */
    void rows(int from, int count, int[] into, int at) {
      if (window != null) {
        view.rows(from, count, into, at);
        return;
      }
      for (int i = 0; i < count; i++) {
        // The row is masked to 0..65535, matching the packed first row.
        into[at + i] =
            raw.getShort((from + i) * StoreLayout.INDEX_ENTRY_BYTES + StoreLayout.INDEX_ROW) & 0xFFFF;
      }
    }

    /** The first line of the open block at or after {@code epochNanos}. */
    int firstAtOrAfter(long epochNanos, int lines) {
      int lo = 0, hi = lines;
      while (lo < hi) {
        int mid = (lo + hi) >>> 1;
        if (time(mid) < epochNanos) lo = mid + 1;
        else hi = mid;
      }
      return lo;
    }

    /**
     * Releasing twice is harmless, since every call site releases in a finally.
     */
    void release() {
      if (window != null) {
        window.release();
        window = null;
      }
    }
  }

  @Override
  public void close() {
    // Only the directory is closed here. The windows, the packed file and open.dat come in from
    // outside.
    directory.close();
  }
}
