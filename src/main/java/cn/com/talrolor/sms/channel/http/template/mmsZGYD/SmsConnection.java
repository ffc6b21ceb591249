/*
 * Sends MMS requests to an HTTP channel and records each submit result. The single-argument
 * sendSms starts the shared FileReadThread once, makes sure the channel has a token in
 * GetToken.tokens, applies speed control, and chooses the variable or plain endpoint. It then
 * hands off to the three-argument sendSms, which builds the signed JSON body with
 * createRequestmapJson and posts it with the token as the Authorization header. processResponse
 * turns the reply into a status passed to writerSubmit. FileReadThread.template supplies per-mmsId
 * productId overrides.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGYD;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
    public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
    
    /**
     * Base directory from the "miguZGYD" setting, with a trailing separator; the plain-send branch
     * appends corpName and the day (yyyyMMdd from fastd) to it.
     */
    private static String mmsZGYD = SystemMessage.getString("miguZGYD") + File.separator;
    /**
     * Path of the file that readFile parses.
     */
    private static String sp_file2 = SystemMessage.getString("miguZGYD") + File.separator +"pid_mmsId";
    /**
     * Shared by all instances; it is created and started on the first send that finds it null.
     */
    private static FileReadThread fileThread = null;
	
	private SpeedControlUtil speedUtil = new SpeedControlUtil();
	@Override
	public String sendSms(SendRequest sendRequest) {
		String channelId = sendRequest.getChannelId();
		if (fileThread == null) {
            fileThread = new FileReadThread();
            fileThread.start();
        }
		// When the channel has no token, one is obtained by login, and a refresh thread is
		// started once a token is stored. Failures are only printed, and the send continues with whatever token is
		// stored.
		if (null == GetToken.tokens.get(channelId) || "".equals(GetToken.tokens.get(channelId))) {
			try {
				String username = param.getString("username");
				String password = param.getString("password");
				String send_url = param.getString("sendurl");
				GetToken token = new GetToken(username,password,send_url,channelId);
				token.login();
				// The refresh thread is started only when login actually stored a non-empty token
				// for this channel.
				if (null != GetToken.tokens.get(channelId) && !"".equals(GetToken.tokens.get(channelId))) {
					token.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Integer speed=param.getInteger("speed");
		// A positive configured speed throttles to that rate; a missing or non-positive speed
		// calls getSpeed on the params instead.
		if(speed!=null&&speed>0){
			speedUtil.controlSpeed(speed, param);
			
			
		}else{
			speedUtil.getSpeed(param);
			
		}

	
		  
		  String send_url=param.getString("sendurl");
		  
		    long begin = System.currentTimeMillis();
		    // This is the same non-empty vars test that createRequestmapJson uses, so the endpoint
		    // and the body shape always agree.
		    if((sendRequest.getVars() != null && !"".equals(sendRequest.getVars()))){
		    	send_url += "/api/v1/sendTask/variableMms/send";
		    }else{
		    	send_url += "/api/v1/sendTask/sendMms";
		    }
		 
		  
		  
		 
          return sendSms(send_url+"",sendRequest, "UTF-8");
	}
	
	@Override
    public JSONObject createRequestmapJson(SendRequest sendRequest) {
    	
    	// Maps an mmsId to the productId that replaces the configured one for that template.
    	Map<String, String> template = FileReadThread.template;
        log.info("sendRequest:" + sendRequest);
        JSONObject map = new JSONObject();
        RequestParam param2 = new RequestParam();
        try {
            TreeMap<String, String> idMap = new TreeMap<>();
            String username = this.param.getString("username");
            String password = this.param.getString("password");
            
            String productId = this.param.getString("productId");
            
            String corpName = sendRequest.getSpId();
            String srcId = "";
            String mobiles = sendRequest.getMdn();
            String sendContent = sendRequest.getContent();
            String originalId = sendRequest.getCallMdn();
            String mmsId = sendRequest.getChannelTemplateId();
            
            
            // For example, if template holds "M1"->"P9" and the request's template id is M1,
            // productId becomes P9; an absent or empty entry keeps the configured productId.
            if(template.get(mmsId) != null && !"".equals(template.get(mmsId))){
        		productId = template.get(mmsId);
        	}
            
            idMap.put("productId", productId);
            idMap.put("mmsId", mmsId);

            TreeMap<String, Object> optionMap;
            
            
            
            param2.setId(idMap);
            
            TreeMap<String, Object> contentMap = new TreeMap<>();
            contentMap.put("sendTime", "");
            
            
            // Drops one trailing comma, so "a,b," becomes "a,b" and splitting yields no empty last
            // number.
            if (mobiles.endsWith(",")) {
                mobiles = mobiles.substring(0, mobiles.lastIndexOf(","));
            }
            
            String prefix = this.param.getString("prefix");
            // With prefix "1065" and callMdn "106512", srcId becomes "12"; a callMdn no longer
            // than the prefix leaves it empty.
            if (prefix != null && !"".equals(prefix) && originalId.length() > prefix.length()) {
                srcId += originalId.substring(prefix.length());
            }
            
            optionMap = new TreeMap<>();
            // Request time is the current epoch milliseconds as a string.
            optionMap.put("reqtime", String.valueOf(System.currentTimeMillis()));
            optionMap.put("taskType", "0");
            
            
            log.info("Vars:" + sendRequest.getVars());
            if(sendRequest.getVars() != null && !"".equals(sendRequest.getVars())){
            	TreeMap<String, Object> userInfosMap = new TreeMap<>();
            	List<VarUser> varUserlist = new ArrayList<VarUser>();
            	JSONArray vars = JSONArray.parseArray(sendRequest.getVars());
            	List<String> asList = Arrays.asList(mobiles.split(","));
            	String var = "";
            	Integer varUserNum = 0;
            	// The vars array is matched to phones by index. A vars array shorter than the
            	// phone list makes getJSONObject throw, and the catch below returns an empty
            	// JSONObject.
            	for (int i=0;i<asList.size();i++) {
            		JSONObject jsonObject = vars.getJSONObject(i);
            		// Only the last element's key count is kept, and it sets how many titles are
            		// generated.
            		varUserNum = jsonObject.size();
            		String phone = asList.get(i);
					VarUser varUser = new VarUser();
					String varElements = "";
					Iterator iter = jsonObject.entrySet().iterator();
		            while (iter.hasNext()) {
		             Map.Entry entry = (Map.Entry) iter.next();
		             // v1's value gets no leading separator and every other value gets "|". For
		             // example, {"v1":"Tom","v2":"5"} iterated with v1 first yields "Tom|5".
		             if("v1".equals(entry.getKey())){
		            	 varElements = varElements + entry.getValue();
		             }else{
		            	 varElements = varElements +"|"+ entry.getValue();
		             }
		             
		            }
					varUser.setMobile(phone);
					varUser.setVarElements(varElements);
					varUserlist.add(varUser);
				}
            	
            	// For three keys this builds "Text1|Text2|Text3".
            	for(int i = 1;i <= varUserNum; i++){
            		if(i == 1){
            			var += "Text"+i;
            		}else{
            			var += "|Text"+i;
            		}
            	}
            	
            	
            	userInfosMap.put("titles", var);
            	
            	userInfosMap.put("varUsers", varUserlist);
            	// userInfos is stored in content as a JSON string with sorted fields, not as a
            	// nested object.
            	String userInfos = JSONObject.toJSONString(userInfosMap, new SerializerFeature[]{SerializerFeature.SortField});
            	contentMap.put("userInfos", userInfos);
            }else{
		            // Plain branch: numbers are joined with CRLF and hex-encoded into the
		            // mobileFile option. For example, "a,b" becomes "a\r\nb", encoded as the hex
		            // of its UTF-8 bytes.
		            String[] numbers = mobiles.split(",");
		            StringBuffer sbm = new StringBuffer();
		            for (int i = 0; i < numbers.length; i++) {
		                if (i == (numbers.length - 1))
		                    sbm.append(numbers[i]);
		                else {
		                    sbm.append(numbers[i]);
		                    sbm.append("\r\n");
		                }
		            }
		            String mobileTxt = sbm.toString();
		            File mobileFile = null;
		            int i = 1;
		            String d = fastd.format(new Date());
		            mobileFile = new File(mmsZGYD + corpName + "/" + d);
		            String mobileFileBase64 = null;
		            // An empty number list leaves mobileFile null.
		            if(mobileTxt != null && !"".equals(mobileTxt)){
		            	byte[] bytes = mobileTxt.getBytes("utf-8");
		            	mobileFileBase64 = Hex.encodeHexString(bytes);
		            }
		           optionMap.put("mobileFile",mobileFileBase64);
            }
            param2.setOption(optionMap);
            
            param2.setContent(contentMap);
            
            // 签名为按字段排序后的请求JSON的MD5
            String paramString = JSONObject.toJSONString(param2, new SerializerFeature[]{SerializerFeature.SortField});
            // sign is still null when paramString is built, and fastjson omits null fields by
            // default, so the signature covers everything except itself.
            String sign = Md5Util.getMd5Base64(paramString);
            param2.setSign(sign);
            String jsonString = JSONObject.toJSONString(param2, new SerializerFeature[]{SerializerFeature.SortField});
            // Reparsed so callers get a JSONObject with the same sorted content, sign included.
            map = JSONObject.parseObject(jsonString);
        
        }
        catch (Exception e) {
            // On any failure map is still the empty JSONObject created above. It is non-null, so
            // the sender still posts it.
            log.error("md5 password fail_" + e.getMessage(), e);
        }
        return map;
    }
	
	@Override
	public String sendSms(String sendurl, SendRequest sendRequest, String encode) {
		// "1" means failure. It is returned unchanged when mobile is empty or null, or when map is
		// null.
		String sendResult="1";
    	String mobile=sendRequest.getMdn();
    	long begin=System.currentTimeMillis();
    	String channelId = sendRequest.getChannelId();
    	JSONObject map = createRequestmapJson(sendRequest);
    	
    	if(!"".equals(mobile) && mobile != null && map != null){
    		// If the post throws, resp stays "1" and processResponse still runs.
    		String resp="1";
    		try {
				Map<String,String> headers = new HashMap<>();
				String token = GetToken.tokens.get(channelId);
				log.info(channelId+","+Thread.currentThread().getName()+":param:"+map+","+sendurl);
				headers.put("Authorization", token);
				resp=HttpClientUtil.post(sendurl, map, "utf-8", false, headers);
				log.info(channelId+","+Thread.currentThread().getName()+":resp:"+resp);
			} catch (Exception e) {
				long time=System.currentTimeMillis()-begin;
				log.error(channelId+","+Thread.currentThread().getName()+":param:"+map+",resp:"+e.getMessage()+" ("+time+"ms)",e);
			}
			// A separate try keeps parse failures logged apart from transport failures.
			// processResponse calls writerSubmit on both its normal and exception paths.
			try {
				sendResult=processResponse(sendRequest, resp);
			} catch (Exception e) {
				long time=System.currentTimeMillis()-begin;
				log.error(channelId+","+Thread.currentThread().getName()+":param_map:"+map+",processResponse:"+e.getMessage()+" ("+time+"ms)",e);
			}
			
			long time=System.currentTimeMillis()-begin;
			log.info(channelId+","+Thread.currentThread().getName()+":param_map:"+map+",resp:"+resp+" ("+time+"ms)");
			
		}
    	
		
        return sendResult;
	}
	
	
	/**
	 * Success is only content.code "0", which sets type "0" and takes option.serialNum as the
	 * sequence; any other code copies content.result into desc. id, option and content are read as
	 * strings and parsed again. For example, option "{\"serialNum\":\"S1\"}" with content
	 * "{\"code\":\"0\"}" gives type "0" and sequence "S1". A null resp keeps "1", "0" and
	 * "conn:fail".
	 */
	public String processResponse(SendRequest sendRequest,String resp){
		String type="1";
		String msgSequence="0";
		String desc="conn:fail";
		try {
			if(resp!=null){
				JSONObject res=JSONObject.parseObject(resp);
				String idStr = res.getString("id");
				String optionStr = res.getString("option");
				String contentStr = res.getString("content");
				JSONObject.parseObject(idStr);
				JSONObject optionJson = JSONObject.parseObject(optionStr);
				JSONObject contentJson = JSONObject.parseObject(contentStr);
				if("0".equals(contentJson.getString("code"))){
					type = "0";
					msgSequence = optionJson.getString("serialNum");
				}else{
					desc = contentJson.getString("result");
				}
			}
			
			writerSubmit(sendRequest,type, desc, msgSequence, false);
			
		} catch (Exception e) {
			// Exceptions still record whatever values were reached. For example, a reply without
			// content throws on contentJson and records type "1" with desc "conn:fail".
			writerSubmit(sendRequest,type, desc, msgSequence, false);
			e.printStackTrace();
			log.error(msgSequence+"_"+e.getMessage(),e);
		}
		
		return type;
	}

	/**
	 * Request bodies for this connection come from createRequestmapJson, so this map variant only
	 * logs and returns null.
	 */
	@Override
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		log.info("进错方法");
		return null;
	}
	/**
	 * Each line is split at its first comma, with the second part as key and the first as value.
	 * For example, "P9,M1" maps M1 to P9. Lines without a comma are skipped, later duplicates
	 * overwrite earlier ones, and a missing file or read error yields an empty or partial map.
	 */
	private static Map<String, String> readFile(){
		LineNumberReader read=null;
		Map<String,String> spMap=new ConcurrentHashMap<>();
		try {
			log.info("read sp_file2:"+sp_file2);
			File file = new File(sp_file2);
			if(file.exists()){
				read = new LineNumberReader(new InputStreamReader(new FileInputStream(file),"utf-8"));
		        String line = null;
		        while((line=read.readLine())!=null){
		        	String[] template=line.split(",", 2);
		        	if(template.length>1&&template[0]!=null&&template[1]!=null){
		        		 spMap.put(template[1], template[0]);
		        	}
		        }
		        log.info("sp info size:"+spMap.size());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// The reader is closed in finally so it is released even when reading throws midway.
			try {
				if(read!=null){
					read.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return spMap;
	}
	
}
