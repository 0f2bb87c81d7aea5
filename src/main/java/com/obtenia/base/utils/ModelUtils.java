/*
 * Maps short packaging codes to fixed Chinese display labels, one method for packaging type and
 * one for packaging material. Both methods follow the same steps: an empty code returns "" at
 * once, the code is upper-cased and compared against each known code in turn, and the first match
 * sets the label. A code that matches nothing also yields "", so callers cannot tell an unknown
 * code from an empty one.
 */
package com.obtenia.base.utils;

public class ModelUtils {


    /**
     * Returns the label for a packaging-type code, or "" when the code is empty or not listed.
     */
    public static String getPackagingType(String code) {
        String ptype = "";

        // The empty check must come before toUpperCase, so that the chain below always has a
        // non-empty code to compare.
        if (StringUtils.isEmpty(code)) return "";

        // Upper-casing makes the match case-insensitive, so "pk" gives the same label as "PK";
        // digit codes such as "11" are unchanged by it.
        if (code.toUpperCase().equals("BA"))
            ptype = "桶";
        else if (code.toUpperCase().equals("BE"))
            ptype = "束";
        else if (code.toUpperCase().equals("BG"))
            ptype = "袋";
        else if (code.toUpperCase().equals("BO"))
            ptype = "瓶";
        else if (code.toUpperCase().equals("BX"))
            ptype = "盒";
        else if (code.toUpperCase().equals("CG"))
            ptype = "罐";
        else if (code.toUpperCase().equals("CR"))
            ptype = "箱";
        else if (code.toUpperCase().equals("CU"))
            ptype = "杯";
        else if (code.toUpperCase().equals("CY"))
            ptype = "管状容器（卷）";
        else if (code.toUpperCase().equals("PK"))
            ptype = "包";
        else if (code.toUpperCase().equals("PU"))
            ptype = "盘";
        else if (code.toUpperCase().equals("UVQ"))
            ptype = "塑料膜";
        else if (code.toUpperCase().equals("EA"))
            ptype = "支";
        else if (code.toUpperCase().equals("11"))
            ptype = "片(块)";
        else if (code.toUpperCase().equals("12"))
            ptype = "卡";
        else if (code.toUpperCase().equals("15"))
            ptype = "无外包装";
        else if (code.toUpperCase().equals("16"))
            ptype = "其它";

        // ptype keeps its initial "" when no branch matched, for example for "ZZ".
        return ptype;

    }

    /**
     * Returns the label for a packaging-material code, found the same way as getPackagingType.
     */
    public static String getPackagingMaterial(String code) {
        String pmtl = "";

        if (StringUtils.isEmpty(code)) return "";

        // A single-letter code such as "h" is upper-cased to "H" before comparing; "5" is the only
        // digit code listed.
        if (code.toUpperCase().equals("A"))
            pmtl = "钢铁";
        else if (code.toUpperCase().equals("B"))
            pmtl = "铝束";
        else if (code.toUpperCase().equals("C"))
            pmtl = "实木";
        else if (code.toUpperCase().equals("D"))
            pmtl = "胶合板";
        else if (code.toUpperCase().equals("F"))
            pmtl = "复合板";
        else if (code.toUpperCase().equals("G"))
            pmtl = "纤维板";
        else if (code.toUpperCase().equals("H"))
            pmtl = "塑料";
        else if (code.toUpperCase().equals("L"))
            pmtl = "纺织品";
        else if (code.toUpperCase().equals("M"))
            pmtl = "纸";
        else if (code.toUpperCase().equals("N"))
            pmtl = "金属（除钢铁和铝外）";
        else if (code.toUpperCase().equals("P"))
            pmtl = "玻璃或陶瓷";
        else if (code.toUpperCase().equals("5"))
            pmtl = "其它";


        // pmtl is still "" for any code not listed above.
        return pmtl;

    }


}
