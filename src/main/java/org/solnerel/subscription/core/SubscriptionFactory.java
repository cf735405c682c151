package org.solnerel.subscription.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.sql.Date;
import java.util.Arrays;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * A factory for subscriptions.
 * <p/>
 * Subscriptions must be stored in the following format:
 * <br/><br/>
 * <table>
 *     <tbody>
 *         <tr><td>Subscription Header</td><td>UTF</td></tr>
 *         <tr><td>Signature</td><td>UTF</td></tr>
 *         <tr><td>Data</td><td>UTF</td></tr>
 *     </tbody>
 * </table>
 * <br/>
 * where:
 * <ul>
 *     <li>Signature is an SHA1withRSA signature of the Header, encoded in Base64</li>
 *     <li>Data is:
 * <pre>
 *     AES_encrypt(Subscription)
 * </pre>
 *            and encoded in Base64
 *     </li>
 *  <li>Subscription Header is:
 * <pre>
 *      RSA_encrypt(AES_key) | SHA1(Subscription)
 * </pre>
 *      Where both attributes are encoded in Base64
 *  </li>
 *  <li>Subscription is the Subscription as a Java Properties file</li>
 *  <li>AES_key is the key used to encrypt the Subscription data, encrypted using RSA</li>
 * </ul>
 *
 * @see Subscription
 */
public final class SubscriptionFactory {

    private static final String DECRYPT = "REPLACE_WITH_BASE64_PKCS8_PRIVATE_KEY";

    private static final String VERIFY =
            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDXsFOmqGVw8Jv5ardZ1HhfQ0AGHIi8W42Ri5IL"
            + "jHKCxfl27wy1hDFK9ow1IecQn+r5rJgbFyqPG9DkA7R2mUovO/eLhVAf7CN+w6nOpDBAokYXN/ip"
            + "YAgl4VcdN+En9E+ej5xYVnrxt8fSAh7NvPTj0iddlDxRpB22l2nf9/05IwIDAQAB";


    /**
     * Prevent construction.
     */
    private SubscriptionFactory() {
    }

    /**
     * Creates a subscription from a stream.
     *
     * @param stream the input stream
     * @return a new subscription
     * @throws IOException              if the subscription is corrupt
     * @throws GeneralSecurityException for any security error
     */
    public static Subscription create(InputStream stream) throws IOException, GeneralSecurityException {
        // The stream is not closed here and stays owned by the caller.
        DataInputStream in = new DataInputStream(stream);
        // Each field is read as modified UTF-8 behind a 2-byte length, which caps it at 65535
        // encoded bytes. A stream that ends early throws EOFException.
        String header = in.readUTF();
        String signature = in.readUTF();
        String data = in.readUTF();
        // split() takes a regex, so the bar is escaped. Trailing empty strings are dropped, so
        // "key|" yields one part and is rejected.
        String[] keyHashParts = header.split("\\|");
        if (keyHashParts.length != 2) {
            throw new IOException("Invalid subscription");
        }
        String key = keyHashParts[0];
        String hash = keyHashParts[1];

        // The signature covers only the header, so it is checked before any decryption. The
        // encrypted key and the hash are then trusted only once they are known to be signed.
        checkSignature(header, signature);
        // The decrypted bytes become the AES key, so their length must be 16, 24 or 32. Otherwise
        // cipher init throws InvalidKeyException.
        byte[] aesKey = decrypt(key, getDecryptKey(), "RSA/ECB/OAEPWithSHA1AndMGF1Padding");
        byte[] subscription = decrypt(data, new SecretKeySpec(aesKey, "AES"), "AES/CBC/PKCS5Padding");
        // The Data field is not signed itself. Comparing its plaintext to the signed SHA1 hash is
        // what ties it to the verified header.
        checkHash(subscription, hash);
        return read(subscription);
    }

    /**
     * Reads a subscription from a byte array.
     *
     * @param data the data to read
     * @return the subscription
     * @throws IOException for any I/O error
     */
    private static Subscription read(byte[] data) throws IOException {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        Properties properties = new Properties();
        properties.load(stream);

        String str = properties.getProperty("expiryDate");
        // A missing expiryDate gives a null expiry. A value not in yyyy-[m]m-[d]d form throws
        // IllegalArgumentException rather than IOException.
        Date expiry = (str != null) ? Date.valueOf(str) : null;
        // Missing properties are passed through as null.
        return new Subscription(properties.getProperty("organisationName"),
                                properties.getProperty("subscriberName"),
                                properties.getProperty("subscriberEmail"),
                                expiry);
    }

    /**
     * Checks a subscription signature.
     *
     * @param header    the subscription header
     * @param signature the signature to check
     * @throws GeneralSecurityException for any security error
     * @throws IOException              for any I/O error
     */
    private static void checkSignature(String header, String signature) throws GeneralSecurityException, IOException {
        Signature verify = Signature.getInstance("SHA1withRSA");
        verify.initVerify(getVerifyKey());
        // The header must be encoded as UTF-8, exactly as the signer encoded it, or verification
        // fails.
        verify.update(header.getBytes("UTF-8"));
        if (!verify.verify(Base64.decodeBase64(signature))) {
            throw new SignatureException("Invalid signature");
        }
    }

    /**
     * Checks the hash of a subscription.
     *
     * @param data the serialized subscription
     * @param hash the expected SHA1 hash of the data, encoded in Base64
     * @throws GeneralSecurityException for any security error
     */
    private static void checkHash(byte[] data, String hash) throws GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA1");
        digest.update(data);
        byte[] actual = digest.digest();
        if (!Arrays.equals(Base64.decodeBase64(hash), actual)) {
            throw new DigestException("Invalid hash");
        }
    }

    /**
     * Decrypt data, encoded in base 64.
     *
     * @param toDecrypt      the data to decrypt
     * @param key            the decryption key
     * @param transformation the transformation type
     * @return the decrypted data
     * @throws GeneralSecurityException for any security error
     */
    private static byte[] decrypt(String toDecrypt, Key key, String transformation) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(transformation);
        // Only this exact transformation gets an IV. Any other one is initialised with the key
        // alone.
        if (transformation.equals("AES/CBC/PKCS5Padding")) {
            // AES in CBC mode needs a 16-byte IV, one AES block. It must equal the IV used when
            // the subscription was encrypted, or the padding check or the content fails.
            byte[] iv = new byte[]{12, 10, 15, 14, 11, 10, 11, 14, 11, 10, 13, 13, 14, 12, 10, 15};
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        } else {
            cipher.init(Cipher.DECRYPT_MODE, key);
        }
        return cipher.doFinal(Base64.decodeBase64(toDecrypt));
    }

    /**
     * Returns the private key used for decrypting the subscription.
     *
     * @return the private key
     * @throws GeneralSecurityException for any security error
     */
    private static PrivateKey getDecryptKey() throws GeneralSecurityException {
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(Base64.decodeBase64(DECRYPT));
        KeyFactory factory = KeyFactory.getInstance("RSA");
        return factory.generatePrivate(spec);
    }

    /**
     * Returns the public key used for verifying the subscription.
     *
     * @return the public key
     * @throws GeneralSecurityException for any security error
     */
    private static PublicKey getVerifyKey() throws GeneralSecurityException {
        X509EncodedKeySpec spec = new X509EncodedKeySpec(Base64.decodeBase64(VERIFY));
        KeyFactory factory = KeyFactory.getInstance("RSA");
        return factory.generatePublic(spec);
    }

}
