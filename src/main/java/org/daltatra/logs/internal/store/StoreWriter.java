package org.daltatra.logs.internal.store;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.agrona.DirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;
import org.daltatra.logs.internal.settings.Messages;

/**
 * Writes a store: one header file, and per slice a folder, named for the
 * slice's start, holding that slice's data file, index files and block
 * directory.
 *
 * <p>{@link #full()} tells whether the store drops every new line.
 */
final class StoreWriter implements AutoCloseable {

    private static final int PACKED_SLACK = 512 * 1024;

    /**
     * 4194304-byte directory segments hold 65536 entries of 64 bytes.
     */
    private static final int SLOTS_A_SEGMENT = 1 << 16;

    /** The highest block id a new block may still take. */
    private final int lastBlockSlot = Tuning.intNumber("blockIds", Integer.MAX_VALUE) - 2 * SLOTS_A_SEGMENT;

    /** The most slices a run may hold before {@link #full()}. */
    private final int sliceLimit = Math.min(SLOTS_A_SEGMENT, Tuning.intNumber("slices", SLOTS_A_SEGMENT));

    /** Bits already noted in the header: 1 for 90% of the block ids, 2 for 90% of the slices, 4 for full. */
    private long room;
    /**
     * Read at every use, so templates added to the catalogue later are seen.
     */
    private final Supplier<TemplateCatalogue> catalogue;
    private FileChannel catalogueFile;

    /** The templates already written to the catalogue file. */
    private int catalogued;
    /**
     * Every refused line adds to this counter, as does drop.
     */
    private final AtomicLong dropped;
    private final SegmentedFile header;
    private SegmentedFile index;
    private SegmentedFile indexDirectory;
    private SegmentedFile directory;
    private BlockFile data;
    private final StringHeap strings;
    private final Path root;
    private final RollPolicy roll;

    /** The open slice's folder number; {@code -1} until the first line opens one. */
    private int slice = -1;

    /** The open slice's folder. */
    private Path sliceRoot;

    /** The open slice's start, in whole milliseconds. */
    private long sliceMillis;
    /**
     * The sequence, block id and index block number where the open slice began; directory and
     * index entries are written relative to them.
     */
    private long sliceFirstSequence;
    private int sliceFirstBlock;
    private long sliceFirstIndexBlock;

    /** When the open slice's time slice ends; {@link Long#MAX_VALUE} when slices do not roll by time. */
    private long nextRollTime = Long.MAX_VALUE;

    /** Set once the open slice has grown to its size; the next line rolls. */
    private boolean rollDue;

    /** The files of sealed slices, cut to their lengths at the graceful close. */
    private final List<Untrimmed> untrimmed = new ArrayList<>();

    /** The nanoseconds every roll has cost so far. */
    private final LongList rollNanos = new LongList();

    /** Where the roll time goes: seal, flush, closing the slice, opening the next. */
    private final long[] rollPhaseNanos = new long[4];

    /** The blocks every roll has sealed, so a seal's cost divides among them. */
    private long rollSealedBlocks;

    /** Passed to the symbol table. */
    private final int textWindow;
    private SymbolTable symbols;

    /** Whether blocks are packed when sealed. */
    private final boolean compress;

    /** Holds open blocks and open index blocks until their seal; its file is deleted when closed. */
    private final OpenBlocks open;

    /** The two slots the open index blocks take in turn. */
    private final long[] indexSlots = new long[2];

    /** Packs the open index block once it is sealed. */
    private final LineIndexCodec indexCodec = new LineIndexCodec();

    /** The encoded index block; never moved, never grown. */
    private final UnsafeBuffer packedIndex = new UnsafeBuffer(ByteBuffer.allocateDirect(41528));
    /** The number of the open index block in the run. */
    private long indexBlock;

    /** The segment holding the open index block's line entries. */
    private UnsafeBuffer indexSlot;
    private int indexSlotStart;

    /** The lines the open index block holds; sealed when it reaches 4096. */
    private int indexLines;

    /** The end of the open slice's index file. */
    private long indexEnd;

    /** Time spent sealing index blocks, in nanoseconds. */
    private long indexSealNanos;

    /** The bytes every earlier slice's index took, so sizes span a run. */
    private long indexBytesBefore;

    /** For each line of the open index block, its entry in the block's dictionary. */
    private final short[] indexEntryOf = new short[StoreLayout.INDEX_BLOCK_LINES];

    /** The block each dictionary entry of the open index block stands for. */
    private final int[] indexDictionaryBlock = new int[StoreLayout.INDEX_BLOCK_LINES];
    private final short[] indexDictionaryTemplate = new short[StoreLayout.INDEX_BLOCK_LINES];
    private final int[] indexDictionaryFirstRow = new int[StoreLayout.INDEX_BLOCK_LINES];

    /** The entries the open index block uses so far. */
    private int indexDictionaryEntries;

    /** Encodes each sealed block's columns. */
    private final BlockCodec codec = new BlockCodec();

    /** The grouping chosen for a template, by template name. */
    private final Map<String, Grouping> groups;

    /** Packs the columns of grouped blocks. */
    private final BlockCodec groupCodec = new BlockCodec();

    /** Allocated only by a template that chose a grouping, so most runs hold none. */
    private GroupScratch groupScratch;

    /** One null bitmap per nullable field of a block, reused across seals. */
    private long[][] nullBits = new long[0][];

    /** Receives each sealed block's packed bytes before they are written to the block file. */
    private final UnsafeBuffer packed;

    /** One end offset per column the seal packs: time, sequence, thread, the field columns. */
    private final int[] columnEnds = new int[3 + Template.MAX_FIELDS];

    /** The open block per template, indexed by template id. */
    private TemplateState[] states;

    /** The templates with an open block awaiting its seal. */
    private final List<TemplateState> active = new ArrayList<>();

    /** Blocks closed since the last flush, whose summaries it writes. */
    private final List<ClosedBlock> closedSinceFlush = new ArrayList<>();
    /**
     * The sequence the next stored line takes.
     */
    private long nextSequence;
    /**
     * The latest stored time; no stored line is placed before it.
     */
    private long lastTime;
    /**
     * The next free block id, run-wide; skipped ids are counted too.
     */
    private int blockCount;

    /** The blocks opened this run. */
    private long blocks;

    /** Set once the store has used every block id or every slice; read on any thread. */
    private volatile boolean spent;

    /** Where the store stopped taking lines; valid once {@link #spent} is set. */
    private long linesWhenFull;

    /** Bytes written to the block file this run; the index file excluded. */
    private long bytesWritten;
    // Time spent packing blocks into the compressed encoding.
    private long sealNanos;

    // Facts of all sealed rows for the store's compression ratio.
    private long sealedRows, sealedRawBytes, sealedStoredBytes;

    private final ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();

    /** The slots of {@link #threadsNoted}. */
    private static final int THREADS_NOTED = 16;

    /** The threads lines came from since the last flush. */
    private final IntSet threadsSinceFlush = new IntSet();

    /** The last thread noted per slot, so a thread is added to {@link #threadsSinceFlush} once an interval. */
    private final int[] threadsNoted = noThreads();

    /** What has been written to the thread directory, so new names are found by diff. */
    private final Map<Integer, String> threadNames = new HashMap<>();
    /**
     * Thread names are cut to these 256 bytes.
     */
    private final UnsafeBuffer nameBytes = new UnsafeBuffer(new byte[256]);

    /** Starts as the impossible id, so the first line notes its thread. */
    private int lastThread = Integer.MIN_VALUE;
    /**
     * The thread directory entries written so far; the header learns this count at each flush.
     */
    private long threadEntries;

    private final Checkpoint.Writer checkpoint;

    // True once the close has begun; passed to the checkpoint's due check.
    private boolean closing;

    /** The lost-line template, resolved on the first record that matches no template. */
    private final Supplier<Template> lostLines;
    /**
     * Set on the first unmatched record, so the lookup and its message happen once.
     */
    private boolean lostMet;
    private Template lost;

    /** The record stored for a lost line: time, thread, the unmatched record's type and length. */
    private final UnsafeBuffer lostRecord = new UnsafeBuffer(new byte[Long.BYTES + 2 * Integer.BYTES + 2 * Long.BYTES]);

    private final Messages messages;

    /** Whether a file that could not be trimmed was already reported. */
    private boolean notTrimmedSaid;

    StoreWriter(
            Path root,
            TemplateCatalogue initial,
            Supplier<TemplateCatalogue> catalogue,
            AtomicLong dropped,
            boolean compress,
            int textWindow,
            Checkpoint.Mode checkpoints,
            RollPolicy roll,
            Map<String, Grouping> groups,
            Supplier<Template> lostLines,
            Messages messages)
    {
        this.root = root;
        this.messages = messages;
        this.lostLines = lostLines;
        this.groups = groups;
        this.roll = roll;
        this.textWindow = textWindow;
        this.catalogue = catalogue;
        // The initial catalogue's templates count as catalogued, so writeCatalogue appends only
        // those added later.
        catalogued = initial.templates().size();
        this.dropped = dropped;

        // newStoreId never returns 0.
        var storeId = newStoreId();
        checkpoint = new Checkpoint.Writer( root, checkpoints, storeId, messages );

        this.compress = compress;
        open = new OpenBlocks( StoreLayout.open( root ), messages );
        // Each index slot holds 4096 lines of 16 bytes, 65536 bytes.
        indexSlots[ 0 ] = open.allocate( StoreLayout.INDEX_SLOT_BYTES );
        indexSlots[ 1 ] = open.allocate( StoreLayout.INDEX_SLOT_BYTES );
        // Only a compressing store packs; 4718592 bytes is 4 MiB plus 512 KiB.
        packed = compress ? new UnsafeBuffer( ByteBuffer.allocateDirect( StoreLayout.MAX_BLOCK_BYTES + PACKED_SLACK ) ) : null;
        header = SegmentedFile.openForWriting( StoreLayout.header( root ), 4096 );

        // A lock the file system refuses leaves the recording unlocked; that is
        // reported, not fatal.
        if( !header.lockForWriting( StoreLayout.HEADER_LOCK ) )
        {
            messages.line(
                    "the file system would not lock " + StoreLayout.header( root ) +
                    ", so this recording is unlocked: retention at another start judges it by its header's last write alone" );
        }

        strings = new StringHeap( StoreLayout.strings( root ) );
        symbols = SymbolTable.needed( initial )
                ? new SymbolTable( StoreLayout.symbols( root ), StoreLayout.symbolIndex( root ), initial, textWindow )
                : null;
        // One state slot per initial template id; addState grows the array for later ids.
        states = new TemplateState[ initial.maxId() + 1 ];

        // Maps the header's segment where the thread directory starts.
        header.segmentFor( StoreLayout.THREAD_TABLE );

        var seg = header.segmentFor( 0 );
        seg.putInt( StoreLayout.HEADER_VERSION, StoreLayout.VERSION );
        seg.putInt( StoreLayout.HEADER_DIRECTORY_SLOT, StoreLayout.DIRECTORY_SLOT_BYTES );
        seg.putLong( StoreLayout.HEADER_STORE_ID, storeId );
        seg.putLong( StoreLayout.HEADER_FIRST_SLICE, 0L );
        // The sequence at 64 and the block count at 128 start at 0, and every flush updates both.
        seg.putLongVolatile( StoreLayout.HEADER_PUBLISHED_SEQUENCE, 0L );
        seg.putLongVolatile( StoreLayout.HEADER_PUBLISHED_BLOCKS, 0L );
        // The magic is written last.
        seg.putLongVolatile( StoreLayout.HEADER_MAGIC, StoreLayout.MAGIC );
    }


    /** Opens the four files of a slice: its index, index directory, block directory and data. */
    private void openSliceFiles( Path dir )
    {
        try
        {
            // Index segments are 64 MiB and directory segments 4 MiB; sealIndexBlock and takeSlots
            // keep each entry within one segment.
            index = SegmentedFile.openForAppending( StoreLayout.index( dir ), StoreLayout.INDEX_SEGMENT_BYTES );
            indexDirectory = SegmentedFile.openForWriting( StoreLayout.indexDirectory( dir ), StoreLayout.INDEX_DIR_SEGMENT_BYTES );
            directory = SegmentedFile.openForWriting( StoreLayout.directory( dir ), StoreLayout.DIRECTORY_SEGMENT_BYTES );
            data = new BlockFile( StoreLayout.data( dir ) );
        }
        catch( RuntimeException failure )
        {
            // Closes whatever opened before the failure.
            closeSliceFiles( false );
            throw failure;
        }
        // The previous slice's index bytes join the run total only once every file has opened.
        indexBytesBefore += indexEnd;
        indexEnd = 0;
    }


    /**
     * Closes whatever {@link #openSliceFiles} opened, passing each file its
     * length, and throws the first failure once every file is closed.
     */
    private void closeSliceFiles( boolean cutData, long indexBytes, long indexDirectoryBytes, long directoryBytes )
    {
        // Fields are cleared before anything else runs, so a throwing close
        // cannot leave a later cleanup to close the same files again.
        var closingData = data;
        var closingIndex = index;
        var closingIndexDirectory = indexDirectory;
        var closingDirectory = directory;
        data = null;
        index = null;
        indexDirectory = null;
        directory = null;

        // The first failure is thrown; later ones are dropped, so every file still gets its close.
        RuntimeException failure = null;

        try
        {
            if( closingData != null )
            {
                notTrimmed( closingData.close( cutData ) );
            }
        }
        catch( RuntimeException closeFailed )
        {
            failure = closeFailed;
        }

        try
        {
            if( closingIndex != null )
            {
                notTrimmed( closingIndex.close( indexBytes ) );
            }
        }
        catch( RuntimeException closeFailed )
        {
            failure = failure != null ? failure : closeFailed;
        }

        try
        {
            if( closingIndexDirectory != null )
            {
                notTrimmed( closingIndexDirectory.close( indexDirectoryBytes ) );
            }
        }
        catch( RuntimeException closeFailed )
        {
            failure = failure != null ? failure : closeFailed;
        }

        try
        {
            if( closingDirectory != null )
            {
                notTrimmed( closingDirectory.close( directoryBytes ) );
            }
        }
        catch( RuntimeException closeFailed )
        {
            failure = failure != null ? failure : closeFailed;
        }

        if( failure != null )
        {
            throw failure;
        }
    }


    /// Closes whatever {@link #openSliceFiles} opened, passing no lengths.
    private void closeSliceFiles( boolean cutData )
    {
        closeSliceFiles( cutData, -1, -1, -1 );
    }

    /// Reports the first reason a file could not be trimmed.
    private void notTrimmed( String why )
    {
        if( why != null && !notTrimmedSaid )
        {
            notTrimmedSaid = true;
            messages.line( why );
        }
    }


    /**
     * Seals the open slice, if there is one, and opens the slice that holds
     * {@code time}, timing every roll but the first.
     */
    private void roll( long time )
    {
        var started = System.nanoTime();
        // The first line of a run only opens a slice and is not counted as a roll.
        var first = slice < 0;
        if( !first )
        {
            sealSlice();
        }
        var opening = System.nanoTime();
        openSlice( time );
        if( !first )
        {
            touchHeader();

            var done = System.nanoTime();
            rollPhaseNanos[ 3 ] += done - opening;
            rollNanos.add( done - started );
        }
    }

    /// Touches the header file.
    void touchHeader()
    {
        header.touch();
    }

    /**
     * Tells which of the recording's files was deleted while it was written:
     * the header, the checkpoint while it holds a file, and the open slice's
     * data file. Returns {@code null} when all are there.
     */
    String filesGone()
    {
        var paths = new Path[]
        {
                StoreLayout.header( root ),
                checkpoint.holdsFile() ? Checkpoint.path( root ) : null,
                sliceRoot == null ? null : StoreLayout.data( sliceRoot )
        };
        for( var path : paths )
        {
            if( path != null && Files.notExists( path ) )
            {
                return "the recording's files were deleted while it was written: " + path + " is gone";
            }
        }
        return null;
    }


    /**
     * Seals every block the open slice holds and its index, publishes them
     * with a flush, and closes the slice's files.
     */
    private void sealSlice()
    {
        var started = System.nanoTime();

        // Counted before sealActive, which empties the active list.
        rollSealedBlocks += active.size();

        sealActive();
        if( indexLines > 0 )
        {
            sealIndexBlock();
        }

        var sealed = System.nanoTime();
        // The flush writes the sealed blocks' summaries while the slice's directory is still open.
        flush();
        var published = System.nanoTime();
        closeSlice( true );
        rollPhaseNanos[ 0 ] += sealed - started;
        rollPhaseNanos[ 1 ] += published - sealed;
        rollPhaseNanos[ 2 ] += System.nanoTime() - published;
    }


    /** Seals every active block, adding each to the next flush; shared by a roll and the graceful close. */
    private void sealActive()
    {
        // Blocks sealed before a failure leave the active list all the same.
        var sealed = 0;
        // The loop only reads the list. Sealed blocks are removed afterwards in one step, and a
        // failed seal leaves that block and those after it active.
        try
        {
            for( var state : active )
            {
                if( compress )
                {
                    seal( state );
                }
                else
                {
                    data.closeBlock( state.fileOffset );
                }
                closedSinceFlush.add( state.closeBlock() );
                state.block = null;
                sealed++;
            }
        }
        finally
        {
            active.subList( 0, sealed ).clear();
        }
    }


    /// The rolls' cost as {@code [seal, flush, close, open]} nanoseconds,
    /// followed by the blocks the rolls sealed.
    long[] rollPhases()
    {
        return new long[]{ rollPhaseNanos[ 0 ], rollPhaseNanos[ 1 ], rollPhaseNanos[ 2 ], rollPhaseNanos[ 3 ], rollSealedBlocks };
    }


    /**
     * Writes the open slice's final facts into its block directory and closes
     * its files. At a roll the files are kept for trimming at the graceful
     * close; at the graceful close they are cut to their lengths, and so are
     * the earlier slices' files.
     */
    private void closeSlice( boolean rolling )
    {
        var dataBytes = data.end();
        var indexBytes = indexEnd;
        // 32 bytes per index directory entry: 10 index blocks in the slice take 320 bytes.
        var indexDirectoryBytes = ( indexBlock - sliceFirstIndexBlock ) * StoreLayout.INDEX_DIR_ENTRY_BYTES;
        var directoryBytes = StoreLayout.directoryEntry( blockCount - sliceFirstBlock );

        var facts = directory.segmentFor( 0 );
        facts.putLong( StoreLayout.SLICE_SEALED_LINES, nextSequence - sliceFirstSequence );
        facts.putLong( StoreLayout.SLICE_LAST_TIME, lastTime );
        facts.putLong( StoreLayout.SLICE_DATA_BYTES, dataBytes );
        facts.putLong( StoreLayout.SLICE_INDEX_BYTES, indexBytes );
        facts.putLong( StoreLayout.SLICE_INDEX_DIRECTORY_BYTES, indexDirectoryBytes );
        facts.putLong( StoreLayout.SLICE_DIRECTORY_BYTES, directoryBytes );
        // The block count is written last and volatile, so a reader that sees it also sees the
        // facts above.
        facts.putLongVolatile( StoreLayout.SLICE_SEALED_BLOCKS, blockCount - sliceFirstBlock );

        // A rolled slice's files are closed at full size; their lengths wait in untrimmed for the
        // graceful close or for release.
        if( rolling )
        {
            untrimmed.add( new Untrimmed( StoreLayout.data( sliceRoot ), dataBytes ) );
            untrimmed.add( new Untrimmed( StoreLayout.index( sliceRoot ), indexBytes ) );
            untrimmed.add( new Untrimmed( StoreLayout.indexDirectory( sliceRoot ), indexDirectoryBytes ) );
            untrimmed.add( new Untrimmed( StoreLayout.directory( sliceRoot ), directoryBytes ) );
            closeSliceFiles( false );
            return;
        }

        // At the graceful close, the open slice is cut as it closes, then every earlier slice.
        closeSliceFiles( true, indexBytes, indexDirectoryBytes, directoryBytes );
        trimEarlierSlices();
    }


    private void trimEarlierSlices()
    {
        for( var file : untrimmed )
        {
            notTrimmed( file.trim() );
        }
        untrimmed.clear();
    }


    /// One of a finished slice's files and the length it is cut to.
    private static final class Untrimmed
    {
        private final Path path;
        private final long length;

        private Untrimmed( Path path, long length )
        {
            this.path = path;
            this.length = length;
        }

        public Path path()
        {
            return path;
        }

        public long length()
        {
            return length;
        }

        @Override
        public boolean equals( Object other )
        {
            if( this == other )
            {
                return true;
            }
            if( !( other instanceof Untrimmed that ) )
            {
                return false;
            }
            return Objects.equals( path, that.path ) && length == that.length;
        }

        @Override
        public int hashCode()
        {
            var hash = 0;
            hash = 31 * hash + Objects.hashCode( path );
            hash = 31 * hash + Long.hashCode( length );
            return hash;
        }

        @Override
        public String toString()
        {
            return "Untrimmed[" +
                    "path=" + path + ", " +
                    "length=" + length + ']';
        }

        /** Cuts the tail, or tells why it could not. */
        String trim()
        {
            try( var channel = FileChannel.open( path, StandardOpenOption.WRITE ) )
            {
                // FileChannel.truncate leaves a file that is already shorter than length as it is.
                channel.truncate( length );
                return null;
            }
            catch( IOException failure )
            {
                return "could not trim " + path + " to " + length + " bytes: " + failure;
            }
        }
    }


    /// Under a time policy, a new slice begins at the last instant divisible
    /// by the period at or before {@code time}; otherwise at {@code time}.
    private long sliceStart( long time )
    {
        // Under a time policy, a slice opened because a period was crossed starts on the period:
        // with 60 s periods, a line at 125 s opens a slice at 120 s. A roll for any other reason
        // starts at the line's own time.
        return roll.kind() == RollPolicy.Kind.TIME && ( slice < 0 || time >= nextRollTime )
                ? Math.floorDiv( time, roll.periodNanos() ) * roll.periodNanos()
                : time;
    }


    /// Whether a slice starting for {@code time} would start in a later
    /// millisecond than the open one, whose folder name it must not share.
    private boolean mayStartSlice( long time )
    {
        // A slice's folder is named for its start, and createDirectory fails if the open slice
        // already has that millisecond's name. The roll then waits: with the open slice at
        // millisecond 1000, a roll due at 1000.4 ms keeps the line in the open slice.
        return slice < 0 || Math.floorDiv( sliceStart( time ), 1_000_000 ) > sliceMillis;
    }


    private void openSlice( long time )
    {
        // slice is the last index opened, so slice + 1 slices exist; the 65537th is refused.
        if( slice + 1 >= StoreLayout.MAX_SLICES )
        {
            throw new IllegalStateException( "a run holds at most 65536 slices" );
        }
        var start = sliceStart( time );
        var dir = root.resolve( StoreLayout.timeName( start ) );
        // A folder that already exists fails the create.
        try
        {
            Files.createDirectory( dir );
        }
        catch( IOException failure )
        {
            throw new UncheckedIOException( failure );
        }
        // Nothing moves until the folder exists, so a failed create leaves slice and sliceRoot
        // unchanged.
        slice++;
        sliceRoot = dir;
        sliceMillis = Math.floorDiv( start, 1_000_000 );
        sliceFirstSequence = nextSequence;
        sliceFirstBlock = blockCount;
        sliceFirstIndexBlock = indexBlock;

        openSliceFiles( dir );

        // The slice's facts are written before its magic, and the slice is
        // counted in the header after both.
        var facts = directory.segmentFor( 0 );
        facts.putLong( StoreLayout.SLICE_NUMBER, slice );
        facts.putLong( StoreLayout.SLICE_FIRST_SEQUENCE, nextSequence );
        facts.putLong( StoreLayout.SLICE_FIRST_BLOCK, blockCount );
        // The facts record the line's own time; the folder name uses the rounded start.
        facts.putLong( StoreLayout.SLICE_FIRST_TIME, time );
        facts.putLongVolatile( StoreLayout.SLICE_MAGIC, StoreLayout.SLICE_MAGIC_VALUE );

        header.segmentFor( 0 ).putLongVolatile( StoreLayout.HEADER_SLICES, slice + 1 );
        // Checked after the header counts the new slice.
        checkRoom();
        // The next roll falls one period past the line's period: with 60 s periods, a line at 125
        // s rolls at 180 s.
        nextRollTime = roll.kind() == RollPolicy.Kind.TIME
                ? ( Math.floorDiv( time, roll.periodNanos() ) + 1 ) * roll.periodNanos()
                : Long.MAX_VALUE;
        rollDue = false;
    }


    /// The nanoseconds of every roll so far.
    long[] rollNanos() { return rollNanos.toArray(); }


    private static long newStoreId()
    {
        long id = 0;
        var random = new SecureRandom();
        while( id == 0 )
        {
            id = random.nextLong();
        }
        return id;
    }


    void append( int recordType, DirectBuffer record, int at, int recordLength )
    {
        // A thread's name arrives as a record of its own type and holds no line.
        if( recordType == LogEngine.THREAD_NAME_RECORD )
        {
            // The thread id sits at offset 8 and the name's unsigned 16-bit length at 16, with the
            // name's bytes after it. Names are handled before the spent check, so they are still
            // recorded once the store drops lines. An unchanged name writes nothing.
            var thread = record.getInt( at + LogEngine.RECORD_THREAD );
            var length = record.getShort( at + LogEngine.RECORD_FIELDS ) & 0xFFFF;
            var name = record.getStringWithoutLengthUtf8( at + LogEngine.RECORD_FIELDS + 2, length );
            if( !name.equals( threadNames.get( thread ) ) )
            {
                recordThreadName( thread, nextSequence, name );
            }
            return;
        }

        // From here on, every refused line only counts as dropped.
        if( spent )
        {
            dropped.incrementAndGet();
            return;
        }

        // Types from 65536 up carry a null bitmap after the fixed fields; 65539, for one, is
        // template 3 with nulls.
        var hasNulls = recordType >= LogEngine.NULLS_RECORD;
        var templateId = hasNulls ? recordType - LogEngine.NULLS_RECORD : recordType;
        // A template id beyond the states array, or one with no state yet, is looked up in the
        // current catalogue, so templates added after the start are found.
        var known = templateId < states.length ? states[ templateId ] : null;
        var checked = known != null ? known.template : catalogue.get().template( templateId );
        // An unknown type, or a record too short for its template's strings, is not read; a lost
        // line stands for it.
        if( checked == null || !fits( checked, hasNulls, record, at, recordLength ) )
        {
            storeLost( recordType, record, at, recordLength );
            return;
        }

        // A clock stepping back must not order a line before one already stored.
        var time = Math.max( record.getLong( at + 0 ), lastTime );

        // A line that needs a new block id or a new slice the store has no
        // room for is dropped.
        var rolls = ( time >= nextRollTime || rollDue || slice < 0 ) && mayStartSlice( time );
        // A new block id is needed when the line rolls, when its template has no open block, or
        // when that block is full. Only a roll also needs a slice. The check comes before any
        // state changes, so a dropped line leaves no sequence, block or index entry behind.
        // idsLeft and sliceLeft mark the store spent as they refuse.
        if( ( ( rolls || known == null || known.block == null || known.rows == known.capacity ) && !idsLeft() ) || ( rolls && !sliceLeft() ) )
        {
            dropped.incrementAndGet();
            return;
        }

        if( rolls )
        {
            // The roll runs before the line is taken, so the line lands in the new slice.
            roll( time );
        }
        // lastTime moves only for lines that are stored, so the next line is clamped to the latest
        // stored time.
        lastTime = time;
        var state = known != null ? known : addState( checked );
        if( state.block == null || state.rows == state.capacity )
        {
            openBlock( state );
        }
        // Sequences go only to stored lines, so drops leave no gaps in them.
        var sequence = nextSequence++;
        var row = state.rows++;
        state.lines++;

        var block = state.block;
        var columns = state.columnOffsets;
        // Columns 0, 1 and 2 are time, sequence and thread; field n is column 3 + n.
        block.putLong( columns[ 0 ] + row * Long.BYTES, time );
        block.putLong( columns[ 1 ] + row * Long.BYTES, sequence );
        var thread = record.getInt( at + LogEngine.RECORD_THREAD );
        block.putInt( columns[ 2 ] + row * Integer.BYTES, thread );
        // Only a change of thread reaches noteThread, so a run of lines from one thread costs one
        // compare.
        if( thread != lastThread )
        {
            noteThread( thread );
        }

        state.observeThread( thread );
        state.observeTime( time );
        var template = state.template;
        var fields = at + LogEngine.RECORD_FIELDS;
        // fits has already turned away a null bitmap on a template without nullable fields.
        var nulls = hasNulls && template.nullable()
                ? fields + template.recordNulls()
                : -1;
        // Variable-length values follow the fixed fields and the null bitmap, in field order.
        // stringAt walks them and must advance past every string field, null or not.
        var stringAt = fields + template.fixedRecordBytes() + ( nulls >= 0 ? template.recordNullBytes() : 0 );
        for( var field = 0; field < template.fieldCount(); field++ )
        {
            // Bit field & 7 of byte field / 8: field 10 reads bit 2 of the bitmap's second byte.
            if( nulls >= 0 && ( ( record.getByte( nulls + ( field >>> 3 ) ) >>> ( field & 7 ) ) & 1 ) != 0 )
            {
                stringAt = putNull( state, field, record, stringAt, row );
                continue;
            }
            var column = columns[ 3 + field ];
            switch( template.fieldType( field ) )
            {
                case LONG -> {
                    var value = record.getLong( fields + template.recordOffset( field ) );
                    block.putLong( column + row * Long.BYTES, value );
                    state.observeLong( field, value );
                }
                case INT -> {
                    var value = record.getInt( fields + template.recordOffset( field ) );
                    block.putInt( column + row * Integer.BYTES, value );
                    state.observeLong( field, value );
                }
                case DOUBLE -> {
                    var value = record.getDouble( fields + template.recordOffset( field ) );
                    block.putDouble( column + row * Double.BYTES, value );
                    state.observeDouble( field, value );
                }
                // A string keeps only its heap reference; it adds nothing to the block summary.
                case STRING -> {
                    var length = record.getShort( stringAt ) & 0xFFFF;
                    block.putLong( column + row * Long.BYTES, strings.append( record, stringAt + 2, length ) );
                    stringAt += 2 + length;
                }
                // symbolCode returns -1 once the field's symbol space is full; that value is
                // stored as it is, cut to 16 bits here.
                case SYMBOL -> {
                    var length = record.getShort( stringAt ) & 0xFFFF;
                    var code = symbolCode( templateId, field, record, stringAt + 2, length );
                    block.putShort( column + row * Short.BYTES, (short) code );
                    state.observeLong( field, code );
                    stringAt += 2 + length;
                }
                case WIDE_SYMBOL -> {
                    var length = record.getShort( stringAt ) & 0xFFFF;
                    var code = symbolCode( templateId, field, record, stringAt + 2, length );
                    block.putInt( column + row * Integer.BYTES, code );
                    state.observeLong( field, code );
                    stringAt += 2 + length;
                }
                case TEXT -> {
                    // A value without a code is stored as a string reference with the top bit set.
                    var length = record.getShort( stringAt ) & 0xFFFF;
                    // Unlike SYMBOL, a negative code here is not reported as a full space; the
                    // value goes to the string heap instead.
                    var code = symbols.code( templateId, field, record, stringAt + 2, length );
                    // A heap reference is a position shifted left 16 bits, so its top bit stays
                    // clear for any heap under 2^47 bytes, and the set bit tells it from a code.
                    // Code 5 is stored as 5; a 7-byte value at heap position 32 is stored as (32
                    // << 16 | 7) with the top bit set.
                    var value = code >= 0 ? (long) code : ( strings.append( record, stringAt + 2, length ) | 0x8000000000000000L );
                    block.putLong( column + row * Long.BYTES, value );
                    state.observeLong( field, value );
                    stringAt += 2 + length;
                }
                default -> throw new IllegalStateException( "unknown field type" );
            }
        }

        // Every line also gets an entry in the open index block.
        if( indexLines == 0 )
        {
            // An index block opens with the first line after a seal, which may be the roll above.
            startIndexBlock( time );
        }
        // Each index entry takes 16 bytes: time, block id, template id and row. The 4096th line
        // fills the 65536-byte slot exactly, so the block seals right after it.
        var entry = indexSlotStart + indexLines * StoreLayout.INDEX_ENTRY_BYTES;
        indexSlot.putLong( entry, time );
        indexSlot.putInt( entry + Long.BYTES, state.blockId );
        indexSlot.putShort( entry + Long.BYTES + Integer.BYTES, (short) templateId );
        indexSlot.putShort( entry + Long.BYTES + Integer.BYTES + Short.BYTES, (short) row );
        // indexEntry runs after the row is taken, so a block's dictionary entry records that
        // block's first row in this index block.
        indexEntryOf[ indexLines ] = (short) indexEntry( state, templateId, row );
        if( ++indexLines == StoreLayout.INDEX_BLOCK_LINES )
        {
            sealIndexBlock();
        }
    }


    private static boolean fits( Template template, boolean hasNulls, DirectBuffer record, int at, int length )
    {
        // A record may carry nulls only for a template that has nullable fields.
        if( hasNulls && !template.nullable() )
        {
            return false;
        }

        var end = at + length;
        // The record holds 16 bytes of time and thread, then the fixed fields, the null bitmap
        // when present, and one 2-byte length and its bytes per string. With 12 fixed bytes, no
        // nulls and one 5-byte string, it needs at least 16 + 12 + 2 + 5 = 35 bytes.
        var next = at + 16 + template.fixedRecordBytes() + ( hasNulls ? template.recordNullBytes() : 0 );
        for( var text = 0; text < template.stringFields(); text++ )
        {
            // The length prefix itself must fit before it is read.
            if( next + Short.BYTES > end )
            {
                return false;
            }
            next += Short.BYTES + ( record.getShort( next ) & 0xFFFF );
        }
        return next <= end;
    }


    /// Stores a line of the lost-line template in place of an unmatched record.
    private void storeLost( int recordType, DirectBuffer record, int at, int length )
    {
        // The lost-line template is resolved once. If it is null, every later unmatched record is
        // only counted as dropped.
        if( !lostMet )
        {
            lostMet = true;
            messages.line( "a record of type " + recordType + " and " + length + " bytes did not match a template, " +
                           "so a lost line of the daltatra logger is stored in its place" );
            lost = lostLines.get();
        }
        if( lost == null )
        {
            dropped.incrementAndGet();
            return;
        }

        // A record shorter than 16 bytes has no thread id, so 0 is stored.
        var thread = length >= LogEngine.RECORD_FIELDS ? record.getInt( at + LogEngine.RECORD_THREAD ) : 0;
        // The lost record takes the wall clock in nanoseconds, not the unmatched record's time.
        // Its 32 bytes hold the time at 0 and the thread at 8, then the type and length as two
        // longs at 16 and 24, where a record's fields begin.
        lostRecord.putLong( LogEngine.RECORD_TIME, Math.multiplyExact( System.currentTimeMillis(), 1_000_000L ) );
        lostRecord.putInt( LogEngine.RECORD_THREAD, thread );
        lostRecord.putLong( LogEngine.RECORD_FIELDS, recordType );
        lostRecord.putLong( 24, length );
        // The lost line goes through append like any record, so it takes a sequence, a block and
        // an index entry, and can be dropped in the same ways.
        append( lost.id(), lostRecord, 0, lostRecord.capacity() );
    }


    private void startIndexBlock( long firstTime )
    {
        // Open index blocks take the two slots by the parity of their number: block 6 takes slot
        // 0, block 7 slot 1.
        var slot = indexSlots[ (int) ( indexBlock & 1 ) ];
        indexSlot = open.segment( slot );
        indexSlotStart = open.inSegment( slot );
        // The dictionary starts empty for every index block; indexEntry sees the change through
        // the block number.
        indexDictionaryEntries = 0;

        // The entry's first time is readable before the block is sealed.
        var entry = ( indexBlock - sliceFirstIndexBlock ) * StoreLayout.INDEX_DIR_ENTRY_BYTES;
        // Index directory entries are 32 bytes each, counted from the slice's first index block.
        var dir = indexDirectory.segmentFor( entry );
        var at = indexDirectory.offsetInSegment( entry );
        dir.putLong( at + StoreLayout.INDEX_DIR_FIRST_TIME, firstTime );
        // The location is stored last and volatile, so a reader that finds it also finds the first
        // time. Kind 1 points at the open slot until the seal replaces it.
        dir.putLongVolatile( at + StoreLayout.INDEX_DIR_LOCATION, StoreLayout.location( StoreLayout.CODEC_OPEN, slot ) );
    }


    private int indexEntry( TemplateState state, int templateId, int row )
    {
        // A template gets a new dictionary entry when the index block changes, or when its own
        // block changes within it, so each entry names one block. Three templates interleaving,
        // each in one block, give three entries. There is at most one new entry per line, so 4096
        // entries always suffice.
        if( state.indexBlock != indexBlock || state.indexBlockId != state.blockId )
        {
            state.indexBlock = indexBlock;
            state.indexBlockId = state.blockId;
            state.indexEntry = indexDictionaryEntries;
            indexDictionaryBlock[ indexDictionaryEntries ] = state.blockId;
            indexDictionaryTemplate[ indexDictionaryEntries ] = (short) templateId;
            indexDictionaryFirstRow[ indexDictionaryEntries ] = row;
            indexDictionaryEntries++;
        }
        return state.indexEntry;
    }


    /**
     * Packs the open index block into the index file after the previous one,
     * and publishes it in the index directory.
     */
    private void sealIndexBlock()
    {
        var started = System.nanoTime();
        var bytes = indexCodec.encode( indexSlot, indexSlotStart, indexLines, indexEntryOf,
                indexDictionaryEntries, indexDictionaryBlock, indexDictionaryTemplate, indexDictionaryFirstRow,
                packedIndex );

        // A block starts on 64 bytes and never straddles a megabyte.
        var at = ( indexEnd + 63 ) & ~63L;
        // With indexEnd at 1000, the block starts at 1024. A 2000-byte block at 1047552 would end
        // at 1049551, past the megabyte at 1048576, so it starts at 1048576 instead.
        if( at / StoreLayout.INDEX_WINDOW_BYTES != ( at + bytes - 1 ) / StoreLayout.INDEX_WINDOW_BYTES )
        {
            at = ( at / StoreLayout.INDEX_WINDOW_BYTES + 1 ) * StoreLayout.INDEX_WINDOW_BYTES;
        }

        index.segmentFor( at ).putBytes( index.offsetInSegment( at ), packedIndex, 0, bytes );
        indexEnd = at + bytes;

        // The last line's time is read from its entry: 16 bytes each, with the time first.
        var lastTime = indexSlot.getLong( indexSlotStart + ( indexLines - 1 ) * StoreLayout.INDEX_ENTRY_BYTES );
        var entry = ( indexBlock - sliceFirstIndexBlock ) * StoreLayout.INDEX_DIR_ENTRY_BYTES;
        var dir = indexDirectory.segmentFor( entry );
        var entryAt = indexDirectory.offsetInSegment( entry );
        dir.putLong( entryAt + StoreLayout.INDEX_DIR_LAST_TIME, lastTime );
        dir.putInt( entryAt + StoreLayout.INDEX_DIR_PACKED_BYTES, bytes );
        dir.putInt( entryAt + StoreLayout.INDEX_DIR_LINES, indexLines );
        // Kind 2 with the file offset replaces the open slot's location. It is published last, so
        // the times, size and line count above are seen with it.
        dir.putLongVolatile( entryAt + StoreLayout.INDEX_DIR_LOCATION, StoreLayout.location( StoreLayout.CODEC_PACKED, at ) );

        // indexBlock counts across slices; each slice's directory entries are relative to
        // sliceFirstIndexBlock.
        indexBlock++;
        indexLines = 0;
        indexSealNanos += System.nanoTime() - started;
        noteSliceSize();
    }


    /// Marks a roll due once the open slice reaches the policy's size, or its
    /// data file reaches its limit.
    private void noteSliceSize()
    {
        // Under a size policy, the data bytes and index bytes count together.
        if( roll.kind() == RollPolicy.Kind.SIZE && data.end() + indexEnd >= roll.bytes() )
        {
            rollDue = true;
        }
        if( data.end() >= StoreLayout.SLICE_DATA_LIMIT )
        {
            rollDue = true;
        }
    }


    /** The index's seal nanoseconds, blocks and bytes this run. */
    long[] indexStats()
    {
        return new long[]{ indexSealNanos, indexBlock, indexBytesBefore + indexEnd };
    }


    /** The seal nanoseconds, sealed rows, and their raw and stored bytes. */
    long[] sealStats()
    {
        return new long[]{ sealNanos, sealedRows, sealedRawBytes, sealedStoredBytes };
    }


    long nextSequence()
    {
        return nextSequence;
    }


    /** The lines stored for a template this run. */
    long storedLines( int templateId )
    {
        var current = states;
        var state = templateId < current.length ? current[ templateId ] : null;
        return state == null ? 0L : state.lines;
    }


    /** The bytes the store has written this run, text, index and directories included. */
    long bytesWritten()
    {
        var text = strings.bytesUsed() + ( symbols != null ? symbols.bytesUsed() : 0L );
        // Each index block adds a 32-byte directory entry and each block id a 64-byte one; skipped
        // ids count too.
        return bytesWritten + text + indexBytesBefore + indexEnd + indexBlock * 32L + blockCount * 64L;
    }


    int blockCount()
    {
        return blockCount;
    }


    long blocks()
    {
        return blocks;
    }


    /// Seals the active blocks, publishes them, marks the header closed, and
    /// closes every file. A failure before the files close releases them.
    @Override
    public void close()
    {
        try
        {
            // Uncompressed blocks already sit in the data file; only packed ones need sealing, and
            // only while a slice is open.
            if( compress && data != null )
            {
                sealActive();
            }
            // closing is set before the final flush, so the flush's checkpoint check knows the
            // close has begun.
            closing = true;
            if( indexLines > 0 )
            {
                sealIndexBlock();
            }
            flush();
        }
        catch( RuntimeException failure )
        {
            release();
            throw failure;
        }
        // With no open slice, only the earlier slices' files are trimmed.
        if( data != null )
        {
            closeSlice( false );
        }
        else
        {
            trimEarlierSlices();
        }
        open.close();
        strings.close();
        if( symbols != null )
        {
            symbols.close();
        }
        closeCatalogue();
        // The closed mark at 384 goes into the header only after the slice, the open-blocks file,
        // the strings, the symbols and the catalogue are closed.
        header.segmentFor( 0 ).putLongVolatile( 384, 1L );
        touchHeader();
        header.close();
        checkpoint.close();
    }


    private void closeCatalogue()
    {
        if( catalogueFile == null )
        {
            return;
        }
        try
        {
            catalogueFile.close();
        }
        catch( IOException failure )
        {
            throw new UncheckedIOException( failure );
        }
        finally
        {
            // Cleared even when close throws, so release does not close the channel again.
            catalogueFile = null;
        }
    }


    /// Closes every file the writer holds without sealing or publishing.
    void release()
    {
        // A failed catalogue close must not keep the other files open.
        try
        {
            closeCatalogue();
        }
        catch( UncheckedIOException ignored )
        {
            // The rest is released all the same.
        }
        trimEarlierSlices();
        closeSliceFiles( false );
        // Unlike close, this keeps the open-blocks file on disk.
        open.release();
        strings.close();
        if( symbols != null )
        {
            symbols.close();
        }
        header.close();
        checkpoint.close();
    }


    // Appends the catalogue lines of the templates added since the last write.
    private void writeCatalogue()
    {
        var templates = catalogue.get().templates();
        if( catalogued == templates.size() )
        {
            return;
        }
        try
        {
            // Opened at the first new template and kept until close. Without CREATE, the catalogue
            // file must already exist; APPEND puts every line at its end.
            if( catalogueFile == null )
            {
                catalogueFile = FileChannel.open(
                        StoreLayout.catalogue( root ),
                        StandardOpenOption.WRITE,
                        StandardOpenOption.APPEND );
            }
            while( catalogued < templates.size() )
            {
                var line = ByteBuffer.wrap( ( templates.get( catalogued ).toCatalogueLine() + "\n" )
                        .getBytes( StandardCharsets.UTF_8 ) );
                // A channel may write only part of the buffer, so this loops until the whole line
                // is out.
                while( line.hasRemaining() )
                {
                    catalogueFile.write( line );
                }
                // The count moves only after a whole line is written, so a template whose write
                // failed is tried again at the next call.
                catalogued++;
            }
        }
        catch( IOException failure )
        {
            throw new UncheckedIOException( failure );
        }
    }

    /** Publishes the catalogue, symbols, thread names and block summaries written since the previous flush. */
    void flush()
    {
        // The catalogue, symbols and thread names are written before any block summary or header
        // count of this flush.
        writeCatalogue();
        if( symbols != null )
        {
            symbols.publish();
        }
        checkThreadNames();

        // Thread names go out before the summaries that reference them.
        header.segmentFor( 0 ).putLongVolatile( StoreLayout.HEADER_THREADS, threadEntries );
        // Closed blocks are written once, then dropped from the list.
        for( var closed : closedSinceFlush )
        {
            writeSummary( closed.layout(), closed.blockId(), closed.rows(), closed.summary(), closed.threads(), closed.threadCount(), closed.nullFields() );
        }
        closedSinceFlush.clear();
        for( var state : active )
        {
            // An open block is written again only when it has grown or been replaced since the
            // last flush.
            if( state.blockId == state.publishedBlock && state.rows == state.publishedRows )
            {
                continue;
            }
            writeSummary( state.layout, state.blockId, state.rows, state.summary(), state.threads, state.threadCount, state.nullFields );
            state.publishedBlock = state.blockId;
            state.publishedRows = state.rows;
        }
        // The header counts follow the summaries: dropped at 192, block count at 128, and the
        // sequence at 64 last.
        var head = header.segmentFor( 0 );
        head.putLongVolatile( StoreLayout.HEADER_DROPPED_LINES, dropped.get() );
        head.putLongVolatile( StoreLayout.HEADER_PUBLISHED_BLOCKS, blockCount );
        head.putLongVolatile( StoreLayout.HEADER_PUBLISHED_SEQUENCE, nextSequence );

        writeCheckpoint();
    }


    /// Writes a checkpoint when one is due, describing the store the flush
    /// above published and its active blocks.
    private void writeCheckpoint()
    {
        var token = checkpoint.due( nextSequence, closing );
        // A negative token means no checkpoint is due.
        if( token < 0 )
        {
            return;
        }
        // At most 32768 symbol spaces are described.
        var spaces = symbols != null ? Math.min( symbols.spaces(), 32768 ) : 0;
        // 0 when no index block is open.
        var openIndex = indexLines > 0
                ? StoreLayout.location( StoreLayout.CODEC_OPEN, indexSlots[ (int) ( indexBlock & 1 ) ] )
                : 0L;
        checkpoint.begin( token, nextSequence, blockCount, threadEntries, dropped.get(), data != null ? data.end() : 0L, strings.bytesUsed(),
                symbols != null ? symbols.end() : 0L, indexEnd, openIndex,
                spaces, active.size(), slice, sliceFirstSequence, sliceFirstBlock );
        for( var space = 0; space < spaces; space++ )
        {
            checkpoint.symbolSpace( symbols.count( space ), symbols.onHeap( space ) );
        }
        var codec = compress ? StoreLayout.CODEC_OPEN : StoreLayout.CODEC_RAW;
        for( var state : active )
        {
            checkpoint.openBlock( state.blockId, state.rows, StoreLayout.location( codec, state.fileOffset ),
                    state.template.id(), state.capacity );
        }
        checkpoint.finish( token );
    }


    /** The checkpoint's stats. */
    long[] checkpointStats()
    {
        return checkpoint.stats();
    }


    /** Writes one block's summary into its directory entry, its row count last. */
    private void writeSummary( EntryLayout layout, int blockId, int rows, long[] summary, int[] threads, int threadCount,
                               int[] nullFields )
    {
        // Entries are relative to the open slice's first block id, so the flush must run before a
        // roll closes the directory, as sealSlice does.
        var entry = StoreLayout.directoryEntry( blockId - sliceFirstBlock );
        var dir = directory.segmentFor( entry );
        var at = directory.offsetInSegment( entry );
        // Offsets 32 and 40 hold the least and greatest time. Each field's pair follows at the
        // layout's offsets, with doubles as raw bits.
        dir.putLong( at + StoreLayout.DIR_MIN_TIME, summary[ 0 ] );
        dir.putLong( at + StoreLayout.DIR_MAX_TIME, summary[ 1 ] );
        // summary holds two longs per field after the time pair: with 3 fields, its length is 8
        // and field runs from 0 to 2.
        for( var field = 0; 2 + 2 * field < summary.length; field++ )
        {
            dir.putLong( at + layout.fieldMin( field ), summary[ 2 + 2 * field ] );
            dir.putLong( at + layout.fieldMax( field ), summary[ 3 + 2 * field ] );
        }
        // At most eight threads are listed; a count of 9 says there were more.
        for( var i = 0; i < Math.min( threadCount, StoreLayout.BLOCK_THREADS ); i++ )
        {
            dir.putInt( at + layout.threads() + 4 * i, threads[ i ] );
        }
        dir.putInt( at + layout.threadCount(), threadCount );
        for( var word = 0; word < nullFields.length; word++ )
        {
            dir.putInt( at + layout.nullFields( word ), nullFields[ word ] );
        }
        // The row count is written last and volatile, so a reader that sees it also sees the
        // summary for those rows.
        dir.putIntVolatile( at + StoreLayout.DIR_ROW_COUNT, rows );
    }


    private static int[] noThreads()
    {
        var slots = new int[ THREADS_NOTED ];
        Arrays.fill( slots, Integer.MIN_VALUE );
        return slots;
    }


    /// Adds a thread to the interval's set unless its slot already noted it.
    private void noteThread( int thread )
    {
        lastThread = thread;
        // There are sixteen slots, chosen by the id's low four bits. Threads 17 and 33 share slot
        // 1 and push each other out, so a thread may be added twice in an interval; the set
        // absorbs that.
        var slot = thread & 0xF;
        // Integer.MIN_VALUE also marks an empty slot, so a thread with that id is always added.
        if( threadsNoted[ slot ] != thread || thread == Integer.MIN_VALUE )
        {
            threadsNoted[ slot ] = thread;
            threadsSinceFlush.add( thread );
        }
    }


    /// Names the threads of the interval that have no name yet, through the
    /// runtime's thread bean; a thread the runtime no longer knows is named
    /// by its id.
    private void checkThreadNames()
    {
        if( threadsSinceFlush.isEmpty() )
        {
            return;
        }
        var active = threadsSinceFlush.toLongArray();
        // Unnamed ids are moved to the front of the same array.
        var unnamed = 0;
        for( var id : active )
        {
            if( !threadNames.containsKey( (int) id ) )
            {
                active[ unnamed++ ] = id;
            }
        }
        if( unnamed > 0 )
        {
            var jvmIds = new long[ unnamed ];
            for( var i = 0; i < unnamed; i++ )
            {
                // The int id is read as unsigned, so -1 asks the bean for 4294967295, and 0 is
                // asked as 1L << 32.
                var unsigned = active[ i ] & 0xFFFFFFFFL;
                jvmIds[ i ] = unsigned != 0 ? unsigned : 1L << 32;
            }
            // getThreadInfo gives null for a thread that is not alive or not found; such a thread
            // is named by its id.
            var infos = threadBean.getThreadInfo( jvmIds );
            for( var i = 0; i < unnamed; i++ )
            {
                var thread = (int) active[ i ];
                // A name found this way applies from sequence 0.
                recordThreadName( thread, 0, infos[ i ] != null ? infos[ i ].getThreadName() : "thread-" + thread );
            }
        }
        threadsSinceFlush.clear();

        // Every slot reads as unnoted again, so the next interval notes its threads anew.
        Arrays.fill( threadsNoted, Integer.MIN_VALUE );
        // The last thread is forgotten too, so the next line reaches noteThread whatever its
        // thread.
        lastThread = Integer.MIN_VALUE;
    }


    /// Writes a thread's name to the string heap and an entry for it to the
    /// header's thread directory.
    private void recordThreadName( int thread, long fromSequence, String name )
    {
        // The map keeps the full name, so a repeated name record compares equal even when the
        // stored bytes were cut.
        threadNames.put( thread, name );
        // A name longer than the buffer is cut to fit.
        var length = Utf8.encode( nameBytes, 0, name, Utf8.charsFitting( name, name.length(), nameBytes.capacity() ) );
        var packedName = strings.append( nameBytes, 0, length );
        // Thread directory entries are 32 bytes from offset 135168: thread, first sequence, name
        // reference. The header counts them only at the next flush.
        var entry = StoreLayout.THREAD_TABLE + threadEntries * StoreLayout.THREAD_ENTRY_BYTES;
        var segment = header.segmentFor( entry );
        var at = header.offsetInSegment( entry );
        segment.putLong( at + StoreLayout.THREAD_ID, thread );
        segment.putLong( at + StoreLayout.THREAD_FROM_SEQUENCE, fromSequence );
        segment.putLong( at + StoreLayout.THREAD_NAME, packedName );
        threadEntries++;
    }


    /** Writes the null bit and repeats the previous row's value in the column, returning the string cursor. */
    private static int putNull( TemplateState state, int field, DirectBuffer record, int stringAt, int row )
    {
        var type = state.template.fieldType( field );
        var block = state.block;
        var column = state.columnOffsets[ 3 + field ];
        // Widths of 8 and 4 bytes are written as such; any other width is written as 2 bytes.
        switch( type.columnWidth() )
        {
            case Long.BYTES -> block.putLong(
                    column + row * Long.BYTES, row > 0 ? block.getLong( column + ( row - 1 ) * Long.BYTES ) : 0L );

            case Integer.BYTES -> block.putInt(
                    column + row * Integer.BYTES, row > 0 ? block.getInt( column + ( row - 1 ) * Integer.BYTES ) : 0 );

            default -> block.putShort(
                    column + row * Short.BYTES, row > 0 ? block.getShort( column + ( row - 1 ) * Short.BYTES ) : 0 );
        }

        // Each field's bitmap takes nullBytes; row 70 is bit 6 of the bitmap's second long.
        var bits = state.nullsAt + field * state.nullBytes + Long.BYTES * ( row >>> 6 );
        // 1L << row uses row mod 64, which is the bit within that long.
        block.putLong( bits, block.getLong( bits ) | ( 1L << row ) );
        // 1 << field likewise uses field mod 32, within word field / 32.
        state.nullFields[ field >>> 5 ] |= 1 << field;

        // A null variable-length value still has its length and bytes in the record, and they are
        // skipped. Fixed fields take no string bytes.
        return type.isVariable()
                ? stringAt + Short.BYTES + ( record.getShort( stringAt ) & 0xFFFF )
                : stringAt;
    }


    private TemplateState addState( Template template )
    {
        var templateId = template.id();
        // The catalogue is written before the template's first block opens.
        writeCatalogue();
        if( templateId >= states.length )
        {
            // The array grows to at least double, so template ids added one by one do not copy it
            // each time.
            states = Arrays.copyOf( states, Math.max( templateId + 1, states.length * 2 ) );
        }
        // The first template with coded fields creates the symbol table; later ones extend it with
        // the current catalogue.
        if( template.hasCodedFields() )
        {
            if( symbols == null )
            {
                symbols = new SymbolTable( StoreLayout.symbols( root ), StoreLayout.symbolIndex( root ), catalogue.get(), textWindow );
            }
            else
            {
                symbols.extend( catalogue.get() );
            }
        }
        var state = new TemplateState( template );
        group( template, state );
        states[ templateId ] = state;
        return state;
    }


    /**
     * Resolves the template's {@link Grouping} choice to key and field column
     * sets, reporting why when the choice does not fit the template. Only a
     * store that compresses groups.
     */
    private void group( Template template, TemplateState state )
    {
        // A store that does not compress never groups, and a template with no grouping entry keeps
        // its blocks ungrouped.
        var grouping = compress ? groups.get( template.name() ) : null;
        if( grouping == null )
        {
            return;
        }
        if( grouping.key().isEmpty() )
        {
            notGrouped( template, "declares no key field" );
            return;
        }

        var keys = new BitSet();
        for( var field : grouping.key() )
        {
            var index = template.fieldIndex( field );
            if( index < 0 )
            {
                notGrouped( template, "has no field " + field + " to group by" );
                return;
            }
            var type = template.fieldType( index );
            if( type == FieldType.DOUBLE || type == FieldType.STRING )
            {
                notGrouped( template, "cannot group by " + field + ", a " + type + ": a key is a code or an integer" );
                return;
            }
            // Key and grouped fields are kept as column numbers, field plus 3, the way the seal
            // indexes columns.
            keys.set( 3 + index );
        }

        var fields = new BitSet();
        for( var field : grouping.fields() )
        {
            var index = template.fieldIndex( field );
            if( index < 0 )
            {
                notGrouped( template, "has no field " + field + " to store grouped" );
                return;
            }
            if( keys.get( 3 + index ) )
            {
                notGrouped( template, "names " + field + " in its key and among the fields it groups" );
                return;
            }
            fields.set( 3 + index );
        }
        if( fields.isEmpty() )
        {
            notGrouped( template, "groups no field besides its key" );
            return;
        }

        state.groupKeys = keys;
        state.groupFields = fields;
    }


    private void notGrouped( Template template, String why )
    {
        messages.line( "template " + template.name() + " " + why + "; its blocks are not grouped" );
    }


    /** A value's symbol code; a full symbol space is marked in the header and reported once. */
    private int symbolCode( int templateId, int field, DirectBuffer record, int at, int length )
    {
        var code = symbols.code( templateId, field, record, at, length );
        if( code == -1 )
        {
            // Four bytes per template id from 4096, so template 2's status is at 4104. It holds
            // the first full field plus 1: 0 means none yet, and field 0 is stored as 1.
            var status = StoreLayout.HEADER_FULL_SYMBOL_FIELD + 4 * (long) templateId;
            var seg = header.segmentFor( status );
            // Only a template's first full field is noted and reported; later misses return -1
            // without a message.
            if( seg.getInt( header.offsetInSegment( status ) ) == 0 )
            {
                seg.putIntVolatile( header.offsetInSegment( status ), field + 1 );
                var template = catalogue.get().template( templateId );
                messages.line( "the symbol space of " + template.name() + "." + template.fieldName( field ) +
                        " is full; its new values are logged as null. Make the field a STRING." );
            }
        }
        return code;
    }


    private void openBlock( TemplateState state )
    {
        // A full block is closed here; a template without a block becomes active.
        if( state.block != null )
        {
            // The full block is closed first; packed when compressing.
            if( compress )
            {
                seal( state );
            }
            closedSinceFlush.add( state.closeBlock() );
        }
        else
        {
            active.add( state );
        }

        var layout = state.layout;

        // The block id is taken before the directory entry is written, since the entry's place
        // comes from the id.
        var blockId = takeSlots( layout.slots() );
        blocks++;
        // nextCapacity doubles per block: 8, 16, 32 rows and on, up to what fits in 4 MiB.
        var capacity = state.nextCapacity();
        var bytes = StoreLayout.blockBytes( state.template, capacity );

        long location;
        if( compress )
        {
            // An open block to be packed waits in a power-of-two slot of the open blocks file.
            var slotBytes = Math.max( StoreLayout.SMALLEST_OPEN_SLOT, Integer.highestOneBit( bytes - 1 ) << 1 );
            // 3000 bytes take a 4096-byte slot, 4096 bytes take 4096, and anything up to 512 bytes
            // takes 512.
            var slot = open.allocate( slotBytes );
            state.openSlot( open.segment( slot ), blockId, slot, open.inSegment( slot ), slotBytes, capacity );
            location = StoreLayout.location( StoreLayout.CODEC_OPEN, slot );
        }
        else
        {
            // An uncompressed block lives in the data file from the start, so its bytes count as
            // written now and may already make a size roll due.
            var offset = data.allocate( bytes );
            bytesWritten += bytes;
            state.openBlock( data, blockId, offset, capacity );
            location = StoreLayout.location( StoreLayout.CODEC_RAW, StoreLayout.sliceOffset( slice, offset ) );
            noteSliceSize();
        }

        // The claimed entry is zeroed before it is filled.
        var entry = StoreLayout.directoryEntry( blockId - sliceFirstBlock );
        var dir = directory.segmentFor( entry );
        var at = directory.offsetInSegment( entry );
        // The row count at 16 stays 0 until a flush writes the summary.
        dir.setMemory( at, layout.bytes(), ( byte ) 0 );
        dir.putInt( at + StoreLayout.DIR_TEMPLATE, state.template.id() );
        dir.putInt( at + StoreLayout.DIR_CAPACITY, capacity );
        dir.putLong( at + StoreLayout.DIR_LOCATION, location );
        // The first sequence is the one the next line takes.
        dir.putLong( at + StoreLayout.DIR_FIRST_SEQUENCE, nextSequence );
    }


    /** True once the store drops every new line; {@link #linesWhenFull()} then reads. */
    boolean full()
    {
        return spent;
    }


    /** The lines the store held when it became full; valid once {@link #full()} is true. */
    long linesWhenFull()
    {
        return linesWhenFull;
    }


    /** Counts lines the store will not keep. */
    void drop( int lines )
    {
        dropped.addAndGet( lines );
    }


    private boolean idsLeft()
    {
        // With the default limit, lastBlockSlot is Integer.MAX_VALUE minus 131072, which is
        // 2147352575.
        if( blockCount <= lastBlockSlot )
        {
            return true;
        }
        fill( "every block id" );
        return false;
    }


    private boolean sliceLeft()
    {
        if( slice + 1 < sliceLimit )
        {
            return true;
        }
        fill( "every slice" );
        return false;
    }


    private void fill( String used )
    {
        if( !spent )
        {
            // linesWhenFull is written before the volatile spent, so a thread that reads spent as
            // true also reads linesWhenFull.
            linesWhenFull = nextSequence;
            spent = true;
            messages.line( "the store has used " + used + "; every line from now on is dropped. Write on into a new store." );
            noteRoom( StoreLayout.ROOM_FULL, null );
        }
    }


    private void checkRoom()
    {
        // The products are taken in long, so 10 times a large count cannot overflow. With
        // lastBlockSlot at 1000, the warning comes at 900 blocks; each bit is noted once.
        if( ( room & StoreLayout.ROOM_IDS ) == 0 && 10 * (long) blockCount >= 9L * lastBlockSlot )
        {
            noteRoom( StoreLayout.ROOM_IDS, "90% of its block ids" );
        }
        if( ( room & StoreLayout.ROOM_SLICES ) == 0 && 10 * (long) ( slice + 1 ) >= 9L * sliceLimit )
        {
            noteRoom( StoreLayout.ROOM_SLICES, "90% of its slices" );
        }
    }


    private void noteRoom( long bit, String used )
    {
        room |= bit;
        if( used != null )
        {
            messages.line( "the store has used " + used + "; once it has used them all, every line is dropped. " +
                           "Start a new store before then." );
        }
        // The header holds the bits noted so far; bit 4 marks the store full.
        header.segmentFor( 0 ).putLongVolatile( StoreLayout.HEADER_ROOM, room );
    }


    /**
     * Reserves {@code slots} consecutive directory entries, skipping to the
     * next directory segment when the current one cannot hold them whole. The
     * skipped entries are zeroed.
     */
    private int takeSlots( int slots )
    {
        var first = StoreLayout.directoryEntry( blockCount - sliceFirstBlock );
        var segment = StoreLayout.DIRECTORY_SEGMENT_BYTES;
        var last = first + slots * 64L - 1;
        // Each block id takes a 64-byte entry, so a 4 MiB directory segment holds 65536. Take an
        // entry 64 bytes before a boundary and 2 slots: the slots would cross, so those 64 bytes
        // are zeroed and one id is skipped.
        if( first / segment != last / segment )
        {
            var skipped = (int) ( ( first / segment + 1 ) * segment - first );
            directory.segmentFor( first ).setMemory( directory.offsetInSegment( first ), skipped, ( byte ) 0 );
            blockCount += skipped / StoreLayout.DIRECTORY_SLOT_BYTES;
        }
        var blockId = blockCount;
        blockCount += slots;
        checkRoom();
        return blockId;
    }


    /**
     * Packs a block and writes it to the block file, or writes it raw when
     * packing does not make it smaller, then publishes its location and frees
     * its open slot.
     */
    private void seal( TemplateState state )
    {
        var started = System.nanoTime();

        var template = state.template;

        // Leading null cells take the column's first value, so they pack like it.
        if( state.nullsAt >= 0 && any( state.nullFields ) )
        {
            // Nulls are filled before encoding; the bitmaps still mark those rows null.
            fillLeadingNulls( state );
        }

        int columnsEnd;
        // packGrouped falls back to the plain encoding itself and leaves groupedNow empty.
        if( state.groupKeys != null )
        {
            columnsEnd = packGrouped( state );
        }
        else
        {
            columnsEnd = codec.encode( template, state.block, state.columnOffsets, state.rows, packed, columnEnds );
        }

        int nullsStart;
        int bytes;
        if( state.nullsAt >= 0 && any( state.nullFields ) )
        {
            // -1 when the null bitmaps do not fit; the block is then stored raw.
            nullsStart = StoreLayout.align8( columnsEnd );
            bytes = packNulls( state, nullsStart );
        }
        else
        {
            nullsStart = -1;
            bytes = columnsEnd;
        }

        // The raw size is the block at its full capacity, as it sits in its open slot. Packing is
        // kept only when strictly smaller.
        var rawBytes = StoreLayout.blockBytes( template, state.capacity );
        var entry = StoreLayout.directoryEntry( state.blockId - sliceFirstBlock );
        var dir = directory.segmentFor( entry );
        var at = directory.offsetInSegment( entry );
        // The null fields go into the entry whichever form the block is stored in.
        for( var word = 0; word < state.nullFields.length; word++ )
        {
            dir.putInt( at + state.layout.nullFields( word ), state.nullFields[ word ] );
        }

        long location;
        int stored;
        if( bytes >= 0 && bytes < rawBytes )
        {
            var offset = data.allocate( bytes );
            var buffer = data.openBlock( offset );
            buffer.putBytes( BlockFile.startInWindow( offset ), packed, 0, bytes );
            data.closeBlock( offset );

            var layout = state.layout;
            dir.putInt( at + layout.storedRows(), state.rows );
            for( var column = 0; column < 3 + template.fieldCount(); column++ )
            {
                dir.putInt( at + layout.columnEnd( column ), columnEnds[ column ] );
            }

            var grouped = state.groupKeys != null && !state.groupedNow.isEmpty();
            if( grouped )
            {
                var columns = state.groupedNow.toLongArray();
                for( var word = 0; word < layout.groupColumnWords(); word++ )
                {
                    // The entry holds the grouped columns in 32-bit words, two per long: word 3 is
                    // the high half of long 1.
                    var bits = word / 2 < columns.length ? (int) ( columns[ word / 2 ] >>> ( 32 * ( word & 1 ) ) ) : 0;
                    dir.putInt( at + layout.groupColumns( word ), bits );
                }
                // The group numbers run from the end of the last column to columnsEnd.
                dir.putInt( at + layout.groupNumbers(), columnEnds[ 2 + template.fieldCount() ] );
                dir.putInt( at + layout.groupNumbersEnd(), columnsEnd );
            }

            // bytes differs from columnsEnd only when null bitmaps were packed after the columns.
            if( bytes != columnsEnd )
            {
                dir.putInt( at + layout.nulls(), nullsStart );
                dir.putInt( at + layout.nullsEnd(), bytes );
            }

            location = StoreLayout.location( grouped ? StoreLayout.CODEC_GROUPED : StoreLayout.CODEC_PACKED, StoreLayout.sliceOffset( slice, offset ) );
            stored = bytes;
        }
        else
        {
            // In the raw form, the whole open block is copied, unused capacity included, and no
            // column ends are written.
            var offset = data.allocate( rawBytes );
            var buffer = data.openBlock( offset );
            buffer.putBytes( BlockFile.startInWindow( offset ), state.block, state.blockStart, rawBytes );
            data.closeBlock( offset );
            location = StoreLayout.location( StoreLayout.CODEC_RAW, StoreLayout.sliceOffset( slice, offset ) );
            stored = rawBytes;
        }

        // The block is readable at its new location once this is written.
        dir.putLongVolatile( at + StoreLayout.DIR_LOCATION, location );

        // The open slot goes back only after the block has left it.
        open.release( state.fileOffset, state.slotBytes );

        bytesWritten += stored;
        sealedRows += state.rows;
        // The raw size per row is 8 + 8 + 4 bytes of time, sequence and thread plus the template's
        // field bytes: 100 rows with 12 field bytes count 3200.
        sealedRawBytes += (long) state.rows * ( StoreLayout.SYSTEM_COLUMN_BYTES + template.columnRowBytes() );
        sealedStoredBytes += stored;
        sealNanos += System.nanoTime() - started;
        noteSliceSize();
    }


    /**
     * Copies each nullable column's first non-null value into the null rows
     * before it; a column null in every row is left as it is.
     */
    private static void fillLeadingNulls( TemplateState state )
    {
        var block = state.block;
        for( var field = 0; field < state.template.fieldCount(); field++ )
        {
            // Only fields marked null somewhere in the block are visited.
            if( ( ( state.nullFields[ field >>> 5 ] >>> field ) & 1 ) == 0 )
            {
                continue;
            }
            var bits = state.nullsAt + field * state.nullBytes;
            int first = 0;
            // Finds the first non-null row. With rows 0 and 1 null and row 2 holding 7, rows 0 and
            // 1 take 7.
            while( first < state.rows && ( ( block.getLong( bits + Long.BYTES * ( first >>> 6 ) ) >>> first ) & 1 ) != 0 )
            {
                first++;
            }
            // No leading nulls, or nulls in every row, leave the column as it is.
            if( first == 0 || first == state.rows )
            {
                continue;
            }
            var column = state.columnOffsets[ 3 + field ];
            var width = state.template.fieldType( field ).columnWidth();
            for( var row = 0; row < first; row++ )
            {
                block.putBytes( column + row * width, block, column + first * width, width );
            }
        }
    }


    private static boolean any( int[] words )
    {
        for( var word : words )
        {
            if( word != 0 )
            {
                return true;
            }
        }
        return false;
    }


    /**
     * Encodes the null bitmaps of the fields holding nulls after the columns,
     * returning where they end, or -1 when they might not fit in the packed
     * buffer.
     */
    private int packNulls( TemplateState state, int start )
    {
        var fields = state.template.fieldCount();
        var rows = state.rows;
        var count = 0;
        for( var field = 0; field < fields; field++ )
        {
            count += ( state.nullFields[ field >>> 5 ] >>> field ) & 1;
        }
        // An upper bound: 4 bytes per null field, plus 16 bytes and 128 bytes per
        // BlockCodec.runs(rows) for each field.
        var most = 4 * (long) count + (long) count *
                ( 16L + 128L * BlockCodec.runs( rows ) );
        if( start + most > packed.capacity() )
        {
            return -1;
        }

        // Bitmaps are reused across seals and grow to at least double.
        if( nullBits.length < count )
        {
            nullBits = Arrays.copyOf( nullBits, Math.max( count, 2 * nullBits.length ) );
        }
        var words = ( rows + 63 ) / 64;
        var k = 0;
        for( var field = 0; field < fields; field++ )
        {
            if( ( ( state.nullFields[ field >>> 5 ] >>> field ) & 1 ) == 0 )
            {
                continue;
            }
            if( nullBits[ k ] == null )
            {
                // Each bitmap is sized once for 65535 rows, so it fits any later block.
                nullBits[ k ] = new long[ StoreLayout.nullBitmapBytes( StoreLayout.MAX_BLOCK_ROWS ) / Long.BYTES ];
            }
            var bits = nullBits[ k++ ];
            var raw = state.nullsAt + field * state.nullBytes;

            // A grouped column's null bits move with its rows to their grouped places.
            if( state.groupKeys != null && state.groupedNow.get( 3 + field ) )
            {
                // groupedNow is set only after packGrouped has filled places for this block, so
                // the places match these rows.
                Arrays.fill( bits, 0, words, 0 );

                var places = groupScratch.places;
                for( var word = 0; word < words; word++ )
                {
                    // Walks the set bits from low to high: a word of 0b1010 visits rows 1 and 3,
                    // and each row's bit moves to places[row].
                    for( var left = state.block.getLong( raw + Long.BYTES * word ); left != 0; left &= left - 1 )
                    {
                        var place = places[ 64 * word + Long.numberOfTrailingZeros( left ) ];
                        bits[ place >>> 6 ] |= 1L << place;
                    }
                }
            }
            else
            {
                // Ungrouped columns keep their bit order and are copied word by word.
                for( var word = 0; word < words; word++ )
                {
                    bits[ word ] = state.block.getLong( raw + Long.BYTES * word );
                }
            }
        }
        return BlockNulls.write( nullBits, count, rows, packed, start );
    }


    /**
     * Encodes a block whose template chose a grouping: the key and grouped
     * columns are reordered by group, the others encoded as they are, and the
     * group numbers follow. A block with a null key, or whose keys do not
     * group, is encoded plainly.
     */
    private int packGrouped( TemplateState state )
    {
        if( groupScratch == null )
        {
            groupScratch = new GroupScratch();
        }

        var scratch = groupScratch;
        var template = state.template;

        var rows = state.rows;
        var keys = state.groupKeys;
        var offsets = state.columnOffsets;
        var grouped = state.groupedNow;
        // Cleared first, so every fallback below leaves the block marked ungrouped for seal and
        // packNulls.
        grouped.clear();

        for( var column = keys.nextSetBit( 0 ); column >= 0; column = keys.nextSetBit( column + 1 ) )
        {
            // A key column holding any null sends the whole block to the plain encoding.
            if( state.nullsAt >= 0 && ( ( state.nullFields[ ( column - 3 ) >>> 5 ] >>> ( column - 3 ) ) & 1 ) != 0 )
            {
                return codec.encode( template, state.block, offsets, rows, packed, columnEnds );
            }
        }
        // keys reports false when the rows' keys do not group; the block is then encoded plainly.
        if( !scratch.groups.keys( state.block, offsets, template, keys, rows, scratch.keys ) )
        {
            return codec.encode( template, state.block, offsets, rows, packed, columnEnds );
        }
        // places maps each row to its grouped position, and numbers receives the group numbers
        // written after the columns.
        scratch.groups.places( scratch.keys, rows, scratch.places, scratch.numbers );

        grouped.or( keys );
        grouped.or( state.groupFields );

        var at = 0;
        for( var column = 0; column < offsets.length; column++ )
        {
            if( grouped.get( column ) )
            {
                var groupedOffset = offsets[ column ] - state.blockStart;
                var size = BlockCodec.size( BlockCodec.kind( template, column ) );
                // groupKey may fill a key column's grouped copy itself. Otherwise, and for every
                // grouped field, the rows are moved by places. The copy sits at the column's own
                // offset within the block.
                var filled = keys.get( column )
                        && scratch.groups.groupKey( state.block, offsets[ column ], size, scratch.grouped, groupedOffset );
                if( !filled )
                {
                    BlockGroups.group( state.block, offsets[ column ], size, rows, scratch.places, scratch.grouped, groupedOffset );
                }
                at = groupCodec.encodeColumn( template, column, scratch.grouped, groupedOffset, rows, packed, at );
            }
            else
            {
                at = codec.encodeColumn( template, column, state.block, offsets[ column ], rows, packed, at );
            }
            columnEnds[ column ] = at;
        }
        // The group numbers follow the last column, starting at that column's end.
        return codec.encodeGroupNumbers( template, scratch.numbers, 0, rows, packed, at );
    }


    /// The reusable scratch a block's grouping runs in, sized for the
    /// largest block.
    private static final class GroupScratch
    {
        final BlockGroups groups = new BlockGroups();
        /**
         * Sized for 65535 rows: numbers takes 4 bytes a row, 262140 bytes, and grouped takes the 4
         * MiB of the largest block.
         */
        final long[] keys = new long[ StoreLayout.MAX_BLOCK_ROWS ];
        final int[] places = new int[ StoreLayout.MAX_BLOCK_ROWS ];
        final UnsafeBuffer numbers = new UnsafeBuffer(
                ByteBuffer.allocateDirect( 262140 ) );
        final UnsafeBuffer grouped = new UnsafeBuffer( ByteBuffer.allocateDirect( StoreLayout.MAX_BLOCK_BYTES ) );
    }


    /// What a flush needs of a closed block to write its summary.
    static final class ClosedBlock
    {
        private final EntryLayout layout;
        private final int blockId;
        private final int rows;
        private final long[] summary;
        private final int[] threads;
        private final int threadCount;
        private final int[] nullFields;

        ClosedBlock( EntryLayout layout, int blockId, int rows, long[] summary, int[] threads, int threadCount,
                     int[] nullFields )
        {
            this.layout = layout;
            this.blockId = blockId;
            this.rows = rows;
            this.summary = summary;
            this.threads = threads;
            this.threadCount = threadCount;
            this.nullFields = nullFields;
        }

        public EntryLayout layout()
        {
            return layout;
        }

        public int blockId()
        {
            return blockId;
        }

        public int rows()
        {
            return rows;
        }

        public long[] summary()
        {
            return summary;
        }

        public int[] threads()
        {
            return threads;
        }

        public int threadCount()
        {
            return threadCount;
        }

        public int[] nullFields()
        {
            return nullFields;
        }

        @Override
        public boolean equals( Object other )
        {
            if( this == other )
            {
                return true;
            }
            if( !( other instanceof ClosedBlock that ) )
            {
                return false;
            }
            return Objects.equals( layout, that.layout ) && blockId == that.blockId && rows == that.rows
                    && Objects.equals( summary, that.summary ) && Objects.equals( threads, that.threads )
                    && threadCount == that.threadCount && Objects.equals( nullFields, that.nullFields );
        }

        @Override
        public int hashCode()
        {
            var hash = 0;
            hash = 31 * hash + Objects.hashCode( layout );
            hash = 31 * hash + blockId;
            hash = 31 * hash + rows;
            hash = 31 * hash + Objects.hashCode( summary );
            hash = 31 * hash + Objects.hashCode( threads );
            hash = 31 * hash + threadCount;
            hash = 31 * hash + Objects.hashCode( nullFields );
            return hash;
        }

        @Override
        public String toString()
        {
            return "ClosedBlock[" +
                    "layout=" + layout + ", " +
                    "blockId=" + blockId + ", " +
                    "rows=" + rows + ", " +
                    "summary=" + summary + ", " +
                    "threads=" + threads + ", " +
                    "threadCount=" + threadCount + ", " +
                    "nullFields=" + nullFields + ']';
        }
    }


    /**
     * The file holding open blocks and open index blocks until their seal:
     * power-of-two slots, aligned to their size, reused once released. The
     * file is deleted at close.
     */
    static final class OpenBlocks implements AutoCloseable
    {
        private final Path path;
        private final SegmentedFile file;
        private final Messages messages;
        /**
         * One free list per doubling, for 512 bytes up to 4 MiB: 14 lists.
         */
        private final LongList[] free = new LongList[ Integer.numberOfTrailingZeros( 8192 ) + 1 ];
        private long end;

        OpenBlocks( Path path, Messages messages )
        {
            this.path = path;
            file = SegmentedFile.openForWriting( path, StoreLayout.OPEN_SEGMENT_BYTES );
            this.messages = messages;
            for( var size = 0; size < free.length; size++ )
            {
                free[ size ] = new LongList();
            }
        }

        /**
         * bytes must be a power of two of at least 512; 768, for one, would share the 512 list.
         */
        long allocate( int bytes )
        {
            var slots = free[ size( bytes ) ];
            if( !slots.isEmpty() )
            {
                return slots.removeLast();
            }
            // A new slot is aligned to its own size past the end: with end at 1000, 512 bytes
            // start at 1024 and end becomes 1536. Aligned slots of up to 4 MiB never cross a 64
            // MiB segment.
            var slot = ( end + bytes - 1 ) & -bytes;
            end = slot + bytes;
            return slot;
        }

        /**
         * Released slots are reused last in, first out; the file never shrinks.
         */
        void release( long slot, int bytes )
        {
            free[ size( bytes ) ].add( slot );
        }

        UnsafeBuffer segment( long slot )
        {
            return file.segmentFor( slot );
        }

        int inSegment( long slot )
        {
            return file.offsetInSegment( slot );
        }

        /// The free list of a slot size, counted in doublings from 512 bytes.
        private static int size( int bytes )
        {
            // 512 gives 0, 65536 gives 7, and 4 MiB gives 13.
            return Integer.numberOfTrailingZeros( bytes / StoreLayout.SMALLEST_OPEN_SLOT );
        }

        @Override
        public void close()
        {
            file.close();
            try
            {
                Files.deleteIfExists( path );
            }
            catch( IOException failure )
            {
                messages.line( "could not delete " + path + ": " + failure );
            }
        }

        /// Closes the file and keeps it.
        void release()
        {
            file.close();
        }
    }


    /** A template's open block and the summary of its rows. */
    static final class TemplateState
    {
        final Template template;
        UnsafeBuffer block;
        private long fileOffset;
        private int blockStart;
        private int slotBytes;
        /**
         * -1, so the first flush writes the block's summary.
         */
        int publishedBlock = -1;
        int publishedRows;
        /**
         * -1, so the template's first line makes a dictionary entry.
         */
        long indexBlock = -1L;
        int indexBlockId = -1;
        int indexEntry;
        int blockId;
        int capacity;
        int rows;
        long lines;
        int[] columnOffsets;
        private int lastCapacity;
        private final long[] summary;
        final int[] threads = new int[ StoreLayout.BLOCK_THREADS ];
        int threadCount;
        private int lastThread;
        final EntryLayout layout;
        BitSet groupKeys;
        BitSet groupFields;
        final BitSet groupedNow = new BitSet();
        int nullsAt = -1;
        int nullBytes;
        final int[] nullFields;

        TemplateState( Template template )
        {
            this.template = template;
            layout = EntryLayout.of( template.fieldCount() );
            summary = new long[ 2 + 2 * template.fieldCount() ];
            nullFields = new int[ template.nullable() ? layout.nullFieldWords() : 0 ];
        }

        /// Each block holds twice the rows of the one before, from 8 up to
        /// what fits in 4 MiB.
        int nextCapacity()
        {
            // Capacity doubles from 8: with room for 5000 rows, blocks take 8, 16 and on to 4096,
            // then 5000 for every later block.
            var largest = StoreLayout.capacityRows( template, StoreLayout.MAX_BLOCK_BYTES );
            lastCapacity = lastCapacity == 0 ? Math.min( StoreLayout.FIRST_BLOCK_ROWS, largest ) : Math.min( lastCapacity * 2, largest );
            return lastCapacity;
        }

        void openBlock( BlockFile data, int id, long offset, int rowsCapacity )
        {
            var window = data.openBlock( offset );
            if( block != null )
            {
                data.closeBlock( fileOffset );
            }
            block = window;
            fileOffset = offset;
            blockStart = BlockFile.startInWindow( offset );
            blockId = id;
            capacity = rowsCapacity;
            rows = 0;
            // Column offsets become positions within the window by adding the block's start.
            columnOffsets = StoreLayout.columnOffsets( template, rowsCapacity );
            var start = blockStart;
            for( var column = 0; column < columnOffsets.length; column++ )
            {
                columnOffsets[ column ] += start;
            }
            resetNulls( start );
            resetSummary();
        }

        void openSlot( UnsafeBuffer segment, int id, long slot, int start, int bytes, int rowsCapacity )
        {
            block = segment;
            fileOffset = slot;
            blockStart = start;
            slotBytes = bytes;
            blockId = id;
            capacity = rowsCapacity;
            rows = 0;
            columnOffsets = StoreLayout.columnOffsets( template, rowsCapacity );
            for( var column = 0; column < columnOffsets.length; column++ )
            {
                columnOffsets[ column ] += start;
            }
            resetNulls( start );
            resetSummary();
        }

        /**
         * The summary, threads and null fields are copied, so later blocks of this state do not
         * change what the flush writes.
         */
        ClosedBlock closeBlock()
        {
            return new ClosedBlock( layout, blockId, rows, summary.clone(), threads.clone(),
                    threadCount, nullFields.clone() );
        }

        /**
         * A negative offset means the template has no null bitmaps; nullsAt then keeps its value.
         */
        private void resetNulls( int start )
        {
            var bitmaps = StoreLayout.nullBitmaps( template, capacity );
            if( bitmaps < 0 )
            {
                return;
            }
            nullsAt = start + bitmaps;
            nullBytes = StoreLayout.nullBitmapBytes( capacity );
            block.setMemory( nullsAt, template.fieldCount() * nullBytes, ( byte ) 0 );
            Arrays.fill( nullFields, 0 );
        }

        long[] summary()
        {
            return summary;
        }

        /// Notes up to eight threads; a ninth sets the count to 9, meaning more.
        void observeThread( int thread )
        {
            // A repeat of the last thread costs one compare; after a ninth thread, nothing more is
            // noted.
            if( thread == lastThread || threadCount == StoreLayout.MANY_THREADS )
            {
                return;
            }
            lastThread = thread;
            for( var i = 0; i < threadCount; i++ )
            {
                if( threads[ i ] == thread )
                {
                    return;
                }
            }
            if( threadCount == StoreLayout.BLOCK_THREADS )
            {
                threadCount = StoreLayout.MANY_THREADS;
            }
            else
            {
                threads[ threadCount++ ] = thread;
            }
        }

        void observeTime( long time )
        {
            // The minimum starts at Long.MAX_VALUE and the maximum at Long.MIN_VALUE, so the first
            // value sets both.
            if( time < summary[ 0 ] )
            {
                summary[ 0 ] = time;
            }
            if( time > summary[ 1 ] )
            {
                summary[ 1 ] = time;
            }
        }

        void observeLong( int field, long value )
        {
            var slot = 2 + 2 * field;
            if( value < summary[ slot ] )
            {
                summary[ slot ] = value;
            }
            if( value > summary[ slot + 1 ] )
            {
                summary[ slot + 1 ] = value;
            }
        }

        void observeDouble( int field, double value )
        {
            var slot = 2 + 2 * field;
            // A NaN compares false both ways, so it never enters the double range.
            if( value < Double.longBitsToDouble( summary[ slot ] ) )
            {
                summary[ slot ] = Double.doubleToRawLongBits( value );
            }
            if( value > Double.longBitsToDouble( summary[ slot + 1 ] ) )
            {
                summary[ slot + 1 ] = Double.doubleToRawLongBits( value );
            }
        }

        private void resetSummary()
        {
            threadCount = 0;
            lastThread = Integer.MIN_VALUE;
            summary[ 0 ] = Long.MAX_VALUE;
            summary[ 1 ] = Long.MIN_VALUE;
            for( var field = 0; field < template.fieldCount(); field++ )
            {
                var slot = 2 + 2 * field;
                if( template.fieldType( field ) == FieldType.DOUBLE )
                {
                    summary[ slot ] = Double.doubleToRawLongBits( Double.POSITIVE_INFINITY );
                    summary[ slot + 1 ] = Double.doubleToRawLongBits( Double.NEGATIVE_INFINITY );
                }
                else
                {
                    summary[ slot ] = Long.MAX_VALUE;
                    summary[ slot + 1 ] = Long.MIN_VALUE;
                }
            }
        }
    }


    /**
     * Appends strings to a file of 16 MiB segments, never across one. A
     * string is referenced by its position shifted left 16 bits, its length
     * in the low 16 bits.
     */
    static final class StringHeap implements AutoCloseable
    {
        private final SegmentedFile file;
        private long position;

        StringHeap( Path path )
        {
            file = SegmentedFile.openForAppending( path, StoreLayout.STRING_SEGMENT_BYTES );
        }

        long append( DirectBuffer source, int at, int length )
        {
            var segment = StoreLayout.STRING_SEGMENT_BYTES;
            // A string never crosses a 16 MiB segment: at 16777200, 30 bytes move to 16777216.
            // Lengths fit in 16 bits, up to 65535.
            if( position % segment + length > segment )
            {
                position = ( position / segment + 1 ) * segment;
            }
            var target = file.segmentFor( position );
            target.putBytes( file.offsetInSegment( position ), source, at, length );
            // Position 16777216 and length 30 give 16777216 << 16 | 30. A 0-byte string takes no
            // space and leaves the position unchanged.
            var packed = position << 16 | length;
            position += length;
            return packed;
        }

        long bytesUsed()
        {
            return position;
        }

        @Override
        public void close()
        {
            file.close();
        }
    }
}
