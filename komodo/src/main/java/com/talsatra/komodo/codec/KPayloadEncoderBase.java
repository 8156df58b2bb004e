/*
 * Turns Java values into a tagged binary layout in which each value starts with a type int from
 * KPayloadDecoder.Type, followed by a length or a body. writeK dispatches on the runtime type and
 * wraps each value between the begin and end hooks, which subclasses use for alignment. Object
 * arrays and lists recurse back into writeK, so each element gets its own begin/end pair.
 * Subclasses supply only the raw int and byte writers plus the header bytes. Doubles are split
 * into two ints ordered by byteOrder, so they match how the subclass lays out each int.
 */
package com.talsatra.komodo.codec;

import com.talsatra.komodo.api.KipcConstants;
import com.talsatra.komodo.codec.types.Signal;

import java.nio.ByteOrder;
import java.util.List;

import komodo.shaded.com.google.common.base.Preconditions;

abstract class KPayloadEncoderBase {

    /**
     * Byte boundary that subclasses pad values to.
     */
    static final int ALIGNMENT = 8;
    /**
     * Single terminator byte appended after strings and byte arrays.
     */
    private static final byte[] ZERO_AS_ARRAY = { (byte) 0 };
    private static final String EMPTY_STRING = "";

    final ByteOrder byteOrder;
    protected final byte[] header;

    public KPayloadEncoderBase(ByteOrder byteOrder, byte[] header) {
        this.byteOrder = Preconditions.checkNotNull(byteOrder);
        this.header = header;
    }

    protected byte[] getHeader() {
        return this.header;
    }

    public abstract void writeDirectInt(int v);

    protected void begin() {
    }

    protected void end() {
    }

    protected ByteOrder getByteOrder() {
        return this.byteOrder;
    }

    public void header() {
        this.writeDirectByteArray(this.getHeader());
    }

    /**
     * Writes null, or an arbitrary object.
     *
     * @param kObject null, or an arbitrary object
     * @throws IllegalArgumentException unrecognized or unsupported type
     */
    public void writeK(Object kObject) {
        // This runs before the type check, so a rejected value leaves whatever begin wrote in
        // place, and end is never called.
        this.begin();
        if (kObject instanceof String) {
            this.writeKString((String) kObject);
        } else if (kObject instanceof Integer) {
            this.writeKInt((Integer) kObject);
        } else if (kObject instanceof Double) {
            this.writeKDouble((Double) kObject);
        } else if (kObject instanceof byte[]) {
            this.writeKByteArray((byte[]) kObject);
        } else if (kObject instanceof Byte) {
            this.writeKByte((Byte) kObject);
        } else if (kObject instanceof String[]) {
            this.writeKStringArray((String[]) kObject);
        } else if (kObject instanceof int[]) {
            this.writeKIntArray((int[]) kObject);
        } else if (kObject instanceof double[]) {
            this.writeKDoubleArray((double[]) kObject);
        } else if (kObject instanceof Object[]) {
            this.writeKObjectArray((Object[]) kObject);
        } else if (kObject instanceof List) {
            this.writeKDictionary(((List<?>) kObject).toArray());
        } else if (kObject instanceof Signal) {
            this.writeKSignal((Signal) kObject);
        } else if (kObject == null) {
            this.writeKNil();
        } else {
            throw new IllegalArgumentException("Unsupported value type: " + kObject.getClass());
        }
        this.end();
    }

    /**
     * Writes the tag and the element count, then sends each element through writeK, so nested
     * values are dispatched and aligned like top-level ones. For example, {1, "a"} as ARRAY yields
     * the tag, the count 2, an INT record and a STRING record.
     */
    private void writeKComplexObject(Object[] message, KPayloadDecoder.Type type) {
        this.writeDirectInt(type.getValue());
        this.writeDirectInt(message.length);
        for (Object next : message) {
            this.writeK(next);
        }
    }

    protected void writeKStringArray(String[] sa) {
        this.writeDirectInt(KPayloadDecoder.Type.STRING_ARRAY.getValue());
        this.writeDirectInt(sa.length);
        for (String s : sa) {
            // A null element is written as an empty string, which is just the terminator byte.
            // Elements here get no begin/end hooks, unlike writeKObjectArray.
            this.writeDirectString(s == null ? EMPTY_STRING : s);
        }
    }

    protected void writeDirectByteArray(byte[] ba) {
        this.writeDirectByteArray(ba, 0, ba.length);
    }

    protected abstract void writeDirectByteArray(byte[] ba, int offset, int length);

    protected void writeKByteArray(byte[] ba) {
        this.writeDirectInt(KPayloadDecoder.Type.BYTE_ARRAY.getValue());
        this.writeDirectInt(ba.length);
        this.writeDirectByteArray(ba);
        // The trailing zero byte follows the data but is not counted in the length written above.
        this.writeDirectByteArray(ZERO_AS_ARRAY);
    }

    protected void writeKDoubleArray(double[] da) {
        this.writeDirectInt(KPayloadDecoder.Type.DOUBLE_ARRAY.getValue());
        this.writeDirectInt(da.length);
        for (double d : da) {
            this.writeDirectDouble(d);
        }
    }

    protected void writeKIntArray(int[] ia) {
        this.writeDirectInt(KPayloadDecoder.Type.INT_ARRAY.getValue());
        this.writeDirectInt(ia.length);
        for (int i : ia) {
            this.writeDirectInt(i);
        }
    }

    public void writeKObjectArray(Object[] message) {
        this.writeKComplexObject(message, KPayloadDecoder.Type.ARRAY);
    }

    public void writeKInt(int v) {
        this.writeDirectInt(KPayloadDecoder.Type.INT.getValue());
        this.writeDirectInt(v);
    }

    protected void writeDirectDouble(double d) {
        // Double.doubleToLongBits maps every NaN to one canonical bit pattern.
        long i = Double.doubleToLongBits(d);

        // Little-endian writes the low 32 bits first, so with little-endian ints the eight bytes
        // form one little-endian long. Big-endian writes the high half first.
        if (this.byteOrder == ByteOrder.LITTLE_ENDIAN) {
            this.writeDirectInt((int) i);
            this.writeDirectInt((int) (i >> 32));
        } else {
            this.writeDirectInt((int) (i >> 32));
            this.writeDirectInt((int) i);
        }
    }

    /**
     * Writes a double
     *
     * @param d the double
     */
    protected void writeKDouble(double d) {
        this.writeDirectInt(KPayloadDecoder.Type.DOUBLE.getValue());
        // unused byte padding
        this.writeDirectInt(0);
        this.writeDirectDouble(d);
    }

    /**
     * Writes a byte
     *
     * @param b the byte
     */
    protected void writeKByte(byte b) {
        this.writeDirectInt(KPayloadDecoder.Type.BYTE.getValue());
        // The type int plus these four bytes make an eight-byte record, with the value in the
        // first byte after the tag in either byte order.
        this.writeDirectByteArray(new byte[] { b, 0, 0, 0 });
    }

    protected void writeDirectString(String s) {

        byte[] bytes = s.getBytes(KipcConstants.KIPC_STRING_CHARSET);

        // An empty string skips this block and writes only the terminator.
        if (bytes.length > 0) {

            // find end index of string before first null byte
            int end;
            // Stops at the first zero byte, so an embedded NUL truncates the text. For example,
            // the bytes a, b, 0, c write only a, b before the terminator.
            for (end = 0; end < bytes.length; ++end) {
                if (bytes[end] == '\0') {
                    break;
                }
            }

            this.writeDirectByteArray(bytes, 0, end);
        }

        // write trailing null byte
        this.writeDirectByteArray(ZERO_AS_ARRAY);
    }

    /**
     * Writes a string
     *
     * @param s the string
     */
    protected void writeKString(String s) {

        this.writeDirectInt(KPayloadDecoder.Type.STRING.getValue());

        this.writeDirectString(s);
    }

    /**
     * Writes a dictionary
     *
     * @param dictionary the dictionary
     */
    public void writeKDictionary(Object[] dictionary) {

        this.writeKComplexObject(dictionary, KPayloadDecoder.Type.DICTIONARY);
    }

    /**
     * Writes a k signal
     */
    public void writeKSignal(Signal s) {

        // Signals share the SIGNAL_OR_NIL tag with nil. A signal is followed by its terminated
        // text, while nil is followed by a zero int.
        this.writeDirectInt(KPayloadDecoder.Type.SIGNAL_OR_NIL.getValue());

        this.writeDirectString(s.getValue());
    }

    /**
     * Writes null
     */
    protected void writeKNil() {
        this.writeDirectInt(KPayloadDecoder.Type.SIGNAL_OR_NIL.getValue());
        this.writeDirectInt(0);
    }

}
