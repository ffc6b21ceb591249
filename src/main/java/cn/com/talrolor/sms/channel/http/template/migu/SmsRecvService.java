/*
 * Polls the endpoint at the configured base address plus "/api/getmo" for replies, using the same
 * signed GET as the report service. processResponse writes one reply per row through the inherited
 * writerReply when the JSON status is "SEC". It builds the called number from the configured
 * prefix and the row's "pid", and passes the text through getUTF8StringFromGBKString. Both
 * processResponse and recv always return "1".
 */
package cn.com.talrolor.sms.channel.http.template.migu;

import cn.com.talrolor.sms.channel.http.AbstractBaseReceive;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends AbstractBaseReceive{

	private static Logger log = LoggerFactory.getLogger(SmsRecvService.class);
	
	private FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	
	public SmsRecvService(){}
	
	public String recv(){
		String url = param.getString("sendurl");
		url = url + "/api/getmo";
		return recv(url,"utf-8");
	}
	
	public Map<String, String> createRequestmap() {
		Map<String,String> param_map = new HashMap<String,String>();
		try{
			String uid = param.getString("uid");
			Long ts = System.currentTimeMillis();
			String apikey = param.getString("apikey");
			String sign = MD5Util.getMD5(apikey+ts+uid).toUpperCase();
			
			param_map.put("uid", uid);
			param_map.put("ts", ts+"");
			param_map.put("sign", sign);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return param_map;
	}
	
	public String processResponse(String resp) {
		String result = "1";
		try{
			if(resp != null && !"".equals(resp)){
				JSONObject parseObject = JSONObject.parseObject(resp);
				// A missing or empty "data" writes nothing, and a status other than "SEC" is
				// skipped without a log line.
				if("SEC".equals(parseObject.getString("status"))){
					JSONArray data = parseObject.getJSONArray("data");
					if(data != null && data.size()>0){
						for(int i=0;i<data.size();i++){
							JSONObject MoInfo = data.getJSONObject(i);
							String mdn = MoInfo.getString("mobile");
							String extno = MoInfo.getString("pid");
							String prefix = param.getString("prefix");
							// A null prefix counts as empty; e.g. prefix "1069" and pid "88" give
							// "106988".
							String callMdn = (prefix == null ? "" : prefix) + extno;
							String content = MoInfo.getString("content");
							// A null content throws in the byte encoder and ends the batch;
							// replies already written stay written.
							content = getUTF8StringFromGBKString(content);
							// The reply time is passed on as the endpoint sent it, without
							// reformatting.
							String reply_time = MoInfo.getString("receive");
							writerReply(mdn, content, callMdn,reply_time, true);
						}
					}
				}
			}else{
				log.info("no replys");
			}
		}catch(Exception e){
			e.printStackTrace();
			log.error(resp + "_" + e.getMessage(), e);
		}
		return result;
	}
	
	/**
	 * Encodes the chars to UTF-8 by hand and decodes the bytes again, so text without unpaired
	 * surrogates comes back unchanged.
	 */
	public static String getUTF8StringFromGBKString(String gbkStr) {
        try {
        return new String(getUTF8BytesFromGBKString(gbkStr), "UTF-8");
        } catch (UnsupportedEncodingException e) {
        // Every Java runtime must support UTF-8, so this branch is not reached.
        throw new InternalError();
        }
	}

    // encodes each char as one to three UTF-8 bytes, or a surrogate pair as four bytes
    public static byte[] getUTF8BytesFromGBKString(String gbkStr) {
        int n = gbkStr.length();
        // Three bytes per char is the most needed. One char gives at most three bytes, and a
        // surrogate pair gives four bytes for two chars.
        byte[] utfBytes = new byte[3 * n];
        int k = 0;
        for (int i = 0; i < n; i++) {
            int m = gbkStr.charAt(i);
	        // ASCII, e.g. 'A' (65), becomes the single byte 0x41.
	        if (m < 128 && m >= 0) {
	        utfBytes[k++] = (byte) m;
	        continue;
	        }
	        // Two-byte case, e.g. U+00E9 gives 0xC3 0xA9.
	        if (m < 0x800) {
	        utfBytes[k++] = (byte) (0xc0 | (m >> 6));
	        utfBytes[k++] = (byte) (0x80 | (m & 0x3f));
	        continue;
	        }
	        // A high surrogate followed by a low one is joined into one code point, and ++i skips
	        // the low half. For example, the pair for U+1F600 gives 0xF0 0x9F 0x98 0x80.
	        if (Character.isHighSurrogate((char) m) && i + 1 < n && Character.isLowSurrogate(gbkStr.charAt(i + 1))) {
	        int cp = Character.toCodePoint((char) m, gbkStr.charAt(++i));
	        utfBytes[k++] = (byte) (0xf0 | (cp >> 18));
	        utfBytes[k++] = (byte) (0x80 | ((cp >> 12) & 0x3f));
	        utfBytes[k++] = (byte) (0x80 | ((cp >> 6) & 0x3f));
	        utfBytes[k++] = (byte) (0x80 | (cp & 0x3f));
	        continue;
	        }
	        // Remaining chars, unpaired surrogates included, take three bytes, e.g. U+4E2D gives
	        // 0xE4 0xB8 0xAD.
	        utfBytes[k++] = (byte) (0xe0 | (m >> 12));
	        utfBytes[k++] = (byte) (0x80 | ((m >> 6) & 0x3f));
	        utfBytes[k++] = (byte) (0x80 | (m & 0x3f));
        }
        // The buffer is trimmed to the k bytes written, e.g. "Aé" fills 3 of 6 bytes. An empty
        // string returns the empty buffer as is.
        if (k < utfBytes.length) {
        byte[] tmp = new byte[k];
        System.arraycopy(utfBytes, 0, tmp, 0, k);
        return tmp;
        }
        return utfBytes;
    }
	
	/**
	 * Same flow as the report service's recv: exceptions from the GET are logged with the duration
	 * and swallowed.
	 */
	public String recv(String url,String charset) {
		String result = "1";
		long begin = System.currentTimeMillis();
		Map<String, String> param_map = createRequestmap();
		try{
			if(param_map != null){
				String resp = HttpClientUtil.get(url, param_map, charset);
				long duration = System.currentTimeMillis() - begin;
				log.info(channelId + "," + Thread.currentThread().getName() + ":param:"+param_map+",resp:"+resp+" ("+duration+"ms)");
				result = processResponse(resp);
			}
		}catch(Exception e){
			long duration = System.currentTimeMillis() - begin;
			log.error(channelId + "," + Thread.currentThread().getName() + ":param:"+param_map+",resp:"+e.getMessage()+" ("+duration+"ms)", e);
		}
		return result;
	}
}
