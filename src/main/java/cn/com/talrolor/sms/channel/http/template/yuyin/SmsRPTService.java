/*
 * Polls call results for voice tasks whose ids wait in the Redis list "yuyin_rpt". Each recv pops
 * at most yuyin_batch_size times the poll interval in seconds ids and runs one GetRPTThread per id
 * on a shared pool. It then waits on a CountDownLatch until every worker has finished. A worker
 * queries the outboundResult endpoint for its taskId. processResponse either writes one report per
 * phone, or pushes the id back onto the list so a later poll tries again. The pool is created on
 * the first recv and reused afterwards.
 */
package cn.com.talrolor.sms.channel.http.template.yuyin;

import cn.com.talrolor.sms.channel.http.AbstractBaseReceive;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.StringUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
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

	/**
	 * With the defaults of 20 and 10000 ms, one poll handles at most 20 × 10 = 200 ids.
	 */
	private Integer yuyin_batch_size = SystemMessage.getInteger("yuyin_batch_size", 20);
	private Integer loop_rpt_time = SystemMessage.getInteger("loop_rpt_time", 10000);

	private ExecutorService threadPool = null;


	public String recv() {
		if (threadPool == null) {
			// Integer division: a loop_rpt_time below 1000 gives 0, and LinkedBlockingQueue
			// rejects a capacity of 0 with IllegalArgumentException.
			int seconds = loop_rpt_time / 1000;
			// The queue is sized to the batch cap. Under CallerRunsPolicy, once 20 threads are
			// busy and the queue is full, the recv thread runs the task itself.
			threadPool = createThreadPool(10, 20, 30L, TimeUnit.SECONDS, yuyin_batch_size * seconds);// 用于处理获取短信状态的线程池
		}

		String send_url = param.getString("sendurl");
		send_url += "/hb/commons/outboundResult";

		return recvJson(send_url, "utf-8");// 获取短信状态线程池

	}

	public Map<String, String> createRequestmap() {
		return null;
	}

	public String processResponse(String resp) {
		return null;
	}

	/**
	 * 短信状态报告处理
	 */
	public String processResponse(String resp, String msgId) {
		String result = "1";
		try {
			if (!StringUtil.isNullOrEmpty(resp)) {
				JSONObject body = JSONObject.parseObject(resp);
				if (body != null) {
					String resultCode = body.getString("resultCode");
					String phoneNo = "";
					String callStatus = "";
					String desc = "";
					if ("00000".equals(resultCode)) {
						JSONArray data = body.getJSONArray("data");
						// Every entry is checked before any report is written, so one pending call
						// (-1 or 1) re-queues the whole task and no phone of that task is reported
						// yet. A missing data array throws and is re-queued by the catch.
						for (int i = 0; i < data.size(); i++) {
							String status = data.getJSONObject(i).getString("callStatus");
							if("-1".equals(status)||"1".equals(status)){
								JedisUtil.lpush("yuyin_rpt", new String[] { msgId });
								logger.info("reset topic:yuyin_rpt,data:" + msgId);
								return result;
							}
						}
						for (int i = 0; i < data.size(); i++) {
							JSONObject jsonObject = data.getJSONObject(i);
							phoneNo = jsonObject.getString("phoneNo");
							callStatus = jsonObject.getString("callStatus");

							// -1 and 1 are not final: the id is re-queued before any report of
							// this response is written.
							if("-1".equals(callStatus)||"1".equals(callStatus)){//接口调用结果：-1,失败1
								JedisUtil.lpush("yuyin_rpt", new String[] { msgId });
								logger.info("reset topic:yuyin_rpt,data:" + msgId);
								return result;
							}else if("2".equals(callStatus) ){//接口调用成功2 
								desc = "DELIVRD";
								// The value returned reflects the last phone written. An unlisted
								// status keeps the previous phone's desc and result, so statuses
								// "2" then "9" report both phones as DELIVRD.
								result = "0";
							}else if("-2".equals(callStatus)||"3".equals(callStatus)||"4".equals(callStatus)||"5".equals(callStatus)){//响应状态： +失败-2，
							//运营商正在向该号码转呼  3，
							//运营商转呼响应该号 4，
							//非法号码  5
								desc = "status:"+callStatus;
								result = "1";
							}

							// The report time is the local time of processing, not a time taken
							// from the reply.
							writerReport(result, desc, msgId, phoneNo, fdt.format(new Date()));
						}
					} else {
						JedisUtil.lpush("yuyin_rpt", new String[] { msgId });// 接口调用报错，待下一次循环回调接口重新获取
						logger.info("reset topic:yuyin_rpt,data:" + msgId);
					}

				}
			} else {
				JedisUtil.lpush("yuyin_rpt", new String[] { msgId });// resp为空的话，重新加入队列
				logger.info("reset topic:yuyin_rpt,data:" + msgId);
			}
		} catch (Exception e) {
			logger.error(resp + "_" + e.getMessage(), e);
			JedisUtil.lpush("yuyin_rpt", new String[] { msgId });// 发生异常，重新加入缓存队列
			logger.info("reset topic:yuyin_rpt,data:" + msgId);
		}
		return result;
	}

	/**
	 * 获取短信状态Json请求接口
	 * 
	 * @param url
	 * @param charset
	 * @return
	 */
	public String recvJson(String url, String charset) {
		String result = "1";
		long begin = System.currentTimeMillis();
		try {
			// The length is read once, so ids pushed back while this batch runs wait for the next
			// poll.
			long len = JedisUtil.llen("yuyin_rpt");
			if (len > 0) {
				int seconds = loop_rpt_time / 1000;
				int num = yuyin_batch_size * seconds;
				if (len > num) {// 当获取的msgId数大于能处理的msgId时
					len = num;
				}
				// Sized to exactly the number of tasks submitted. Each worker counts down in
				// finally, so await returns even when a lookup fails.
				CountDownLatch countDownLatch = new CountDownLatch((int) len);// 计数
				for (int i = 0; i < len; i++) {
					// Returns null if another consumer emptied the list first; the worker then
					// skips that id.
					String str = JedisUtil.rpop("yuyin_rpt");
					logger.info("get topic:yuyin_rpt,data:" + str);
					GetRPTThread thread = new GetRPTThread(url, str, countDownLatch);
					threadPool.execute(thread);
				}
				countDownLatch.await();// 指示所有的线程全部执行结束
			}
			// "0" means the batch finished, even if single lookups failed, because those re-queue
			// their own ids.
			result = "0";
		} catch (Exception e) {
			long duration = (System.currentTimeMillis() - begin);
			logger.error(channelId + "," + Thread.currentThread().getName() + ":sendurl:" + url + ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
		}
		return result;
	}

	/**
	 * Handles one task id, and counts down the shared latch however it ends.
	 */
	class GetRPTThread implements Runnable {
		private String url;
		private String msg;
		private CountDownLatch cdl;

		public GetRPTThread(String url, String msg, CountDownLatch cdl) {
			this.url = url;
			this.msg = msg;
			this.cdl = cdl;
		}

		@Override
		public void run() {
			try {
				// A null or empty id is dropped without a request, and the latch is still counted
				// down in finally.
				if(StringUtil.isNullOrEmpty(msg)) {
					return;
				}
				long begin = System.currentTimeMillis();
				// Rewrites the instance field; each instance runs once, so the query string is
				// appended only once.
				url += "?taskId=" + msg;
				String resp = HttpClientUtil.get(url, "utf-8");
				long duration = (System.currentTimeMillis() - begin);
				logger.info(channelId + "," + Thread.currentThread().getName() + ":sendurl:" + url + ",resp:" + resp + " (" + duration + "ms)");
				processResponse(resp, msg);
			} catch (Exception e) {
				logger.error("yuyin rpt msg:" + msg + ",error!" + e.getMessage(), e);
				// A request or parsing failure puts the id back so that a later poll retries it.
				JedisUtil.lpush("yuyin_rpt", new String[] { msg });// 重新加入到缓存里
				logger.info("reset topic:yuyin_rpt,data:" + msg);
			} finally {
				if (cdl != null) {
					cdl.countDown();// 完成某一阶段运算
				}
			}
		}

	}

	/**
	 * @Title: createThreadPool创建线程池
	 * @param corePoolSize 线程池的基本大小
	 * @param maximumPoolSize 线程池最大数量
	 * @param keepAliveTime 线程活动保持时间
	 * @param unit 时间单位
	 * @param queueCapacity 任务队列容量（阻塞队列）
	 * @return 线程池
	 */
	private ExecutorService createThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,  int queueCapacity) {
		// The bounded queue and CallerRunsPolicy slow the submitting thread down instead of
		// rejecting tasks.
		return new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, unit, new LinkedBlockingQueue<Runnable>(queueCapacity), new ThreadPoolExecutor.CallerRunsPolicy());
	}



}
