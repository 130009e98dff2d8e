package atws.camera;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;

/**
 * The scanning screen's state across configuration changes: where the workflow stands, the
 * barcode found, and whether the camera is live.
 */
public class CameraWorkflowModel extends ViewModel {

    public enum WorkflowState {
        NOT_STARTED,
        DETECTING,
        DETECTED
    }

    private final MutableLiveData<WorkflowState> m_workflowState = new MutableLiveData<>();
    private final MutableLiveData<FirebaseVisionBarcode> m_detectedBarcode = new MutableLiveData<>();
    private volatile boolean m_cameraLive;

    public MutableLiveData<WorkflowState> getWorkflowState() {
        return m_workflowState;
    }

    public MutableLiveData<FirebaseVisionBarcode> getDetectedBarcode() {
        return m_detectedBarcode;
    }

    /** Sets the state from any thread; observers see it on the main thread. */
    public void setWorkflowState(WorkflowState workflowState) {
        m_workflowState.postValue(workflowState);
    }

    /** The barcode found: detection ends and observers get it. */
    public void onBarcodeDetected(FirebaseVisionBarcode barcode) {
        m_workflowState.postValue(WorkflowState.DETECTED);
        m_detectedBarcode.postValue(barcode);
    }

    public boolean isCameraLive() {
        return m_cameraLive;
    }

    public void markCameraLive() {
        m_cameraLive = true;
    }

    public void markCameraFrozen() {
        m_cameraLive = false;
    }
}
