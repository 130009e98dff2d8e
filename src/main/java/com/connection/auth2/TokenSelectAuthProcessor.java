/*
 * Marks an authentication processor as one that needs token selection, and leaves selectToken to
 * subclasses to receive the chosen token.
 */
package com.connection.auth2;

import java.util.List;

import tokens.TokenChoice;

public abstract class TokenSelectAuthProcessor extends AuthProcessor
{

	public TokenSelectAuthProcessor( List processors, String name )
	{
		super( processors, name );
	}

	@Override
	public boolean requiresTokenSelection()
	{
		return true;
	}

	@Override
	public String getProcessorName()
	{
		return "BaseAuthTokenSelectProcessor";
	}
	
	/**
	 * @param tokenChoice The Token choice selected.
	 */
	public abstract void selectToken(TokenChoice tokenChoice);
}
