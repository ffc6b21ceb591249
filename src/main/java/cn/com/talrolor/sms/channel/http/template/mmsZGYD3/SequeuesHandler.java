/*
 * Makes message ids from the current second, a fixed server id and a counter shared by the whole
 * process; nextId and nextId2 use the same counter and give the same 20-character format.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGYD3;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.time.FastDateFormat;

public class SequeuesHandler{
	 
    
    private static FastDateFormat fdf=FastDateFormat.getInstance("yyMMddHHmmss");
    
    /**
     * Starts at 0 and is shared by both methods; getAndIncrement gives each call in this JVM its
     * own value.
     */
    private static AtomicLong atint = new AtomicLong();
    
    private static String serverId= "2";
    
    /**
     * 生成消息id
     */
    public  static String nextId(){
    	long v = atint.getAndIncrement();
    	StringBuffer sb = new StringBuffer();
    	// 格式：yyMMddHHmmss + serverId + 7位序号
    	String date = fdf.format(new Date());
    	sb.append(date).append(serverId);
    	String value = String.valueOf(v);
		// The counter is padded with leading zeros to 7 digits, or cut to its last 7 digits once
		// it passes 9,999,999: 42 gives 0000042, and 12345678 gives 2345678.
		if(value.length()<7){
			for (int i = 0; i < 7-value.length(); i++) {
				sb.append("0");
			}
			
		}else if(value.length()>7){
			value = value.substring(value.length()-7,value.length());
		}
    	sb.append(value);
    	return sb.toString();
    }
    
    /**
     * 生成消息id
     */
    public  static String nextId2(){
    	long v = atint.getAndIncrement();
    	StringBuffer sb = new StringBuffer();
    	// 格式：yyMMddHHmmss + serverId + 7位序号
    	String date = fdf.format(new Date());
    	sb.append(date).append(serverId);
    	String value = String.valueOf(v);
		if(value.length()<7){
			for (int i = 0; i < 7-value.length(); i++) {
				sb.append("0");
			}
			
		}else if(value.length()>7){
			value = value.substring(value.length()-7,value.length());
		}
    	sb.append(value);
    	return sb.toString();
    }
    
   
	    
}
