/*
 * Maps numeric codes for comparison items to ignore (footer, header, contents) to a field key and
 * an entity string, and turns lists of those codes into lists of keys or entity strings.
 */
package kd.ai.cvp.entity.tda;

import java.util.ArrayList;
import java.util.List;

/**
 * 算法比对忽略项
 */
public enum TdaPlanIgnore {

    FOOTER(1,"footeritem","footer"),HEADER(2,"headeritem","header"),CONTENT(3,"contentsitem","contents");

    private int value;

    private String key;

    private String entityStr;

    TdaPlanIgnore(int value, String key,String entityStr){
        this.value = value;
        this.key = key;
        this.entityStr=entityStr;
    }

    public int getValue(){
        return value;
    }

    public void setValue(int value){
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getEntityStr() {
        return entityStr;
    }

    public void setEntityStr(String entityStr) {
        this.entityStr = entityStr;
    }

    /**
     * Output order follows the enum declaration, not the input order, and a code given twice
     * yields its key twice; for [3, 1] the result is [footeritem, contentsitem]. Null or empty
     * input gives an empty list, and unknown codes are skipped.
     */
    public static List<String> getKeyListByValue(List<Integer> vals){
        List<String> keys=new ArrayList<>();
        if (vals!=null && !vals.isEmpty()){
            for (TdaPlanIgnore v : TdaPlanIgnore.values()) {
                for (Integer val : vals) {
                    if (v.getValue()==val){
                        keys.add(v.getKey());
                    }
                }
            }
        }
        return keys;
    }

    /**
     * Same matching as getKeyListByValue but collects entityStr, so [2] gives [header].
     */
    public static List<String> getEntityStrListByValue(List<Integer> vals){
        List<String> viewStrs=new ArrayList<>();
        if (vals!=null && !vals.isEmpty()){
            for (TdaPlanIgnore v : TdaPlanIgnore.values()) {
                for (Integer val : vals) {
                    if (val==v.getValue()){
                        viewStrs.add(v.getEntityStr());
                    }
                }
            }
        }
        return viewStrs;
    }

}
