package com.connection.auth2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.connection.auth2.AuthenticationProtocol.AuthCallback;
import com.connection.connect.ICredentials;

import text.BigNumber;
import text.Logger;

/**
 * base class handling auth processings and token selecting
 */
public abstract class AuthProcessor {
	/** items to process. */
	public final List processors;

	/** name of the current processor. */
	public final String name;

	public AuthProcessor( List processors, String name )
	{
		// Copies the list so that later caller changes do not affect this processor. A null list
		// throws.
		this.processors = new ArrayList( processors );
		this.name = name;
	}

	/** A processor of the user's answer to a challenge of the login of the user. */
	public AuthProcessor( ICredentials user, String name )
	{
		this( user == null ? Collections.emptyList() : Collections.singletonList( user ), name );
	}

	/**
	 * Indicates if this process requires the token selection process.
	 */
	public boolean requiresTokenSelection()
	{
		return false;
	}

	public String getProcessorName()
	{
		return "BaseAuthProcessor";
	}

	public abstract BigNumber computeKey();

	/**
	 * Returns the saved token or null. A session message with id 6 is sent only when a token
	 * exists.
	 */
	public BigNumber processTokenCheck(
			AuthenticationProtocol authProtocol, final AuthCallback ah,
			Logger log) {
		// a saved token is sent on as a session message
		final BigNumber tokenNumber = authProtocol.getSavedToken();
		if( tokenNumber != null )
			ah.send(new AuthSessionMessage(6, log));
		return tokenNumber;
	}

	public abstract void onError( String errCode );

	/** The challenge the user answers; a processor without one has none. */
	public String challenge() {
		return null;
	}

	public String getName() {
		return name;
	}

	public List getItems() {
		return processors;
	}
}
