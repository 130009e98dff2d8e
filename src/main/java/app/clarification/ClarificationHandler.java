/*
 * Receives the outcome of one contract clarification request, either a response or an error
 * string.
 */
package app.clarification;

public interface ClarificationHandler
{
    void onFailure(final String error);
    void onSuccess(final ClarificationResponse clarificationResponse);
}
