/*
 * Lets a caller show a titled section and read back its title.
 */
package contractdetails;

public interface SectionView {
    void showSection(String title);
    String title();
}
