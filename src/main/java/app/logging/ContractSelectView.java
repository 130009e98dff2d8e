/*
 * Implementers get a placeholder logger name unless they override loggerName().
 */
package app.logging;

public interface ContractSelectView {

  default String loggerName() {
    return "Default logger name. Should be overridden";
  }
}
