package com.teltezo.coinplix.utilities;

import java.text.DecimalFormat;
import java.util.List;

public class StringUtils {

    // Formats a number with a DecimalFormat pattern, e.g. 12500 with "#,###" gives "12,500".
    public static String formatStr(double number, String pattern) {
        return new DecimalFormat(pattern).format(number);
    }

    // Joins the numbers with commas, e.g. [1, 5, 5] gives "1,5,5".
    public static String convertIntListToString(List<Integer> list) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0)
                builder.append(",");
            builder.append(list.get(i));
        }
        return builder.toString();
    }
}
