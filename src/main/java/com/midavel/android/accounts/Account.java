/*
 * Holds one account's server URL, login, password and optional avatar and push id, and builds
 * display text from the URL's protocol, host and port. Identity is the server URL plus the login:
 * equals and hashCode both use only these two, so a list or set treats two entries that share them
 * as the same account.
 */
package com.midavel.android.accounts;

import com.midavel.android.Utils;

import java.io.Serializable;
import java.net.URL;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Account implements Serializable { 
	public URL serverUrl;
	public String login;
	public String password;
	public URL avatarUrl = null;
	public String pushNotificationId = null;

	public Account(URL serverUrl, String login, String password) {
		// The URL is kept as Utils.removeUrlPath returns it, and equality and hashing compare that
		// stored form.
		this.serverUrl = Utils.removeUrlPath(serverUrl);
		this.login = login;
		this.password = password;
	}
	
	@Override
	public boolean equals(Object object) {
		boolean result = false;
		
		if (object instanceof Account) {
			Account account = (Account)object;
			// Password, avatar and push id are ignored. URLs compare as text, with no host name
			// lookup, and a null login throws here.
			if (this.serverUrl.toString().equals(account.serverUrl.toString()) && this.login.equals(account.login)) {
				result = true;
			}
		}
		
		return result;
	}

	@Override
	public int hashCode() {
		// Hashes the same two values that equals compares, so accounts that are equal give equal
		// hash codes.
		return new HashCodeBuilder().append(this.serverUrl.toString()).append(this.login).toHashCode();
	}
	
	@Override
	public String toString() {
		return String.format("\"%s\" at \"%s\" via \"%s\"%s",
			this.login,
			this.serverUrl.getHost(),
			this.serverUrl.getProtocol().toUpperCase(),
			Utils.formatPortIfNotDefault(this.serverUrl, " (port %s)")
		);
	}
	
	// format: server[:port]
	public String getServerWithPort() {
		return String.format("%s%s", this.serverUrl.getHost(), Utils.formatPortIfNotDefault(this.serverUrl, ":%s"));
	}
	
	// format: protocol://server[:port]
	public String getPrettyServerUrl() {
		return String.format("%s://%s%s",
			this.serverUrl.getProtocol(),
			this.serverUrl.getHost(),
			Utils.formatPortIfNotDefault(this.serverUrl, ":%s")
		);
	}
}
