/*
 * Wraps one alarm time as an absolute Date, built either from a minute offset from now or from a
 * given Date. It can report seconds remaining and a display string. Instances order by that Date,
 * so sorted collections hold them earliest first.
 */
package timer;

import norvinia.DateUtil;

import java.util.Calendar;
import java.util.Date;

public class Deadline implements Comparable<Deadline> {
  public Date deadline;

  public Deadline(int minutes) {
    // The 60L makes the arithmetic long, so large minute counts do not overflow int; 5 minutes
    // gives 300000 ms.
    deadline = new Date(new Date().getTime() + minutes * 60L * 1000);
  }
  public Deadline(Date deadline) {
    this.deadline = deadline;
  }
  @Override
  public String toString() {
    Calendar c = Calendar.getInstance();
    c.setTime(deadline);
    // Year times 1000 plus day of year gives one key per calendar day, since day of year never
    // exceeds 366; day 45 of year Y becomes Y*1000+45. Same-day deadlines then show only the time.
    int y1 = c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR);
    c = Calendar.getInstance();
    c.setTime(new Date());
    int y2 = c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR);
    String s = timeToTimeoutString() + " (";
    if (y1 != y2) s += DateUtil.dateToDateAndTimeString(deadline);
    else s += DateUtil.dateToTimeString(deadline);
    s += ")";
    return s;
  }
  public long timeToTimeout() {
    Date now = new Date();
    long ms = deadline.getTime() - now.getTime();
    // Integer division truncates toward zero: 1999 ms gives 1 and -500 ms gives 0, so any deadline
    // less than a second away already reports 0.
    return ms / 1000;
  }
  public String timeToTimeoutString() {
    long secondsDiff = timeToTimeout();
    return DateUtil.secondsDiffToString(secondsDiff, false);
  }
  @Override
  public int hashCode() {
    return deadline.hashCode();
  }
  @Override
  public int compareTo(Deadline o) {
    return deadline.compareTo(o.deadline);
  }
}
