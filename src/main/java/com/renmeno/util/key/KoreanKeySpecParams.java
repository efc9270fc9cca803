/*
 * Holds an 8-byte salt and a positive iteration count, 1024 by default, for password-based key
 * derivation; the no-argument form fills the salt with random bytes, and the others copy a
 * caller's salt.
 */
package com.renmeno.util.key;

import sun.security.provider.SecureRandom;

public class KoreanKeySpecParams {

	private byte[] salt     = new byte[8];
	private int icount 		= 1024;
	
	public KoreanKeySpecParams() {
		new SecureRandom().engineNextBytes(salt);
	}
	public KoreanKeySpecParams(byte[] salt) {		
		this(salt, 1024);
	}
	
	public KoreanKeySpecParams(byte[] salt, int icount) {
		// Longer salts pass the check but only their first 8 bytes are kept.
		if(salt.length < 8) throw new RuntimeException("Specified Salt Too Short");
		System.arraycopy(salt, 0, this.salt, 0, 8);
		
		if(icount < 1) throw new RuntimeException("Iteration Count Should Bigger then 0");
		this.icount = icount;
		
	}
	/**
	 * Returns the internal array, so changes the caller makes to it alter this instance.
	 */
	public byte[] getSalt() {
		return salt;
	}

	public int getIcount() {
		return icount;
	}
}
