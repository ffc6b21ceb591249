/*
 * The base class of this provider's request bodies, which gives every request its timestamp and
 * sign.
 */
package cn.com.talrolor.sms.channel.http.template.mmsborui210406;

/** The fields of every request: the time in seconds and the sign that MySignUtil.sign fills. */
public class BaseRequestParams {
	protected Long ts;
	protected String sign;

	public Long getTs() {
		return ts;
	}

	public void setTs(Long ts) {
		this.ts = ts;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}
}
