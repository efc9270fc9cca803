/*
 * Checks that parse reads back unchanged the encrypted key, algorithm OID, salt and iteration
 * count that generate writes. It also checks that getParameterSpec exposes the same salt and count
 * as a JCE PBEParameterSpec.
 */
package com.renmeno.util.key.spec;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import javax.crypto.spec.PBEParameterSpec;

import org.junit.Test;

public class EncryptedPKCS8KeyInfoTest {

	@Test
	public void generatesAndParses() throws Exception {
		byte[] encKey = {9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 9, 8, 7, 6, 5, 4};
		byte[] salt = {1, 2, 3, 4, 5, 6, 7, 8};
		// The 16 key bytes are arbitrary, since only their round trip is checked.
		byte[] bytes = new EncryptedPKCS8KeyInfo().generate(encKey, "1.2.410.200004.1.15", salt, 2048);

		EncryptedPKCS8KeyInfo info = new EncryptedPKCS8KeyInfo();
		info.parse(new ByteArrayInputStream(bytes));
		assertEquals("1.2.410.200004.1.15", info.getAlgorithm());
		assertArrayEquals(salt, info.getSalt());
		assertEquals(2048, info.getIterationCount());
		assertArrayEquals(encKey, info.getEncryptedKey());
		PBEParameterSpec spec = info.getParameterSpec();
		assertArrayEquals(salt, spec.getSalt());
		assertEquals(2048, spec.getIterationCount());
	}
}
