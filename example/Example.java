/*
 * Generates an RSA private key, encrypts it under the command-line password with default
 * parameters, and prints the algorithm, salt and iteration count recorded in the encrypted bytes.
 * It then decrypts those bytes with a second util instance and reports whether the decoded key
 * matches the original encoding.
 */
import com.renmeno.util.key.KoreanKeySpecParams;
import com.renmeno.util.key.KoreanKeySpecUtil;
import com.renmeno.util.key.spec.EncryptedPKCS8KeyInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Arrays;

// Encrypts a new RSA private key in the Korean PBE-SEED format and decrypts it again.
public class Example {

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: Example <password>");
			System.exit(1);
		}
		char[] password = args[0].toCharArray();
		PrivateKey key = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();

		KoreanKeySpecUtil util = new KoreanKeySpecUtil();
		// encryptInit must come before encryptFinal. The default params pick a fresh salt each
		// run, so the printed salt changes between runs.
		util.encryptInit(password, new KoreanKeySpecParams());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		util.encryptFinal(key, out);
		byte[] encrypted = out.toByteArray();

		EncryptedPKCS8KeyInfo info = new EncryptedPKCS8KeyInfo();
		info.parse(new ByteArrayInputStream(encrypted));
		System.out.println("algorithm: " + info.getAlgorithm());
		// BigInteger(1, ...) reads the salt as unsigned and %016x pads with zeros, so an 8-byte
		// salt {1,...,8} prints as 0102030405060708.
		System.out.println("salt: " + String.format("%016x", new BigInteger(1, info.getSalt())));
		System.out.println("count: " + info.getIterationCount());

		KoreanKeySpecUtil decrypter = new KoreanKeySpecUtil();
		decrypter.decryptInit(encrypted);
		byte[] decrypted = decrypter.decryptFinal(password).getEncoded();
		System.out.println("decrypted key equals original: " + Arrays.equals(key.getEncoded(), decrypted));
	}
}
