/*
 * Tests how TmaxEncodedKeySpec classifies encoded key bytes as X509, PKCS8, traditional or
 * unknown, and what getKeys returns for each. It returns a PublicKey, a PrivateKey, or a KeyPair
 * for the traditional form, and throws an exception whose message is the UNKNOWN constant when
 * nothing matches. RSA and DSA pairs from the JDK generator supply the encodings.
 */
package com.renmeno.util.key.spec;

import static org.junit.Assert.*;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.junit.Test;

public class TmaxEncodedKeySpecTest {

	private static KeyPair generate(String alg) throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance(alg);
		gen.initialize(1024);
		return gen.generateKeyPair();
	}

	/**
	 * Reads the algorithm OID out of the public key's SubjectPublicKeyInfo, so the tests can
	 * confirm the spec's OID constants match what the provider emits.
	 */
	private static DERObjectIdentifier algorithm(KeyPair pair) throws Exception {
		return SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(pair.getPublic().getEncoded()))
				.getAlgorithmId().getObjectId();
	}

	@Test
	public void recognisesAndBuildsRsaKeys() throws Exception {
		KeyPair pair = generate("RSA");
		assertEquals(TmaxEncodedKeySpec.RSA_OID, algorithm(pair));
		TmaxEncodedKeySpec pub = new TmaxEncodedKeySpec("RSA", pair.getPublic().getEncoded());
		assertEquals(TmaxEncodedKeySpec.X509, pub.getFormat());
		assertEquals(pair.getPublic(), pub.getKeys());

		TmaxEncodedKeySpec priv = new TmaxEncodedKeySpec("RSA", pair.getPrivate().getEncoded());
		assertEquals(TmaxEncodedKeySpec.PKCS8, priv.getFormat());
		assertEquals(pair.getPrivate(), priv.getKeys());
		assertEquals(pair.getPrivate(),
				TmaxEncodedKeySpec.getPrivateKeyFromPKCS8("RSA", pair.getPrivate().getEncoded()));

		// The lowercase name "rsa" is accepted as well. generateRSAKeyEncoded takes only the
		// private key, yet getKeys returns both halves of the pair.
		TmaxEncodedKeySpec trad = new TmaxEncodedKeySpec("rsa",
				TmaxEncodedKeySpec.generateRSAKeyEncoded(pair.getPrivate()));
		assertEquals(TmaxEncodedKeySpec.TRADITIONAL, trad.getFormat());
		KeyPair back = (KeyPair) trad.getKeys();
		assertEquals(pair.getPublic(), back.getPublic());
		assertEquals(pair.getPrivate(), back.getPrivate());
	}

	@Test
	public void recognisesAndBuildsDsaKeys() throws Exception {
		KeyPair pair = generate("DSA");
		assertEquals(TmaxEncodedKeySpec.DSA_OID, algorithm(pair));
		assertEquals(pair.getPrivate(),
				TmaxEncodedKeySpec.getPrivateKeyFromPKCS8("DSA", pair.getPrivate().getEncoded()));

		TmaxEncodedKeySpec trad = new TmaxEncodedKeySpec("DSA",
				TmaxEncodedKeySpec.generateDSAKeyEncoded(pair));
		assertEquals(TmaxEncodedKeySpec.TRADITIONAL, trad.getFormat());
		KeyPair back = (KeyPair) trad.getKeys();
		assertEquals(pair.getPublic(), back.getPublic());
		assertEquals(pair.getPrivate(), back.getPrivate());
	}

	@Test
	public void unknownEncodingHasNoKeys() {
		// Three bytes match none of the recognised encodings.
		TmaxEncodedKeySpec spec = new TmaxEncodedKeySpec("RSA", new byte[] {1, 2, 3});
		assertEquals(TmaxEncodedKeySpec.UNKNOWN, spec.getFormat());
		try {
			spec.getKeys();
			fail();
		} catch (Exception e) {
			assertEquals(TmaxEncodedKeySpec.UNKNOWN, e.getMessage());
		}
	}
}
