// Stand-in for the host platform's kd.bos.lang.HZPinyin, on pinyin4j: Chinese characters give their
// pinyin (lower case, no tones), other characters stay as they are.
package kd.bos.lang;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class HZPinyin {

    /** First letter of each character's spelling, e.g. 张三 gives zs. */
    public static String getFirstSpell(String str) {
        StringBuilder sb = new StringBuilder();
        for (char c : str.toCharArray()) {
            sb.append(spell(c).charAt(0));
        }
        return sb.toString();
    }

    /** Full spelling of each character joined with separator, e.g. 张三 and "" give zhangsan. */
    public static String getFullSpell(String str, String separator) {
        StringBuilder sb = new StringBuilder();
        for (char c : str.toCharArray()) {
            if (sb.length() > 0 && separator != null) {
                sb.append(separator);
            }
            sb.append(spell(c));
        }
        return sb.toString();
    }

    private static String spell(char c) {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        try {
            String[] spells = PinyinHelper.toHanyuPinyinStringArray(c, format);
            return spells == null || spells.length == 0 ? String.valueOf(c) : spells[0];
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            return String.valueOf(c);
        }
    }
}
