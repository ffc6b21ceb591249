/*
 * Handles text templates. getSmsSignStr pulls the first 【...】 signature from content.
 * getContentInfo lists the names of the ${name} placeholders, joined by commas. ReplaceStr fills
 * those placeholders by name from a map or JSON object. replaceContentInfo substitutes
 * comma-separated values by position.
 */
package cn.com.talrolor.sms.channel.http.template.mmsChuanglan;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 从字符串中匹配，模式匹配
 * 
 */
public class ReplaceUtils {

	private static Logger logger = LoggerFactory.getLogger(ReplaceUtils.class);

	/**
	 * Captures the name inside ${...}; for example, "${code}" yields "code".
	 */
	private static Pattern regex = Pattern.compile("\\$\\{([^}]*)\\}");
	/**
	 * Group 1 is the first bracketed block, brackets included, whose inside has no 【, 】, | or ^.
	 * For example, "【ABC】hi" yields "【ABC】".
	 */
	private static Pattern signRegex = Pattern.compile("(【[^【|^】]+】)(.*)");

	public static String getSmsSignStr(String content) {
		Matcher matcher = signRegex.matcher(content);
		if (matcher.find()) {
			return matcher.group(1);
		}
		return null;
	}

	/**
	 * 字符串替换
	 * 
	 * @param content
	 * @param params
	 * @return
	 */
	public static String ReplaceStr(String content, Map<String, Object> params) {
		// An empty or null map throws before conversion. Otherwise the map is wrapped as a
		// JSONObject and passed to the JSON overload.
		if (params == null || params.size() <= 0) {
			logger.error("map is null");
			throw new IllegalArgumentException("map is null.");
		}
		JSONObject json = new JSONObject(params);
		return ReplaceStr(content, json);
	}

	/**
	 * 字符串替换
	 * 
	 * @param content
	 * @param params
	 * @return
	 */
	public static String ReplaceStr(String content, JSONObject params) {
		if (params == null || params.size() <= 0) {
			logger.error("params is null");
			throw new IllegalArgumentException("params is null.");
		}
		// Example: "Hi ${name} ${code}" with only name=A gives "Hi A ", because a missing or null
		// value is replaced with an empty string.
		String[] strings = getContentInfo(content).split(",");
		String replaceStr = content;
		for (String str : strings) {
			replaceStr = replaceStr.replace("${" + str + "}", (params.get(str) == null ? "" : params.get(str).toString()));
		}
		return replaceStr;
	}

	/**
	 * 需要替换的字符与参数字符部分匹配
	 * 
	 * @param content
	 * @return
	 */
	public static String getContentInfo(String content) {
		Matcher matcher = regex.matcher(content);
		StringBuilder sql = new StringBuilder();
		while (matcher.find()) {
			sql.append(matcher.group(1) + ",");
		}
		// Drops the trailing comma, so "${a}${b}" yields "a,b" and content without placeholders
		// yields "".
		if (sql.length() > 0) {
			sql.deleteCharAt(sql.length() - 1);
		}
		logger.info("ReplaceUtils|getContentInfo|需要替换的字符串：{},需要替换的字符：{}", content, sql.toString());
		return sql.toString();
	}

	/**
	 * 替换content模板信息
	 * 
	 * @param content
	 * @param replace
	 * @return
	 */
	public static String replaceContentInfo(String content, String replace) {
		Matcher matcher = regex.matcher(content);
		String newContent = content;
		// A blank replacement list returns the content unchanged.
		if (StringUtils.isBlank(replace)) {
			return content;
		}
		String[] split = replace.split(",");
		int i = 0;
		// The i-th match's name is replaced by the i-th value. Only the name changes and the
		// braces stay, so "${a}" with "1" becomes "${1}". replaceAll treats the name as a regex
		// and replaces every occurrence. Values beyond the number of matches are ignored.
		while (matcher.find()) {
			if (i < split.length) {
				newContent = newContent.replaceAll(matcher.group(1), split[i]);
			}
			i++;
		}
		logger.info("ReplaceUtils|getContentInfo|需要替换的字符串：{},需要替换的字符：{}", content, newContent);
		return newContent;
	}

}
