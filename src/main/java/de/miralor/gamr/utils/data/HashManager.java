package de.miralor.gamr.utils.data;

import android.accounts.Account;
import android.content.Context;

import de.miralor.gamr.utils.MyLog;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Matches stored SHA-1 hex hashes against the Google account names on the device.
 */
public class HashManager {

	/**
	 * Checks if a hashed email is used on the device if yes we return it
	 * otherwise we return null
	 * 
	 * @param hashedEmail
	 *            the hash of the email
	 * @param context
	 * @return the email in plain text if the hash is from an email on the
	 *         device otherwise null
	 */
	public static String getDeterminedEmail(String hashedEmail, Context context) {
		String determinedEmail = null;
		if (hashedEmail != null) {
			if (AccountUtils.hasGoogleAccount(context)) {
				// check all accounts and find the correct one
				for (Account account : AccountUtils.getGoogleAccounts(context)) {
					// The first account whose name hashes to the given value wins.
					if (areHashedEqual(hashedEmail, account.name)) {
						determinedEmail = account.name;
						break;
					}
				}

			}
		}

		// An empty account name counts as no match.
		if (determinedEmail != null && determinedEmail.isEmpty()) {
			determinedEmail = null;
		}

		return determinedEmail;
	}

	/**
	 * Checks if a hashed email is used on the device if yes we return the owner
	 * otherwise we return null
	 * 
	 * @param hashedEmail
	 *            the hash of the email
	 * @param context
	 * @return the account owner if the hash is from an email on the device
	 *         otherwise null
	 */
	public static Account getGoogleAccountBasedOnHash(String hashedEmail, Context context) {
		Account account = null;
		if (hashedEmail != null) {
			if (AccountUtils.hasGoogleAccount(context)) {
				// check all accounts and find the correct one
				for (Account acc : AccountUtils.getGoogleAccounts(context)) {
					if (areHashedEqual(hashedEmail, acc.name)) {
						account = acc;
						break;
					}
				}

			}
		}

		return account;
	}

	/**
	 * This function returns a string as hex.
	 * 
	 * @param b
	 *            array with the data to display
	 * 
	 * @return the byte array showed as hex
	 */
	private static String convertToHex(final byte[] b) {
		final StringBuilder buf = new StringBuilder();

		for (byte d : b) {
			// Each byte becomes two lowercase hex digits, high nibble first; 0x3F gives "3f". The
			// mask clears sign bits that >>> keeps for negative bytes.
			int halfbyte = d >>> 4 & 0x0F;
			int two_halfs = 0;
			do {
				buf.append(halfbyte >= 0 && halfbyte <= 9 ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
				halfbyte = d & 0x0F;
			} while (two_halfs++ < 1);
		}
		return buf.toString();
	}

	/**
	 * Checks if a given hash build on the given information would match the
	 * hashed email
	 * 
	 * @param hashedEmail
	 * @param emailToHash
	 * @return true if we have a match otherwise false
	 */
	public static boolean areHashedEqual(String hashedEmail, String emailToHash) {
		boolean areHashesEqual = false;
		try {
			if (emailToHash != null) {
				MessageDigest md = MessageDigest.getInstance("SHA-1");
				// The stored hash must be lowercase hex of the exact UTF-8 name; equals() is
				// case-sensitive.
				md.update(emailToHash.getBytes("UTF-8"));
				byte[] b = md.digest();

				String userHash = convertToHex(b);
				if (hashedEmail != null && hashedEmail.equals(userHash)) {
					areHashesEqual = true;
				}
			}
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			// Hashing failures are logged and treated as no match.
			MyLog.error("HASHING-ERROR", e);
		}
		return areHashesEqual;
	}
}
