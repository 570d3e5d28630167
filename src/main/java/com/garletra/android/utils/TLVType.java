/*
 * Builds, parses and serializes tag-length-value records, each made of one tag byte, a two-byte
 * big-endian length and that many value bytes. Segments are kept in a synchronized list. The
 * byte-array constructor walks the input one segment at a time and appends each through
 * addTLVSegment, and getTLVBytes writes them back in list order. For example, the bytes 05 00 02
 * AA BB give one segment with tag 5, length 2 and value AA BB, whose total length is 5.
 */
package com.garletra.android.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TLVType{
    public static final class TlvSegment {
        public final static ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;

        public byte tag;
        public short length;
        public byte[] value;

        public TlvSegment(byte tag, short length, byte[] value) {
            this.tag = tag;
            this.length = length;
            this.value = value;
        }

        /**
         * Reads one segment starting at offset. It throws IOException if fewer than three header
         * bytes remain, if the length is negative, or if the value would run past the end of the
         * array.
         */
        public TlvSegment(byte[] b, int offset) throws IOException {
            //All tlv have tag(1 byte)+length(2 byte)+data(lenght bytes)
            if (b.length < offset + 1 + 2)
                throw new IOException();
            tag = b[offset];
            offset++;

            int i = 0;

            //Primary this buffer will be filled
            ByteBuffer temp = ByteBuffer.allocate(2);
            temp.order(byteOrder);

            while (i < 2) {
                temp.put(b[offset + i]);
                i++;
            }
            // Read as a signed short, so a length field above 0x7FFF comes out negative and is
            // rejected below.
            this.length = temp.getShort(0);

            if (length < 0)
                throw new IOException();

            offset += 2;

            if (b.length < offset + length)
                throw new IOException();

            value = new byte[length];
            i = 0;
            while (i < value.length) {
                value[i] = b[offset + i];
                i += 1;
            }
        }
        public final int getTotalLength() {
            return 1 + 2 + length;
        }
    }

    /**
     * The store of all the segments
     */
    public final List<TlvSegment> segments = Collections.synchronizedList(new ArrayList<TlvSegment>());

    public TLVType() {

    }

    public TLVType(byte[] bytes) throws IOException {
        if (bytes != null) {
            int offset = 0;
            // Each segment moves offset forward by at least three bytes, so the loop either ends
            // exactly at the array end or the segment constructor throws. Null or empty input
            // leaves no segments.
            while (offset != bytes.length) {
                TlvSegment segment = new TlvSegment(bytes, offset);
                offset += segment.getTotalLength();
                addTLVSegment(segment.tag, segment.value);
            }
        }
    }

    public void addTLVSegment(byte tag, short length, byte[] value) {
        segments.add(new TlvSegment(tag, length, value));
    }

    public void addTLVSegment(byte tag, byte[] value) {
        // The length is taken from the value array itself and narrowed to short.
        addTLVSegment(tag, (short) value.length, value);
    }

    public byte[] getTLVBytes() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Holding the list's lock keeps the segments from changing while they are written out.
        synchronized (segments) {
            for (TlvSegment segment : segments) {
                ByteBuffer temp = ByteBuffer.wrap(new byte[segment.getTotalLength()]);
                temp.order(TlvSegment.byteOrder);
                temp.put(segment.tag).putShort(segment.length).put(segment.value);
                out.write(temp.array());
            }
        }
        return out.toByteArray();
    }

    public byte[] getValueOfTag(byte tag) {
        // Returns the value of the first segment with this tag, or null when none matches.
        for (TlvSegment segment : segments) {
			if (tag == segment.tag)
				return segment.value;
        }
        return null;
    }
}
