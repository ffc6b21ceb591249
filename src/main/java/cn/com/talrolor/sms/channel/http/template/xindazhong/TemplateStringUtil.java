/*
 * Splits a filled-in message into the values of a template's ${name} or {$name} placeholders.
 * getVarAndVal calls var to list the placeholders, swaps each one for %s, and splits the template
 * into its literal fragments. It then walks the content, matching each fragment with indexOf and
 * taking the text between matches as the value for the next placeholder, in template order. val,
 * delete and getVarName are separate helpers built on character comparison and splitting.
 */
package cn.com.talrolor.sms.channel.http.template.xindazhong;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Splitter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplateStringUtil {
    private static Logger logger = LoggerFactory.getLogger(TemplateStringUtil.class);


    // Strips the variables from the template and collects the content characters that differ, '#'-separated
    private static String val(String content, String tempContent, String var) {
        // Example: content "A1B", template "A${x}B", var "${x}#". The stripped template is "AB". A
        // matches A and adds "#", '1' differs and is added, B matches and adds "#", so val is
        // "#1#" and the result is "1#".
        String[] arr = var.split("#");
        for (int i = 0; i < arr.length; i++) {
            if (!"".equals(arr[i])) {
                tempContent = tempContent.replace(arr[i], "");
            }
        }
        char contentChars[] = content.toCharArray();
        char tempChars[] = tempContent.toCharArray();
        String val = "";
        // i is stepped back after each deletion, so the first remaining characters are always
        // compared. Once the template characters run out, the rest of the content is appended
        // unchanged.
        for (int i = 0; i < contentChars.length; i++) {
            int j = i;

            if (j < tempChars.length) {
                if (contentChars[i] == tempChars[j]) {
                    contentChars = delete(i, contentChars);
                    tempChars = delete(j, tempChars);
                    val = val + "#";
                    i = i - 1;
                } else {
                    val = val + contentChars[i];
                    contentChars = delete(i, contentChars);
                    i = i - 1;
                }
            }
            if (i >= tempChars.length) {
                val = val + contentChars[i];
            }
        }
        String result = "";
        // Runs of matching characters leave consecutive '#' marks; empty pieces are dropped so
        // that each value ends with exactly one '#'.
        String[] arr1 = val.split("#");
        for (int i = 0; i < arr1.length; i++) {
            if (!"".equals(arr1[i]) && null != arr1[i])
                result = result + arr1[i] + "#";
        }

        return result;

    }

    /**
     * Returns a copy one element shorter with the element at index removed; index must be within
     * the array, and an empty array cannot be passed.
     */
    private static char[] delete(int index, char[] array) {
        char arrNew[] = new char[array.length - 1];
        for (int i = 0; i < array.length - 1; i++) {
            if (i < index) {
                arrNew[i] = array[i];
            } else {
                arrNew[i] = array[i + 1];
            }

        }
        return arrNew;

    }

    // Extracts the ${name} / {$name} placeholders of a template, each followed by '#'
    private static String var(String tempContent) {

        String temp = "";

        boolean falg = false;
        if (null == tempContent || "".equals(tempContent))
            return temp;

        char[] chars = tempContent.toCharArray();

        // Only characters inside a placeholder are kept, so "a${code}b" gives "${code}#". Any '}'
        // closes a placeholder and adds a '#'.
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '$' && chars[i + 1] == '{') {
                temp = temp + "$";
                falg = true;
                i = i + 1;
            } else if (chars[i] == '{' && chars[i + 1] == '$') {
                temp = temp + "{";
                falg = true;
                i = i + 1;
            }

            if (falg) {
                temp = temp + chars[i];
            }
            if (chars[i] == '}') {
                falg = false;
                temp = temp + "#";
            }
        }

        return temp;
    }


    // Matches the content against the template and maps each placeholder name to its value
    public static Map<String, String> getVarAndVal(String content, String temp) {
        // A LinkedHashMap keeps the values in the order they appear in the content.
        Map<String, String> result = new LinkedHashMap<String, String>();
        String var = var(temp);
        System.out.println(var);
        String[] vars = var.split("#");
        logger.info("content:" + content + ",temp:" + temp + ",var:" + var);

        String tpl1 = temp;
        for (int i = 0; i < vars.length; i++) {
            // Example: "A${x}B${y}C" becomes "A%sB%sC", and the fragments are ["A","B","C"]. A
            // template that is only "${content}" becomes "%s", with fragments ["",""].
            tpl1 = tpl1.replace(vars[i], "%s");
        }

        List<String> fragments = Splitter.on("%s").splitToList(tpl1);

        int idx = 0;
        int start = 0;

        int n = 0;
        // The extra pass at i == size collects whatever follows the last matched fragment, under
        // the key v plus the running value count. For the "${content}" template every empty
        // fragment matches at start 0, so the whole content becomes v0.
        for (int i = 0; i <= fragments.size(); i++) {
            if (i == fragments.size()) {
                String ss = content.substring(start);
                if (ss != null && !"".equals(ss)) {
                    result.put("v" + n, ss);
                    n++;
                }
                break;
            }

            String fragment = fragments.get(i);
            idx = content.indexOf(fragment, start);
            // A gap before the fragment is the value of the next placeholder. Trace of "A1B2C"
            // against A%sB%sC: "B" is found at 2 with start at 1, so x = "1". "C" is found at 4
            // with start at 3, so y = "2".
            if (idx != start) {
                String chip = content.substring(start, idx);
                if (chip != null && !"".equals(chip)) {
                    // The key is the placeholder with every '$', '{' and '}' removed, so "{$sign}"
                    // and "${sign}" both become "sign".
                    result.put(vars[n].replaceAll("\\$|\\{|\\}", ""), chip);
                    n++;
                }
                start = idx + fragment.length();
            } else {
                start = idx + fragment.length();
                idx = content.indexOf(fragment, start);
                if ((idx != -1) && (idx != start)) {
                    String chip = content.substring(start - fragment.length(), idx);
                    if (chip != null && !"".equals(chip)) {
                        result.put(vars[n].replaceAll("\\$|\\{|\\}", ""), chip);
                        n++;
                    }
                    start = idx + fragment.length();
                }
            }

        }

        return result;
    }

    /**
     * Returns the text between the first '{' and the next '}': "${code}" gives "code" and
     * "{$sign}" gives "$sign". A string without '{' throws ArrayIndexOutOfBoundsException.
     */
    private static String getVarName(String var) {

        return var.split("\\{")[1].split("\\}")[0];


    }

    /**
     * Runs getVarAndVal on a sample message and template, then prints each name and value pair and
     * the JSON form of the map.
     */
    public static void main(String[] args) {
        TemplateStringUtil t = new TemplateStringUtil();
        String content = "【顺丰】您的验证码123456789，该验证码5分钟内有效，请勿泄漏于他人！";
        String temp = "【{$sign}】您的验证码${code}，该验证码${min}分钟内有效，请勿泄漏于他人！";
        Map<String, String> su = t.getVarAndVal(content, temp);
        for (String key : su.keySet()) {
            System.out.println("key:" + key + " ,value:" + su.get(key));
        }
        String jsonStr = JSONObject.toJSONString(su);
        System.out.println(jsonStr);
    }
}
