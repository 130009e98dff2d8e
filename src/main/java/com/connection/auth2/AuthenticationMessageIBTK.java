/*
 * Represents one message of class id 776 in a token challenge-response exchange, used both for a
 * parsed incoming message and for an outgoing reply. AuthenticationMessageReceiver reuses one
 * instance, calling reset and then parse, before process dispatches on messageId. Id 2 passes an
 * AuthProcessor to the callback's onTokenChallenge, id 4 interprets the result text, and id 5
 * clears the session token. The processor's onError builds the reply: it joins the challenge bytes
 * with the upper-cased ASCII bytes of the entered text and sends the result as hex in a new id-3
 * message. toByteArray and parse share one field order of four ints followed by four strings.
 */
package com.connection.auth2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import com.connection.auth2.AuthenticationProtocol.AuthCallback;

import text.BigNumber;
import text.Log2;
import text.Logger;

/**
 * AuthenticationMessageIBTK
 */
public class AuthenticationMessageIBTK extends AuthenticationMessage
{
    /**
     * Hex text: onError parses it in base 16, so a challenge that is not hex fails there, and that
     * failure is caught and logged without sending a reply.
     */
    public String challenge;
    public String errorMessage;
    public String result;
    /**
     * Stays 0 after reset until parse fills it in; process acts on 2, 4 and 5, and the reply built
     * in onError uses 3.
     */
    public int messageId = 0;

    /**
     * Constructor
     */
    public AuthenticationMessageIBTK(Logger logger)
    {
        super(logger);
    }

    /**
     * Constructor
     */
    public AuthenticationMessageIBTK(int messageId, Logger logger)
    {
        super(logger);
        this.messageId = messageId;
    }

    /**
     * Get result
     */
    public String getResult()
    {
        return result;
    }

    /**
     * startChallengeResponse
     */
    public final void startChallengeResponse(final AuthenticationProtocol protocol, final AuthCallback callback)
    {
        // The anonymous processor captures protocol and callback, and reads the challenge from
        // this message when onError runs, not when the processor is created.
        AuthProcessor processor = new AuthProcessor(protocol.getUser(), protocol.getSessionInfo())
        {

            /**
             * onError
             */
            @Override
            public void onError(String errorMessage)
            {
                // Every exception in the reply path is logged rather than rethrown, so a failure
                // means no id-3 message is sent.
                try
                {
                    if (errorMessage == null)
                    {
                        errorMessage = "";
                    }
                    // always upper case
                    errorMessage = errorMessage.toUpperCase();

                    ByteStringBuilder keyBuilder = ByteStringBuilder.create();
                    BigNumber tokenChallenge = new BigNumber(AuthenticationMessageIBTK.this.getChallenge(),16 );
                    // Example: entered text "ab12" becomes "AB12", whose ASCII bytes are 0x41 0x42
                    // 0x31 0x32; signum 1 makes them a non-negative number.
                    BigNumber otpAsNumber = new BigNumber(1,errorMessage.getBytes("US-ASCII"));

                    // Challenge bytes are appended before the text bytes, and the order of these
                    // two appends fixes the layout of the combined key.
                    keyBuilder.append( AuthCryptoUtils.stripLeadingZero(tokenChallenge.toByteArray()) );
                    keyBuilder.append( AuthCryptoUtils.stripLeadingZero(otpAsNumber.toByteArray()) );

                    byte[] finalTwo = keyBuilder.toByteArray();

                    // Signum 1 reads the combined bytes as a non-negative number, whose base-16
                    // form becomes the errorMessage field of the reply.
                    BigNumber number = new BigNumber(1, finalTwo);

                    AuthenticationMessageIBTK keyMessage = new AuthenticationMessageIBTK( 3, AuthenticationMessageIBTK.this.getLogger());
                    keyMessage.setErrorMessage(number.toString(16));

                    callback.sendMessage(keyMessage);
                }
                catch (Exception e)
                {
                    Log2.err("Processing temporary login authentication response error: "
                            + Log2.describe(e), e);
                }
            }

            /**
             * computeKey
             */
            @Override
            public BigNumber computeKey()
            {
                // Key computation is delegated to processTokenCheck with the captured protocol and
                // callback and this message's logger.
                return processTokenCheck(protocol, callback, AuthenticationMessageIBTK.this.getLogger());
            }
        };

        // Only the callback decides whether onError is ever called, and so whether a reply goes
        // out.
        callback.onTokenChallenge(processor);
    }

    /**
     * getClassId
     */
    @Override
    public int getClassId()
    {
        // Matches the 776 case in AuthenticationMessageReceiver.parseMessage and is written as the
        // second int by toByteArray.
        return 776;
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
                Log2.log("Received CHALLENGE: " + getChallenge(), true);
            }
            startChallengeResponse(protocol, callback);
        } // if
        else if (messageId == 4)
        { // AUTHENTICATION_RESULT

            if (isLoggingEnabled())
            {
                Log2.log("Received Result", true);
            }
            String result = getResult();

            // "PASSED" is checked first, then a non-empty errorMessage, and only then "FAILED". A
            // "FAILED" result that carries error text therefore goes to onError, and the session
            // token is kept.
            if ("PASSED".equals(result))
            {
                if (isLoggingEnabled())
                {
                    Log2.log("Passed token authentication.", true);
                }
            } // if
            else if (getErrorMessage() != null && !getErrorMessage().isEmpty())
            {
                callback.onError(getErrorMessage());
            } // else if
            else if ("FAILED".equals(result))
            {
                if (isLoggingEnabled())
                {
                    Log2.log("Failed token authentication.", true);
                }
                // On a plain failure the callback hears the error code first, and the session
                // token is cleared afterwards.
                callback.onAuthFailed(AuthenticationProtocol.AuthenticationErrorCode.INCORRECT_SECURITY_CODE);
                protocol.setSessionToken(null);
            } // else if
        } // else if
        else if (messageId == 5)
        { // AUTHENTICATION_ERROR

            if (isLoggingEnabled())
            {
                Log2.log("Received ERROR", true);
            }
            String result = getResult();

            // token has expired
            if ("EXPIRED".equals(result))
            {
                if (isLoggingEnabled())
                {
                    Log2.log("Token expired.", true);
                }
            } // if
            protocol.setSessionToken(null);
        } // else if
        else
        {
            Log2.err("Received unknown msg id " + messageId);
        } // else

        // Runs for every message id, including unknown ones, so the callback can check protocol
        // state even when there is nothing to send.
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
            // Payload version, class id, class version and message id come first, in the order
            // parse reads them back.
            writeInt(stream, 1);

            writeInt(stream, getClassId());

            writeInt(stream, 1); // classVersion
            writeInt(stream, messageId);

            // The server-name slot is written as null; parse reads this slot back through
            // setServerName.
            writeString(stream, null);
            writeString(stream, challenge);
            writeString(stream, errorMessage);

            writeString(stream, result);
        } // try
        catch (Throwable e)
        {
            // A write failure is only logged, and the bytes written up to that point are still
            // returned.
            Log2.err("AuthenticationMessageIBTK.toByteArray: " + Log2.describe(e));
        }

        return (stream.toByteArray());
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
        // Clears every field that parse sets, so nothing from an earlier message on this reused
        // instance survives a parse that stops early.
        messageId = 0;
        setServerName(null);
        challenge = null;
        errorMessage = null;
        result = null;
    }

    /**
     * parse
     *
     * @param bytes
     */
    public void parse(byte[] bytes)
    {
        // Reads in the same order toByteArray writes; the first three ints are read only to
        // advance past them.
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

            setServerName(serverName);

            challenge = readString(stream);
            errorMessage = readString(stream);
            result = readString(stream);
        } // try
        catch (Exception e)
        {
            // A failed read leaves the fields read so far with their new values and the rest as
            // reset left them.
            Log2.err(e);
        }
    }

    /**
     * getErrorMessage
     */
    public String getErrorMessage()
    {
        return errorMessage;
    }

    /**
     * setErrorMessage
     */
    public void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

} // AuthenticationMessageIBTK
