/*
 * Sends template messages through an HTTP task API in three signed steps: create a task from a
 * template, add the numbers (with optional per-number variables) in chunks, then submit the task.
 * sendSms posts multi-number requests at once, while single-number requests are stored in Redis
 * through a lazily started BatchSend thread, which groups them by time bucket and template and
 * later sends each group as one merged request. Every form is signed with an MD5 of the
 * URL-encoded method, endpoint, parameters in ascending key order and the secret key. Outcomes go
 * to writerSubmit with "0" for success and "1" for failure. The outer methods read the inherited
 * param object, while BatchSend reads paramBacth, the param passed with the most recently queued
 * request.
 */
package cn.com.talrolor.sms.channel.http.template.xiaowochaoxin;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;
import cn.com.talrolor.sms.channel.util.MD5Util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 小沃超信连接器实现
 */
public class SmsConnection extends AbstractBaseConnection {
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	public static FastDateFormat fast=FastDateFormat.getInstance("yyyyMMddHHmmss"); 
	public static FastDateFormat fast2=FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss"); 
	public static FastDateFormat fastd=FastDateFormat.getInstance("yyyyMMdd"); 
	/**
	 * Bucket width in seconds for grouping queued requests, read from the redis.summary.interval
	 * setting with 10 as default; BatchSend reads its own copy the same way.
	 */
	public static Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.summary.interval",10);
	
	/**
	 * Created by the first single-number sendSms call and shared by all later ones; its thread
	 * loops without end.
	 */
	private BatchSend sendWork=null;
	/**
	 * Rate limiter consulted at the start of each sendSms call.
	 */
	private SpeedControlUtil speedUtil = new SpeedControlUtil();
	
	/**
	 * 参数样例
	 * {
	 * "sendurl":url,
	 * "api_key":"YOUR_API_KEY",
	 * "secret_key":"YOUR_SECRET_KEY",
	 * "prefix":"",
	 * "speed":"20"
	 * }
	 * 多个号码直接发送，单个号码交给汇聚线程批量发送。
	 */
	public String sendSms(SendRequest sendRequest) {
		// A positive speed throttles through controlSpeed; a missing, zero or negative one falls
		// back to getSpeed, and both receive the whole param object.
		Integer speed = param.getInteger("speed");
		if(null != speed && speed > 0) {
			speedUtil.controlSpeed(speed, param);
		}else {
			speedUtil.getSpeed(param);
		}
		
		// 电话
		String mdns = sendRequest.getMdn();
		String channelid=sendRequest.getChannelId();
		// Two or more comma-separated numbers go out at once as a direct task, while a single
		// number is queued for merging; an empty mdn still splits into one element and is queued.
		String [] phones=mdns.split(",");
		if (phones.length>1 ){
			String send_url = param.getString("sendurl");
			send_url=send_url+"/rest/v1.0/task/create";
			log.info("sendRequest:"+JSONObject.toJSONString(sendRequest));
			return sendSmsJson(send_url, sendRequest, "UTF-8");
		}else{
			// Double-checked creation under the instance lock, so concurrent first callers start
			// only one BatchSend thread for this connection.
			if(sendWork==null){
				synchronized (this) {
					if(sendWork==null){
						sendWork=new BatchSend();
						sendWork.setChannelid(channelid);
						Thread thread = new Thread(sendWork);
						thread.start();
						log.info("+++++++++++++++++++汇聚线程启动,channelid:"+channelid);
				}
			}}
		// Only stores the request in Redis and returns "0" at once; the real outcome is written
		// later by the batch thread.
		sendWork.sendRequestToList(param,sendRequest);
		log.info("sendRequest:"+JSONObject.toJSONString(sendRequest));
		return "0";}
	}
	
	/**
	 * Returns null; the direct path builds its form with createRequestJSON instead.
	 */
	public Map<String, String> createRequestmap(SendRequest sendRequest){
		return null;
	}
	/**
	 * Builds the signed form for the create-task call, with a fixed task_name and the template id
	 * trimmed. On any exception the error is logged and the map comes back with only the entries
	 * put so far; for example a null template id fails at trim() and leaves just task_name.
	 */
	public Map<String, String> createRequestJSON(SendRequest sendRequest){
		Map<String, String> param_map = new HashMap<String, String> ();
	try {
		String send_url = param.getString("sendurl");
		send_url=send_url+"/rest/v1.0/task/create";
		//模板id
		String template_id=sendRequest.getChannelTemplateId();
		String task_name="1234xiaowochaoxin";
		String api_key = param.getString("api_key");
		String secret_key = param.getString("secret_key");
		// Epoch seconds; the same value feeds both the signature and the form, so reading the
		// clock twice could make them disagree.
		Number timestamp =System.currentTimeMillis() / 1000;
		//签名原文：POST+send_url+api_key=xxxtask_name=xxxtemplate_id=xxxtimestamp=xxxx+secret_key
		String sign = MD5Util.getMD5(URLEncoder.encode("POST"+send_url+"api_key="+api_key+"task_name="+task_name+"template_id="+template_id+"timestamp="+timestamp+secret_key,"utf-8"));
		
		param_map.put("task_name", task_name);
		param_map.put("template_id", template_id.trim());
		param_map.put("api_key", api_key);
		param_map.put("timestamp", timestamp.toString());
		param_map.put("sign", sign);
		}catch (Exception e){
			log.error("md5 password fail_"+e.getMessage(),e);
		}
		return param_map;
	}
	
	@Override
	public String sendSmsJson(String send_url, SendRequest sendRequest,String charset) {
	// Stays "1" unless processResponse runs and returns something else.
	String result = "1";
	String mdn = sendRequest.getMdn();
	long begin = System.currentTimeMillis();
	Map<String, String> params = createRequestJSON(sendRequest);
	// createRequestJSON here returns a new map, so params is not null; an empty or null mdn skips
	// sending and returns "1" without calling writerSubmit.
	if(!"".equals(mdn) && mdn != null&&params != null) {
	// Placeholder kept when the post throws, so processResponse still runs and records a failure
	// for this request.
	String resp="1";
	try {
		resp = HttpClientUtil.post(send_url, params, charset);
		
		long duration = System.currentTimeMillis() - begin;
		log.info(channelId+","+sendRequest.getTaskId()+":param:"+params+",resp:"+resp + " (" + duration + "ms)");
	} catch (Exception e) {
		long duration = System.currentTimeMillis() - begin;
		log.error(channelId+","+sendRequest.getTaskId()+":param:"+params+",resp:"+e.getMessage() + " (" + duration + "ms)",e);
	}
	try {
        result = processResponse(sendRequest, resp);
    } catch (Exception e) {
        long duration = System.currentTimeMillis() - begin;
        log.error(channelId+","+sendRequest.getTaskId()+":param:"+params+",processResponse:"+e.getMessage() + " (" + duration + "ms)",e);
    }
	}
	return result;
	}
	
	/**
	 * Continues the task flow after create: reads task_id from a 200 reply, uploads the numbers in
	 * chunks, then submits the task, and on every path passes the result, a description and the
	 * task id to writerSubmit. A null resp records "1" with "conn:fail"; a non-200 create reply
	 * records "1" with "发送失败".
	 */
	public String processResponse(SendRequest sendRequest, String resp) {
	String result = "1";
	 String msgId="0";
	 String desc = "conn:fail";
	try {
		if(resp != null) {
//			{"ret_code":"200","ret_msg":"请求成功","resp":{"task_id":12312414}}
			JSONObject res = JSONObject.parseObject(resp);
			if("200".equals(res.getString("ret_code"))) {
				result = "0";
				String respMsg = res.getString("resp");
				JSONObject respJSON=JSONObject.parseObject(respMsg);
				msgId=respJSON.getString("task_id");
				// A 200 reply without a task_id counts as a failure and ends here.
				if(msgId==null||"".equals(msgId)){
					result = "1";
					desc = "发送失败";
					writerSubmit(sendRequest, result, desc,msgId,false);
					return result;
				}

				String mdn = sendRequest.getMdn();
//				数量限制(每次提交接口限制批量提交phones 批量数量，最大1000)

				log.info(mdn);
				if (mdn.endsWith(",")){	
					mdn=mdn.substring(0, mdn.lastIndexOf(","));
				}
				String send_url = param.getString("sendurl");
				String send_url1=send_url+"/rest/v1.0/task/phones_multiple_submit";
				String resp1 =null;
				
				List<String> list= Arrays.asList(mdn.split(","));
				
				log.info(sendRequest.getVars());
				// vars must be a JSON array with at least one object per number, index i pairing
				// with number i; for numbers "p1,p2" and vars [{"n":1},{"n":2}] the list becomes
				// the texts of {"n":1,"phone":"p1"} and {"n":2,"phone":"p2"}. Extra vars objects
				// beyond the numbers are sent without a phone, and too few throw into the outer
				// catch.
				if (sendRequest.getVars()!=null&&!"".equals(sendRequest.getVars())){
					// vars为JSON数组，按号码顺序为每一项补上phone字段
					JSONArray vars =JSONArray.parseArray(sendRequest.getVars());
					for (int i=0;i<list.size();i++){
						JSONObject var = vars.getJSONObject(i);
						String phone=list.get(i);
						var.put("phone",phone);
					}
					list=new ArrayList<>();
					for (int i=0;i<vars.size();i++){
						list.add(vars.getJSONObject(i).toJSONString());
					}
				}
				// ListSubTUtil.subList gets 1000 as chunk size; each chunk is uploaded as a JSON
				// array of strings, so var objects travel as quoted JSON text inside that array.
				List<List<String>> lists = ListSubTUtil.subList(list,1000);
				if (lists!=null && lists.size()>0){
					for (int i=0;i<lists.size();i++){
						List<String> subList = lists.get(i);
						
						 JSONArray array = new JSONArray();
						    array.addAll(subList);
						String phones = array.toJSONString();
						log.info(phones);
						Map<String, String> submitPhone = createRequestSubmitPhone(phones,msgId);
						resp1 = HttpClientUtil.post(send_url1, submitPhone,"UTF-8");

						log.info(sendRequest.getSpId()+","+sendRequest.getTaskId()+",msgId:"+msgId+",add phone resp1:" + resp1 + ","+phones);
					}
				}
				// resp1 holds only the last chunk's reply, so that reply alone decides whether the
				// task is submitted; it is null only when no chunk was posted.
				if(resp1!=null){
					JSONObject res1 = JSONObject.parseObject(resp1);
					if("200".equals(res1.getString("ret_code"))) {
						String send_url2=send_url+"/rest/v1.0/task/submit";
						// Passes the request's calling number so createRequestSubmitTask can
						// derive an extension; a non-200 reply turns the result to "1" with its
						// ret_code as description.
						Map<String, String> submit = createRequestSubmitTask(msgId,sendRequest.getCallMdn());
						String resp2 = HttpClientUtil.post(send_url2, submit,"UTF-8");
//						resp2={"ret_code":"200","ret_msg":"请求成功"}
						JSONObject res2 = JSONObject.parseObject(resp2);
						if(!"200".equals(res2.getString("ret_code"))) {
							result="1";
							desc = res2.getString("ret_code");

						}
						log.info(sendRequest.getSpId()+","+sendRequest.getTaskId()+",msgId:"+msgId+",submit resp2:"+resp2);
					}else{
						result="1";
						desc = res1.getString("ret_code");
					}
				}else{
					result="1";
					desc = "发送失败";
				}
			}else{
				desc = "发送失败";
			}
		}
		writerSubmit(sendRequest, result, desc,msgId,false);
		return result;
	} catch (Exception e) {
	    // Any parse or HTTP failure lands here and records "1" with whatever desc and msgId were
	    // reached, e.g. "conn:fail" and "0" when it fails before task_id is read.
	    result = "1";
	    writerSubmit(sendRequest, result, desc,msgId,false);
		e.printStackTrace();
		log.error(msgId+"_"+e.getMessage(),e);
		return result;
	}

	}
	
	/**
	 * Builds the signed form for adding numbers to task task_id; phones is the JSON array text and
	 * is signed verbatim inside the source that is URL-encoded as a whole. The TreeMap keeps keys
	 * in the same ascending order as the signature source.
	 */
	public Map<String, String> createRequestSubmitPhone(String phones,String task_id){
		Map<String, String> param_map = new TreeMap<>();
	try {
		String send_url = param.getString("sendurl");
		send_url=send_url+"/rest/v1.0/task/phones_multiple_submit";
		String api_key = param.getString("api_key");
		String secret_key = param.getString("secret_key");
		Number timestamp =System.currentTimeMillis() / 1000;
		//签名原文：POST+send_url+api_key=xxxphones=[...]task_id=xxxxxtimestamp=xxxx+secret_key
		String sign = MD5Util.getMD5(URLEncoder.encode("POST"+send_url+"api_key="+api_key+"phones="+phones+"task_id="+task_id+"timestamp="+timestamp+secret_key,"utf-8"));
		
		param_map.put("phones", phones);
		param_map.put("task_id", task_id);
		param_map.put("api_key", api_key);
		param_map.put("timestamp", timestamp.toString());
		param_map.put("sign", sign);
		}catch (Exception e){
			log.error("md5 password fail_"+e.getMessage(),e);
		}
		return param_map;
	}
	
	/**
	 * Builds the signed submit form. With a prefix set and callInNumber longer than it, the first
	 * prefix.length() characters are cut off and the rest is sent as extNo, e.g. prefix "106" and
	 * number "10655" give "55"; only the prefix's length is used, not its text.
	 */
	public Map<String, String> createRequestSubmitTask(String task_id,String callInNumber){
		Map<String, String> param_map = new TreeMap<>();
	try {
		String send_url = param.getString("sendurl");
		send_url=send_url+"/rest/v1.0/task/submit";
		String api_key = param.getString("api_key");
		String secret_key = param.getString("secret_key");
		String prefix = param.getString("prefix");
		String srcId = "";
		// A null callInNumber with a prefix set throws here, and the catch returns an empty map
		// since nothing has been put yet.
		if (prefix != null && !"".equals(prefix)&&callInNumber.length()>prefix.length()) {
			srcId = callInNumber.substring(prefix.length());
		}
		Number timestamp =System.currentTimeMillis() / 1000;
		//签名原文：POST+send_url+api_key=xxxtask_id=xxxxtimestamp=xxxx+secret_key
		String sign = MD5Util.getMD5(URLEncoder.encode("POST"+send_url+"api_key="+api_key+"task_id="+task_id+"timestamp="+timestamp+secret_key,"utf-8"));

		param_map.put("task_id", task_id);
		param_map.put("api_key", api_key);
		// With an extension the signature is recomputed with extNo in its key-order place between
		// api_key and task_id, replacing the first one.
		if (StringUtils.isNotBlank(srcId)){
			sign = MD5Util.getMD5(URLEncoder.encode("POST"+send_url+"api_key="+api_key+"extNo="+srcId+"task_id="+task_id+"timestamp="+timestamp+secret_key,
					"utf-8"));
			param_map.put("extNo", srcId);
		}
		
		param_map.put("timestamp", timestamp.toString());
		param_map.put("sign", sign);
		}catch (Exception e){
			log.error("md5 password fail_"+e.getMessage(),e);
		}
		return param_map;
	}

/**
 * 批量汇聚发送线程
 * 单号码短信先缓存到redis：每个通道对应一个key为“xiaowo_batch_+channelid”的hash，字段为“时间区间_模板id”；
 * 每个“时间区间_模板id”又是一个hash，保存“taskId_号码”到短信请求的映射。
 * 线程每秒检查一次，时间区间结束后将该区间内同一模板的短信合并发送，并删除缓存数据。
 */
public class BatchSend implements Runnable{
	private Logger log = LoggerFactory.getLogger(BatchSend.class);
	public Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.summary.interval",10);
	/**
	 * Set by sendSms before the thread starts; names the Redis hash "xiaowo_batch_"+channelid that
	 * lists this channel's open buckets.
	 */
	private String channelid="";
	/**
	 * Replaced on every sendRequestToList call, so all batch helpers read URL and keys from
	 * whichever request was queued last.
	 */
	private JSONObject paramBacth =new JSONObject();
	public String getChannelid() {
		return channelid;
	}
	public void setChannelid(String channelid) {
		this.channelid = channelid;
	}
	/**
	 * Files one request under its bucket: pnow is epoch seconds rounded down to a multiple of the
	 * interval, e.g. 1234567 with interval 10 gives 1234560. The channel hash gets field
	 * pnow_templateId marked "0", and a top-level hash of that same name maps taskId_mdn to the
	 * request's JSON, so a repeat of the same task and number within a bucket overwrites the
	 * earlier entry.
	 */
	public void sendRequestToList(JSONObject param,SendRequest sendRequest ){
		paramBacth=param;
		String mdns = sendRequest.getMdn();
		long pnow=System.currentTimeMillis() / 1000/REDIS_SUMMARY_INTERVAL*REDIS_SUMMARY_INTERVAL;
		String key="xiaowo_batch_"+channelid;
		String key_pnow=pnow+"_"+sendRequest.getChannelTemplateId();
		JedisUtil.hset(key,key_pnow,"0");
		String key_taskid_mdn=sendRequest.getTaskId()+"_"+mdns;
		String json = JSONObject.toJSONString(sendRequest);
		JedisUtil.hset(key_pnow,key_taskid_mdn,json);
	}
	
	@Override
	public void run() {
		// Polls about once a second: each bucket listed for this channel is either left open,
		// failed as malformed, or merged and sent. An exception anywhere skips the sleep, so the
		// next pass starts at once.
		while(true) {
			try {
				// redis key : pnow_templateId
				String key="xiaowo_batch_"+this.channelid;
				Map<String,String> map =JedisUtil.hgetAll(key);
				if(map!=null&&map.size()>0){
					Iterator<String> it = map.keySet().iterator();
					while (it.hasNext()) {
						String key_pnow = it.next();
						// Only the text between the first and second underscore is taken as
						// template id, so a template id containing an underscore is cut short.
						String[] key_pnows = key_pnow.split("_");
						String pnow = key_pnows[0];
						//可能出现key值错误，没有模板id，输出日志，删除该key
						String templateId="";
						try {
							Long.valueOf(pnow);
							templateId = key_pnows[1];
							long pnow_1 = System.currentTimeMillis() / 1000/REDIS_SUMMARY_INTERVAL*REDIS_SUMMARY_INTERVAL;
							// A bucket stays open until the current bucket start is at least one
							// interval later: with interval 10, pnow 1234560 is skipped at 1234567
							// s (difference 0) and flushed from 1234570 s on.
							if (pnow_1 - Integer.valueOf(pnow) < REDIS_SUMMARY_INTERVAL) {

								continue;

							}
						}catch (Exception e){
							// Reached when the start is not numeric or the template part is
							// missing: every stored request in the bucket is written as failed
							// with "未找到模板id" and the bucket is removed from Redis.
							Map<String,String> task_map = JedisUtil.hgetAll(key_pnow);
							Iterator<String> iter = task_map.keySet().iterator();
							String result = "1";
							String desc = "未找到模板id";
							String msgId = "0";
							while (iter.hasNext()) {
								String k = iter.next();
								String v = task_map.get(k);
								JSONObject send = JSONObject.parseObject(v);
								SendRequest sendRes = (SendRequest) JSONObject.toJavaObject(send, SendRequest.class);
								writerSubmit (sendRes, result, desc,msgId,false);
							}
							JedisUtil.del(key_pnow);
							JedisUtil.hdel(key,key_pnow);
							log.info("del_key_pnow:"+key_pnow);
							continue;
						}
							Map<String, String> task_map = JedisUtil.hgetAll(key_pnow);
							Iterator<String> iter = task_map.keySet().iterator();
							// Merged request: template from the key, fixed spId and taskId labels,
							// and channelId taken from the last entry read.
							SendRequest sendRequest = new SendRequest();
							//批量发送时模版id将发送模板id放进去
							sendRequest.setChannelTemplateId(templateId);
							sendRequest.setSpId("汇聚参数");
							sendRequest.setTaskId("汇聚参数");
							JSONArray vars = new JSONArray();
						  	String mdns="";
							while (iter.hasNext()) {
								String k = iter.next();
								String v = task_map.get(k);
								log.info("value:" + v+",pnow:"+pnow);
								try {
									JSONObject send = JSONObject.parseObject(v);
									// Only the first element of each entry's vars array is kept,
									// so vars and numbers stay index-aligned only when every entry
									// has both an mdn and non-empty vars.
									if (send.getString("vars")!=null&&!"".equals(send.getString("vars"))){
										JSONArray var = JSONArray.parseArray(send.getString("vars"));
										if (var != null && var.size() > 0) {
											vars.add(var.get(0));
										}
									}
									String mdn = send.getString("mdn");
									if (mdn!=null&&!"".equals(mdn)){
										// Each number is followed by a comma, leaving a trailing
										// one that processResponse strips.
										mdns=mdns+mdn+",";
									}
									String channelid = send.getString("channelId");
									sendRequest.setChannelId(channelid);
								}catch (Exception e){
									// A bad entry is written as failed and removed, and the bucket
									// is unlisted from the channel hash; the remaining entries of
									// this pass are still merged and sent.
									String result = "1";
									String desc = "数据解析异常conn:fail";
									String msgId = "0";
									JSONObject send = JSONObject.parseObject(v);
									SendRequest sendRes = (SendRequest) JSONObject.toJavaObject(send, SendRequest.class);
									writerSubmit (sendRes, result, desc,msgId,false);
									//有错误消息,报错后直接删除这条错误数据，防止错误数据一直存在
									JedisUtil.hdel(key_pnow,k);
									JedisUtil.hdel(key,key_pnow);
									log.error("错误信息："+e.getMessage());
									e.printStackTrace();
								}

							}
						sendRequest.setMdn(mdns);
						if (vars.size()>0) {
							sendRequest.setVars(vars.toJSONString());
						}
						sendSmsJson(sendRequest,"utf-8",key_pnow);
					}
				}
				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
				log.error("错误信息："+e.getMessage());
			}
		}
		
	}
	/**
	 * Posts the create call for a merged bucket using paramBacth; when the merged number list is
	 * empty nothing is posted and the bucket stays in Redis. Anything thrown outside the two inner
	 * catches writes the merged request as "服务器内部错误" and deletes the bucket.
	 */
	public void sendSmsJson( SendRequest sendRequest,String charset,String key_pnow) {
		String result = "1";
		try {
			String mdn = sendRequest.getMdn();
			String send_url = paramBacth.getString("sendurl");
			send_url=send_url+"/rest/v1.0/task/create";
			String channelid =sendRequest.getChannelId();
			long begin = System.currentTimeMillis();
			Map<String, String> params = createRequestJSON(sendRequest);
			if(!"".equals(mdn) && mdn != null&&params != null) {
				String resp="1";
				try {
					
					resp = HttpClientUtil.post(send_url, params, charset);
					
					long duration = System.currentTimeMillis() - begin;
					log.info(channelid+","+sendRequest.getTaskId()+":param:"+params+",resp:"+resp + " (" + duration + "ms)");
				} catch (Exception e) {
					long duration = System.currentTimeMillis() - begin;
					log.error(channelid+","+sendRequest.getTaskId()+":param:"+params+",resp:"+e.getMessage() + " (" + duration + "ms)",e);
				}
				try {
					result = processResponse(sendRequest, resp,key_pnow);
				} catch (Exception e) {
					long duration = System.currentTimeMillis() - begin;
					log.error(channelid+","+sendRequest.getTaskId()+":param:"+params+",processResponse:"+e.getMessage() + " (" + duration + "ms)",e);
				}
			}
		}catch (Exception e){
			String key="xiaowo_batch_"+this.channelid;
			writerSubmit(sendRequest, result, "服务器内部错误","0",false);
			//有错误消息,报错后直接删除这段区间的键值对，防止错误数据一直存在
			JedisUtil.del(key_pnow);
			JedisUtil.hdel(key,key_pnow);
			log.error("错误信息："+e.getMessage());
		}
	}
	/**
	 * Same create, upload and submit flow as the outer processResponse, but with no extNo on
	 * submit. The outcome is shared: after the flow, or after an exception, every request still
	 * stored in the bucket hash goes to writerSubmit with the same result, desc and task id, and
	 * the bucket hash and its channel field are deleted.
	 */
	public String processResponse(SendRequest sendRequest, String resp,String key_pnow) {
		String result = "1";
		String msgId="0";
		String desc = "conn:fail";

		try {
			if(resp != null) {
//			{"ret_code":"200","ret_msg":"请求成功","resp":{"task_id":12312414}}
				JSONObject res = JSONObject.parseObject(resp);
				if("200".equals(res.getString("ret_code"))) {
					result = "0";
					String respMsg = res.getString("resp");
					JSONObject respJSON = JSONObject.parseObject(respMsg);
					msgId = respJSON.getString("task_id");
					// An empty task_id skips the upload and falls to the "发送失败" branch.
					if(msgId!=null&&!"".equals(msgId)){

					String mdn = sendRequest.getMdn();
//				数量限制(每次提交接口限制批量提交phones 批量数量，最大1000)
					log.info(mdn);
					if (mdn.endsWith(",")) {
						mdn = mdn.substring(0, mdn.lastIndexOf(","));
					}
					String send_url = paramBacth.getString("sendurl");
					String send_url1 = send_url + "/rest/v1.0/task/phones_multiple_submit";
					String resp1 = null;

					List<String> list = Arrays.asList(mdn.split(","));


					// Same per-index phone tagging as the outer path; the merged vars need at
					// least as many objects as merged numbers.
					if (sendRequest.getVars() != null && !"".equals(sendRequest.getVars())) {
						// vars为JSON数组，按号码顺序为每一项补上phone字段
						JSONArray vars = JSONArray.parseArray(sendRequest.getVars());
						for (int i = 0; i < list.size(); i++) {
							JSONObject var = vars.getJSONObject(i);
							String phone = list.get(i);
							var.put("phone", phone);
						}
						list = new ArrayList<>();
						for (int i = 0; i < vars.size(); i++) {
							list.add(vars.getJSONObject(i).toJSONString());
						}
					}
					List<List<String>> lists = ListSubTUtil.subList(list, 1000);
					if (lists != null && lists.size() > 0) {
						for (int i = 0; i < lists.size(); i++) {
							List<String> subList = lists.get(i);
							JSONArray array = new JSONArray();
							array.addAll(subList);
							String phones = array.toJSONString();
							Map<String, String> submitPhone = createRequestSubmitPhone(phones, msgId);
							resp1 = HttpClientUtil.post(send_url1, submitPhone, "UTF-8");

							log.info(sendRequest.getSpId() + "," + sendRequest.getTaskId() + "," + submitPhone+",msgId:" + msgId + ",add phone resp1:" + resp1 + "," + phones);
						}
					}
					if (resp1 != null) {
						JSONObject res1 = JSONObject.parseObject(resp1);
						if ("200".equals(res1.getString("ret_code"))) {
							String send_url2 = send_url + "/rest/v1.0/task/submit";
							Map<String, String> submit = createRequestSubmitTask(msgId);

							String resp2 = HttpClientUtil.post(send_url2, submit, "UTF-8");
//						resp2={"ret_code":"200","ret_msg":"请求成功"}
							JSONObject res2 = JSONObject.parseObject(resp2);
							if (!"200".equals(res2.getString("ret_code"))) {
								result = "1";
								desc = res2.getString("ret_code");

							}
							log.info(sendRequest.getSpId() + "," + sendRequest.getTaskId() + ",msgId:" + msgId + ",submit resp2:" + resp2);
						} else {
							result = "1";
							desc = res1.getString("ret_code");
						}
					} else {
						result = "1";
						desc = "发送失败";
					}
					}else{
						result = "1";
						desc = "发送失败";
					}
				}else{
					desc = "发送失败";
				}
			}
			//到此，此批量短信已经调用完毕，无论调用结果如何，都需要在数据库中更新，并且清除key中的缓存数据
			Map<String, String> task_map = JedisUtil.hgetAll(key_pnow);
			Iterator<String> iter = task_map.keySet().iterator();
			while (iter.hasNext()) {
				String k = iter.next();
				String v = task_map.get(k);
				JSONObject send = JSONObject.parseObject(v);
				SendRequest sendRes = (SendRequest) JSONObject.toJavaObject(send, SendRequest.class);
				// SmsConnection.this picks the outer connection's writerSubmit, called once per
				// original request so each keeps its own taskId rather than the merged label.
				SmsConnection.this.writerSubmit (sendRes, result, desc,msgId,false);
			}

			String key="xiaowo_batch_"+this.channelid;
			JedisUtil.del(key_pnow);
			JedisUtil.hdel(key,key_pnow);

		}catch (Exception e){
			//出现异常同样需要在数据库中更新，并且清除key中的缓存数据
			result = "1";

			Map<String , String> task_map = JedisUtil.hgetAll(key_pnow);
			Iterator<String> iter = task_map.keySet().iterator();
			while (iter.hasNext()) {
				String k = iter.next();
				String v = task_map.get(k);
				JSONObject send = JSONObject.parseObject(v);
				SendRequest sendRes = (SendRequest) JSONObject.toJavaObject(send, SendRequest.class);
				SmsConnection.this.writerSubmit (sendRes, result, desc,msgId,false);
			}

			String key="xiaowo_batch_"+this.channelid;
			JedisUtil.del(key_pnow);
			JedisUtil.hdel(key,key_pnow);

			e.printStackTrace();
			log.error(msgId+"_"+e.getMessage(),e);

		}
		return result;
  	}
	/**
	 * Same form as the outer createRequestJSON but read from paramBacth; calls inside BatchSend
	 * resolve to this method.
	 */
	public Map<String, String> createRequestJSON(SendRequest sendRequest){
		Map<String, String> param_map = new HashMap<String, String> ();
		try {
			String send_url = paramBacth.getString("sendurl");
			send_url=send_url+"/rest/v1.0/task/create";
			//模板id
			String template_id=sendRequest.getChannelTemplateId();
			String task_name="1234xiaowochaoxin";
			String api_key = paramBacth.getString("api_key");
			String secret_key = paramBacth.getString("secret_key");
			Number timestamp =System.currentTimeMillis() / 1000;
			//签名原文：POST+send_url+api_key=xxxtask_name=xxxtemplate_id=xxxtimestamp=xxxx+secret_key
			String sign = MD5Util.getMD5(URLEncoder.encode("POST"+send_url+"api_key="+api_key+"task_name="+task_name+"template_id="+template_id+"timestamp="+timestamp+secret_key,"utf-8"));

			param_map.put("task_name", task_name);
			param_map.put("template_id", template_id.trim());
			param_map.put("api_key", api_key);
			param_map.put("timestamp", timestamp.toString());
			param_map.put("sign", sign);
		}catch (Exception e){
			log.error("md5 password fail_"+e.getMessage(),e);
		}
		return param_map;
	}

	/**
	 * Inner counterpart of the outer number-upload form builder, reading paramBacth.
	 */
	public Map<String, String> createRequestSubmitPhone(String phones,String task_id){
		Map<String, String> param_map = new TreeMap<>();
		try {
			String send_url = paramBacth.getString("sendurl");
			send_url=send_url+"/rest/v1.0/task/phones_multiple_submit";
			String api_key = paramBacth.getString("api_key");
			String secret_key = paramBacth.getString("secret_key");
			Number timestamp =System.currentTimeMillis() / 1000;
			//签名原文：POST+send_url+api_key=xxxphones=[...]task_id=xxxxxtimestamp=xxxx+secret_key
			String sign = MD5Util.getMD5(URLEncoder.encode("POST"+send_url+"api_key="+api_key+"phones="+phones+"task_id="+task_id+"timestamp="+timestamp+secret_key,"utf-8"));

			param_map.put("phones", phones);
			param_map.put("task_id", task_id);
			param_map.put("api_key", api_key);
			param_map.put("timestamp", timestamp.toString());
			param_map.put("sign", sign);
		}catch (Exception e){
			log.error("md5 password fail_"+e.getMessage(),e);
		}
		return param_map;
	}

	/**
	 * Submit form signed over api_key, task_id and timestamp only; the merged request carries no
	 * calling number.
	 */
	public Map<String, String> createRequestSubmitTask(String task_id){
		Map<String, String> param_map = new TreeMap<>();
		try {
			String send_url = paramBacth.getString("sendurl");
			send_url=send_url+"/rest/v1.0/task/submit";
			String api_key = paramBacth.getString("api_key");
			String secret_key = paramBacth.getString("secret_key");
			Number timestamp =System.currentTimeMillis() / 1000;
			//签名原文：POST+send_url+api_key=xxxtask_id=xxxxtimestamp=xxxx+secret_key
			String sign = MD5Util.getMD5(URLEncoder.encode("POST"+send_url+"api_key="+api_key+"task_id="+task_id+"timestamp="+timestamp+secret_key,"utf-8"));
			param_map.put("task_id", task_id);
			param_map.put("api_key", api_key);
			param_map.put("timestamp", timestamp.toString());
			param_map.put("sign", sign);
		}catch (Exception e){
			log.error("md5 password fail_"+e.getMessage(),e);
		}
		return param_map;
	}
}
 }
