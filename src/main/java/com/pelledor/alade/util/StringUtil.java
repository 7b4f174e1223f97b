/*
 * Static string helpers for empty checks, count and decimal formatting, image URL and phone
 * checks, and temperature ranges. The temperature helper rewrites symbols as 零下, 至 and 度. No
 * helper keeps state apart from the precompiled imageUrlPattern.
 */
package com.pelledor.alade.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

    /**
     * isImageUrl uses matches(), so the whole text must fit the pattern; a URL with anything after
     * the extension fails.
     */
    public final static Pattern imageUrlPattern = Pattern.compile("https?://.*\\.(gif|png|jpg)");

    private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * Counts above 99999 are cut to whole units of 10000 with 万 appended, e.g. 123456 gives 12万.
     * Counts of 99999 and below print unchanged.
     */
    public static String formatCount(int count) {

        if (count > 99999) {
            return count / 10000 + "万";
        } else {
            return String.valueOf(count);
        }

    }

    /**
     * 为消除含小数的字符串的位数，采用了一种暴力的方法，类似于数组的插入
     * 注意这种方式可能导致更长精度被截取
     *
     * @param input    输入的字符串
     * @param decLimit 小数部分想要的长度
     * @return 返回的字符床
     */
    public static String formatDecimal(String input, int decLimit) {
        // Truncates and never rounds, e.g. ("3.14159", 2) -> "3.14". It pads with zeros when too
        // short, e.g. ("3.1", 3) -> "3.100"; an integer gets the point first: ("12", 2) -> "12.00".
        if (!input.contains(".")) {
            input += ".";
        }
        int strLen = input.length();
        // Counts the characters after the point, e.g. 7 - 1 - 1 = 5 for 3.14159.
        int decLen = strLen - input.indexOf(".") - 1;
        if (decLen >= decLimit) {
            int val = input.indexOf(".") + decLimit + 1;
            return input.substring(0, val);
        } else {
            int zeroCount = decLimit - decLen;
            for (int i = 0; i < zeroCount; i++) {
                input += "0";
            }
            return input;
        }
    }

    /**
     * 判断是否为图片URL
     *
     * @param text 字符串
     * @return 是否为图片URL
     */
    public static boolean isImageUrl(String text) {
        Matcher m = imageUrlPattern.matcher(text);
        return m.matches();
    }

    public static boolean isValidPhone(String mobiles) {
        // Requires exactly eleven digits: a three-digit prefix from the listed sets followed by
        // eight more. The pattern is compiled again on every call.
        String telRegex = "^((13[0-9])|(15[0-35-9])|(18[0235-9])|(17[0-8])|(19[0-9])|(147))\\d{8}$";
        Pattern p = Pattern.compile(telRegex);
        Matcher m = p.matcher(mobiles);
        return m.matches();
    }

    public static boolean hasNoSpace(String contactName) {
        // Returns false for an empty name or for one that contains a space.
        return !(contactName.contains(" ") || contactName.equals(""));
    }

    public static boolean isPhoneLengthValid(String phoneNum) {
        boolean isValid = false;
        // Seven or eight characters pass as they are; eleven pass only when the first character is
        // 0.
        if (phoneNum.length() == 7
                || phoneNum.length() == 8)
            isValid = true;
        else if (phoneNum.length() == 11) {
            String subStr = phoneNum.substring(0, 1);
            if (subStr.equals("0")) {
                isValid = true;
            }
        }
        return isValid;
    }

    public static String formatTemperatureRange(String temperatureRange) {
        StringBuffer desBuffer = new StringBuffer();
        // The colon's index is looked up again on each pass. A dash right after the colon, or a
        // dash after another dash, becomes 零下; any other dash after the colon becomes 至; and °
        // becomes 度. For example, a:-5°-3° gives a:零下5度至3度, and a:1°--2° gives a:1度至零下2度.
        for (int i = 0; i < temperatureRange.length(); i++) {
            String subStr;
            if ((i == temperatureRange.indexOf(":") + 1 && temperatureRange.substring(i, i + 1).equals("-"))
                    || (i >= temperatureRange.indexOf(":") + 1 && temperatureRange.substring(i - 1, i).equals("-") && temperatureRange.substring(i, i + 1).equals("-"))) {
                subStr = "零下";
            } else if (i > temperatureRange.indexOf(":") + 1 && temperatureRange.substring(i, i + 1).equals("-")) {
                subStr = "至";
            } else if (temperatureRange.substring(i, i + 1).equals("°")) {
                subStr = "度";
            } else {
                subStr = temperatureRange.substring(i, i + 1);
            }
            desBuffer.append(subStr);
        }
        return String.valueOf(desBuffer);
    }

}
