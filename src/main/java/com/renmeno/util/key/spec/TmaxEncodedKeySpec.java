/*
 * Identifies how a DER-encoded RSA or DSA key is laid out, turns it into JCA key objects, and
 * converts JCA keys back to the traditional unwrapped layout. The constructor stores the bytes and
 * classifies them once through parse. getKeys then dispatches on that stored format, either to a
 * KeyFactory or to getKeyPairFromTRADITIONAl. The static helpers stand alone:
 * getPrivateKeyFromPKCS8 unwraps a PKCS#8 structure into a private key, while
 * generateDSAKeyEncoded and generateRSAKeyEncoded produce the sequences that parse labels
 * TRADITIONAL and getKeyPairFromTRADITIONAl reads.
 */
package com.renmeno.util.key.spec;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSequence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.EncodedKeySpec;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class TmaxEncodedKeySpec extends EncodedKeySpec
{
    public final static String PKCS8 = "PKCS#8";

    public final static String X509 = "X.509";

    public final static String TRADITIONAL = "TRADITIONAL";

    /**
     * Returned by getFormat when the bytes do not read as a sequence or its element count fits
     * none of the known layouts; getKeys throws with this text as the message.
     */
    public final static String UNKNOWN = "Unknown or Not DER Encodable";

    public static final DERObjectIdentifier DSA_OID = new DERObjectIdentifier(
            "1.2.840.10040.4.1");

    public static final DERObjectIdentifier RSA_OID = new DERObjectIdentifier(
            "1.2.840.113549.1.1.1");

    /**
     * Upper-cased in the constructor, so the prefix tests and KeyFactory lookups see one spelling,
     * e.g. "rsa" becomes "RSA".
     */
    private String _keyalg;

    /**
     * Result of parse, fixed at construction; always one of the four format constants.
     */
    private String _format;

    /**
     * keyalg must be non-null because it is upper-cased. super must store the bytes before parse
     * runs, since parse reads them back through getEncoded.
     */
    public TmaxEncodedKeySpec(String keyalg, byte[] encoded)
    {
        super(encoded);
        _keyalg = keyalg.toUpperCase();
        _format = parse();
    }

    public String getFormat()
    {
        return _format;
    }

    // Guesses the encoding from the number of elements in the outer sequence
    private String parse()
    {
        // Any read failure, including a first object that is not a sequence (the cast throws), is
        // mapped to UNKNOWN instead of propagating.
        ASN1Sequence seq0 = null;
        try
        {
            ASN1InputStream dIn = new ASN1InputStream(new ByteArrayInputStream(
                    this.getEncoded()));
            seq0 = (ASN1Sequence) dIn.readObject();

        }
        catch (Exception e)
        {
            return UNKNOWN;
        }
        // The counts follow the ASN.1 layouts. SubjectPublicKeyInfo has 2 elements (algorithm, key
        // bits) and PKCS#8 PrivateKeyInfo has 3 (version, algorithm, key octets). A traditional
        // DSA key has 6 (version, p, q, g, y, x) and a traditional RSA key has 9 (version, n, e,
        // d, p, q, dP, dQ, qInv). The 2 and 3 checks ignore the algorithm, so a 9-element sequence
        // with keyalg "DSA" falls through to UNKNOWN.
        if (seq0.size() == 2)
            return X509;
        else if (seq0.size() == 3)
            return PKCS8;
        else if (_keyalg.startsWith("DSA") && seq0.size() == 6)
            return TRADITIONAL;
        else if (_keyalg.startsWith("RSA") && seq0.size() == 9)
            return TRADITIONAL;

        return UNKNOWN;
    }

    /**
     * The result's type depends on the format: a PublicKey for X.509, a PrivateKey for PKCS#8 and
     * a KeyPair for TRADITIONAL, so callers must check the runtime type.
     */
    public Object getKeys() throws Exception
    {
        if (_format.equals(X509))
        { // X.509
            KeyFactory keyFact = KeyFactory.getInstance(_keyalg);
            return keyFact.generatePublic(new X509EncodedKeySpec(
                    this.getEncoded()));
        }
        else if (_format.equals(PKCS8))
        { // PKCS#8
            KeyFactory keyFact = KeyFactory.getInstance(_keyalg);
            return keyFact.generatePrivate(new PKCS8EncodedKeySpec(
                    this.getEncoded()));
        }
        else if (_format.equals(TRADITIONAL))
        {
            return getKeyPairFromTRADITIONAl(_keyalg, this.getEncoded());
        }
        else
            // unknown
            throw new Exception(UNKNOWN);

    }

    /**
     * Takes the PrivateKeyInfo apart by hand and rebuilds the key from its numeric fields rather
     * than handing the bytes to PKCS8EncodedKeySpec.
     */
    public static PrivateKey getPrivateKeyFromPKCS8(String type,
            byte[] keyBytes) throws Exception
    {
        DERInteger v = null, mod = null, pubExp = null, privExp = null, p1 = null, p2 = null, exp1 = null, exp2 = null, crtCoef = null, p = null, q = null, g = null;

        KeySpec privSpec;
        ASN1InputStream dIn = new ASN1InputStream(new ByteArrayInputStream(
                keyBytes));

        ASN1Sequence seq0 = (ASN1Sequence) dIn.readObject();
        // Only exactly "RSA" takes this branch; any other type string is read with the DSA layout
        // and then passed to KeyFactory.getInstance.
        if (type.equals("RSA"))
        {
            // Element 2 is the privateKey octet string, whose contents are themselves a DER
            // RSAPrivateKey sequence of 9 integers. Index 0, the version, is read but not put into
            // the spec.
            DEROctetString oct = (DEROctetString) seq0.getObjectAt(2);
            ASN1InputStream din = new ASN1InputStream(new ByteArrayInputStream(
                    oct.getOctets()));
            ASN1Sequence seq = (ASN1Sequence) din.readObject();
            v = (DERInteger) seq.getObjectAt(0);
            mod = (DERInteger) seq.getObjectAt(1);
            pubExp = (DERInteger) seq.getObjectAt(2);
            privExp = (DERInteger) seq.getObjectAt(3);
            p1 = (DERInteger) seq.getObjectAt(4);
            p2 = (DERInteger) seq.getObjectAt(5);
            exp1 = (DERInteger) seq.getObjectAt(6);
            exp2 = (DERInteger) seq.getObjectAt(7);
            crtCoef = (DERInteger) seq.getObjectAt(8);
            privSpec = new RSAPrivateCrtKeySpec(mod.getValue(), pubExp
                    .getValue(), privExp.getValue(), p1.getValue(), p2
                    .getValue(), exp1.getValue(), exp2.getValue(), crtCoef
                    .getValue());
        }
        else
        { // DSA
            // Element 1 is the AlgorithmIdentifier; its second element holds the DSA domain
            // parameters p, q and g in that order.
            ASN1Sequence seq1 = (ASN1Sequence) seq0.getObjectAt(1);
            ASN1Sequence seq = (ASN1Sequence) seq1.getObjectAt(1);

            p = (DERInteger) seq.getObjectAt(0);
            q = (DERInteger) seq.getObjectAt(1);
            g = (DERInteger) seq.getObjectAt(2);

            DEROctetString oct = (DEROctetString) seq0.getObjectAt(2);
            ASN1InputStream din = new ASN1InputStream(new ByteArrayInputStream(
                    oct.getOctets()));

            // For DSA the private key octets hold a single INTEGER, the secret x.
            DERInteger x = (DERInteger) din.readObject();
            privSpec = new DSAPrivateKeySpec(x.getValue(), p.getValue(), q
                    .getValue(), g.getValue());
        }

        KeyFactory fact = KeyFactory.getInstance(type);

        return fact.generatePrivate(privSpec);
    }

    /**
     * Reads the 9-element RSA or 6-element DSA sequence that parse labels TRADITIONAL and builds
     * both keys. The traditional form carries the public values too, so no separate public input
     * is needed. Returns null for a type starting with neither RSA nor DSA.
     */
    public static KeyPair getKeyPairFromTRADITIONAl(String type, byte[] keyBytes)
            throws Exception
    {

        DERInteger v = null, mod = null, pubExp = null, privExp = null, p1 = null, p2 = null, exp1 = null, exp2 = null, crtCoef = null, p = null, q = null, g = null, y = null, x = null;
        KeySpec privSpec = null;
        KeySpec pubSpec = null;

        ASN1InputStream dIn = new ASN1InputStream(new ByteArrayInputStream(
                keyBytes));
        ASN1Sequence seq = (ASN1Sequence) dIn.readObject();

        if (type.startsWith("RSA"))
        {
            v = (DERInteger) seq.getObjectAt(0);
            mod = (DERInteger) seq.getObjectAt(1);
            pubExp = (DERInteger) seq.getObjectAt(2);
            privExp = (DERInteger) seq.getObjectAt(3);
            p1 = (DERInteger) seq.getObjectAt(4);
            p2 = (DERInteger) seq.getObjectAt(5);
            exp1 = (DERInteger) seq.getObjectAt(6);
            exp2 = (DERInteger) seq.getObjectAt(7);
            crtCoef = (DERInteger) seq.getObjectAt(8);
            // The RSA public key is just the modulus and public exponent taken from the private
            // structure.
            pubSpec = new RSAPublicKeySpec(mod.getValue(), pubExp.getValue());
            privSpec = new RSAPrivateCrtKeySpec(mod.getValue(),
                    pubExp.getValue(), privExp.getValue(), p1.getValue(), p2
                            .getValue(), exp1.getValue(), exp2.getValue(),
                    crtCoef.getValue());
        }
        else if (type.startsWith("DSA"))
        {
            // Index 4 is the public value y and index 5 the private x; both keys share p, q and g.
            v = (DERInteger) seq.getObjectAt(0);
            p = (DERInteger) seq.getObjectAt(1);
            q = (DERInteger) seq.getObjectAt(2);
            g = (DERInteger) seq.getObjectAt(3);
            y = (DERInteger) seq.getObjectAt(4);
            x = (DERInteger) seq.getObjectAt(5);

            privSpec = new DSAPrivateKeySpec(x.getValue(), p.getValue(), q
                    .getValue(), g.getValue());
            pubSpec = new DSAPublicKeySpec(y.getValue(), p.getValue(), q
                    .getValue(), g.getValue());
        }
        else
            return null;

        KeyFactory fact = KeyFactory.getInstance(type);
        return new KeyPair(fact.generatePublic(pubSpec), fact
                .generatePrivate(privSpec));
    }

    // Builds the traditional DSA sequence (version, p, q, g, y, x) from a PKCS#8/X.509 key pair
    public static byte[] generateDSAKeyEncoded(KeyPair keypair) throws Exception
    {
        // The private key must report PKCS#8 and the public key X.509, because their encodings are
        // indexed below as PrivateKeyInfo and SubjectPublicKeyInfo.
        PrivateKey pkey = keypair.getPrivate();
        PublicKey pubkey = keypair.getPublic();

        if (!pkey.getFormat().equalsIgnoreCase("PKCS#8"))
            throw new RuntimeException("PrivateKey is Not PKCS#8 Encoded");

        if (!pubkey.getFormat().equalsIgnoreCase("X.509"))
            throw new RuntimeException("PublicKey is Not X.509 Encoded");

        ASN1InputStream dis1 = new ASN1InputStream(new ByteArrayInputStream(
                pkey.getEncoded()));
        ASN1InputStream dis2 = new ASN1InputStream(new ByteArrayInputStream(
                pubkey.getEncoded()));

        ASN1Sequence asn1s1 = (ASN1Sequence) dis1.readObject();
        ASN1Sequence asn1s2 = (ASN1Sequence) dis2.readObject();

        // asn1s3 is the private key's AlgorithmIdentifier and asn1s_next1 its parameter sequence
        // (p, q, g). oct1 wraps the DER INTEGER x, and bit2's contents are the DER INTEGER y.
        ASN1Sequence asn1s3 = (ASN1Sequence) asn1s1.getObjectAt(1);
        DEROctetString oct1 = (DEROctetString) asn1s1.getObjectAt(2);
        DERBitString bit2 = (DERBitString) asn1s2.getObjectAt(1);
        ASN1Sequence asn1s_next1 = (ASN1Sequence) asn1s3.getObjectAt(1);

        dis1.close();
        dis2.close();

        ASN1InputStream dis_next1 = new ASN1InputStream(
                new ByteArrayInputStream(oct1.getOctets()));
        ASN1InputStream dis_next2 = new ASN1InputStream(
                new ByteArrayInputStream(bit2.getBytes()));

        dis_next1.close();
        dis_next2.close();

        // Order matters: version, p, q, g, y, x is the 6-element layout that parse counts and
        // getKeyPairFromTRADITIONAl indexes.
        DEREncodableVector asn1s_rs = new DEREncodableVector();

        // The version is copied from the PKCS#8 structure's own version field.
        asn1s_rs.add(asn1s1.getObjectAt(0));
        asn1s_rs.add(asn1s_next1.getObjectAt(0));
        asn1s_rs.add(asn1s_next1.getObjectAt(1));
        asn1s_rs.add(asn1s_next1.getObjectAt(2));
        // y comes from the public key's bit string and x from the private octets, filling
        // positions 4 and 5.
        asn1s_rs.add(dis_next2.readObject());
        asn1s_rs.add(dis_next1.readObject());

        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        DEROutputStream dOut = new DEROutputStream(bOut);
        dOut.writeObject(new DERSequence(asn1s_rs));
        dOut.close();

        return bOut.toByteArray();
    }

    /**
     * Produces the traditional RSA form by unwrapping the RSAPrivateKey held inside the PKCS#8
     * structure. The result is the 9-element sequence that parse labels TRADITIONAL for RSA.
     */
    public static byte[] generateRSAKeyEncoded(PrivateKey pkey) throws Exception
    {
        // Both the "PKCS#8" and "PKCS8" spellings are accepted, ignoring case.
        if (!pkey.getFormat().equalsIgnoreCase("PKCS#8")
                && !pkey.getFormat().equalsIgnoreCase("PKCS8"))
            throw new RuntimeException("PrivateKey is Not PKCS#8 Encoded");

        ASN1InputStream dis1 = new ASN1InputStream(new ByteArrayInputStream(
                pkey.getEncoded()));

        ASN1Sequence asn1s1 = (ASN1Sequence) dis1.readObject();

        DEROctetString oct1 = (DEROctetString) asn1s1.getObjectAt(2);

        dis1.close();
        ASN1InputStream dis_next1 = new ASN1InputStream(
                new ByteArrayInputStream(oct1.getOctets()));

        // The inner sequence is written back out as it was read, so its 9 integers keep their
        // order and values.
        ASN1Sequence asn1s_rs = (ASN1Sequence) dis_next1.readObject();

        dis_next1.close();

        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        DEROutputStream dOut = new DEROutputStream(bOut);
        dOut.writeObject(asn1s_rs);
        dOut.close();

        return bOut.toByteArray();

    }
}
