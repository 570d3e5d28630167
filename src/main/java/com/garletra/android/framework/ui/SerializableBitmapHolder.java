/*
 * Carries an icon bitmap plus an enabled flag, title and text through Java serialization, with
 * custom writeObject and readObject methods in place of default field writing. Both methods share
 * one stream layout: the flag, the title, the text, an int byte count, then that many PNG bytes.
 * Any change to one method must be mirrored in the other, or reads will misalign.
 */
package com.garletra.android.framework.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

final class SerializableBitmapHolder implements Serializable
{
    private static final long serialVersionUID = 6L;

    public Bitmap icon;
    public boolean enabled;
    public String title;
    public String text;

    public SerializableBitmapHolder(Bitmap bitmap, boolean enabled2, String title2, String text2)
    {
        icon = bitmap;
        enabled = enabled2;
        title = title2;
        text = text2;
    }

    private void readObject(ObjectInputStream inputStream) throws IOException, ClassNotFoundException
    {
        enabled = inputStream.readBoolean();
        title = (String) inputStream.readObject();
        text = (String) inputStream.readObject();

        // A count of 0, which writeObject emits for a null icon, skips the loop and passes an
        // empty range to decodeByteArray.
        int length = inputStream.readInt();
        byte[] bytes = new byte[length];
        int offset = 0;
        // A single read may return fewer bytes than asked, so it loops; 5000 bytes arriving as
        // 4096 then 904 leave length at 0 and offset at 5000.
        while (length != 0)
        {
            int read = inputStream.read(bytes, offset, length);
            // no more data to read
            if (read == 0 || read == -1)
            {
                break;
            }
            length -= read;
            offset += read;
        }

        // If the stream ends early, length stays above 0 and icon keeps its null default.
        if (length == 0)
        {
            icon = BitmapFactory.decodeByteArray(bytes, 0, offset);
        }
    }

    private void writeObject(ObjectOutputStream outputStream) throws IOException
    {
        outputStream.writeBoolean(enabled);
        outputStream.writeObject(title);
        outputStream.writeObject(text);

        if (icon != null)
        {
            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            icon.compress(Bitmap.CompressFormat.PNG, 100, byteOutputStream);
            byte[] bytes = byteOutputStream.toByteArray();
            outputStream.writeInt(bytes.length);
            outputStream.write(bytes);
        }
        else
        {
            outputStream.writeInt(0);
        }
    }
}
