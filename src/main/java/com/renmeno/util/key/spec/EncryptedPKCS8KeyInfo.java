/*
 * Writes and reads an EncryptedPrivateKeyInfo whose algorithm parameters are a SEQUENCE of salt
 * octets and an integer iteration count. generate builds the structure from bytes that are already
 * encrypted and returns its encoding without touching any field. parse reads one DER object and
 * stores OID, salt, count and ciphertext in fields that the getters expose, so the getters need
 * parse first. On an unparsed instance getParameterSpec, getIterationCount and getSalt return
 * null, 0 and null, while getEncryptedKey and getAlgorithm throw NullPointerException.
 */
package com.renmeno.util.key.spec;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.renmeno.util.Util;

import java.io.InputStream;

import javax.crypto.spec.PBEParameterSpec;

public class EncryptedPKCS8KeyInfo{

	private DERObjectIdentifier id;
	
	private DERInteger 			itrcount;
	
	private DEROctetString 		salt;
	
	private DEROctetString 		encryptedKey;

	public EncryptedPKCS8KeyInfo() throws Exception {
		
	}
	
	/**
	 * Example: an 8-byte salt and itrcount 2048 give AlgorithmIdentifier { OID, SEQUENCE { OCTET
	 * STRING of 8 bytes, INTEGER 2048 } } followed by encKey as the encrypted data; no encryption
	 * happens here.
	 */
	public byte[] generate(byte[] encKey, String algorithmOID, byte[] salt, int itrcount) throws Exception {
        DEREncodableVector paramVector = new DEREncodableVector();
        paramVector.add(new DEROctetString(salt));
        paramVector.add(new DERInteger(itrcount));
     
        DERSequence params = new DERSequence(paramVector);
        AlgorithmIdentifier aid = new AlgorithmIdentifier(new DERObjectIdentifier(algorithmOID), params);
        EncryptedPrivateKeyInfo epki = new EncryptedPrivateKeyInfo(aid, encKey);
        return Util.toBytes(epki);	    
	}

	/**
	 * Parameters must be a SEQUENCE of an OCTET STRING then an INTEGER, or a cast fails; the OID
	 * is stored without being checked against any value.
	 */
	public void parse(InputStream encryptedKeyInfo) throws Exception {
		
        ASN1InputStream dis = new ASN1InputStream(encryptedKeyInfo);
        ASN1Sequence seq = (ASN1Sequence) dis.readObject();
        
        ASN1Sequence algorithmId = (ASN1Sequence)seq.getObjectAt(0);
        encryptedKey =    (DEROctetString)seq.getObjectAt(1);
        
        id = (DERObjectIdentifier)   
        		algorithmId.getObjectAt(0);        		             
        
        ASN1Sequence params      = (ASN1Sequence)algorithmId.getObjectAt(1);        
         
        salt         = (DEROctetString)   params.getObjectAt(0);
        itrcount     = (DERInteger)       params.getObjectAt(1);                    
	}

	public PBEParameterSpec getParameterSpec() {
		if(itrcount == null || salt == null) return null;
		return new PBEParameterSpec(salt.getOctets(), itrcount.getValue().intValue());
	}

	public byte[] getEncryptedKey() {
		return encryptedKey.getOctets();
	}

	public String getAlgorithm() {
		return id.getId();
	}

	public int getIterationCount() {
		if(itrcount == null) return 0;
		// intValue keeps only the low 32 bits, so a count above Integer.MAX_VALUE comes back
		// wrapped.
		return itrcount.getValue().intValue();
	}

	public byte[] getSalt() {
		if(salt == null) return null;
		return salt.getOctets();
	}
}
