/*
 * Stores, fetches and removes objects in an S3-style bucket over HTTP using query-string signed
 * URLs, with each signature supplied by a remote signing service rather than computed locally.
 * Each public operation builds a newline-separated string to sign, wraps it in a SignRequest, and
 * sends it through ConnectionController. The SignCallback then hands the single returned
 * SignResponse to a task on CloudWorkerThread, which builds the URL from baseUrl, bucket, path,
 * signature, expiry and accessKeyId and performs the PUT, GET or DELETE. Object keys are the
 * hex-encoded device pin, a dot and the object name; uploads pass through StreamCodec's encoder
 * and downloads through its decoder. Progress, cancellation and errors all flow through the
 * caller's callback, which is checked between steps and given a close task so a cancel can abort a
 * blocked transfer.
 */
package cloud;

import control.ConnectionController;

import dc.SignCallback;
import dc.SignRequest;
import dc.SignResponse;
import http.HttpConnection;
import http.StreamCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import utils.DelimitedVector;
import utils.Logger2;
import utils.StringUtils;

/**
 * Implements access to Amazon s3 using server-side signed URLs for security.
 */
public class S3StorageManager extends CloudStorage
{
    /**
     * Appended to every signed URL as the AWSAccessKeyId parameter.
     */
    public final String accessKeyId;
    /**
     * Hex encoding of the device pin, placed before a dot and the object name in every object
     * path, so all of one device's objects share this prefix.
     */
    public final String filePrefix;
    /**
     * Passed unchanged into every SignRequest this class sends.
     */
    public final boolean encrypted;
    /**
     * Endpoint with a scheme always present; signed URLs are built by appending bucket, path and
     * query to it.
     */
    public final String baseUrl;

    public S3StorageManager(String endpoint, String accessKeyId, String devicePin, boolean encrypted)
    {
        this.accessKeyId = accessKeyId;
        this.filePrefix = CloudStorage.encodeHex(devicePin);
        this.encrypted = encrypted;

        // In local-testing mode the given endpoint is ignored and a fixed local http endpoint is
        // used instead.
        endpoint = CloudStorage.isLocalTesting() ? "http://10.0.2.2:8080" : endpoint;

        this.baseUrl = (endpoint.toLowerCase().startsWith("http")
                ? "" : "https://")
                + endpoint;
        // Only a masked form of the pin reaches the log.
        Logger2.info("S3StorageManager initialized for user " +
                StringUtils.mask(devicePin));
    }

    @Override
    public String getEndpoint()
    {
        return "/sd.ibllc";
    }

    /**
     * Synchronous first half of an upload: encodes the data, asks for a signature and returns; the
     * PUT itself happens later in uploadFile once the signing reply arrives. Exceptions from
     * encoding or sending are reported through the callback instead of thrown.
     */
    @Override
    public void uploadObject(final String objectName, final byte[] objectData, final UploadCallback callback)
    {
        try
        {
            callback.addProgress(10);
            if (callback.isCancelled())
                return;

            // Encoding must happen before the signature request, because the string to sign
            // contains a value computed from the encoded bytes.
            final PutDataHolder holder = createPutRequest(objectName, objectData);
            if (callback.isCancelled())
                return;

            DelimitedVector blocks = toBlockList(new SignRequest(holder.getRequestString(), encrypted));
            ConnectionController.getInstance().sendDcRequest(blocks, new SignCallback()
            {
                @Override
                public void onError(String error)
                {
                    callback.report(error);
                }

                @Override
                public void onResponse(DelimitedVector block)
                {
                    // Hands the transfer to the worker thread rather than running HTTP inside the
                    // signing callback.
                    uploadAsync(block, holder, callback);
                }
            });
            // Added after sendDcRequest returns; getSignedBlock adds another 15 when the reply is
            // handled.
            callback.addProgress(15);
        }
        catch (Exception e)
        {
            Logger2.logException(e);
            callback.report(e.getMessage());
        }
    }

    /**
     * objectFilePath acts as the bucket part: it prefixes the object path both in the string to
     * sign and in the URL, unlike upload and delete, which use the fixed bucket literal.
     */
    @Override
    public void downloadFromBucket(final String objectName, String objectFilePath, final DownloadCallback callback)
    {
        try
        {
            callback.addProgress(10);
            if (callback.isCancelled())
                return;

            final String path = objectFilePath;

            final GetDataHolder holder = createGetRequest(objectName, path);
            if (callback.isCancelled())
                return;

            DelimitedVector blocks = toBlockList(new SignRequest(holder.getRequestString(), encrypted));
            ConnectionController.getInstance().sendDcRequest(blocks, new SignCallback()
            {
                @Override
                public void onError(String error)
                {
                    callback.report(error);
                }

                @Override
                public void onResponse(DelimitedVector block)
                {
                    downloadAsync(block,holder,path,callback);

                }
            });

            callback.addProgress(15);
        }
        catch (Exception e)
        {
            Logger2.logException(e);
            callback.report(e.getMessage());
        }
    }

    @Override
    public void deleteObject(final String objectName, final CompletionCallback callback)
    {
        try
        {
            callback.addProgress(10);
            // The signed resource includes the bucket; for filePrefix P and object "notes" it is
            // "/cl.ibllc/P.notes".
            String filePath = "/cl.ibllc/" + filePrefix + "." +
                    objectName;
            // Same field layout as the PUT string but with empty MD5 and content-type fields, e.g.
            // "DELETE\n\n\n600\n/cl.ibllc/P.notes".
            String requestString = "DELETE\n\n\n600\n" + filePath
            ;

            if (callback.isCancelled())
                return;
            DelimitedVector blocks = toBlockList(new SignRequest(requestString, encrypted));
            ConnectionController.getInstance().sendDcRequest(blocks, new SignCallback()
            {
                @Override
                public void onError(String error)
                {
                    callback.report(error);
                }

                @Override
                public void onResponse(DelimitedVector block)
                {
                    // deleteFile rebuilds the path without bucket from objectName, since only the
                    // bucket-qualified form exists here.
                    deleteAsync(block, callback, objectName);

                }
            });
            callback.addProgress(15);
        }
        catch (Exception e)
        {
            Logger2.logException(e);
            callback.report(e.getMessage());
        }
    }

    /**
     * Produces everything the PUT needs before signing: the encoded payload, the object path, the
     * value sent as Content-Md5, and the string passed to the signer.
     */
    public final PutDataHolder createPutRequest(String objectName, byte[] objectData) throws IOException {
        // Prepare the object data
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        //encode the stream to be save in the Amazon S3
        OutputStream encodedStream = StreamCodec.getInstance().encodeStream(bos);
        //Write the data
        encodedStream.write(objectData);
        encodedStream.flush();
        // Closing finishes the encoder so any buffered or trailing output lands in bos before
        // toByteArray reads it.
        encodedStream.close();

        final PutDataHolder holder = new PutDataHolder();

        // Path without bucket, e.g. "/P.notes"; the bucket is prepended separately in the string
        // to sign and in the URL.
        String filePath = "/" + filePrefix + "." +
                objectName;
        holder.setFilePath(filePath);
        holder.setContent(bos.toByteArray());

        // The stored value is ByteEncoder's text form of encryptBytes over the encoded content;
        // the same string is signed here and sent as the Content-Md5 header in uploadFile, so the
        // two stay identical.
        String md5 = new String(utils.ByteEncoder.encode(encryptBytes(holder.getContent())));
        holder.setMd5Base64(md5);
        // Fields in order: method, the value above, content type, the constant 600, and the
        // bucket-qualified path; the content type matches the Content-Type header uploadFile
        // sends.
        String string = "PUT\n" + md5 +
                "\nbinary/octet-stream\n600\n/cl.ibllc" + holder.getFilePath();
        holder.setRequestString(string);
        return holder;
    }

    public final void uploadAsync(final DelimitedVector blocks, final PutDataHolder holder, final UploadCallback callback)
    {
        CloudWorkerThread.getInstance().execute(new Runnable()
        {
            @Override
            public void run() {
                uploadFile(blocks, holder, callback);
            }
        });
    }

    /**
     * Worker-thread half of an upload: checks the signing reply, builds the signed URL and streams
     * the encoded content in 1024-byte writes, reporting success only on HTTP 200. Any
     * cancellation makes it return without reporting.
     */
    public final void uploadFile(DelimitedVector blocks, PutDataHolder holder , UploadCallback callback)
    {
        String url;
        OutputStream request = null;
        HttpConnection connection = null;

        if (callback.isCancelled())
            return;

        // A null result means getSignedBlock has already reported the error, so nothing more is
        // reported here.
        SignResponse signResponse = getSignedBlock(blocks,callback);
        if(signResponse == null)
        {
            return;
        }

        try
        {
            int totalSize = holder.getContent().length;

            url = buildSignedUrl(holder.getFilePath(), signResponse.getSignature(),
                    "/cl.ibllc", signResponse.getExpires());
            // The full URL carries the signature, so it is logged only when URL logging is
            // enabled.
            Logger2.debug("S3: Opening URL connection to upload " +
                    (CloudStorage.isUrlLoggingEnabled() ? url : holder.getFilePath()), true);

            Hashtable headers = new Hashtable();
            headers.put("Content-Md5", holder.getMd5Base64());
            headers.put("Content-Type", "binary/octet-stream");

            int result = -1;
            int retries = 0;
            if (callback.isCancelled())
                return;
            callback.addProgress(30);
            Logger2.debug("S3: Starting file upload", true);

            // Another attempt is made only while the response code is negative, up to three
            // attempts, and each attempt reopens the connection and resends the whole body; any
            // non-negative code, including errors, ends the loop.
            while (result < 0 && retries < 3)
            {
                if (callback.isCancelled())
                    return;

                connection = HttpConnection.openUpload(url, "PUT", headers);
                request = connection.getOutputStream();
                // The close task lets a cancel close the connection and unblock a pending write;
                // the resulting exception reaches the catch, which logs it as a cancellation.
                callback.setCancelCallback(createCloseTask(connection));

                int uploadByteOffset = 0;
                while (uploadByteOffset < totalSize)
                {
                    if (callback.isCancelled())
                        return;

                    // Example with 2500 bytes: writes of 1024, 1024 and 452 at offsets 0, 1024 and
                    // 2048, reporting 1024, 2048 and 2500 of 2500.
                    int bytesToUpload = Math.min(1024, totalSize - uploadByteOffset);
                    request.write(holder.getContent(), uploadByteOffset, bytesToUpload);

                    callback.updateProgress(uploadByteOffset + bytesToUpload, totalSize, 25);
                    // Adding the full 1024 steps past totalSize after the last, shorter chunk,
                    // which simply ends the loop.
                    uploadByteOffset += 1024;
                }
                request.flush();

                if (callback.isCancelled())
                    return;

                // Read only after the whole body has been written and flushed.
                result = connection.getResponseCode();
                try { request.close(); } catch (IOException e) {}
                try { connection.close(); } catch (IOException e) {}
                // Nulling after closing keeps the finally block from closing them a second time.
                request = null;
                connection = null;
                retries++;
            }

            callback.addProgress(25);

            // Only 200 counts as success; a code still negative after three attempts is reported
            // here as well.
            if(result != 200)
            {
                Logger2.warn("S3: Error: response code after upload = " + result);
                callback.report("Unexpected response code: " + result);
                return;
            }

            if (callback.isCancelled())
                return;

            callback.addProgress(5);
            callback.onSuccess();
        }
        catch (Exception e)
        {
            if (callback.isCancelled())
                Logger2.notice("S3: file upload has been cancelled");
            else
            {
                Logger2.error("S3: Error, can't upload: ", e);
                callback.report(e.getMessage());
            }
        }
        finally
        {
            // Covers returns and exceptions in the middle of an attempt, while the stream and
            // connection are still open.
            if (request != null)
                try { request.close(); } catch (IOException ex) {}
            if (connection != null)
                try {connection.close(); } catch (IOException ex) {}
        }
    }

    public final void downloadAsync(final DelimitedVector blocks, final GetDataHolder holder, final String objectPath, final DownloadCallback callback)
    {
        CloudWorkerThread.getInstance().execute(new Runnable()
        {
            @Override
            public void run() {
                downloadFile(blocks, holder, objectPath, callback);
            }
        });
    }

    /**
     * Worker-thread half of a download. On 200 it reports only the content length to an
     * ObjectProgressCallback, or otherwise reads and decodes the whole body into memory for
     * onData; 404 ends with onComplete and any other code is reported.
     */
    public final void downloadFile(DelimitedVector blocks, GetDataHolder holder, String objectPath, DownloadCallback callback)
    {
        String url;
        InputStream in = null;
        HttpConnection connection = null;

        ByteArrayOutputStream baos = null;

        if (callback.isCancelled())
            return;

        SignResponse signResponse = getSignedBlock(blocks,callback);
        if(signResponse == null)
        {
            return;
        }

        try
        {
            // Callers implementing ObjectProgressCallback get a size-only path instead of the
            // body.
            final ObjectProgressCallback ds = (callback instanceof ObjectProgressCallback)?(ObjectProgressCallback)callback:null;

            url = buildSignedUrl(holder.getFilePath(), signResponse.getSignature(),
                    objectPath, signResponse.getExpires());
            Logger2.debug("S3: Opening URL connection to download " +
                    (CloudStorage.isUrlLoggingEnabled() ? url : holder.getFilePath()), true);

            Hashtable headers = new Hashtable();
            // Sent empty, matching the empty content-type field in the GET string to sign.
            headers.put("Content-Type", "");

            if(ds!=null)
                headers.put(ds.getObjectKey(), "");

            int result = -1;
            int retries = 0;
            // Same retry rule as upload: a new connection is opened only while the code is
            // negative, at most three times, and the previous one is closed first.
            while (result < 0 && retries < 3)
            {
                if (connection != null)
                {
                    try { connection.close(); } catch (IOException ex) {}
                    connection = null;
                }

                if (callback.isCancelled())
                    return;

                connection = HttpConnection.open(url, "GET", headers);
                result = connection.getResponseCode();
                retries++;
            }

            Logger2.info("S3: Response code during downloading = " + result);

            if (callback.isCancelled())
                return;
            callback.addProgress(30);

            if (result == 200)
            {
                if(ds!=null)
                {
                    // With a non-empty key the server's content length is passed on; without one
                    // the length is set to Long.MAX_VALUE.
                    if(text.StringUtils.hasText(ds.getObjectKey()))
                    {
                        ds.setContentLength(connection.getContentLengthLong());
                    }
                    else
                    {
                        Logger2.warn("S3StorageManager: no field name in request.");
                        ds.setContentLength(Long.MAX_VALUE);
                    }

                    // The body is never read on this path; the finally block closes the
                    // connection.
                    return;
                }

                baos = new ByteArrayOutputStream();
                // Progress counts raw network bytes before decoding, so it is measured against the
                // encoded Content-Length rather than the decoded size.
                ProgressInputStream progress = new ProgressInputStream(connection.getInputStream());
                in = StreamCodec.getInstance().decodeStream(progress);
                // From here a cancel closes the connection, which makes a blocked read throw into
                // the catch block.
                callback.setCancelCallback(createCloseTask(connection));

                byte[] buffer = new byte[1024];
                int bytesRead = -1;
                int totalSize = connection.getContentLength();

                int curbytes = 0;
                // Stops at end of stream or on cancellation; after a cancellation the check below
                // returns without calling onData.
                while ((bytesRead = in.read(buffer)) >= 0 && !callback.isCancelled())
                {
                    if (callback.isCancelled())
                        return;

                    baos.write(buffer, 0, bytesRead);
                    // Skips a report when the decoder returned data without any new raw bytes
                    // being counted.
                    if (curbytes != progress.getBytesRead())
                    {
                        callback.updateProgress(progress.getBytesRead(), totalSize, 25);
                        curbytes = progress.getBytesRead();
                    }
                }

                if (callback.isCancelled())
                    return;
                callback.addProgress(25);
                Logger2.debug("S3: Download is complete", true);

                // Closing a ByteArrayOutputStream keeps its contents, so toByteArray below still
                // returns the data.
                baos.close();

                if (callback.isCancelled())
                    return;
                callback.addProgress(5);

                // The full decoded contents are dumped only when debug logging is on.
                if (Logger2.isDebugLogging())
                {
                    Logger2.dump("Watchlists download file contents \n");
                    Logger2.dump(baos.toString());
                }
                callback.onData(baos.toByteArray());
            }
            else if (result == 404)
            {
                // A missing object ends the operation with completion and no data.
                callback.onComplete();
            }
            else
            {
                Logger2.warn("S3: Failed, response code was " + result);
                callback.report("Unexpected response code: " + result);
            }
        }
        catch (Exception e)
        {
            if (callback.isCancelled())
                Logger2.notice("S3: file download has been canceled");
            else
            {
                Logger2.error("S3: Error, could not download", e);
                callback.report(e.getMessage());
            }
        }
        finally
        {
            // Close failures are swallowed so the connection below is still closed.
            try
            {
                if (in != null)
                    try { in.close(); } catch (Exception ex) {}
                if (baos != null)
                    baos.close();

            } catch (Exception ex) {}

            if (connection != null)
                try { connection.close(); } catch (IOException ex) {}
        }
    }

    public final void deleteAsync(final DelimitedVector blocks, final CompletionCallback callback, final String objectName)
    {
        CloudWorkerThread.getInstance().execute(new Runnable()
        {
            @Override
            public void run() {
                deleteFile(blocks, callback, objectName);
            }
        });
    }

    /**
     * Worker-thread half of a delete: signs the URL against the fixed bucket for the rebuilt
     * object path and treats only HTTP 204 as success.
     */
    public final void deleteFile(DelimitedVector blocks, CompletionCallback callback, String objectName)
    {
        String url;
        HttpConnection connection = null;

        if (callback.isCancelled())
            return;

        SignResponse signResponse = getSignedBlock(blocks,callback);
        if(signResponse == null)
        {
            return;
        }

        try
        {
            url = buildSignedUrlWithQuery("/" + filePrefix + "." + objectName, signResponse.getSignature(),
                    "/cl.ibllc", signResponse.getExpires(), null);
            // Without URL logging only a generic label is logged, not even the path.
            Logger2.debug("S3: Opening URL connection to delete " +
                    (CloudStorage.isUrlLoggingEnabled() ? url : "user file"), true);

            int result = -1;
            int retries = 0;
            // Same retry rule as upload and download: reopen only while the code is negative, at
            // most three attempts.
            while (result < 0 && retries < 3)
            {
                if (connection != null)
                {
                    try { connection.close(); } catch (IOException ex) {}
                    connection = null;
                }

                if (callback.isCancelled())
                    return;

                connection = HttpConnection.open(url, "DELETE", null);
                result = connection.getResponseCode();
                retries++;
            }

            callback.addProgress(30);
            Logger2.debug("S3: Response code during delete = " + result, true);

            if (callback.isCancelled())
                return;

            // 204 is the only success code here; a 200 would be reported as an unexpected
            // response.
            if (result == 204)
            {
                callback.addProgress(25);
                if (callback.isCancelled())
                    return;

                callback.addProgress(5);
                callback.onSuccess();
            }
            else
            {
                Logger2.warn("S3: Failed, response code was " + result);
                callback.report("Unexpected response code: " + result);
            }
        }
        catch (Exception e)
        {
            if (callback.isCancelled())
                Logger2.notice("S3: delete file has been cancelled");
            else
            {
                Logger2.error("S3: Error, can not delete file", e);
                callback.report(e.getMessage());
            }
        }
        finally
        {
            if (connection != null)
                try { connection.close(); } catch (IOException ex) {}
        }
    }

    /**
     * Wraps closing a connection as a Runnable so the callback can run it on cancel; close errors
     * are ignored.
     */
    public final Runnable createCloseTask(final HttpConnection conn)
    {
        Runnable r = new Runnable() {
            @Override
            public void run()
            {
                try { conn.close(); } catch (IOException e) {}
            }
        };
        return r;
    }

    /**
     * The signing service takes a list of requests; each operation here sends exactly one.
     */
    public final DelimitedVector toBlockList(SignRequest e)
    {
        DelimitedVector v = new DelimitedVector(1);
        v.add(e);
        return v;
    }

    /**
     * Adds 15 progress, then accepts only a single-element reply whose error text is empty;
     * otherwise it reports the problem and returns null, which callers treat as a stop. Element 0
     * is cast to SignResponse.
     */
    public final SignResponse getSignedBlock(final DelimitedVector blocks, ProgressTracker callback)
    {
        callback.addProgress(15);
        if(blocks.size()==1) {
            SignResponse signResponse = (SignResponse) blocks.get(0);
            if (!text.StringUtils.hasText(signResponse.getError())) {
                return signResponse;
            }
            else {
                callback.report("Sign response error: " +
                        signResponse.getError());
                return null;
            }
        } else {
            callback.report("Unexpected size of block responses: " + blocks.size());
            return null;
        }
    }

    public final GetDataHolder createGetRequest(String objectName, String path)
    {
        final GetDataHolder holder = new GetDataHolder();
        String filePath = "/" + filePrefix + "." +
                objectName;
        holder.setFilePath(filePath);
        // The caller's path serves as the bucket: for path B and object "notes" the string is
        // "GET\n\n\n600\nB/P.notes".
        String requestString = "GET\n\n\n600\n" + path + holder.filePath;
        holder.setRequestString(requestString);
        return holder;
    }

    public final String buildSignedUrl(String filePath, String signature, String bucket, long expires)
    {
        return buildSignedUrlWithQuery(filePath, signature, bucket, expires, null);
    }

    @Override
    public String getBucket()
    {
        // The same literal serves as the bucket in the upload and delete strings to sign and URLs.
        return "/cl.ibllc";
    }

    /**
     * Parameters follow a fixed order: Signature, Expires, AWSAccessKeyId, then the extra query
     * only if it has text; a null query adds nothing.
     */
    public final String buildSignedUrlWithQuery(String filePath, String signature, String bucket, long expires, String query)
    {
        StringBuilder sb = new StringBuilder(baseUrl);
        sb.append(bucket).append(filePath);
        sb.append("?Signature=").append(signature);
        sb.append("&Expires=").append(expires);
        sb.append("&AWSAccessKeyId=").append(accessKeyId);
        if(text.StringUtils.hasText(query)) {
            sb.append("&").append(query);
        }
        return sb.toString();
    }

    /**
     * Adds the encoded payload and the Content-Md5 value to the path and string to sign carried by
     * GetDataHolder.
     */
    public static class PutDataHolder extends GetDataHolder
    {
        public byte[] contentToUpload;
        public String md5Base64;

        public void setContent(byte[] content)
        {
            this.contentToUpload = content;
        }

        public byte[] getContent()
        {
            return contentToUpload;
        }

        public String getMd5Base64()
        {
            return md5Base64;
        }

        public void setMd5Base64(String md5base64)
        {
            this.md5Base64 = md5base64;
        }

        /**
         * Logs the payload length rather than its bytes.
         */
        @Override
        public String toString()
        {
            return "PutDataHolder{" +
                    "contentToUpload.len='" + contentToUpload.length + '\'' +
                    ", md5base64='" + md5Base64 + '\'' +
                    '}';
        }
    }

    /**
     * Carries the object path without bucket and the string to sign from request building to the
     * worker-thread transfer.
     */
    public static class GetDataHolder
    {
        public String filePath;
        public String requestString;

        public String getFilePath()
        {
            return filePath;
        }

        public void setFilePath(String filePath)
        {
            this.filePath = filePath;
        }

        public String getRequestString()
        {
            return requestString;
        }

        public void setRequestString(String requestString)
        {
            this.requestString = requestString;
        }

        @Override
        public String toString()
        {
            return "GetDataHolder{" +
                    "requestString='" + requestString + '\'' +
                    ", filePath='" + filePath + '\'' +
                    '}';
        }
    }

    /**
     * Pass-through stream that counts the bytes returned by its read calls; skip, mark and reset
     * go straight to the source and leave the count unchanged.
     */
    public static class ProgressInputStream extends InputStream
    {
        public ProgressInputStream(InputStream in)
        {
            source = in;
        }

        public int read() throws IOException
        {
            int b = source.read();
            // A result of -1 marks end of stream and is not counted.
            if (b >= 0)
            {
                bytesRead++;
                onBytesRead();
            }
            return b;
        }

        public int read(byte[] buffer, int offset, int length) throws IOException
        {
            int n = source.read(buffer, offset, length);
            // Only positive counts are added, so end of stream and zero-length reads leave the
            // total unchanged.
            if (n > 0)
            {
                bytesRead += n;
                onBytesRead();
            }
            return n;
        }

        public int read(byte[] buffer) throws IOException
        {
            // Routed through the three-argument read so bulk reads are counted exactly once.
            return read(buffer, 0, buffer.length);
        }

        public int getBytesRead() {
            return bytesRead;
        }

        @Override
        public int available() throws IOException {
            return source.available();
        }

        @Override
        public void close() throws IOException {
            source.close();
        }

        /**
         * Empty hook called after every counted read; subclasses can override it.
         */
        public void onBytesRead() {}

        @Override
        public synchronized void mark(int readlimit) {
            source.mark(readlimit);
        }

        @Override
        public boolean markSupported() {
            return source.markSupported();
        }

        @Override
        public synchronized void reset() throws IOException {
            source.reset();
        }

        @Override
        public long skip(long n) throws IOException {
            return source.skip(n);
        }

        /**
         * Running total as an int, so it wraps after Integer.MAX_VALUE bytes.
         */
        public int bytesRead;
        public InputStream source;
    }
}
