// Stand-in for the host platform's Row (kd.bos.algo): one DataSet row read by field name.
package kd.bos.algo;

import java.math.BigDecimal;

public interface Row {
    Object get(String field);

    Long getLong(String field);

    String getString(String field);

    BigDecimal getBigDecimal(String field);

    Boolean getBoolean(String field);
}
