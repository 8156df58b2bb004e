/*
 * Maps the synchronous and asynchronous modes to their one-byte KIPC values and back.
 */
package com.talsatra.komodo.api;

public enum SyncMode {
    SYNCHRONOUS((byte)1),
    ASYNCHRONOUS((byte)0);

    private final byte kipcValue;

    SyncMode(byte kipcValue) {
        this.kipcValue = kipcValue;
    }

    public byte getValue() {
        return kipcValue;
    }

    public static final SyncMode fromByte(byte b)
    {
        // Only 1 gives SYNCHRONOUS; every other byte, including unknown ones, gives ASYNCHRONOUS.
        return SYNCHRONOUS.getValue() == b ? SYNCHRONOUS : ASYNCHRONOUS;
    }
}
