package com.connection.auth2;

import java.util.Arrays;

/**
 * Data object passed back from the token encryption service.
 */
public class EncryptedTokenData
{
	public final byte[] data;
	public final EncryptionType encryptionType;

	/**
	 * Defaults to the native API encryption type.
	 */
	public EncryptedTokenData( byte[] data ) {
		this( data, EncryptionType.NATIVE_API );
	}

	public EncryptedTokenData(byte[] data, EncryptionType type)
	{
		// The array is stored as given, not copied, so changes made through the caller's reference
		// show here.
		this.data = data;
		this.encryptionType = type;
	}

    public static EncryptedTokenData create( byte[] data, EncryptionType encType ) {
    	return new EncryptedTokenData(data, encType);
    }
    
    public static EncryptedTokenData createFallback( byte[] data ) {
    	return new EncryptedTokenData(data, EncryptionType.FALLBACK);
    }
    
    public static EncryptedTokenData createNativeApi( byte[] data ) {
    	return new EncryptedTokenData(data);
    }

	public byte[] getData()
	{
		return data;
	}

	private boolean userAuthRequired;

	/** Using the data needs the user's check first (biometrics or PIN): it was encrypted by the key of a TST token. */
	public boolean isUserAuthRequired()
	{
		return userAuthRequired;
	}

	public EncryptedTokenData requireUserAuth(boolean required)
	{
		userAuthRequired = required;
		return this;
	}

	public boolean isFallback()
	{
		return encryptionType == EncryptionType.FALLBACK;
	}
	
	public boolean isNativeApi()
	{
		return encryptionType == EncryptionType.NATIVE_API;
	}
	
	public EncryptionType getEncryptionType() {
		return encryptionType;
	}
	
	@Override
	public String toString()
	{
		// Prints every data byte along with the encryption type.
		return encryptionType + ":" + Arrays.toString(data);
	}

}
