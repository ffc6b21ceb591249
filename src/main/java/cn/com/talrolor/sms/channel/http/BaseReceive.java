/*
 * AbstractBaseReceive calls recv from its run loop.
 */
package cn.com.talrolor.sms.channel.http;

/**
 * A polled receiver of a channel: each recv() asks the provider for reports or replies once.
 */
public interface BaseReceive {

	String recv();
}
