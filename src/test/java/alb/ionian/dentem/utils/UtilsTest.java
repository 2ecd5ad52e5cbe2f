/*
 * Pins down with plain JUnit, without an Android runtime, the formats Utils produces and parses:
 * password hashing, server slot and date strings, the paired start and end time lists, and the
 * password rule codes.
 */
package alb.ionian.dentem.utils;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;

/** The formats the server and the screens rely on. */
public class UtilsTest {

    @Test
    public void md5IsLowerCaseHexOf32Digits() {
        // The digest is 32 lower-case hex digits, and an empty input still yields a full digest.
        assertEquals("5f933566e6a228758725650790720349", Utils.md5("password"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Utils.md5(""));
    }

    @Test
    public void serverTimeSlotReadsAsItsStartTime() throws Exception {
        // The fractional seconds of a server slot are accepted and dropped.
        Calendar slot = Utils.getTimeSlotsTime("2024-03-07 14:30:00.000000");
        assertEquals("14:30", Utils.getWidgetTime(slot));
        assertEquals("2024-03-07", Utils.getServerFormatTime(slot));
        // The booking day is shown with slashes once picked; the next day must follow it.
        Calendar day = Utils.getCalendarFromString("2024/03/31");
        // Adding a day to 31 March must roll the month: 2024/03/31 becomes 2024-04-01.
        day.add(Calendar.DATE, 1);
        assertEquals("2024-04-01", Utils.getServerFormatTime(day));
    }

    @Test
    public void startAndEndTimesLineUpByPosition() {
        List<String> starts = Utils.getTimes(true);
        List<String> ends = Utils.getTimes(false);
        assertEquals(starts.size(), ends.size());
        // Position 18 pairs the 09:00 start with a 09:30 end; the null list has one entry more
        // than either list.
        assertEquals("09:00", starts.get(18));
        assertEquals("09:30", ends.get(18));
        assertEquals(18, Utils.getTimesIndex("09:00", true));
        assertEquals(Utils.getTimes(null).size(), starts.size() + 1);
    }

    @Test
    public void passwordRulesGiveTheCodesTheSignUpShows() {
        // Empty gives 4, too short ("Ab1!") gives 1, no capital gives 2, no symbol gives 3, and
        // all rules met gives 0.
        assertEquals(4, Utils.isPasswordValid(""));
        assertEquals(1, Utils.isPasswordValid("Ab1!"));
        assertEquals(2, Utils.isPasswordValid("abcdefg1!"));
        assertEquals(3, Utils.isPasswordValid("Abcdefg12"));
        assertEquals(0, Utils.isPasswordValid("Abcdefg1!"));
    }
}
