/*
 * Runs in the background and moves overflow SMS requests between a JedisUtil list and hourly text
 * files. The constructor starts the thread itself. Every 120 seconds run drains the "dft_over_200"
 * list into the current hour's file. It then reads the previous hour's file, pushes each entry to
 * a "pm_" key through JedisUtil and deletes the file. Each line is a channel id and a request JSON
 * joined by "%;%", the format the sending connection pushes, so requests parked in one hour are
 * queued again once the next hour has begun.
 */
package cn.com.talrolor.sms.channel.http.template.dianfutu;

import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 电服兔IMEI数量超过200,数据写入文件，数据放入redis
 */
public class DianFuTuSmsMsgTransThread extends Thread{
    private static Logger log = LoggerFactory.getLogger(DianFuTuSmsMsgTransThread.class);

    /**
     * The hour pattern gives one file per clock hour, named yyyyMMddHH.txt, and is shared by the
     * write side and the read side.
     */
    private static FastDateFormat fastH = FastDateFormat.getInstance("yyyyMMddHH");

    public DianFuTuSmsMsgTransThread(){
        // Starting in the constructor means creating the object is enough to launch the loop.
        this.start();
    }

    public void run() {
        while (true){
            // The directory is read again on each pass and defaults to "/data/flume/dianfutu" when
            // not configured.
            String dianfutuPath = SystemMessage.getString("dft_file_path", "/data/flume/dianfutu");
            //电服兔IMEI数量超过200,数据写入文件
            rpopMsg(dianfutuPath);

            //读取发送超量文件，并将发送数据放入redis
            readFile(dianfutuPath);

            try {
                // An interrupt is caught and the loop continues, so the thread does not stop on
                // interrupt.
                Thread.sleep(120000);
            }catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 电服兔IMEI数量超过200,数据写入文件
     */
    private void rpopMsg(String dianfutuPath) {
        String key = "dft_over_200";
        long len = JedisUtil.llen(key);
        // Nothing is created when the list is empty, so hours with no overflow leave no file.
        if(len > 0){
            String filePath = dianfutuPath + File.separator + fastH.format(new Date())+".txt";
            log.info("电服兔通道，超量数据开始写入文件："+filePath);
            Path path = Paths.get(filePath);

            BufferedWriter writer = null;
            try {
                //自动创建文件夹
                Files.createDirectories(path.getParent());
                // CREATE with APPEND lets several passes in the same hour add to one file instead
                // of overwriting it.
                writer = Files.newBufferedWriter(path,StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE,StandardOpenOption.APPEND);

                // Items are popped until the length reads zero; because the sender pushes with
                // lpush and this side uses rpop, the oldest request is written first. Blank
                // entries and the text "null" are dropped.
                while (true) {
                    long nLen = JedisUtil.llen(key);
                    if(nLen <= 0){
                        break;
                    }

                    String msg = JedisUtil.rpop(key);
                    if(!StringUtils.isBlank(msg) && !"null".equals(msg.trim())){
                        log.info("电服兔通道，超量数据："+msg);
                        writer.write(msg);
                        writer.newLine();
                    }
                }

                writer.flush();
            }catch (Exception e) {
                log.error("电服兔通道 rpopMsg error!"+e.getMessage(), e);
            }
            finally {
                if(writer != null){
                    try {
                        writer.flush();
                        writer.close();
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            log.info("电服兔通道，超量数据写入文件："+filePath+",结束");
        }
    }

    /**
     * 读取发送超量文件，并将发送数据放入redis
     */
    private void readFile(String dianfutuPath) {
        //读取上一小时的文件，并将发送数据放入redis
        Calendar cal = Calendar.getInstance();
        // Stepping back an hour through Calendar also rolls back the date, e.g. at 00:30 the file
        // read is hour 23 of the previous day.
        cal.add(Calendar.HOUR_OF_DAY, -1);
        Date lastHour = cal.getTime();
        String lastHourStr = fastH.format(lastHour);

        String filePath = dianfutuPath + File.separator + lastHourStr+".txt";
        log.info("电服兔通道，读取发送超量文件："+filePath);
        BufferedReader reader = null;
        String line;
        File file = new File(filePath);
        try {
            if(!file.exists()){
                log.info("电服兔通道，超量文件："+filePath+",不存在");
                return;
            }

            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
            while ((line = reader.readLine()) != null){
                if(StringUtils.isBlank(line)){
                    continue;
                }

                // The first part becomes the "pm_" key suffix and the second part the pushed
                // payload; lines with fewer than two parts are logged and skipped.
                String[] group = line.split("%;%");
                if(group.length < 2){
                    log.info("电服兔通道 数据异常："+line);
                    continue;
                }

                String key = "pm_"+group[0];
                JedisUtil.lpush(3, key, group[1]);
                log.info("set topic:" + key + ",data:" + group[1]);
            }
            log.info("电服兔通道，读取发送超量文件："+filePath+",结束");
        }catch (Exception e) {
            log.info("电服兔通道，读取发送超量文件："+filePath+",error!"+e.getMessage(), e);
        }
        finally {
            if(reader != null){
                try {
                    reader.close();
                }catch (Exception e){
                    e.printStackTrace();
                }

                // The file is deleted once its reader closes, whether reading finished or failed,
                // so each hour's file gets one read pass.
                if(file.delete()){
                    log.info("电服兔通道，删除发送超量文件："+filePath);
                }
            }
        }

        // This second check removes the file when the reader never opened, e.g. when opening the
        // stream threw.
        if(file.exists()){
            if(file.delete()){
                log.info("电服兔通道，删除发送超量文件："+filePath);
            }
        }
    }
}
