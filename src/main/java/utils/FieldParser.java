package utils;

import app.tagging.ContractParser;

/**
 * Turns the text of a message field into the field.
 */
public interface FieldParser {

    ContractParser parse(String value);
}
