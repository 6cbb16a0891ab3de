/*
 * One entry of the answer's result list, holding only a start time; toString turns it back into
 * JSON such as {"startTime":0.5}.
 */
package io.dcloud.SCLE.wxapi.bejson_gen_beans.com.besjon.pojo;

import com.google.gson.Gson;

public class Result {
    private double startTime;

    public double getStartTime() {
        return startTime;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
