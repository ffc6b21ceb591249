/*
 * Handles callbacks from the provider, choosing the path by the message's "type"; an empty body is
 * ignored and any exception is only logged. Template audit results become a writerNotifyAim call
 * that carries a per-vendor approval string. Resource results update the upload record stored in
 * Redis under the reply's data and push it again onto aim_resource_report. Every other type,
 * including a missing one, is a delivery receipt turned into a DeliverAimReport for
 * writerReportAim.
 */
package cn.com.talrolor.sms.channel.http.template.baiwuAim;

import cn.com.talrolor.sms.channel.bo.DeliverAimReport;
import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.StringUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {

	private static Logger			logger				= LoggerFactory.getLogger(SmsRPTService.class);
	private static FastDateFormat	fdt					= FastDateFormat.getInstance("yyyyMMddHHmmss");
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * pushTime must match this pattern exactly, or parsing throws and the receipt is only logged.
	 */
	private static DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");


	/**
	 * Same Redis list that SmsNotifyService fills after each upload.
	 */
	private static String		   aim_resource_report = "aim_resource_report";

	//2 阅信
	public static final String MSG_TYPE_BAIWU_YUEXIN    = "2";


	@Override
	public void parseMsg(String msg) {

		logger.info("baiwuAim SmsRPTService:" + msg);

		try {
			JSONObject jsonObject = JSONObject.parseObject(msg);

			String body = jsonObject.getString("body");
			if (StringUtil.isNullOrEmpty(body)) {
				return;
			}
			String type = jsonObject.getString("type");

			JSONObject report = JSONObject.parseObject(body);

			// 模板类
			if ("template".equals(type)) {
				JSONObject msgBody = report.getJSONObject("msgBody");
				String modelId = msgBody.getString("modelId");
				String auditState = msgBody.getString("auditState");
				String modelState = msgBody.getString("modelState");

				// factoryInfoList must be present, or the loop throws.
				JSONArray jsonArray = msgBody.getJSONArray("factoryInfoList");
				String huawei = "0";
				String xiaomi = "0";
				String vivo = "0";
				String oppo = "0";
				String meizu = "0";
				String honor = "0";
				String samsung = "0";
				String coolpad = "0";
				String asus = "0";

				// Vendor matching ignores case, and a flag turns "1" only when that vendor's state
				// is "1"; unlisted vendors stay "0".
				for (int i = 0; i < jsonArray.size(); i++) {
					JSONObject item = jsonArray.getJSONObject(i);
					String factoryType = item.getString("factoryType");
					String state = item.getString("state");

					if (factoryType.equalsIgnoreCase("HuaWei") && "1".equals(state)) {
						huawei = "1";
					}
					if (factoryType.equalsIgnoreCase("XiaoMi") && "1".equals(state)) {
						xiaomi = "1";
					}
					if (factoryType.equalsIgnoreCase("VIVO") && "1".equals(state)) {
						vivo = "1";
					}
					if (factoryType.equalsIgnoreCase("OPPO") && "1".equals(state)) {
						oppo = "1";
					}
					if (factoryType.equalsIgnoreCase("meizu") && "1".equals(state)) {
						meizu = "1";
					}
					if (factoryType.equalsIgnoreCase("honor") && "1".equals(state)) {
						honor = "1";
					}
					if (factoryType.equalsIgnoreCase("SAMSUNG") && "1".equals(state)) {
						samsung = "1";
					}
					if (factoryType.equalsIgnoreCase("COOLPAD") && "1".equals(state)) {
						coolpad = "1";
					}
					if (factoryType.equalsIgnoreCase("ASUS") && "1".equals(state)) {
						asus = "1";
					}
				}

				// The concatenation order differs from the order of the checks, so position in
				// this nine-character string decides which flag is which; e.g. approval by only
				// the first and last vendors checked gives "100000001".
				String factory = huawei + xiaomi + oppo + vivo + meizu + honor + samsung + coolpad + asus;

				String desc = msgBody.getString("auditDesc");
				String msgId = modelId;
				String result = "0";
				String new_reportTime = fdt.format(new Date());

				// Only auditState "2" is reported as result "1"; every other state is "2".
				if ("2".equals(auditState)) {
					result = "1";
				} else {
					result = "2";
				}
				writerNotifyAim(result, desc, factory + ":" + msgId, new_reportTime);
				return;
			}

			if (!"resource".equals(type)) {
				// 阅信类
				String msgId = report.getString("requestId");
				String pushTime = report.getString("pushTime");
				String factoryType = report.getString("factoryType");
				String modelId = report.getString("modelId");
				String aimUrl = report.getString("aimUrl");
				String custFlag = report.getString("custFlag");
				Integer status = report.getInteger("status");

				DeliverAimReport deliverAimReport = new DeliverAimReport();
				deliverAimReport.setMsgId(msgId);

				// pushTime is read in the system default time zone and stored as epoch seconds.
				long t = LocalDateTime.parse(pushTime, FORMATTER).atZone(ZoneId.systemDefault()).toEpochSecond();

				deliverAimReport.setCountime(t);
				deliverAimReport.setFactoryType(factoryType);
				deliverAimReport.setTplId(modelId);
				deliverAimReport.setFactoryTplId("");
				deliverAimReport.setAimUrl(aimUrl);

				deliverAimReport.setChannelId(channelId);
				deliverAimReport.setMsgType(MSG_TYPE_BAIWU_YUEXIN);
				deliverAimReport.setCustId(custFlag);
				// 失败
				if (status != null && status == 1) {
					deliverAimReport.setErrorCode(report.getString("describe"));
				}

				writerReportAim(deliverAimReport);
				return;
			}

			// 素材类
			String code = report.getString("code");
			String message = report.getString("msg");

			String data = report.getString("data");
			String auditStatus = report.getString("auditStatus");
			String auditOpinion = report.getString("auditOpinion");
			String fileUrl = report.getString("fileUrl");

			// The reply's data is the Redis key of the stored upload record; without a record
			// nothing is pushed and the callback is only logged.
			String reportInfo = JedisUtil.get(data);
			if (!StringUtil.isNullOrEmpty(reportInfo)) {
				JSONObject uploadInfo = JSONObject.parseObject(reportInfo);

				// Success needs both code and auditStatus to be "0"; a missing code throws and is
				// only logged.
				if (code.equals("0") && auditStatus.equals("0")) {
					// 成功
					uploadInfo.put("status", 1);
				} else {
					// 失败
					uploadInfo.put("status", 2);
				}

				// The provider's fileUrl and msg replace the stored values before the record is
				// pushed again.
				uploadInfo.put("fileUrl", fileUrl);
				uploadInfo.put("reason", message);
				JedisUtil.lpush(aim_resource_report, new String[] { uploadInfo.toJSONString() });
				logger.info(channelId + ",topic:" + aim_resource_report + ",data:" + uploadInfo.toJSONString());
			} else {
				logger.info(channelId + ", aim upload info not found! msg:" + msg);
			}

		} catch (Exception e) {
			logger.error("baiwuAim report error! data:" + msg + ",e:" + e.getMessage(), e);
		}
	}

}
