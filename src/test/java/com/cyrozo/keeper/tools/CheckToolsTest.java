/*
 * Checks the static input rules in checkTools: phone number, e-mail, password, digits only, time,
 * Chinese name and capital letters. Each rule gets values just inside and just outside what it
 * accepts. Every failing case passes its input as the assertion message, so a failure names the
 * value.
 */
package com.cyrozo.keeper.tools;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The input format rules, each at the edges of what it accepts. */
public class CheckToolsTest {
    @Test
    public void eachRuleAcceptsItsFormatAndRefusesTheEdges() {
        // Eleven digits starting with 13 or 19 pass. A second digit of 2, a leading 2, 10 or 12
        // digits, a letter or an empty string fail.
        assertTrue(checkTools.checkPhoneNumber("13912345678"));
        assertTrue(checkTools.checkPhoneNumber("19912345678"));
        for (String s : new String[]{"12912345678", "23912345678", "1391234567", "139123456789", "1391234567a", ""}) {
            assertFalse(s, checkTools.checkPhoneNumber(s));
        }

        assertTrue(checkTools.isEmailValid("demo@keeper.test"));
        assertTrue(checkTools.isEmailValid("first.last+x@mail.keeper.cn"));
        for (String s : new String[]{"demo@keeper", "demo@@keeper.test", "@keeper.test", "de mo@keeper.test", "demo.keeper.test", ""}) {
            assertFalse(s, checkTools.isEmailValid(s));
        }

        // Length bounds: 6 and 12 characters pass, 5 and 13 fail.
        assertTrue(checkTools.checkPassword("123456"));
        assertTrue(checkTools.checkPassword("abcdef123456"));
        assertFalse(checkTools.checkPassword("12345"));
        assertFalse(checkTools.checkPassword("abcdef1234567"));

        // Leading zeros are allowed. A sign, a decimal point, a space or an empty string is
        // refused.
        assertTrue(checkTools.isNumeric("0123"));
        for (String s : new String[]{"12a", "-1", "1.5", " 12", ""}) {
            assertFalse(s, checkTools.isNumeric(s));
        }

        // The form is yyyy-MM-dd HH:mm with two-digit fields. Month 13, day 32, hour 24, minute
        // 60, single-digit parts, a missing time or a T separator all fail.
        assertTrue(checkTools.isTimeValid("2024-05-09 18:30"));
        assertTrue(checkTools.isTimeValid("2024-12-31 00:00"));
        for (String s : new String[]{"2024-13-09 18:30", "2024-05-32 18:30", "2024-05-09 24:00", "2024-05-09 18:60",
                "2024-5-9 18:30", "2024-05-09", "2024-05-09T18:30", ""}) {
            assertFalse(s, checkTools.isTimeValid(s));
        }

        assertTrue(checkTools.checkChinese("张三"));
        for (String s : new String[]{"张三a", "张 三", "ZHANG", ""}) {
            assertFalse(s, checkTools.checkChinese(s));
        }

        assertTrue(checkTools.capitalLetters("ZHANGSAN"));
        for (String s : new String[]{"ZhangSan", "ZHANG SAN", "ZHANG1", ""}) {
            assertFalse(s, checkTools.capitalLetters(s));
        }
    }
}
