/*
 * Contract for handling one camera frame buffer with two overlay targets, and for stopping.
 */
package camera.processing;

import atws.camera.GraphicOverlay;

import java.nio.ByteBuffer;

public interface FrameProcessor {

    void process(ByteBuffer frame, FileSink mGraphicOverlay, GraphicOverlay graphicOverlay);
    void stop();
}
