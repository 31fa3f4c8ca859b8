/*
 * Keeps one access token and its expiry for a client id, both in memory and in shared preferences.
 * One constructor reloads and decrypts the saved token; the other reads a fresh token from a
 * callback URI and saves it. The token is stored AES-encrypted as lowercase hex, with a key
 * derived from the client id bytes, so the same client id must be used to read it back. Expiry is
 * an absolute wall-clock time in milliseconds, and 0 means there is no usable token.
 */
package net.daum.mf.oauth.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AccessTokenStore {
    /**
     * Preference file and keys shared by load, save and remove; changing them leaves tokens saved
     * earlier unreadable by this code.
     */
    private final String PREF_OAUTH_TOKEN = "net.daum.mf.oauth";
    private final String KEY_TOKEN = "oauth.key_token";
    private final String KEY_EXPIRE_IN = "oauth.expire_in";
	
	private String _accessToken;
	/**
	 * Absolute expiry in epoch milliseconds; 0 when unknown, which isExpired treats as expired.
	 */
	private long _expireInTime;
	private String _clientId;
	
	/**
	 * 로컬에 저장 되어 있는 토큰 정보를 가져오는 생성자.
     * 
     * @param context
     * @param clientId
     */
	public AccessTokenStore(Context context, String clientId) {
	    _clientId = clientId;
	    
	    SharedPreferences prefs = SharedPreferenceUtil.getSharedPref(context, PREF_OAUTH_TOKEN);
	    String encrypted = prefs.getString(KEY_TOKEN, null);

	    // The expiry is read only when a token is saved, so the expiry that removeToken leaves
	    // behind never brings a token back.
	    if (!TextUtils.isEmpty(encrypted)) {
	        _accessToken = getDecryptedData(encrypted);
	        _expireInTime = prefs.getLong(KEY_EXPIRE_IN, 0);
	    }
	}
	
    /**
     * 새로 발급 받은 토큰을 설정 하기 위한 생성자.
     * 
     * @param context 
     * @param clientId 
     * @param uri
     */
    public AccessTokenStore(Context context, String clientId, Uri uri) {
        if (uri == null) {
            throw new IllegalArgumentException("uri param is null");
        }
        _clientId = clientId;

        _accessToken = uri.getQueryParameter(Constant.PARAM_ACCESS_TOKEN);
        String expireIn = uri.getQueryParameter(Constant.PARAM_EXPIRES_IN);
        
        Logging.debug("accessToken : " + (_accessToken != null ? "***" : null) + ", expireIn : " + expireIn);

        // Saves only when both parameters are present; otherwise a token may be held in memory,
        // but its expiry stays 0, so isExpired returns true.
        if (_accessToken != null && expireIn != null) {
            setAccessToken(context, _accessToken, expireIn);
        }
    }
	
	public synchronized String getAccessToken() {	    
		return _accessToken;
	}
	
	private synchronized void setAccessToken(Context context, String token, String expireIn) {
		_accessToken = token;
		
		try {
			long expireInLongValue = Long.parseLong(expireIn);
			long now = System.currentTimeMillis();
			// expires_in is in seconds, e.g. "3600" gives now + 3,600,000 ms, one hour ahead; a
			// non-numeric value gives 0, so the token is expired at once.
			_expireInTime = now + expireInLongValue * 1000;
		} catch (NumberFormatException e) {
			_expireInTime = 0;
		}
		
		// save.
	    SharedPreferences preferences = SharedPreferenceUtil.getSharedPref(context, PREF_OAUTH_TOKEN);
	    Editor editor = preferences.edit();
	    editor.putString(KEY_TOKEN, getEncryptedData(_accessToken));
	    editor.putLong(KEY_EXPIRE_IN, _expireInTime);
	    // apply writes asynchronously; the fields are already updated, so this object answers
	    // correctly before the write lands.
	    editor.apply();
	}
	
	public synchronized void removeToken(Context context) {	    
		_accessToken = null;
		_expireInTime = 0;
		
		// save.
        SharedPreferences preferences = SharedPreferenceUtil.getSharedPref(context, PREF_OAUTH_TOKEN);
        Editor editor = preferences.edit();
        // Only the token key is removed; the loading constructor ignores the expiry left behind.
        editor.remove(KEY_TOKEN);
        editor.apply();
	}
	
	public synchronized boolean isExpired() {
		long now = System.currentTimeMillis();		
		// The comparison is strictly greater, so a token still counts as valid at its exact expiry
		// millisecond.
		return now > _expireInTime;
	}
	
	private String getEncryptedData(final String token) {
	    // An empty token maps to null, which putString then stores.
	    if (TextUtils.isEmpty(token)) {
	        return null;
	    }

	    return encryptAes(token, _clientId);
	}

	private String getDecryptedData(final String encrypedData) {
        if (TextUtils.isEmpty(encrypedData)) {
            return null;
        }

	    // do decrypt.
	    String decryptedData = decryptAes(encrypedData, _clientId);

	    if (decryptedData == null) {
	        Log.e("DaumOAuthSDK", "can`t decrypt password.");
	    }

	    return decryptedData;
	}

	private byte[] getRawKey(byte[] seed) {
	    try {
           KeyGenerator kgen = KeyGenerator.getInstance("AES");
           // The seed is set before any output is drawn, so the generated 128-bit key depends only
           // on the seed, which decryption relies on to rebuild the same key.
           SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
         
           sr.setSeed(seed);
           kgen.init(128, sr);
         
           SecretKey skey = kgen.generateKey();
           return skey.getEncoded();
        } catch (NoSuchAlgorithmException e) {
            Log.e("DaumOAuthSDK", null, e);
        } catch (NoSuchProviderException e) {
            // Newer platforms have no "Crypto" provider: the key is then the seed's SHA-256
            // digest, cut to 128 bits.
            try {
                return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed), 16);
            } catch (NoSuchAlgorithmException e2) {
                Log.e("DaumOAuthSDK", null, e2);
            }
        }
        
        // Empty key on failure; SecretKeySpec rejects an empty key, and the callers' catch turns
        // that into a null result.
        return new byte[]{};
	}

	private String encryptAes(String s, String clientId) {
		String result = null;

		try {
			// The key material comes from the client id's bytes in the platform default charset.
			SecretKeySpec skeySpec = new SecretKeySpec(getRawKey(clientId.getBytes()), "AES");
			Cipher cipher = Cipher.getInstance("AES");

			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

			byte[] encrypted = cipher.doFinal(s.getBytes());
			// Hex lets the ciphertext fit in a string preference; each byte becomes two
			// characters.
			result = byteArrayToHex(encrypted);
		} catch (Exception e) {
            Log.e("DaumOAuthSDK", null, e);
		}

		return result;
	}
	
	private String decryptAes(String s, String clientId) {
        String result = null;

        try {
            SecretKeySpec skeySpec = new SecretKeySpec(getRawKey(clientId.getBytes()), "AES");
            Cipher cipher = Cipher.getInstance("AES");

            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] decrypted = cipher.doFinal(hexToByteArray(s));
            result = new String(decrypted);
        } catch (BadPaddingException ex) {
            Log.e("DaumOAuthSDK", null, ex);
        } catch (Exception e) {
            Log.e("DaumOAuthSDK", null, e);
        }

        return result;
    }
	
    private byte[] hexToByteArray(String s)
    {
        byte[] retValue = null;
        if (s == null || s.length() == 0)
        {
            return retValue;
        }

        // Two characters make one byte, rounded down, so an odd trailing character is ignored;
        // e.g. "0aff" gives {0x0a, (byte)0xff}, that is {10, -1}.
        retValue = new byte[s.length()/2];
        for (int i = 0; i < retValue.length; i++)
        {
            // A pair that is not valid hex becomes 0 through toInt's default instead of throwing.
            retValue[i] = (byte)toInt(s.substring(2*i, (2*i)+2), 16, 0);
        }
        return retValue;
    }
	
    private String byteArrayToHex(byte[] buf)
    {
        StringBuffer strbuf = new StringBuffer(buf.length * 2);

        for (int i = 0; i < buf.length; i++)
        {
            // Pads values below 0x10 with a leading zero so every byte is exactly two characters,
            // e.g. 10 becomes "0a" and -1 (255 after masking) becomes "ff".
            if ((buf[i] & 0xff) < 0x10)
            {
                strbuf.append("0");
            }
            strbuf.append(Long.toString(buf[i] & 0xff, 16));
        }
        return strbuf.toString();
    }
    
    /**
     * Parses with the given radix, logs any failure and then returns defaultValue.
     */
    private static int toInt(String string, int radix, int defaultValue) {
        try {
            return Integer.parseInt(string, radix);
        } catch (Exception e) {
            Log.e("DaumOAuthSDK", null, e);
        }
        return defaultValue;
    }
}
