/*
 * Holds a final int number and a final String label; only number has a getter.
 */
package orders;

public class OrderKey {
 public final int number;
 public final String label;
 public OrderKey(int number, String label){

  this.number = number;
  this.label  = label;
 }
 public int getNumber() {
  return number;
 }
}
