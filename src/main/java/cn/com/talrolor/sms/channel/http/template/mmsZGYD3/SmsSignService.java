/*
 * Handles mmsZGYD3 multimedia signature messages in one of two modes, chosen by the inner report
 * JSON. If the report has content, it creates a signature; otherwise its signdatas array is read
 * as audit results. To create a signature, it makes sure GetToken.tokens holds a token for the
 * channel and finds the upload and extension files under the mmsSign/spid directory. It then reads
 * the extension workbook's fields, signs them with Md5Util, posts everything with the token as
 * Authorization, and records the outcome with writerCrateSign. Audit results go to writerCheckSign
 * one entry at a time, and any exception is caught and logged at the end of parseMsg.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGYD3;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.http.template.mmsZGYD.Md5Util;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.StringUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsSignService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsSignService.class);
	// Channels whose token refresh thread has been started.
	private static final Set<String> tokenThreads = ConcurrentHashMap.newKeySet();
	/**
	 * Shared statically, which works because FastDateFormat is thread-safe, so concurrent parseMsg
	 * calls can format timestamps with it.
	 */
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
	private static String file=SystemMessage.getString("attached_path")+File.separator;
	/**
	 * Every file path is built as file_sign + spid + "/" + name, and each must resolve inside this
	 * directory, as checked by isInsideSignDir.
	 */
	private static String file_sign=file+"mmsSign"+File.separator;
	/**
	 * Expects msg to be a JSON object whose body field is itself a JSON string; that inner object
	 * is the report examined below.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void parseMsg(String msg) {
		try {
			logger.info("mmsZGYD3 SmsSignService:"+msg);
			JSONObject body = JSONObject.parseObject(msg);
			String bodyStr = body.getString("body");
			JSONObject report = JSONObject.parseObject(bodyStr);
			
			if(report.getString("content") != null) {
				
				// A login runs whenever the cached token for this channel is null or empty. The
				// refresh thread starts only when tokenThreads accepts the channelId for the first
				// time, so repeated logins never start a second thread for one channel.
				if (null == GetToken.tokens.get(channelId) || "".equals(GetToken.tokens.get(channelId))) {
					try {
						String username = param.getString("apiKey");
						String password = param.getString("apiSecrect");
						String send_url = param.getString("sendurl");
						GetToken getToken = new GetToken(username,password,send_url,channelId);
						getToken.login();
						//开启线程监听令牌过期,并自动更新令牌
						synchronized(param){
							if (tokenThreads.add(channelId)) getToken.start();
						}
					} catch (Exception e) {
						logger.info(e.getMessage());
					}
				}
				String sendurl = param.getString("sendurl");
				sendurl = sendurl+"/api/sign/new";
				String content = report.getString("content");
				String spid = report.getString("spid");
				String sign = report.getString("sign");
				// A missing extNum becomes an empty string.
				String extNum = report.getString("extNum")==null?"":report.getString("extNum");
				String local_signid = report.getString("local_signid");

				JSONObject contents =JSONObject.parseObject(content);
				String mmsContent = contents.getString("signBody");
				JSONArray jsonContent = JSONArray.parseArray(mmsContent);
			
				JSONObject contentA = new JSONObject();
				String filename = "";
				Map<String,File> files = new HashMap<String,File>();
				String extendFilePath = "";
				// Each element names an authorization file (body) and an extension workbook
				// (extend). The upLoadFile key and extendFilePath are overwritten on every pass,
				// so only the last element's files reach the upload and readExcel.
				for(int i=0; i<jsonContent.size(); i++) {
					contentA = jsonContent.getJSONObject(i);
					filename = contentA.getString("body");
					String pathname = file_sign+spid+"/"+filename;
					logger.info("彩信签名授权文件路径:"+pathname);
					// Rejects names such as ../other that resolve outside mmsSign. The failure is
					// written as the create result and nothing is sent.
					if(!isInsideSignDir(pathname)) {
						writerCrateSign("fail", "文件路径不合法", fast2.format(new Date()), local_signid);
						return;
					}
					File send_file = new File(pathname);
					files.put("upLoadFile", send_file);
					
					String extendFileName = contentA.getString("extend");
					if(StringUtil.isNullOrEmpty(extendFileName)) {
						writerCrateSign("fail", "请上传扩展信息字段", fast2.format(new Date()), local_signid);
						return;
					}
					extendFilePath = file_sign+spid+"/"+extendFileName;
					logger.info("彩信签名扩展信息文件路径:"+extendFilePath);
					if(!isInsideSignDir(extendFilePath)) {
						writerCrateSign("fail", "文件路径不合法", fast2.format(new Date()), local_signid);
						return;
					}
				}

				TreeMap<String, Object> signMap = readExcel(extendFilePath);
				String fileSign = signMap.get("reportSignContent").toString();
				// Full-width brackets are stripped to match readExcel, so a sign of 【abc】 equals a
				// workbook value of abc; an empty workbook value skips the comparison.
				sign = sign.replace("【", "");
				sign = sign.replace("】", "");
				if(!StringUtil.isNullOrEmpty(fileSign) && !sign.equals(fileSign)) {
					writerCrateSign("fail", "签名与扩展文件中的不相同", fast2.format(new Date()), local_signid);
					return;
				}
				// operatorType is added before signing, so it is part of the signed fields. sign
				// is added afterwards and is not part of its own input. Because signMap is a
				// TreeMap, its keys are iterated in sorted order.
				signMap.put("operatorType", "1");
				String reqSign = Md5Util.getSign(signMap);
				signMap.put("sign", reqSign);
		
				Map<String,String> header = new HashMap<>();
				header.put("Authorization", GetToken.tokens.get(channelId));
				
				Map<String,String> param_map = new HashMap<>();
				// postFile takes String values, so every field, including the computed sign, is
				// turned into text with toString.
				for (Map.Entry<String, Object> entry : signMap.entrySet()) {
				    param_map.put(entry.getKey(), entry.getValue().toString());
				}
				long bt=System.currentTimeMillis();
				String resp=HttpClientUtil.postFile(sendurl, files, param_map, header, "UTF-8");
				long et=System.currentTimeMillis();
				logger.info(channelId + ",sendurl:"+sendurl+",treeMap:"+signMap +",param_map:"+param_map+",header:"+header+",resp：" + resp+",t:"+(et-bt)+"(ms)");
				JSONObject res=JSONObject.parseObject(resp);
				String ResMsg = res.getString("msg");
				String result="fail";
				String signId;
				// Only code "0" counts as success. On failure the response msg is written in the
				// signId slot, so the reason reaches writerCrateSign.
				if("0".equals(res.getString("code"))){
					signId = res.getString("signId");
					result="success";
				}else{
					signId = ResMsg;
				}
				Date d = new Date();
				String time = fast2.format(d);
				writerCrateSign(result,signId,time,local_signid);
				return;
			}
			// Without content, the report is an audit callback listing signId, status and msg for
			// each signature.
			JSONArray signdatas = report.getJSONArray("signdatas");
			for (int i=0;i<signdatas.size();i++){
				JSONObject signdata = signdatas.getJSONObject(i);
				String signid = signdata.getString("signId");
				String status = signdata.getString("status");
				String reason = signdata.getString("msg");
				// Status "100" maps to 2 and any other status, including null, maps to 0, so this
				// loop never reports 1.
				String result;
				/** 0-预通过，1-审核通过，2-审核不通过 */
				if ("100".equals(status)){
					result = "2";
				}else {
					result = "0";
				}
				writerCheckSign(result,reason,signid,fast2.format(new Date()));
			}
		} catch (Exception e) {
			logger.error("报错" + msg + "_" + e.getMessage(), e);
		}
	}
	
	/**
	 * Canonical paths resolve .. segments and symbolic links before the prefix test.
	 * getCanonicalPath drops the trailing separator of file_sign, so it is appended again; without
	 * it, a sibling such as mmsSign2/x would pass startsWith against mmsSign.
	 */
	private static boolean isInsideSignDir(String path) throws IOException {
		String base = new File(file_sign).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return new File(path).getCanonicalPath().startsWith(base);
	}
	
	/**
	 * Reads only the second row (index 1) of the first sheet. Columns 0 to 7 become, in order,
	 * ecProvince, ecCity, reportSignContent, serviceCode, ecName, rcsIndustry, industry and
	 * customerType. A missing row leaves the map empty, and any exception is printed and returns
	 * whatever was filled so far.
	 */
	private TreeMap<String, Object> readExcel(String path) {
	    FileInputStream file = null;
	    Workbook workbook = null;
	    TreeMap<String, Object> map = new TreeMap<String, Object>();
	    try {
	        file = new FileInputStream(path);
	        workbook = new XSSFWorkbook(file);
	        //获取Sheet表
	        Sheet sheet = workbook.getSheetAt(0);
	        //只读取第二行数据
	        for(int i = 1; i < 2; i++) {
	            Row row = sheet.getRow(i);
	            if(row != null)
	            {
	            	map.put("ecProvince", getCellStringValue(row.getCell(0)));
	            	map.put("ecCity", getCellStringValue(row.getCell(1)));
	            	// Brackets are stripped here too, so parseMsg compares bare sign text on both
	            	// sides.
	            	String sign = getCellStringValue(row.getCell(2)).toString();
	        		sign = sign.replace("【", "");
	        		sign = sign.replace("】", "");
	            	map.put("reportSignContent", sign);
	            	map.put("serviceCode", getCellStringValue(row.getCell(3)));
	            	map.put("ecName", getCellStringValue(row.getCell(4)));
	            	map.put("rcsIndustry", getCellStringValue(row.getCell(5)));
	            	map.put("industry", getCellStringValue(row.getCell(6)));
	            	map.put("customerType", getCellStringValue(row.getCell(7)));
	            }
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    } finally {
	        try {
	            if(file!=null)
	            {
	            	file.close();
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	    return map;
	}
	
	/**
	 * A null cell gives an empty string. Otherwise the cell is switched to string type first, so a
	 * numeric cell comes back as its text, trimmed.
	 */
	private Object getCellStringValue(Cell cell) {
	    if(cell == null) {
	        return "";
	    }
	    cell.setCellType(Cell.CELL_TYPE_STRING);//统一按照string类型处理
	    switch (cell.getCellType()) {
	        case Cell.CELL_TYPE_STRING:
	            return cell.getStringCellValue().trim();
	        case Cell.CELL_TYPE_NUMERIC:
	            return cell.getNumericCellValue();
	        default:
	            return "";
	    }
	}
}
