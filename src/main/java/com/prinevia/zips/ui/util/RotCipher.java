/*
 * Provides two reversible text transforms: rotating letters through the alphabet and swapping each
 * ASCII digit with the digit five away from it.
 */
package com.prinevia.zips.ui.util;

public class RotCipher {
    private static char shiftChar(char ch, int amount) {
        final int LETTER_COUNT = 26; // 26 chars in alphabet.
        if (!Character.isLetter(ch)) {
            return ch;
        }
        boolean isUpper = Character.isUpperCase(ch);
        // Shift within the lowercase alphabet, then restore the case.
        char shifted = (char) ((char) (((char) (Character.toLowerCase(ch) - 'a') + amount) % LETTER_COUNT) + 'a');
        return isUpper ? Character.toUpperCase(shifted) : shifted;
    }

    public static String swapDigits(String input) {
        int offset = 5; // Swap digit by adding 5.
        StringBuilder sb = new StringBuilder();
        for (char ch : input.toCharArray()) {

            if (Character.isDigit(ch)) {
                // 0 to 4 map to 5 to 9, and 5 to 9 map back to 0 to 4, so "2024" becomes "7579"
                // and applying the swap twice restores the input. Digits that are not ASCII pass
                // the isDigit check but match neither range, so they are left unchanged.
                if (ch >= '0' && ch <= '0' + 4) {
                    ch += offset;
                } else if (ch >= '0' + 5 && ch <= '9') {
                    ch -= offset;
                }
            }

            sb.append(ch);
        }

        return sb.toString();
    }

    /**
     * Rotating by 13 twice gives a total shift of 26, which returns ASCII letters to their
     * original values.
     */
    public static String rotate(String s, int shiftAmount) {
        StringBuffer output = new StringBuffer();
        for (char c : s.toCharArray())
            output.append(shiftChar(c, shiftAmount));
        return output.toString();
    }

}
