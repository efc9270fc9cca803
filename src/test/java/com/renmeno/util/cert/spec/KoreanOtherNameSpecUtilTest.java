/*
 * Tests the Korean otherName helper on four points. The virtual ID must be SHA-1 applied twice to
 * the DER SEQUENCE of the identification number and random bytes, and encoding without a real name
 * must fail. An encoded otherName must decode back both directly and after a round trip through a
 * self-signed certificate's subject alternative name. An otherName with another type OID must be
 * rejected.
 */
package com.renmeno.util.cert.spec;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Test;

public class KoreanOtherNameSpecUtilTest {

	/**
	 * Twenty bytes, the length of a SHA-1 digest, used as a ready-made virtual ID.
	 */
	private static final byte[] VID = new byte[20];

	@Test
	public void virtualIdIsDoubleSha1OfIdnAndRandom() throws Exception {
		byte[] random = {1, 2, 3, 4};
		// SEQUENCE { PrintableString "8001011234567", BIT STRING 01020304 }
		byte[] der = {0x30, 0x16, 0x13, 0x0d, '8', '0', '0', '1', '0', '1', '1', '2', '3', '4', '5', '6', '7',
				0x03, 0x05, 0x00, 1, 2, 3, 4};
		MessageDigest sha1 = MessageDigest.getInstance("SHA1");
		KoreanOtherNameSpecUtil spec = new KoreanOtherNameSpecUtil("홍길동", random, "8001011234567");
		// The lengths add up: 2+13 for the PrintableString and 2+5 for the BIT STRING (one
		// unused-bits byte plus four random bytes) give 0x16 = 22 content bytes. digest() resets
		// the instance, so the inner call hashes der and the outer one hashes its 20-byte result.
		assertArrayEquals(sha1.digest(sha1.digest(der)), spec.getVirtualID());

		try {
			new KoreanOtherNameSpecUtil().encode();
			fail();
		} catch (Exception e) {
			assertEquals("real name not specified", e.getMessage());
		}
	}

	@Test
	public void decodesOtherNameFromCertificate() throws Exception {
		DERObject otherName = new KoreanOtherNameSpecUtil("홍길동", VID).encode();
		KoreanOtherNameSpecUtil direct = new KoreanOtherNameSpecUtil();
		direct.decode(otherName);
		assertEquals("홍길동", direct.getRealName());
		assertArrayEquals(VID, direct.getVirtualID());

		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		KeyPair pair = gen.generateKeyPair();
		X500Principal dn = new X500Principal("CN=test");
		X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
		certGen.setSerialNumber(BigInteger.ONE);
		certGen.setIssuerDN(dn);
		certGen.setSubjectDN(dn);
		certGen.setNotBefore(new Date());
		// 86400000 ms gives one day of validity.
		certGen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		certGen.setPublicKey(pair.getPublic());
		certGen.setSignatureAlgorithm("SHA256withRSA");
		certGen.addExtension(X509Extensions.SubjectAlternativeName, false,
				new GeneralNames(new GeneralName(GeneralName.otherName, otherName)));
		byte[] encoded = certGen.generate(pair.getPrivate()).getEncoded();

		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(encoded));
		// Each entry is a two-element list. Index 0 is the GeneralName tag, which is 0 for
		// otherName. For otherName, index 1 holds the DER encoding as a byte array, which is
		// parsed back into an ASN.1 object below.
		List<?> entry = cert.getSubjectAlternativeNames().iterator().next();
		assertEquals(0, entry.get(0));
		DERObject fromCert = new ASN1InputStream((byte[]) entry.get(1)).readObject();

		KoreanOtherNameSpecUtil spec = new KoreanOtherNameSpecUtil();
		spec.decode(fromCert);
		assertEquals("홍길동", spec.getRealName());
		assertArrayEquals(VID, spec.getVirtualID());
	}

	@Test
	public void refusesOtherType() throws Exception {
		DEREncodableVector v = new DEREncodableVector();
		v.add(new DERObjectIdentifier("1.2.3.4"));
		v.add(new DERTaggedObject(0, new DERTaggedObject(0, new DERUTF8String("x"))));
		try {
			new KoreanOtherNameSpecUtil().decode(new DERSequence(v));
			fail();
		} catch (Exception e) {
			assertEquals("Invalid format", e.getMessage());
		}
	}
}
