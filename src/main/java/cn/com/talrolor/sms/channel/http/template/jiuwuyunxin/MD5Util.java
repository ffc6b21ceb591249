package cn.com.talrolor.sms.channel.http.template.jiuwuyunxin;

/**
 * The MD5 that this folder's neighbours import from here: the one of util.
 */
public class MD5Util extends cn.com.talrolor.sms.channel.util.MD5Util {
}
