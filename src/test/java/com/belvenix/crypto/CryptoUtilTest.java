/*
 * Checks that CryptoUtil.pemToPrivateKey reads PKCS#8 RSA and EC keys and PKCS#1 RSA keys from PEM
 * text, and that it refuses other input. Keys are generated fresh, wrapped by a local PEM helper
 * and compared with the originals. The PKCS#1 key also signs a JWT that the matching public key
 * then verifies.
 */
package com.belvenix.crypto;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class CryptoUtilTest {

    private static String pem(String label, byte[] der) {
        // The body is Base64 at 64 characters per line, between BEGIN and END lines that carry the
        // label.
        return "-----BEGIN " + label + "-----\n" +
               Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der) +
               "\n-----END " + label + "-----\n";
    }

    private static KeyPair rsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    @Test
    public void readsPkcs8RsaKeys() throws Exception {
        KeyPair pair = rsa();
        // Text before the BEGIN line is skipped.
        PrivateKey key = CryptoUtil.pemToPrivateKey("comment line\n" + pem("PRIVATE KEY", pair.getPrivate().getEncoded()));
        assertEquals(pair.getPrivate(), key);
    }

    @Test
    public void readsPkcs1RsaKeysAndSignsJwts() throws Exception {
        KeyPair pair = rsa();
        byte[] pkcs8 = pair.getPrivate().getEncoded();
        // PrivateKeyInfo: SEQUENCE(4) version(3) algorithm(15) OCTET STRING header(4), then PKCS#1
        byte[] pkcs1 = Arrays.copyOfRange(pkcs8, 26, pkcs8.length);
        PrivateKey key = CryptoUtil.pemToPrivateKey(pem("RSA PRIVATE KEY", pkcs1));
        // The PKCS#1 key comes back in PKCS#8 encoding, byte for byte the same as the generated
        // key's.
        assertArrayEquals(pkcs8, key.getEncoded());

        // Signing with RS256 and verifying with the generated public key shows that the parsed
        // private key belongs to that pair.
        String jwt = Jwts.builder().setSubject("svc").signWith(SignatureAlgorithm.RS256, key).compact();
        Claims claims = Jwts.parserBuilder().setSigningKey(pair.getPublic()).build().parseClaimsJws(jwt).getBody();
        assertEquals("svc", claims.getSubject());
    }

    @Test
    public void readsPkcs8EcKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair pair = generator.generateKeyPair();
        assertEquals(pair.getPrivate(), CryptoUtil.pemToPrivateKey(pem("PRIVATE KEY", pair.getPrivate().getEncoded())));
    }

    @Test
    public void rejectsWhatIsNotAPrivateKey() {
        // Text without a PEM block, blocks under other labels and null all end in
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> CryptoUtil.pemToPrivateKey("no pem here"));
        assertThrows(IllegalArgumentException.class, () -> CryptoUtil.pemToPrivateKey(pem("CERTIFICATE", new byte[] {1, 2})));
        assertThrows(IllegalArgumentException.class, () -> CryptoUtil.pemToPrivateKey(pem("ENCRYPTED PRIVATE KEY", new byte[] {1})));
        assertThrows(IllegalArgumentException.class, () -> CryptoUtil.pemToPrivateKey(null));
    }
}
