/*
 * Static yes/no checks of user input, each a whole-string match of the argument against one
 * precompiled pattern, so a value passes only when every character fits; no state is kept between
 * calls.
 */
package com.cyrozo.keeper.tools;

import java.util.regex.Pattern;

/**
 * Input format checks. They are static because some callers reach them through a field that is
 * never assigned.
 */
public class checkTools {
    // Mainland mobile: 11 digits, 1 then 3-9.
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
    /**
     * Any 6 to 12 characters other than line breaks: "abc123" passes, "abc12" fails.
     */
    private static final Pattern PASSWORD = Pattern.compile("^.{6,12}$");
    /**
     * At least one ASCII digit, so "" fails, and so do "-1" and "1.5".
     */
    private static final Pattern NUMERIC = Pattern.compile("^[0-9]+$");
    // yyyy-MM-dd HH:mm, for example 2024-05-09 18:30.
    private static final Pattern TIME = Pattern.compile("^\\d{4}-(0[1-9]|1[0-2])-(0[1-9]|[12]\\d|3[01]) ([01]\\d|2[0-3]):[0-5]\\d$");
    /**
     * Only ideographs from U+4E00 to U+9FA5, so a name with a space, a dot or a Latin letter
     * fails.
     */
    private static final Pattern CHINESE = Pattern.compile("^[\\u4e00-\\u9fa5]+$");
    /**
     * ASCII A to Z only: "ABC" passes, while "AbC" and "" fail.
     */
    private static final Pattern CAPITAL_LETTERS = Pattern.compile("^[A-Z]+$");

    public static boolean checkPhoneNumber(String phone) {
        return PHONE.matcher(phone).matches();
    }

    public static boolean isEmailValid(String email) {
        return EMAIL.matcher(email).matches();
    }

    public static boolean checkPassword(String password) {
        return PASSWORD.matcher(password).matches();
    }

    public static boolean isNumeric(String str) {
        return NUMERIC.matcher(str).matches();
    }

    public static boolean isTimeValid(String time) {
        return TIME.matcher(time).matches();
    }

    public static boolean checkChinese(String name) {
        return CHINESE.matcher(name).matches();
    }

    public static boolean capitalLetters(String str) {
        return CAPITAL_LETTERS.matcher(str).matches();
    }
}
