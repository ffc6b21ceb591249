/*
 * Limits how fast each chatbot sends and reports per-second send counts to the "sms_channel_speed"
 * MQ topic. controlSpeed keeps a sliding one-second window of send timestamps in the caller's
 * ChatbotSpeed deque and sleeps until a slot frees. getSpeed only counts calls per wall-clock
 * second. Both lock the object they are given, so concurrent senders sharing one ChatbotSpeed or
 * one param object are serialised.
 */
package cn.com.talrolor.sms.channel.http.template.telecomUnicomCspSms;

import cn.com.talrolor.sms.channel.mq.MQFactory;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.Deque;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public  class ChatbotSpeedControlUtil {
	private static final Logger log = LoggerFactory.getLogger(SpeedControlUtil.class);
	// 时间窗口：1000 毫秒
	private static final long WINDOW_MS = 1000L;
	/**
	 * Calls counted in the current second, used only by getSpeed.
	 */
	private  AtomicInteger atmi = new AtomicInteger();;
	/**
	 * Epoch second that getSpeed is counting; 0 means no call has been seen yet.
	 */
	private long lastsendsecond=0;
	/**
	 * 控制流速
	 */
	public void controlSpeed(int speed,ChatbotSpeed speedObj,String channelId,int index,String chatbotId) {
		// Locking the per-chatbot object makes every thread for that chatbot wait, including while
		// another one sleeps, so the deque and count are never changed by two threads at once.
		synchronized (speedObj){
			long t1 = System.currentTimeMillis();
			Deque<Long> obj  = speedObj.getSpeed();
			// Repeats until the window has room; each pass drops expired entries and re-checks.
			while (true) {
	            // 1. 移除窗口外的旧时间戳
	            // 如果队列不为空 并且 队首时间戳已经不在窗口内，则移除
	            while (!obj.isEmpty() && obj.peekFirst() <= (t1-WINDOW_MS)) {
	            	obj.pollFirst();
	            }

	            // 2. 判断是否可以发送
	            if (obj.size() < speed) {
	            	// 记录本次发送时间，允许发送
	            	obj.addLast(t1);
	            	// When the send lands in a new second and the old second had sends, the old
	            	// second's count goes to MQ as cs_channel_second_count_index_chatbot, then
	            	// count and second restart together.
	            	long msg_t =t1/1000;
	            	if(speedObj.getT()!=msg_t&&speedObj.getCount()>0) {
	            		String msg="cs_"+channelId+"_"+speedObj.getT()+"_"+speedObj.getCount()+"_"+index+"_"+chatbotId;
	            		MQFactory.getInstance().send(msg, "sms_channel_speed", "speed");
	            		log.info("controlSpeed set topic:sms_channel_speed,msg:"+msg);
	            		speedObj.setCount(0);
	            		speedObj.setT(msg_t);
	            	}
	            	// The count always goes up by one, whether or not a report was just sent.
	            	int count =speedObj.getCount();
	            	count++;
	            	speedObj.setCount(count);
	            	long t2=System.currentTimeMillis()-t1;
	            	log.info("speed control channel:"+channelId+",chatbotId:"+chatbotId+",speed:"+obj.size()+",t:"+t2+"ms");
	            	return;
	            } else {
	            	// 3. 不能发送，需要等待
	                // 计算需要等待的时间，等到最早的那个消息离开窗口为止
	                // 即：WINDOW_MS - (当前时间 - 最早消息时间)
	                // 或者看一下必须等到 队首过期。
	                // 简单算法：睡到 (第一条消息 + Window) 那一刻。
	                long waitTime = WINDOW_MS - (t1 - obj.peekFirst());
	                // Example with speed 3 and times 1000, 1200, 1500 at t1=1800: nothing expires
	                // (cut-off 800), so wait is 1000-(1800-1000)=200. After sleeping 201, t1 is
	                // 2001, 1000 is dropped (cut-off 1001), and the send fits.
	                try {
	                    // 睡一点点，加1避免刚好卡在秒点上
	                	Thread.sleep(waitTime + 1);
	                	// 醒来后，时间变了，需要再次检查
	                	t1 = System.currentTimeMillis();
	                	log.info("send sleep: "+waitTime+",currentspeed:"+obj.size()+",maxspeed:"+speed+",channelId:"+channelId+",chatbotId:"+chatbotId);
	                } catch (InterruptedException e) {
	                	// After an interrupt t1 is not refreshed, so the loop tries again with the
	                	// old time.
	                	e.printStackTrace();
	                }
	            }
	        }
		}
		
    }
	/**
	 * Prunes and waits like controlSpeed but recurses after each sleep. It returns the time at
	 * which a slot was found and does not record that time in the deque.
	 */
	private long wait1(Deque<Long> obj,int speed) {
		long t1  = System.currentTimeMillis();
        while (!obj.isEmpty() && obj.peekFirst() <= (t1-WINDOW_MS)) {
        	obj.pollFirst();
       }
       // 2. 判断是否可以发送
       if (obj.size() < speed) {
       	// 允许发送
       	return  t1;
       } else {
           long waitTime = WINDOW_MS - (t1 - obj.peekFirst());
           try {
               // 睡一点点，加1避免刚好卡在秒点上
           	Thread.sleep(waitTime + 1);
           	// 醒来后，时间变了，需要再次检查
           	t1 = wait1(obj,speed);
           } catch (InterruptedException e) {
           	// After an interrupt the time taken before the sleep is returned.
           	e.printStackTrace();
           }
       }
       return  t1;
	}
	/**
	 * 获取流速
	 */
	public  void getSpeed(JSONObject param) {
		// Example: three calls in second 100 leave atmi at 3. A call in second 101 publishes
		// cs_channel_100_3, moves to 101 and restarts the count at 1. Seconds with no calls
		// produce no message, and each report waits for the next call.
		synchronized (param) {
			if(lastsendsecond>0) {
				long currentsecond = System.currentTimeMillis()/1000;
				if(currentsecond==lastsendsecond) {
					atmi.incrementAndGet();
				}else {
					String channelId = param.getString("channelId");
					int currentspeed =atmi.get();
					log.info(",currentsecond:"+currentsecond+",currentspeed:"+currentspeed);
					String msg = "cs_"+channelId+"_"+lastsendsecond+"_"+currentspeed;
					MQFactory.getInstance().send(msg, "sms_channel_speed", "speed");
					lastsendsecond = currentsecond;
					atmi.set(1);
				}
			}else {
				// The first call only starts the count; nothing is published.
				lastsendsecond = System.currentTimeMillis()/1000;
				atmi.set(1);
			}
		}
		
	}
}
