/*
 * Turns templates into regular expressions to find the registered row a message fits and what its
 * variables hold. A variable template (field 2) becomes its quoted literal text with a lazy (.*?)
 * group for each variable, while field 1 is compiled as a regex as written. Rows are fetched from
 * TemplateReadThread on every call, so a changed file is used at once, and every pattern is
 * compiled anew each time.
 */
package cn.com.talrolor.sms.channel.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Matches a message to a channel's registered templates (rows of TemplateReadThread) and pulls the
 * variables out of it. A template names its variables as #name#, ${name} or {$name}.
 */
public class TemplateStringUtilV2 {
	/**
	 * One capture group per form, so a match sets exactly one of groups 1 to 3; getVarAndValMap
	 * relies on this to pick the name.
	 */
	static final Pattern VARIABLE = Pattern.compile("#([^#]+)#|\\$\\{([^}]+)\\}|\\{\\$([^}]+)\\}");
	private final TemplateReadThread templateReadThread;

	public TemplateStringUtilV2(TemplateReadThread templateReadThread) {
		this.templateReadThread = templateReadThread;
	}

	/** The first row whose template (index 2) matches the whole content, each variable standing for any text. */
	public String[] matcheTemplate(String content) {
		return firstMatch(content, 2, true);
	}

	/** The first row whose signed template (index 1), read as a regular expression, matches the whole content. */
	public String[] matcheTemplatePattern(String content) {
		return firstMatch(content, 1, false);
	}

	/**
	 * Rows are tried in file order and the first full match wins; rows too short for the field are
	 * skipped, and only the content is trimmed, not the template.
	 */
	private String[] firstMatch(String content, int index, boolean variables) {
		if (content == null) {
			return null;
		}
		for (String[] row : templateReadThread.getTemplate()) {
			if (row.length > index) {
				Pattern pattern = variables ? toPattern(row[index]) : Pattern.compile(row[index], Pattern.DOTALL);
				if (pattern.matcher(content.trim()).matches()) {
					return row;
				}
			}
		}
		return null;
	}

	/**
	 * Example: "Code #c# for ${n}" becomes \QCode \E(.*?)\Q for \E(.*?)\Q\E, so "Code 12 for Ann"
	 * gives c=12 and n=Ann; two variables with nothing between them give an empty first value, and
	 * the second takes the rest.
	 */
	private static Pattern toPattern(String template) {
		StringBuilder regex = new StringBuilder();
		Matcher matcher = VARIABLE.matcher(template);
		int last = 0;
		while (matcher.find()) {
			regex.append(Pattern.quote(template.substring(last, matcher.start()))).append("(.*?)");
			last = matcher.end();
		}
		regex.append(Pattern.quote(template.substring(last)));
		return Pattern.compile(regex.toString(), Pattern.DOTALL);
	}

	/** Each variable of template by name with its value in content (a #name# template). */
	public Map<String, String> getVarAndKey(String content, String template) {
		return getVarAndValMap(content, template);
	}

	/** The values of template's variables in content, in order. */
	public ArrayList<String> getVarAndVal(String content, String template) {
		return new ArrayList<String>(getVarAndValMap(content, template).values());
	}

	/** Each variable of template by name with its value in content; empty when content does not fit template. */
	public Map<String, String> getVarAndValMap(String content, String template) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		Matcher values = toPattern(template).matcher(content.trim());
		if (values.matches()) {
			Matcher names = VARIABLE.matcher(template);
			// toPattern adds one group per variable, in the same order, so value group i belongs
			// to the i-th name found.
			for (int i = 1; names.find(); i++) {
				String name = names.group(1) != null ? names.group(1) : names.group(2) != null ? names.group(2) : names.group(3);
				// A repeated name keeps its first position in the LinkedHashMap but takes the last
				// value, so getVarAndVal then lists it once.
				result.put(name, values.group(i));
			}
		}
		return result;
	}
}
