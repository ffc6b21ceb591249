/*
 * Holds one recipient number; SmsConnection turns a list of these into the request's items array.
 */
package cn.com.talrolor.sms.channel.http.template.xuanwuMms;

public class RequestSendItem {
    private String to;

    public RequestSendItem(String item) {
        this.to = item;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }
}
