/*
 * Static helpers that show byte counts in human units, split a comma-separated name=value string
 * into a table, and do float arithmetic rounded to two decimal places through BigDecimal.
 */
package com.brilario.mt;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Hashtable;

public class Util {

  public static String size(long l) {
    // Whole megabytes, truncated; e.g. 1572864 gives 1, so the branch below returns
    // round(157286400 / 1048576) / 100 = 1.5 followed by the localized unit.
    long mb = (l - (l % (1024 * 1024))) / (1024 * 1024);
    if (mb > 0) {
      return ((double) Math.round((double) (l * 100) / (1024 * 1024))) / 100
        + " " + MT.getContext().getString(R.string.mb);
    } else {
      // Below one megabyte the size is shown in whole kilobytes, truncated: 2047 bytes gives 1.
      long kb = (l - (l % 1024)) / (1024);
      if (kb > 0) {
        return kb + " " + MT.getContext().getString(R.string.kb);
      } else {
        return l + " " + MT.getContext().getString(R.string.bytes);
      }
    }
  }

  /**
   * Splits "CN=a,O=b" into {CN=a, O=b}. Text after a comma becomes the next field as is, so "CN=a,
   * O=b" gives the key " O". A second '=' in a value is dropped.
   */
  public static Hashtable<String, String> parseDn(String name) throws IOException {
    StringReader stringReader = new StringReader(name);
    Hashtable<String, String> ret = new Hashtable<String, String>();
    while (true) {
      String field = "";
      String value = "";
      boolean value_read = false;
      boolean next_field = false;
      outer:
      while (stringReader.ready()) {
        char c = (char) stringReader.read();
        switch (c) {
          // StringReader.read returns -1 at the end of the input, which becomes this char value,
          // so the last pair is stored here.
          case (char) -1:
            ret.put(field, value);
            break outer;
          case '=':
            value_read = true;
            break;
          case ',':
            ret.put(field, value);
            next_field = true;
            break outer;
          default:
            if (value_read)
              value += c;
            else
              field += c;
        }
      }
      if (!next_field)
        break;
    }
    stringReader.close();
    return ret;
  }


  /* Арифметика с округлением до двух знаков после запятой. */

  public static BigDecimal toBigDecimal(Float value) {
    // Goes through Float.toString so that 0.1f becomes 0.10 rather than the float's full binary
    // expansion; halves round up, e.g. 1.005 gives 1.01.
    return new BigDecimal(value.toString()).setScale(2, RoundingMode.HALF_UP);
  }

  public static float normFloat(Float value) {
    return toBigDecimal(value).floatValue();
  }

  public static float normFloat(Double value) {
    return toBigDecimal(value.floatValue()).floatValue();
  }

  /**
   * Both operands are rounded to two places before the operation and the result is rounded again.
   */
  public static Float preciseFloatPlus(Float val1, Float val2) {
    BigDecimal bigDecimal1 = new BigDecimal(val1.toString()).setScale(2, RoundingMode.HALF_UP);
    BigDecimal bigDecimal2 = new BigDecimal(val2.toString()).setScale(2, RoundingMode.HALF_UP);
    return bigDecimal1.add(bigDecimal2).setScale(2, RoundingMode.HALF_UP).floatValue();
  }

  public static Float preciseFloatMinus(Float val1, Float val2) {
    BigDecimal bigDecimal1 = new BigDecimal(val1.toString()).setScale(2, RoundingMode.HALF_UP);
    BigDecimal bigDecimal2 = new BigDecimal(val2.toString()).setScale(2, RoundingMode.HALF_UP);
    return bigDecimal1.subtract(bigDecimal2).setScale(2, RoundingMode.HALF_UP).floatValue();
  }

  public static Float preciseFloatMultiply(Float val1, Float val2) {
    BigDecimal bigDecimal1 = new BigDecimal(val1.toString()).setScale(2, RoundingMode.HALF_UP);
    BigDecimal bigDecimal2 = new BigDecimal(val2.toString()).setScale(2, RoundingMode.HALF_UP);
    // Example: 1.25 × 1.25 = 1.5625, which rounds to 1.56.
    return bigDecimal1.multiply(bigDecimal2).setScale(2, RoundingMode.HALF_UP).floatValue();
  }

  public static Float preciseFloatDivide(Float val1, Float val2) {
    BigDecimal bigDecimal1 = new BigDecimal(val1.toString()).setScale(2, RoundingMode.HALF_UP);
    BigDecimal bigDecimal2 = new BigDecimal(val2.toString()).setScale(2, RoundingMode.HALF_UP);
    // Division yields two places directly, e.g. 10 / 3 = 3.33; a divisor that rounds to zero makes
    // divide throw ArithmeticException.
    return bigDecimal1.divide(bigDecimal2, 2, RoundingMode.HALF_UP).setScale(2, RoundingMode.HALF_UP).floatValue();
  }
}
