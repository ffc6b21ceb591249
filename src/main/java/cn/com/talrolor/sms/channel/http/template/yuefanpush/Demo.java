/*
 * Provides a helper that turns text into standard Base64 over its UTF-8 bytes, and a runnable
 * entry point that decodes a fixed Base64 message template with the shared Base64Encoder and
 * prints the result to standard output.
 */
package cn.com.talrolor.sms.channel.http.template.yuefanpush;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

public class Demo {
	
	 public static String Base64(String content) {
		  // Stays empty when the UTF-8 encoding is rejected, so callers get an empty string rather
		  // than an exception.
		  String url = "";
		  try {
		   url = Base64.getEncoder().encodeToString(content.toString().getBytes("UTF-8"));//编码
		  }catch (UnsupportedEncodingException e) {
			   e.printStackTrace();
		  }
		  return url;
	    }
	

	public static void main(String[] args) {
		try {
			String smscontent = "44CQ572R5piT44CRIOmYtOmYs+W4iOWkp+S6uiB7MX0g77yMCiA2MOWkqeS4jeinge+8jOW8j+elnuS7rOmDveWcqOetieWAmeaCqOeahOW9kuadpeOAgnsyfeWRqOW5tOOAjOecn+WRs+WmguWIneOAjeeJiOacrOW3suW8gOWQr++8jOWFqOaWsFNTUumjn+eBteOAgVNTUumlreespemZjeS4tOW5s+WuieS6rO+8jOS4uuaCqOeMruS4iuaipuaDs+aWmeeQhu+8gQril4Yg5Y+C5LiO44CM5bmz5a6J576O6aOf56Wt44CN5rS75Yqo77yM6L+Y5Y+v6I635Y+W54qs56We55qu6IKk44CM56eL5YiA6bKc5ZGz44CN44CB6ZqP5py6U1NSL1NQ5byP56We5Y+s5ZSk5Yi444CB5b6h6KGM6L6+5pGp562J5Liw5Y6a5aWW5Yqx77yBCuKXhiDmm7TmnInlhY3otLnpooblj5bpmo/mnLpTU1IvU1DlkoznpZ7kuZDnmq7ogqTjgIzpm4XnkLzpo57nmb3jgI3jgIHmr4/ml6XpppbmrKHnpZ7np5jlj6zllKTlhY3otLnjgIHlr7nlvIjnq57njJzjgIHnmq7ogqTmipjmiaPnrYnluobotLrmtLvliqjmnaXooq3vvIEK4peGIOmYtOmYs+W4iOeUn+i0uuWRqOWQr+W5le+8jOWFqOaWsOeOqeazleOAjOWmluaAquS5i+mHjOOAjemZkOaXtuW8gOWQr+OAgjnmnIgyNeaXpS055pyIMjnml6Xmr4/mmZo354K577yMezN95ZGo5bm055Sf6LS65ZGo6YeN56OF6IqC55uu5YeG5pe25LiK5pig77yBCuabtOWkmueyvuW9qeS8oOmAge+8mmh0dHA6Ly91cmwuMTYzLmNvbS9mcEEg44CCICAK";// 短信模板以改为base64编码
			// Any failure from the decoder is caught below and only printed, so main never ends
			// with an exception.
			System.out.println(cn.com.talrolor.sms.channel.util.Base64Encoder.decodeString(smscontent));
		}catch(Exception e) {
			e.printStackTrace();
		}
		
	}

}
