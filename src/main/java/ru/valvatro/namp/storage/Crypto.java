/*
 * Encrypts strings with AES in CBC mode under a key and IV built from two fixed strings, and
 * decrypts hex-encoded ciphertext back to bytes. encrypt returns raw bytes, so callers must
 * convert them with toHex before passing them to decrypt. Both methods share one Cipher that each
 * call re-initialises, so calls on one instance must not overlap.
 */
package ru.valvatro.namp.storage;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Crypto {
	private Cipher cipher;
    private String ivString = "fe2cb6987a543d10";
    private String keyString = "YOUR_AES_KEY_16B";
    private IvParameterSpec ivSpec;
    private SecretKeySpec keySpec;
    public Crypto() {
    	// getBytes uses the platform default charset, and AES in CBC mode needs a 16-byte IV and a
    	// 16, 24 or 32-byte key from these.
    	ivSpec = new IvParameterSpec(ivString.getBytes());
    	keySpec = new SecretKeySpec(keyString.getBytes(), "AES");
    	try {cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");}
    	catch (NoSuchAlgorithmException e) {e.printStackTrace();}
    	catch (NoSuchPaddingException e) {e.printStackTrace();}
    }
    /**
     * Writes two lowercase hex digits per byte, zero-padded, so bytes 0x0A and 0xFF give "0aff".
     * Null input returns null.
     */
    public static String toHex(byte[] data) {
    	String output = "";
    	if(data == null) return null;
        else {
        	for(byte b : data) {
        		if((b & 0xFF) < 0x10) output += "0" + Integer.toHexString(b & 0xFF);
                else output += Integer.toHexString(b & 0xFF);
            }
            return output;
        }
    }
    /**
     * Reads pairs of hex digits. An odd trailing digit is dropped, and input shorter than two
     * characters returns null.
     */
    private static byte[] fromHex(String hex) {
    	byte[] bytes;
    	if(hex == null || hex.length() < 2) return null;
        else {
        	int len = hex.length() / 2;
            bytes = new byte[len];
            for(int i = 0; i < len; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(i*2, i*2+2), 16);
            return bytes;
        }
    }
    public final byte[] encrypt(String plainText) {
    	try {
    		// The empty-string exception skips the inner catch and reaches the outer one without a
    		// prefix, while cipher failures are rethrown with an "[encrypt] " prefix. Either way,
    		// the checked Exception escapes through sneakyThrow without a throws clause.
    		if(plainText == null || plainText.length() == 0) {throw new Exception("Empty string");}
    		try {
    			byte[] cipherText;
    			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
    			cipherText = cipher.doFinal(plainText.getBytes("UTF-8"));
    			return cipherText;
    		}
    		catch (Exception e) {throw new Exception("[encrypt] " + e.getMessage());}
    	} 
    	catch (Throwable t) {throw Crypto.<RuntimeException>sneakyThrow(t);}
    }
    public final byte[] decrypt(String cipherText) {
    	try {
    		if(cipherText == null || cipherText.length() == 0) {throw new Exception("Empty string");}
    		try {
    			byte[] decryptedText;
    			cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
                decryptedText = cipher.doFinal(fromHex(cipherText));
    			return decryptedText;
    		}
    		catch (Exception e) {throw new Exception("[decrypt] " + e.getMessage());}
    	} 
    	catch (Throwable t) {throw Crypto.<RuntimeException>sneakyThrow(t);}
    }
    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    	throw (T) thrown;
    }
}
