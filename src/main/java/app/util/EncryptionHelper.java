/*
 * Stores one password, AES-encrypted, in a private SharedPreferences file together with the key
 * that encrypted it, and reads it back. Saving derives a key from a fixed seed string and encrypts
 * the password bytes. It then writes the key and the ciphertext as Arrays.toString text such as
 * "[12, -3, 7]". Loading parses both strings back into bytes and decrypts them; every failure
 * yields an empty string. clearCredentials blanks both entries, which the loaders treat as absent.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionHelper {
	
	/**
	 * File and entry names shared by every save, load and clear; renaming one leaves values that
	 * were already written unreachable.
	 */
	private static final String sharedPrefFileKey = "Vayu_Encryption_Pref";
	private static final String encryptionKeyTag = "key_for_encryption";
	private static final String encryptedPasswordTag = "encrypted_password";
	private static final String keyToGenerateEncryptKey = "KEY_SEED_PLACEHOLDER";
	private static final String logTag = "EncryptionUtil";
	
	@SuppressLint("ApplySharedPref")
    public static void saveEncryptedPassword(Context ctxt, String plainText) {
		boolean pwdSaved = false;
		byte[] encryptedPassword = null;
		byte[] key = null;		
		
		try {
			// A key is produced on every save and stored with the ciphertext, so loadPassword
			// relies on the stored key and never regenerates it.
			key = generateKey(keyToGenerateEncryptKey);	// Generates the key which is used in encryption
			
			if (key == null) // if Key is not generated, return immediately.
				return;
							
		} catch (Exception e) {
			Log.e(logTag, "Encryption key generation, error details: "+e.getMessage());
			return;
		}
		
		try {
			// Uses the platform default charset, as does the new String in loadPassword. A null
			// plainText throws inside this try, so nothing is saved.
			encryptedPassword = encrypt(key, plainText.getBytes());
			
		} catch (Exception e) {
			Log.e(logTag, "Error in Password Encryption , error details: "+e.getMessage());
			return;
		}		
		
		// Both key and encrypted password stored only when encryption is successful
		if (encryptedPassword != null) {
			// Key and ciphertext go in two separate commits, key first.
			saveKey(ctxt, key);		// Save the key used for encryption
			pwdSaved = true;
		}
		
		if(pwdSaved) {								// save encrypted password only when key is saved
			SharedPreferences preferences = ctxt.getSharedPreferences(sharedPrefFileKey, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			// Written as text like "[-12, 5, 88]", which loadPassword turns back into bytes by
			// stripping the brackets and splitting on ", ".
			editor.putString(encryptedPasswordTag, Arrays.toString(encryptedPassword));		// Save encrypted password
			// commit writes synchronously and blocks until done, unlike apply; the suppressed lint
			// warning is about that.
			editor.commit();
			Log.i(logTag, "Saved Encrypted password.");
		} else {
			Log.i(logTag, "Password not saved.");
		}
	}
	
	/**
	 * Save the key used in encryption. 
	 * @param ctxt context of calling class.
	 * @param key the encryption key.
	 */
	@SuppressLint("ApplySharedPref")
    public static void saveKey(Context ctxt, byte[] key) {
		SharedPreferences preferences = ctxt.getSharedPreferences(sharedPrefFileKey, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(encryptionKeyTag, Arrays.toString(key)); // Key stored as String
		editor.commit();
	}
	
	/**
	 * Loads the key used for encryption and decryption from shared preferences.
	 * @param ctxt context of calling class.
	 * @return Encryption key as byte array.
	 */
	public static byte[] loadKey(Context ctxt) {
	    byte[] keyArr = null;
	    SharedPreferences preferences = ctxt.getSharedPreferences(sharedPrefFileKey, Context.MODE_PRIVATE);
	    String keyString = preferences.getString(encryptionKeyTag, null);		    
	    
	    // A missing entry and the empty string left by clearCredentials both mean no key.
	    if(keyString == null) {
	    	// no key was available
	    	return keyArr;
	    } else if (keyString.length() == 0) {    										    
			return keyArr;
		} else {
		    // Strips the brackets and splits on comma-space: "[1, -2, 3]" gives {1, -2, 3}. Text
		    // in any other form makes Byte.parseByte throw NumberFormatException out of this
		    // method.
		    String [] valuesInStrArr = keyString.substring(1, keyString.length() - 1).split(", ");					    
		    keyArr = new byte[valuesInStrArr.length];
		    for(int i=0; i<valuesInStrArr.length; i++) {
		    	keyArr[i] = Byte.parseByte(valuesInStrArr[i]);
		    }
	    }
	    return keyArr;
	}

	/**
	 * Generate key which will be used for encryption and decryption of password from the input string.
	 * @param keyToGenerateEncryptKey Input string.
	 */
	public static byte[] generateKey(String keyToGenerateEncryptKey) throws NoSuchAlgorithmException 
	{
	    byte[] keyStart = keyToGenerateEncryptKey.getBytes();

	    KeyGenerator kgen = KeyGenerator.getInstance("AES");
	    SecureRandom sr = new SecureRandom();
	    sr.setSeed(keyStart);
	    // 128 bits asks for a 16-byte AES key, so getEncoded returns 16 bytes.
	    kgen.init(128, sr);

	    SecretKey skey = kgen.generateKey();
	    return skey.getEncoded();
	}

	/**
	 * Decrypt a byte array. 
	 * @param key  Decryption key.
	 * @param encrypted The cipher text to be decrypted
	 * @return The plain text.
	 */
	public static byte[] decrypt(byte[] key, byte[] encrypted) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException 
	{
	    SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
	    // The bare "AES" name takes the provider's default mode and padding. encrypt uses the same
	    // string, and the two must stay identical for a round trip to work.
	    Cipher cipher = Cipher.getInstance("AES");
	    
	    cipher.init(Cipher.DECRYPT_MODE, skeySpec);
	    byte[] decrypted = cipher.doFinal(encrypted);
	    return decrypted;
	}

	/**
	 * Load the encrypted password saved in shared preference as a String, parse it in to 
	 * a byte array and decrypt it.
	 * @param ctxt Context of the calling class. 
	 * @return Decrypted password.
	 */
	public static String loadPassword(Context ctxt) {	
		byte[] encryptedPassword;
	    byte[] decryptedPassword;
	    String decryptedPasswordStr;
	    
	    // Without the key the ciphertext cannot be read, so this check comes first.
	    byte[] key = loadKey(ctxt);
		if(key == null) {
			Log.i(logTag, "Key used for encryption is not available");
			return "";
		}
			
	    SharedPreferences preferences = ctxt.getSharedPreferences(sharedPrefFileKey, Context.MODE_PRIVATE);	    		    
	    // The "" default lets a missing entry and a cleared one take the same early return.
	    String storedString = preferences.getString(encryptedPasswordTag, "");
	    
	    if(storedString.length() == 0) {
	    	Log.w(logTag, "Encrypted password is not available");
	    	return "";
	    }
	    
	    encryptedPassword = null;
	    if(storedString != null) {
	    	// Same bracket-and-comma parsing as loadKey; a malformed value throws
	    	// NumberFormatException out of this method, because the parsing sits outside the try
	    	// below.
	    	String [] valuesInStrArr = storedString.substring(1, storedString.length() - 1).split(", ");
	    	encryptedPassword = new byte[valuesInStrArr.length];
			for(int i=0; i<valuesInStrArr.length; i++) {
				encryptedPassword[i] = Byte.parseByte(valuesInStrArr[i]);
			}
	    }

	    try {
			// Any decryption failure, such as a key that does not match the ciphertext, is logged
			// and becomes "".
			decryptedPassword = decrypt(key, encryptedPassword);
		} catch (Exception e) {
			Log.e(logTag, "Exception in decryption, details: "+e.getMessage());
			return "";
		}
	    
	    if(decryptedPassword == null) {
	    	Log.w(logTag, "After decryption, password is found to be null.");
	    	return "";
	    } else {
	    	// Decoded with the same default charset that saveEncryptedPassword used in getBytes.
	    	decryptedPasswordStr = new String(decryptedPassword);
	    	return decryptedPasswordStr;
	    }	    	    
	}
	
	/**
	 * Encrypt a byte array. Encryption is done using AES algorithm. The key used for encryption is from the "key" parameter.
	 * @param key  Encryption key.
	 * @param clear The clear bytes to be encrypted
	 * @return The cipher text.
	 */
	@SuppressLint("TrulyRandom")
	public static byte[] encrypt(byte[] key, byte[] clear) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		
	    SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
	    Cipher cipher = Cipher.getInstance("AES");
	    cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
	    byte[] encrypted = cipher.doFinal(clear);
	    return encrypted;
	}
	
	/**
	 *  Clears encrypted password and key used in encryption from shared preference.
	 * @param ctxt Context of calling class.
	 */
	@SuppressLint("ApplySharedPref")
    public static void clearCredentials(Context ctxt) {
		SharedPreferences preferences = ctxt.getSharedPreferences(sharedPrefFileKey, Context.MODE_PRIVATE);    
		SharedPreferences.Editor editor = preferences.edit();		
		editor.putString(encryptedPasswordTag, ""); 	// clear encrypted password
		editor.putString(encryptionKeyTag, ""); 		// clear encryption key
		editor.commit();
	}
}
