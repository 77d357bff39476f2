// Stand-in for the game server's plug-in API: legacy chat colours and formats, in the server's
// order of codes 0-9, a-f, then the formats k-o and reset r (so GOLD has ordinal 6).
package org.bukkit;

import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public enum ChatColor {
    BLACK('0'), DARK_BLUE('1'), DARK_GREEN('2'), DARK_AQUA('3'), DARK_RED('4'), DARK_PURPLE('5'),
    GOLD('6'), GRAY('7'), DARK_GRAY('8'), BLUE('9'), GREEN('a'), AQUA('b'), RED('c'),
    LIGHT_PURPLE('d'), YELLOW('e'), WHITE('f'), MAGIC('k'), BOLD('l'), STRIKETHROUGH('m'),
    UNDERLINE('n'), ITALIC('o'), RESET('r');

    public static final char COLOR_CHAR = '\u00A7';
    private static final String CODES = Arrays.stream(values()).map(color -> String.valueOf(color.code)).collect(Collectors.joining());
    private static final Pattern STRIP = Pattern.compile(COLOR_CHAR + "[" + CODES + "]", Pattern.CASE_INSENSITIVE);

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    /** Turns altChar followed by a known code into the colour character; other uses stay. */
    public static String translateAlternateColorCodes(char altChar, String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altChar && CODES.indexOf(Character.toLowerCase(chars[i + 1])) >= 0) {
                chars[i] = COLOR_CHAR;
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    public static String stripColor(String text) {
        return text == null ? null : STRIP.matcher(text).replaceAll("");
    }

    @Override
    public String toString() {
        return String.valueOf(COLOR_CHAR) + code;
    }
}
