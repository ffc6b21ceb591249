/*
 * Holds a request body made of id, content, option and sign. It signs or verifies itself by
 * serializing through its getters to JSON and hashing that text with Md5Util.getMd5Base64. The
 * sign field must be null while the digest is taken. For that reason checkSign blanks it during
 * the check, and creatSign only yields a matching value when called before sign is set.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGYD;

import com.alibaba.fastjson.JSON;

import java.util.Map;
import java.util.TreeMap;

public class RequestParam {
	
	private TreeMap<String, String> id;
	private TreeMap<String, Object> content;
	private TreeMap<String, Object> option;
	private String sign;

	public TreeMap<String, String> getId() {
		return id;
	}

	public void setId(TreeMap<String, String> id) {
		this.id = id;
	}

	public Map<String, Object> getContent() {
		return content;
	}

	public void setContent(TreeMap<String, Object> content) {
		this.content = content;
	}

	public Map<String, Object> getOption() {
		return option;
	}

	public void setOption(TreeMap<String, Object> option) {
		this.option = option;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	@Override
	public String toString() {
		return "RequestParam [id=" + id + ", content=" + content + ", option=" + option + ", sign=" + sign + "]";
	}

	// 效验请求参数
	public Boolean checkSign() {
		String checkOne = this.getSign();
		if (checkOne == null) {
			return false;
		}
		// sign is cleared so that the digested text matches what creatSign hashed. It is put back
		// before the comparison.
		this.setSign(null);
		String jsonString = JSON.toJSONString(this);
		System.out.println(jsonString);
		String md5Base64 = null;
		try {
			md5Base64 = Md5Util.getMd5Base64(jsonString);
		} catch (Exception e) {
			System.out.println(e);
		}

		if (md5Base64 == null || checkOne == null) {
			return false;
		}
		System.out.println("checkOne :{} ,md5Base64:{} " + checkOne + md5Base64);
		this.setSign(checkOne);
		// Returns true only when the recomputed value equals the stored sign exactly.
		return md5Base64.equals(checkOne) ? true : false;
	}

	// 生成请求参数签名
	public RequestParam creatSign() {
		// Any sign already present becomes part of this serialized text.
		String jsonString = JSON.toJSONString(this);
		try {
			String sign = Md5Util.getMd5Base64(jsonString);
			this.setSign(sign);
		} catch (Exception e) {
		}
		return this;
	}

}
