/*
 * The login request body. It carries the account and the hashed password along with the ts and
 * sign it inherits.
 */
package cn.com.talrolor.sms.channel.http.template.mmsborui210406;

/** Request body of the login: the account and the MD5 of its password. */
public class AuthParams extends BaseRequestParams {
	private String id;
	private String pwd;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}
}
