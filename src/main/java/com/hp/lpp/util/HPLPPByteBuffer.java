package com.hp.lpp.util;

import com.hp.lpp.message.model.RgbColor;

import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.UUID;

/**
 * Custom ByteBuffer wrapper. Helps in writing to the buffer.
 */
public class HPLPPByteBuffer
{
    /**
     * All reads and writes use this buffer's position, and every multi-byte value is
     * little-endian.
     */
    private ByteBuffer byteBuffer;

    /**
     * Wraps the caller's array without copying, so writes land in that array and reads see its
     * later changes.
     */
    public HPLPPByteBuffer(byte[] array)
    {
        byteBuffer = ByteBuffer.wrap(array);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    public HPLPPByteBuffer(int size)
    {
        byteBuffer = ByteBuffer.allocate(size);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Switches the passed buffer itself to little-endian, so the caller's buffer is changed too.
     */
    public HPLPPByteBuffer(ByteBuffer byteBuffer)
    {
        this.byteBuffer = byteBuffer;
        this.byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    public byte readByte() throws BufferUnderflowException
    {
        return byteBuffer.get();
    }

    public short readShort() throws BufferUnderflowException
    {
        return byteBuffer.getShort();
    }

    public int readInt() throws BufferUnderflowException
    {
        return byteBuffer.getInt();
    }

    public int readByteAsInt() throws BufferUnderflowException
    {
        // Masks to unsigned, e.g. the byte 0xFF reads as 255, not -1.
        return readByte() & 0xFF;
    }

    public int readShortAsInt() throws BufferUnderflowException
    {
        return readShort() & 0xFFFF;
    }

    public long readIntAsLong() throws BufferUnderflowException
    {
        return readInt() & 0xFFFFFFFFL;
    }

    public interface Reader
    {
        void read(byte[] dest, int offset, int length);
    }

    public byte[] readByteArray(int len) throws BufferUnderflowException, IndexOutOfBoundsException
    {
        byte[] arr = new byte[len];
        byteBuffer.get(arr, 0, len);
        return arr;
    }

    /**
     * Low 7 bits come first and bit 7 marks that more bytes follow, e.g. 0xAC 0x02 gives 0x2C |
     * (0x02 << 7) = 300. There is no cap on length; the loop stops at the first byte with bit 7
     * clear or underflows.
     */
    public int readVariableLength() throws BufferUnderflowException
    {
        int b;
        int value = 0;
        int bytesRead = 0;

        while (((b = byteBuffer.get()) & 0x80) != 0)
        {
            value |= (b & 0x7F) << (bytesRead++ * 7);
        }

        // The terminating byte still carries 7 data bits at the next position.
        value |= (b & 0x7F) << (bytesRead * 7);

        return value;
    }

    public String readString() throws BufferUnderflowException, IndexOutOfBoundsException
    {
        // The prefix counts bytes, not characters.
        int size = readVariableLength();

        byte[] strBuffer = new byte[size];
        byteBuffer.get(strBuffer, 0, size);

        // Decoded as UTF-8, the charset the writer encodes with.
        return new String(strBuffer, Charset.forName("UTF-8"));
    }

    /**
     * The least significant half comes first, each half little-endian, matching writeUUID.
     */
    public UUID readUUID() throws BufferUnderflowException, IndexOutOfBoundsException
    {
        long leastSignificantBits = byteBuffer.getLong();
        long mostSignificantBits = byteBuffer.getLong();

        return new UUID(mostSignificantBits, leastSignificantBits);
    }

    /**
     * The wire stores the MAC reversed, e.g. bytes 01 02 03 04 05 06 format as
     * "06:05:04:03:02:01", matching writeMAC.
     */
    public String readMacAddress() throws BufferUnderflowException, IndexOutOfBoundsException
    {
        byte[] mac = new byte[MAC_ADDRESS_LENGTH];
        byteBuffer.get(mac);

        return String.format("%02X:%02X:%02X:%02X:%02X:%02X", mac[5], mac[4], mac[3], mac[2], mac[1], mac[0]);
    }

    public RgbColor readColor()
    {
        // Java evaluates arguments left to right, so bytes are read as red, green, blue, the order
        // writeRgbColor writes.
        return RgbColor.fromBytes(byteBuffer.get(), byteBuffer.get(), byteBuffer.get());
    }

    public long readJavaTimestamp() throws BufferOverflowException
    {
        // 4 byte value in seconds, returned in milliseconds
        return readIntAsLong() * 1000;
    }

    public HPLPPByteBuffer writeByte(byte value) throws BufferOverflowException
    {
        byteBuffer.put(value);
        return this;
    }

    public HPLPPByteBuffer writeShort(short value) throws BufferOverflowException
    {
        byteBuffer.putShort(value);
        return this;
    }

    public HPLPPByteBuffer writeInt(int value) throws BufferOverflowException
    {
        byteBuffer.putInt(value);
        return this;
    }

    public HPLPPByteBuffer writeLong(long value) throws BufferOverflowException
    {
        byteBuffer.putLong(value);
        return this;
    }

    public HPLPPByteBuffer writeByteArray(byte[] value) throws BufferOverflowException
    {
        byteBuffer.put(value);
        return this;
    }

    /**
     * Needs exactly six colon-separated hex groups, written last group first, e.g.
     * "01:02:03:04:05:06" writes 06 05 04 03 02 01.
     */
    public HPLPPByteBuffer writeMAC(String macAddress) throws BufferOverflowException
    {
        String[] macAddressParts = macAddress.split(":");

        // make sure we have exactly 6 byte values for the mac-address
        if (macAddressParts.length != MAC_ADDRESS_LENGTH) {
            // Thrown before anything is written, so the buffer position is unchanged.
            throw new RuntimeException("Invalid mac address input");
        }

        byte[] macAddressBytes = new byte[MAC_ADDRESS_LENGTH];
        for (int i = 0; i < MAC_ADDRESS_LENGTH; i++) {
            macAddressBytes[i] = Integer.valueOf(Integer.parseInt(macAddressParts[MAC_ADDRESS_LENGTH - 1 - i], 16)).byteValue();
        }

        writeByteArray(macAddressBytes);

        return this;
    }

    public HPLPPByteBuffer writeJavaTimestamp(long value)
    {
        // Drops sub-second milliseconds; the cast keeps the low 32 bits, which readJavaTimestamp
        // reads back as unsigned.
        return writeInt((int) (value / 1000));
    }

    public HPLPPByteBuffer writeRgbColor(RgbColor color)
    {
        writeByte(color.getRed());
        writeByte(color.getGreen());
        writeByte(color.getBlue());
        return this;
    }

    /**
     * The prefix is the UTF-8 byte count, e.g. "é" is 2 bytes, so the prefix is 0x02.
     */
    public HPLPPByteBuffer writeStringVariableLength(String value)
    {
        byte[] stringBytes = stringToBytes(value);

        byte[] msgLength = generateVariableLength(stringBytes.length);

        byteBuffer.put(msgLength);
        byteBuffer.put(stringBytes);

        return this;
    }

    /**
     * Encodes an integer value into a variable-length byte array.
     * Variable-length encoding allows for efficient representation of integers with fewer bytes for smaller values.
     * <p>
     * - Bits 0-6 encode the current part of the number.
     * - Bit 7 (0x80) is a continuation flag indicating that more bytes follow.
     *
     * @param value The integer to encode.
     * @return A byte array containing the variable-length encoded value.
     */
    private static byte[] generateVariableLength(int value)
    {
        // Step 1: Determine the number of bytes needed to encode the value.
        int len = 1;
        // Counts 7-bit groups, e.g. 300 shifts once to 2, so len is 2.
        int shifted = value;
        while (shifted > 0x7F) {
            shifted >>= 7;
            len++;
        }

        // Step 2: Allocate a ByteBuffer with the calculated size.
        ByteBuffer buff = getByteBuffer(len);

        // Step 3: Encode the value into bytes, setting the continuation bit as needed.
        while (value > 0x7F) {
            // For 300 this writes 0xAC (0x80 | 0x2C), then the final byte below is 0x02.
            buff.put(getByte(0x80 | (value & 0x7F)));
            value >>= 7;
        }

        // Step 4: Write the final byte without a continuation bit.
        buff.put(getByte(value));

        // Step 1 sized the buffer exactly, so the array has no trailing bytes.
        return buff.array();
    }

    /**
     * Converts an integer to its corresponding byte.
     * <p>
     * In Java, bytes are signed (range: -128 to 127).
     * Values outside this range wrap around (e.g., 128 becomes -128).
     *
     * @param value The integer value to convert.
     * @return The byte representation of the integer.
     */
    private static byte getByte(int value)
    {
        return (byte) value;
    }

    /**
     * Converts a String to a byte array using UTF-8 encoding.
     *
     * @param text The string to convert.
     * @return A byte array representing the input string in UTF-8 encoding.
     */
    private static byte[] stringToBytes(String text)
    {
        return text.getBytes(Charset.forName("UTF-8"));
    }

    /**
     * Creates and returns a ByteBuffer with the specified capacity and little-endian byte order.
     * <p>
     * - Capacity: The number of bytes the buffer can hold.
     * - Little-endian: Stores the least significant byte first.
     *
     * @param len The desired capacity of the ByteBuffer in bytes.
     * @return A ByteBuffer configured with the given capacity and byte order.
     */
    private static ByteBuffer getByteBuffer(int len)
    {
        // The byte order defines how multi-byte values (like int, short) are stored in the buffer.
        return ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static final int MAC_ADDRESS_LENGTH = 6;

    public HPLPPByteBuffer writeByteArray(byte[] value, int offset, int length) throws BufferOverflowException
    {
        byteBuffer.put(value, offset, length);
        return this;
    }

    public HPLPPByteBuffer writeByteBuffer(HPLPPByteBuffer buffer) throws BufferOverflowException
    {
        // Copies the source's remaining bytes and advances the source's position to its limit.
        byteBuffer.put(buffer.byteBuffer);
        return this;
    }

    public HPLPPByteBuffer writeUUID(UUID value) throws BufferOverflowException
    {
        writeLong(value.getLeastSignificantBits());
        writeLong(value.getMostSignificantBits());
        return this;
    }

    public void setPos(int new_position) throws IllegalArgumentException
    {
        ((Buffer) byteBuffer).position(new_position);
    }

    public boolean hasRemaining()
    {
        return byteBuffer.hasRemaining();
    }

    public int remaining()
    {
        return byteBuffer.remaining();
    }

    /**
     * Calling through Buffer binds to Buffer's method, which exists on every runtime; ByteBuffer's
     * own overrides appear only from Java 9.
     */
    public void flip()
    {
        ((Buffer) byteBuffer).flip();
    }

    public void clear()
    {
        ((Buffer) byteBuffer).clear();
    }

    public void compact()
    {
        byteBuffer.compact();
    }

    public int getPosition()
    {
        return byteBuffer.position();
    }

    public HPLPPByteBuffer slice()
    {
        // A slice shares content from the current position but starts big-endian; the constructor
        // sets it back to little-endian.
        return new HPLPPByteBuffer(byteBuffer.slice());
    }

    public void limit(int limit)
    {
        ((Buffer) byteBuffer).limit(limit);
    }

    public byte[] copyRemainingData()
    {
        // Only for array-backed buffers; arrayOffset keeps the range right for slices. The
        // position does not move.
        return Arrays.copyOfRange(
                byteBuffer.array(), byteBuffer.position() +
                        byteBuffer.arrayOffset(),
                byteBuffer.limit() +
                        byteBuffer.arrayOffset());
    }

    /**
     * The reader fills the backing array in place, then the position advances by size whatever the
     * reader wrote. As in copyRemainingData, arrayOffset keeps the index right for slices.
     */
    public void getWithReader(Reader reader, int size)
    {
        reader.read(byteBuffer.array(), byteBuffer.arrayOffset() + byteBuffer.position(), size);
        ((Buffer) byteBuffer).position(byteBuffer.position() + size);
    }
}
