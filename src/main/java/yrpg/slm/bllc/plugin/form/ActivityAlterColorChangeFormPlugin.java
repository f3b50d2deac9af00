/*
 * Marks edited cells in the yrpg_plansheet1 entry with a #FFA500 background. Every property change
 * goes to changeColor, which styles the changed field's cell on each changed row of that entry.
 */
package yrpg.slm.bllc.plugin.form;

import java.util.ArrayList;

import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.plugin.Plugin;

/**
 * @desc: 调整数据，变色的标记
 */
public class ActivityAlterColorChangeFormPlugin extends AbstractFormPlugin implements Plugin {
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        changeColor(e);
    }


    /**
     * 单据体其指定行指定字段变色
     * @param entryKey    单据体Key
     * @param field       字段
     * @param color       颜色
     * @param rowIndex    行数
     */
    private void changeColorOfEntry(String entryKey,String field,String color,int rowIndex) {
        // The grid is looked up by the entry key, so entryKey must name a grid control on this
        // view.
        AbstractGrid grid = this.getView().getControl(entryKey);
        ArrayList<CellStyle> csList = new ArrayList<>();
        CellStyle cs = new CellStyle();
        cs.setBackColor(color);
        cs.setFieldKey(field);
        cs.setRow(rowIndex);
        csList.add(cs);
        grid.setCellStyle(csList);
    }


    /**
     * 哪里的值改变了就变色
     * @param e
     */
    public void changeColor(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        for (ChangeData changeData : changeSet) {
            // A change set may hold several changed rows, and each gets its own styled cell at its
            // row index.
            int rowIndex = changeData.getRowIndex();
            String sonName = e.getProperty().getName();
            // The parent is the entity that owns the changed property. Changes to fields owned by
            // any other entity leave colors as they are.
            String parentName = e.getProperty().getParent().getName();
            if ("yrpg_plansheet1".equals(parentName)) {
                changeColorOfEntry("yrpg_plansheet1",sonName, "#FFA500", rowIndex);
            }
        }
    }
}
