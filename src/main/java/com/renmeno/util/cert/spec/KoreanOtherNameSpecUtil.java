/*
 * Builds and reads a DER otherName that pairs a real name with a 20-byte virtual ID. The first
 * constructor derives the virtual ID by hashing an identifier string and a random value twice with
 * SHA-1; the second takes a ready-made ID, and both store the two parts through init. encode nests
 * them under the two OIDs with a SHA-1 algorithm identifier, and decode walks the same layout back
 * and overwrites both fields, so an instance made with no arguments must be decoded before its
 * getters or encode are used.
 */
package com.renmeno.util.cert.spec;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import com.renmeno.util.Util;

import java.security.MessageDigest;

public class KoreanOtherNameSpecUtil {

	public static DERObjectIdentifier id_kisa_identifyData = new DERObjectIdentifier(	"1.2.410.200004.10.1.1");
	public static DERObjectIdentifier id_VID               = new DERObjectIdentifier(	"1.2.410.200004.10.1.1.1");
	private String 			_realName;
	private ASN1OctetString _virtualid;

	public KoreanOtherNameSpecUtil() {
	}
    /**
     * Hashes the bytes Util.toBytes gives for SEQUENCE { PrintableString idn, BIT STRING random }
     * with SHA-1, then hashes that 20-byte digest again, so the virtual ID is always 20 bytes
     * long.
     */
    public KoreanOtherNameSpecUtil(String realNameUTF8, byte[] random, String idn) throws Exception {
    	DEREncodableVector hashInput = new DEREncodableVector();
    	hashInput.add(new DERPrintableString(idn));
    	hashInput.add(new DERBitString(random));
    	DERSequence hashContent = new DERSequence(hashInput);
    	MessageDigest sha1 = MessageDigest.getInstance("SHA1");
    	byte[] virtualID   = sha1.digest(sha1.digest(Util.toBytes(hashContent)));
        init(realNameUTF8, virtualID);
    }
    public KoreanOtherNameSpecUtil(String realNameUTF8, byte[] virtualID) throws Exception {
        init(realNameUTF8, virtualID);
    }

    /**
     * Decodes the name's UTF-8 bytes back into a String; a null name throws NullPointerException
     * here, so encode's null checks only catch instances never initialised or decoded.
     */
    private void init(String realNameUTF8, byte[] virtualID) throws Exception {
        _realName  = new String(realNameUTF8.getBytes("UTF-8"), "UTF-8");
        _virtualid = new DEROctetString(virtualID);
    }

    public String getRealName() {
        return _realName;
    }

    /**
     * Throws NullPointerException until init or decode has set the octet string.
     */
    public byte[] getVirtualID() {
        return _virtualid.getOctets();
    }

	/**
	 * Result: SEQUENCE { id_kisa_identifyData, [0] SEQUENCE { UTF8String name, SEQUENCE { SEQUENCE
	 * { id_VID, SEQUENCE { AlgorithmIdentifier(SHA-1), [0] OCTET STRING virtual ID } } } } }.
	 */
	public DERObject encode() throws Exception {
		if (_realName == null) {
			throw new Exception("real name not specified");
		}
		if (_virtualid == null) {
			throw new Exception("virtual ID not specified");
		}

		DEREncodableVector vid = new DEREncodableVector();
		AlgorithmIdentifier sha1 = new AlgorithmIdentifier(X509ObjectIdentifiers.id_SHA1);
		vid.add(sha1);
		vid.add(new DERTaggedObject(0, _virtualid));
		DEREncodableVector attributeTypeNValue = new DEREncodableVector ();
		attributeTypeNValue.add(id_VID);
		attributeTypeNValue.add(new DERSequence(vid));
		DEREncodableVector userinfo = new DEREncodableVector();
		userinfo.add(new DERSequence(attributeTypeNValue));

		DEREncodableVector identifyData = new DEREncodableVector();
		identifyData.add(new DERUTF8String(_realName)); // UTF8String
		identifyData.add(new DERSequence(userinfo));

		DEREncodableVector otherName = new DEREncodableVector();
		otherName.add(id_kisa_identifyData);
		otherName.add(new DERTaggedObject(0, new DERSequence(identifyData))); // [0] EXPLICIT ANY

		return new DERSequence(otherName);
	}

	/**
	 * Expects the layout encode produces; "Invalid format" is thrown only for a wrong OID, while
	 * any other shape fails with a cast or index exception. Fields are set as parsing goes, so a
	 * failure after the name is read leaves the new name beside the old virtual ID.
	 */
	public void decode(DERObject otherName) throws Exception {
		ASN1Sequence othernameD = (ASN1Sequence) otherName;
		DERObjectIdentifier id_attr = (DERObjectIdentifier) othernameD.getObjectAt(0);
		if ( !id_attr.equals(id_kisa_identifyData) ) {
			throw new Exception("Invalid format");
		}

		// the identify data is nested inside one tagged object, or two as X509Certificate.getSubjectAlternativeNames gives it
		DERTaggedObject value        = (DERTaggedObject) othernameD.getObjectAt(1);
		DERObject inner              = value.getObject();
		// Example: [0]{[0]{SEQUENCE}} yields the inner SEQUENCE after one extra unwrap, while
		// [0]{SEQUENCE} yields it directly.
		ASN1Sequence identifyData    = (ASN1Sequence) (inner instanceof DERTaggedObject ? ((DERTaggedObject) inner).getObject() : inner);

		DERUTF8String dername        = (DERUTF8String) identifyData.getObjectAt(0);
		_realName = dername.getString();

		ASN1Sequence userinfo         = (ASN1Sequence) identifyData.getObjectAt(1);
		ASN1Sequence attributeTypeNValue = (ASN1Sequence) userinfo.getObjectAt(0);
		DERObjectIdentifier id_identify  = (DERObjectIdentifier) attributeTypeNValue.getObjectAt(0);
		if ( !id_identify.equals(id_VID) ) {
			throw new Exception("Invalid format");
		}

		ASN1Sequence vid                 = (ASN1Sequence) attributeTypeNValue.getObjectAt(1);
		DERObjectIdentifier hashAlg      = (DERObjectIdentifier) ((ASN1Sequence)vid.getObjectAt(0).getDERObject()).getObjectAt(0);
		DERTaggedObject virtualid        = (DERTaggedObject) vid.getObjectAt(1);
		_virtualid                       = (ASN1OctetString) virtualid.getObject();
	}
}
