/*
 * Holds the scoring answer's data, a score and a list of Result entries, filled by Gson through
 * the fields since there are no setters.
 */
package io.dcloud.SCLE.wxapi.bejson_gen_beans.com.besjon.pojo;

import java.util.List;

public class Data {
    private double score;
    private List<Result> result;

    public double getScore() {
        return score;
    }

    public List<Result> getResult() {
        return result;
    }
}
