/*
 * Keeps a session token value only in encrypted form, together with its type and a bit set of
 * flags. The value is encrypted through TokenStore on construction and decrypted on each read.
 * Static helpers test and describe the flags and mask a token for logs. toPermanent and
 * toTstSoftToken derive new tokens by hashing the value with a server id through
 * AuthenticationHandler.hashToken.
 */
package com.connection.auth2;

import java.util.Arrays;

import text.BigNumber;
import text.Log2;
import core.StringUtils;
import core.TokenStore;
import mapping.IndexMapper;
import mapping.IndexedStringBuilder;

public class XYZSessionToken
{
	/**
	 * Flag bits: 2 is permanent, 4 fallback, 8 remove and 16 K token. Bit value 1 has no constant,
	 * and describeFlags shows it as "ST from TST".
	 */
	public final static long FLAG_FALLBACK = 1 << 2;
	public final static long FLAG_PERMANENT = 1 << 1;
	public final static long FLAG_REMOVE = 1 << 3;
	public final static long FLAG_K_TO_IDM = 1 << 4;

	/** Holds the encrypted token. */
    public final EncryptedTokenData encryptedToken;
    /** Holds the token type of the current token */
    public final XYZSessionTokenType type;
    public final long flags;
    
	
    public XYZSessionToken( BigNumber token )
    {
        this( token, XYZSessionTokenType.SOFT_TOKEN );
    }


	public XYZSessionToken( BigNumber token, XYZSessionTokenType type )
    {
    	this( token, type, 0 );
    }
    
	public XYZSessionToken( BigNumber token, XYZSessionTokenType type, long flags )
    {
		final TokenStore creator = TokenStore.getInstance();
    	// Always encrypted with the K_IN_MEMORY type, whatever type is given; getEncryptedToken
    	// decrypts with the same one.
    	this.encryptedToken = creator.encrypt( token.toByteArray(), XYZSessionTokenType.K_IN_MEMORY );
        this.type = type;
        this.flags = flags;
    }
	
	/**
	 * A null token gives null; otherwise the result is a PERM_TOKEN with only the permanent flag.
	 */
	public static XYZSessionToken createPermanent( BigNumber token ) {
		if( token != null )
			return new XYZSessionToken( token, XYZSessionTokenType.PERM_TOKEN, FLAG_PERMANENT );
		else
			return null;
	}
	
    public static XYZSessionToken create( BigNumber token, XYZSessionTokenType type, long flags )
    {
    	return new XYZSessionToken(token, type, flags);
    }

	public static boolean hasFallbackFlag( long flags )
	{
		return ( flags & FLAG_FALLBACK ) == FLAG_FALLBACK;
	}

	public static boolean hasKTokenFlag( long flags )
	{
		return ( flags & FLAG_K_TO_IDM ) == FLAG_K_TO_IDM;
	}

	public static boolean isMarkedForRemove( long flags )
	{
		return ( flags & FLAG_REMOVE ) == FLAG_REMOVE;
	}
	
	
	/**
	 * Lists each set bit, joined by commas: flags 6 gives " flags(6): is SH1 converted,
	 * Fallback-encrypted", and flags 0 gives " flags(0):".
	 */
	public static String describeFlags( long flags ) {
		final StringBuilder sb = new StringBuilder( String.format( " flags(%s):", flags ) );
		if( flags != 0 ) {
			String sep = "";
			
			if( ( flags & ( 1 << 0 ) ) == ( 1 << 0 ) ) {
				sb.append( sep + "ST from TST" );
				sep = ", ";
			}
			if( ( flags & ( 1 << 1 ) ) == ( 1 << 1 ) ) {
				sb.append( sep + "is SH1 converted" );
				sep = ", ";
			}

			if( hasFallbackFlag( flags ) ) {
				sb.append( sep + "Fallback-encrypted" );
				sep = ", ";
			}

			if( isMarkedForRemove( flags ) ) {
				sb.append( sep + "Marked for remove" );
				sep = ", ";
			}

			if( hasKTokenFlag( flags ) ) {
				sb.append( sep + "K-token (auto login)" );
			}
		}
		return sb.toString();
	}
	
	/**
	 * Keeps the first five hex digits, masks the next five as X and replaces the rest with a
	 * single "...". For a 12-digit token, indexes 0 to 4 map to their digits, 5 to 9 to X, 10 to
	 * "..." and 11 to "". res stays null for a null token or a failure, and StringUtils.notNull is
	 * applied to it.
	 */
	public static String maskToken(final BigNumber tok) {
		String res = null;
		final String token = tok != null ? tok.toString( 16 ) : null;
		if( token != null ) {
			try {
				res = IndexedStringBuilder.build( new IndexMapper() {
						// One flag per call, so only the first index past 9 yields "..." and every
						// later one yields "".
						public boolean ellipsisShown;
						
						@Override
						public Object map( Object index )
						{
							return maskChar( (Integer) index );							
						}

						public String maskChar( Integer index)
						{
							if( index < token.length() ) {
								if( index > 9 ) {
									if( ellipsisShown )
										return "";
									else {
										ellipsisShown = true;
										return "...";
									}
								} else if( index > 4 ) {
									return "X";
								} else {
									return String.valueOf( token.charAt(index) );
								}
							}
							// Indexes at or beyond the token length map to null.
							return null;
						}
					} );
			} catch( Exception e ) {
				Log2.err( "Failed to mask token string!", e );
			}
		}
		return StringUtils.notNull( res );
	}


    /**
     * Only a token that is neither TST nor permanent is converted. The result keeps the type but
     * carries only FLAG_PERMANENT, and it is null when hashing gives null. In the other case the
     * error is logged and this token is returned unchanged.
     */
    public XYZSessionToken toPermanent( String softwareServerId ) {
    	if( !type.isTstToken() && !isPermanent() ) {
    		final BigNumber hashKey = AuthenticationHandler.hashToken( getTokenValue(), softwareServerId );
        	return hashKey != null ? new XYZSessionToken( hashKey, type, FLAG_PERMANENT ) : null;
    	} else {
    		Log2.err( String.format( "Unable to create permanent token: %s", describe() ) );
    		return this;
    	}
    }
    
	public long getFlags()
	{
		return flags;
	}

	public XYZSessionToken toTstSoftToken( String softwareServerId ) {
    	if( type.isTstToken() ) {
    		final BigNumber hashKey = AuthenticationHandler.hashToken( getTokenValue(), softwareServerId );
        	// Flags 3 set bit value 1 and FLAG_PERMANENT, so the new soft token reports
        	// isPermanent as true and describes itself as "ST from TST, is SH1 converted".
        	return hashKey != null ? new XYZSessionToken( hashKey, XYZSessionTokenType.SOFT_TOKEN, 3L ) : null;
    	} else {
    		Log2.err( String.format( "Unable to create TST ST token: %s", this ) );
    		return this;
    	}
    }


	@Override
	public boolean equals(Object obj) {
		if( obj== this )
			return true;
		if( !(obj instanceof XYZSessionToken ) )
			return false;
		
		final XYZSessionToken o = (XYZSessionToken) obj;
		// Compares the type and the stored encrypted bytes, not decrypted values.
		return type == o.type && Arrays.equals( encryptedToken.getData(), o.encryptedToken.getData() );
	}

    
	public boolean isKToken() {
		return hasKTokenFlag( flags );
	}
	
	
	public boolean isPermanent() {
		return ( flags & FLAG_PERMANENT ) == FLAG_PERMANENT;
	}
	
	public String describe()
	{
		final String strToken = maskToken( getTokenValue() );
		final StringBuilder sb = new StringBuilder( String.format( "XYZSessionToken:%s type=%s", strToken, type ) );
		if( flags != 0 ) {
			sb.append( describeFlags( flags ) );
		}
		return sb.toString();
	}

    
    /**
     * Decrypts on every call and reads the data as a non-negative number; the result is null when
     * decryption gives null.
     */
    public final BigNumber getTokenValue() {
    	final EncryptedTokenData encToken = getEncryptedToken();
        final BigNumber token =
        		encToken != null ? new BigNumber( 1, encToken.getData() ) : null;
        return token;
    }
    

    public EncryptedTokenData getEncryptedToken() {
    	return TokenStore.getInstance().decrypt( encryptedToken, XYZSessionTokenType.K_IN_MEMORY );
    }


	public BigNumber getTokenNumber() {
		return getTokenValue();
	}


	public XYZSessionTokenType getType() {
		return type;
	}

    @Override
    public String toString() {
    	return describe();
    }
	
}
