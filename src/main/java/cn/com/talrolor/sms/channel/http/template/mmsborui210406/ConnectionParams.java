/*
 * Request body for the send call. SmsConnection fills these fields, then MySignUtil.sign reads
 * each field through its getter, in field-name order, to compute the inherited sign. fastjson then
 * serializes the object through the same getters. The inherited ts and sign come from
 * BaseRequestParams.
 */
package cn.com.talrolor.sms.channel.http.template.mmsborui210406;

import com.alibaba.fastjson.JSONArray;

public class ConnectionParams extends BaseRequestParams {
    /**
     * vsmdId  模板ID
     */
    private String vsmsId;
    /**
     * 多个手机号码
     */
    private JSONArray phones;
    /**
     * 发送时间戳
     */
    private Long sendTime;
    /**
     * 1：实时任务(对接口请求，直接响应消息号并立刻开始发送短信。)*
     * 0：定时任务(对接口请求，接口立刻响应请求的同时立刻响应消息号，表示任务正在创建中。xx时间开始发送短信)
     */
    private Integer taskType;
    /**
     * 发送失败地址通知回执
     */
    private String notifyUrl;


    public String getVsmsId() {
        return vsmsId;
    }

    public void setVsmsId(String vsmsId) {
        this.vsmsId = vsmsId;
    }

    public JSONArray getPhones() {
        return phones;
    }

    /**
     * A JSONArray is a List, so its elements enter the signature joined with no separator:
     * ["138","139"] contributes "138139".
     */
    public void setPhones(JSONArray phones) {
        this.phones = phones;
    }


    public Long getSendTime() {
        return sendTime;
    }


    public void setSendTime(Long sendTime) {
        this.sendTime = sendTime;
    }

    public Integer getTaskType() {
        return taskType;
    }

    public void setTaskType(Integer taskType) {
        this.taskType = taskType;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }

    /**
     * Includes the inherited ts and sign, so the log shows the exact values that were signed.
     */
    @Override
    public String toString() {
        return "ConnectionParams{" +
                "ts=" + ts +
                ", sign='" + sign + '\'' +
                ", vsmsId='" + vsmsId + '\'' +
                ", phones=" + phones +
                ", sendTime=" + sendTime +
                ", taskType=" + taskType +
                ", notifyUrl='" + notifyUrl + '\'' +
                '}';
    }
}
