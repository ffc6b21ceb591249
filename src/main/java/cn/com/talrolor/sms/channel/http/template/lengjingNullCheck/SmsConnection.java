/*
 * Makes one POST per request to the configured sendurl and turns the JSON reply into per-phone
 * submit and report records. sendSms removes a trailing comma from the number list and signs with
 * an uppercased MD5 of loginName plus password. It then walks the reply's data array, and each
 * entry goes through writeSubmitAndReport, which records a successful submit and then a report
 * that carries the real outcome. All instances share one static SmsRPTService, so report writes
 * are serialized on it. A blank reply, a non-zero code or any exception ends in one failure record
 * for the whole number list.
 */
package cn.com.talrolor.sms.channel.http.template.lengjingNullCheck;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
    private final Logger logger = LoggerFactory.getLogger(SmsConnection.class);
    private static final String RESULT_SUCCESS = "0";
    private static final String RESULT_FAIL = "1";
    private static final FastDateFormat FAST_DATE_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");
    /**
     * Static, so every channel instance writes reports through this one object;
     * writeSubmitAndReport locks on it.
     */
    private static final SmsRPTService rptService = new SmsRPTService();
    private static final Integer SUCCESS_CODE = 0;
    private static final String NULL_CHECK_STATE_SUCCESS = "1";
    private static final String SEND_SUCCESS_DESC = "DELIVRD";
    private static final String SEND_FAIL_DEFAULT_DESC = "connection:fail";

    @Override
    public Map<String, String> createRequestmap(SendRequest sendRequest) {
        // sendSms builds and parses its request itself and never calls this or processResponse.
        return null;
    }

    @Override
    public String processResponse(SendRequest sendRequest, String response) {
        return null;
    }

    @Override
    public String sendSms(SendRequest sendRequest) {
        String mobile = sendRequest.getMdn();
        if (mobile.endsWith(",")) {
            mobile = mobile.substring(0, mobile.lastIndexOf(","));
        }
        String sendUrl = param.getString("sendurl");
        String spId = param.getString("spId");
        String loginName = param.getString("loginName");
        String password = param.getString("password");
        logger.info("send url:" + sendUrl + ",spId:" + spId + ",loginName:" + loginName + ",phone:" + mobile);
        // One id is generated per call and shared by every per-phone record, so all numbers of a
        // batch report under the same smsId.
        String messageId = UUID.randomUUID().toString().replace("-", "");
        try {
            String newPassword = MD5Util.getMD5(loginName + password).toUpperCase();
            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("SpCode", spId);
            paramMap.put("LoginName", loginName);
            paramMap.put("Password", newPassword);
            paramMap.put("Phone", mobile);
            String response = HttpClientUtil.post(sendUrl, paramMap);
            logger.info("response:" + response);
            if (StringUtils.isNotBlank(response)) {
                JSONObject responseObj = JSONObject.parseObject(response);
                // Boxed comparison: a missing or non-numeric code yields null or another value,
                // fails the check and falls through to the failure record.
                if (SUCCESS_CODE.equals(responseObj.getInteger("code"))) {
                    JSONArray array = responseObj.getJSONArray("data");
                    for (int i = 0; i < array.size(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        String phone = obj.getString("phone");
                        String stateCode = obj.getString("result");
                        String stateDesc = obj.getString("desc");
                        logger.info("phone:" + phone + ",stateCode:" + stateCode + ",stateDesc:" + stateDesc);
                        // Provider result "1" means success and is mapped to local "0" with
                        // DELIVRD; any other value, including null, is passed on as the failure
                        // description.
                        if (NULL_CHECK_STATE_SUCCESS.equals(stateCode)) {
                            writeSubmitAndReport(sendRequest, RESULT_SUCCESS, SEND_SUCCESS_DESC, phone, messageId);
                        } else {
                            writeSubmitAndReport(sendRequest, RESULT_FAIL, stateCode, phone, messageId);
                        }
                    }
                    // Returned once the reply code is 0, whatever the individual phone results
                    // were.
                    return RESULT_SUCCESS;
                }
            }
        } catch (Exception e) {
            logger.error("send leng jing null check exception:" + e.getMessage(), e);
        }
        // Reached on a blank reply, a non-zero code or an exception; the whole comma-joined list
        // is reported as one failed number.
        writeSubmitAndReport(sendRequest, RESULT_FAIL, SEND_FAIL_DEFAULT_DESC, mobile, messageId);
        return RESULT_FAIL;
    }

    private void writeSubmitAndReport(SendRequest sendRequest, String result, String desc, String mdn, String smsId) {
        // The submit is always recorded as success; only the report below carries the outcome.
        writerSubmit(sendRequest, RESULT_SUCCESS, "发送成功", smsId, true, mdn);
        // setChannelId and writerReport must run as a pair on the shared object, or another thread
        // could switch the channel id between the two calls.
        synchronized (rptService) {
            rptService.setChannelId(channelId,"");
            rptService.writerReport(result, desc, smsId, mdn, FAST_DATE_FORMAT.format(new Date()));
        }
    }
}
