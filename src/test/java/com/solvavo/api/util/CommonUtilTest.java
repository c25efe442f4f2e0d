/*
 * Pins down how convertValue handles type codes 0, 1 and 2, which these cases expect to give a
 * boolean, a double and a string. A value is converted where possible and otherwise gives null, or
 * the given default in the three-argument form. For example, " 48.5" still parses, 7.0 becomes
 * "7", and 7.5 keeps its fraction.
 */
package com.solvavo.api.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CommonUtilTest {
    @Test
    public void convertsWhereItCanElseNull() {
        assertEquals(Boolean.TRUE, CommonUtil.convertValue(true, 0));
        assertNull(CommonUtil.convertValue("yes", 0));
        assertEquals(48.5, CommonUtil.convertValue(" 48.5", 1));
        assertEquals(7.0, CommonUtil.convertValue(7, 1));
        assertNull(CommonUtil.convertValue("north", 1));
        assertEquals("7", CommonUtil.convertValue(7.0, 2));
        assertEquals("7.5", CommonUtil.convertValue(7.5, 2));
        assertNull(CommonUtil.convertValue(true, 2));
        assertNull(CommonUtil.convertValue(null, 2));
        assertEquals(false, CommonUtil.convertValue(null, 0, false));
        assertEquals(1.0, CommonUtil.convertValue("x", 1, 1.0));
    }
}
