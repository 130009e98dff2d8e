package structured;

import atws.shared.structuredproperty.StructuredPropertyResponse;

/** Hears the answer to a structured property (compliance annotation) request: the annotation, or why it failed. */
public interface StructuredPropertyCallback {
    void onError(String message);

    void onResponse(StructuredPropertyResponse response);
}
