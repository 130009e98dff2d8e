/*
 * Shows an X509 certificate in a dialog: subject, issuer, validity dates and host names.
 * fillCertificate, called from the constructor, finds three sub-views in the dialog layout and
 * fills each with three label/value rows. Subject and issuer rows come from parsing the
 * principal's distinguished name into CN, O and OU. Pressing back runs the first button's action
 * when one was given.
 */
package atws.shared.app;

import android.app.Activity;
import android.view.View;

import atws.shared.util.BaseUIUtil;

import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;

import app.resources2.ResourceStrings;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;
import ui.dialog.ActionDialogBase;

public class CertificateDialog extends ActionDialogBase {
    public final Runnable onBack;

    /**
     * Binds label/value pairs into the three child rows row_1, row_2 and row_3 of a parent view.
     * Each pair fills a row_label and a row_value text view.
     */
    public static class CertificateRows {
        public CertificateRows(View parent, String label1, String value1, String label2, String value2, String label3, String value3) {
            this(parent, new String[][]{{label1, value1}, {label2, value2}, {label3, value3}});
        }

        /**
         * The array needs at least three rows of at least two strings each. Extra rows are
         * ignored.
         */
        public CertificateRows(View parent, String[][] rows) {
            bindRow(parent.findViewById(ViewIds.row_1), rows[0]);
            bindRow(parent.findViewById(ViewIds.row_2), rows[1]);
            bindRow(parent.findViewById(ViewIds.row_3), rows[2]);
        }

        public static void bindRow(View rowRoot, String[] row) {
            BaseUIUtil.findTextView(rowRoot, ViewIds.row_label).setText(row[0]);
            // A null value is shown as the certificate_value_missing string wrapped in angle
            // brackets, so a field absent from the certificate still shows a visible placeholder.
            String value = row[1] == null ? new String("<" + ResourceStrings.getString(StringIds.certificate_value_missing) + ">") : row[1];
            BaseUIUtil.findTextView(rowRoot, ViewIds.row_value).setText(value);
        }
    }

    public static class PrincipalRow extends CertificateRows {
        /**
         * Splits the principal's toString form into distinguished-name attributes. For "CN=host,
         * O=Org", CN gives "host", O gives "Org" and OU gives null, which bindRow then shows as
         * the missing placeholder.
         */
        public static String[][] principalRows(Principal principal) {
            String str = principal.toString();
            Map<String, String> prop = PageConfigListener.parseDistinguishedName(str);
            String cn = prop.get("CN");
            String o = prop.get("O");
            String ou = prop.get("OU");
            String[][] vct = new String[3][];
            vct[0] = new String[]{ResourceStrings.getString(StringIds.certificate_common_name) + ':', cn};
            vct[1] = new String[]{ResourceStrings.getString(StringIds.certificate_organization) + ':', o};
            vct[2] = new String[]{ResourceStrings.getString(StringIds.certificate_organizational_unit) + ':', ou};
            return vct;
        }

        public PrincipalRow(View parent, String name, Principal principal) {
            super(parent, principalRows(principal));
            // After the three rows are bound, the parent's own row_label is set to the section
            // name, such as the subject or issuer heading.
            BaseUIUtil.findTextView(parent, ViewIds.row_label).setText(name);
        }
    }

    public CertificateDialog(Activity activity, Runnable onBack, X509Certificate certificate) {
        // Uses the standard certificate button text and no second-button action. The back handler
        // is the same runnable as the first button.
        this(activity, StringIds.certificate_dialog_button, Integer.MAX_VALUE, onBack, null, certificate);
    }

    public CertificateDialog(Activity activity, int buttonText1StrId, int showButtonsFlags, Runnable onButton1Press, Runnable onButton2Press, X509Certificate certificate) {
        super(activity, "", null, buttonText1StrId, showButtonsFlags, Integer.MAX_VALUE, onButton1Press, onButton2Press, null);
        setTitle(ResourceStrings.getString(StringIds.certificate_dialog_title));
        // Saved separately so onBackPressed can run the same action as the first button.
        this.onBack = onButton1Press;
        int dialogWidth = BaseUIUtil.getDisplayMetricsFor(activity).widthPixels;
        View root = getContentView();
        boolean vert = BaseUIUtil.isPortrait(activity);
        // In portrait the minimum width is the screen width less 30 pixels (1080 becomes 1050). In
        // landscape it is two thirds of the width (1920 becomes 1280).
        root.setMinimumWidth(vert ? dialogWidth - 30 : (dialogWidth * 2) / 3);
        fillCertificate(certificate);
    }

    @Override
    public int getLayoutId() {
        return LayoutIds.certificate_dialog;
    }

    @Override
    public void onBackPressed() {
        // With no action given, the dialog falls back to the base back handling.
        Runnable r10 = this.onBack;
        if (r10 != null) {
            r10.run();
        } else {
            super.onBackPressed();
        }
    }

    public final void fillCertificate(X509Certificate certificate) {
        View root = getContentView();
        View subjectTitle = root.findViewById(ViewIds.certificate_subject);
        new PrincipalRow(subjectTitle, ResourceStrings.getString(StringIds.certificate_subject) + ':', certificate.getSubjectDN());
        View issuerTitle = root.findViewById(ViewIds.certificate_issuer);
        new PrincipalRow(issuerTitle, ResourceStrings.getString(StringIds.certificate_issuer) + ':', certificate.getIssuerDN());
        String hostNames = Arrays.toString(HostnameVerifier.getHostNames(certificate));
        // Strips the brackets from Arrays.toString, so host names ["a.com", "b.com"] become
        // "a.com, b.com", and an empty array becomes an empty string.
        String hostNamesText = hostNames.substring(1, hostNames.length() - 1);
        new CertificateRows(root.findViewById(ViewIds.certificate_validity), ResourceStrings.getString(StringIds.certificate_not_before) + ':', certificate.getNotBefore().toString(), ResourceStrings.getString(StringIds.certificate_not_after) + ':', certificate.getNotAfter().toString(), ResourceStrings.getString(StringIds.certificate_host_names) + ':', hostNamesText);
    }
}
