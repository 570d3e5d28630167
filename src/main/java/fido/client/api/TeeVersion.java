/*
 * Maps a numeric firmware version to the highest listed code that does not exceed it.
 */
package fido.client.api;

import app.util.Logger2;

public enum TeeVersion {
    CODE_0(0),
    CODE_100(100),
    CODE_201(201),
    CODE_210(210),
    ;

    public final int code;

    TeeVersion(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }

    /**
     * Relies on the constants being declared in ascending order. Examples: 0 or less gives CODE_0,
     * 50 gives CODE_0, 150 gives CODE_100, 205 gives CODE_201, and 300 gives CODE_210.
     */
    public static TeeVersion fromCode(int code) {
        Logger2.e("TeeVersion", "valueOf=" + code);
        TeeVersion[] values = values();
        if (code <= 0) {
            return CODE_0;
        }
        TeeVersion lastElement = values[values.length - 1];
        if (code >= lastElement.getCode()) {
            return lastElement;
        }
        for (int i = 0; i < values.length - 1; i++) {
            if (code >= values[i].getCode() &&
                    code < values[i + 1].getCode()) {
                return values[i];
            }
        }
        return null;
    }
}
