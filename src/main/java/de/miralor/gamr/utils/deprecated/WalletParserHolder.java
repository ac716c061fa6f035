package de.miralor.gamr.utils.deprecated;

/**
 * Holds one token; it stays null until set.
 */
class WalletParserHolder {
	private String oauthtoken;

	/**
	 * @return the oauthtoken
	 */
	public String getOauthtoken() {
		return oauthtoken;
	}

	/**
	 * @param oauthtoken
	 *            the oauthtoken to set
	 */
	public void setOauthtoken(String oauthtoken) {
		this.oauthtoken = oauthtoken;
	}
}
