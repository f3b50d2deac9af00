// Stand-in for the Kingdee Cosmic platform: a grid (an entry's rows), keeping the cell styles set on it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.CellStyle;

public abstract class AbstractGrid extends Control {

    private final List<CellStyle> cellStyles = new ArrayList<>();

    public void setCellStyle(List<CellStyle> styles) {
        cellStyles.addAll(styles);
    }

    /** Host: every cell style set, in order. */
    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }
}
