package org.solnerel.subscription.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SignatureException;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/**
 * Tests the {@link SubscriptionFactory}. Without the owner's keys, only the refusals can be shown.
 */
public class SubscriptionFactoryTestCase {

    /**
     * Verifies that a header without a key and a hash is refused.
     */
    @Test
    public void testMalformedHeader() throws IOException {
        // The header has no "|", so it can't be split into a key and a hash.
        InputStream stream = subscription("no separator", Base64.encodeBase64String(new byte[128]), "data");
        // The message is checked so that other IOExceptions, such as running out of input, don't
        // pass for the refusal.
        IOException exception = assertThrows(IOException.class, () -> SubscriptionFactory.create(stream));
        assertEquals("Invalid subscription", exception.getMessage());
    }

    /**
     * Verifies that a signature not made with the owner's key is refused.
     */
    @Test
    public void testForgedSignature() throws IOException {
        // This header is well-formed, with a key and a hash joined by "|", so the signature is the
        // only part left to refuse.
        String header = Base64.encodeBase64String(new byte[128]) + "|" + Base64.encodeBase64String(new byte[20]);
        InputStream stream = subscription(header, Base64.encodeBase64String(new byte[128]), "data");
        SignatureException exception = assertThrows(SignatureException.class,
                                                    () -> SubscriptionFactory.create(stream));
        assertEquals("Invalid signature", exception.getMessage());
    }

    /**
     * Writes a subscription in the stored format.
     *
     * @param header    the header
     * @param signature the signature
     * @param data      the data
     * @return a stream of the subscription
     * @throws IOException for any I/O error
     */
    private static InputStream subscription(String header, String signature, String data) throws IOException {
        // writeUTF gives each string a two-byte length prefix, so each part is limited to 65535
        // encoded bytes. The parts must be read back in this same order.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(header);
        out.writeUTF(signature);
        out.writeUTF(data);
        return new ByteArrayInputStream(bytes.toByteArray());
    }
}
