/*
 * Models the SSL 3.0 and TLS handshake messages, each as a nested subclass that is either built
 * from local values for sending or parsed from a HandshakeInputStream on receipt. Sending goes
 * through the final write method, which emits the one-byte type from getType, a 24-bit length from
 * getLength and then the output of writeBody, so each subclass must keep getLength equal to the
 * bytes writeBody writes. The key exchange, certificate verify and finished messages also compute
 * or check signatures or verify data. They work over the hello randoms, the encoded key parameters
 * or the running handshake digests, and pick SSL 3.0 or TLS rules by comparing the version index
 * with TLS 1.0.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLProtocolException;
import javax.security.auth.x500.X500Principal;

abstract class HandshakeMessage implements HandshakeConstants
{

/**
 * Shared by the print methods of the nested messages: detailed fields are printed only when this
 * is non-null and Debug reports the named option as enabled.
 */
static final Debug debug = Debug.getInstance(xorString(""));

/**
 * Removes the sign byte that BigInteger.toByteArray adds to a positive value whose top bit is set,
 * giving the unsigned big-endian form sent on the wire; for example 255 gives {0x00, 0xFF} and
 * becomes {0xFF}. Zero stays as the single byte {0x00}, and a negative value keeps its
 * two's-complement form, since only a leading zero byte is removed.
 */
static byte[] toUnsignedBytes(BigInteger value)
{
    byte bytes[] = value.toByteArray();
    if(bytes.length > 1 && bytes[0] == 0)
    {
        byte trimmed[] = new byte[bytes.length - 1];
        System.arraycopy(bytes, 1, trimmed, 0, trimmed.length);
        bytes = trimmed;
    }
    return bytes;
}

/**
 * Frames the message as one type byte, a 24-bit big-endian length, then the body. A length of
 * 0x1000000 (16777216) or more cannot fit in 24 bits, so it raises SSLException before anything is
 * written. getLength is called twice, so it must give the same value both times and match what
 * writeBody writes.
 */
public final void write(HandshakeOutputStream handshakeoutputstream)
    throws IOException
{
    int i = getLength();
    if(i >= 0x1000000)
    {
        throw new SSLException(new StringBuffer().append(xorString("")).append(getType()).append(xorString("")).append(i).toString());
    }
    handshakeoutputstream.write(getType());
    handshakeoutputstream.writeUint24(getLength());
    writeBody(handshakeoutputstream);
}

/**
 * Handshake type code written as the first byte by write.
 */
abstract int getType();

/**
 * Body length in bytes, not counting the four-byte type and length header that write adds.
 */
abstract int getLength();

/**
 * Writes the body only; write has already emitted the header.
 */
abstract void writeBody(HandshakeOutputStream handshakeoutputstream)
    throws IOException;

abstract void print(PrintStream printstream)
    throws IOException;

/**
 * Handshake type numbers from the SSL 3.0 and TLS message numbering, returned by getType in the
 * subclasses.
 */
static final byte HELLO_REQUEST = 0;
static final byte CLIENT_HELLO = 1;
static final byte SERVER_HELLO = 2;
static final byte CERTIFICATE = 11;
static final byte SERVER_KEY_EXCHANGE = 12;
static final byte CERTIFICATE_REQUEST = 13;
static final byte SERVER_HELLO_DONE = 14;
static final byte CERTIFICATE_VERIFY = 15;
static final byte CLIENT_KEY_EXCHANGE = 16;
static final byte FINISHED = 20;

// Decodes an obfuscated string by XOR with a five-value key
private static String xorString(String s)
{
    char ac[] = s.toCharArray();
    int i = 0;
    while(i < ac.length)
    {
        int k;
        switch(i % 5)
        {
        case 0: // '\0'
            k = 70;
            break;

        case 1: // '\001'
            k = 92;
            break;

        case 2: // '\002'
            k = 53;
            break;

        case 3: // '\003'
            k = 35;
            break;

        default:
            k = 29;
            break;
        }
        ac[i] = (char)(ac[i] ^ k);
        i++;
    }
    return new String(ac);
}

/**
 * Server reply to the client hello, carrying the chosen version, the server random, the session
 * id, one cipher suite and one compression method. The no-argument constructor leaves every field
 * null or zero, so the caller must fill them in before getLength or writeBody.
 */
static final class ServerHello extends HandshakeMessage
{

int getType()
{
    return SERVER_HELLO;
}

int getLength()
{
    // 38 counts 2 version bytes, 32 random bytes, the one-byte session id length, 2 cipher suite
    // bytes and 1 compression byte; an empty session id gives 38 and a 32-byte one gives 70.
    return 38 + sessionId.getLength();
}

void writeBody(HandshakeOutputStream handshakeoutputstream)
    throws IOException
{
    handshakeoutputstream.writeUint8(protocolVersion.major);
    handshakeoutputstream.writeUint8(protocolVersion.minor);
    random.write(handshakeoutputstream);
    handshakeoutputstream.writeVector8(sessionId.getBytes());
    // The suite id goes out as two bytes, high byte first; an id of 0x0035 is written as 0x00 then
    // 0x35.
    handshakeoutputstream.writeUint8(cipherSuite.id >> 8);
    handshakeoutputstream.writeUint8(cipherSuite.id & 0xff);
    handshakeoutputstream.writeUint8(compressionMethod);
}

void print(PrintStream printstream)
    throws IOException
{
    printstream.println(new StringBuffer().append(xorString("")).append(protocolVersion).toString());
    if(debug != null && Debug.isEnabled(xorString("")))
    {
        printstream.print(xorString(""));
        random.print(printstream);
        printstream.print(xorString(""));
        printstream.println(sessionId);
        printstream.println(new StringBuffer().append(xorString("")).append(cipherSuite).toString());
        printstream.println(new StringBuffer().append(xorString("")).append(compressionMethod).toString());
        printstream.println(xorString(""));
    }
}

private static String xorString(String s)
{
    char ac[] = s.toCharArray();
    int i = 0;
    while(i < ac.length)
    {
        int k;
        switch(i % 5)
        {
        case 0: // '\0'
            k = 9;
            break;

        case 1: // '\001'
            k = 91;
            break;

        case 2: // '\002'
            k = 112;
            break;

        case 3: // '\003'
            k = 123;
            break;

        default:
            k = 50;
            break;
        }
        ac[i] = (char)(ac[i] ^ k);
        i++;
    }
    return new String(ac);
}

CipherSuite cipherSuite;
HandshakeRandom random;
ProtocolVersion protocolVersion;
byte compressionMethod;
SessionId sessionId;

ServerHello()
{
}

ServerHello(HandshakeInputStream handshakeinputstream)
    throws IOException
{
    // Fields are read in the same order writeBody writes them; Java evaluates the two readUint8
    // arguments left to right, so major is read before minor.
    protocolVersion = ProtocolVersion.of(handshakeinputstream.readUint8(), handshakeinputstream.readUint8());
    random = new HandshakeRandom(handshakeinputstream);
    sessionId = new SessionId(handshakeinputstream.readVector8());
    cipherSuite = CipherSuite.of(handshakeinputstream.readUint8(), handshakeinputstream.readUint8());
    compressionMethod = (byte)handshakeinputstream.readUint8();
}
}

/**
 * Empty-bodied marker that ends the server's first flight; write still emits the four-byte header
 * with length 0.
 */
static final class ServerHelloDone extends HandshakeMessage
{

int getType()
{
    return SERVER_HELLO_DONE;
}

int getLength()
{
    return 0;
}

void writeBody(HandshakeOutputStream handshakeoutputstream)
    throws IOException
{
}

void print(PrintStream printstream)
    throws IOException
{
    printstream.println(xorString(""));
}

private static String xorString(String s)
{
    char ac[] = s.toCharArray();
    int i = 0;
    while(i < ac.length)
    {
        int k;
        switch(i % 5)
        {
        case 0: // '\0'
            k = 94;
            break;

        case 1: // '\001'
            k = 34;
            break;

        case 2: // '\002'
            k = 93;
            break;

        case 3: // '\003'
            k = 111;
            break;

        default:
            k = 4;
            break;
        }
        ac[i] = (char)(ac[i] ^ k);
        i++;
    }
    return new String(ac);
}

ServerHelloDone()
{
}

/**
 * Nothing is read, since the body is empty.
 */
ServerHelloDone(HandshakeInputStream handshakeinputstream)
{
}
}

/**
 * Common base for the RSA and Diffie-Hellman server key exchange forms, which differ in the
 * parameters they carry and sign.
 */
abstract static class ServerKeyExchange extends HandshakeMessage
{

int getType()
{
    return SERVER_KEY_EXCHANGE;
}
}

/**
 * Carries an RSA public key as modulus and exponent, signed by the server's private key together
 * with both hello randoms. The sending constructor signs at once; the parsing constructor only
 * reads, and verifySignature must be called afterwards to check the signature.
 */
static final class RSAServerKeyExchange extends ServerKeyExchange
{

/**
 * Feeds the signer what the signature covers: client random, server random, then modulus and
 * exponent each preceded by a two-byte big-endian length, the same framing writeVector16 puts on
 * the wire. For a 128-byte modulus the length bytes are 0x00 and 0x80. Changing this order breaks
 * agreement with the peer's signature.
 */
private void updateSignature(byte clientRandom[], byte serverRandom[])
    throws SignatureException
{
    signer.update(clientRandom);
    signer.update(serverRandom);
    int i = modulus.length;
    signer.update((byte)(i >> 8));
    signer.update((byte)(i & 0xff));
    signer.update(modulus);
    int j = exponent.length;
    signer.update((byte)(j >> 8));
    signer.update((byte)(j & 0xff));
    signer.update(exponent);
}

void writeBody(HandshakeOutputStream handshakeoutputstream)
    throws IOException
{
    handshakeoutputstream.writeVector16(modulus);
    handshakeoutputstream.writeVector16(exponent);
    handshakeoutputstream.writeVector16(signature);
}

void print(PrintStream printstream)
    throws IOException
{
    printstream.println(xorString(""));
    if(debug != null && Debug.isEnabled(xorString("")))
    {
        Debug.printBytes(printstream, xorString(""), modulus);
        Debug.printBytes(printstream, xorString(""), exponent);
    }
}

int getLength()
{
    // 6 is the three two-byte length prefixes of modulus, exponent and signature.
    return 6 + modulus.length + exponent.length + signature.length;
}

/**
 * Rebuilds the RSA key from the received bytes, read as positive numbers through BigInteger(1,
 * ...); any failure from the key factory is rethrown unchecked as a RuntimeException.
 */
PublicKey getPublicKey()
{
    try
    {
        return KeyFactory.getInstance(xorString(""), JsseProvider.getProvider()).generatePublic(new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, exponent)));
    }
    catch(Exception exception)
    {
        throw new RuntimeException(exception);
    }
}

/**
 * Reuses the signer field, switching it to verify mode with the given key before feeding the same
 * data the sender signed; the randoms must be this handshake's.
 */
boolean verifySignature(PublicKey publickey, HandshakeRandom clientRandom, HandshakeRandom serverRandom)
    throws GeneralSecurityException
{
    signer.initVerify(publickey);
    updateSignature(clientRandom.bytes, serverRandom.bytes);
    return signer.verify(signature);
}

private static String xorString(String s)
{
    char ac[] = s.toCharArray();
    int i = 0;
    while(i < ac.length)
    {
        int k;
        switch(i % 5)
        {
        case 0: // '\0'
            k = 53;
            break;

        case 1: // '\001'
            k = 95;
            break;

        case 2: // '\002'
            k = 84;
            break;

        case 3: // '\003'
            k = 60;
            break;

        default:
            k = 72;
            break;
        }
        ac[i] = (char)(ac[i] ^ k);
        i++;
    }
    return new String(ac);
}

private byte modulus[];
private byte exponent[];
private SignatureHelper signer;
private byte signature[];

/**
 * Takes modulus and exponent from the given key, so a key that is not an RSAPublicKey fails the
 * cast with ClassCastException. The signature algorithm follows the private key's algorithm name,
 * and the randoms must be those of this handshake's hellos, since they are part of the signed
 * data.
 */
RSAServerKeyExchange(PublicKey publickey, PrivateKey privatekey, HandshakeRandom clientRandom, HandshakeRandom serverRandom, SecureRandom securerandom)
    throws GeneralSecurityException
{
    RSAPublicKey rsapublickey = (RSAPublicKey)publickey;
    modulus = toUnsignedBytes(rsapublickey.getModulus());
    exponent = toUnsignedBytes(rsapublickey.getPublicExponent());
    if(privatekey.getAlgorithm().equalsIgnoreCase(xorString("")))
        signer = new SignatureHelper(privatekey, xorString(""));
    else
        signer = new SignatureHelper(privatekey, xorString(""));
    signer.initSign(privatekey, securerandom);
    updateSignature(clientRandom.bytes, serverRandom.bytes);
    signature = signer.sign();
}

/**
 * Chooses a signature algorithm from the type of the given key, a DSA key giving one name and any
 * other key the other, then reads the three vectors in wire order.
 */
RSAServerKeyExchange(HandshakeInputStream handshakeinputstream, PublicKey publickey, int i)
    throws IOException, NoSuchAlgorithmException
{
    if(publickey instanceof DSAPublicKey)
        signer = new SignatureHelper(xorString(""));
    else
        signer = new SignatureHelper(xorString(""));
    modulus = handshakeinputstream.readVector16();
    exponent = handshakeinputstream.readVector16();
    signature = handshakeinputstream.readVector16();
}
}

/**
 * Carries the Diffie-Hellman prime, generator and server public value as unsigned byte strings,
 * optionally followed by a signature over both randoms and those three values. A null signature
 * field is the unsigned form, for which writeBody and getLength leave the signature out.
 */
static final class DHServerKeyExchange extends ServerKeyExchange
{

/**
 * Each getter rebuilds a positive BigInteger from the stored bytes, so a leading byte of 0x80 or
 * more is not read as a sign.
 */
public BigInteger getDhP()
{
    return new BigInteger(1, dhP);
}

public BigInteger getDhG()
{
    return new BigInteger(1, dhG);
}

public BigInteger getDhYs()
{
    return new BigInteger(1, dhYs);
}

/**
 * Reports the flag given to a parsing constructor; the two sending constructors leave it at its
 * default of false.
 */
public boolean isSigned()
{
    return signed;
}

/**
 * Same framing as the RSA form: both randoms, then p, g and Ys each with a two-byte big-endian
 * length, so the signed bytes match the body's encoding of the parameters.
 */
private void updateSignature(SignatureHelper signaturehelper, byte clientRandom[], byte serverRandom[])
    throws SignatureException
{
    signaturehelper.update(clientRandom);
    signaturehelper.update(serverRandom);
    int i = dhP.length;
    signaturehelper.update((byte)(i >> 8));
    signaturehelper.update((byte)(i & 0xff));
    signaturehelper.update(dhP);
    i = dhG.length;
    signaturehelper.update((byte)(i >> 8));
    signaturehelper.update((byte)(i & 0xff));
    signaturehelper.update(dhG);
    i = dhYs.length;
    signaturehelper.update((byte)(i >> 8));
    signaturehelper.update((byte)(i & 0xff));
    signaturehelper.update(dhYs);
}

void writeBody(HandshakeOutputStream handshakeoutputstream)
    throws IOException
{
    handshakeoutputstream.writeVector16(dhP);
    handshakeoutputstream.writeVector16(dhG);
    handshakeoutputstream.writeVector16(dhYs);
    if(signature != null)
        handshakeoutputstream.writeVector16(signature);
}

void print(PrintStream printstream)
    throws IOException
{
    printstream.println(xorString(""));
    if(debug != null && Debug.isEnabled(xorString("")))
    {
        Debug.printBytes(printstream, xorString(""), dhP);
        Debug.printBytes(printstream, xorString(""), dhG);
        Debug.printBytes(printstream, xorString(""), dhYs);
        if(signature == null)
            printstream.println(xorString(""));
        else
            printstream.println(xorString(""));
    }
}

int getLength()
{
    // 6 is the three two-byte prefixes, and a present signature adds its own two-byte prefix plus
    // its bytes; 128-byte p, 1-byte g and 128-byte Ys with no signature give 263.
    int i = 6 + dhP.length + dhG.length + dhYs.length;
    if(signature != null)
        i += signature.length + 2;
    return i;
}

private static String xorString(String s)
{
    char ac[] = s.toCharArray();
    int i = 0;
    while(i < ac.length)
    {
        int k;
        switch(i % 5)
        {
        case 0: // '\0'
            k = 18;
            break;

        case 1: // '\001'
            k = 23;
            break;

        case 2: // '\002'
            k = 45;
            break;

        case 3: // '\003'
            k = 70;
            break;

        default:
            k = 86;
            break;
        }
        ac[i] = (char)(ac[i] ^ k);
        i++;
    }
    return new String(ac);
}

private byte dhP[];
private byte dhG[];
private byte dhYs[];
private byte signature[];
private boolean signed;

/**
 * Builds the unsigned form, with the signature left null.
 */
DHServerKeyExchange(DHParameters dhparameters)
{
    setParameters(dhparameters);
    signature = null;
}

/**
 * Builds the signed form; setParameters must run first because updateSignature reads dhP, dhG and
 * dhYs.
 */
DHServerKeyExchange(DHParameters dhparameters, PrivateKey privatekey, byte clientRandom[], byte serverRandom[], SecureRandom securerandom)
    throws GeneralSecurityException
{
    setParameters(dhparameters);
    SignatureHelper signaturehelper;
    if(privatekey.getAlgorithm().equalsIgnoreCase(xorString("")))
        signaturehelper = new SignatureHelper(privatekey, xorString(""));
    else
        signaturehelper = new SignatureHelper(privatekey, xorString(""));
    signaturehelper.initSign(privatekey, securerandom);
    updateSignature(signaturehelper, clientRandom, serverRandom);
    signature = signaturehelper.sign();
}

/**
 * Stores the parameters through toUnsignedBytes, matching the BigInteger(1, ...) rebuilding in the
 * getters.
 */
private void setParameters(DHParameters dhparameters)
{
    dhP = toUnsignedBytes(dhparameters.getP());
    dhG = toUnsignedBytes(dhparameters.getG());
    dhYs = toUnsignedBytes(dhparameters.getYs());
}

/**
 * Parses a body that has no signature, keeping the flag for isSigned.
 */
DHServerKeyExchange(HandshakeInputStream handshakeinputstream, boolean flag)
    throws IOException
{
    dhP = handshakeinputstream.readVector16();
    dhG = handshakeinputstream.readVector16();
    dhYs = handshakeinputstream.readVector16();
    signature = null;
    signed = flag;
}

/**
 * Parses a signed body and checks the signature at once against the given key and randoms. A DSA
 * key and an RSA key each select their own algorithm; any other key type, and a signature that
 * does not verify, both raise SSLKeyException.
 */
DHServerKeyExchange(HandshakeInputStream handshakeinputstream, PublicKey publickey, byte clientRandom[], byte serverRandom[], int i, 
        boolean flag)
    throws IOException, GeneralSecurityException
{
    dhP = handshakeinputstream.readVector16();
    dhG = handshakeinputstream.readVector16();
    dhYs = handshakeinputstream.readVector16();
    signed = flag;
    // The received signature is only checked, not stored, so the signature field of this object
    // stays null.
    byte receivedSignature[] = handshakeinputstream.readVector16();
    SignatureHelper signaturehelper;
    if(publickey instanceof DSAPublicKey)
        signaturehelper = new SignatureHelper(xorString(""));
    else
    if(publickey instanceof RSAPublicKey)
        signaturehelper = new SignatureHelper(xorString(""));
    else
        throw new SSLKeyException(xorString(""));
    signaturehelper.initVerify(publickey);
    updateSignature(signaturehelper, clientRandom, serverRandom);
    if(!signaturehelper.verify(receivedSignature))
        throw new SSLKeyException(xorString(""));
}
}

/**
 * Carries the 48-byte premaster secret encrypted under the server's RSA key with PKCS#1 v1.5
 * padding. For TLS 1.0 and later the ciphertext has a two-byte length prefix, and for SSL 3.0 it
 * is sent bare, so getLength and writeBody both branch on the version.
 */
static final class RSAClientKeyExchange extends HandshakeMessage
{

int getType()
{
    return CLIENT_KEY_EXCHANGE;
}

int getLength()
{
    // A 128-byte ciphertext gives 130 under TLS and 128 under SSL 3.0.
    return protocolVersion.index >= ProtocolVersion.TLS10.index ? 2 + encrypted.length : encrypted.length;
}

void writeBody(HandshakeOutputStream handshakeoutputstream)
    throws IOException
{
    if(protocolVersion.index >= ProtocolVersion.TLS10.index)
        handshakeoutputstream.writeVector16(encrypted);
    else
        handshakeoutputstream.write(encrypted);
}

void print(PrintStream printstream)
    throws IOException
{
    printstream.println("client key exchange: RSA-encrypted secret for " + protocolVersion);
}

byte[] getPreMasterSecret()
{
    return preMasterSecret;
}

private ProtocolVersion protocolVersion;
private byte preMasterSecret[];
private byte encrypted[];

/**
 * After the random fill, the first two bytes are overwritten with the given maximum version, as
 * the protocol requires so the receiver can compare them with the version offered; the other 46
 * bytes stay random. The whole secret is then encrypted under the given public key.
 */
RSAClientKeyExchange(ProtocolVersion protocolversion, ProtocolVersion maxVersion, SecureRandom securerandom, PublicKey publickey)
    throws GeneralSecurityException
{
    protocolVersion = protocolversion;
    preMasterSecret = new byte[48];
    securerandom.nextBytes(preMasterSecret);
    preMasterSecret[0] = (byte)maxVersion.major;
    preMasterSecret[1] = (byte)maxVersion.minor;
    Cipher cipher = CryptoFactory.createCipher("RSA/ECB/PKCS1Padding");
    cipher.init(Cipher.ENCRYPT_MODE, publickey, securerandom);
    encrypted = cipher.doFinal(preMasterSecret);
}

/**
 * Under TLS the ciphertext length comes from its two-byte prefix; under SSL 3.0 the ciphertext
 * fills the whole body, so the caller passes the body length. A decryption failure such as bad
 * padding surfaces as a GeneralSecurityException from doFinal.
 */
RSAClientKeyExchange(HandshakeInputStream handshakeinputstream, int length, ProtocolVersion protocolversion, PrivateKey privatekey)
    throws IOException, GeneralSecurityException
{
    protocolVersion = protocolversion;
    if(protocolversion.index >= ProtocolVersion.TLS10.index)
    {
        encrypted = handshakeinputstream.readVector16();
    } else
    {
        encrypted = new byte[length];
        handshakeinputstream.read(encrypted);
    }
    Cipher cipher = CryptoFactory.getCipher("RSA/ECB/PKCS1Padding", privatekey);
    cipher.init(Cipher.DECRYPT_MODE, privatekey);
    preMasterSecret = cipher.doFinal(encrypted);
}
}

/**
 * Carries the client's Diffie-Hellman public value as a two-byte-length vector, stored unsigned
 * and rebuilt as a positive number by getDhYc.
 */
static final class DHClientKeyExchange extends HandshakeMessage
{

int getType()
{
    return CLIENT_KEY_EXCHANGE;
}

int getLength()
{
    return 2 + dhYc.length;
}

void writeBody(HandshakeOutputStream handshakeoutputstream)
    throws IOException
{
    handshakeoutputstream.writeVector16(dhYc);
}

void print(PrintStream printstream)
    throws IOException
{
    printstream.println("client key exchange: Diffie-Hellman public value");
    // Unlike the other messages, the value bytes print whenever debug is non-null, with no option
    // checked.
    if(debug != null)
        Debug.printBytes(printstream, "public value: ", dhYc);
}

BigInteger getDhYc()
{
    return new BigInteger(1, dhYc);
}

private byte dhYc[];

DHClientKeyExchange(BigInteger publicValue)
{
    dhYc = toUnsignedBytes(publicValue);
}

DHClientKeyExchange(HandshakeInputStream handshakeinputstream)
    throws IOException
{
    dhYc = handshakeinputstream.readVector16();
}
}

/**
 * Asks the peer for a certificate, listing the accepted certificate type codes and the
 * distinguished names of acceptable authorities.
 */
static final class CertificateRequest extends HandshakeMessage
{

int getType()
{
    return CERTIFICATE_REQUEST;
}

int getLength()
{
    // 1 is the type list's length byte and 2 the authorities list length; each name adds its
    // two-byte prefix plus its encoding, so two types and one 50-byte name give 1 + 2 + 2 + 52 =
    // 57.
    int i = 1 + certificateTypes.length + 2;
    for(int j = 0; j < authorities.length; j++)
        i += authorities[j].getLength();

    return i;
}

void writeBody(HandshakeOutputStream handshakeoutputstream)
    throws IOException
{
    // The list length excludes its own two-byte field, so it is the sum of the per-name lengths,
    // each of which already counts that name's prefix.
    int i = 0;
    for(int j = 0; j < authorities.length; j++)
        i += authorities[j].getLength();

    handshakeoutputstream.writeVector8(certificateTypes);
    handshakeoutputstream.writeUint16(i);
    for(int k = 0; k < authorities.length; k++)
        authorities[k].writeTo(handshakeoutputstream);

}

void print(PrintStream printstream)
    throws IOException
{
    printstream.println(xorString(""));
    if(debug != null && Debug.isEnabled(xorString("")))
    {
        printstream.print(xorString(""));
        // Names each type code, printing the number for an unknown code, with a separator between
        // entries but none after the last.
        for(int i = 0; i < certificateTypes.length; i++)
        {
            switch(certificateTypes[i])
            {
            case RSA_SIGN:
                printstream.print(xorString(""));
                break;

            case DSS_SIGN:
                printstream.print(xorString(""));
                break;

            case RSA_FIXED_DH:
                printstream.print(xorString(""));
                break;

            case DSS_FIXED_DH:
                printstream.print(xorString(""));
                break;

            case RSA_EPHEMERAL_DH:
                printstream.print(xorString(""));
                break;

            case DSS_EPHEMERAL_DH:
                printstream.print(xorString(""));
                break;

            default:
                printstream.print(new StringBuffer().append(xorString("")).append(certificateTypes[i]).toString());
                break;
            }
            if(i != certificateTypes.length - 1)
                printstream.print(xorString(""));
        }

        printstream.println();
        printstream.println(xorString(""));
        for(int j = 0; j < authorities.length; j++)
            authorities[j].print(printstream);

    }
}

private static String xorString(String s)
{
    char ac[] = s.toCharArray();
    int i = 0;
    while(i < ac.length)
    {
        int k;
        switch(i % 5)
        {
        case 0: // '\0'
            k = 105;
            break;

        case 1: // '\001'
            k = 26;
            break;

        case 2: // '\002'
            k = 87;
            break;

        case 3: // '\003'
            k = 51;
            break;

        default:
            k = 14;
            break;
        }
        ac[i] = (char)(ac[i] ^ k);
        i++;
    }
    return new String(ac);
}

byte certificateTypes[];
DistinguishedName authorities[];
/**
 * These type arrays are static and assigned by reference, so changing the contents of
 * certificateTypes would change them for every request built from them.
 */
private static final byte DSS_ONLY_TYPES[] = {
    2
};
static final int DSS_EPHEMERAL_DH = 6;
static final int RSA_FIXED_DH = 3;
private static final byte RSA_ONLY_TYPES[] = {
    1
};
static final int DSS_FIXED_DH = 4;
static final int DSS_SIGN = 2;
static final int RSA_SIGN = 1;
private static final byte DEFAULT_CERT_TYPES[] = {
    1, 2
};
static final int RSA_EPHEMERAL_DH = 5;

/**
 * Converts each stored name; a malformed encoding raises SSLProtocolException from toPrincipal, so
 * bad names are found here rather than at parse time.
 */
X500Principal[] getAuthorities()
    throws IOException
{
    X500Principal ax500principal[] = new X500Principal[authorities.length];
    for(int i = 0; i < authorities.length; i++)
        ax500principal[i] = authorities[i].toPrincipal();

    return ax500principal;
}

/**
 * Uses the subject of each given certificate as an acceptable authority, in the given order. RSA
 * and DHE_RSA suites accept types 1 and 2, RSA_EXPORT only type 1, and every other kind only type
 * 2.
 */
CertificateRequest(X509Certificate ax509certificate[], CipherSuite.Kind ciphersuitekind)
    throws IOException
{
    authorities = new DistinguishedName[ax509certificate.length];
    for(int i = 0; i < ax509certificate.length; i++)
    {
        X500Principal x500principal = ax509certificate[i].getSubjectX500Principal();
        authorities[i] = new DistinguishedName(x500principal);
    }

    if(ciphersuitekind == CipherSuite.Kind.RSA || ciphersuitekind == CipherSuite.Kind.DHE_RSA)
        certificateTypes = DEFAULT_CERT_TYPES;
    else
    if(ciphersuitekind == CipherSuite.Kind.RSA_EXPORT)
        certificateTypes = RSA_ONLY_TYPES;
    else
        certificateTypes = DSS_ONLY_TYPES;
}

/**
 * The authorities length counts down as each name is read; a name needs its two-byte prefix and at
 * least one byte, hence the test i >= 3. The count must end at exactly 0: a name running past the
 * end makes it negative and 1 or 2 leftover bytes stop the loop early, and both raise
 * SSLProtocolException. In a 10-byte list whose first name takes 7, 3 bytes remain and a second
 * name is read.
 */
CertificateRequest(HandshakeInputStream handshakeinputstream)
    throws IOException
{
    certificateTypes = handshakeinputstream.readVector8();
    int i = handshakeinputstream.readUint16();
    ArrayList<DistinguishedName> arraylist = new ArrayList<>();
    DistinguishedName distinguishedname;
    for(; i >= 3; i -= distinguishedname.getLength())
    {
        distinguishedname = new DistinguishedName(handshakeinputstream);
        arraylist.add(distinguishedname);
    }

    if(i != 0)
        throw new SSLProtocolException(xorString(""));
    else
        authorities = arraylist.toArray(new DistinguishedName[arraylist.size()]);
}
}

/**
 * Proves possession of the private key behind the sender's certificate by signing the handshake
 * digests. Signer and signed data depend on the key's algorithm name and on whether the version is
 * TLS 1.0 or later; for SSL 3.0 the master secret is also mixed into the digests.
 */
static final class CertificateVerify extends HandshakeMessage
{

int getType()
{
    return CERTIFICATE_VERIFY;
}

int getLength()
{
    return 2 + signature.length;
}

void writeBody(HandshakeOutputStream handshakeoutputstream)
    throws IOException
{
    handshakeoutputstream.writeVector16(signature);
}

void print(PrintStream printstream)
    throws IOException
{
    printstream.println(xorString(""));
}

private static String xorString(String s)
{
    char ac[] = s.toCharArray();
    int i = 0;
    while(i < ac.length)
    {
        int k;
        switch(i % 5)
        {
        case 0: // '\0'
            k = 36;
            break;

        case 1: // '\001'
            k = 37;
            break;

        case 2: // '\002'
            k = 54;
            break;

        case 3: // '\003'
            k = 82;
            break;

        default:
            k = 127;
            break;
        }
        ac[i] = (char)(ac[i] ^ k);
        i++;
    }
    return new String(ac);
}

private byte signature[];

/**
 * Builds the helper, starts signing, feeds the data, then signs, in that order;
 * updateSignatureData can call digest on the digests from the hash, changing their state.
 */
CertificateVerify(ProtocolVersion protocolversion, HandshakeHash handshakehash, PrivateKey privatekey, byte masterSecret[], SecureRandom securerandom)
    throws GeneralSecurityException
{
    String algorithm = privatekey.getAlgorithm();
    SignatureHelper signaturehelper = createSigner(protocolversion, algorithm, privatekey);
    signaturehelper.initSign(privatekey, securerandom);
    updateSignatureData(signaturehelper, protocolversion, handshakehash, algorithm, masterSecret);
    signature = signaturehelper.sign();
}

CertificateVerify(HandshakeInputStream handshakeinputstream)
    throws IOException
{
    signature = handshakeinputstream.readVector16();
}

/**
 * Rebuilds the signed data from this side's digests and master secret and checks the stored
 * signature; false means a mismatch, while an unsupported key algorithm throws SignatureException.
 */
boolean verify(ProtocolVersion protocolversion, HandshakeHash handshakehash, PublicKey publickey, byte masterSecret[])
    throws GeneralSecurityException
{
    String algorithm = publickey.getAlgorithm();
    SignatureHelper signaturehelper = createVerifier(protocolversion, algorithm);
    signaturehelper.initVerify(publickey);
    updateSignatureData(signaturehelper, protocolversion, handshakehash, algorithm, masterSecret);
    return signaturehelper.verify(signature);
}

/**
 * Same check as verify, but over MD5 and SHA digests supplied by the caller instead of those taken
 * from a HandshakeHash.
 */
boolean verifyWithDigests(ProtocolVersion protocolversion, MessageDigest md5, MessageDigest sha, PublicKey publickey, byte masterSecret[])
    throws GeneralSecurityException
{
    String algorithm = publickey.getAlgorithm();
    SignatureHelper signaturehelper = createVerifier(protocolversion, algorithm);
    signaturehelper.initVerify(publickey);
    updateSignatureData(signaturehelper, protocolversion, md5, sha, algorithm, masterSecret);
    return signaturehelper.verify(signature);
}

/**
 * Accepts exactly two key algorithm names; the second picks one signature algorithm for TLS 1.0
 * and later and another for SSL 3.0. Any other name raises SignatureException carrying that name.
 */
private static SignatureHelper createVerifier(ProtocolVersion protocolversion, String algorithm)
    throws GeneralSecurityException
{
    SignatureHelper signaturehelper = null;
    if(algorithm.equals(xorString("")))
        signaturehelper = new SignatureHelper(xorString(""));
    else
    if(algorithm.equals(xorString("")))
        signaturehelper = protocolversion.index >= ProtocolVersion.TLS10.index ? new SignatureHelper(xorString("")) : new SignatureHelper(xorString(""));
    else
        throw new SignatureException(new StringBuffer().append(xorString("")).append(algorithm).toString());
    return signaturehelper;
}

/**
 * Signing counterpart of createVerifier, with the same two names and the same version split,
 * binding the private key at creation.
 */
private static SignatureHelper createSigner(ProtocolVersion protocolversion, String algorithm, PrivateKey privatekey)
    throws GeneralSecurityException
{
    SignatureHelper signaturehelper = null;
    if(algorithm.equals(xorString("")))
        signaturehelper = new SignatureHelper(privatekey, xorString(""));
    else
    if(algorithm.equals(xorString("")))
    {
        signaturehelper = protocolversion.index >= ProtocolVersion.TLS10.index ? new SignatureHelper(privatekey, xorString("")) : new SignatureHelper(privatekey, xorString(""));
    } else
    {
        throw new SignatureException(new StringBuffer().append(xorString("")).append(algorithm).toString());
    }
    return signaturehelper;
}

/**
 * For the first algorithm name the signer gets both MD5 and SHA digests, each first run through
 * finishDigest with the master secret under SSL 3.0. For the other name, TLS feeds only the
 * finished SHA digest, while SSL 3.0 finishes an inner SHA over the handshake, master secret and
 * pad 1, then feeds the signer master secret, pad 2 and that inner hash. MessageDigest.digest
 * resets a digest, so the inputs end in a changed state.
 */
private static void updateSignatureData(SignatureHelper signaturehelper, ProtocolVersion protocolversion, HandshakeHash handshakehash, String algorithm, byte masterSecret[])
    throws SignatureException
{
    MessageDigest md5 = handshakehash.getMd5Digest();
    MessageDigest sha = handshakehash.getShaDigest();
    boolean isTls = protocolversion.index >= ProtocolVersion.TLS10.index;
    if(algorithm.equals(xorString("")))
    {
        if(!isTls)
        {
            finishDigest(md5, CipherSpec.MD5_PAD_1, CipherSpec.MD5_PAD_2, masterSecret);
            finishDigest(sha, CipherSpec.SHA_PAD_1, CipherSpec.SHA_PAD_2, masterSecret);
        }
        signaturehelper.updateWithDigests(md5, sha);
    } else
    if(isTls)
    {
        signaturehelper.update(sha.digest());
    } else
    {
        sha.update(masterSecret);
        sha.update(CipherSpec.SHA_PAD_1);
        byte inner[] = sha.digest();
        signaturehelper.update(masterSecret);
        signaturehelper.update(CipherSpec.SHA_PAD_2);
        signaturehelper.update(inner);
    }
}

/**
 * Same rules as the overload above, for digests passed in directly; the two must stay in step for
 * signing and verifying to agree.
 */
private static void updateSignatureData(SignatureHelper signaturehelper, ProtocolVersion protocolversion, MessageDigest md5, MessageDigest sha, String algorithm, byte masterSecret[])
    throws SignatureException
{
    boolean isTls = protocolversion.index >= ProtocolVersion.TLS10.index;
    if(algorithm.equals(xorString("")))
    {
        if(!isTls)
        {
            finishDigest(md5, CipherSpec.MD5_PAD_1, CipherSpec.MD5_PAD_2, masterSecret);
            finishDigest(sha, CipherSpec.SHA_PAD_1, CipherSpec.SHA_PAD_2, masterSecret);
        }
        signaturehelper.updateWithDigests(md5, sha);
    } else
    if(isTls)
    {
        signaturehelper.update(sha.digest());
    } else
    {
        sha.update(masterSecret);
        sha.update(CipherSpec.SHA_PAD_1);
        byte inner[] = sha.digest();
        signaturehelper.update(masterSecret);
        signaturehelper.update(CipherSpec.SHA_PAD_2);
        signaturehelper.update(inner);
    }
}

/**
 * Applies the SSL 3.0 two-stage padding: inner is the hash of the data so far, the secret and
 * pad1, and computing it resets md; md is then fed the secret, pad2 and inner. It is left
 * unfinished, so the caller's next digest call yields the outer hash.
 */
static void finishDigest(MessageDigest md, byte pad1[], byte pad2[], byte secret[])
{
    md.update(secret);
    md.update(pad1);
    byte inner[] = md.digest();
    md.update(secret);
    md.update(pad2);
    md.update(inner);
}
}

/**
 * Opens the handshake with the sender's version, random, session id, offered cipher suites and
 * compression methods. The sending constructor sets only version, random and compression, so
 * sessionId and cipherSuites must be assigned before getLength or writeBody, which dereference
 * them.
 */
static final class ClientHello extends HandshakeMessage
{

int getType()
{
    return CLIENT_HELLO;
}

ClientHello(SecureRandom securerandom, ProtocolVersion protocolversion)
{
    protocolVersion = protocolversion;
    random = new HandshakeRandom(securerandom);
    // One compression method, number 0, meaning no compression.
    compressionMethods = NULL_COMPRESSION;
}

int getLength()
{
    // 38 counts 2 version bytes, 32 random bytes, the session id length byte, the two-byte suite
    // list length and the compression list length byte, and each suite adds 2 bytes; an empty
    // session id, 10 suites and one method give 38 + 0 + 20 + 1 = 59.
    return 38 + sessionId.getLength() + cipherSuites.getLength() * 2 + compressionMethods.length;
}

void writeBody(HandshakeOutputStream handshakeoutputstream)
    throws IOException
{
    handshakeoutputstream.writeUint8(protocolVersion.major);
    handshakeoutputstream.writeUint8(protocolVersion.minor);
    random.write(handshakeoutputstream);
    handshakeoutputstream.writeVector8(sessionId.getBytes());
    // The suite list writes its own two-byte length prefix, which getLength counts in its 38.
    cipherSuites.write(handshakeoutputstream);
    handshakeoutputstream.writeVector8(compressionMethods);
}

void print(PrintStream printstream)
    throws IOException
{
    printstream.println(new StringBuffer().append(xorString("")).append(protocolVersion).toString());
    if(debug != null && Debug.isEnabled(xorString("")))
    {
        printstream.print(xorString(""));
        random.print(printstream);
        printstream.print(xorString(""));
        printstream.println(sessionId);
        printstream.println(new StringBuffer().append(xorString("")).append(cipherSuites).toString());
        Debug.printBytes(printstream, xorString(""), compressionMethods);
        printstream.println(xorString(""));
    }
}

private static String xorString(String s)
{
    char ac[] = s.toCharArray();
    int i = 0;
    while(i < ac.length)
    {
        int k;
        switch(i % 5)
        {
        case 0: // '\0'
            k = 11;
            break;

        case 1: // '\001'
            k = 101;
            break;

        case 2: // '\002'
            k = 22;
            break;

        case 3: // '\003'
            k = 9;
            break;

        default:
            k = 45;
            break;
        }
        ac[i] = (char)(ac[i] ^ k);
        i++;
    }
    return new String(ac);
}

CipherSuiteList cipherSuites;
HandshakeRandom random;
byte compressionMethods[];
SessionId sessionId;
ProtocolVersion protocolVersion;
private static final byte NULL_COMPRESSION[] = {
    0
};

/**
 * Reads the fields in wire order; the CipherSuiteList constructor consumes the suite list,
 * including its length.
 */
ClientHello(HandshakeInputStream handshakeinputstream)
    throws IOException
{
    protocolVersion = ProtocolVersion.of(handshakeinputstream.readUint8(), handshakeinputstream.readUint8());
    random = new HandshakeRandom(handshakeinputstream);
    sessionId = new SessionId(handshakeinputstream.readVector8());
    cipherSuites = new CipherSuiteList(handshakeinputstream);
    compressionMethods = handshakeinputstream.readVector8();
}
}

/**
 * Request that the peer start a new handshake; the body is empty, so writeBody and the parsing
 * constructor do nothing.
 */
static final class HelloRequest extends HandshakeMessage
{

int getType()
{
    return HELLO_REQUEST;
}

int getLength()
{
    return 0;
}

void writeBody(HandshakeOutputStream handshakeoutputstream)
    throws IOException
{
}

void print(PrintStream printstream)
    throws IOException
{
    printstream.println(xorString(""));
}

private static String xorString(String s)
{
    char ac[] = s.toCharArray();
    int i = 0;
    while(i < ac.length)
    {
        int k;
        switch(i % 5)
        {
        case 0: // '\0'
            k = 17;
            break;

        case 1: // '\001'
            k = 103;
            break;

        case 2: // '\002'
            k = 115;
            break;

        case 3: // '\003'
            k = 17;
            break;

        default:
            k = 41;
            break;
        }
        ac[i] = (char)(ac[i] ^ k);
        i++;
    }
    return new String(ac);
}

HelloRequest()
{
}

HelloRequest(HandshakeInputStream handshakeinputstream)
    throws IOException
{
}
}

/**
 * Carries a certificate chain as a three-byte total length followed by each certificate's encoded
 * form with its own three-byte length, in array order.
 */
static final class Certificate extends HandshakeMessage
{

int getType()
{
    return CERTIFICATE;
}

int getLength()
{
    // 3 is the list length field and each certificate adds a three-byte prefix and its encoding,
    // so certificates of 900 and 1100 bytes give 3 + 903 + 1103 = 2009.
    int i = 3;
    try
    {
        for(int j = chain.length - 1; j >= 0; j--)
            i += 3 + chain[j].getEncoded().length;

    }
    catch(CertificateException certificateexception)
    {
        // the length counted so far is returned
    }
    return i;
}

void writeBody(HandshakeOutputStream handshakeoutputstream)
    throws IOException
{
    try
    {
        // getLength minus the three-byte field itself is the list length; getEncoded is called
        // again below, and its results must match those counted by getLength for the lengths to
        // agree.
        handshakeoutputstream.writeUint24(getLength() - 3);
        for(int i = 0; i < chain.length; i++)
            handshakeoutputstream.writeVector24(chain[i].getEncoded());

    }
    catch(CertificateException certificateexception)
    {
        throw (SSLProtocolException)(new SSLProtocolException(certificateexception.getMessage())).initCause(certificateexception);
    }
}

void print(PrintStream printstream)
    throws IOException
{
    printstream.println(xorString(""));
    if(debug != null && Debug.isEnabled(xorString("")))
    {
        for(int i = 0; i < chain.length; i++)
            printstream.println(new StringBuffer().append(xorString("")).append(i).append(xorString("")).append(chain[i]).toString());

        printstream.println(xorString(""));
    }
}

/**
 * Returns the stored array itself, so changes to it show in this message.
 */
public X509Certificate[] getChain()
{
    return chain;
}

private static String xorString(String s)
{
    char ac[] = s.toCharArray();
    int i = 0;
    while(i < ac.length)
    {
        int k;
        switch(i % 5)
        {
        case 0: // '\0'
            k = 114;
            break;

        case 1: // '\001'
            k = 92;
            break;

        case 2: // '\002'
            k = 41;
            break;

        case 3: // '\003'
            k = 99;
            break;

        default:
            k = 48;
            break;
        }
        ac[i] = (char)(ac[i] ^ k);
        i++;
    }
    return new String(ac);
}

private X509Certificate chain[];

/**
 * Keeps the caller's array by reference.
 */
Certificate(X509Certificate ax509certificate[])
{
    chain = ax509certificate;
}

Certificate(HandshakeInputStream handshakeinputstream)
    throws IOException
{
    // remaining starts at the list length and drops by 3 plus each certificate's length; the loop
    // stops once it reaches 0 or less.
    int remaining = handshakeinputstream.readUint24();
    Vector vector = new Vector(3);
    while(remaining > 0)
    {
        int length = handshakeinputstream.readUint24();
        byte encoded[] = new byte[length];
        int offset = 0;
        remaining -= 3 + length;
        int count;
        // read may return fewer bytes than asked, so it repeats until the buffer is full; a
        // negative count means the stream ended early and raises SSLProtocolException.
        for(; offset != length; offset += count)
        {
            count = handshakeinputstream.read(encoded, offset, length - offset);
            if(count < 0)
                throw new SSLProtocolException(xorString(""));
        }
        try
        {
            // Parse failures become SSLProtocolException with the original as cause, so malformed
            // input surfaces as one exception type.
            vector.addElement(CertificateFactory.getInstance(xorString("")).generateCertificate(new ByteArrayInputStream(encoded)));
        }
        catch(CertificateException certificateexception)
        {
            throw (SSLProtocolException)(new SSLProtocolException(certificateexception.getMessage())).initCause(certificateexception);
        }
    }

    // Certificates keep the order in which they arrived.
    chain = new X509Certificate[vector.size()];
    for(int i1 = 0; i1 < chain.length; i1++)
        chain[i1] = (X509Certificate)vector.elementAt(i1);

}
}

/**
 * Holds one X.500 name in encoded form, written as a two-byte-length vector and turned into an
 * X500Principal only when asked.
 */
static final class DistinguishedName
{

/**
 * Counts the two-byte prefix, so CertificateRequest can add these up for its list length.
 */
int getLength()
{
    return 2 + encoded.length;
}

/**
 * X500Principal rejects a malformed encoding with IllegalArgumentException, which is rethrown as
 * SSLProtocolException with it as cause.
 */
X500Principal toPrincipal()
    throws IOException
{
    try
    {
        return new X500Principal(encoded);
    }
    catch(IllegalArgumentException illegalargumentexception)
    {
        throw (SSLProtocolException)(new SSLProtocolException(illegalargumentexception.getMessage())).initCause(illegalargumentexception);
    }
}

/**
 * Unlike toPrincipal, a malformed encoding here escapes as an unchecked IllegalArgumentException.
 */
void print(PrintStream printstream)
    throws IOException
{
    X500Principal x500principal = new X500Principal(encoded);
    printstream.println(new StringBuffer().append("").append(x500principal.toString()).append("").toString());
}

void writeTo(HandshakeOutputStream handshakeoutputstream)
    throws IOException
{
    handshakeoutputstream.writeVector16(encoded);
}

byte encoded[];

DistinguishedName(HandshakeInputStream handshakeinputstream)
    throws IOException
{
    encoded = handshakeinputstream.readVector16();
}

DistinguishedName(X500Principal x500principal)
{
    encoded = x500principal.getEncoded();
}
}

/**
 * Carries verify data computed from the handshake digests and master secret, so each side can
 * confirm both saw the same messages. The body has no length prefix: 36 bytes for SSL 3.0 and 12
 * for TLS.
 */
static final class Finished extends HandshakeMessage
{

int getType()
{
    return FINISHED;
}

int getLength()
{
    return verifyData.length;
}

void writeBody(HandshakeOutputStream handshakeoutputstream)
    throws IOException
{
    handshakeoutputstream.write(verifyData);
}

void print(PrintStream printstream)
    throws IOException
{
    printstream.println(xorString(""));
    if(debug != null && Debug.isEnabled(xorString("")))
    {
        Debug.printBytes(printstream, xorString(""), verifyData);
        printstream.println(xorString(""));
    }
}

private static String xorString(String s)
{
    char ac[] = s.toCharArray();
    int i = 0;
    while(i < ac.length)
    {
        int k;
        switch(i % 5)
        {
        case 0: // '\0'
            k = 38;
            break;

        case 1: // '\001'
            k = 116;
            break;

        case 2: // '\002'
            k = 85;
            break;

        case 3: // '\003'
            k = 14;
            break;

        default:
            k = 55;
            break;
        }
        ac[i] = (char)(ac[i] ^ k);
        i++;
    }
    return new String(ac);
}

static final int CLIENT_SENDER_TYPE = 1;
static final int SERVER_SENDER_TYPE = 2;
private static final byte CLIENT_SENDER[] = {
};
private byte verifyData[];
private static final byte SERVER_SENDER[] = {
};

/**
 * Computes the data at once from the current state of the handshake digests.
 */
Finished(ProtocolVersion protocolversion, HandshakeHash handshakehash, int sender, byte masterSecret[])
{
    verifyData = computeVerifyData(protocolversion, handshakehash, sender, masterSecret);
}

Finished(ProtocolVersion protocolversion, HandshakeInputStream handshakeinputstream)
    throws IOException
{
    // The length comes from the version alone: 36 is 16 MD5 bytes plus 20 SHA bytes for SSL 3.0,
    // and 12 is the TLS length.
    verifyData = new byte[protocolversion.index < ProtocolVersion.TLS10.index ? 36 : 12];
    handshakeinputstream.read(verifyData);
}

/**
 * Recomputes with the same inputs and compares byte for byte; a length difference also gives
 * false.
 */
boolean verify(ProtocolVersion protocolversion, HandshakeHash handshakehash, int sender, byte masterSecret[])
{
    return Arrays.equals(computeVerifyData(protocolversion, handshakehash, sender, masterSecret), verifyData);
}

/**
 * Sender 1 or 2 picks the SSL 3.0 sender bytes and the TLS label; any other value raises
 * RuntimeException.
 */
private static byte[] computeVerifyData(ProtocolVersion protocolversion, HandshakeHash handshakehash, int sender, byte masterSecret[])
{
    byte ssl3Sender[];
    byte tlsLabel[];
    if(sender == CLIENT_SENDER_TYPE)
    {
        ssl3Sender = CLIENT_SENDER;
        tlsLabel = Ssl3Finisher.CLIENT_FINISHED_LABEL;
    } else
    if(sender == SERVER_SENDER_TYPE)
    {
        ssl3Sender = SERVER_SENDER;
        tlsLabel = Ssl3Finisher.SERVER_FINISHED_LABEL;
    } else
    {
        throw new RuntimeException(new StringBuffer().append(xorString("")).append(sender).toString());
    }
    MessageDigest md5 = handshakehash.getMd5Digest();
    MessageDigest sha = handshakehash.getShaDigest();
    boolean isTls = protocolversion.index >= ProtocolVersion.TLS10.index;
    if(isTls)
    {
        byte result[] = new byte[12];
        // Arguments are evaluated left to right, so md5.digest and sha.digest run, resetting those
        // objects, before computeFinished is called with them.
        Ssl3Finisher.computeFinished(md5, sha, masterSecret, tlsLabel, md5.digest(), sha.digest(), result);
        return result;
    }
    // For SSL 3.0 each digest gets the sender bytes then the two-stage padding, and the outer
    // hashes fill result with MD5 in bytes 0 to 15 and SHA in bytes 16 to 35.
    updateDigest(md5, ssl3Sender, CipherSpec.MD5_PAD_1, CipherSpec.MD5_PAD_2, masterSecret);
    updateDigest(sha, ssl3Sender, CipherSpec.SHA_PAD_1, CipherSpec.SHA_PAD_2, masterSecret);
    byte result[] = new byte[36];
    try
    {
        md5.digest(result, 0, 16);
        sha.digest(result, 16, 20);
    }
    catch(DigestException digestexception)
    {
        // Digesting into a buffer throws DigestException only when the space given is too small;
        // 16 and 20 are the MD5 and SHA-1 output sizes.
        throw new RuntimeException(xorString(""), digestexception);
    }
    return result;
}

/**
 * Feeds the sender bytes before the secret and pads, the order SSL 3.0 uses for finished messages.
 */
private static void updateDigest(MessageDigest md, byte sender[], byte pad1[], byte pad2[], byte masterSecret[])
{
    md.update(sender);
    CertificateVerify.finishDigest(md, pad1, pad2, masterSecret);
}
}

}
