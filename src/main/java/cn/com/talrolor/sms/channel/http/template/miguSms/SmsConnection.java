/*
 * Batches SMS requests into per-template daily files, then uploads each file's phone numbers,
 * encrypted, to an HTTP endpoint. Ordinary requests go from sendSms to summarySmsInfo, which finds
 * a template id and appends the request as a JSON line through writeToFile. Redis counters hold
 * each template's file sequence number and each file's line count. A request whose content starts
 * with the end marker closes the current file: getFileName advances the sequence and records the
 * count. sendSmsJson2 then rereads the file and hands batches to SendThread on a pool, and
 * processResponse turns each reply into submit records.
 */
package cn.com.talrolor.sms.channel.http.template.miguSms;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.http.template.mmsZGYD3.SequeuesHandler;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.StringUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;
import cn.com.talrolor.sms.channel.util.TemplateReadThread;
import cn.com.talrolor.sms.channel.util.TemplateStringUtilV2;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection{

	
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
	/**
	 * Directory for the summary files. writeToFile creates it when missing, and sendSmsJson2 reads
	 * from it.
	 */
	private static String migu_summary_file_path = SystemMessage.getString("migu_summary_file_path", "/data/migu_summary_file");
	private SpeedControlUtil speedUtil = new SpeedControlUtil();
	private TemplateReadThread templateReadThread = null;
	/**
	 * Guards getFileName, so reading and incrementing a sequence key happen together within this
	 * connection object.
	 */
	private final Object redisLock = new Object(); //redis锁
	/**
	 * Guards fileMap and lastFileName in writeToFile. That method calls getFileName while holding
	 * this lock, so fileLock is always taken before redisLock.
	 */
	private final Object fileLock = new Object();  //文件写入锁
	private ExecutorService threadPool = null;
	/**
	 * Capacity of the upload pool's queue. It also appears as queueCapacity in createThreadPool.
	 */
	private static Integer migu_batch_size = SystemMessage.getInteger("migu_batch_size", 50);
	/**
	 * Open append writers keyed by file name. Opening a writer for a new name closes the writer
	 * for lastFileName.
	 */
	private Map<String, FileWriter> fileMap = new ConcurrentHashMap<>();
	private String lastFileName = "";

	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		return null;
	}


	/**
	 * Only an end-marker request triggers an upload. sendSmsJson2 always returns "1", so this
	 * method returns "1" in every path.
	 */
	public String sendSms(SendRequest sendRequest) {

		// The template reader is built from the first request's channel id and is reused for every
		// later request.
		if(templateReadThread == null){
			templateReadThread = new TemplateReadThread(sendRequest.getChannelId());
		}
		if(threadPool == null){
			// The pool has 10 core threads, up to 20 threads, a 30-second keep-alive and a queue
			// of migu_batch_size tasks.
			threadPool = createThreadPool(10, 20, 30L, TimeUnit.SECONDS, migu_batch_size);
		}
		String fileName = "";
		String content = sendRequest.getContent();
		//如果是尾标记，则不需要存到文件中，只需要统计文件长度
		if (content.startsWith("end%;%")) {
			// For content "end%;%T1", group[1] is "T1". getFileName with isEnd true returns T1's
			// current file and moves later writes on to the next one.
			String[] group = content.split("%;%");
			//获取文件名
			fileName = getFileName(group[1], true);
		} else {
			summarySmsInfo(sendRequest);
		}
		// An empty name means either the request was just filed or the lookup failed. Neither case
		// uploads anything.
		if (StringUtil.isNullOrEmpty(fileName)) {
			return "1";
		}

		//如果配置中写入了speed字段的值，则按该速度控制
		Integer speed = param.getInteger("speed");
		// A positive configured speed is enforced before the upload starts; otherwise the speed
		// helper only reads its setting.
		if(speed!=null&&speed.intValue()>0){
			speedUtil.controlSpeed(speed,param);
		}else{
			speedUtil.getSpeed(param);
		}
		return sendSmsJson2(fileName);
	}

	@Override
	public String sendSmsJson(String send_url, SendRequest sendRequest, String charset) {
		return null;
	}

	/**
	 * Splits each stored request's comma-separated mdn into one request per number and encrypts
	 * each number with the channel aesKey. Batches go out with sendFlag 0, and whatever remains
	 * goes last with sendFlag 1.
	 */
	public String sendSmsJson2(String fileName) {
		String result = "1";
		String filePath = migu_summary_file_path + File.separator + fileName + ".txt";
		log.info(channelId + ",migu read filename:" + fileName);
		try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
			String line;
			List<String> mdns = new ArrayList<>();
			List<SendRequest> sendRequests = new ArrayList<>();
			String sum_key = "sum_" + fileName;
			// sum counts lines written by writeToFile, not numbers. If the key is missing,
			// parseLong throws, the outer catch logs it, and nothing is sent.
			long sum = Long.parseLong(JedisUtil.get(sum_key));
			String aesKey = param.getString("aesKey");

			String lastMdn = "";
			SendRequest lastSendRequest = null;
			while ((line = reader.readLine()) != null) {
				try {
					log.error(channelId + ",read line:" + line + ",fileName:" + fileName);
					SendRequest jsonObject = JSONObject.parseObject(line, SendRequest.class);
					String mdn = jsonObject.getMdn();
					if (mdn.endsWith(",")) {
						mdn = mdn.substring(0, mdn.lastIndexOf(","));
					}

					String[] groupMdn = mdn.split(",");
					for (String s : groupMdn) {
						// Each number gets its own parse of the line, so setMdn never changes a
						// request shared with another number.
						SendRequest one = JSONObject.parseObject(line, SendRequest.class);
						one.setMdn(s);
						// The file's first number is held back and added only to the final batch.
						// This guarantees a sendFlag 1 batch whenever the file held at least one
						// number.
						if(StringUtil.isNullOrEmpty(lastMdn)){
							//第一个号码加密后存在lastMdn中，在最后一批发送时加入
							lastMdn = AESUtil.encrypt(s,  aesKey, "AES/GCM/NoPadding");
							lastSendRequest = one;
						}else {
							mdns.add(AESUtil.encrypt(s,  aesKey, "AES/GCM/NoPadding"));
							sendRequests.add(one);
						}
					}

					// The size check runs after a whole line, so a batch can pass 480. For
					// example, 479 queued numbers plus a line of 5 gives 484.
					if(mdns.size() >= 480){
						SendThread sendThread = new SendThread(mdns, sendRequests, fileName, 0, sum);
						threadPool.execute(sendThread);
						// New lists are created rather than cleared, because the dispatched
						// SendThread still holds the old ones.
						mdns = new ArrayList<>();
						sendRequests = new ArrayList<>();
					}
				} catch (Exception e) {
					log.error(channelId + ",read line:" + line + ",process error!" + e.getMessage(), e);
				}
			}

			if(!StringUtil.isNullOrEmpty(lastMdn) && lastSendRequest != null){
				mdns.add(lastMdn);
				sendRequests.add(lastSendRequest);
			}
			//最后的数据
			if(mdns.size() > 0){
				// The pause only delays the final batch. With several pool threads, earlier
				// batches can still finish after it.
				Thread.sleep(1000);
				SendThread sendThread = new SendThread(mdns, sendRequests, fileName, 1, sum);
				threadPool.execute(sendThread);
			}

		} catch (Exception e) {
			log.error(channelId + ",read file :" + filePath + ",process error!" + e.getMessage(), e);
		}
		return result;
	}


	/**
	 * One upload. It posts the encrypted numbers with the file name, line count, sendFlag and a
	 * batch number, then records the outcome for each request in the batch.
	 */
	class SendThread implements Runnable {
		private List<String> mdns;
		private List<SendRequest> sendRequests;
		private String fileName;
		private int sendFlag;
		private long sum;

		public SendThread(List<String> mdns, List<SendRequest> sendRequests, String fileName, int sendFlag, long sum) {
			this.mdns = mdns;
			this.sendRequests = sendRequests;
			this.fileName = fileName;
			this.sendFlag = sendFlag;
			this.sum = sum;
		}

		@Override
		public void run() {
			String send_url = param.getString("sendurl");
			JSONObject param_json = new JSONObject();
			Map<String, String> header = new HashMap<>();
			try{
				log.info(Thread.currentThread().getName() + "," + channelId + ",start send fileName:" + fileName + ",sendFlag:" + sendFlag);
				String t = System.currentTimeMillis()+"";
				// The batch number is a SequeuesHandler id followed by an underscore and the file
				// name.
				String batchNo = SequeuesHandler.nextId()+"_"+fileName;
				String source = param.getString("source");
				String appId = param.getString("appId");
				param.getString("aesKey");
				param_json.put("mobile", mdns);
				param_json.put("fileName", fileName);
				param_json.put("sum", sum);
				param_json.put("source", source);
				param_json.put("sendFlag", sendFlag);
				param_json.put("batchNo", batchNo);
				param_json.put("timestamp", t);

				header.put("appId", appId);
				long begin = System.currentTimeMillis();
				String resp = HttpClientUtil.post(send_url,param_json, "UTF-8",header);
				long end = System.currentTimeMillis();
				log.info(Thread.currentThread().getName() +  "," + channelId + ",url:" + send_url + ",param:" + param_json + ",header:" + header + ",resp:" + resp + "," + (end-begin) + "ms");
				// Passing the file name as batchId ties submit records to the same name that
				// SmsRPTService uses for file reports.
				processResponse(sendRequests, resp, fileName);
			}catch (Exception e){
				log.error(Thread.currentThread().getName() +  "," + channelId + ",url:" + send_url + ",param:" + param_json + ",header:" + header + ",SendThread error!" + e.getMessage(), e);
				// On any error the requests are still recorded: an empty reply yields result "1"
				// with "conn:fail", under batch id "0".
				processResponse(sendRequests, "", "0");
			}


		}
	}


	public String processResponse(SendRequest sendRequest, String resp) {
		return null;
	}

	/**
	 * Reply code "000000" becomes "0". Any other code is kept as the result, with info as the
	 * description. An empty reply keeps "1" and "conn:fail". Each request in the list gets one
	 * writerSubmit with that outcome.
	 */
	public String processResponse(List<SendRequest> sendRequests, String resp, String batchId) {
		String result = "1";
		String desc ="conn:fail";
		try {
			if(!StringUtil.isNullOrEmpty(resp)){
				JSONObject res = JSONObject.parseObject(resp);
				String code = res.getString("code");
				String info = res.getString("info");

				if("000000".equals(code)){
					result = "0";
				}else{
					result = code;
					desc = info;
				}
			}
			for (SendRequest sendRequest : sendRequests) {
				writerSubmit(sendRequest, result,desc,batchId, false);
			}
		}catch (Exception e){
			// If parsing or writing fails, the requests are written again with result "1".
			for (SendRequest sendRequest : sendRequests) {
				writerSubmit(sendRequest, "1",desc,batchId, false);
			}
			log.error("migu sms processResponse resp:" + resp + ",error!" + e.getMessage(), e);
		}




		return result;
	}


	/**
	 * Returns the first template row whose column 1 equals the content exactly; column 0 of that
	 * row is the template id. Returns null when no templates are loaded or none match.
	 */
	public String[] containTemplate(String smsContent) {
		List<String[]> list = templateReadThread.getTemplate();
		if(list == null || list.size() <= 0)  return null;
		for (int i = 0; i < list.size(); i++) {
			try	{
				String[] templates = list.get(i);
				String template_str=templates[1];
				if(smsContent==null||!smsContent.equals(template_str)) continue;
				return templates;
			} catch (Exception e)	{
				log.error("audit template:"+e);
			}
		}
		return null;
	}

	private void summarySmsInfo(SendRequest sendRequest){
		log.info(channelId + ",summarySmsInfo ,data:" + JSONObject.toJSONString(sendRequest));
		//将短信中的换行符\r\n、\r、\n均替换为\f
		String content = sendRequest.getContent();
		// Every line-break form becomes \f, so "a\r\nb" and "a\nb" both match as "a\fb".
		content = content.replace("\r\n", "\f").replace("\r", "\f").replace("\n","\f");

		// An exact match is tried first. Pattern matching through TemplateStringUtilV2 is tried
		// only when that fails.
		String[] templates = containTemplate(content);
		String templateId = "";
		if(templates!=null){
			templateId=templates[0];
			log.info(channelId + ",taskId:" + sendRequest.getTaskId() + "，第一个if中的templateId为：" + templateId);
		}
		else{
			TemplateStringUtilV2 templateStringUtilV2 = new TemplateStringUtilV2(templateReadThread);
			templates = templateStringUtilV2.matcheTemplatePattern(content);
			// A request with no template is recorded as result "2" with batch "0" and is never
			// written to a file.
			if (templates == null) {
				log.info(channelId + ",summarySmsInfo no match template! data:" + JSONObject.toJSONString(sendRequest));
				//没有模板就直接判为失败
				writerSubmit(sendRequest, "2","template null", "0", false);
				return;
			}
			log.info(channelId + ",taskId:" + sendRequest.getTaskId() + "，进入第二个if");
			templateId=templates[0];
		}
		if(StringUtil.isNullOrEmpty(templateId)){
			log.info(channelId + ",summarySmsInfo template is null! data:" + JSONObject.toJSONString(sendRequest));
			//没有模板就直接判为失败
			writerSubmit(sendRequest, "2","template null", "0", false);
			return;
		}

		//模板不为空时，直接走这个方法
		writeToFile(templateId, sendRequest);

	}

	/**
	 * Appends one request to its template's current file and counts the line in Redis. Result "3"
	 * is recorded when no file name can be found or the file cannot be opened.
	 */
	private void writeToFile(String templateId, SendRequest sendRequest){
		synchronized (fileLock) {
			// isEnd false only reads the current sequence, so this call never moves to a new file.
			String fileName = getFileName(templateId, false);
			if(StringUtil.isNullOrEmpty(fileName)){
				writerSubmit(sendRequest, "3","filename null", "0", false);
				return;
			}
			String filePath = migu_summary_file_path + File.separator + fileName + ".txt";
			FileWriter writer = fileMap.get(fileName);
			if(writer == null){
				try {
					File file = new File(filePath);
					File parentDir = file.getParentFile();
					if (!parentDir.exists()) {
						parentDir.mkdirs();
					}
					// Append mode keeps lines already written to a file of the same name.
					writer = new FileWriter(file, true);
					fileMap.put(fileName, writer);
					// When the name changes, the previous writer is flushed, closed and removed,
					// so only the current file's writer stays open.
					if(!StringUtil.isNullOrEmpty(lastFileName) && !lastFileName.equals(fileName)){
						FileWriter oldWriter = fileMap.get(lastFileName);
						if(oldWriter != null){
							oldWriter.flush();
							oldWriter.close();
							fileMap.remove(lastFileName);
							log.info(channelId + ",close fileWriter , filename:" + lastFileName);
						}
					}
					lastFileName = fileName;
				} catch (IOException e) {
					log.error(channelId + ",创建文件读取对象失败！filePath:" + filePath + ",msg:" + JSONObject.toJSONString(sendRequest) + ",ERROR:" + e.getMessage(), e);
					writerSubmit(sendRequest, "3","file open fail", "0", false);
					return;
				}
			}
			try {
				writer.write(JSONObject.toJSONString(sendRequest) + "\n");
				// 刷新缓冲区，确保数据立即写入文件
				writer.flush();

				String sum_key = "sum_" + fileName;
				// The count grows only after the line is written and flushed. sendSmsJson2 reads
				// this count as sum, and it expires after 7 days.
				JedisUtil.incr(sum_key);
				JedisUtil.expire(sum_key, 7 * 24 * 3600);
				log.info(channelId + ",data write to filePath:" + filePath + ",data:" + JSONObject.toJSONString(sendRequest));

			} catch (Exception e) {
				log.error(channelId + ",data write error! filePath:" + filePath + ",data:" + JSONObject.toJSONString(sendRequest) + "," + e.getMessage(), e);
			}
		}
	}

	/**
	 * The key is templateId_yyyyMMdd, and its value is the current file number. For T1's first
	 * call, the value is missing, so it is set to 1 and "T1_<yyyyMMdd>_1" is used. With isEnd
	 * true, the value rises to 2, so new lines go to "_2", while "_1" is returned for upload and
	 * its count is stored in hash fileInfo_T1.
	 */
	private String getFileName(String templateId, boolean isEnd){
		synchronized (redisLock) {
			try {
				String format = fastd.format(new Date());
				String key = templateId + "_" + format;
				String num = JedisUtil.get(key);
				log.info(channelId + ",topic:" + key + ",data:" + num);
				// A missing value is created through incr, which yields 1, to match the "1" used
				// locally.
				if(StringUtil.isNullOrEmpty(num)){
					log.info(channelId + ",topic:" + key + ",null, incr.");
					JedisUtil.incr(key);
					JedisUtil.expire(key, 7 * 24 * 3600);
					num = "1";
				}
				String fileName = key + "_" + num;
				if(isEnd){
					JedisUtil.incr(key);
					JedisUtil.expire(key, 7 * 24 * 3600);
					log.info(channelId + ",topic:" + key + ", incr.");
					String sum_key = "sum_" + fileName;
					String sum = JedisUtil.get(sum_key);

					String templateKey = "fileInfo_" + templateId;
					JedisUtil.hset(templateKey, fileName, sum);
					// The per-template file summary hash is kept for 30 days.
					JedisUtil.expire(templateKey, 30 * 24 * 3600);
					log.info(channelId + ",topic:" + templateKey +", field:" + fileName + ",data:" + sum);
				}
				return fileName;
			}catch (Exception e){
				log.error(channelId + ",templateId:" + templateId + ",getFileName error!" + e.getMessage(), e);
			}
			return null;
		}
	}



	/**
	 * Fills 16 random bytes from SecureRandom, the same IV length AESUtil.genenaIv uses.
	 */
	private static byte[] generateIV() {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		return iv;
	}


	/**
	 * With CallerRunsPolicy, once all maximum threads are busy and the queue is full, the thread
	 * reading the file runs the upload itself. This slows reading instead of rejecting the batch.
	 */
	private ExecutorService createThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, int queueCapacity) {
		return new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, unit,
				new LinkedBlockingQueue<>(queueCapacity), new ThreadPoolExecutor.CallerRunsPolicy());
	}

}
