package com.elmetor.seekertapper;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Number text for the shop, shared by the pack slider's label and the renderer. */
class ShopFormatter {

    /** A tap amount as the shop writes it: 0.05 gives "0.05 B", 3 gives "3 B". */
    static String fmtM(double m) {
        return num(m, 4) + " B";
    }

    /** At most `scale` decimals, trailing zeros dropped: num(0.05670, 4) gives "0.0567". */
    static String num(double v, int scale) {
        return BigDecimal.valueOf(v).setScale(scale, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
