/*
 * Checks DocumentView's hashing, MAC, stream cipher, modular cube and session-key handling against
 * the JDK or BigInteger. Private members are reached by reflection: call matches methods by name
 * and argument count only, and make matches constructors by parameter types. Test data comes from
 * seeded Random, so each run sees the same bytes.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Random;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;

public class CryptoTest
{
    // DocumentView's own crypto members are private: they are reached as the class holds them.
    static Object call(Object target, String name, Object... args) throws Exception
    {
        for (Method m : DocumentView.class.getDeclaredMethods())
        {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
            {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static DocumentView make(Class<?>[] types, Object... args) throws Exception
    {
        Constructor<DocumentView> c = DocumentView.class.getDeclaredConstructor(types);
        c.setAccessible(true);
        return c.newInstance(args);
    }

    static byte[] random(int n, long seed)
    {
        byte[] b = new byte[n];
        // The same seed always gives the same bytes, so a failure can be repeated.
        new Random(seed).nextBytes(b);
        return b;
    }

    @Test
    public void sha256MatchesMessageDigest() throws Exception
    {
        // These lengths sit on each side of the 64-byte block and its padding limit: 55 bytes fits
        // the length field in one block, while 56 needs a second block.
        for (int n : new int[] { 0, 55, 56, 64, 65, 1000 })
        {
            byte[] data = random(n, n);
            DocumentView sha = new DocumentView(0, 0);
            if (n == 1000)
            {
                int[] pieces = { 1, 63, 200, 736 };
                // The pieces add up to 1000 (1 + 63 + 200 + 736), so partial blocks are carried
                // between updateHash calls.
                for (int i = 0, at = 0; i < pieces.length; at += pieces[i++]) call(sha, "updateHash", data, at, pieces[i]);
            }
            else
            {
                call(sha, "updateHash", data, 0, n);
            }
            byte[] out = new byte[32];
            call(sha, "finishDigest", out, 0);
            assertArrayEquals("length " + n, MessageDigest.getInstance("SHA-256").digest(data), out);
        }
    }

    @Test
    public void hmacMatchesHmacSha256TwiceInARow() throws Exception
    {
        byte[] key = random(32, 1);
        DocumentView hmac = make(new Class<?>[] { byte[].class, int.class }, key, 0);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        for (int n : new int[] { 10, 100 })
        {
            byte[] message = random(n, n);
            // Two messages go through the same object, so finishing the first must leave it ready
            // for the next.
            hmac.feed(message, 0, n);
            byte[] out = new byte[32];
            hmac.mixKey(out, 0);
            assertArrayEquals(mac.doFinal(message), out);
        }
    }

    @Test
    public void rc4GivesThePublishedKeystream() throws Exception
    {
        // RFC 6229, 256-bit key 0x0102...20, keystream bytes 0 to 15
        byte[] key = new byte[32];
        for (int i = 0; i < 32; i++) key[i] = (byte) (i + 1);
        DocumentView rc4 = make(new Class<?>[] { byte[].class }, (Object) key);
        byte[] stream = new byte[16];
        rc4.crypt(stream, 0, 16);
        assertEquals("eaa6bd25880bf93d3f5d1e4ca2611d91", new BigInteger(1, stream).toString(16));
    }

    @Test
    public void cubeModMatchesBigInteger() throws Exception
    {
        // the second modulus has a leading zero word
        int[][] moduli = { { 0x9abcdef1, 0x23456789, 0x13572469, 0x0fedcba9 }, { 0, 0x7abcdef1, 0x23456789, 0x13572461 } };
        for (int[] modulus : moduli)
        {
            BigInteger m = new BigInteger(1, (byte[]) call(null, "toBytes", modulus));
            BigInteger b = new BigInteger(1, random(16, modulus[1])).mod(m);
            byte[] base = new byte[16];
            byte[] digits = b.toByteArray();
            // toByteArray may add a sign byte or give fewer than 16 bytes. The value is copied
            // right-aligned: 15 digits land in base[1..15], and with 17 the first byte is skipped.
            System.arraycopy(digits, Math.max(0, digits.length - 16), base, 16 - Math.min(16, digits.length), Math.min(16, digits.length));
            int[] result = (int[]) call(null, "cubeMod", DocumentView.toInts(base, 16), modulus);
            // The result is compared to b cubed mod m, computed by BigInteger.
            assertEquals(b.modPow(BigInteger.valueOf(3), m), new BigInteger(1, (byte[]) call(null, "toBytes", result)));
        }
    }

    @Test
    public void expiredOrBadlySignedSessionKeyIsRefusedAndTheHeaderStaysPlain() throws Exception
    {
        long now = System.currentTimeMillis();
        int[] signature = DocumentView.toInts(random(160, 3), 160);
        int[] key = DocumentView.toInts(random(160, 4), 160);
        // expired yesterday, then valid in time but not signed by the server
        for (long expiry : new long[] { now - 86400000L, now + 86400000L })
        {
            // Both runs use the same random signature and key. Only the expiry differs between
            // them.
            DocumentView.loadState(random(8, 5), signature, key, expiry);
            DocumentView.validate();
            // nextNonce gives -1 once the key has been refused.
            assertEquals(-1, DocumentView.nextNonce());
            ByteArrayOutputStream sent = new ByteArrayOutputStream();
            // With no key in force, openOutput gives null but writes a 17-byte header whose first
            // byte is 0.
            assertNull(DocumentView.openOutput(new DataOutputStream(sent)));
            assertEquals(17, sent.size());
            assertEquals(0, sent.toByteArray()[0]);
        }
    }
}
