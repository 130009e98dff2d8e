/*
 * Scans a barcode with the camera and returns its raw text to the caller as the activity result.
 * onResume checks the camera permission, then startDetection installs a frame processor and moves
 * the CameraWorkflowModel to DETECTING. The state observer starts the preview on DETECTING and
 * stops it on DETECTED. When the model publishes a detected barcode, the activity sets RESULT_OK
 * with the text and finishes. A preview start failure returns RESULT_CAMERA_FAILURE, and a refused
 * permission finishes without setting a result.
 */
package atws.activity.barcodedetection

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import atws.app.R
import atws.camera.CameraSourcePreview
import atws.camera.CameraWorkflowModel
import atws.camera.CameraWorkflowModel.WorkflowState
import atws.camera.GraphicOverlay
import atws.shared.util.PermissionsManager
import barcode.BarcodeDetectionProcessor
import camera.CameraSource
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode
import utils.Logger2
import java.io.IOException

/**
 * Scans a barcode with the camera preview and returns its raw text as the activity result.
 */
class BarcodeScanningActivity : AppCompatActivity() {

    private var graphicOverlay: GraphicOverlay? = null

    private var preview: CameraSourcePreview? = null
    private var cameraSource: CameraSource? = null

    private var workflowModel: CameraWorkflowModel? = null
    /**
     * This is the last state acted on; the observer skips repeats of it so the preview is not
     * started or stopped twice for one state.
     */
    private var currentWorkflowState: WorkflowState? = null

    /**
     * Passed to the preview as its failure callback, so a start failure ends the activity with
     * RESULT_CAMERA_FAILURE.
     */
    private fun cameraFailure(exc: IOException) {
        Logger2.logError("Failed to start camera preview!", exc)
        setResult(RESULT_CAMERA_FAILURE)
        finish()
    }

    /**
     * Sets up the workflow model.
     */
    private fun setUpWorkflowModel() {
        // Get the ViewModel.
        workflowModel = ViewModelProvider(this).get(CameraWorkflowModel::class.java)

        // Observe the state and start or stop the camera preview accordingly.
        workflowModel!!.getWorkflowState().observe(
            this
        ) { workflowState: WorkflowState? ->
            if (workflowState != null && currentWorkflowState != workflowState) {
                currentWorkflowState = workflowState
                Logger2.logInfo("Current workflow state: ${currentWorkflowState!!.name}")

                when (currentWorkflowState!!) {
                    WorkflowState.DETECTING -> {
                        startCameraPreview()
                    }

                    WorkflowState.DETECTED -> {
                        stopCameraPreview()
                    }

                    else -> Unit
                }
            }
        }

        workflowModel!!.getDetectedBarcode().observe(
            this
        ) { barcode: FirebaseVisionBarcode? ->
            if (barcode != null) {
                // rawValue may be null and is stored unchanged, so getResult can then return null
                // even on RESULT_OK.
                setResult(RESULT_OK, buildResultIntent(barcode.rawValue))
                finish()
            }
        }
    }

    private fun startCameraPreview() {
        val model = workflowModel ?: return
        val source = cameraSource ?: return

        // The model's live flag stops a second start of a running preview, and it is set before
        // the start call.
        if (!model.isCameraLive()) {
            model.markCameraLive()
            preview?.start(source, ::cameraFailure)
        }
    }

    private fun startDetection() {
        // Freezing the model and resetting the remembered state to NOT_STARTED means the following
        // DETECTING counts as a change, so the observer calls startCameraPreview even if DETECTING
        // was the last state seen.
        workflowModel?.markCameraFrozen()
        currentWorkflowState = WorkflowState.NOT_STARTED
        // This needs onCreate to have run, because the overlay and model are force-unwrapped; each
        // call installs a new processor.
        cameraSource?.setFrameProcessor(BarcodeDetectionProcessor(graphicOverlay!!, workflowModel!!))
        workflowModel?.setWorkflowState(WorkflowState.DETECTING)
    }

    private fun stopCameraPreview() {
        val model = workflowModel ?: return

        // Only a live camera is stopped, so repeated pauses or a DETECTED state after a pause do
        // nothing.
        if (model.isCameraLive()) {
            model.markCameraFrozen()
            preview?.stop()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.barcode_scanning_fragment)

        preview = findViewById(R.id.camera_preview)

        // The overlay must be in the layout; the camera source is built around it.
        graphicOverlay = findViewById<GraphicOverlay>(R.id.camera_preview_graphic_overlay)!!.also {
            cameraSource = CameraSource(it)
        }

        setUpWorkflowModel()
    }

    override fun onPause() {
        super.onPause()
        // The preview is stopped directly here, and the reset state lets DETECTING after resume
        // count as a change.
        currentWorkflowState = WorkflowState.NOT_STARTED
        stopCameraPreview()
    }

    override fun onResume() {
        super.onResume()
        // Without the permission, detection waits for onRequestPermissionsResult; otherwise it
        // restarts on every resume.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA),
                PermissionsManager.EXTERNAL_REQUEST_CODE
            )
        } else {
            startDetection()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Other request codes go to the default handling.
        if (requestCode != PermissionsManager.EXTERNAL_REQUEST_CODE) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        } else {
            if (permissions.size != 1) {
                Logger2.logWarning("Only one, the CAMERA permission was requested, but number of permissions arrived in onRequestPermissionsResult(... ) is ${permissions.size}")
            }

            // Detection starts on the first granted CAMERA entry. If there is none, including an
            // empty result, the activity finishes with no result set.
            for (i in permissions.indices) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED &&
                    Manifest.permission.CAMERA == permissions[i]
                ) {
                    startDetection()
                    return
                }
            }

            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the field after release makes any later startCameraPreview return early.
        cameraSource?.release()
        cameraSource = null
    }

    companion object {
        /**
         * This extra key is shared by buildResultIntent and getResult.
         */
        private const val BARCODE_TEXT = "atws.activity.barcodedetection.BarcodeText"
        /**
         * Custom result code, distinct from RESULT_OK (-1) and RESULT_CANCELED (0).
         */
        const val RESULT_CAMERA_FAILURE = 1

        /**
         * Reads the text from the intent received in onActivityResult; it returns null when the
         * extra is absent.
         */
        @JvmStatic
        fun getResult(result: Intent): String? {
            return result.getStringExtra(BARCODE_TEXT)
        }

        /**
         * Launches through the fragment so the result returns to that fragment's onActivityResult
         * with the given requestCode.
         */
        @JvmStatic
        fun startActivityForResult(fragment: Fragment, requestCode: Int) {
            fragment
                .startActivityForResult(
                    Intent(fragment.requireContext(), BarcodeScanningActivity::class.java),
                    requestCode
                )
        }

        private fun buildResultIntent(text: String?) =
            Intent()
                .apply {
                    putExtra(BARCODE_TEXT, text)
                }
    }
}
