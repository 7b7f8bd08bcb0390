/*
 * Derives an AES-128 key and IV from arbitrary byte inputs through SHA-256 and encrypts data with
 * AES/CBC/PKCS5Padding, so equal inputs always give equal ciphertext.
 */
package it.renvalor.stadio.ghs.license;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class CryptoHelper
{
    // the AES-128 key and IV are the first 16 bytes of the SHA-256 digests of the given inputs
    static byte[] encryptWithKnownIV(byte[] inputKey, byte[] inputIV, byte[] cleartext) throws GeneralSecurityException
    {
        // One digest instance serves both hashes because digest() resets it, so the IV hash does
        // not depend on the key hash.
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        byte[] key = new byte [16];
        byte[] iv = new byte[16];

        System.arraycopy(sha256.digest(inputKey), 0, key, 0, 16);
        System.arraycopy(sha256.digest(inputIV), 0, iv, 0, 16);

        SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
        // Padding rounds the output up to the next multiple of 16 bytes, e.g. 24 cleartext bytes
        // give 32.
        return cipher.doFinal(cleartext);
    }
}
