/*
 * Each method is one action a panel button triggers; implementors open that screen or perform it.
 */
package options;

/**
 * Interface for callbacks from OptionsActionsPanel
 */
public interface OptionsActionListener {
  void addTickerToWatchlist();
  void openWebAppOptionsChainScreen();
  void exerciseOption();
  void openOptionsChainScreen();
  void openCalteLorScreen();
  void openAlraFen();
}
