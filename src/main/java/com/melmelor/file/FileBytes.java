/*
 * Encodes and decodes fixed-size little-endian binary records and defines the numeric codes stored
 * in them. Each record class has a default constructor, a constructor that parses from a byte
 * array at an offset, a static getSize giving its byte length, and a write method that returns the
 * offset just past what it wrote, so writes can be chained. Parsing constructors return nothing
 * about position, so callers advance by getSize themselves. FileHeader nests FloatRect,
 * NestedRecord (which holds an IntPair), IndexRecord and FloatPair in that order. No method checks
 * array bounds, so a short buffer ends in ArrayIndexOutOfBoundsException.
 */
package com.melmelor.file;

public class FileBytes {
    /**
     * Two fixed 16-byte identifiers built from GUID-style parts; Signature.matches compares raw
     * bytes against them in the same byte order that Signature.write emits.
     */
    public static final Signature headerSignature = new Signature(0x2EA102E1, 0x6BCF, 0x4FAE, 0x90, 0xA7, 0x72, 0x08, 0x80, 0x5E, 0xAD, 0xE6);
    public static final Signature altSignature = new Signature(0x54F9780D, 0x0A9A, 0x49C0, 0x88, 0x88, 0x1F, 0xE8, 0xE5, 0x70, 0x87, 0x4A);

    /**
     * Moves the low byte to bits 16-23 and bits 16-23 to the low byte, keeps the middle byte, and
     * drops bits 24-31, e.g. 0xAA112233 gives 0x00332211; the arithmetic shift cannot leak sign
     * bits because of the final mask.
     */
    public static int swapRedBlue(final int color) {
        return (color & 0xFF & 0xFF) << 16
                | (color >> 8 & 0xFF & 0xFF) << 8
                | (color >> 16) & 0xFF & 0xFF;
    }

    /**
     * Same swap as swapRedBlue but forces bits 24-31 to 0xFF, e.g. 0x00112233 gives 0xFF332211.
     */
    public static int swapRedBlueOpaque(final int color) {
        return (color & 0xFF & 0xFF) << 16
                | 0xFF << 24
                | (color >> 8 & 0xFF & 0xFF) << 8
                | (color >> 16) & 0xFF & 0xFF;
    }

    /**
     * Little-endian: bytes[offset] is the least significant byte. Each byte is masked before
     * shifting so negative bytes do not sign-extend. Needs offset + 7 within the array.
     */
    public static double readDouble(final byte[] bytes, final int offset) {
        return Double.longBitsToDouble(
                ((long) bytes[offset] & 0xff)
                        | ((long) bytes[offset + 1] & 0xff) << 8
                        | ((long) bytes[offset + 2] & 0xff) << 16
                        | ((long) bytes[offset + 3] & 0xff) << 24
                        | ((long) bytes[offset + 4] & 0xff) << 32
                        | ((long) bytes[offset + 5] & 0xff) << 40
                        | ((long) bytes[offset + 6] & 0xff) << 48
                        | ((long) bytes[offset + 7] & 0xff) << 56);
    }

    /**
     * Little-endian, with each byte masked so negative bytes do not sign-extend, e.g. bytes 78 56
     * 34 12 give 0x12345678; needs offset + 3 within the array.
     */
    public static int readInt(final byte[] bytes, final int offset) {
        return (bytes[offset] & 0xFF)
                | (bytes[offset + 1] & 0xFF) << 8
                | (bytes[offset + 2] & 0xFF) << 16
                | (bytes[offset + 3] & 0xFF) << 24;
    }

    /**
     * Little-endian two-byte read; the cast keeps the sign of bit 15, so bytes 34 12 give 0x1234
     * while FF FF give -1.
     */
    public static short readShort(final byte[] bytes, final int offset) {
        return (short) (
                (bytes[offset] & 0xFF)
                        | (bytes[offset + 1] & 0xFF) << 8
        );
    }

    /**
     * Byte offset + k receives bits k*8 to k*8+7, so the output is little-endian and readDouble at
     * the same offset gives the value back; raw bits keep NaN payloads unchanged.
     */
    public static int writeDouble(final byte[] bytes, final int offset, final double value) {
        final long bits = Double.doubleToRawLongBits(value);
        for (int i = 0; i < 8; i++) {
            bytes[offset + 7 - i] = (byte) ((bits >> ((7 - i) * 8)) & 0xff);
        }
        return offset + 8;
    }

    /**
     * Little-endian like readInt: 0x12345678 at offset 0 writes 78 56 34 12 and returns 4 for the
     * next field.
     */
    public static int writeInt(final byte[] bytes, final int offset, final int value) {
        for (int i = 0; i < 4; i++) {
            bytes[offset + (3 - i)] = (byte) ((value >> ((3 - i) * 8)) & 0xff);
        }
        return offset + 4;
    }

    /**
     * Writes the low byte first, so -1 becomes FF FF and 0x1234 becomes 34 12; returns offset + 2.
     */
    public static int writeShort(final byte[] bytes, final int offset, final short value) {
        for (int i = 0; i < 2; i++) {
            bytes[offset + (1 - i)] = (byte) ((value >> ((1 - i) * 8)) & 0xff);
        }
        return offset + 2;
    }

    /**
     * Codes 0 to 3 with no lookup from a number, unlike the other code enums here.
     */
    enum Line2Type {
        LINE2TYPE_PARALLEL2(0),
        LINE2TYPE_VERTICAL4(1),
        LINE2TYPE_VERTICAL3(2),
        LINE2TYPE_PARALLEL4(3);

        private final int value;

        Line2Type(final int v) {
            value = v;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns the numeric code rather than the constant name, so string concatenation and
         * logging show the number.
         */
        public String toString() {
            return String.valueOf(this.value);
        }
    }

    enum CircleType {
        CIRCLETYPE_CIRCLE1(0),
        CIRCLETYPE_CIRCLE2(1),
        CIRCLETYPE_CIRCLE3(2),
        CIRCLETYPE_ARC(3),
        CIRCLETYPE_ANNULUS(4),
        CIRCLETYPE_TWOCIRCLE1(5),
        CIRCLETYPE_TWOCIRCLE3(6);

        private final int value;

        CircleType(final int v) {
            value = v;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear scan of the declared constants; any code not declared, such as 7, yields null, so
         * callers must handle null.
         */
        public static CircleType fromValue(final int intValue) {
            for (CircleType v : values()) {
                if (v.getValue() == intValue) return v;
            }
            return null;
        }

        public String toString() {
            return String.valueOf(this.value);
        }
    }

    enum RectType {
        RECTTYPE_RECTANGLE(0),
        RECTTYPE_ELLIPSE(2),
        RECTTYPE_LINE(3),
        RECTTYPE_VERT(4),
        RECTTYPE_HORZ(5);

        private final int value;

        RectType(final int v) {
            value = v;
        }

        public int getValue() {
            return value;
        }

        /**
         * Code 1 is not declared, so fromValue(1) returns null just as any other unknown code.
         */
        public static RectType fromValue(final int intValue) {
            for (RectType v : values()) {
                if (v.getValue() == intValue) return v;
            }
            return null;
        }

        public String toString() {
            return String.valueOf(this.value);
        }
    }

    /**
     * Codes are bytes from 0 to 11; there is no fromValue, so reading a code back needs a manual
     * match on getValue.
     */
    enum LabelType {
        LabelTypeNone((byte) 0),
        LabelTypeCoordinate((byte) 1),
        LabelTypeLength((byte) 2),
        LabelTypePerimeter((byte) 3),
        LabelTypeDistance((byte) 4),
        LabelTypeAxis((byte) 5),
        LabelTypeRadius((byte) 6),
        LabelTypeDiameter((byte) 7),
        LabelTypeAngle((byte) 8),
        LabelTypeArea((byte) 9),
        LabelTypeWidthHeight((byte) 10),
        LabelTypeName((byte) 11);

        private final byte value;

        LabelType(final byte v) {
            value = v;
        }

        public byte getValue() {
            return value;
        }

        public String toString() {
            return String.valueOf(this.value);
        }
    }

    /**
     * Code 4 is not declared, so fromValue(4) returns null.
     */
    enum ShapeType {
        eTYPE_POINT(0),
        eTYPE_ANGLE(1),
        eTYPE_LINE(2),
        eTYPE_RECT(3),
        eTYPE_ELLIPSE(5),
        eTYPE_POLY(6),
        eTYPE_TEXT(7),
        eTYPE_PARALLEL2(8),
        eTYPE_VERTICAL(9),
        eTYPE_CIRCLE(10),
        eTYPE_ARC(11),
        eTYPE_ANNULUS(12),
        eTYPE_TWOCIRCLE(13),
        eTYPE_PARALLEL4(14),
        eTYPE_SCALEBAR(15),
        eTYPE_CURVE1(16),
        eTYPE_CURVE2(17),
        eTYPE_POINTCOUNT(18),
        /**
         * Shares code 18 with eTYPE_POINTCOUNT; fromValue(18) returns eTYPE_POINTCOUNT because
         * values() follows declaration order and the first match wins.
         */
        eTYPE_LAST(eTYPE_POINTCOUNT.getValue()),
        /**
         * Code -1, reached by fromValue(-1) as well.
         */
        eTYPE_INVALID(-1);

        private final int value;

        ShapeType(final int v) {
            value = v;
        }

        public static ShapeType fromValue(final int intValue) {
            for (ShapeType v : values()) {
                if (v.getValue() == intValue) return v;
            }
            return null;
        }

        public final int getValue() {
            return value;
        }

        public String toString() {
            return String.valueOf(this.value);
        }
    }

    /**
     * Layout: size, type, rect, int3, lineStyle, int4, iRecord, one pad byte, controlOffset,
     * movable, then 128 raw bytes.
     */
    static class FileHeader {
        int size;
        int type;
        FloatRect rect;
        int int3;
        NestedRecord lineStyle;
        int int4;
        IndexRecord iRecord;
        FloatPair controlOffset;
        int movable;

        byte[] bytes = new byte[128];

        /**
         * Sets every int field to 0xFFFF and every raw byte to 0xFF; the nested records get their
         * own defaults.
         */
        public FileHeader() {

            size = 0xFFFF;
            type = 0xFFFF;
            rect = new FloatRect();
            int3 = 0xFFFF;
            lineStyle = new NestedRecord();
            int4 = 0xFFFF;
            iRecord = new IndexRecord();
            controlOffset = new FloatPair();
            movable = 0xFFFF;
            for (int i = 0; i < 128; i++) {
                bytes[i] = (byte) 0xFF;
            }
        }

        /**
         * Reads the fields in the layout order with p as a local cursor; the caller's offset is
         * unchanged, so it must add getSize to move on.
         */
        public FileHeader(byte[] s, int p) {
            size = readInt(s, p);
            p += 4;
            type = readInt(s, p);
            p += 4;
            rect = new FloatRect(s, p);
            p += FloatRect.getSize();

            int3 = readInt(s, p);
            p += 4;
            lineStyle = new NestedRecord(s, p);
            p += NestedRecord.getSize();
            int4 = readInt(s, p);
            p += 4;
            iRecord = new IndexRecord(s, p);
            p += IndexRecord.getSize();
            // The pad byte is consumed so that controlOffset starts at the right offset; its value
            // is not kept.
            int pad = s[p];
            p++;
            controlOffset = new FloatPair(s, p);
            p += FloatPair.getSize();
            movable = readInt(s, p);
            p += 4;
            // The final 128 bytes are copied as they are, without interpretation.
            for (int i = 0; i < 128; i++) {
                bytes[i] = s[p];
                p++;
            }
        }

        public static int getSize() {
            // Five 4-byte ints plus 128 raw bytes give 148; adding 32, 16, 12, the pad byte and 16
            // gives 225 bytes in all.
            return 148 + FloatRect.getSize() + NestedRecord.getSize() + IndexRecord.getSize() + 1 + FloatPair.getSize();
        }

        /**
         * Mirrors the parsing order field by field and returns p + 225.
         */
        public int write(byte[] s, int p) {
            p = writeInt(s, p, size);
            p = writeInt(s, p, type);
            p = rect.write(s, p);
            p = writeInt(s, p, int3);
            p = lineStyle.write(s, p);
            p = writeInt(s, p, int4);
            p = iRecord.write(s, p);
            // Advances past the pad byte without writing it, so that byte of s keeps whatever it
            // held before.
            p++;
            p = controlOffset.write(s, p);
            p = writeInt(s, p, movable);
            for (int i = 0; i < 128; i++) {
                s[p] = bytes[i];
                p++;
            }
            return p;
        }
    }

    /**
     * 136 bytes: two 4-byte ints followed by 128 raw payload bytes.
     */
    static class DataBlock {
        int count;
        int int2;
        byte[] payload = new byte[128];

        /**
         * Sets count from the argument, int2 to 1, and fills the payload with 0xFF.
         */
        DataBlock(int a) {
            count = a;
            int2 = 0x01;
            for (int i = 0; i < 128; i++) {
                payload[i] = (byte) 0xFF;
            }
        }

        DataBlock(byte[] s, int p) {
            count = readInt(s, p);
            p += 4;
            int2 = readInt(s, p);
            p += 4;
            for (int i = 0; i < 128; i++) {
                payload[i] = s[p];
                p++;
            }
        }

        public static int getSize() {
            return 136;
        }

        public int write(byte[] s, int p) {
            p = writeInt(s, p, count);
            p = writeInt(s, p, int2);
            for (int i = 0; i < 128; i++) {
                s[p] = payload[i];
                p++;
            }
            return p;
        }
    }

    /**
     * 20 bytes: three 4-byte ints followed by 8 bytes holding a little-endian double.
     */
    static class ValueRecord {
        int int1;
        int int2;
        int int3;
        byte[] data = new byte[8];

        /**
         * int2 is stored as 0xFFFFFFFF, which is -1 as an int; data holds d as writeDouble encodes
         * it, so readDouble(data, 0) returns d.
         */
        ValueRecord(double d) {
            this.int1 = 0x01;
            this.int2 = 0xFFFFFFFF;
            this.int3 = 0;
            writeDouble(this.data, 0, d);
        }

        ValueRecord(byte[] buffer, int c) {
            int1 = readInt(buffer, c);
            c += 4;
            int2 = readInt(buffer, c);
            c += 4;
            int3 = readInt(buffer, c);
            c += 4;
            for (int i = 0; i < 8; i++) {
                data[i] = buffer[c];
                c++;
            }
        }

        public static int getSize() {
            return 20;
        }

        public int write(byte[] s, int c) {

            c = writeInt(s, c, int1);
            c = writeInt(s, c, int2);
            c = writeInt(s, c, int3);
            for (int i = 0; i < 8; i++) {
                s[c] = data[i];
                c++;
            }
            return c;
        }

    }

    /**
     * 36 bytes: a 16-byte Signature, 16 raw digest bytes and a 4-byte dataSize.
     */
    static class IdRecord {
        Signature signature;
        byte[] digest = new byte[16];
        int dataSize;

        /**
         * Leaves signature null, so it must be assigned before write, which calls signature.write.
         */
        IdRecord() {
            for (int i = 0; i < 16; i++) {
                digest[i] = (byte) 0xFF;
            }
            dataSize = 0;
        }

        /**
         * The cursor is not advanced after dataSize because nothing follows it in this record.
         */
        IdRecord(byte[] buffer, int c) {
            signature = new Signature(buffer, c);
            c += Signature.getSize();
            for (int i = 0; i < 16; i++) {
                digest[i] = buffer[c];
                c++;
            }
            dataSize = readInt(buffer, c);
        }

        public static int getSize() {
            return Signature.getSize() + 16 + 4;
        }

        public int write(byte[] s, int c) {
            c = signature.write(s, c);
            for (int i = 0; i < 16; i++) {
                s[c] = digest[i];
                c++;
            }
            return writeInt(s, c, dataSize);
        }
    }

    /**
     * 60 bytes: five 4-byte ints (20), eight single bytes (8) and 32 raw bytes.
     */
    static class SettingsRecord {
        int int1;
        int int2;
        int int3;
        int int4;
        int int5;
        byte b1;
        byte b2;
        byte b3;
        byte b4;
        byte b5;
        byte b6;
        byte b7;
        byte b8;
        byte[] guid = new byte[32];

        public SettingsRecord() {
            int1 = 0xFFFF;
            int2 = 0xFFFF;
            int3 = 0;
            int4 = 0;
            int5 = 0;
            b1 = (byte) 0;
            b2 = (byte) 0;
            b3 = (byte) 0;
            b4 = (byte) 0;
            b5 = (byte) 0;
            b6 = (byte) 0;
            b7 = (byte) 0;
            b8 = (byte) 0;
            for (int i = 0; i < 32; i++) {
                guid[i] = (byte) 0;
            }
        }

        public SettingsRecord(byte[] s, int p) {
            int1 = readInt(s, p);
            p += 4;
            int2 = readInt(s, p);
            p += 4;
            int3 = readInt(s, p);
            p += 4;
            int4 = readInt(s, p);
            p += 4;
            int5 = readInt(s, p);
            p += 4;
            b1 = s[p];
            p++;
            b2 = s[p];
            p++;
            b3 = s[p];
            p++;
            b4 = s[p];
            p++;
            b5 = s[p];
            p++;
            b6 = s[p];
            p++;
            b7 = s[p];
            p++;
            b8 = s[p];
            p++;

            for (int i = 0; i < 32; i++) {
                guid[i] = s[p];
                p++;
            }
        }

        public static int getSize() {
            return 60;
        }

        public int write(byte[] s, int p) {
            p = writeInt(s, p, int1);
            p = writeInt(s, p, int2);
            p = writeInt(s, p, int3);
            p = writeInt(s, p, int4);
            p = writeInt(s, p, int5);
            s[p] = b1;
            p++;
            s[p] = b2;
            p++;
            s[p] = b3;
            p++;
            s[p] = b4;
            p++;
            s[p] = b5;
            p++;
            s[p] = b6;
            p++;
            s[p] = b7;
            p++;
            s[p] = b8;
            p++;
            for (int i = 0; i < 32; i++) {
                s[p] = guid[i];
                p++;
            }
            return p;
        }
    }

    /**
     * 12 bytes: three little-endian ints.
     */
    static class IndexRecord {
        int int1;
        int int2;
        int int3;

        public IndexRecord() {
            int1 = 0xFFFF;
            int2 = 0xFFFF;
            int3 = 0xFFFF;
        }

        public IndexRecord(byte[] s, int p) {
            int1 = readInt(s, p);
            p += 4;
            int2 = readInt(s, p);
            p += 4;
            int3 = readInt(s, p);
            p += 4;
        }

        public static int getSize() {
            return 12;
        }

        public int write(byte[] s, int p) {
            p = writeInt(s, p, int1);
            p = writeInt(s, p, int2);
            p = writeInt(s, p, int3);
            return p;
        }
    }

    /**
     * 16 bytes: int1, an 8-byte IntPair, then color as a plain int with no channel reordering.
     */
    static class NestedRecord {
        int int1;
        IntPair intPair;
        int color;

        public NestedRecord() {
            int1 = 0xFFFF;
            intPair = new IntPair();
            color = 0xFFFF;
        }

        public NestedRecord(byte[] s, int p) {
            int1 = readInt(s, p);
            p += 4;
            intPair = new IntPair(s, p);
            p += IntPair.getSize();
            color = readInt(s, p);
            p += 4;
        }

        public static int getSize() {
            return 8 + IntPair.getSize();
        }

        public int write(byte[] s, int p) {
            p = writeInt(s, p, int1);
            p = intPair.write(s, p);
            return writeInt(s, p, color);
        }
    }

    static class IntPair {
        int int1;
        int int2;

        public IntPair() {
            int1 = 0;
            int2 = 0;
        }

        public IntPair(byte[] s, int p) {
            int1 = readInt(s, p);
            p += 4;
            int2 = readInt(s, p);
            p += 4;
        }

        public static int getSize() {
            return 8;
        }

        public int write(byte[] s, int p) {
            p = writeInt(s, p, int1);
            p = writeInt(s, p, int2);
            return p;
        }
    }

    /**
     * 32 bytes: four little-endian doubles in the order left, top, right, bottom.
     */
    static class FloatRect {
        float left;
        float top;
        float right;
        float bottom;

        public FloatRect() {
            left = -1.0f;
            top = -1.0f;
            right = -1.0f;
            bottom = -1.0f;
        }

        /**
         * Each 8-byte double is narrowed to float, and write widens it back, so a value
         * round-trips with float precision only.
         */
        public FloatRect(byte[] s, int p) {
            left = (float) readDouble(s, p);
            p += 8;
            top = (float) readDouble(s, p);
            p += 8;
            right = (float) readDouble(s, p);
            p += 8;
            bottom = (float) readDouble(s, p);
            p += 8;
        }

        public static int getSize() {
            return 32;
        }

        public int write(byte[] s, int p) {
            p = writeDouble(s, p, left);
            p = writeDouble(s, p, top);
            p = writeDouble(s, p, right);
            p = writeDouble(s, p, bottom);
            return p;
        }
    }

    /**
     * 16 bytes: two doubles, x then y, narrowed to float on read like FloatRect.
     */
    static class FloatPair {
        float xCoord;
        float yCoord;

        public FloatPair() {
            xCoord = -1.0f;
            yCoord = -1.0f;
        }

        public FloatPair(byte[] s, int p) {
            xCoord = (float) readDouble(s, p);
            p += 8;
            yCoord = (float) readDouble(s, p);
            p += 8;
        }

        public static int getSize() {
            return 16;
        }

        public int write(byte[] s, int p) {
            p = writeDouble(s, p, xCoord);
            p = writeDouble(s, p, yCoord);
            return p;
        }
    }

    static class Signature {
        byte[] data4 = new byte[8];
        int data1;
        short data2;
        short data3;


        /**
         * The fields follow a GUID's layout. Casts keep the low bits, so a short argument above
         * 0x7FFF is stored negative with the same bits.
         */
        public Signature(int data1, int data2, int data3, int b0, int b1, int b2, int b3, int b4, int b5, int b6, int b7) {
            this.data1 = data1;
            this.data2 = (short) data2;
            this.data3 = (short) data3;
            this.data4[0] = (byte) b0;
            this.data4[1] = (byte) b1;
            this.data4[2] = (byte) b2;
            this.data4[3] = (byte) b3;
            this.data4[4] = (byte) b4;
            this.data4[5] = (byte) b5;
            this.data4[6] = (byte) b6;
            this.data4[7] = (byte) b7;
        }

        /**
         * data1 is a little-endian int, data2 and data3 are little-endian shorts, and data4 is
         * copied byte by byte, 16 bytes in all.
         */
        public Signature(byte[] bytes, int offset) {
            data1 = readInt(bytes, offset);
            offset += 4;
            data2 = readShort(bytes, offset);
            offset += 2;
            data3 = readShort(bytes, offset);
            offset += 2;
            for (int i = 0; i < 8; i++) {
                data4[i] = bytes[offset];
                offset++;
            }
        }

        public static int getSize() {
            return 16;
        }

        /**
         * m needs at least 16 bytes and is checked against the exact bytes write would produce,
         * e.g. data1 0x11223344 expects m[0..3] to be 44 33 22 11. The byte casts keep only the
         * low 8 bits, so sign-extending shifts do not change the result.
         */
        boolean matches(byte[] m) {
            return (m[0] == (byte) (data1 & 0xFF))
                    && (m[1] == (byte) (data1 >> 8))
                    && (m[2] == (byte) (data1 >> 16))
                    && (m[3] == (byte) (data1 >> 24))
                    && (m[4] == (byte) (data2 & 0xFF))
                    && (m[5] == (byte) (data2 >> 8))
                    && (m[6] == (byte) (data3 & 0xFF))
                    && (m[7] == (byte) (data3 >> 8))
                    && (m[8] == data4[0])
                    && (m[9] == data4[1])
                    && (m[10] == data4[2])
                    && (m[11] == data4[3])
                    && (m[12] == data4[4])
                    && (m[13] == data4[5])
                    && (m[14] == data4[6])
                    && (m[15] == data4[7]);
        }

        /**
         * Emits the same 16-byte order that the parsing constructor reads and returns offset + 16.
         */
        public int write(byte[] dest, int offset) {
            offset = writeInt(dest, offset, data1);
            offset = writeShort(dest, offset, data2);
            offset = writeShort(dest, offset, data3);
            for (int i = 0; i < 8; i++) {
                dest[offset] = data4[i];
                offset++;
            }
            return offset;
        }
    }
}
