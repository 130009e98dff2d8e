/*
 * Handles messages of class id 772, where a challenge (id 2) is answered with a key derived from
 * the stored session token. process joins the challenge bytes and the token number's bytes, each
 * with a leading zero stripped, and sends the hex of the result in the extra field of a new id-3
 * message. A result message (id 4) whose token field is not "PASSED" reports an error and clears
 * the session token. toByteArray and parse share a layout of four ints followed by four strings.
 */
package com.connection.auth2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import com.connection.auth2.AuthenticationProtocol.AuthCallback;

import text.BigNumber;
import text.Log2;
import text.Logger;
import text.StringUtils;

/**
 * AuthenticationMessageST
 */
public class AuthenticationMessageST extends AuthenticationMessage
{
    /**
     * In id-4 result messages this carries the result text that process compares with "PASSED".
     */
    public String token;
    public String challenge;
    /**
     * Carries the hex key in the id-3 reply that process builds.
     */
    public String extra;
    public int messageId = 0;
    // when set, the next challenge is answered with a placeholder token
    public static boolean verbose;

    /**
     * Constructor
     */
    public AuthenticationMessageST(Logger logger )
    {
        super(logger);
    }

    /**
     * Constructor
     */
    public AuthenticationMessageST(int messageId, Logger logger)
    {
        super(logger);
        this.messageId = messageId;
    }

    /**
     * Get result
     */
    public String getToken()
    {
        return token;
    }

    /**
     * getClassId
     */
    @Override
    public int getClassId()
    {
        return 772;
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
    public void process(AuthenticationProtocol protocol, AuthCallback callback)
    {
        // Stays null for every id except 2, so the final sendMessage call carries nothing for
        // results and unknown ids.
        AuthenticationMessage send = null;

        int messageId = getMessageId();
        if (messageId == 2)
        { // AUTHENTICATION_CHALLENGE

            if (isLoggingEnabled() )
            {
                getLogger().log("Received ST CHALLENGE: " + getChallenge(), true);
            }

            ByteStringBuilder keyBuilder = ByteStringBuilder.create();

            // The challenge is parsed as hex, so it must be non-empty hex text.
            BigNumber tokenChallenge = new BigNumber(getChallenge(),16 );

            keyBuilder.append( AuthCryptoUtils.stripLeadingZero(tokenChallenge.toByteArray()) );

            // The session token stored in the protocol supplies the second half of the key.
            XYZSessionToken t = protocol.getSessionToken();
            
            if ( verbose )
            {
                t = new XYZSessionToken( BigNumber.DEFAULT_VALUE );
                // The flag is static and cleared right after use, so only one challenge, across
                // all instances, gets the placeholder.
                verbose = false;
            } // if

            // The token bytes follow the challenge bytes, and that order fixes the layout of the
            // combined key.
            keyBuilder.append( AuthCryptoUtils.stripLeadingZero(t.getTokenNumber().toByteArray()) );
            byte[] finalTwo = keyBuilder.toByteArray();

            // Signum 1 reads the combined bytes as a non-negative number; its base-16 form is what
            // setExtra stores.
            BigNumber number = new BigNumber(1, finalTwo);

            AuthenticationMessageST keyMessage = new AuthenticationMessageST( 3, getLogger() );

            keyMessage.setExtra(number.toString(16));

            send = keyMessage;
        } // if
        else if (messageId == 4)
        { // AUTHENTICATION_RESULT

            // Any other value, including null, counts as failure and clears the session token.
            if ( "PASSED".equals(getToken()) )
            {
                if (isLoggingEnabled())
                {
                    getLogger().log("Passed token authentication.", true);
                }
            } // if
            else
            {
                callback.reportError("wrongSoftToken");
                protocol.setSessionToken(null);
            } // else
        } // else if
        else
        {
            getLogger().err("Received unknown msg id " + messageId);
        } // else

        callback.sendMessage(send);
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
            // payload version
            writeInt(stream, 1);
            // classId
            writeInt(stream, getClassId());
            // classVersion
            writeInt(stream, 1);
            // messageId
            writeInt(stream, messageId);

            // The server-name slot is written as an empty string here.
            writeString(stream, "");
            writeString(stream, challenge);
            writeString(stream, extra);

            writeString(stream, token);
        } // try
        catch (Throwable e)
        {
            getLogger().err("AuthenticationMessageST.toByteArray: " + Log2.describe(e));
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
        messageId = 0;
        challenge = null;
        extra = null;
        token = null;
    }

    /**
     * parse
     *
     * @param bytes
     */
    public void parse(byte[] bytes)
    {
        // Mirrors toByteArray's order. The server name is read to keep the stream aligned but is
        // only logged, never stored.
        ByteArrayInputStream stream = new ByteArrayInputStream(bytes);

        try
        {
            // static int payloadVersion
            readInt(stream);
            // static int classId
            readInt(stream);
            // static int classVersion
            readInt(stream);
            // static int messageId
            messageId = readInt(stream);

            // from base class
            String serverName = readString(stream);

            // The name is logged only when it is non-empty and AuthenticationHandler reports an
            // active override.
            if(StringUtils.isNotEmpty(serverName) && AuthenticationHandler.isOverrideActive())
                getLogger().log("AuthenticationMessageST: read from stream user name " + serverName);

            challenge = readString(stream);
            extra = readString(stream);
            token = readString(stream);
        } // try
        catch (Exception e)
        {
            getLogger().err(e);
        }
    }

    /**
     * A stored-token hello (id 1): a resumed session names the server it belongs to.
     */
    public boolean requiresServerId()
    {
        return messageId == 1;
    }

    /**
     * isDone
     */
    public boolean isDone()
    {
        // True for id 3, the reply message that process builds.
        return (messageId == 3);
    }

    /**
     * setExtra
     *
     * @param extra
     */
    public void setExtra(String extra)
    {
        this.extra = extra;
    }
} // AuthenticationMessageST
