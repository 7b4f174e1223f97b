/*
 * Checks StringUtil's spoken formats. In -5°-3° a leading minus becomes 零下 and the dash between
 * the temperatures becomes 至. formatDecimal pads whole numbers to two places.
 */
package com.pelledor.alade.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringUtilTest {

    @Test
    public void weatherTemperatureRangeIsSpokenWithBelowZeroAndTo() {
        assertEquals("气温:零下5度至3度", StringUtil.formatTemperatureRange("气温:-5°-3°"));
        assertEquals("气温:零下5度至零下1度", StringUtil.formatTemperatureRange("气温:-5°--1°"));
    }

    @Test
    public void stockFiguresAreShownWithTwoDecimalsWholeNumbersToo() {
        assertEquals("123.00", StringUtil.formatDecimal("123", 2));
    }
}
