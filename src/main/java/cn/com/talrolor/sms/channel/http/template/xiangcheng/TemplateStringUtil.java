/*
 * Extracts placeholder values from a filled-in message by comparing it with its template. var
 * lists the ${name} or {$name} placeholders joined by '#'. getVarAndVal swaps each placeholder for
 * %s and splits the template into literal fragments. It then walks the content fragment by
 * fragment, and the text found before each fragment becomes the next placeholder's value. val and
 * delete compare content and template character by character; getVarName reads a name out of
 * braces.
 */
package cn.com.talrolor.sms.channel.http.template.xiangcheng;

import com.google.common.base.Splitter;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 占位符工具
 * 
 * 
 */
public class TemplateStringUtil {
	private static Logger logger = LoggerFactory.getLogger(TemplateStringUtil.class);

	/**
	 * 对比内容与模版，取出以#分隔的变量值
	 * 
	 * @param content
	 * @param tempContent
	 * @param var
	 * @return
	 */
	private static String val(String content, String tempContent, String var) {
		// 将var中的内容删除
		String[] arr = var.split("#");
		// Strips every placeholder from the template so only literal characters remain for the
		// comparison.
		for (int i = 0; i < arr.length; i++) {
			if (!"".equals(arr[i])) {

				tempContent = tempContent.replace(arr[i], "");
			}
		}

		char[] contentChars = content.toCharArray();
		char[] tempChars = tempContent.toCharArray();
		String val = "";
		// i-- after each deletion keeps the comparison at index 0. Matching heads are both dropped
		// and add '#'; a differing content char is appended. Once the template runs out, the rest
		// of the content is appended. Content "a1b" with template "ab" gives "#1#".
		for (int i = 0; i < contentChars.length; i++) {
			int j = i;
			if (j < tempChars.length) {
				// 如果相同就把两个数组中相同的字符清除
				if (contentChars[i] == tempChars[j]) {
					contentChars = delete(i, contentChars);
					tempChars = delete(j, tempChars);
					val = val + "#";
					i--;
				} else {
					val = val + contentChars[i];
					contentChars = delete(i, contentChars);
					i--;
				}
			}

			if (i >= tempChars.length) {
				val = val + contentChars[i];
			}
		}

		String result = "";
		// Keeps only non-empty pieces, each followed by '#': "#1#" becomes "1#".
		String[] arr1 = val.split("#");
		for (int i = 0; i < arr1.length; i++) {
			if (!"".equals(arr1[i]) && null != arr1[i]) {
				result += arr1[i] + "#";
			}
		}
		return result;

	}

	/**
	 * 删除char中的内容
	 * 
	 * @param index
	 * @param array
	 * @return
	 */
	private static char[] delete(int index, char[] array) {
		// Copies elements before index and shifts later ones left by one; the array must be
		// non-empty.
		char[] arrNew = new char[array.length - 1];
		for (int i = 0; i < array.length - 1; i++) {
			if (i < index) {
				arrNew[i] = array[i];
			} else {
				arrNew[i] = array[i + 1];
			}
		}
		return arrNew;
	}

	/**
	 * 根据模版将变量分割开
	 * 
	 * @param tempContent
	 *            模版
	 * @return 将变量分割之后以#分割的变量
	 */
	private static String var(String tempContent) {
		String temp = "";
		// 判断是否是变量内容的标记
		boolean falg = false;
		// Both "${" and "{$" open a placeholder, and both characters are kept. Characters are
		// copied until '}', which adds '#'. "【{$sign}】码${code}" gives "{$sign}#${code}#". Any '}'
		// adds '#', even outside a placeholder.
		if (null != tempContent && !"".equals(tempContent)) {
			char[] chars = tempContent.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				// 如果是${格式
				if (chars[i] == '$' && i + 1 < chars.length && chars[i + 1] == '{') {
					temp += '$';
					falg = true;
					i++;
				}
				// 如果是{$格式
				else if (chars[i] == '{' && i + 1 < chars.length && chars[i + 1] == '$') {
					temp += '{';
					falg = true;
					i++;
				}
				// 如果是变量内容
				if (falg) {
					temp += chars[i];
				}

				// 如果是}结尾
				if (chars[i] == '}') {
					falg = false;
					temp += '#';
				}
			}
		}
		return temp;
	}

	/**
	 * 通过模版获取变量与值
	 * 
	 * @param content
	 *            模版代入参数之后的内容
	 * @param temp
	 *            模版
	 * @return
	 */
	public static Map<String, String> getVarAndVal(String content, String temp) {
		// LinkedHashMap keeps values in placeholder order.
		Map<String, String> result = new LinkedHashMap<>();
		// 获取temp中的所有参数变量
		String var = var(temp);
		 System.out.println(var);
		String[] vars = var.split("#");
		logger.info("content:"+content+",temp:"+temp+",var:"+var);
		// A template without placeholders has no variables to take from content.
		if ("".equals(var)) {
			return result;
		}
		String tpl1 = temp;
		for (int i = 0; i < vars.length; i++) {
			tpl1 = tpl1.replace(vars[i], "%s");
		}
		int idx = 0;

		// Splitter keeps empty fragments, so a template ending in a placeholder yields a trailing
		// "". The main example yields "【", "】您的验证码", "，该验证码", "分钟内有效，请勿泄漏于他人！".
		List<String> fragments = Splitter.on("%s").splitToList(tpl1);

		int start = 0;
		int n = 0;
		// The extra pass after the last fragment stores any remaining tail under the last
		// placeholder's name when the template ends with one, otherwise under the key "v" + n.
		for (int i = 0; i <= fragments.size(); i++) {
			if (i != fragments.size()) {
				String fragment = fragments.get(i);
				// A fragment absent from the content gives -1, and substring then throws. The
				// content must hold every literal fragment in order.
				idx = content.indexOf(fragment, start);
				if (idx != start) {
					String chip = content.substring(start, idx);
					if (chip != null && !"".equals(chip)) {
						// Braces and '$' are stripped, so "{$sign}" is stored as "sign". For the
						// main example the result is sign=示例, code=123456789, min=5.
						result.put(vars[n].replaceAll("\\$|\\{|\\}", ""), chip);
						// n advances only when a value is stored, so an empty value leaves its
						// name for the next chip.
						n++;
					}
					start = idx + fragment.length();
				} else {
					 // The fragment sits exactly at start, so the value before it is empty.
					 start = idx + fragment.length();
				}
			} else {
				String ss = content.substring(start);
				if (ss != null && !"".equals(ss)) {
					if ("".equals(fragments.get(fragments.size() - 1)) && n < vars.length) {
						result.put(vars[n].replaceAll("\\$|\\{|\\}", ""), ss);
					} else {
						result.put("v" + (n),ss);
					}
					n++;
				}
			}
		}

		return result;
	}

	// 获取变量名
	private static String getVarName(String var) {
		// Takes the text between the first '{' and the next '}', so "${code}" gives "code". A
		// string without '{' throws.
		return var.split("\\{")[1].split("\\}")[0];
	}

	public static void main(String[] args) {
		TemplateStringUtil t = new TemplateStringUtil();
		
		String content="【示例】您的验证码123456789，该验证码5分钟内有效，请勿泄漏于他人！";
		
		
		String temp = "【{$sign}】您的验证码${code}，该验证码${min}分钟内有效，请勿泄漏于他人！";
		// Demonstrates a full regex match of a sample message against a template row; "11" is
		// printed on a match.
		String template_str="【样例科技】尊敬的用户，您的400企业通信话费账单已发送。详情 .{0,60} 【沃邮箱新邮件】";
		String smsContent = "【样例科技】尊敬的用户，您的400企业通信话费账单已发送。详情 1234 【沃邮箱新邮件】";
		if(smsContent!=null){
			// 校验短信签名模版
			Pattern pattern1 = Pattern.compile(template_str);
			Matcher matcher1 = pattern1
					.matcher(smsContent.trim());
			if(matcher1.matches()){
				System.out.println("11");
			}
		
		}
		// Prints each extracted name and value in template order.
		Map<String, String> su = t.getVarAndVal(content, temp);
		Iterator<String> iter = su.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			System.out.println("key:" + key + " ,value:" + su.get(key));

		}

	}

}
