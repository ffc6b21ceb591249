/*
 * Base class of polled receivers: a daemon thread that ConnectFactory initializes and
 * ChannelServer starts. run calls recv, then sleeps, until interrupted. recv and recvJson go
 * through ask, which posts the template's createRequestmap and hands the answer to the template's
 * processResponse. The writer methods pass this channel's id and param on to RecordWriter.
 */
package cn.com.talrolor.sms.channel.http;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A polled receiver: a thread that calls recv() every loop_rpt_time ms (the channel's param, else
 * system.properties). recv(url) posts createRequestmap() and hands the answer to processResponse.
 */
public abstract class AbstractBaseReceive extends Thread implements BaseReceive {
	private static Logger log = LoggerFactory.getLogger(AbstractBaseReceive.class);
	protected JSONObject param;
	protected String channelId;

	/**
	 * Names the thread, for example "ch1-SmsRPTService", and marks it daemon; this must happen
	 * before start, because setDaemon on a started thread throws IllegalThreadStateException.
	 */
	void init(String channelId, JSONObject param) {
		this.channelId = channelId;
		this.param = param;
		setName(channelId + "-" + getClass().getSimpleName());
		setDaemon(true);
	}

	@Override
	public void run() {
		// Read once when the thread starts, so a later change to param has no effect on a running
		// thread.
		Integer loop = param.getInteger("loop_rpt_time");
		long loop_rpt_time = loop != null ? loop : SystemMessage.getInteger("loop_rpt_time", 10000);
		// An interrupt during the sleep ends the thread at once; an interrupt during recv ends it
		// at this check, provided recv leaves the flag set.
		while (!isInterrupted()) {
			try {
				recv();
			} catch (Exception e) {
				log.error(channelId + "," + getName() + "_" + e.getMessage(), e);
			}
			try {
				Thread.sleep(loop_rpt_time);
			} catch (InterruptedException e) {
				// Returns without restoring the interrupt flag; the thread ends anyway.
				return;
			}
		}
	}

	public String recv() {
		return recv(param.getString("reporturl"));
	}

	public Map<String, String> createRequestmap() {
		return null;
	}

	/**
	 * Default ignores resp.
	 */
	public String processResponse(String resp) {
		return "1";
	}

	/** The answer to a poll made for one request. */
	public String processResponse(String resp, SendRequest sendRequest) {
		// Defaults to the one-argument form, so a template that handles both kinds of poll the
		// same way overrides only that form.
		return processResponse(resp);
	}

	public String recv(String url) {
		return recv(url, "utf-8");
	}

	/** Form post of createRequestmap(); nothing is asked when it is null. */
	public String recv(String url, String charset) {
		return ask(url, charset, false);
	}

	public String recvJson(String url) {
		return recvJson(url, "utf-8");
	}

	/** As recv, with createRequestmap() posted as a JSON object. */
	public String recvJson(String url, String charset) {
		return ask(url, charset, true);
	}

	private String ask(String url, String charset, boolean json) {
		Map<String, String> param_map = createRequestmap();
		// Null means nothing to ask for this round: no request is made and processResponse is not
		// called.
		if (param_map == null) {
			return "1";
		}
		try {
			// The map is copied into a JSONObject so that its entries are posted as one JSON
			// object.
			String resp = json ? HttpClientUtil.post(url, new JSONObject(new HashMap<String, Object>(param_map)), charset)
					: HttpClientUtil.post(url, param_map, charset);
			log.info(channelId + "," + getName() + ",resp:" + resp);
			return processResponse(resp);
		} catch (Exception e) {
			log.error(channelId + "," + getName() + ",url:" + url + "_" + e.getMessage(), e);
			// Unlike the sender, a failed post does not reach processResponse; the poll only
			// answers "1".
			return "1";
		}
	}

	public void writerReport(String result, String desc, String msgId, String mdn, String reportTime) {
		RecordWriter.writerReport(channelId, param, result, desc, msgId, mdn, reportTime);
	}

	public void writerReply(String mdn, String content, String callMdn, String replyTime, boolean isMMS) {
		RecordWriter.writerReply(channelId, param, mdn, content, callMdn, replyTime, isMMS);
	}

	public void writerNotify(String result, String desc, String templateId, String time) {
		// Polled receivers pass no local template, unlike LogParser's five-argument form.
		RecordWriter.writerNotice("sms_notify", channelId, result, desc, templateId, time, null, null);
	}

	public void writerNotifySms(String result, String desc, String templateId, String time) {
		RecordWriter.writerNotice("sms_notify_sms", channelId, result, desc, templateId, time, null, null);
	}
}
