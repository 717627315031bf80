package com.elmetor.seekertapper;

import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.crypto.agreement.X25519Agreement;
import org.bouncycastle.crypto.engines.XSalsa20Engine;
import org.bouncycastle.crypto.macs.Poly1305;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PublicKeyParameters;

/**
 * NaCl-style box() and open() primitives built from BouncyCastle
 * building blocks:
 *
 * <pre>
 *   shared = X25519(myPrivate, theirPublic)
 *   k      = HSalsa20(shared, zeros[16])        // 32 bytes
 *   box()  = Poly1305(rs, ct) || ct,  rs = first 32 bytes of XSalsa20(k, nonce)
 * </pre>
 *
 * <p>The {@code Poly1305} key is the first 32 bytes of the keystream;
 * the data is encrypted with the keystream that follows it.</p>
 */
public final class NaClBox {

    /**
     * Not instantiable; only the static helpers and the nested Box class are used.
     */
    private NaClBox() {
    }

    public static final class Box {

        /**
         * X25519 keypair for box operations.
         * Public and secret keys are both 32 bytes.
         */
        public static final class KeyPair {
            public final byte[] publicKey;
            public final byte[] secretKey;

            KeyPair(byte[] publicKey, byte[] secretKey) {
                this.publicKey = publicKey;
                this.secretKey = secretKey;
            }
        }

        /**
         * 32-byte HSalsa20 output, fixed at construction and used as the XSalsa20 key for every
         * box() and open() on this instance.
         */
        private final byte[] sharedKey;

        /**
         * Generate a new X25519 keypair.
         */
        public static KeyPair keyPair() {
            // Each call draws a fresh private key, so the two returned arrays are new 32-byte
            // encodings that can be passed straight to the Box constructor.
            X25519PrivateKeyParameters sk =
                    new X25519PrivateKeyParameters(new SecureRandom());
            X25519PublicKeyParameters pk = sk.generatePublicKey();
            return new KeyPair(pk.getEncoded(), sk.getEncoded());
        }

        /**
         * Create a Box from the peer's public key and our own private key.
         * Derives the shared key via X25519 + HSalsa20.
         */
        public Box(byte[] peerPublicKey, byte[] mySecretKey) {
            X25519Agreement agreement = new X25519Agreement();
            // Reads 32 bytes from offset 0 of mySecretKey. A shorter array throws here, and that
            // exception is not caught in the constructor.
            agreement.init(new X25519PrivateKeyParameters(mySecretKey, 0));
            byte[] shared32 = new byte[32];
            agreement.calculateAgreement(
                    new X25519PublicKeyParameters(peerPublicKey, 0), shared32, 0);

            this.sharedKey = new byte[32];
            // HSalsa20 over an all-zero 16-byte input turns the raw X25519 output into the box
            // key. Both peers get the same sharedKey because the X25519 agreement is symmetric.
            NaClBox.hsalsa20(this.sharedKey, new byte[16], shared32);
        }

        /**
         * Encrypt a message with the precomputed shared key.
         *
         * @return encrypted blob (16-byte tag followed by ciphertext), or {@code null} on bad input
         */
        public byte[] box(byte[] message, byte[] nonce) {
            // An empty message is accepted and yields a 16-byte blob that holds only the tag.
            if (message == null || nonce == null || nonce.length != 24) {
                return null;
            }
            try {
                XSalsa20Engine stream = stream(nonce);

                // The first 32 bytes of keystream are the Poly1305 one-time key;
                // the message is encrypted with the keystream after them.
                byte[] block0 = new byte[32];
                // Encrypting zeros in place leaves keystream bytes 0..31 in block0.
                stream.processBytes(block0, 0, block0.length, block0, 0);

                byte[] ciphertext = new byte[message.length];
                // Continues at keystream byte 32, so message byte 0 is XORed with keystream byte
                // 32.
                stream.processBytes(message, 0, message.length, ciphertext, 0);

                // The one-time Poly1305 key depends on the nonce, so a nonce must not repeat under
                // the same sharedKey.
                byte[] tag = poly1305(block0, ciphertext);
                // Layout example: a 5-byte message gives a 21-byte blob, with the tag at 0..15 and
                // the ciphertext at 16..20.
                byte[] blob = new byte[16 + ciphertext.length];
                System.arraycopy(tag, 0, blob, 0, 16);
                System.arraycopy(ciphertext, 0, blob, 16, ciphertext.length);
                return blob;
            } catch (Exception bad) {
                return null;
            }
        }

        /**
         * Decrypt a message with the precomputed shared key.
         *
         * @return plaintext, or {@code null} if authentication fails
         */
        public byte[] open(byte[] blob, byte[] nonce) {
            // A 16-byte blob is the smallest accepted input and opens to an empty plaintext.
            if (blob == null || nonce == null || blob.length < 16 || nonce.length != 24) {
                return null;
            }
            try {
                byte[] recvTag = Arrays.copyOfRange(blob, 0, 16);
                byte[] ciphertext = Arrays.copyOfRange(blob, 16, blob.length);

                XSalsa20Engine stream = stream(nonce);
                byte[] block0 = new byte[32];
                // Consumes the same 32-byte prefix as box(), which leaves the stream at byte 32
                // for decryption.
                stream.processBytes(block0, 0, block0.length, block0, 0);

                byte[] expectedTag = poly1305(block0, ciphertext);
                // The tag is checked before any decryption, so a blob that fails authentication
                // never produces plaintext.
                if (!constantTimeEqual(recvTag, expectedTag)) {
                    return null;
                }

                byte[] plain = new byte[ciphertext.length];
                // Salsa20 output is a plain XOR with the keystream, so the engine initialised with
                // true also decrypts.
                stream.processBytes(ciphertext, 0, ciphertext.length, plain, 0);
                return plain;
            } catch (Exception bad) {
                return null;
            }
        }

        // XSalsa20 keystream under the shared key and the given 24-byte nonce.
        private XSalsa20Engine stream(byte[] nonce24) {
            XSalsa20Engine stream = new XSalsa20Engine();
            stream.init(true, new ParametersWithIV(
                    new KeyParameter(sharedKey), nonce24));
            return stream;
        }
    }

    /**
     * Poly1305 one-time authenticator. The key must be 32 bytes (first 16 = r, next 16 = s).
     */
    private static byte[] poly1305(byte[] key32, byte[] data) {
        Poly1305 poly = new Poly1305();
        poly.init(new KeyParameter(key32));
        poly.update(data, 0, data.length);
        byte[] out = new byte[16];
        poly.doFinal(out, 0);
        return out;
    }

    private static boolean constantTimeEqual(byte[] a, byte[] b) {
        if (a.length != b.length) {
            return false;
        }
        int acc = 0;
        for (int i = 0; i < a.length; i++) {
            // Every byte is folded in, whatever the position of the first mismatch, so the loop
            // length does not depend on where the tags differ.
            acc |= (a[i] ^ b[i]) & 0xFF;
        }
        return acc == 0;
    }

    private static int load32(byte[] b, int off) {
        // Little-endian: bytes 01 02 03 04 load as 0x04030201.
        return (b[off] & 0xFF)
                | ((b[off + 1] & 0xFF) << 8)
                | ((b[off + 2] & 0xFF) << 16)
                | ((b[off + 3] & 0xFF) << 24);
    }

    private static void store32(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >>> 8);
        b[off + 2] = (byte) (v >>> 16);
        b[off + 3] = (byte) (v >>> 24);
    }

    private static int rotl32(int v, int n) {
        // n is always 7, 9, 13 or 18 here.
        return (v << n) | (v >>> (32 - n));
    }

    /**
     * HSalsa20 core function: produces 32 bytes of sub-key from a
     * 32-byte key and 16-byte input.
     */
    static void hsalsa20(byte[] out, byte[] in, byte[] k) {
        // State layout: constants at 0, 5, 10 and 15, the key in 1..4 and 11..14, and the input in
        // 6..9.
        int x0 = load32(SIGMA, 0), x1 = load32(k, 0), x2 = load32(k, 4), x3 = load32(k, 8), x4 = load32(k, 12);
        int x5 = load32(SIGMA, 4), x6 = load32(in, 0), x7 = load32(in, 4), x8 = load32(in, 8), x9 = load32(in, 12);
        int x10 = load32(SIGMA, 8), x11 = load32(k, 16), x12 = load32(k, 20), x13 = load32(k, 24), x14 = load32(k, 28);
        int x15 = load32(SIGMA, 12);

        // Each pass is a column round followed by a row round, so 10 passes give 20 rounds.
        for (int i = 0; i < 20; i += 2) {
            int u = x0 + x12;
            x4 ^= rotl32(u, 7);
            u = x4 + x0;
            x8 ^= rotl32(u, 9);
            u = x8 + x4;
            x12 ^= rotl32(u, 13);
            u = x12 + x8;
            x0 ^= rotl32(u, 18);
            u = x5 + x1;
            x9 ^= rotl32(u, 7);
            u = x9 + x5;
            x13 ^= rotl32(u, 9);
            u = x13 + x9;
            x1 ^= rotl32(u, 13);
            u = x1 + x13;
            x5 ^= rotl32(u, 18);
            u = x10 + x6;
            x14 ^= rotl32(u, 7);
            u = x14 + x10;
            x2 ^= rotl32(u, 9);
            u = x2 + x14;
            x6 ^= rotl32(u, 13);
            u = x6 + x2;
            x10 ^= rotl32(u, 18);
            u = x15 + x11;
            x3 ^= rotl32(u, 7);
            u = x3 + x15;
            x7 ^= rotl32(u, 9);
            u = x7 + x3;
            x11 ^= rotl32(u, 13);
            u = x11 + x7;
            x15 ^= rotl32(u, 18);
            // Row round starts here; the operations above form the column round.
            u = x0 + x3;
            x1 ^= rotl32(u, 7);
            u = x1 + x0;
            x2 ^= rotl32(u, 9);
            u = x2 + x1;
            x3 ^= rotl32(u, 13);
            u = x3 + x2;
            x0 ^= rotl32(u, 18);
            u = x5 + x4;
            x6 ^= rotl32(u, 7);
            u = x6 + x5;
            x7 ^= rotl32(u, 9);
            u = x7 + x6;
            x4 ^= rotl32(u, 13);
            u = x4 + x7;
            x5 ^= rotl32(u, 18);
            u = x10 + x9;
            x11 ^= rotl32(u, 7);
            u = x11 + x10;
            x8 ^= rotl32(u, 9);
            u = x8 + x11;
            x9 ^= rotl32(u, 13);
            u = x9 + x8;
            x10 ^= rotl32(u, 18);
            u = x15 + x14;
            x12 ^= rotl32(u, 7);
            u = x12 + x15;
            x13 ^= rotl32(u, 9);
            u = x13 + x12;
            x14 ^= rotl32(u, 13);
            u = x14 + x13;
            x15 ^= rotl32(u, 18);
        }

        // HSalsa20 output = x0,x5,x10,x15 ‖ x6,x7,x8,x9  (no Salsa20
        // input feed-forward).
        store32(out, 0, x0);
        store32(out, 4, x5);
        store32(out, 8, x10);
        store32(out, 12, x15);
        store32(out, 16, x6);
        store32(out, 20, x7);
        store32(out, 24, x8);
        store32(out, 28, x9);
    }

    /**
     * "expand 32-byte k" as four little-endian int32s.
     */
    private static final byte[] SIGMA = {
            (byte) 0x65, (byte) 0x78, (byte) 0x70, (byte) 0x61,
            (byte) 0x6e, (byte) 0x64, (byte) 0x20, (byte) 0x33,
            (byte) 0x32, (byte) 0x2d, (byte) 0x62, (byte) 0x79,
            (byte) 0x74, (byte) 0x65, (byte) 0x20, (byte) 0x6b,
    };
}
