/*
 * Turns raw authentication payloads into message objects. The constructor creates one long-lived
 * instance per message class. parseMessage peeks at the class id, held in the second big-endian
 * int of the payload, then resets and reparses the matching instance and returns it. Because
 * instances are reused, a returned message is overwritten by the next parseMessage call for the
 * same class id, so it should be processed before the next payload of that class is parsed.
 */
package com.connection.auth2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import text.Log2;
import text.Logger;

/**
 * AuthenticationMessageReceiver
 */
public class AuthenticationMessageReceiver
{
    /**
     * Used here for header read errors and handed to every message instance as its logger.
     */
    public final Logger session;

    public final AuthenticationMessageSWTKLegacy legacyMessage;
    public final AuthSessionMessage neutralMessage;
    public final XYZAuthMessage secureConnectMessage;
    public final AuthenticationMessageTST tstMessage;
    public final AuthenticationMessageSWTK swtkMessage;
    public final AuthenticationMessageSWCR swcrMessage;
    public final AuthenticationMessageST stMessage;
    public final AuthenticationMessageIBTK ibtkMessage;

  
    /**
     * Constructor
     */
    public AuthenticationMessageReceiver(Logger session)
    {
        this.session = session;
        this.legacyMessage = new AuthenticationMessageSWTKLegacy(session);
        this.neutralMessage = new AuthSessionMessage(session);
        this.secureConnectMessage = new XYZAuthMessage(session);
        this.tstMessage = new AuthenticationMessageTST(session);
        this.swtkMessage = new AuthenticationMessageSWTK(session);
        this.swcrMessage = new AuthenticationMessageSWCR(session);
        this.stMessage = new AuthenticationMessageST(session);
        this.ibtkMessage = new AuthenticationMessageIBTK(session);
    }

    /**
     * read32BitInt
     *
     * @param buffer byte[4], big endian
     */
    public static int read32BitInt(byte[] buffer)
    {
        // Masking with 0xFF stops sign extension, so a byte of 0x80 contributes 0x80 and not
        // 0xFFFFFF80. Example: {0x00,0x00,0x01,0x02} gives 258, and {0xFF,0xFF,0xFF,0xFF} gives -1
        // because the top byte lands in the sign bit.
        int num = 0;
        int _byte0 = buffer[0] & 0xFF;
        int _byte1 = buffer[1] & 0xFF;
        int _byte2 = buffer[2] & 0xFF;
        int _byte3 = buffer[3] & 0xFF;

        num = num | (_byte0 << 24);
        num = num | (_byte1 << 16);
        num = num | (_byte2 << 8);
        num = num | _byte3;

        return (num);
    }

    /**
     * readIntFrom
     *
     * @param stream InputStream
     */
    public static int readIntFrom(InputStream stream) throws IOException
    {
        byte[] b = new byte[4]; // 4 bytes
        // The count returned by read is not checked: if fewer than four bytes remain, the unread
        // positions keep the zeros of the new array.
        stream.read(b, 0, b.length);
        return (read32BitInt(b));
    }// readIntFrom


    /**
     * fromByteArray
     *
     * @param remoteCommand byte[]
     */
    public AuthenticationMessage parseMessage(byte[] remoteCommand)
    {
        // This stream is used only to peek at the header; each message parses the full array again
        // from its start.
        ByteArrayInputStream stream = new ByteArrayInputStream(remoteCommand);
        AuthenticationMessage result = null;
        try
        {
            // payload version
            readIntFrom(stream);

            int classId = readIntFrom(stream);

            // class version
            readIntFrom(stream);

            // Class ids 770 to 777 map one-to-one to the eight instances, and each is reset before
            // it is reparsed so that no old field values carry over.
            switch (classId)
            {
                case 770:
                    legacyMessage.reset();
                    legacyMessage.parse(remoteCommand);
                    result = legacyMessage;
                    break;

                case 771:
                    neutralMessage.reset();
                    neutralMessage.parse(remoteCommand);
                    result = neutralMessage;
                    break;

                case 772:
                    stMessage.reset();
                    stMessage.parse(remoteCommand);
                    result = stMessage;
                    break;

                case 773:
                    tstMessage.reset();
                    tstMessage.parse(remoteCommand);
                    result = tstMessage;
                    break;

                case 774:
                    swtkMessage.reset();
                    swtkMessage.parse(remoteCommand);
                    result = swtkMessage;
                    break;

                case 775:
                    swcrMessage.reset();
                    swcrMessage.parse(remoteCommand);
                    result = swcrMessage;
                    break;

                case 776:
                    ibtkMessage.reset();
                    ibtkMessage.parse(remoteCommand);
                    result = ibtkMessage;
                    break;

                case 777:
                    secureConnectMessage.reset();
                    // This class is filled through fromByteArray rather than parse.
                    secureConnectMessage.fromByteArray(remoteCommand);
                    result = secureConnectMessage;
                    break;

                // An unknown class id leaves result null, so callers get null back and must handle
                // it.
                default:
                    break;
            } // switch
        } // try
        catch (Exception e)
        {
            // A failure while reading the header is logged through the session logger and null is
            // returned.
            session.err("AuthenticationMessageReceiver.fromByteArray: " + Log2.describe(e), e);
        }

        return (result);
    }
}// AuthenticationMessageReceiver
