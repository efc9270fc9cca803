/*
 * Tests the password-based key utility. An encrypt/decrypt round trip must produce output
 * recording the expected OID, salt and count, and key and IV derivation must give fixed results
 * that another thread deriving at the same time does not disturb. Another algorithm OID must be
 * refused, and KoreanKeySpecParams must check salt length and iteration count.
 */
package com.renmeno.util.key;

import static org.junit.Assert.*;

import com.renmeno.util.key.spec.EncryptedPKCS8KeyInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Arrays;

import org.junit.Test;

public class KoreanKeySpecUtilTest {

	private static final char[] PASSWORD = "secret".toCharArray();
	private static final byte[] SALT = {1, 2, 3, 4, 5, 6, 7, 8};

	@Test
	public void encryptsAndDecryptsPrivateKey() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		PrivateKey key = gen.generateKeyPair().getPrivate();
		KoreanKeySpecUtil util = new KoreanKeySpecUtil();
		util.encryptInit(PASSWORD, new KoreanKeySpecParams(SALT, 2048));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		util.encryptFinal(key, out);
		byte[] encrypted = out.toByteArray();

		EncryptedPKCS8KeyInfo info = new EncryptedPKCS8KeyInfo();
		info.parse(new ByteArrayInputStream(encrypted));
		assertEquals("1.2.410.200004.1.15", info.getAlgorithm());
		assertArrayEquals(SALT, info.getSalt());
		assertEquals(2048, info.getIterationCount());

		KoreanKeySpecUtil decrypter = new KoreanKeySpecUtil();
		decrypter.decryptInit(encrypted);
		assertArrayEquals(key.getEncoded(), decrypter.decryptFinal(PASSWORD).getEncoded());
	}

	@Test
	public void derivesKeyAndIvFromPassword() throws Exception {
		// another instance deriving at the same time must not change this one's key and IV
		Thread other = new Thread(() -> {
			for (int i = 0; i < 200; ++i) {
				new KoreanKeySpecUtil().makeKeynIV("other".getBytes(), SALT, 1024);
			}
		});
		other.start();
		for (int i = 0; i < 200; ++i) {
			KoreanKeySpecUtil util = new KoreanKeySpecUtil();
			util.makeKeynIV("12345678".getBytes(), SALT, 1024);
			// These are the expected 16-byte key and 16-byte IV for password "12345678", SALT and
			// 1024 iterations. Any change to the derivation breaks these values.
			assertEquals("0f32857f3284ac35d472deb0b43de2b2", hex(util.getKeyBytes()));
			assertEquals("bfdbb78bd4dce170d1c5ef9164c349da", hex(util.getIvBytes()));
		}
		other.join();
	}

	@Test
	public void refusesOtherAlgorithm() throws Exception {
		byte[] info = new EncryptedPKCS8KeyInfo().generate(new byte[16], "1.2.840.113549.1.5.3", SALT, 1024);
		KoreanKeySpecUtil util = new KoreanKeySpecUtil();
		// decryptInit accepts these bytes without complaint. The algorithm check happens in
		// decryptFinal, which throws IOException.
		util.decryptInit(info);
		try {
			util.decryptFinal(PASSWORD);
			fail();
		} catch (IOException e) {
			assertEquals("Can't Read This Format!", e.getMessage());
		}
	}

	@Test
	public void paramsRules() {
		try {
			new KoreanKeySpecParams(new byte[7]);
			fail("short salt");
		} catch (RuntimeException e) {
		}
		try {
			new KoreanKeySpecParams(SALT, 0);
			fail("iteration count 0");
		} catch (RuntimeException e) {
		}
		// The default constructor uses 1024 iterations and a fresh salt each time, so two
		// instances differ.
		KoreanKeySpecParams a = new KoreanKeySpecParams();
		assertEquals(1024, a.getIcount());
		assertFalse(Arrays.equals(a.getSalt(), new KoreanKeySpecParams().getSalt()));
	}

	private static String hex(byte[] b) {
		// The width is two digits per byte and BigInteger(1, b) is unsigned, so leading zero bytes
		// survive: {0x0f, 0x32} gives "0f32".
		return String.format("%0" + (b.length * 2) + "x", new BigInteger(1, b));
	}
}
