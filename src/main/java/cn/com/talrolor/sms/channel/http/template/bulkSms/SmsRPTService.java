/*
 * Polls delivery receipts for sent messages. Each recv call takes up to bulk_batch_size
 * "msgId&&mdn&&t" entries from the Redis list bulk_sms, runs one GetRPTThread per entry on a pool
 * and waits on a CountDownLatch until all have finished. A task reports entries older than 74
 * hours as "over time". Otherwise it GETs the transaction by id with cached auth headers, and
 * processResponse either writes a final report or pushes the entry back. Entries enter with lpush
 * and leave with rpop, so the list acts as a FIFO queue and requeued entries wait behind newer
 * ones.
 */
package cn.com.talrolor.sms.channel.http.template.bulkSms;

import cn.com.talrolor.sms.channel.http.AbstractBaseReceive;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.StringUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends AbstractBaseReceive {
    private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);

    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    /**
     * Read once at class load with a default of 20; it limits both the batch per recv call and the
     * pool's queue capacity.
     */
    private static Integer bulk_batch_size = SystemMessage.getInteger("bulk_batch_size", 20);
    
    /**
     * Built on the first recv call: 10 core threads, up to 20, 30 s keep-alive, a queue of
     * bulk_batch_size and CallerRunsPolicy, so a task that fits nowhere runs on the calling
     * thread.
     */
    private ExecutorService threadPool = null;

    public String recv() {
    	if(threadPool == null) {
			threadPool = createThreadPool(10, 20, 30, TimeUnit.SECONDS, bulk_batch_size);
    	}

    	String  send_url =param.getString("sendurl");
        send_url = send_url+"/api/transactions";
        return recvJson(send_url, "utf-8");
    }

    
    public Map<String,String> createRequestmap(){
        return null;
    };

    public String processResponse(String resp){ return null; };
    
    /**
     * Returns "1" unless the status is "Success" with a trxId equal to msgId, which gives "0" with
     * DELIVRD. Any other status is reported with the status as desc, and a non-200 code is
     * reported with the service message. A null, empty or "null" resp, a "Pending" status and any
     * exception push the entry back instead of reporting. A body that parses to null is dropped
     * without a report.
     */
    public  String processResponse(String resp,String msgId,String mdn,String t) {
        String result = "1";
        try {
        	if(resp!=null && !"".equals(resp) && !"null".equals(resp)) {
        		 JSONObject body = JSONObject.parseObject(resp);
        		 if(body!=null) {
            		 String code = body.getString("code");
            		 String desc = "";
            		 if("200".equals(code)) {
            			 JSONObject data = body.getJSONObject("data");
            			 String trxId = data.getString("trxId");
            			 String status = data.getString("status");
            			 // A null trxId throws here and the catch requeues the entry. A "Success"
            			 // with a different trxId falls to the else branch and is reported as
            			 // failed with desc "Success".
            			 if("Success".equals(status) && trxId.equals(msgId)) {
            				 desc = "DELIVRD";
            				 result = "0";
            			 }else if("Pending".equals(status)) {//此状态可能时一直拿不到回执,重新放回状态队列
            				 // The original t is kept, so the 74-hour cutoff still applies when
            				 // the entry comes round again.
            				 JedisUtil.lpush("bulk_sms", new String[] {msgId+"&&"+mdn+"&&"+t});
            				 return result;
            			 }else {
        				     desc = status;
            			 }
            			 writerReport(result, desc, msgId, mdn, fdt.format(new Date()));
            		}else {
            			 desc = body.getString("message");
            			 writerReport(result, desc, msgId, mdn, fdt.format(new Date()));
            		}
        		}
        	}else {
        		JedisUtil.lpush("bulk_sms", new String[] {msgId+"&&"+mdn+"&&"+t});
        	}
        } catch (Exception e) {
            logger.error(resp+"_"+e.getMessage(),e);
            JedisUtil.lpush("bulk_sms", new String[] {msgId+"&&"+mdn+"&&"+t});
        }
        return result;
    }
    
    /**
     * Returns "0" once the batch has been handed out and finished, whatever the individual tasks
     * did. It returns "1" only if reading the list or waiting throws.
     */
    public  String recvJson(String url,String charset){
        String result = "1";
        long begin = System.currentTimeMillis();
        try{
        	long len = JedisUtil.llen("bulk_sms");
        	if(len>0) {
        		if(len>bulk_batch_size) {
        			len = bulk_batch_size;
        		}
        		// Sized to the number of pops. Every task counts down in its finally, so await,
        		// which has no timeout, returns only after all of them end.
        		CountDownLatch countDownLatch = new CountDownLatch((int)len);
    			for (int i = 0; i < len; i++) {
    				// rpop can return null if the list shrank since llen; the task then returns at
    				// once and still counts down.
    				String str = JedisUtil.rpop("bulk_sms");
    				logger.info("topic:bulk_sms,get value:"+str);
    				GetRPTThread thread = new GetRPTThread(url, str, countDownLatch);
    				threadPool.execute(thread);
    			}
    			countDownLatch.await();
        	}
        	result = "0";
        }catch(Exception e){
            long  duration = (System.currentTimeMillis() - begin);
            logger.error(channelId+","+Thread.currentThread().getName()+":sendurl"+  url+",resp:"+e.getMessage()+" ("+duration+"ms)",e);
        }
        return result;
    }
    
    /**
     * Same cache-or-authenticate logic as the other two classes, with the key rebuilt from the
     * current username on each call.
     */
    private Map<String,String> getToken() throws Exception {
		Map<String,String> result = new HashMap<String,String>();
		String username = param.getString("username");
		String token_key = "bulkSms_" + username;
		if(JedisUtil.exists(token_key)) {
			String token = JedisUtil.get(token_key);
			result = JSON.parseObject(token, new TypeReference<Map<String,String>>() {});
			logger.info("get redis key:"+token_key);
			return result;
		}
        String password = param.getString("password");
        String sendUrl =param.getString("sendurl");
        sendUrl = sendUrl+"/api/v1/authenticate";
        Map<String,String> param = new HashMap<String,String>();
        param.put("username", username);
        param.put("password", password);
        String resp = HttpClientUtil.post(sendUrl, param);
        logger.info("get token ,sendurl:"+sendUrl+",username:"+username);
        JSONObject jsonObject = JSONObject.parseObject(resp);
        String code = jsonObject.getString("code");
        if("200".equals(code)) {
        	result.put("UID", jsonObject.getString("uid"));
        	result.put("Authorization", "Bearer " + jsonObject.getString("token"));
        }
        if(result.size()>0) {
        	JedisUtil.set(token_key, JSONObject.toJSONString(result), 1L, TimeUnit.DAYS);
        }
        return result;
	}
    
    /**
     * One queue entry per instance; url is copied per task, so appending msgId in run affects only
     * this task.
     */
    class GetRPTThread implements Runnable {
    	
    	private String url;
    	private String msg;
    	private CountDownLatch cdl;

		public GetRPTThread(String url, String msg, CountDownLatch cdl) {
			super();
			this.url = url;
			this.msg = msg;
			this.cdl = cdl;
		}

		@Override
		public void run() {
	    	try {
                if(StringUtil.isNullOrEmpty(msg)) {
                	return;
                }
    			long begin = System.currentTimeMillis();
                // An entry with fewer than two fields throws here, and the catch pushes the raw
                // entry back unchanged.
                String[] taskInfo =  msg.split("&&");
				String msgId = taskInfo[0];
				String mdn = taskInfo[1];
				String t = "";
				if(taskInfo.length>2) {
					t = taskInfo[2];
					if(!StringUtil.isNullOrEmpty(t)){
						// t must have the 14-digit yyyyMMddHHmmss form; a malformed t throws a
						// parse error, and the entry is pushed back.
						if(checkTime(t)) {
		    				writerReport("1", "over time", msgId, mdn, fdt.format(new Date()));
		    				logger.info("bulkSms rpt msg over time:"+msg);
		    				return;
						}
					}
				}
				Map<String, String> header = getToken();
				url = url +"/"+msgId;
	    		// HttpClientUtil.get is given the token map as request headers.
	    		String resp = HttpClientUtil.get(url, "utf-8",header);
	            long  duration = (System.currentTimeMillis() - begin);
	            logger.info(channelId+","+Thread.currentThread().getName()+":sendurl"+  url+",resp:"+resp+" ("+duration+"ms)");
	            processResponse(resp,msgId,mdn,t);
			} catch (Exception e) {
				logger.error("bulkSms rpt msg:"+msg+",error!"+e.getMessage(),e);
				// Pushes back the entry text as popped; this matches the format processResponse
				// rebuilds.
				JedisUtil.lpush("bulk_sms", new String[] {msg});
			}finally{
				if(cdl!=null) {
					cdl.countDown();
				}
			}
		}
    }
    
    /**
     * Whole hours are truncated, so a send 74 h 59 m ago gives 74 and is kept, while 75 h gives 75
     * and expires. A t in the future gives a negative value and is kept.
     */
    private boolean checkTime(String time) {
        LocalDateTime inputTime = LocalDateTime.parse(time, formatter);
        LocalDateTime now = LocalDateTime.now();
        Duration duration = Duration.between(inputTime, now);
        long hoursDifference = duration.toHours();
        return hoursDifference > 74;
    }
    
    /**
     * A bounded queue with CallerRunsPolicy means overflow tasks run on the submitting thread
     * rather than being rejected.
     */
    private ExecutorService createThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
    		int queueCapacity) {
    	return new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, unit,
    			new LinkedBlockingQueue<>(queueCapacity),
    			new ThreadPoolExecutor.CallerRunsPolicy());
    }
}
