/*
 * Registers an MMS template. It writes the JSON content as numbered attachment files plus a title
 * under <miguMms>/<spid>/<templateId>/, adds a SMIL, zips them all and deletes the loose files. It
 * then runs the configured upload script on the zip. The script's output decides the outcome,
 * which is reported twice through the inherited writerNotify: first against local_template, then
 * as an audit status. templateId is the current time in milliseconds and becomes MsgID on success.
 * SmsConnection later sends whatever zip sits in that directory.
 */
package cn.com.talrolor.sms.channel.http.template.boruiMMS;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @title SmsNotifyService
 */
public class SmsNotifyService extends LogParser{

	private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class); 
	
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	
	public static FastDateFormat fast2=FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	public static FastDateFormat fastd=FastDateFormat.getInstance("yyyyMMdd");
	
	/**
	 * Source attachments are looked up under attached_path/video/<spid>/ and
	 * attached_path/image/<spid>/, and each mmsbody entry's body names a file there.
	 */
	private static String file=SystemMessage.getString("attached_path")+ File.separator;

	private static String file_video=file+"video"+File.separator;

	private static String file_image=file+"image"+File.separator;

	private static String mmsFile=SystemMessage.getString("miguMms")+ File.separator;

	/**
	 * Command line of the upload script; it is split on whitespace, and the zip name and directory
	 * are appended as the last two arguments.
	 */
	private static String ftpsh=SystemMessage.getString("ftpsh");

	private SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");

	public void parseMsg(String msg) {

        try{
            long begin=System.currentTimeMillis();

            logger.info("msg:"+msg);
            // Expects {"body": "<json>"} where the inner JSON has content (a JSON string with
            // subject and an mmsbody array of {type, body}), spid and local_template. It returns
            // before any notify when content is missing.
            JSONObject body = JSONObject.parseObject(msg);

            JSONObject report = JSONObject.parseObject(body.getString("body"));

            if(report.getString("content")==null || report.getString("content")==null){
                return;
            }

            String content = report.getString("content");

            String extNum = report.getString("extNum");

            String spid = report.getString("spid");

			String username=param.getString("username");

			String local_template = report.getString("local_template");

			JSONObject contents = JSONObject.parseObject(content);

			String Subject = contents.getString("subject");

			String mmsContent = contents.getString("mmsbody");

			JSONArray jsonContent = JSONArray.parseArray(mmsContent);

			JSONObject contentA = new JSONObject();

			JSONArray imagsJA = new JSONArray();

			String currTime=fast2.format(new Date());

			// 附件 + smil + 标题
			Integer n = jsonContent.size()+2;

			// One slot per mmsbody entry plus two final slots for the SMIL and the title. An entry
			// whose type is not txt, video or image leaves its slot null. createSmilFile skips
			// that null, but zipFile throws on it, ending in the catch with no notify.
			File[] files = new File[n];

			String templateId = String.valueOf(System.currentTimeMillis());

			// within throws IOException for an spid that resolves outside mmsFile, such as "../x",
			// and the outer catch logs it.
			File mmsSpId = within(mmsFile, mmsFile+spid);

			if(!mmsSpId.exists()){
				mmsSpId.mkdirs();
			}

			File mmsTemId = new File(mmsFile+spid+"/"+templateId);

			if(!mmsTemId.exists()){
				mmsTemId.mkdir();
			}

			// title.txt holds the subject and is written only if absent.
			File title = new File(mmsFile+spid+"/"+templateId+"/title.txt");
			if(!title.exists()) {
				CreateFileUtil.writeFile(Subject, mmsFile + spid + "/" + templateId + "/title.txt");
			}

            // Attachments are numbered from 1 as att0<i+1>0 plus an extension, e.g. the entry at
            // i=1 of type image becomes att020.jpg.
            for(int i=0;i<jsonContent.size();i++){
                 contentA = jsonContent.getJSONObject(i);
				int order = i+1;

				if("txt".equals(contentA.getString("type"))){
					String txtContent = contentA.getString("body");

					File txt = new File(mmsFile+spid+"/"+templateId+"/att0"+order+"0.txt");

					txt = new File(mmsFile+spid+"/"+templateId+"/att0"+order+"0.txt");
					if(!txt.exists()) {
						CreateFileUtil.writeFile(txtContent, mmsFile + spid + "/" + templateId + "/att0" + order + "0.txt");
					}

					files[i] = txt;

				}else if("video".equals(contentA.getString("type"))){

					// Videos are saved as .mp4 and images as .jpg whatever the source extension.
					// within rejects a body that climbs out of its <spid> folder.
					File send_file=copyPic(within(file_video+spid, file_video+spid+"/"+contentA.getString("body")).getPath(), mmsFile+spid+"/"+templateId+"/att0"+order+"0.mp4");

					files[i] = send_file;

				}else if("image".equals(contentA.getString("type"))){

					File send_file=copyPic(within(file_image+spid, file_image+spid+"/"+contentA.getString("body")).getPath(),mmsFile+spid+"/"+templateId+"/att0"+order+"0.jpg");

					files[i] = send_file;

				}
            }

			// Called before the last two slots are filled, so the SMIL lists only the attachments,
			// in mmsbody order, and not title.txt.
			File smil = CreateFileUtil.createSmilFile(mmsFile+spid+"/"+templateId,files);

			files[n-2] = smil;

			files[n-1] = title;
			// Name is yyyyMMddHHmmss_<username>_NN.zip with NN zero-padded: num 7 gives "_07", num
			// 42 gives "_42".
			Integer num = CreateFileUtil.random(1,99);
			String zipName = null;
			if(num<10){
				zipName = formatter.format(new Date())+"_"+username+"_0"+num+".zip";
			}else{
				zipName = formatter.format(new Date())+"_"+username+"_"+num+".zip";
			}

			CreateFileUtil.zipFile(files,  mmsFile+spid+"/"+templateId+"/"+zipName);

			// Leaves only the zip in the directory, which matters because SmsConnection sends the
			// first listed file.
			File[] delFiles = new File(mmsFile+spid+"/"+templateId).listFiles();

			for(File file :delFiles){
				String name = file.getName().toLowerCase();
				if(name.endsWith(".smil") || name.endsWith(".txt") || name.endsWith(".mp4") || name.endsWith(".jpg")){
					file.delete();
				}
			}


			String sh = ftpsh+" "+zipName+" "+mmsFile+spid+"/"+templateId;
			logger.info(">>>>>>>>sh:"+sh);

			// Passes an argv array so no shell re-parses it, and a directory path with spaces
			// stays one argument; the sh string above is only logged.
			List<String> cmd = new ArrayList<String>();
			StringTokenizer st = new StringTokenizer(ftpsh);
			while(st.hasMoreTokens()){
				cmd.add(st.nextToken());
			}
			cmd.add(zipName);
			cmd.add(mmsFile+spid+"/"+templateId);

			String res = runSh(cmd.toArray(new String[cmd.size()]));

			logger.info(">>>>>>>>res:"+res);

			String MsgID = null;
			String result = "1";
			String desc = "material";

			// Success requires the script output to contain "226". A launch failure makes runSh
			// return "0", which counts as failure.
			if(null != res && res.contains("226")){
				MsgID = templateId;
				result = "0";
			}else{
				MsgID ="";
			}

			String new_reportTime = fdt.format(new Date());

			// First notice: result, "material", MsgID ("" on failure) and local_template.
			writerNotify(result, desc, MsgID,new_reportTime,local_template);

//			 审核状态(2,"审核通过"),审核不通过或失败(0,"审核不通过"),待审核(1,"待审核);
			if(null != res && res.contains("226"))
			{
				desc="审核成功";
			}
			else
			{
				desc="审核失败";
			}

			// One second later a second notice uses the audit codes from the comment above: "2"
			// when the upload succeeded, "0" otherwise.
			Thread.sleep(1000);
            if("0".equals(result)){
                writerNotify("2", desc, MsgID,new_reportTime);
            }else{
                writerNotify("0", desc, MsgID,new_reportTime);
            }

        }catch (Exception e) {
            logger.error(msg+"_"+e.getMessage(), e);
        }
    }

    /**
     * Canonicalizes path, resolving ".." and links, then walks its ancestors to the root. If base,
     * or base itself, is among them it returns the original File, otherwise it throws. Example:
     * base "/m" and "/m/7/../8" resolve to "/m/8", whose parent is "/m", so the path is accepted.
     */
    private static File within(String base, String path) throws IOException {
		File baseDir = new File(base).getCanonicalFile();
		File target = new File(path);
		for(File p = target.getCanonicalFile(); p != null; p = p.getParentFile()){
			if(p.equals(baseDir)){
				return target;
			}
		}
		throw new IOException("path outside " + base + ": " + path);
	}

    /**
     * Drains stdout before waitFor so the child never stalls on a full output pipe. Stderr goes to
     * this JVM's stderr, and any exception returns "0".
     */
    private static String runSh(String[] cmd){
		String result = "0";
		try {
			Process ps = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			BufferedReader br = new BufferedReader(new InputStreamReader(ps.getInputStream()));
			StringBuffer sb = new StringBuffer();
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line).append("\n");
			}
			ps.waitFor();
			result = sb.toString();
			logger.info(">>>>>>>>result"+result);
		} catch (Exception e) {
			e.printStackTrace();
			logger.info("报错"+e.toString());
		}
		return result;
	}

    /**
     * The buffer is the whole source length, so one read normally copies everything; an empty
     * source gives a zero-length buffer and read returns 0, which ends the loop. Exceptions are
     * only printed, and the destination File is returned even if it was never written.
     */
    public  File copyPic(String srcpic, String despic){
		File file1 =new File(srcpic);
		File file2 =new File(despic);
		byte [] b=new byte[(int)file1.length()];
		FileInputStream in =null;
		FileOutputStream out =null;
		try {
			in = new FileInputStream(file1);
			out = new FileOutputStream(file2);
			int len;
			while((len = in.read(b)) > 0){
				out.write(b, 0, len);
			}
			out.flush();
			in.close();
			out.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return file2;
	}
}
