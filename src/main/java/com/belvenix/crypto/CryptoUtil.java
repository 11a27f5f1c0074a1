package com.belvenix.crypto;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Key handling for signed tokens.
 */
public class CryptoUtil {

    /** DER of AlgorithmIdentifier { rsaEncryption, NULL } */
    private static final byte[] RSA_ALGORITHM_IDENTIFIER = {
        0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x01, 0x05, 0x00
    };

    /**
     * Reads a PEM private key: "BEGIN PRIVATE KEY" (PKCS#8, RSA or EC) or "BEGIN RSA PRIVATE KEY"
     * (PKCS#1). Text outside the BEGIN/END lines is ignored; encrypted keys are not supported.
     *
     * @param pem the PEM text
     * @return the private key
     * @throws Exception when the text holds no private key that can be read
     */
    public static PrivateKey pemToPrivateKey(String pem) throws Exception {
        if (pem == null) throw new IllegalArgumentException("No PEM private key given");

        int begin = pem.indexOf("-----BEGIN ");
        if (begin == -1) throw new IllegalArgumentException("Not a PEM private key: no BEGIN line");
        int labelEnd = pem.indexOf("-----", begin + 11);
        if (labelEnd == -1) throw new IllegalArgumentException("Not a PEM private key: malformed BEGIN line");
        String label = pem.substring(begin + 11, labelEnd).trim();
        int end = pem.indexOf("-----END " + label, labelEnd);
        if (end == -1) throw new IllegalArgumentException("Not a PEM private key: no END line for " + label);

        String body = pem.substring(labelEnd + 5, end);
        if (body.contains("Proc-Type:") || "ENCRYPTED PRIVATE KEY".equals(label)) {
            throw new IllegalArgumentException("Encrypted private keys are not supported");
        }
        byte[] der = Base64.decodeBase64(body.replaceAll("\\s", ""));

        if ("RSA PRIVATE KEY".equals(label)) {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs1ToPkcs8(der)));
        }
        if (!"PRIVATE KEY".equals(label)) {
            throw new IllegalArgumentException("Unsupported PEM type: " + label);
        }
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(der);
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(spec);
        } catch (Exception rsaFailure) {
            try {
                return KeyFactory.getInstance("EC").generatePrivate(spec);
            } catch (Exception ecFailure) {
                throw new IllegalArgumentException("PKCS#8 key is neither RSA nor EC: " + rsaFailure.getMessage());
            }
        }
    }

    /**
     * Wraps a PKCS#1 RSAPrivateKey in a PKCS#8 PrivateKeyInfo.
     */
    private static byte[] pkcs1ToPkcs8(byte[] pkcs1) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        content.write(0x02); content.write(0x01); content.write(0x00); // version 0
        content.write(RSA_ALGORITHM_IDENTIFIER, 0, RSA_ALGORITHM_IDENTIFIER.length);
        content.write(0x04); // OCTET STRING
        writeLength(content, pkcs1.length);
        content.write(pkcs1, 0, pkcs1.length);

        byte[] inner = content.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x30); // SEQUENCE
        writeLength(out, inner.length);
        out.write(inner, 0, inner.length);
        return out.toByteArray();
    }

    private static void writeLength(ByteArrayOutputStream out, int length) {
        if (length < 0x80) {
            out.write(length);
            return;
        }
        int bytes = 0;
        for (int l = length; l > 0; l >>= 8) bytes++;
        out.write(0x80 | bytes);
        for (int i = bytes - 1; i >= 0; i--) out.write((length >> (8 * i)) & 0xff);
    }
}
