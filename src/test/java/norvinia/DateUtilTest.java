/*
 * Checks that a 24-month interval back from 10 May 2023 (the month index 4 is May) spans the whole
 * years 2022 to 2023.
 */
package norvinia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class DateUtilTest {

    @Test
    void aMonthIntervalOfWholeYearsIsLabelledAsYears() {
        assertEquals("2022-01-01  -  2023-12-31", DateUtil.dateIntervalToDateString(new GregorianCalendar(2023, 4, 10).getTime(), true, -24));
    }
}
