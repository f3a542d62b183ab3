package valneria.utils;

import java.math.BigDecimal;

/**
 * Exact arithmetic on amounts kept as decimal strings. An empty or null amount counts as 0 in a
 * sum and as 1 (no rate) in a product.
 */
public class DecimalUtils {

    private static BigDecimal parse(String value, BigDecimal whenEmpty) {
        return AppUtils.isEmpty(value) ? whenEmpty : new BigDecimal(value.trim());
    }

    public static String add2(String a, String b) {
        return parse(a, BigDecimal.ZERO).add(parse(b, BigDecimal.ZERO)).toPlainString();
    }

    public static String subtract2(String a, String b) {
        return parse(a, BigDecimal.ZERO).subtract(parse(b, BigDecimal.ZERO)).toPlainString();
    }

    public static String negate2(String a) {
        return parse(a, BigDecimal.ZERO).negate().toPlainString();
    }

    public static String multiply2(String a, String b) {
        return parse(a, BigDecimal.ONE).multiply(parse(b, BigDecimal.ONE)).stripTrailingZeros().toPlainString();
    }

    /**
     * a divided by b, rounded half up to scale decimals.
     */
    public static String divide2(String a, String b, int scale) {
        return parse(a, BigDecimal.ONE).divide(parse(b, BigDecimal.ONE), scale, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    public static String formatWithScale(String value, int scale) {
        return parse(value, BigDecimal.ZERO).setScale(scale, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    /**
     * The float as plain decimal text without trailing zeros: 12.50f gives "12.5", 3f gives "3".
     */
    public static String formatFloat(float value) {
        return new BigDecimal(Float.toString(value)).stripTrailingZeros().toPlainString();
    }
}
