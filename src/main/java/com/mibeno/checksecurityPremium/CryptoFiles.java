/*
 * Decrypts Base64-encoded AES ciphertext with a key derived from a passphrase. The constructor
 * appends a fixed suffix to the passphrase, hashes the result with SHA-256 into a 32-byte key, and
 * initializes one decrypt cipher. decryptString then decodes and decrypts each string with that
 * cipher. Passphrase, key and cipher are static, so every instance uses the key from the most
 * recent constructor call, and a constructor must run before any decryptString call.
 */
package com.mibeno.checksecurityPremium;

import android.annotation.SuppressLint;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

// ##########################################################
// Decrypt strings with an AES key derived from a passphrase
// ##########################################################
public class CryptoFiles
{
	private static String core;
	private static SecretKeySpec core_string;
	private static Cipher cdecrypt;
	
	@SuppressLint("GetInstance")
	public CryptoFiles(String core)
	{	
		CryptoFiles.core = core;
		coreString();
		
		try {
			cdecrypt = Cipher.getInstance("AES");
			} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}

		try {
			// The cipher is initialized once and reused for every decryptString call; doFinal
			// returns it to this initialized state, so repeated calls need no re-init.
			cdecrypt.init(Cipher.DECRYPT_MODE, core_string);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}
	}
	
	public String decryptString(String s)
	{
		// Decrypt String
		byte[] decrypted;
		try {
			// Invalid Base64 raises IllegalArgumentException, and ciphertext whose length is not a
			// multiple of the 16-byte block raises IllegalBlockSizeException; every caught failure
			// returns the string "-1".
			byte[] encrypted = Base64.decode(s, Base64.DEFAULT);
			decrypted = cdecrypt.doFinal(encrypted);
		} catch(IllegalBlockSizeException ex) {
			return("-1");
		} catch (BadPaddingException e2) {
			e2.printStackTrace();
			return("-1");
		} catch (IllegalArgumentException e3) {
			e3.printStackTrace();
			return("-1");
		} catch (IllegalStateException e5) {
			return("-1");
		} catch (ArrayIndexOutOfBoundsException e6) {
			return("-1");
		}
		
		// The decrypted bytes become text through the platform default charset.
		return new String(decrypted);
	}
	
	private void coreString() {
		// The suffix goes onto the static passphrase before hashing, so the key is SHA-256 of
		// passphrase plus suffix.
		core += "_030598";
		
		MessageDigest digestcore_string;
		byte[] bytes;
		
		try {
			digestcore_string = MessageDigest.getInstance("SHA-256");
			bytes = core.getBytes("UTF-8");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}

		digestcore_string.update(bytes, 0, bytes.length);
		byte[] key = digestcore_string.digest();

		// SHA-256 yields 32 bytes, giving a 256-bit AES key; if digest or encoding setup fails,
		// the method returns early and core_string keeps its earlier value.
		core_string = new SecretKeySpec(key, "AES");
	}	
	// End coreString
}
