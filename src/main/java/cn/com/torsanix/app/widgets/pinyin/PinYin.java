package cn.com.torsanix.app.widgets.pinyin;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音。
 */
public class PinYin {

    /**
     * One shared format, set up in the static block before first use.
     */
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // ü written as v keeps the keys to plain ASCII letters.
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * The pinyin of a name, lowercase and without tones ("广州市" gives "guangzhoushi"), each
     * Chinese character in its first reading, ü written as v. Other characters are kept as they are.
     */
    public static String getPinYin(String input) {
        StringBuilder sb = new StringBuilder();
        // Empty input gives an empty string; null input throws NullPointerException.
        for (char c : input.toCharArray()) {
            String[] readings = null;
            try {
                // Null for a character with no reading, such as a digit or Latin letter; for a
                // character with several readings only the first is kept.
                readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                e.printStackTrace();
            }
            if (readings != null && readings.length > 0) {
                sb.append(readings[0]);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
