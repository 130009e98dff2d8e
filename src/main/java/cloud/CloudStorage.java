package cloud;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Storage of the user's files (watchlists, scanners) in the cloud. Transfers report progress and
 * their end through the callbacks below.
 */
public abstract class CloudStorage {
    /** Setting that names the storage endpoint; the default is the public S3 endpoint. */
    public static final String ENDPOINT_PROPERTY = "cloud.storage.endpoint";
    /** Setting that names the access key id that the signed URLs carry. */
    public static final String ACCESS_KEY_PROPERTY = "cloud.storage.accessKeyId";
    /** Setting that turns on logging of full signed URLs. */
    public static final String URL_LOGGING_PROPERTY = "cloud.storage.logUrls";
    /** Setting that points storage at the emulator host's test server. */
    public static final String LOCAL_TESTING_PROPERTY = "cloud.storage.localTesting";

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public abstract String getEndpoint();

    public abstract String getBucket();

    public abstract void uploadObject(String objectName, byte[] objectData, UploadCallback callback);

    public abstract void downloadFromBucket(String objectName, String objectFilePath, DownloadCallback callback);

    public abstract void deleteObject(String objectName, CompletionCallback callback);

    /** Downloads the object from the user files bucket. */
    public void downloadObject(String objectName, DownloadCallback callback) {
        downloadFromBucket(objectName, getBucket(), callback);
    }

    /** The storage of the logged in user. */
    public static CloudStorage create(String userName, String serverName, String serverLabel, String lastErrorText) {
        return createStorage(userName, serverName, serverLabel, lastErrorText, false);
    }

    /** The storage of the given user; paper storage keeps its files unencrypted like the live one. */
    public static CloudStorage createStorage(String userName, String serverName, String serverLabel, String lastErrorText, boolean paper) {
        String endpoint = System.getProperty(ENDPOINT_PROPERTY, "s3.amazonaws.com");
        String accessKeyId = System.getProperty(ACCESS_KEY_PROPERTY, "");
        return new S3StorageManager(endpoint, accessKeyId, userName == null ? "" : userName.toLowerCase(), false);
    }

    public static boolean isLocalTesting() {
        return Boolean.getBoolean(LOCAL_TESTING_PROPERTY);
    }

    public static boolean isUrlLoggingEnabled() {
        return Boolean.getBoolean(URL_LOGGING_PROPERTY);
    }

    /** The UTF-8 bytes of the text as lower case hex, "" for null. */
    public static String encodeHex(String text) {
        if (text == null) {
            return "";
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[2 * i] = HEX[(bytes[i] >> 4) & 0xF];
            out[2 * i + 1] = HEX[bytes[i] & 0xF];
        }
        return new String(out);
    }

    /** Hides a sensitive value in logs. */
    public static String mask(String value) {
        return privacy.Masker.mask(value);
    }

    /** The MD5 digest of the content, as the Content-MD5 header of an upload needs it. */
    public byte[] encryptBytes(byte[] content) {
        try {
            return MessageDigest.getInstance("MD5").digest(content);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Progress of one transfer, 0 to 100, and its cancellation. report hands a failure on as a
     * status.
     */
    public abstract static class ProgressTracker {
        private int m_progress;
        private volatile boolean m_cancelled;
        private Runnable m_cancelCallback;

        public int getProgress() {
            return m_progress;
        }

        public void addProgress(int delta) {
            m_progress = Math.min(100, m_progress + delta);
            onProgress(m_progress);
        }

        /** Moves progress within a share of the whole as done of total bytes are through. */
        public void updateProgress(long done, long total, int share) {
            if (total <= 0) {
                return;
            }
            int base = m_progress;
            int within = (int) Math.min(share, done * share / total);
            onProgress(Math.min(100, base + within));
        }

        public boolean isCancelled() {
            return m_cancelled;
        }

        public boolean isCanceled() {
            return m_cancelled;
        }

        /** Cancels the transfer; the cancel task, if one is set, closes its connection. */
        public void cancel() {
            m_cancelled = true;
            Runnable task = m_cancelCallback;
            if (task != null) {
                task.run();
            }
        }

        public void setCancelCallback(Runnable cancelCallback) {
            m_cancelCallback = cancelCallback;
        }

        /** Makes the tracker ready for a new transfer: no progress, not cancelled, no cancel task. */
        public void reset() {
            m_progress = 0;
            m_cancelled = false;
            m_cancelCallback = null;
        }

        public void report(String status) {
            onStatus(status);
        }

        public void onStatus(String status) {
        }

        public void onProgress(int progressPercent) {
        }
    }

    /** A transfer that ends in success or a failure status. */
    public abstract static class CompletionCallback extends ProgressTracker {
        public abstract void onSuccess();
    }

    public abstract static class UploadCallback extends CompletionCallback {
    }

    /** An upload whose failure arrives as its status. */
    public abstract static class FailureCallback extends UploadCallback {
    }

    /** A download: its data, or onComplete when the object doesn't exist; failures go to onFailure. */
    public abstract static class DownloadCallback extends ProgressTracker {
        public abstract void onData(byte[] data);

        /** The object was not found. */
        public abstract void onComplete();

        @Override
        public void onStatus(String status) {
            onFailure(status);
        }

        public void onFailure(String reason) {
            onError(reason);
        }

        public void onError(String errMsg) {
        }
    }

    public abstract static class DataCallback extends DownloadCallback {
    }

    /** Reads one response header of the object instead of its content. */
    public abstract static class ObjectProgressCallback extends DownloadCallback {
        /** The name of the header to read. */
        public abstract String getObjectKey();

        public abstract void onBytesRead(long bytesRead);

        public void setContentLength(long contentLength) {
            onBytesRead(contentLength);
        }
    }
}
