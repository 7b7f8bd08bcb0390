/*
 * Static helpers for byte and text conversion: bytes to uppercase hex text (plain, reversed or
 * separated) and back, little- and big-endian integer packing, parsing of ASCII hex fields, and
 * layout of compact date strings into dashed forms. Offsets and lengths index straight into the
 * arrays, so out-of-range values throw the usual index exceptions.
 */
package it.renvalor.stadio.guardianlib;

import java.nio.charset.Charset;
import java.util.Locale;

public class ConvertUtils {
  private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();
  
  /**
   * Each byte becomes two characters, high nibble first, so {0x0A, 0xFF} gives 0AFF; masking with
   * 0xFF keeps negative bytes from indexing below zero.
   */
  public static String bytesToHex(byte[] bytes) {
    char[] hexChars = new char[bytes.length * 2];
    for (int index = 0; index < bytes.length; index++) {
      int value = bytes[index] & 0xFF;
      int pos = index * 2;
      hexChars[pos] = HEX_CHARS[value >>> 4];
      hexChars[pos + 1] = HEX_CHARS[value & 0xF];
    } 
    return new String(hexChars);
  }
  
  /**
   * Converts length bytes starting at offset; count tracks the output position, so the output
   * always starts at index 0.
   */
  public static String bytesToHex(byte[] bytes, int offset, int length) {
    char[] hexChars = new char[length * 2];
    int end = length + offset;
    for (int index = offset, count = 0; index < end; index++, count++) {
      int value = bytes[index] & 0xFF;
      int pos = count * 2;
      hexChars[pos] = HEX_CHARS[value >>> 4];
      hexChars[pos + 1] = HEX_CHARS[value & 0xF];
    } 
    return new String(hexChars);
  }
  
  public static String bytesToHexReverse(byte[] bytes) {
    return bytesToHexReverse(bytes, 0, bytes.length);
  }
  
  /**
   * Walks from the last byte back to offset, so {0x12, 0x34} gives 3412, which reads a
   * little-endian field as big-endian hex.
   */
  public static String bytesToHexReverse(byte[] bytes, int offset, int length) {
    char[] hexChars = new char[length * 2];
    int last = length + offset - 1;
    for (int index = last, count = 0; index >= offset; index--, count++) {
      int value = bytes[index] & 0xFF;
      int pos = count * 2;
      hexChars[pos] = HEX_CHARS[value >>> 4];
      hexChars[pos + 1] = HEX_CHARS[value & 0xF];
    } 
    return new String(hexChars);
  }
  
  /**
   * Covers the bytes from start up to but not including end and puts the separator only between
   * bytes: {0x01, 0x02} with : gives 01:02, and start equal to end gives an empty string.
   */
  public static String bytesToHex(byte[] bytes, String separator, int start, int end) {
    StringBuilder stringBuilder = new StringBuilder();
    int first = start;
    while (start < end) {
      int value = bytes[start] & 0xFF;
      if (start > first)
        stringBuilder.append(separator); 
      stringBuilder.append(HEX_CHARS[value >>> 4]);
      stringBuilder.append(HEX_CHARS[value & 0xF]);
      start++;
    } 
    return stringBuilder.toString();
  }
  
  public static String bytesToHex(byte[] bytes, String separator) {
    return bytesToHex(bytes, separator, 0, bytes.length);
  }
  
  /**
   * Reads two characters per byte, so 0A1B gives {0x0A, 0x1B}. The result has end/2 bytes and byte
   * i comes from characters 2i and 2i+1, so with an even non-zero start the leading bytes stay 0.
   */
  public static byte[] hextToBytes(String hex, int start, int end) {
    if (end % 2 != 1) {
      byte[] result = new byte[end / 2];
      while (start < end) {
        result[start / 2] = (byte)((Character.digit(hex.charAt(start), 16) << 4) + Character.digit(hex.charAt(start + 1), 16));
        start += 2;
      } 
      return result;
    } 
    throw new IllegalArgumentException("Hex string must have even number of characters");
  }
  
  public static byte[] hextToBytes(String hex) {
    return hextToBytes(hex, 0, hex.length());
  }
  
  public static int fromLitteEndian2(byte[] bytes) {
    return fromLitteEndian2(bytes, 0);
  }
  
  /**
   * Low byte first: {0x34, 0x12} gives 0x1234 (4660).
   */
  public static int fromLitteEndian2(byte[] bytes, int offset) {
    return (bytes[offset] & 0xFF) + ((bytes[offset + 1] & 0xFF) << 8);
  }
  
  public static int fromLitteEndian4(byte[] bytes) {
    return fromLitteEndian4(bytes, 0);
  }
  
  /**
   * Takes four bytes, low byte first; a top byte of 0x80 or more makes the int negative.
   */
  public static int fromLitteEndian4(byte[] bytes, int offset) {
    return (bytes[offset] & 0xFF) + ((bytes[offset + 1] & 0xFF) << 8) + ((bytes[offset + 2] & 0xFF) << 16) + ((bytes[offset + 3] & 0xFF) << 24);
  }
  
  /**
   * High byte first into bytes[0], so 0x1234 stores {0x12, 0x34}; bytes needs at least two
   * entries.
   */
  public static void shortToBytes(short value, byte[] bytes) {
    bytes[0] = (byte)(value >> 8);
    bytes[1] = (byte)value;
  }
  
  public static byte[] shortToBytes(short value) {
    byte[] result = new byte[2];
    shortToBytes(value, result);
    return result;
  }
  
  public static short bytesToShort(byte[] bytes) {
    return bytesToShort(bytes, 0);
  }
  
  public static short bytesToShort(byte[] bytes, int offset) {
    return (short)((bytes[offset + 1] & 0xFF) + ((bytes[offset] & 0xFF) << 8));
  }
  
  public static int bytesToInt2(byte[] bytes) {
    return bytesToInt2(bytes, 0);
  }
  
  /**
   * Same big-endian order as bytesToShort, but kept as an int from 0 to 65535, whereas
   * bytesToShort turns {0xFF, 0xFF} into -1.
   */
  public static int bytesToInt2(byte[] bytes, int offset) {
    return (bytes[offset + 1] & 0xFF) + ((bytes[offset] & 0xFF) << 8);
  }
  
  /**
   * Parses four ASCII hex digits using the platform charset, so the bytes of 1A2F give 6703;
   * non-hex text throws NumberFormatException.
   */
  public static int hexToInt32(byte[] bytes, int offset) {
    return Integer.parseInt(new String(bytes, offset, 4), 16);
  }
  
  public static int hexToInt32(byte[] bytes, int offset, Charset charset) {
    return Integer.parseInt(new String(bytes, offset, 4, charset), 16);
  }
  
  public static int hexToInt32(byte[] bytes, int offset, int length) {
    return Integer.parseInt(new String(bytes, offset, length), 16);
  }
  
  public static int hexToInt32(byte[] bytes, int offset, int length, Charset charset) {
    return Integer.parseInt(new String(bytes, offset, length, charset), 16);
  }
  
  /**
   * Pads to at least two uppercase digits, so 10 gives the bytes of 0A; larger values just grow
   * longer, and negative values give eight digits.
   */
  public static byte[] intToHexBytes2(int value) {
    return String.format("%02X", value).getBytes();
  }
  
  public static byte[] intToHexBytes4(int value) {
    return String.format("%04X", value).getBytes();
  }
  
  public static byte[] intToHexBytes8(int value) {
    return String.format("%08X", value).getBytes();
  }
  
  /**
   * The first byte holds years since 1900 and is printed unpadded, and the next two are
   * zero-padded, so {100, 3, 4} gives 20000304.
   */
  public static String toDate3Str(byte[] bytes, int offset) {
    return String.format(Locale.getDefault(), "%s%02d%02d", bytes[offset] + 1900, bytes[offset + 1], bytes[offset + 2]);
  }
  
  public static String toDateTime5Str(byte[] bytes, int offset) {
    return String.format(Locale.getDefault(), "%s%02d%02d%02d%02d", bytes[offset] + 1900, bytes[offset + 1], bytes[offset + 2], bytes[offset + 3], bytes[offset + 4]);
  }
  
  public static String toDateTime6Str(byte[] bytes, int offset) {
    return String.format(Locale.getDefault(), "%s%02d%02d%02d%02d%02d", bytes[offset] + 1900, bytes[offset + 1], bytes[offset + 2], bytes[offset + 3], bytes[offset + 4], bytes[offset + 5]);
  }
  
  /**
   * Expects six leading digits and adds the century 20, so 123456 gives 2012-34-56; null or
   * shorter input gives an empty string, and extra characters are ignored.
   */
  public static String formatDateString6(String date) {
    if (date != null && date.length() >= 6) {
      StringBuilder builder = new StringBuilder();
      builder.append("20");
      builder.append(date.substring(0, 2));
      builder.append("-");
      builder.append(date.substring(2, 4));
      builder.append("-");
      builder.append(date.substring(4, 6));
      return builder.toString();
    } 
    return "";
  }
  
  public static String formatDateString8(String date) {
    if (date != null && date.length() >= 8) {
      StringBuilder builder = new StringBuilder();
      builder.append(date.substring(0, 4));
      builder.append("-");
      builder.append(date.substring(4, 6));
      builder.append("-");
      builder.append(date.substring(6, 8));
      return builder.toString();
    } 
    return "";
  }
  
  /**
   * Lays out fourteen characters in the year-month-day hour:minute:second pattern, so
   * 12345678901234 gives 1234-56-78 90:12:34.
   */
  public static String formatDateString14(String date) {
    if (date != null && date.length() >= 14) {
      StringBuilder builder = new StringBuilder();
      builder.append(date.substring(0, 4));
      builder.append("-");
      builder.append(date.substring(4, 6));
      builder.append("-");
      builder.append(date.substring(6, 8));
      builder.append(" ");
      builder.append(date.substring(8, 10));
      builder.append(":");
      builder.append(date.substring(10, 12));
      builder.append(":");
      builder.append(date.substring(12, 14));
      return builder.toString();
    } 
    return "";
  }
  
  /**
   * Swaps the byte order: for 0x12345678 the four parts are 0x12, 0x78000000, 0x3400 and 0x560000,
   * which OR to 0x78563412; & binds tighter than |, so each mask applies to its own shift.
   */
  public static int littleToBigEndian(int value) {
    return value >>> 24 | value << 24 | value >> 8 & 0xFF00 | value << 8 & 0xFF0000;
  }
}
