/*
 * Static predicates testing an integer status code for exactly 0 or exactly 1.
 */
package control;

public abstract class StatusCodeChecks {

  public static boolean isStatusZero(int code) {
    return code == 0;
  }

  public static boolean isStatusOne(int code) {
    return code == 1;
  }

}
