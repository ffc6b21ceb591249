/*
 * Polls the provider for delivery reports one page at a time. recv hands the configured reporturl
 * to the inherited recv. createRequestmap sends the credentials, a begin time seven days back, the
 * page size and the next page number. processResponse stores each report and updates total from
 * the reply. pageNum and total are instance state kept between polls: each call to getPageNum
 * advances the page, and the last reply's total decides where it wraps back to 1.
 */
package cn.com.talrolor.sms.channel.http.template.hongxi;

import cn.com.talrolor.sms.channel.http.AbstractBaseReceive;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends AbstractBaseReceive{
	private static Logger log = LoggerFactory.getLogger(SmsRPTService.class);
	
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat hfm = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * 当前页
	 */
	private Integer pageNum = 1;
	/**
	 * 总记录数
	 */
	private Integer total = 10;
	/**
	 * 每页记录数
	 */
	private Integer pageSize = 1000;
	
	public void setTotal(Integer total) {
		this.total = total;
	}
	/**
	 * 获取页码
	 */
    public Integer getPageNum() {
    	// Computes totalPage as total divided by pageSize, rounded up. Then either resets pageNum
    	// or increments it, so every call changes state and must happen only once per request.
    	// With total 10 and pageSize 1000, totalPage is 1. pageNum 1 is not above it and becomes
    	// 2, and the next call resets it to 1, so successive calls return 2, 1, 2. With total 0,
    	// totalPage is 0 and pageNum stays 1.
    	int totalPage = 0;
    	//总页数
    	if(total%pageSize==0){
    		totalPage = total/pageSize;
    	}else{
    		totalPage = total/pageSize + 1;
    	}
    	//返回页码
    	if(pageNum > totalPage){
    		pageNum = 1;
    	}else{
    		pageNum++;
    	}
        return pageNum;
    }

    public String recv() {
		String url = param.getString("reporturl");
        return super.recv(url);
    }

    public Map<String, String> createRequestmap() {
        Map<String, String> param_map = new HashMap<String, String>();

        try {
			String account = param.getString("account");
			String password = param.getString("password");
			
			param_map.put("account", account);
            param_map.put("password", password);
            
            Calendar cal = Calendar.getInstance();
            // The query window always starts seven days before the current time, formatted
            // yyyy-MM-dd HH:mm:ss.
            cal.add(Calendar.DATE, -7); //开始时间前七天
            Date d = cal.getTime();
            
            param_map.put("beginTime", hfm.format(d));
            param_map.put("pageSize", String.valueOf(this.pageSize));
            param_map.put("pageNum", String.valueOf(getPageNum()));
            
        } catch (Exception e) {
            e.printStackTrace();
        }

        return param_map;

    }

    public String processResponse(String resp) {
        String result = "1";

        try {
            if (resp != null && !"".equals(resp)) {
            	
                JSONObject respotJson = JSONObject.parseObject(resp);
                // The code is compared as the string "200". Here the reports sit under data.list,
                // not directly under data.
                if (respotJson.containsKey("code") && "200".equals(respotJson.getString("code"))) {

                    JSONObject data = respotJson.getJSONObject("data");
                    JSONArray reports = data.getJSONArray("list");

                    for (int i = 0; i < reports.size(); i++) {
                        JSONObject report = reports.getJSONObject(i);

                        String mdn = report.getString("mobile");
                        String smsId = report.getString("messageId");
                        String desc = report.getString("report");

                        String revTime = report.getString("reportTime");

                        // A missing or empty reportTime falls back to the current time. Otherwise
                        // the value is parsed with either pattern and reformatted to 14 digits.
                        String reportTime = fdt.format(new Date());
                        if (revTime != null && !"".equals(revTime)) {
                            Date d = DateUtils.parseDate(revTime, new String[]{"yyyyMMddHHmm", "yyyy-MM-dd HH:mm:ss"});
                            reportTime = fdt.format(d);
                        }
                    	
                    	// The provider's report text is passed as the status; DELIVRD gives result "0".
                    	result = "DELIVRD".equals(desc) ? "0" : "1";
                    	writerReport(result, desc, smsId, mdn, reportTime);// 保存报告信息
                    }
                    //获取总共多少报告
                    String totalStr = data.getString("total");
                    if(totalStr != null && !"".equals(totalStr)){
                    	setTotal(Integer.valueOf(totalStr));
                    }
                }
            } else {
                log.info("no reports");
            }

        } catch (Exception e) {
            e.printStackTrace();
            log.error(resp + "_" + e.getMessage(), e);
        }
        // Returns the result of the last report written, or "1" when there were no reports or the
        // code was not "200".
        return result;
    }

    public static void main(String[] args) {
		String revTime = "";
		try {
			Date d = DateUtils.parseDate(null, new String[]{"yyyyMMddHHmm", "yyyy-MM-dd HH:mm:ss"});
			System.out.println(fdt.format(d));
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

}
