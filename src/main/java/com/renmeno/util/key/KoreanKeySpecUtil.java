/*
 * Encrypts and decrypts a private key's encoded bytes under a password, using SEED in CBC mode
 * with PKCS5 padding and a key and IV derived from password, salt and iteration count by repeated
 * SHA-1. Encryption needs encryptInit before an encryptFinal overload and writes SEQUENCE {
 * SEQUENCE { PBEWithSHAAndSEED, SEQUENCE { salt, count } }, OCTET STRING ciphertext } as DER.
 * Decryption needs decryptInit to set the source, then decryptFinal reads that structure.
 * makeKeynIV leaves its results in the KEY and IV fields, which the cipher calls and getters read,
 * and it uses the shared sha1 digest, so calls on one instance must not overlap.
 */
package com.renmeno.util.key;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class KoreanKeySpecUtil {

    private InputStream					in;
    
	private byte[]						_password;
	private KoreanKeySpecParams			koreanKeySpecParams;
	
	// Session Key And IV for Seed
	private static final int 			BLOCK_SIZE = 16;
	private byte[] 						IV         = new byte[BLOCK_SIZE];
	private byte[] 						KEY        = new byte[BLOCK_SIZE];
    
	private static final DERObjectIdentifier  PBEWithSHAAndSEED 		= new DERObjectIdentifier("1.2.410.200004.1.15");
    
    private MessageDigest 				sha1;
    static {
	    // Runs once per class load and supplies the "SEED" cipher that the Cipher.getInstance
	    // calls ask for.
	    Security.addProvider(new BouncyCastleProvider());
    }
    {
	    // If SHA1 is unavailable, sha1 stays null and makeKeynIV later throws
	    // NullPointerException.
	    try {
	        sha1 = MessageDigest.getInstance("SHA1");
	    }
	    catch (NoSuchAlgorithmException ex) {
            System.err.println("Internal Error:KoreanKeySpecUtil:"+ex.getMessage());
	    }
    }
	
	public KoreanKeySpecUtil() {
			
	}
	
	/**
	 * Returns the internal array, all zeros until makeKeynIV has run.
	 */
	public byte[] getKeyBytes(){
		return KEY;
	}
	
	public byte[] getIvBytes(){
		return IV;		
	}
	
	public void decryptInit(byte[] in) {
		decryptInit(new ByteArrayInputStream(in));
	}

	public void decryptInit(InputStream in) {
		this.in = in;
	}

	/**
	 * Each char is narrowed to its low 8 bits, so 'a' (0x61) stays 0x61 and chars above 0xFF keep
	 * only their low byte; decryptFinal narrows the same way, so both sides derive the same key.
	 */
	public void encryptInit(char[] password, KoreanKeySpecParams koreanKeySpecParams) {
		_password = new byte[password.length];
		for (int i = password.length-1; i >= 0; --i) {
			_password[i] = (byte)password[i];
		}
		this.koreanKeySpecParams = koreanKeySpecParams;
	}
		
    public void encryptFinal(PrivateKey key, OutputStream out) throws Exception{	
    	encryptFinal(key.getEncoded(), out);
	}
	
    public void encryptFinal(PKCS8EncodedKeySpec keyspec, OutputStream out) throws Exception{
    	encryptFinal(keyspec.getEncoded(), out);
    }
	
	public void encryptFinal(byte[] keyBytes, OutputStream out) throws Exception{
        DEROutputStream dos = new DEROutputStream(out);
        dos.writeObject(coreEncrypt(keyBytes));
	}
	

    private ASN1Sequence coreEncrypt(byte[] keyBytes) throws Exception{                
    	// Needs encryptInit first; otherwise _password and koreanKeySpecParams are null and this
    	// throws NullPointerException.
    	makeKeynIV(_password, koreanKeySpecParams.getSalt(), koreanKeySpecParams.getIcount());

		Cipher cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY,  "SEED"), new IvParameterSpec(IV));
        byte[] encryptedKey = cipher.doFinal(keyBytes);
        DEREncodableVector paramS = new DEREncodableVector();
        // The salt and count written here are the ones that derived KEY and IV, so decryptFinal
        // can rebuild both from the stored parameters.
        DEROctetString     saltOS = new DEROctetString(koreanKeySpecParams.getSalt());
        DERInteger         icountI = new DERInteger(koreanKeySpecParams.getIcount());
        paramS.add(saltOS);
        paramS.add(icountI);
        DEREncodableVector subS = new DEREncodableVector();
        subS.add(PBEWithSHAAndSEED);
        subS.add(new DERSequence(paramS));
        DEREncodableVector mainS = new DEREncodableVector();
        mainS.add(new DERSequence(subS));                        
        mainS.add(new DEROctetString(encryptedKey));                        
        return new DERSequence(mainS);	                    
    }
    
    /**
     * D1 = SHA1(password || salt), then each later round hashes the previous digest, giving icount
     * hashes in all; with 1024 that is one first hash and 1023 re-hashes, and any icount of 1 or
     * less gives just the first. digest() resets sha1, so each round starts fresh.
     */
    public void makeKeynIV(byte[] password, byte[] salt, int icount) {
        sha1.update(password, 0, password.length);
        sha1.update(salt, 0, salt.length);
        byte[] digestBytes = sha1.digest();
	    for (int i = 1; i < icount; ++i) {
	        sha1.update(digestBytes, 0, digestBytes.length);
	        digestBytes = sha1.digest();
	    }
        // KEY takes the first 16 of the final digest's 20 bytes.
        System.arraycopy(digestBytes, 0, KEY, 0, BLOCK_SIZE);

	    // Offset 16, length 4 covers the last four digest bytes; the IV is the first 16 bytes of
	    // their SHA-1 hash.
	    sha1.update(digestBytes, 16, 4);	            	
        byte[] digestBytes1 = sha1.digest();
        System.arraycopy(digestBytes1, 0, IV, 0, BLOCK_SIZE);
    }
    
    /**
     * Reads one DER object from the source decryptInit set; a wrong password yields a different
     * KEY and IV, so the output is not the original key bytes, and doFinal may throw on bad
     * padding.
     */
    public PKCS8EncodedKeySpec decryptFinal(char[] password) throws Exception {

    	byte[] secret = new byte[password.length];
		for (int i = password.length-1; i >= 0; --i) {
			secret[i] = (byte)password[i];
		}
    	
        ASN1InputStream dis        = new ASN1InputStream(in);
        ASN1Sequence    seq        = (ASN1Sequence) dis.readObject();
        ASN1Sequence    algorithmId  = (ASN1Sequence) seq.getObjectAt(0);

        DERObjectIdentifier         oid  = (DERObjectIdentifier) algorithmId.getObjectAt(0);

        // Only the OID is checked; a different structure fails with a cast or index exception
        // instead.
        if (!oid.equals(PBEWithSHAAndSEED)) {
        	throw new IOException("Can't Read This Format!");
        }
        
        ASN1Sequence params = (ASN1Sequence)algorithmId.getObjectAt(1);        
        DEROctetString   derSalt   = (DEROctetString)   params.getObjectAt(0);
        DERInteger       derIcount = (DERInteger)       params.getObjectAt(1);

    	makeKeynIV(secret, derSalt.getOctets(), derIcount.getValue().intValue());
        
        DEROctetString   derEncKey = (DEROctetString)   seq.getObjectAt(1);

        byte[] encryptedKey = derEncKey.getOctets();
             			
		Cipher cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY,  "SEED"), new IvParameterSpec(IV));
        byte[] keybytes = cipher.doFinal(encryptedKey);
        return new PKCS8EncodedKeySpec(keybytes);
    }
}
