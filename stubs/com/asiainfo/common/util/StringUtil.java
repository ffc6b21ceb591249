package com.asiainfo.common.util;

import org.apache.commons.lang.StringUtils;

/** Stand-in for the string helper of the mail platform's SDK (served by no registry), as wocheng calls it. */
public class StringUtil {

	/** True when str holds a character other than whitespace. */
	public static boolean isNotBlank(String str) {
		return StringUtils.isNotBlank(str);
	}
}
