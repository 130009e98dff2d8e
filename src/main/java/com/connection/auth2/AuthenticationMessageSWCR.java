/*
 * Handles messages of class id 775 for a code-based challenge-response exchange. For a challenge
 * (id 2), process hands the callback's onCodeChallenge an AuthCallbackBase that exposes this
 * message's challenge and verifier together with the protocol nonce. Its onError sends the entered
 * text back as the passcode of a new id-3 message. A result (id 4) is judged from status and
 * passcode, and any other id fails authentication as an internal error. The wire layout is four
 * ints and four strings, followed by trailing fields whose presence depends on payload version and
 * message id, so toByteArray and parse must agree on those conditions.
 */
package com.connection.auth2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import com.connection.auth2.AuthenticationProtocol.AuthCallback;

import text.BigNumber;
import text.Log2;
import text.Logger;

/**
 * AuthenticationMessageSWCR
 */
public class AuthenticationMessageSWCR extends AuthenticationMessage
{
    public int messageId = 0;
    public String challenge;
    public String passcode;
    public String status;
    public String verifier;
    /**
     * Read as an int flag only when the payload version is 6 or higher on a challenge message.
     */
    public boolean dsaViaSms;
    /**
     * When non-null on an id-1 message, this raises the payload version to 8 and is appended after
     * the four strings.
     */
    public String pin = null;

    /**
     * Constructor
     */
    public AuthenticationMessageSWCR(Logger logger)
    {
        super(logger);
    }

    /**
     * Constructor
     */
    public AuthenticationMessageSWCR(int messageId, String pin, Logger logger)
    {
        // Chaining through this(logger) keeps the base-class setup in one place before the id and
        // pin are set.
        this(logger);
        this.messageId = messageId;
        this.pin = pin;
    }

    public static String getVerifier(AuthenticationMessageSWCR create) {
        return create.verifier;
    }

    public String getPasscode()
    {
        return passcode;
    }

    public void setPasscode(String code)
    {
        passcode = code;
    }

    /**
     * Get result
     */
    public String getStatus()
    {
        return status;
    }

    /**
     * sendChallengeResponse
     */
    public final void sendChallengeResponse(final AuthenticationProtocol protocol, final AuthCallback callback)
    {
        AuthCallbackBase processor = new AuthCallbackBase(protocol.getUser(), protocol.getSessionInfo())
        {

            /**
             * onError
             */
            @Override
            public void onError(String errorMessage)
            {
                // A null entry is sent as an empty passcode.
                if (errorMessage == null)
                {
                    errorMessage = "";
                }
                // The reply carries an empty pin, but getPayloadVersion counts a pin only for id
                // 1, so this id-3 reply is written at version 1 with no trailing fields.
                AuthenticationMessageSWCR keyMessage = new AuthenticationMessageSWCR(3, "",
                        AuthenticationMessageSWCR.this.getLogger());
                keyMessage.setPasscode(errorMessage);
                callback.sendMessage(keyMessage);
            }

            /**
             * getChallenge
             */
            @Override
            public String getChallenge()
            {
                return AuthenticationMessageSWCR.this.getChallenge();
            }

            /**
             * getVerifier
             */
            @Override
            public String getVerifier()
            {
                return AuthenticationMessageSWCR.getVerifier(AuthenticationMessageSWCR.this);
            }

            /**
             * getNonce
             */
            @Override
            public int getNonce()
            {
                // The nonce comes from the protocol, not from this message.
                return protocol.getNonce();
            }

            /**
             * computeKey
             */
            @Override
            public BigNumber computeKey()
            {
                // Key computation is delegated to processTokenCheck with the captured protocol and
                // callback.
                return processTokenCheck(protocol, callback, AuthenticationMessageSWCR.this.getLogger());
            }
        };

        // A reply goes out only if the callback later calls the processor's onError.
        callback.onCodeChallenge(processor);
    }

    /**
     * getClassId
     */
    @Override
    public int getClassId()
    {
        return 775;
    }

    /**
     * getMessageId
     */
    @Override
    public int getMessageId()
    {
        return messageId;
    }

    /**
     * process
     */
    @Override
    public void process(final AuthenticationProtocol protocol, final AuthCallback callback)
    {
        int messageId = getMessageId();
        if (messageId == 2)
        { // AUTHENTICATION_CHALLENGE

            if (isLoggingEnabled())
            {
                getLogger().log("Received CHALLENGE: " + getChallenge(), true);
            }
            sendChallengeResponse(protocol, callback);
        } // if
        else if (messageId == 4)
        { // AUTHENTICATION_RESULT

            if (isLoggingEnabled())
            {
                getLogger().log("Received Result", true);
            }
            String status = getStatus();

            // Same precedence as the other result handlers: "PASSED", then a non-empty passcode,
            // then "FAILED". Unlike AuthenticationMessageST, a failure here does not clear the
            // session token.
            if ("PASSED".equals(status))
            {
                if (isLoggingEnabled())
                {
                    getLogger().log("Passed token authentication.", true);
                }
            } // if
            else if (getPasscode() != null && getPasscode().length() > 0)
			{
                callback.onError(getPasscode());
			}
            else if ("FAILED".equals(status))
            {
                if (isLoggingEnabled())
                {
                    getLogger().log("Failed token authentication.", true);
                }
                callback.onAuthFailed(AuthenticationProtocol.AuthenticationErrorCode.INCORRECT_SECURITY_CODE);
            } // else if
        } // else if
        else
        {
            // Unknown ids fail authentication before the error is logged, and still reach the
            // final sendMessage(null).
            callback.onAuthFailed(AuthenticationProtocol.AuthenticationErrorCode.INTERNAL_ERROR);
            getLogger().err("Received unknown msg id " + messageId);
        } // else

        callback.sendMessage(null);
    }

    /**
     * toByteArray
     */
    @Override
    public byte[] toByteArray()
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(2000);
        try
        {
            // pl is 8 for an id-1 message that carries a pin and 1 in every other case.
            int pl = getPayloadVersion();
            
            // payload version
            writeInt(stream, pl);
            // classId
            writeInt(stream, getClassId());
            writeInt(stream, 1); // classVersion
            writeInt(stream, messageId);
    
            writeString(stream, null);
            writeString(stream, challenge);
            writeString(stream, passcode);
            writeString(stream, status);
            
            // Trailing fields depend on the id: for id 2 the verifier is written from version 5
            // and the SMS flag from version 6; for id 1 the pin is written from version 8.
            if (messageId == 2)
            {
                if (pl >= 5)
                {
                    writeString(stream, verifier);
                    if(pl >= 6)
                        writeInt(stream, dsaViaSms ? 1 : 0);
                }
            }
            else if (messageId == 1) 
            {
                // This early return yields the same bytes as the final return would at this point,
                // since nothing more is written.
                if (pl < 8 || pin == null)
                    return stream.toByteArray();
                writeString(stream, pin);
            }
        } // try
        catch (Throwable e)
        {
            getLogger().err("AuthenticationMessageSWCR.toByteArray: " + Log2.describe(e));
        }

        return (stream.toByteArray());
    }

    /**
     * Override toString
     */
    @Override
    public String toString()
    {
        return (toLogString());
    }

    /**
     * getChallenge
     */
    public String getChallenge()
    {
        return challenge;
    }

    /**
     * reset
     */
    public void reset()
    {
        // Clears the header id, the server name and three of the string fields before the receiver
        // reparses this reused instance.
        messageId = 0;
        setServerName(null);
        challenge = null;
        passcode = null;
        status = null;
    }

    /**
     * parse
     *
     * @param bytes
     */
    public void parse(byte[] bytes)
    {
        ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
    
        try
        {
            // static int payloadVersion
            int payloadVersion = readInt(stream);
            // static int classId
            readInt(stream);
            // static int classVersion
            readInt(stream);
            // static int messageId
            messageId = readInt(stream);
    
            // from base class
    
            String serverName = readString(stream);
            
            setServerName(serverName);
    
            challenge = readString(stream);
            passcode = readString(stream);
            status = readString(stream);

			// These conditions mirror toByteArray's id-2 branch, so a version-5 challenge carries
			// a verifier but no SMS flag.
			if (payloadVersion >= 5 && messageId == 2)
			{
				verifier = readString(stream);
				getLogger().log("verifier=" + verifier);
                if(payloadVersion >= 6)
                {
                    // Any non-zero int reads as true.
                    dsaViaSms = readInt(stream) != 0;
                    getLogger().log("dsaViaSms="+dsaViaSms);
                }
            }
        } // try
        catch (Exception e)
        {
            getLogger().err(e);
        }
    }

    public final int getPayloadVersion()
    {
        if(messageId == 1 && pin != null) 
        { // accept PIN 
            // Math.max(1, 8) evaluates to 8. Example: id 1 with pin "1234" gives 8, while id 1
            // with a null pin, or any other id, falls through to 1.
            return Math.max(1, 8);
        }
        return 1;
    }
}// AuthenticationMessageSWCR
