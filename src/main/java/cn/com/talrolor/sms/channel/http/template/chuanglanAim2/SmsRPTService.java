/*
 * Handles callback messages from the same channel and routes them by the outer type field:
 * template audit results, resource audit results, or, for any other type, per-message delivery
 * reports. Template outcomes go to writerNotifyAim. Resource outcomes complete the record
 * SmsNotifyService cached in Redis, looked up by the report's data value, and are pushed onto the
 * shared aim_resource_report list. Delivery reports are mapped into a DeliverAimReport and handed
 * to writerReportAim.
 */
package cn.com.talrolor.sms.channel.http.template.chuanglanAim2;

import cn.com.talrolor.sms.channel.bo.DeliverAimReport;
import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.StringUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {

	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	private static String aim_resource_report = "aim_resource_report";
	/**
	 * Message-type tag set on every delivery report built in the final branch.
	 */
	public static final String MSG_TYPE_CHUANGLAN_YUEXIN = "3";

	public void parseMsg(String msg) {
		logger.info("chuanglanAim2 SmsRPTService:" + msg);
		try {

			JSONObject jsonObject = JSONObject.parseObject(msg);
			String body = jsonObject.getString("body");
			// A message without a body is dropped without logging beyond the initial line.
			if (StringUtil.isNullOrEmpty(body))
				return;
			String type = jsonObject.getString("type");
			JSONObject report = JSONObject.parseObject(body);
			if ("template".equals(type)) {
				JSONObject msgBody = report.getJSONObject("msgBody");

				String tplId = msgBody.getString("tplId");
				String auditState = msgBody.getString("auditState");
				String tplState = msgBody.getString("tplState");
				JSONArray jsonArray = msgBody.getJSONArray("factoryInfoList");

				String huawei = "0";
				String xiaomi = "0";
				String vivo = "0";
				String oppo = "0";
				String meizu = "0";
				String honor = "0";

				// A vendor flag becomes 1 when any entry for it, matched case-insensitively, has
				// state 1. Unknown vendors are ignored, and a null factoryType throws.
				for (int i = 0; i < jsonArray.size(); i++) {
					JSONObject item = jsonArray.getJSONObject(i);
					String factoryType = item.getString("factoryType");
					String state = item.getString("state");
					if (factoryType.equalsIgnoreCase("HuaWei") && "1".equals(state))
						huawei = "1";
					if (factoryType.equalsIgnoreCase("XiaoMi") && "1".equals(state))
						xiaomi = "1";
					if (factoryType.equalsIgnoreCase("VIVO") && "1".equals(state))
						vivo = "1";
					if (factoryType.equalsIgnoreCase("OPPO") && "1".equals(state))
						oppo = "1";
					if (factoryType.equalsIgnoreCase("meizu") && "1".equals(state))
						meizu = "1";
					if (factoryType.equalsIgnoreCase("honor") && "1".equals(state))
						honor = "1";
				}
				// Flags follow the fixed order HuaWei, XiaoMi, OPPO, VIVO, meizu, honor, which
				// differs from the declaration order; e.g. HuaWei and VIVO approved give 100100,
				// sent as 100100:tplId.
				String factory = huawei + xiaomi + oppo + vivo + meizu + honor;
				String desc = msgBody.getString("auditDesc");
				String msgId = tplId;
				String result = "0";
				String new_reportTime = fdt.format(new java.util.Date());
				// Result 1 needs auditState 2 and tplState 1 together; every other combination,
				// including missing values, reports 2.
				if ("2".equals(auditState) && "1".equals(tplState))
					result = "1";
				else {
					result = "2";

				}
				writerNotifyAim(result, desc, factory + ":" + msgId, new_reportTime);

			} else if("resource".equals(type)){
				String code = report.getString("code");
				String message = report.getString("msg");
				String data = report.getString("data");
				String auditStatus = report.getString("auditStatus");
				String auditOpinion = report.getString("auditOpinion");
				String fileUrl = report.getString("fileUrl");

				// A report whose data key has no cached record, for example after the 24-hour
				// expiry set by SmsNotifyService, is only logged.
				String reportInfo = JedisUtil.get(data);
				if (!StringUtil.isNullOrEmpty(reportInfo)) {
					JSONObject uploadInfo = JSONObject.parseObject(reportInfo);
					// Status 1 requires both code and auditStatus to be 0. The callback's msg
					// becomes the reason, and fileUrl is added to the cached record.
					if (code.equals("0") && auditStatus.equals("0"))
						uploadInfo.put("status", 1);
					else
						uploadInfo.put("status", 2);
					uploadInfo.put("fileUrl", fileUrl);
					uploadInfo.put("reason", message);
					JedisUtil.lpush(aim_resource_report, uploadInfo.toJSONString());
					logger.info(channelId + ",topic:" + aim_resource_report + ",data:" + uploadInfo.toJSONString());
				} else {
					logger.info(channelId + ", aim upload info not found! msg:" + msg);
				}
			}else {
				String msgId = report.getString("msgId");
				// countime is read into a primitive, so a report without it throws and is only
				// logged by the catch block.
				long countime = report.getLong("countime");
				String factoryType = report.getString("factoryType");
				String tplId = report.getString("tplId");
				String factoryTplId = report.getString("factoryTplId");
				String aimUrl = report.getString("aimUrl");
				String responseTime = report.getString("responsetime");
				DeliverAimReport deliverAimReport=new DeliverAimReport();
				deliverAimReport.setMsgId(msgId);
				deliverAimReport.setCountime(countime);
				deliverAimReport.setFactoryType(factoryType);
				deliverAimReport.setTplId(tplId);
				deliverAimReport.setFactoryTplId(factoryTplId);
				deliverAimReport.setAimUrl(aimUrl);
				deliverAimReport.setChannelId(channelId);
				deliverAimReport.setMsgType(MSG_TYPE_CHUANGLAN_YUEXIN);
				writerReportAim(deliverAimReport);
			}
		} catch (Exception e) {
			logger.error("chuanglanAim2 report error! data:" + msg + ",e:" + e.getMessage(), e);
		}
	}
}
