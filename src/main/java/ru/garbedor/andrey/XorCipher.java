/*
 * Base64-decodes a string, turns the bytes into text with the platform default charset and XORs
 * each character with the key. Key characters repeat in turn, so with a 3-character key, index 5
 * uses key character 5 % 3 = 2.
 */
package ru.garbedor.andrey;

import android.util.Base64;

final class XorCipher
{
	
	static String decodeBase64Xor(String encodedStr, String key) {
		return xorWithKey(new String(Base64.decode(encodedStr, 0)), key);
	}
	
	private static String xorWithKey(String base64EncodedStr, String key) {
		
		char[] toCrypt     = base64EncodedStr.toCharArray(); int toCryptSize    = toCrypt.length;
		char[] secret      = key.toCharArray();              int secretKeySize  = secret.length;
		char[] encodedText = new char[toCryptSize];
		
		// The output has the same length as the input.
		for (int i = 0; i < toCryptSize; i++) encodedText[i] = (char)(toCrypt[i] ^ (char) secret[i % secretKeySize]);
		
		return new String(encodedText);
		
	}

}
