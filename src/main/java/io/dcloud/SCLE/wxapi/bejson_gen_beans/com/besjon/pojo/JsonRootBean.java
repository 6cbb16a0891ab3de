/*
 * The top of the scoring server's JSON answer, parsed by okhttpTest2 with Gson into a code and its
 * Data; toString writes it back as JSON.
 */
package io.dcloud.SCLE.wxapi.bejson_gen_beans.com.besjon.pojo;

import com.google.gson.Gson;

public class JsonRootBean {
    private int code;
    private Data data;

    public int getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
