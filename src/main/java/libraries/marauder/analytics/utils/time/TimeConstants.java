/*
 * Time-unit conversion factors, each millisecond constant derived by multiplying smaller units.
 */
package libraries.marauder.analytics.utils.time;

public class TimeConstants {

  public static final long MS_PER_SECOND = 1000;
  public static final long SECONDS_PER_MINUTE = 60;
  public static final long MS_PER_MINUTE = MS_PER_SECOND * SECONDS_PER_MINUTE;
  public static final long MINUTES_PER_HOUR = 60;
  /**
   * Works out to 60,000 × 60 = 3,600,000 milliseconds.
   */
  public static final long MS_PER_HOUR = MS_PER_MINUTE * MINUTES_PER_HOUR;

}
