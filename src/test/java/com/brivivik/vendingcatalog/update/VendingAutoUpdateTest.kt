/*
 * Checks the delay to the monthly check at 04:00 on the first, given a time and the last checked
 * month.
 */
package com.brivivik.vendingcatalog.update

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Calendar

class VendingAutoUpdateTest {
    private fun at(day: Int, hour: Int): Calendar = Calendar.getInstance().apply {
        // clear() zeroes milliseconds so exact delays compare equal.
        clear()
        set(2026, Calendar.DECEMBER, day, hour, 0, 0)
    }

    private val hour = 60 * 60 * 1000L

    @Test
    fun theMonthlyCheckRunsOnTheFirstAtFourOncePerMonth() {
        // 03:00 with November recorded: one hour until 04:00.
        assertEquals(hour, VendingAutoUpdate.millisUntilNextMonthlyCheck(at(1, 3), "2026-11"))
        // Past 04:00 with December unchecked: due now.
        assertEquals(0L, VendingAutoUpdate.millisUntilNextMonthlyCheck(at(1, 9), "2026-11"))
        val nextMonth = Calendar.getInstance().apply {
            clear()
            set(2027, Calendar.JANUARY, 1, 4, 0, 0)
        }.timeInMillis
        assertEquals(nextMonth - at(1, 9).timeInMillis, VendingAutoUpdate.millisUntilNextMonthlyCheck(at(1, 9), "2026-12"))
        // Mid-month with an empty record waits for January rather than running now.
        assertEquals(nextMonth - at(16, 12).timeInMillis, VendingAutoUpdate.millisUntilNextMonthlyCheck(at(16, 12), ""))
    }
}
