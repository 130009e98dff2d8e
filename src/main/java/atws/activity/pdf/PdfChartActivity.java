package atws.activity.pdf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;

import pdf.PdfChartUserChanges;
import pdf2.PdfChartSubscription;
import pdf2.TaskRunner;

import pdfmodel.PdfChartData;

/**
 * The distribution of a contract's price at one expiry: the market's, and the user's once the
 * user changed its volatility or shifted it. The user's changes build strategies; leaving the
 * screen with changes asks first, as they are lost.
 */
public class PdfChartActivity extends BaseActivity<PdfChartSubscription> {
    private static final String EXPIRY = "atws.pdf.expiry";

    private PdfChartSubscription m_subscription;
    private ImageView m_chart;
    private EditText m_volatility;
    private EditText m_shift;

    public static void start(Activity activity, String expiry) {
        activity.startActivity(new Intent(activity, PdfChartActivity.class).putExtra(EXPIRY, expiry));
    }

    /** The expiry of the chart, as the contract screen handed it on. */
    public String expiry() {
        return getIntent().getStringExtra(EXPIRY);
    }

    @Override
    public BaseSubscription getSubscription() {
        if (m_subscription == null) {
            m_subscription = locateSubscription();
        }
        if (m_subscription == null) {
            m_subscription = new PdfChartSubscription(this, createSubscriptionKey());
        }
        return m_subscription;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.pdf_chart);
        getSubscription();
        m_chart = (ImageView) findViewById(R.id.pdf_chart_image);
        m_volatility = (EditText) findViewById(R.id.pdf_volatility);
        m_shift = (EditText) findViewById(R.id.pdf_shift);
        findViewById(R.id.pdf_apply).setOnClickListener(v -> applyChanges());
        findViewById(R.id.pdf_reset).setOnClickListener(v -> m_subscription.applyChanges(PdfChartUserChanges.RESET));
        findViewById(R.id.pdf_build_strategies).setOnClickListener(v -> {
            if (m_subscription.checkBuildStrategy()) {
                PdfStrategiesActivity.start(this);
            }
        });
        update();
    }

    /** VOL, SHIFT or both (COMBO), by the fields the user filled. */
    private void applyChanges() {
        final Double vol = number(m_volatility);
        final Double shift = number(m_shift);
        if (vol == null && shift == null) {
            return;
        }
        final PdfChartUserChanges changes = vol != null && shift != null ? new PdfChartUserChanges(vol, shift, PdfChartUserChanges.PdfModType.COMBO)
                : vol != null ? new PdfChartUserChanges(vol, null, PdfChartUserChanges.PdfModType.VOL)
                : new PdfChartUserChanges(shift, null, PdfChartUserChanges.PdfModType.SHIFT);
        m_subscription.applyChanges(changes);
        m_subscription.refreshPdfState();
    }

    private static Double number(EditText field) {
        try {
            final String text = field.getText().toString().trim();
            return text.isEmpty() ? null : Double.valueOf(text);
        } catch (NumberFormatException e) {
            field.setError(field.getContext().getString(R.string.PDF_NOT_A_NUMBER));
            return null;
        }
    }

    /** The chart of this expiry arrived. */
    public void onMktData() {
        update();
    }

    /** Draws the chart held, or the waiting text while there is none. */
    public void update() {
        runOnUiThread(() -> {
            final PdfChartData data = TaskRunner.instance().getChartData();
            final int width = Math.max(m_chart.getWidth(), getResources().getDimensionPixelSize(R.dimen.pdf_strategy_chart_width));
            final int height = Math.max(m_chart.getHeight(), getResources().getDimensionPixelSize(R.dimen.pdf_strategy_chart_height));
            final Bitmap bitmap = data != null ? PdfChartPainter.drawChart(width, height, data)
                    : PdfChartPainter.drawMessage(width, height, getString(R.string.PLEASE_WAIT_WHILE_LOADING_CHART));
            m_chart.setImageBitmap(bitmap);
        });
    }

    /** The query failed (the subscription reports it): the chart shows no data. */
    public void onError() {
        runOnUiThread(() -> m_chart.setImageBitmap(PdfChartPainter.drawMessage(Math.max(1, m_chart.getWidth()),
                Math.max(1, m_chart.getHeight()), "")));
    }

    /** The user agreed to lose the changes: they are reset and the screen closes. */
    public void backConfirmed() {
        m_subscription.applyChanges(PdfChartUserChanges.RESET);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (!m_subscription.confirmBackIfNeeded()) {
            super.onBackPressed();
        }
    }
}
