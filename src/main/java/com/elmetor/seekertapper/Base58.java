/*
 * Converts between bytes and Base58 text by treating the whole input as one big-endian number in a
 * BigInteger and reading or writing it in base 58. Leading zero bytes map one-to-one to leading
 * '1' characters, the alphabet's zero digit, because the number alone would lose them. For example
 * {0, 1} encodes to "12", and "12" decodes back to {0, 1}.
 */
package com.elmetor.seekertapper;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Base58 encode/decode.
 */
public final class Base58 {
    private Base58() {}

    private static final char[] ALPHABET =
        "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz".toCharArray();
    private static final BigInteger BASE = BigInteger.valueOf(58);
    // Cap input length to bound BigInteger allocation on oversized input.
    public static final int MAX_INPUT_CHARS = 4096;

    /**
     * Null or empty gives an empty array; text over the cap, or with any character outside the
     * alphabet, throws IllegalArgumentException.
     */
    public static byte[] decode(String input) {
        if (input == null || input.isEmpty()) return new byte[0];
        if (input.length() > MAX_INPUT_CHARS) {
            throw new IllegalArgumentException(
                "Base58 input too long: " + input.length() + " > " + MAX_INPUT_CHARS);
        }
        int leadingZeros = 0;
        for (int i = 0; i < input.length() && input.charAt(i) == '1'; i++) leadingZeros++;
        BigInteger value = BigInteger.ZERO;
        for (char c : input.toCharArray()) {
            int idx = -1;
            // A linear search gives the digit value, so each character costs up to 58 comparisons.
            for (int i = 0; i < ALPHABET.length; i++) if (ALPHABET[i] == c) { idx = i; break; }
            if (idx < 0) throw new IllegalArgumentException("Invalid Base58 character: '" + c + "'");
            value = value.multiply(BASE).add(BigInteger.valueOf(idx));
        }
        // toByteArray may begin with a zero sign byte, and a zero value gives [0]; stripping all
        // leading zeros and adding leadingZeros back gives the exact length, so "11" yields value
        // 0, an empty trimmed array and the result {0, 0}.
        byte[] raw = value.toByteArray();
        int start = 0;
        while (start < raw.length && raw[start] == 0) start++;
        byte[] trimmed = Arrays.copyOfRange(raw, start, raw.length);
        byte[] out = new byte[trimmed.length + leadingZeros];
        System.arraycopy(trimmed, 0, out, leadingZeros, trimmed.length);
        return out;
    }

    public static String encode(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return "";
        int leadingZeros = 0;
        for (byte b : bytes) {
            if (b == 0) leadingZeros++;
            else break;
        }
        // Prepend a zero byte so the BigInteger is read as positive.
        byte[] withSign = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, withSign, 1, bytes.length);
        BigInteger value = new BigInteger(withSign);
        StringBuilder sb = new StringBuilder();
        // Digits come out least significant first, so the string is reversed only after the '1'
        // padding has been appended.
        while (value.compareTo(BigInteger.ZERO) > 0) {
            BigInteger[] qr = value.divideAndRemainder(BASE);
            sb.append(ALPHABET[qr[1].intValueExact()]);
            value = qr[0];
        }
        for (int i = 0; i < leadingZeros; i++) sb.append(ALPHABET[0]);
        return sb.reverse().toString();
    }

}
