/*
 * Signing and token helpers for this channel. sign walks the declared fields up the class chain
 * and sorts them by name. It joins every non-null value except sign and stores the UTF-8 MD5 of
 * that string. initTokenContainer gets a token on first use for a channel and starts at most one
 * GetToken refresh thread per channel. The enum's single constant serves as the instance for the
 * non-static helpers.
 */
package cn.com.talrolor.sms.channel.http.template.mmsborui210406;

import cn.com.talrolor.sms.channel.util.MD5Util;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.beanutils.PropertyUtils;

public enum  MySignUtil {
    Instance;

    private static final String GET_TOKEN_PATH = "/api/sdk/v1/auth";

    /**
     * Set.add on this concurrent set returns true only the first time for a channel id, which
     * limits each channel to one started refresh thread.
     */
    private static final Set<String> startedTokenChannels = ConcurrentHashMap.newKeySet();

    public static final String signProp = "sign";


    /**
     * The header value is null when no token has yet been stored for the channel.
     */
    public  Map<String,Object> getAuthorizedHeaderMap(String channelId){
        String token = GetToken.tokens.get(channelId);
        Map<String,Object> header = new HashMap<>();
        header.put("Authorization",token);
        return header;
    }

    /**
     * Whole seconds since the epoch as text; integer division truncates, so 1234567 ms gives
     * "1234".
     */
    public String getNowTimestempString(){
        return String.valueOf(new Date().getTime() / 1000);
    }

    public Boolean isNotNull(String str){
        return str != null && str.length() > 0;
    }

    /**
     * Joins the values in the map's own iteration order with every comma removed, so a TreeMap
     * gives key order: {"a":"1,2","b":"3"} hashes "123".
     */
    public String md5HexSign(Map<String,String> params) throws Exception{
        StringBuilder sb = new StringBuilder();
        for(Map.Entry<String, String> item : params.entrySet()){
                String v = item.getValue().toString();
                if (v.contains(",")) {
                    String[] split = v.split(",");
                    for (String str : split) {
                        sb.append(str);
                    }
                }else{
                    sb.append(v);
                }
        }
        return MD5Util.getMD5(sb.toString());
    }

    public String md5HexSign2(Map<String,Object> params) throws Exception{
        StringBuilder sb = new StringBuilder();
        forMap(params,sb);
        return MD5Util.getMD5(sb.toString());
    }

    /**
     * Depth-first walk: TreeMap values recurse, List elements recurse when they are maps and are
     * otherwise appended, and String values are appended. Values of any other type, including maps
     * that are not TreeMaps and numbers, add nothing.
     */
    private void forMap(Map<String, Object> map, StringBuilder sb) {
        for(Map.Entry<String, Object> item : map.entrySet()){
            if(item.getValue() instanceof TreeMap) {
                Map<String, Object> map1 = (Map<String, Object>)item.getValue();
                forMap(map1,sb);
            }else if(item.getValue() instanceof List){
                List list = (List)item.getValue();
                for(Object m : list){
                    if(m instanceof  Map){
                        forMap((Map<String, Object>) m,sb);
                    }else{
                        addStringValue(m, sb);
                    }
                }
            }else if(item.getValue() instanceof String){
                addStringValue(item.getValue(), sb);
            }
        }
    }

    /**
     * Appending the comma-split parts is the same as dropping the commas: "a,b" adds "ab".
     */
    private void addStringValue(Object m, StringBuilder sb) {
        String v = m.toString();
        if (v.contains(",")) {
            String[] split = v.split(",");
            for (String str : split) {
                sb.append(str);
            }
        }else{
            sb.append(v);
        }
    }

    public JSONObject map2JsonObject(Map<String,String> params){
        return JSONObject.parseObject(JSONObject.toJSONString(params));
    }

    public JSONObject map2JsonObject1(Map<String,Object> params){
        return JSONObject.parseObject(JSONObject.toJSONString(params));
    }



    public void initTokenContainer(String channelId, JSONObject param) {
        // Null and empty both count as no token, so a channel whose earlier login got a non-zero
        // ret tries again on the next call.
        if ((null == GetToken.tokens.get(channelId))||("".equals(GetToken.tokens.get(channelId)))) {
            try {
                String username = param.getString("username");
                String password = param.getString("password");

                String send_url = param.getString("sendurl") + GET_TOKEN_PATH;

                GetToken getToken = new GetToken(username, password, send_url, channelId);
                // The synchronous login makes a token available to the current caller before the
                // background thread's first cycle. If it throws, start is never reached and the
                // stack trace is printed.
                getToken.login();
                // Later calls that still find no token create a fresh GetToken and log in again,
                // but they start no second thread.
                if (startedTokenChannels.add(channelId)) {
                    getToken.start();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void main(String[] args) throws Exception{
    }



    @SuppressWarnings({ "rawtypes" })
    public static List<Field> getAllDeclaredFields(Class cls) {
        List<Field> list = new ArrayList<Field>(10);
        while (cls != null) {
            list.addAll(Arrays.asList(cls.getDeclaredFields()));
            cls = cls.getSuperclass();
        }
        return list;
    }

    public static BaseRequestParams sign(BaseRequestParams obj) {
        List<Field> fields = getAllDeclaredFields(obj.getClass());
        // Sorting by name fixes the join order whatever the declaration order or declaring class.
        // For the ConnectionParams fields set by SmsConnection plus ts, the order is notifyUrl,
        // phones, taskType, ts, vsmsId.
        Collections.sort(fields, new Comparator<Field>() {
            public int compare(Field t1, Field t2) {
                String n1 = t1.getName();
                String n2 = t2.getName();
                return n1.compareTo(n2);
            }
        });
        StringBuilder sb = new StringBuilder(128);
        for (Field field : fields) {
            if ("sign".equals(field.getName())) {
                continue;
            }

            Object value = null;
            try {
                // Values are read through getters, so a field with no readable property stops
                // signing with a RuntimeException.
                value = PropertyUtils.getProperty(obj, field.getName());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            if (value == null)
                continue;
            sb.append(toString(value));
        }
        try {
            obj.setSign(MD5Util.getMD5(sb.toString(), "UTF-8"));
            return obj;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static String toString(Object obj) {
        if (obj == null)
            return null;
        Class t = obj.getClass();
        if (t.isArray()) {
            Object[] avs = (Object[]) obj;
            if (avs.length == 0)
                return "";
            StringBuilder sb = new StringBuilder(avs.length * 5);
            for (Object av : avs) {
                if (av == null)
                    continue;
                sb.append(av);
            }
            return sb.toString();
        }
        if (obj instanceof java.util.List) {
            List list = (List) obj;
            StringBuilder sb = new StringBuilder(list.size() * 11);
            for (Object o : list) {
                sb.append(o.toString());
            }

            return sb.toString();
        }

        return obj.toString();
    }
}
