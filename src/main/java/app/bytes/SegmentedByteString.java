/*
 * Presents the first byteCount bytes of a Buffer as a ByteString without flattening them. The
 * constructor walks the buffer's segment chain twice: once to count segments, then to keep each
 * segment's data array and fill directory. The first half of directory holds cumulative end
 * offsets and the second half holds each segment's start position in its array. A byte at logical
 * position p therefore lies in segments[s] at p minus the previous end plus
 * directory[segments.length + s]. Indexed reads go through segmentIndex, while text and substring
 * operations first copy everything into a plain ByteString.
 */
package app.bytes;

import java.util.Arrays;

public final class SegmentedByteString extends ByteString {
    public final transient byte[][] segments;
    public final transient int[] directory;

    /**
     * Rejects a negative byteCount, or one larger than buffer.size, before either walk starts.
     */
    public SegmentedByteString(Buffer buffer, int byteCount) {
        super(null);

        Util.checkOffsetAndCount(buffer.size, 0, byteCount);

        // Walk through the buffer to count how many segments we'll need.
        int offset = 0;
        int segmentCount = 0;
        for (Segment s = buffer.head; offset < byteCount; s = s.next) {
            // An empty segment would repeat the previous cumulative offset in directory, and
            // segmentIndex's binary search needs strictly increasing offsets to land on one
            // segment.
            if (s.limit == s.pos) {
                throw new AssertionError("s.limit == s.pos");
            }
            offset += s.limit - s.pos;
            segmentCount++;
        }

        // Walk through the buffer again to assign segments and build the directory.
        segments = new byte[segmentCount][];
        directory = new int[segmentCount * 2];
        offset = 0;
        segmentCount = 0;
        for (Segment s = buffer.head; offset < byteCount; s = s.next) {
            segments[segmentCount] = s.data;
            offset += s.limit - s.pos;
            // The last segment may hold more than requested: with segments of 3 and 4 bytes and
            // byteCount 6, the offsets 3 then 7 become 3 then 6, giving directory [3, 6, pos0,
            // pos1].
            if (offset > byteCount) {
                offset = byteCount;
            }
            directory[segmentCount] = offset;
            directory[segments.length + segmentCount] = s.pos;
            // The segment's array is now also referenced from this string, and the shared flag
            // records that on the segment.
            s.shared = true;
            segmentCount++;
        }
    }

    /**
     * Like base64, hex, substring, toAsciiLowercase and toString, this copies every segment into a
     * new contiguous ByteString and delegates to it.
     */
    @Override
    public String utf8() {
        return toByteString().utf8();
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof ByteString && ((ByteString) o).size() == size()
                && rangeEquals(0, (ByteString) o, 0, size());
    }

    @Override
    public byte getByte(int pos) {
        // The bounds check uses the total size. Example with directory [3, 6, 5, 0]: pos 4 falls
        // in segment 1, whose offset is 3 and whose start is 0, so the read is segments[1][1].
        Util.checkOffsetAndCount(directory[segments.length - 1], pos, 1L);
        int segment = segmentIndex(pos);
        int segmentOffset = segment == 0 ? 0 : directory[segment - 1];
        int segmentPos = directory[segments.length + segment];
        return segments[segment][pos - segmentOffset + segmentPos];
    }

    @Override
    public String base64() {
        return toByteString().base64();
    }

    @Override
    public int hashCode() {
        // A cached hash of 0 counts as not yet computed, so a string whose hash really is 0
        // recomputes it on every call. The loop feeds the bytes in order, starting from 1 and
        // multiplying by 31 at each step.
        int result = hash;
        if (result != 0) return result;

        result = 1;
        for (int s = 0, segmentCount = segments.length, pos = 0; s < segmentCount; s++) {
            byte[] segment = segments[s];
            int segmentPos = directory[segmentCount + s];
            int nextSegmentOffset = directory[s];
            int segmentSize = nextSegmentOffset - pos;

            for (int i = segmentPos, limit = segmentPos + segmentSize; i < limit; i++) {
                result = 31 * result + segment[i];
            }

            pos = nextSegmentOffset;
        }
        hash = result;
        return result;
    }

    @Override
    public boolean rangeEquals(int offset, ByteString other,
                               int otherOffset, int byteCount) {
        // Only this side's range is checked here; the bounds of other are left to
        // other.rangeEquals, and a zero byteCount with a valid offset returns true without
        // entering the loop.
        if (offset < 0 || offset > size() - byteCount) return false;

        // Go segment-by-segment through this SegmentedByteString, delegating to rangeEquals() for all
        // the per-segment checks.
        for (int s = segmentIndex(offset); byteCount > 0; s++) {
            int segmentOffset = s == 0 ? 0 : directory[s - 1];
            int segmentSize = directory[s] - segmentOffset;
            // stepSize is what remains of segment s after offset. With directory [3, 6, ...],
            // offset 2 and byteCount 3 compare 1 byte in segment 0, then 2 bytes from segment 1.
            int stepSize = Math.min(byteCount, segmentSize + segmentOffset - offset);
            int segmentPos = (offset - segmentOffset) + directory[segments.length + s];
            if (!other.rangeEquals(otherOffset, segments[s], segmentPos, stepSize)) {
                return false;
            }

            offset += stepSize;
            otherOffset += stepSize;
            byteCount -= stepSize;
        }

        return true;
    }

    @Override
    public boolean rangeEquals(int offset, byte[] other,
                               int otherOffset, int byteCount) {
        // Unlike the ByteString overload, this one also bounds-checks the array range, because
        // Util.arrayRangeEquals does no checks of its own.
        if (offset < 0 || offset > size() - byteCount
                || otherOffset < 0 || otherOffset > other.length - byteCount) {
            return false;
        }
        // Go segment-by-segment through this SegmentedByteString, delegating to arrayRangeEquals() for all
        // the per-segment checks.
        for (int s = segmentIndex(offset); byteCount > 0; s++) {
            int segmentOffset = s == 0 ? 0 : directory[s - 1];
            int segmentSize = directory[s] - segmentOffset;
            int stepSize = Math.min(byteCount, segmentSize + segmentOffset - offset);
            int segmentPos = (offset - segmentOffset) + directory[segments.length + s];
            if (!Util.arrayRangeEquals(
                    segments[s], segmentPos, other, otherOffset, stepSize)) {
                return false;
            }

            offset += stepSize;
            otherOffset += stepSize;
            byteCount -= stepSize;
        }

        return true;
    }

    @Override
    public int size() {
        return directory[segments.length - 1];
    }

    @Override
    public ByteString substring(int beginIndex, int endIndex) {
        return toByteString().substring(beginIndex, endIndex);
    }

    @Override
    public ByteString toAsciiLowercase() {
        return toByteString().toAsciiLowercase();
    }

    @Override
    public byte[] toByteArray() {
        byte[] result = new byte[directory[segments.length - 1]];
        int bytesCopied = 0;
        for (int s = 0, segmentCount = segments.length; s < segmentCount; s++) {
            int segmentPos = directory[segmentCount + s];
            int nextSegmentOffset = directory[s];
            System.arraycopy(segments[s], segmentPos, result, bytesCopied, nextSegmentOffset
                    - bytesCopied);
            bytesCopied = nextSegmentOffset;
        }
        return result;
    }

    @Override
    public String hex() {
        return toByteString().hex();
    }

    @Override
    public void write(Buffer buffer) {
        int offset = 0;
        for (int s = 0, segmentCount = segments.length; s < segmentCount; s++) {
            int pos = directory[segmentCount + s];
            int nextSegmentOffset = directory[s];
            // limit is the start plus this segment's length, which is directory[s] minus the
            // previous end. When the buffer is empty, the segment becomes head and links to itself
            // in both directions; otherwise it is handed to push on head.prev.
            Segment segment = new Segment(segments[s], pos, pos + nextSegmentOffset - offset);
            if (buffer.head == null) {
                buffer.head = segment.next = segment.prev = segment;
            } else {
                buffer.head.prev.push(segment);
            }
            offset = nextSegmentOffset;
        }
        buffer.size += offset;
    }

    /**
     * Returns the index of the segment that contains {@code pos}.
     */
    public final int segmentIndex(int pos) {
        // directory stores exclusive end offsets, so searching for pos + 1 finds the segment
        // ending after pos, and a miss yields the insertion point through ~i. With ends [3, 6],
        // pos 2 finds index 0, and pos 3 misses with insertion point 1.
        int i = Arrays.binarySearch(directory, 0, segments.length, pos + 1);
        return i >= 0 ? i : ~i;
    }

    public final ByteString toByteString() {
        return new ByteString(toByteArray());
    }

    @Override
    public String toString() {
        return toByteString().toString();
    }
}
