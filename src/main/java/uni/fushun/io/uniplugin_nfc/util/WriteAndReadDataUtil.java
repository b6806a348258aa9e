/*
 * Maps place records between the long field names callers use and the short names kept on the tag.
 * writeDataHandle shortens a record, readDataHandle parses raw read text back to long names plus
 * an encrypt string, and getWriteReadData merges a shortened written record with the encrypt value
 * of a read result. placeName travels as n in UnicodeUtil's hex form, placeType as t and id as an
 * int, and absent fields are left out.
 */
package uni.fushun.io.uniplugin_nfc.util;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;

public class WriteAndReadDataUtil {

    /**
     * 写数据处理 字段名简写
     */
    public static String writeDataHandle(String resource) {
        JSONObject json = JSONObject.parseObject(resource);
        JSONObject newJson = new JSONObject();
        // Each field is copied only when present, so an empty object gives "{}".
        if (json.containsKey("placeName")) {
            newJson.put("n", UnicodeUtil.stringToUnicode(json.getString("placeName")));
        }
        if (json.containsKey("id")) {
            newJson.put("id", json.getIntValue("id"));
        }
        if (json.containsKey("placeType")) {
            newJson.put("t", json.getString("placeType"));
        }
        return newJson.toJSONString();
    }

    /**
     * 读数据处理 转换字段名
     */
    public static String readDataHandle(String resource) {
        //"}"的索引
        int lastIndex = resource.lastIndexOf("}");
        Log.e("NFCModule", "读取返回 lastIndex：" + lastIndex);
        // The raw text must be a JSON object followed by a trailer; with no '}' or nothing after
        // it, the generic error at the end is thrown.
        if (lastIndex > -1) {
            if (resource.length() > (lastIndex + 1)) {
                String substring = resource.substring(lastIndex + 1);
                StringBuffer sb = new StringBuffer();
                char[] chars = substring.toCharArray();
                int index = 0;
                boolean flag = true;
                // Drops only the leading '0' chars of the trailer: a first '0' turns copying off,
                // and the first non-'0' turns it back on for good, so "00ab0c" becomes "ab0c".
                for (char s : chars) {
                    //字符为0且为第一个字符
                    if ('0' == s && index == 0) {
                        flag = false;
                    }
                    if ('0' != s) {
                        flag = true;
                    }
                    if (flag)
                        sb.append(s);
                    index++;
                }
                String encrypt = sb.toString();
                Log.e("NFCModule", "读取返回安全校验密钥串 ：length:" + encrypt.length());
                // The stripped trailer must be exactly 63 chars, or a missing-encrypt error is
                // raised.
                if (encrypt.length() == 63) {
                    // Everything up to and including the last '}' is parsed as the short-name
                    // JSON.
                    String result = resource.substring(0, lastIndex + 1);
                    Log.e("NFCModule", "读取返回：" + result);
                    JSONObject json = JSONObject.parseObject(result);
                    JSONObject newJson = new JSONObject();
                    if (json.containsKey("n")) {
                        newJson.put("placeName", UnicodeUtil.unicodeToString(json.getString("n")));
                    }
                    if (json.containsKey("t")) {
                        newJson.put("placeType", json.getString("t"));
                    }
                    if (json.containsKey("id")) {
                        newJson.put("id", json.getIntValue("id"));
                    }
                    newJson.put("encrypt", encrypt);
                    return newJson.toJSONString();
                } else {
                    throw new RuntimeException("未获取到安全校验密钥串");

                }
            }
        }
        throw new RuntimeException("读取的信息错误，请重新读取");
    }

    /**
     * 根据写入读取的数据，组装需要返回给用户的数据
     */
    public static String getWriteReadData(String writeData, String readData) {
        //写入数据处理
        JSONObject json = JSONObject.parseObject(writeData);
        //读取数据处理
        JSONObject reJson = JSONObject.parseObject(readData);
        JSONObject newJson = new JSONObject();
        // Name, type and id come from the written record, not the read one; encrypt is added only
        // when the read result carries it.
        if (json.containsKey("n")) {
            newJson.put("placeName", UnicodeUtil.unicodeToString(json.getString("n")));
        }
        if (json.containsKey("t")) {
            newJson.put("placeType", json.getString("t"));
        }
        if (json.containsKey("id")) {
            newJson.put("id", json.getIntValue("id"));
        }
        if (reJson.containsKey("encrypt")) {
            newJson.put("encrypt", reJson.getString("encrypt"));

        }
        return newJson.toJSONString();
    }

}
