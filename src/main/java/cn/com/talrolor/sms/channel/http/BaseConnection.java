/*
 * ChannelServer's send thread calls sendSms once per MQ message and ignores its answer.
 */
package cn.com.talrolor.sms.channel.http;

import cn.com.talrolor.sms.channel.bo.SendRequest;

/**
 * A channel's sender: takes one SendRequest, posts it to the provider and writes its submit records.
 * Answers "0" when the provider took it.
 */
public interface BaseConnection {

	String sendSms(SendRequest sendRequest);
}
