/*
 * Serializes a Bouncy Castle ASN.1 object to DER bytes through an in-memory stream.
 */
package com.renmeno.util;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DEROutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Util {

	// DER encoding of obj
	public static byte[] toBytes(DEREncodable obj) throws IOException {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		DEROutputStream dOut = new DEROutputStream(bOut);
		dOut.writeObject(obj);
		// Closing the stream before toByteArray flushes everything written to bOut.
		dOut.close();
		return bOut.toByteArray();
	}
}
