/*
 * Binds a list's header views from a data model. The child views are looked up once at
 * construction, and all except the toolbar are found inside the "source" container. bind fills in
 * the texts, shows the disclosure link, sets the toolbar title and starts a background task that
 * downloads the logo and hands the bitmap to the image view. setBackListener wires the same
 * listener to the back button and the toolbar's navigation view.
 */
package valrelio

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import atws.app.R
import atws.shared.ui.TwsToolbar
import java.net.URL

class ValreLioHeaderViews(titleView: View) {

    val backButton: ImageView = titleView.findViewById<View>(R.id.source).findViewById(R.id.back_navigation)
    val logoImage: ImageView = titleView.findViewById<View>(R.id.source).findViewById(R.id.list_image)
    val sourceText: TextView = titleView.findViewById<View>(R.id.source).findViewById(R.id.list_source)
    val nameText: TextView = titleView.findViewById<View>(R.id.source).findViewById(R.id.list_name)
    val descriptionText: TextView = titleView.findViewById<View>(R.id.source).findViewById(R.id.list_description)
    val disclosureText: TextView = titleView.findViewById<View>(R.id.source).findViewById(R.id.disclosure)
    val toolbar: TwsToolbar = titleView.findViewById(R.id.target)

    init {
        // Auto-mirroring flips the back arrow in right-to-left layouts.
        backButton.drawable.isAutoMirrored = true
    }

    fun bind(dataModel: ValreLioDataModel) {

        sourceText.text = dataModel.source
        nameText.text = dataModel.name
        descriptionText.text = dataModel.description
        disclosureText.visibility = View.VISIBLE
        // Each click opens a new disclosure dialog using the context of the disclosure view.
        disclosureText.setOnClickListener {
            onDisclosureClick(it)
        }
        // Each bind starts its own download. onPostExecute delivers the bitmap on the UI thread,
        // so setting the image there does not touch views from the worker thread.
        LoadImageTask {
            logoImage.setImageBitmap(it)
        }.execute(dataModel.image)
        toolbar.setTitleText(dataModel.name)
    }

    private fun onDisclosureClick(view: View) {
        val context = disclosureText.context
        val dialog = ValreLioQuotesDisclosureDialog(context)
        dialog.show()
    }

    fun setBackListener(listener: View.OnClickListener?) {
        backButton.setOnClickListener(listener)
        // The toolbar may have no navigation view, in which case only the back button gets the
        // listener.
        toolbar.navigationView?.setOnClickListener(listener)
    }

    class LoadImageTask(private val onImageLoaded: (Bitmap?) -> Unit) : AsyncTask<String, Void, Bitmap?>() {

        /**
         * Only the first URL is used. Any failure is printed and yields a null bitmap, which
         * clears the logo.
         */
        override fun doInBackground(vararg params: String?): Bitmap? {
            var bitmap: Bitmap? = null
            try {
                val src = URL(params[0])
                // use closes the stream after decoding, even if decoding throws.
                src.openStream().use { connection ->
                    bitmap = BitmapFactory.decodeStream(connection)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return bitmap
        }

        override fun onPostExecute(result: Bitmap?) {
            onImageLoaded(result)
        }

    }
}
