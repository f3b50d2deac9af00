/*
 * Highlights edited cells in the yrpg_plansheet entry grid. After every property change, each
 * changed row's cell for that field gets an orange background. propertyChanged delegates to
 * changeColor, which checks the owning entity of the changed property and calls changeColorOfEntry
 * once per changed row.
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
 * yrpg_plansheet
 * AlterColorChange
 */

public class ActivityPlanAlterColorChangeFormPlugin extends AbstractFormPlugin implements Plugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        changeColor(e);
    }

    /**
     * Builds a one-element style list for one field and row, then applies it to the grid whose
     * control key is entryKey.
     */
    private void changeColorOfEntry(String entryKey,String field, String color, int rowIndex) {
        AbstractGrid grid = getView().getControl(entryKey);
        ArrayList<CellStyle> csList = new ArrayList<>();
        CellStyle cs = new CellStyle();
        cs.setBackColor(color);
        cs.setFieldKey(field);
        cs.setRow(rowIndex);
        csList.add(cs);
        grid.setCellStyle(csList);
    }

    public void changeColor(PropertyChangedArgs e){
        ChangeData[] changeSet = e.getChangeSet();

        for (ChangeData changeData:changeSet) {
            int rowIndex = changeData.getRowIndex();
            String sonName = e.getProperty().getName();
            // The parent is the entity owning the changed field, and only fields of the plansheet
            // entry are colored, so header fields are skipped.
            String parentName = e.getProperty().getParent().getName();

            if ("yrpg_plansheet".equals(parentName)) {
                // The entity name also serves as the grid control key. Example: editing a field in
                // rows 0 and 3 colors those two cells #FFA500.
                changeColorOfEntry(parentName, sonName, "#FFA500", rowIndex);
            }
        }
    }
}
