package com.caltarex.sms.toolkit;

/**
 * Converts bytes to and from hexadecimal text: two upper case digits per byte, no separator.
 * Upper case matters, as the user data decoders of the gateway only read upper case digits.
 */
public final class Coder {

  private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

  /**
   * Example: 0x0A gives "0A" and (byte) -1 gives "FF".
   */
  public static String byteToHexString(byte b) {
    return new String(new char[] { HEX_DIGITS[(b >> 4) & 0x0F], HEX_DIGITS[b & 0x0F] });
  }

  /**
   * Returns null for null and "" for an empty array.
   */
  public static String bytesToHexString(byte[] b) {
    if (b == null)
      return null;
    StringBuffer buff = new StringBuffer(b.length * 2);
    for (int i = 0; i < b.length; i++) {
      buff.append(HEX_DIGITS[(b[i] >> 4) & 0x0F]);
      buff.append(HEX_DIGITS[b[i] & 0x0F]);
    }
    return buff.toString();
  }

  /**
   * Reads upper and lower case digits. Returns null for null and for text that is not hex (odd
   * length or a non-hex character); "" gives an empty array.
   */
  public static byte[] hexStringToBytes(String s) {
    if (s == null || s.length() % 2 != 0)
      return null;
    byte[] result = new byte[s.length() / 2];
    for (int i = 0; i < result.length; i++) {
      int high = hexDigit(s.charAt(2 * i));
      int low = hexDigit(s.charAt(2 * i + 1));
      if (high == -1 || low == -1)
        return null;
      result[i] = (byte) ((high << 4) | low);
    }
    return result;
  }

  // Value of one hex digit, or -1 for any other character.
  private static int hexDigit(char c) {
    if (c >= '0' && c <= '9')
      return c - '0';
    if (c >= 'A' && c <= 'F')
      return c - 'A' + 10;
    if (c >= 'a' && c <= 'f')
      return c - 'a' + 10;
    return -1;
  }
}
