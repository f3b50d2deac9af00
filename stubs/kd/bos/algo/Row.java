// Stand-in for the Kingdee Cosmic platform: one row of an algo DataSet; the getters convert.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(String name);

    String getString(String name);

    Long getLong(String name);

    Integer getInteger(String name);

    BigDecimal getBigDecimal(String name);

    Date getDate(String name);
}
