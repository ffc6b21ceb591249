/*
 * Keeps an in-memory map from signature text to signature id for one channel, loaded from a
 * per-channel file and refreshed by its own thread. The constructor reads the file once and starts
 * the thread, whose run loop calls process every 60 seconds. process reloads when the .done marker
 * is newer than the last accepted load and the main and .tmp files have equal lengths. It also
 * reloads on every pass while no .done file exists. Each reload builds a fresh map and swaps the
 * reference, so a caller holding the old map keeps the old contents.
 */
package cn.com.talrolor.sms.channel.http.template.xiaowoduanxin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpInfoHandler extends Thread{
    private static Logger log = LoggerFactory.getLogger(SpInfoHandler.class);
    private static String parsePattern = "([^=\t]+)=([^\t]*)";
    public static String SP_PREFIX="apisp_";
    private  String sp_file  ="/data/sms/xiaowo/";
    private  String sp_file_done ="/data/sms/xiaowo/";
    private  String sp_file_tmp ="/data/sms/xiaowo/";
    /**
     * Modification time of the .done file at the last accepted reload; it stays 0 until one
     * happens.
     */
    private  long lastmodify=0;
    private Map<String, String> spInfoMap = new ConcurrentHashMap<>();
    private static Logger logger = LoggerFactory.getLogger(SpInfoHandler.class);
    private String channelid;

    public SpInfoHandler(String channelid){
        // Each path field starts as the directory and gets the channel-specific name appended,
        // e.g. channel "12" reads /data/sms/xiaowo/12_sign.
        this.sp_file = sp_file+channelid+"_sign";
        this.sp_file_tmp = sp_file_tmp+channelid+"_sign.tmp";
        this.sp_file_done = sp_file_done+channelid+"_sign.done";
        spInfoMap = readFile();
        this.channelid = channelid;
        logger.info("-----------xiaowo signid start-----------");
        this.start();
    }

    public void process(){
        try {
            File done_file = new File(sp_file_done);
            if(done_file.exists()){
                long done_lastmodify = done_file.lastModified();
                if((done_lastmodify > lastmodify)){
                    log.info("sp_file_done new modify time "+new Date(done_lastmodify)+",lastmodify "+new Date(lastmodify));
                    File file_tmp = new File(sp_file_tmp);
                    File file= new File(sp_file);
                    // Equal lengths are taken to mean the copy is complete. When they differ,
                    // lastmodify is left unchanged, so the same .done time is checked again on the
                    // next pass.
                    if(file.length()==file_tmp.length()){
                        spInfoMap = readFile();
                        lastmodify = done_lastmodify;
                    }
                }
            }else{
                spInfoMap = readFile();
                log.info("sp_file_done no exists");
            }
            log.info("channelid:"+channelid+",xiaowoTemplateSize:"+spInfoMap.size());
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        while (true){
            process();
            try{
                // An interrupt during the sleep is only printed and the loop continues, so the
                // thread never ends.
                Thread.sleep(60 * 1000);
            } catch (InterruptedException e){
                e.printStackTrace();
            }
        }

    }

    private  Map<String, String> readFile() {
        LineNumberReader read = null;
        Map<String, String> spMap = new ConcurrentHashMap<>();
        try {
            log.info("read sp_file:"+sp_file);
            File file = new File(sp_file);

            // A missing file yields an empty map, and a read error returns whatever was read so
            // far; either result replaces the current map on reload.
            if(file.exists()){
                read = new LineNumberReader(new InputStreamReader(new FileInputStream(file),"utf-8"));
                String line = null;
                while((line = read.readLine()) != null){
                    // Each line is split at the first comma only, so "7,Foo,Bar" maps "Foo,Bar" to
                    // "7". Lines without a comma are skipped, and a repeated signature keeps the
                    // last id.
                    String[] template = line.split(",", 2);

                    // 行格式：签名id,签名
                    if (template.length > 1 && template[0] != null && template[1] != null) {
                        spMap.put(template[1], template[0]);
                    }
                }
                log.info("sp info size:"+spMap.size());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            try {
                if (read != null)
                    read.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return spMap;
    }

    public Map<String, String> getSpInfoMap() {
        return spInfoMap;
    }

    public void setSpInfoMap(Map<String, String> spInfoMap) {
        this.spInfoMap = spInfoMap;
    }
}
