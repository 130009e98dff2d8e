package camera.processing;

/**
 * What a frame processor needs to know of a camera frame besides its bytes: its size, its
 * rotation and the facing of the camera that took it.
 */
public class FileSink {
    private final int m_width;
    private final int m_height;
    private final int m_rotation;
    private final int m_cameraFacing;

    public FileSink(int width, int height, int rotation, int cameraFacing) {
        m_width = width;
        m_height = height;
        m_rotation = rotation;
        m_cameraFacing = cameraFacing;
    }

    public int getWidth() {
        return m_width;
    }

    public int getHeight() {
        return m_height;
    }

    public int getRotation() {
        return m_rotation;
    }

    public int getCameraFacing() {
        return m_cameraFacing;
    }
}
