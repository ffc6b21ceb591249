/*
 * Sends SMS through a SOAP/XML HTTP interface and turns the reply into a submit record. sendSms
 * throttles by the configured speed, then hands the send URL and a fixed UTF-8 charset to the
 * inherited sendSmsXml. createRequestmap and processResponse are not called in this class; they
 * are the hooks for building the request and reading the reply. createRequestmap fills the
 * envelope through defaultXml, putting in spPassword an MD5 of spId, pwd and a seconds timestamp
 * rather than the password itself. processResponse uses parseXml to map a sendSmsResponse to
 * result "0" and a fault to result "1" with its text; every setting comes from the inherited param
 * object.
 */
package cn.com.talrolor.sms.channel.http.template.dianxinisag;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 电信短信对接
 */
public class SmsConnection extends AbstractBaseConnection
{
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
    
    /**
     * Static, so one SpeedControlUtil instance serves every connection of this class.
     */
    private static SpeedControlUtil speedUtil = new SpeedControlUtil();

	public String sendSms(SendRequest sendRequest)
	{
		String send_url = param.getString("sendurl");

		// 限制发送速度
		Integer speed = param.getInteger("speed");
		// A positive speed throttles through controlSpeed; a null, zero or negative speed falls
		// back to getSpeed with the same param.
		if (speed != null && speed > 0)
		{
			speedUtil.controlSpeed(speed, param);
		}
		else
		{
			speedUtil.getSpeed(param);
		}
        String charset = "utf-8";
        return super.sendSmsXml(send_url, sendRequest,charset);
	}

	public Map<String, String> createRequestmap(SendRequest sendRequest)
	{
		Map<String, String> param_map = new HashMap<String, String>();

		try
		{
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
                        
            // Drops one trailing comma, e.g. "13900000000," becomes "13900000000"; commas inside
            // the string stay.
            if(mdn.endsWith(",")){
               mdn = mdn.substring(0,mdn.lastIndexOf(","));
            }
            // 短信内容放入XML前转义
            if(content != null){
               // & is replaced first so that the & in the later &lt; and &gt; is not escaped
               // again, e.g. "a<b&c" becomes "a&lt;b&amp;c". Quotes are left as they are because
               // the text sits in element content.
               content = content.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            }
			String spId = param.getString("spId");
			String productId = param.getString("productId");
			String pwd = param.getString("pwd");

            String oa = param.getString("oa");
            String fa = param.getString("fa");
            String endpoint = param.getString("endpoint");
            

			// Seconds since the epoch; the same value goes into the hash input and into the
			// timeStamp element, so both must come from this one variable.
			long time = System.currentTimeMillis() / 1000;// 10位时间戳
			// spId, pwd and the seconds value are joined with no separator before hashing.
			String authenticator = MD5Util.getMD5(spId + pwd + time);
			// The task id is sent as the receipt correlator, which SmsRPTService reads back as the
			// message id of a delivery report.
			String msgId = sendRequest.getTaskId();
            String requsetXml = defaultXml(spId, authenticator, String.valueOf(time), productId, mdn, content,msgId,oa,fa,endpoint);
			param_map.put("xml", requsetXml);
		}
		catch (Exception e)
		{
			// put is the last step in the try, so any failure returns an empty map with no "xml"
			// entry.
			log.error(" fail_" + e.getMessage(), e);
		}
		return param_map;
	}

	public String processResponse(SendRequest sendRequest, String resp)
	{
		// These defaults describe a failed connection and stand when resp is null or empty, or
		// when it parses to an empty map.
		String result = "1";
		String smsId = "0";
		String desc = "connection:fail";
		try
		{
			if (resp != null && !"".equals(resp))
			{
				Map map = parseXml(resp);
				if (map != null && map.size() > 0)
				{
					// parseXml only ever stores "0" or "1" as result.
					result = (String) map.get("result");
                    if("0".equals(result)){
                       result = "0";
                       // smsId is the task id, not the msgId that parseXml takes from the reply.
                       smsId = sendRequest.getTaskId(); 
                       desc = "success";
                    }else{
                        desc = (String) map.get("desc");
                    }
				}
				
			}
			// writerSubmit runs here and again in the catch, so a reply that fails to parse is
			// still recorded, using the defaults.
			writerSubmit(sendRequest, result, desc, smsId,true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			log.error(resp + "_" + e.getMessage(), e);
			writerSubmit(sendRequest, result, desc, smsId,true);
		}
		return result;
	}
	/**
	 * Builds the envelope by string concatenation: each argument goes in raw, so callers must
	 * escape XML text first, as createRequestmap does for the message. mdn fills addresses,
	 * senderName and the charging code; oa gets a "tel:" prefix, fa gets "tel:+86", and msgId
	 * becomes the correlator with endpoint as the receipt target.
	 */
	public static String defaultXml(String spId,String authenticator,String timeStamp, String productId, String mdn, String msg,String msgId,String oa,String fa,String endpoint)
	{
		String requsetXml = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:v2=\"http://www.chinatelecom.com.cn/schema/ctcc/common/v2_1\" xmlns:loc=\"http://www.chinatelecom.com.cn/schema/ctcc/sms/send/v2_1/local\">\n"+
                                "   <soapenv:Header>\n"+
                                "      <v2:RequestSOAPHeader>\n"+
                                "         <spId>"+spId+"</spId>\n"+
                                "         <spPassword>"+authenticator+"</spPassword>\n"+
                                "         <timeStamp>"+timeStamp+"</timeStamp>\n"+
                                "         <productId>"+productId+" </productId>\n"+
                                "         <SAN></SAN>\n"+
                                "         <transactionId></transactionId>\n"+
                                "         <OA>tel:"+oa+"</OA>\n"+
                                "         <FA>tel:+86"+fa+"</FA>\n"+
                                "      </v2:RequestSOAPHeader>\n"+
                                "   </soapenv:Header>\n"+
                                "   <soapenv:Body>\n"+
                                "      <loc:sendSms>\n"+
                                "         <loc:addresses>tel:"+mdn+"</loc:addresses>\n"+
                                "         <loc:senderName>"+mdn+"</loc:senderName><loc:charging>\n"+
                                "            <description></description>           \n"+
                                "            <amount>100.5</amount>               \n"+
                                "         <code>"+mdn+"</code></loc:charging>\n"+

                                "         <loc:message>"+msg+"</loc:message>\n"+
                                "         <loc:receiptRequest>\n"+
                                "            <endpoint>"+endpoint+"</endpoint>\n"+
                                "            <interfaceName>SmsNotification</interfaceName>\n"+
                                "            <correlator>"+msgId+"</correlator>\n"+
                                "         </loc:receiptRequest>\n"+
                                "      </loc:sendSms>\n"+
                                "   </soapenv:Body>\n"+
                                "</soapenv:Envelope>";
		return requsetXml;
	}
    
    /**
     * Reads only Body/sendSmsResponse, or Body/fault/detail/ServiceException/text. If neither
     * shape is found it returns an empty map, which processResponse treats as the default failure.
     */
    private static Map<String, String> parseXml(String xml) throws Exception
    {
        Map<String, String> map = new HashMap<String, String>();
        SAXReader reader = new SAXReader();
        // Any DOCTYPE is refused, so a reply that carries a DTD throws here and ends in the
        // caller's catch.
        reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document document = reader.read(new StringReader(xml));
        Element envelope = document.getRootElement();
        Element body = envelope.element("Body");
        
        if (body != null)
        {
            Element sendMessageResponse = body.element("sendSmsResponse");
            if(sendMessageResponse !=null)
            {
                // 获得result元素对象
                Element element_ResultCode = sendMessageResponse.element("result");
                // 获得result元素里面的内容
                String msgId = element_ResultCode.getText();
                // Whenever a sendSmsResponse is present, result is forced to "0"; the text of its
                // result element is kept only as msgId.
                map.put("result", "0");
                map.put("msgId", msgId);
            }
            else
            {
                Element fault = body.element("fault");
                if(fault != null)
                {
                    Element detail = fault.element("detail");
                    if(detail != null)
                    {
                        Element serviceException = detail.element("ServiceException");
                        if(serviceException != null)
                        {
                            Element text = serviceException.element("text");
                            String desc = text.getText();
                            map.put("result", "1");
                            map.put("desc", desc);
                        }
                    }
                }
            }
        }
        return map;
	}

}
