/*
 * Plain holder pairing a mobile number with its string of variable elements.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGYD;

//可变参数类
public class VarUser {
    private String mobile;

    private String varElements;

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getVarElements() {
        return varElements;
    }

    public void setVarElements(String varElements) {
        this.varElements = varElements;
    }
}
