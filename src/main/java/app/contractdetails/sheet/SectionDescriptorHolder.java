/*
 * Lazily reads a SectionConfig from a Bundle and caches it in a public field for later calls.
 * Setting that field directly bypasses the bundle. A missing bundle or entry yields null, and the
 * bundle is then read again on the next call.
 */
package app.contractdetails.sheet;

import android.os.Bundle;

import atws.impact.contractdetails3.config.SectionConfig;

public final class SectionDescriptorHolder {

    public final Bundle args;

    public SectionConfig sectionDescriptor;

    public SectionDescriptorHolder (Bundle b) {
        args = b;
    }

    public final SectionConfig getSectionDescriptor () {
        if (sectionDescriptor != null) return sectionDescriptor;
        return (sectionDescriptor = (SectionConfig) (args != null ? args.getSerializable("impact.contractdetails.sectionDescriptor") : null));
    }

    public final String getSectionTitle () {
        final SectionConfig sd = getSectionDescriptor();
        return sd != null ? sd.getCodeName() : null;
    }
}
