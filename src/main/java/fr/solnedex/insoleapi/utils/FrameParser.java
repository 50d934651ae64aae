package fr.solnedex.insoleapi.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Each reader advances the buffer position by its width. Byte order comes from the buffer, so call
 * setEndianness first for little-endian frames.
 */
public class FrameParser {

  /**
   * Get a byte from ByteBuffer value and convert it to an integer.
   * @param value is the ByteBuffer pointing to the value.
   * @return the integer uint8 value.
   */
  public static int getUint8(ByteBuffer value) {
    // Masking removes sign extension, so byte 0xF0 gives 240 rather than -16.
    return value.get() & 0xFF;
  }

  /**
   * Get a uint16 from ByteBuffer value and advance the position in the buffer.
   * @param value is the ByteBuffer pointing to the value.
   * @return the integer uint16 value.
   */
  public static int getUint16(ByteBuffer value) {
    // Range is 0..65535. For example, bytes FF FF give 65535 rather than -1.
    return value.getShort() & 0xFFFF;
  }

  /**
   * Get a uint32 from ByteBuffer value and advance the position in the buffer.
   * @param value is the ByteBuffer pointing to the value.
   * @return the integer uint32 value.
   */
  public static long getUint32(ByteBuffer value) {
    // The mask must be a long: an int mask of 0xFFFFFFFF is -1 and would keep the sign. Range is
    // 0..4294967295.
    return value.getInt() & 0xFFFFFFFFL;
  }

  /**
   * Get a signed int8 from ByteBuffer value and advance the position in the buffer.
   * @param value is the ByteBuffer pointing to the value.
   * @return the integer int8 value.
   */
  public static int getInt8(ByteBuffer value) {
    return value.get();
  }

  /**
   * Get a signed int16 from ByteBuffer value and advance the position in the buffer.
   * @param value is the ByteBuffer pointing to the value.
   * @return the integer int16 value.
   */
  public static int getInt16(ByteBuffer value) {
    return value.getShort();
  }

  /**
   * Get a signed int32 from ByteBuffer value and advance the position in the buffer.
   * @param value is the ByteBuffer pointing to the value.
   * @return the integer int32 value.
   */
  public static int getInt32(ByteBuffer value) {
    return value.getInt();
  }

  /**
   * Get a float from ByteBuffer value and advance the position in the buffer.
   * @param value is the ByteBuffer pointing to the value.
   * @return the float value.
   */
  public static float getFloat(ByteBuffer value) {
    return value.getFloat();
  }

  /**
   * Set the byte order of the ByteBuffer to little endian
   * @param value is the ByteBuffer to interact with.
   * @return the ByteBuffer with an endianness in little endian.
   */
  public static ByteBuffer setEndianness(ByteBuffer value) {
    // Changes the order of this buffer in place and returns the same buffer.
    return value.order(ByteOrder.LITTLE_ENDIAN);
  }

  /**
   * Get the timestamp as an uint32.
   * @param value is the ByteBuffer pointing to the value.
   * @return the uint32 value.
   */
  public static long getTimestamp(ByteBuffer value) {
    return getUint32(value);
  }

  /**
   * Convert negative values if they are written on uint */
  public static int convertNegativeValues(int int8Value) {
    // Only 225..255 are remapped, to -31..-1 (250 gives -6). Everything else, including values
    // above 255, passes through unchanged.
    if (int8Value > 255 || int8Value < 225)
      return int8Value;
    else {
      return int8Value-256;
    }
  }

  /**
   * Extract the requested bits from a byte.
   * @param byteValue is the byte from which bits are extracted.
   * @param index is the bit index, with 0 the LSB and 7 the MSB.
   * @param bits is the number of bits to be extracted.
   * @return the integer value of the extracted bits.
   */
  public static int getBits(int byteValue, int index, int bits) {
    // Example: getBits(0b10110100, 2, 3) shifts to 0b101101 and masks with 0b111, giving 5.
    return (byteValue >> index) & ((1 << bits) - 1);
  }

  /**
   * Merge two uint16 to make an uint32
   * @param upperBitsValue the upper 16 bits.
   * @param lowerBitsValue the lower 16 bits.
   * @return int holding the uint32 bits
   */
  public static int mergeUint16(int upperBitsValue, int lowerBitsValue) {
    // lowerBitsValue must be 0..65535 or its high bits mix into the upper half. For example,
    // mergeUint16(1, 2) = 65538. An upper value of 0x8000 or more gives a negative int.
    return upperBitsValue << 16 | lowerBitsValue;
  }

}
