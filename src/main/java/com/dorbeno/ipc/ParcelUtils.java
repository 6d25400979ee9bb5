package com.dorbeno.ipc;

import android.os.Parcel;

public final class ParcelUtils {
    /**
     * Be sure to use the same platform when reading/writing,
     * the format is not specified.
     *
     * @param parcel
     * @return
     */
    static String parcelToString(Parcel parcel) {
        byte[] bytes = parcel.marshall();
        // Each byte becomes one char with that byte, 0 to 255, as its low half and zero as its
        // high half.
        return new String(bytes, 0);
    }

    /**
     * Be sure to use the same platform when reading/writing,
     * the format is not specified.
     *
     * @param string
     * @param parcel
     */
    static void stringToParcel(String string, Parcel parcel) {
        byte[] bytes = new byte[string.length()];
        // Keeps only the low eight bits of each char, undoing parcelToString one byte per char.
        string.getBytes(0, bytes.length, bytes, 0);
        parcel.unmarshall(bytes, 0, bytes.length);
        parcel.setDataPosition(0);
    }
}
