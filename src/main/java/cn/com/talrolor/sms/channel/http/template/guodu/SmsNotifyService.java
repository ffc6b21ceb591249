/*
 * Packages a multimedia-message template and submits it to an HTTP gateway, then records the
 * gateway's verdict as a notification. parseMsg reads the request JSON, turns each item of the
 * mmsbody array into one local file (text written, media copied) and one frame entry, zips the
 * files, and sends the zip as hex text together with a token and headers. Every file path goes
 * through inside, which rejects names that resolve outside their base directory. The working
 * directory mmsFile/spid/local_template is created first, filled, zipped, then stripped of the
 * loose media and text files, so the steps must run in that order.
 */
package cn.com.talrolor.sms.channel.http.template.guodu;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.http.template.mmsZGDX.CreateFileUtil;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.ReplaceSignUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsNotifyService extends LogParser{
	private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	/**
	 * Source media is looked up under attached_path in the video, image or media subfolder, then
	 * spid, then the item's body as file name.
	 */
	private static String file=SystemMessage.getString("attached_path")+File.separator;
	private static String file_video=file+"video"+File.separator;
	private static String file_image=file+"image"+File.separator;
	private static String file_media=file+"media"+File.separator;
	private static String mmsFile=SystemMessage.getString("guoduMms")+File.separator;
	/**
	 * Instance field, not static; it builds both the zip name and the request timestamp.
	 */
	private SimpleDateFormat formatter=new SimpleDateFormat("yyyyMMddHHmmss");
	
	public void parseMsg(String msg){
		try {
			logger.info("msg:"+msg);
			JSONObject body = JSONObject.parseObject(msg);
			String bodyStr = body.getString("body");
			if(bodyStr!=null && !"".equals(bodyStr)){
				JSONObject report = JSONObject.parseObject(bodyStr);
				// account, password, extNo, sendurl and SeqId come from the inherited channel
				// settings, not from the message.
				String account=param.getString("account");
				String password=param.getString("password");
				String content=report.getString("content");//彩信信息内容
				String spid=report.getString("spid");//客户编码
				String local_template=report.getString("local_template");//模板ID
				JSONObject contents = JSONObject.parseObject(content);
				String subject=contents.getString("subject");//彩信标题内容
				String extNo=param.getString("extNo");//彩信扩展号
				String mmsContent=contents.getString("mmsbody");//彩信内容
				String sign="";
				JSONArray jsonContent = JSONArray.parseArray(mmsContent);
				JSONArray frameDesc=new JSONArray();
				// Both directory levels must exist before text files are written or media is
				// copied into them.
				File mmsSpId=new File(inside(mmsFile, spid));
				if(!mmsSpId.exists()){			
					mmsSpId.mkdirs();
				}
				File mmsTemId=new File(inside(mmsFile, spid+"/"+local_template));
				if(!mmsTemId.exists()){			
					mmsTemId.mkdir();
				}
				// A slot stays null when an item's type is not txt, video, image or media.
				File[] files=new File[jsonContent.size()];
				for(int i=0;i<jsonContent.size();i++){
					JSONObject contentA = jsonContent.getJSONObject(i);
					int order=i+1;
					String fileName="";//文件名
					if("txt".equals(contentA.getString("type"))){
						String txtContent=contentA.getString("body");//获取txt内容
						// The detected signature is cut from the text, and only the last text
						// item's signature reaches layout.sign.
						sign=ReplaceSignUtil.hasSign(txtContent);
						String str=txtContent.replace(sign, "");
						fileName=""+order+".txt";
						String filePath=mmsFile+spid+"/"+local_template+"/"+order+".txt";
						File txt = new File(filePath);
						// An existing text file is kept as is; the cleanup below usually deletes
						// it, so the next call writes it again.
						if(!txt.exists()){
							CreateFileUtil.writeFile(str, filePath);
						}
						files[i]=txt;
				}else if("video".equals(contentA.getString("type"))){
					fileName=contentA.getString("body");
					File send_file=copyPic(inside(file_video, spid+"/"+contentA.getString("body")),inside(mmsFile, spid+"/"+local_template+"/"+contentA.getString("body")));
					files[i]=send_file;
				}else if("image".equals(contentA.getString("type"))){
					fileName=contentA.getString("body");
					File send_file=copyPic(inside(file_image, spid+"/"+contentA.getString("body")),inside(mmsFile, spid+"/"+local_template+"/"+contentA.getString("body")));
					files[i]=send_file;
				}else if("media".equals(contentA.getString("type"))){
					fileName=contentA.getString("body");
					File send_file=copyPic(inside(file_media, spid+"/"+contentA.getString("body")),inside(mmsFile, spid+"/"+local_template+"/"+contentA.getString("body")));
					files[i]=send_file;
				}
				// One frame per item: index runs 1, 2, 3…, it plays once, and it holds one entry
				// naming its file (for text, e.g. "2.txt"; for unknown types, "").
				JSONObject frame=new JSONObject();
				frame.put("index", order);
				frame.put("playTimes", 1);//播放次数固定为1次
				JSONArray content1=new JSONArray();
				JSONObject content2=new JSONObject();
				content2.put("index", 1);
				content2.put("file", fileName);
				content1.add(content2);
				frame.put("content",content1);
				frameDesc.add(frame);
			}
				Integer num=CreateFileUtil.random(1, 99);//取随机数
				String zipName=null;
				// Pads one-digit numbers, e.g. num 7 gives "20240101120000_sp1_07.zip" style names
				// with "_07".
				if(num<10){
					zipName=formatter.format(new Date())+"_"+spid+"_0"+num+".zip";
				}else{
					zipName=formatter.format(new Date())+"_"+spid+"_"+num+".zip";
				}
				CreateFileUtil.zipFile(files, inside(mmsFile, spid+"/"+local_template+"/"+zipName));
				// Only the zip and files with other extensions survive; .txt, .mp4, .jpg and .jpeg
				// are removed without regard to case.
				File[] delFiles=new File(mmsFile+spid+"/"+local_template+"").listFiles();
				for(File file:delFiles){
					String name=file.getName().toLowerCase();
					if(name.endsWith(".txt")||name.endsWith(".mp4")||name.endsWith(".jpg")||name.endsWith(".jpeg")){
						file.delete();
				}
			}
				// The zip travels as uppercase hex text, two characters per byte.
				String material=encode(mmsFile+spid+"/"+local_template+"/"+zipName);
				JSONObject layout=new JSONObject();
				layout.put("sign",sign);
			    layout.put("subject", subject);
				layout.put("extNo", extNo);
				layout.put("type", 0);
				layout.put("frameDesc", frameDesc);
				layout.put("material", material);
				JSONObject json=new JSONObject();
				json.put("account", account);
				json.put("layout",layout);	
				Date date=new Date();
				String timestamp=formatter.format(date);
				// The token is computed over account, password and this same timestamp string, so
				// both must be sent together.
				String token=Authorization.getMD5(account+password+timestamp);
				json.put("token", token);
				json.put("timestamp", timestamp);
				String sendurl = param.getString("sendurl");
				String SeqId=param.getString("SeqId");
				Map<String,String> headers=new HashMap<>();
				String authorization=Authorization.getAuthorization(SeqId, account,sendurl);
				headers.put("Authorization", authorization);
				headers.put("SeqId", SeqId);
				String resp = HttpClientUtil.post(sendurl+"/templateSubmit/", json,"utf-8",false,headers);
				logger.info("响应："+resp+",url:"+sendurl);
				JSONObject res = JSONObject.parseObject(resp);
				
				String dataString = res.getString("data");
				JSONObject data = JSONObject.parseObject(dataString);
				String resMsg = data.getString("msg");
				String desc="material";
				String MsgID = null;
				String result="1";
				String time=null;
				// State "0" means accepted: the template id becomes the message id and the current
				// time is recorded; otherwise the gateway's msg text is stored as the id and time
				// stays null.
				if("0".equals(res.getString("state"))){
					//对响应进行解析
					MsgID = data.getString("templateId");
					Date d = new Date();
					time = fast2.format(d);
					result="0";
				}else{
					MsgID = resMsg;
				}
				writerNotify(result, desc, MsgID, time,local_template);
			}
		} catch (Exception e) {
			// Any failure, including a path rejected by inside or an unparseable response, ends
			// here, and no notification is written.
			logger.error(msg+"_"+e.getMessage(), e);
		}
	}
	/**
	 * Compares canonical forms, so a name such as "a/../../x" that climbs above base throws
	 * IOException. It returns the plain concatenation, not the canonical path.
	 */
	private static String inside(String base, String name) throws IOException {
		String path = base + name;
		if (!new File(path).getCanonicalFile().toPath().startsWith(new File(base).getCanonicalFile().toPath())) {
			throw new IOException("path outside " + base + ": " + name);
		}
		return path;
	}
	/**
	 * 复制文件
	 * @param srcpic 源文件地址
	 * @param despic 目标文件地址
	 */
	public File copyPic(String srcpic,String despic){
		// Overwrites the destination, and returns it even when the copy failed, because exceptions
		// are only printed.
		File file1=new File(srcpic);
		File file2= new File(despic);
		byte [] buffer=new byte[8192];
		FileInputStream in =null;
		FileOutputStream out=null;
		try {
			 in=new FileInputStream(file1);
			out=new FileOutputStream(file2);
			int n;
			while((n=in.read(buffer))!=-1){
				out.write(buffer,0,n);
			}
			out.flush();
			in.close();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
				return file2;
	}
	/**
	 * path读取文件流构造字节数组，然后编码
	 */
		public  String encode(String url){
		InputStream in=null;
		byte[] bytes=null;
	    StringBuffer sb=new StringBuffer();
		try {
			in=new FileInputStream(new File(url));
			bytes = new byte [in.available()];
			in.read(bytes);
			in.close();
		} catch (Exception e) {
			logger.error("编码出现异常");
			e.printStackTrace();
		}
		// Each byte becomes two uppercase hex digits, e.g. 10 gives "0A" and -1 gives "FF".
		for(byte b:bytes){
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}
}
