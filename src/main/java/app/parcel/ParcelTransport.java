/*
 * Reads and writes keyed entries in an Android Parcel. On write, beginEntry patches the previous
 * entry's size through closeEntry, records where the new entry starts, then writes a zero size
 * placeholder and the key; the last entry needs an explicit closeEntry. On read, seekToKey walks
 * forward from position using each entry's size header, and createNested opens a child bounded by
 * the found entry that shares the same parcel and method and class tables.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import java.lang.reflect.Method;

public class ParcelTransport extends ChannelSettings {
    public final Parcel parcel;
    public final int startPosition;
    public int position;
    public final int endPosition;
    public final String indent;
    /**
     * Maps each key to the parcel offset of its size slot so closeEntry can patch it; openKey
     * stays -1 until beginEntry runs, and lastKey stays -1 until seekToKey reads a header.
     */
    public final SparseIntArray keyPositions = new SparseIntArray();
    public int openKey = -1;
    public int lastKey = -1;

    public ParcelTransport(Parcel parcel) {
        // Covers the parcel from its current data position to its data size, with an empty indent
        // and fresh tables.
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new o.a_2<String, Method>(),
                new o.a_2<String, Method>(), new o.a_2<String, Class>());
    }

    public ParcelTransport(Parcel parcel, int startPosition, int endPosition, String indent,
            o.a_2<String, Method> readMethods, o.a_2<String, Method> writeMethods, o.a_2<String, Class> classes) {
        super(readMethods, writeMethods, classes);
        this.parcel = parcel;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.position = startPosition;
        this.indent = indent;
    }

    // Writes the size of the open entry back into the slot reserved at its start.
    @Override
    public void closeEntry() {
        // Does nothing until an entry has begun. For an entry starting at offset 100 with the
        // cursor at 124, it writes 24, which counts the size and key ints plus the payload, then
        // restores the cursor so later writes append.
        if (this.openKey >= 0) {
            int entryStart = this.keyPositions.get(this.openKey);
            int current = this.parcel.dataPosition();
            this.parcel.setDataPosition(entryStart);
            this.parcel.writeInt(current - entryStart);
            this.parcel.setDataPosition(current);
        }

    }

    @Override
    public ChannelSettings createNested() {
        // Before any seek, the child is bounded by the parent's end. After a seek, position is the
        // end of the found entry and the data position is just past its key, so the child covers
        // only that entry's payload.
        int nestedEnd = this.position == this.startPosition ? this.endPosition : this.position;
        return new ParcelTransport(this.parcel, this.parcel.dataPosition(), nestedEnd, this.indent + "  ", this.readMethods, this.writeMethods, this.classes);
    }

    @Override
    public boolean readBoolean() {
        // Any nonzero int reads as true, matching the 1 or 0 that writeBoolean stores.
        return this.parcel.readInt() != 0;
    }

    @Override
    public byte[] readByteArray() {
        int length = this.parcel.readInt();
        // A negative length is the -1 marker that writeByteArray stores for null.
        if (length < 0) {
            return null;
        } else {
            byte[] bytes = new byte[length];
            this.parcel.readByteArray(bytes);
            return bytes;
        }
    }

    @Override
    public CharSequence readCharSequence() {
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(this.parcel);
    }

    @Override
    public int readInt() {
        return this.parcel.readInt();
    }

    @Override
    public <T extends Parcelable> T readParcelable() {
        // Unmarshalls with this class's class loader.
        return this.parcel.readParcelable(this.getClass().getClassLoader());
    }

    @Override
    public String readString() {
        return this.parcel.readString();
    }

    // Skips entries (size, key) until the given key is reached; keys are compared as strings.
    @Override
    public boolean seekToKey(int key) {
        // The cursor only moves forward, so keys must be written and sought in ascending string
        // order. The initial lastKey of -1 never stops the scan early, because "-1" sorts before
        // any digit.
        while(this.position < this.endPosition) {
            if (this.lastKey == key) {
                return true;
            }

            // Keys compare as decimal strings. Seeking 10 after reading 9 fails, because "9" sorts
            // after "10".
            if (String.valueOf(this.lastKey).compareTo(String.valueOf(key)) > 0) {
                return false;
            }

            this.parcel.setDataPosition(this.position);
            int entrySize = this.parcel.readInt();
            this.lastKey = this.parcel.readInt();
            this.position += entrySize;
        }

        // Handles the case where the wanted key belongs to the final entry.
        return this.lastKey == key;
    }

    @Override
    public void beginEntry(int key) {
        // Closes the previous entry first so its size is final before the new entry's header is
        // written; closeEntry later overwrites the zero.
        this.closeEntry();
        this.openKey = key;
        this.keyPositions.put(key, this.parcel.dataPosition());
        this.writeInt(0);
        this.writeInt(key);
    }

    @Override
    public void writeBoolean(boolean value) {
        this.parcel.writeInt(value ? 1 : 0);
    }

    @Override
    public void writeByteArray(byte[] bytes) {
        if (bytes != null) {
            this.parcel.writeInt(bytes.length);
            this.parcel.writeByteArray(bytes);
        } else {
            // -1 marks null and is read back as null by readByteArray.
            this.parcel.writeInt(-1);
        }

    }

    @Override
    public void writeCharSequence(CharSequence sequence) {
        TextUtils.writeToParcel(sequence, this.parcel, 0);
    }

    @Override
    public void writeInt(int value) {
        this.parcel.writeInt(value);
    }

    @Override
    public void writeParcelable(Parcelable parcelable) {
        this.parcel.writeParcelable(parcelable, 0);
    }

    @Override
    public void writeString(String value) {
        this.parcel.writeString(value);
    }
}
