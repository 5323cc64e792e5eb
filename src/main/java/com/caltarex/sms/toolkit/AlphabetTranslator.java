package com.caltarex.sms.toolkit;

import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.ByteBuffer;

import java.io.UnsupportedEncodingException;

/**
 * This class provide various conversions to/from the GSM 7bit alphabet.
 * 
 * 
 */
public class AlphabetTranslator {

  public static Tracer deflog = TracerManager.getTracer();

  /**
   * Gives unpacked GSM 7-bit codes: one byte per code, or two (0x1B then the code) for extended
   * characters. Returns null as soon as a character has no mapping. The buffer holds two bytes
   * per character, so every code fits. Example: "a{" gives 0x61, 0x1B, 0x28.
   */
  public static byte[] string2gsm7bit(String s) {
    byte[] result = new byte[s.length() * 2];
    int n = 0;
    for (int i = 0; i < s.length(); i++) {
      int v = getGsmCharCode(s.charAt(i));
      if (v == -1)
        return null;
      if (v > 255) {
        if (n < result.length - 1) {
          result[n] = 0x1b;
          n++;
          result[n] = (byte) (0xff & v);
          n++;
        } else
          break;
      } else {
        if (n < result.length) {
          result[n] = (byte) v;
          n++;
        } else
          break;
      }
    }
    byte[] rc8 = new byte[n];
    for (int i = 0; i < n; i++) {
      rc8[i] = result[i];
    }
    return rc8;
  }

  /**
   * Byte count string2gsm7bit would produce, counting escape pairs as 2, or -1 if a character has
   * no mapping. Both methods must count the same way.
   */
  public static int getGsmCharLength(String s) {
    int n = 0;
    for (int i = 0; i < s.length(); i++) {
      int v = getGsmCharCode(s.charAt(i));
      if (v == -1)
        return -1;
      if (v > 255) {
        n++;
        n++;
      } else {
        n++;
      }
    }
    return n;
  }

  /**
   * Chars below 256 always map, unlisted ones to a space. A -2 in iso2gsm redirects to
   * iso2gsm_extended, whose 37 slots cover 0x5B - 90 = 1 up to 0x7E - 90 = 36. Above 255 only the
   * listed cases give a code; all else gives -1.
   */
  public static int getGsmCharCode(char c) {
    if (c < 256) {
      if (iso2gsm[c] == -2) // extended
      {
        return iso2gsm_extended[c - 90];
      }
      return iso2gsm[c];
    }
    switch (c) {
      case 0x0394:
        return 16;
      case 0x03A9:
        return 21;
      case 0x20AC:
        return 0x1b65; // EURO SIGN, extended
      case 0x03A3:
        return 24;
      case 0x0398:
        return 25;
      case 0x039B:
        return 20;
      case 0x039E:
        return 26;
      case 0x03A0:
        return 22;
      case 0x03A8:
        return 23;
      case 0x0393:
        return 19;
      case 0x03A6:
        return 18;
      default:
        return -1;
    }
  }

  /**
   * The UnicodeBig encoder starts with a two-byte byte-order mark (none for an empty text), which
   * is cut so only big-endian code units remain.
   */
  public static byte[] string2ucs2(String s) {
    byte[] data = null;
    try {
      data = s.getBytes("UnicodeBig");
    } catch (UnsupportedEncodingException e) {
      deflog.logNotice("Cannot convert SMS to UCS-2: Unsupported encoding UnicodeBig.");
      return null;
    }
    byte[] rc8 = new byte[Math.max(data.length - 2, 0)];
    for (int i = 0; i < rc8.length; i++) {
      rc8[i] = data[i + 2];
    }
    return rc8;
  }

  /**
   * Every char must be below 128, the table size. Every 0x1B must be followed by one more code,
   * read as an extended character; unlisted extended codes fall back to the base table.
   */
  public static String gsm2iso(char[] gsm) {
    StringBuffer buf = new StringBuffer(gsm.length);
    for (int i = 0; i < gsm.length; i++) {
      if (gsm[i] != 0x1b) // escape
      {
        buf.append(gsm2iso[gsm[i]]);
      } else {
        // escape
        i++;
        switch (gsm[i]) {
          case 0x14:
            buf.append('^');
            break;
          case 0x28:
            buf.append('{');
            break;
          case 0x29:
            buf.append('}');
            break;
          case 0x2F:
            buf.append('\\');
            break;
          case 0x3C:
            buf.append('[');
            break;
          case 0x3D:
            buf.append('~');
            break;
          case 0x3E:
            buf.append(']');
            break;
          case 0x40:
            buf.append('|');
            break;
          case 0x65:
            buf.append((char) 0x20AC);
            break;
          default:
            buf.append(gsm2iso[gsm[i]]);
            break;
        }
      }
    }
    return buf.toString();
  }

  // These methods accept a byte array and returns a char array containing the
  // hex representation
  // of the packing. We use char instead of String as:
  // - char is a two-byte unicode character
  // - String is nothing more than a char array
  // - a string cast to char gives only the ascii table
  public static char[] encode7bituncompressed(byte[] src) {

    int woff = 0;
    int phase = 1;
    int shift = 7;
    int length = src.length;

    char[] dst = new char[src.length * 2]; // so much garbage, let the GC deals
                                           // with it

    if (length == 0)
      return dst;

    // Every input byte must be a septet (0..0x7F). Each output octet is the rest of the previous
    // septet plus the low bits of the next. Example: {0x41, 0x42} gives "4121".
    char prev = (char) src[0];
    for (int i = 1; i < src.length; i++) {
      char curr = (char) src[i];
      char c = (char) (prev + ((curr & ermask[phase]) << shift));
      dst[woff] = (char) numtext((c & 0x00F0) >> 4);
      woff++;
      dst[woff] = (char) numtext(c & 0x000F);
      woff++;
      phase = (phase > 6 ? 1 : phase + 1);
      shift = (shift < 2 ? 7 : shift - 1);
      prev = (char) ((curr & elmask[shift]) >> (phase - 1));
      // After seven octets the eighth septet has been fully used, so the next input byte starts a
      // new group.
      if (shift == 7) {
        i++;
        if (i < src.length)
          prev = (char) src[i];
      }
    }

    // The last octet holds the bits left in prev; when the length is a multiple of 8, none are
    // left.
    if (length / 8 * 8 != length) {
      dst[woff] = (char) numtext((prev & 0x00F0) >> 4);
      woff++;
      dst[woff] = (char) numtext(prev & 0x000F);
      woff++;
    }
    char[] res = new char[woff];
    System.arraycopy(dst, 0, res, 0, woff);
    return res;
  }

  public static char[] decode7bituncompressed(char[] pdu) {

    int length = pdu.length;
    int roff = 0;
    int woff = 0;
    // Septet count from the octet count: "4121" is 2 octets, 16 / 7 = 2 septets, decoding to "AB".
    // Input needs an even number of uppercase hex digits and at least one pair, since pdubytes[0]
    // is read below.
    int plen = (((length / 2) * 8) / 7);
    byte[] pdubytes = new byte[plen];

    while (roff < length) {
      pdubytes[woff] = (byte) (hexchar(pdu[roff]) * 16 + hexchar(pdu[roff + 1]));
      woff++;
      roff += 2;
    }
    while (woff < plen)
      pdubytes[woff++] = 0;

    char[] result = new char[plen];
    woff = 0;
    int phase = 1;
    int shift = 7;
    roff = 0;

    byte prev, next;
    prev = pdubytes[roff];
    next = 0;
    for (int i = 0; i < plen; i++) {
      result[woff] = (char) (byte) (((prev & rmask[shift]) << (phase - 1)) + next);
      next = (byte) ((prev & lmask[phase]) >> shift);
      woff++;
      // At phase 7 one octet yields two septets: its own and the seven bits carried in next.
      if (phase == 7 && i < plen - 1) {
        i++;
        result[woff] = (char) next;
        woff++;
        next = 0;
      }
      phase = (phase > 6 ? 1 : phase + 1);
      shift = (shift < 2 ? 7 : shift - 1);
      roff++;
      if (roff < plen)
        prev = pdubytes[roff];
    }

    // With a multiple of 7 octets the last seven bits are padding and decode as 0; that trailing 0
    // is dropped, so a genuine final code 0 ('@') there goes with it.
    if (phase == 1 && result[result.length - 1] == 0) {
      // remove last char on separated '@'
      char[] tmp = new char[result.length - 1];
      System.arraycopy(result, 0, tmp, 0, result.length - 1);
      result = tmp;
    }
    return result;
  }

  // Convert a number from 0 to 15 to the equivalent hex character: 0-9, then
  // A-F
  protected static int numtext(int n) {
    if (n > 9) {
      return n + 'A' - 10;
    } else {
      return n + '0';
    }
  }

  // Convert the given character in a hexadecimal digit and returns the
  // corresponding integer value.
  protected static int hexchar(char c) {
    // Only '0'-'9' and uppercase 'A'-'F' give 0..15; lowercase letters give larger values.
    int n = (char) (c - '0');
    if (n > 9)
      n -= 'A' - '0' - 10;
    return n;
  }

  /**
   * convert an hexadecimal String to the equivalent integer value
   * 
   * @param hex String
   * @return int
   */
  public static int hex2int(String hex) {
    // -1 marks null or non-hex input, but the valid input "-1" also returns -1.
    if (hex == null)
      return -1;
    try {
      return Integer.parseInt(hex, 16);
    } catch (NumberFormatException nfe) {
      deflog.logDebug("Can't convert to integer: " + hex);
      return -1;
    }
  }

  /**
   * convert a string coded using hexadecimal representation
   * 
   * @param hex String
   * @return String
   */
  public static String decodeUCS2(String hex) {

    byte[] bytes;
    // The FEFF mark makes the UTF-16 decoder read big-endian and drop the mark, so text starting
    // with FFFE is not taken as little-endian.
    hex = "FEFF" + hex;

    try {
      bytes = Coder.hexStringToBytes(hex);
    } catch (RuntimeException e) {
      deflog.logDebug("Cannot convert to bytes:" + hex);
      e.printStackTrace();
      return null;
    }
    String s = null;
    try {
      s = new String(bytes, "UTF-16");
    } catch (UnsupportedEncodingException e) {
      deflog.logDebug("Cannot convert SMS from UCS-2: Unsupported encoding UTF-16.");
      return null;
    }
    return s;
  }

  public static boolean is8bit(short dcs) {
    // Only the masked DCS bits count. No value passes both this and isUCS2; for example, 0x08 is
    // UCS-2 only.
    return ((dcs & 0xCC) == 0x04) || ((dcs & 0xF4) == 0xF4) || ((dcs & 0xCC) == 0x44);
  }

  public static boolean isUCS2(short dcs) {
    return ((dcs & 0xCC) == 0x08) || (dcs == 0x11) || ((dcs & 0xCC) == 0x48);
  }

  /**
   * null counts as ISO; otherwise true only when no char exceeds 255.
   */
  public static boolean isISOString(String input) {
    if (input == null) {
      return true;
    }
    for (int i = 0; i < input.length(); i++) {
      char c = input.charAt(i);
      if (c > 255) {
        return false;
      }
    }
    return true;
  }

  public static byte[] convertStringToByteArray(String input) {
    if (input == null) {
      return null;
    }
    ByteBuffer buffer = new ByteBuffer();
    for (int i = 0; i < input.length(); i++) {
      char c = input.charAt(i);
      if (c < 256) {
        buffer.append((byte) 0);
        buffer.append((byte) c);
      } else {
        byte b1 = (byte) (c >> 8);
        byte b2 = (byte) (c & 0xFF);
        buffer.append(b1);
        buffer.append(b2);
      }
    }
    return buffer.toByteArray(true); // Big Endian
  }

  /**
   * Prints the JDK UCS-2 bytes and the convertStringToByteArray bytes of the same text, for
   * comparison.
   */
  public static void main(String[] args) throws Exception {
    StringBuffer buf = new StringBuffer("abcd");
    buf.append('\u8D70');
    buf.append('\u8d71');
    byte[] bytes = buf.toString().getBytes("ISO-10646-UCS-2");
    System.out.println("Found UCS2 value: " + Coder.bytesToHexString(bytes));
    System.out.println("Found new value: "
        + Coder.bytesToHexString(convertStringToByteArray(buf.toString())));
  }

  static char[] gsm2iso = new char[128];
  static byte[] iso2gsm;
  static int[] iso2gsm_extended;
  static {
    // Codes not listed below map to the same char value.
    for (int i = 0; i < gsm2iso.length; i++) {
      gsm2iso[i] = (char) i;
    }
    gsm2iso[0x00] = 0x40; // COMMERCIAL AT
    gsm2iso[0x01] = 0xA3; // GBP SIGN
    gsm2iso[0x02] = 0x24; // DOLLAR SIGN
    gsm2iso[0x03] = 0xA5; // YEN SIGN
    gsm2iso[0x04] = 0xE8; // LATIN SMALL LETTER E WITH GRAVE
    gsm2iso[0x05] = 0xE9; // LATIN SMALL LETTER E WITH ACUTE
    gsm2iso[0x06] = 0xF9; // LATIN SMALL LETTER U WITH GRAVE
    gsm2iso[0x07] = 0xEC; // LATIN SMALL LETTER I WITH GRAVE
    gsm2iso[0x08] = 0xF2; // LATIN SMALL LETTER O WITH GRAVE
    gsm2iso[0x09] = 0xC7; // LATIN CAPITAL LETTER C WITH CEDILLA
    gsm2iso[0x0B] = 0xD8; // LATIN CAPITAL LETTER O WITH STROKE
    gsm2iso[0x0C] = 0xF8; // LATIN SMALL LETTER O WITH STROKE
    gsm2iso[0x0E] = 0xC5; // LATIN CAPITAL LETTER A WITH RING ABOVE
    gsm2iso[0x0F] = 0xE5; // LATIN SMALL LETTER A WITH RING ABOVE
    gsm2iso[0x10] = 0x0394; // Greek Capital letter Delta
    gsm2iso[0x11] = 0x5F; // LOW LINE
    gsm2iso[0x12] = 0x03A6; // Greek Capital letter Phi
    gsm2iso[0x13] = 0x0393; // GREEK CAPITAL LETTER GAMMA
    gsm2iso[0x14] = 0x039B; // GREEK CAPITAL LETTER LAMDA
    gsm2iso[0x15] = 0x03A9; // GREEK CAPITAL LETTER OMEGA
    gsm2iso[0x16] = 0x03A0; // GREEK CAPITAL LETTER PI
    gsm2iso[0x17] = 0x03A8; // GREEK CAPITAL LETTER PSI
    gsm2iso[0x18] = 0x03A3; // GREEK CAPITAL LETTER SIGMA
    gsm2iso[0x19] = 0x0398; // GREEK CAPITAL LETTER THETA
    gsm2iso[0x1A] = 0x039E; // GREEK CAPITAL LETTER XI
    gsm2iso[0x1C] = 0xC6; // LATIN CAPITAL LETTER AE
    gsm2iso[0x1D] = 0xE6; // LATIN SMALL LETTER AE
    gsm2iso[0x1E] = 0xDF; // LATIN SMALL LETTER SHARP S (German)
    gsm2iso[0x1F] = 0xC9; // LATIN CAPITAL LETTER E WITH ACUTE
    gsm2iso[0x24] = 0xA4; // CURRENCY SIGN
    gsm2iso[0x40] = 0xA1;
    gsm2iso[0x5B] = 0xC4; // LATIN CAPITAL LETTER A WITH DIAERESIS
    gsm2iso[0x5C] = 0xD6; // LATIN CAPITAL LETTER O WITH DIAERESIS
    gsm2iso[0x5D] = 0xD1; // LATIN CAPITAL LETTER N WITH TILDE
    gsm2iso[0x5E] = 0xDC; // LATIN CAPITAL LETTER U WITH DIAERESIS
    gsm2iso[0x5F] = 0xA7; // SECTION SIGN
    gsm2iso[0x60] = 0xBF; // INVERTED QUESTION MARK
    gsm2iso[0x7B] = 0xE4; // LATIN SMALL LETTER A WITH DIAERESIS
    gsm2iso[0x7C] = 0xF6; // LATIN SMALL LETTER O WITH DIAERESIS
    gsm2iso[0x7D] = 0xF1; // LATIN SMALL LETTER N WITH TILDE
    gsm2iso[0x7E] = 0xFC; // LATIN SMALL LETTER U WITH DIAERESIS
    gsm2iso[0x7F] = 0xE0; // LATIN SMALL LETTER A WITH GRAVE

    iso2gsm = new byte[256];
    for (int i = 0; i < iso2gsm.length; i++) {
      // Latin-1 chars with no GSM form become a space rather than failing the conversion.
      iso2gsm[i] = ' ';
    }
    for (int i = 0x20; i <= 0x7a; i++) {
      iso2gsm[i] = (byte) i;
    }
    iso2gsm[0x0A] = 0x0A; // LINE FEED
    iso2gsm[0x0D] = 0x0D; // CARRIAGE RETURN
    iso2gsm[0x24] = 0x02; // DOLLAR SIGN <-> CURRENCY SIGN
    iso2gsm[0x40] = 0x00; // COMMERCIAL AT
    // -2 marks characters reachable only through iso2gsm_extended.
    iso2gsm[0x5B] = -2; // LEFT SQUARE BRACKET
    iso2gsm[0x5C] = -2; // REVERSE SOLIDUS (BACKSLASH)
    iso2gsm[0x5D] = -2; // RIGHT SQUARE BRACKET
    iso2gsm[0x5E] = -2; // CIRCUMFLEX ACCENT
    iso2gsm[0x5F] = 0x11; // LOW LINE
    iso2gsm[0x7B] = -2; // LEFT CURLY BRACKET
    iso2gsm[0x7C] = -2; // VERTICAL LINE
    iso2gsm[0x7D] = -2; // RIGHT CURLY BRACKET
    iso2gsm[0x7E] = -2; // TILDE

    iso2gsm[0xA1] = 0x40;
    iso2gsm[0xA3] = 0x01;
    iso2gsm[0xA4] = 0x24;
    iso2gsm[0xA5] = 0x03;
    iso2gsm[0xA7] = 0x5F;
    iso2gsm[0xBF] = 0x60;
    iso2gsm[0xC4] = 0x5B;
    iso2gsm[0xC5] = 0x0E;
    iso2gsm[0xC6] = 0x1C;
    iso2gsm[0xC7] = 0x09;
    iso2gsm[0xC9] = 0x1F;
    iso2gsm[0xD1] = 0x5D;
    iso2gsm[0xD6] = 0x5C;
    iso2gsm[0xD8] = 0x0B;
    iso2gsm[0xDC] = 0x5E;
    iso2gsm[0xDF] = 0x1E;
    iso2gsm[0xE0] = 0x7F;
    iso2gsm[0xE4] = 0x7B;
    iso2gsm[0xE5] = 0x0F;
    iso2gsm[0xE6] = 0x1D;
    iso2gsm[0xE8] = 0x04;
    iso2gsm[0xE9] = 0x05;
    iso2gsm[0xEC] = 0x07;
    iso2gsm[0xED] = -19;
    iso2gsm[0xF1] = 0x7D;
    iso2gsm[0xF2] = 0x08;
    iso2gsm[0xF6] = 0x7C;
    iso2gsm[0xF8] = 0x0C;
    iso2gsm[0xF9] = 0x06;
    iso2gsm[0xFC] = 0x7E;

    iso2gsm[0xA2] = 0x63;
    iso2gsm[0xAB] = 0x3C;
    iso2gsm[0xBB] = 0x3E;

    // Accented letters with no GSM code fall back to the bare letter, e.g. 0xC0 to 'A' (0x41).
    iso2gsm[0xC0] = 0x41;
    iso2gsm[0xC1] = 0x41;
    iso2gsm[0xC2] = 0x41;
    iso2gsm[0xC3] = 0x41;
    iso2gsm[0xC8] = 0x45;
    iso2gsm[0xCA] = 0x45;
    iso2gsm[0xCB] = 0x45;
    iso2gsm[0xCC] = 0x49;
    iso2gsm[0xCD] = 0x49;
    iso2gsm[0xCE] = 0x49;
    iso2gsm[0xCF] = 0x49;
    iso2gsm[0xD0] = 0x44;
    iso2gsm[0xD2] = 0x4F;
    iso2gsm[0xD3] = 0x4F;
    iso2gsm[0xD4] = 0x4F;
    iso2gsm[0xD5] = 0x4F;
    iso2gsm[0xD7] = 0x78;
    iso2gsm[0xD9] = 0x55;
    iso2gsm[0xDA] = 0x55;
    iso2gsm[0xDB] = 0x55;
    iso2gsm[0xDD] = 0x59;
    iso2gsm[0xE1] = 0x61;
    iso2gsm[0xE2] = 0x61;
    iso2gsm[0xE3] = 0x61;
    iso2gsm[0xE7] = 0x63;
    iso2gsm[0xEA] = 0x65;
    iso2gsm[0xEB] = 0x65;
    iso2gsm[0xED] = 0x69;
    iso2gsm[0xEE] = 0x69;
    iso2gsm[0xEF] = 0x69;
    iso2gsm[0xF3] = 0x6F;
    iso2gsm[0xF4] = 0x6F;
    iso2gsm[0xF5] = 0x6F;
    iso2gsm[0xFA] = 0x75;
    iso2gsm[0xFB] = 0x75;
    iso2gsm[0xFD] = 0x79;

    // Indexed by char - 90. Each entry holds 0x1B in the high byte and the extended code in the
    // low byte; string2gsm7bit splits them apart.
    iso2gsm_extended = new int[37];
    for (int i = 0; i < iso2gsm_extended.length; i++) {
      iso2gsm_extended[i] = -1;
    }
    iso2gsm_extended[0x01] = 0x1b3c; // LEFT SQUARE BRACKET
    iso2gsm_extended[0x02] = 0x1b2f; // REVERSE SOLIDUS (BACKSLASH)
    iso2gsm_extended[0x03] = 0x1b3e; // RIGHT SQUARE BRACKET
    iso2gsm_extended[0x04] = 0x1b14; // CIRCUMFLEX ACCENT

    iso2gsm_extended[0x21] = 0x1b28; // LEFT CURLY BRACKET
    iso2gsm_extended[0x22] = 0x1b40; // VERTICAL LINE
    iso2gsm_extended[0x23] = 0x1b29; // RIGHT CURLY BRACKET
    iso2gsm_extended[0x24] = 0x1b3d; // TILDE
  }

  /**
   * Indexed by phase or shift: ermask and rmask keep the low n bits, elmask the top n bits of a
   * septet, lmask the top n bits of an octet.
   */
  static int ermask[] = {0x0, 0x01, 0x03, 0x07, 0x0F, 0x1F, 0x3F, 0x7F};
  static int elmask[] = {0x0, 0x40, 0x60, 0x70, 0x78, 0x7C, 0x7E, 0x7F};
  static int rmask[] = {0x0, 0x01, 0x03, 0x07, 0x0F, 0x1F, 0x3F, 0x7F};
  static int lmask[] = {0x0, 0x80, 0xC0, 0xE0, 0xF0, 0xF8, 0xFC, 0xFE};
}
