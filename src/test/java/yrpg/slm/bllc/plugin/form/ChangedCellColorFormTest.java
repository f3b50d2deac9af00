/*
 * Checks that editing a cell in the watched plan entry turns only that cell orange. Untouched rows
 * of the same entry stay uncoloured, and so do edited cells of the other entry.
 */
package yrpg.slm.bllc.plugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.host.FormView;
import kd.host.Forms;
import yrpg.slm.bllc.plugin.Fixture;

/** ActivityAlterColorChangeFormPlugin (change order, yrpg_plansheet1), ActivityPlanAlterColorChangeFormPlugin (plan modification, yrpg_plansheet). */
public class ChangedCellColorFormTest {

    @BeforeEach
    public void setUp() {
        Fixture.reset();
    }

    @Test
    public void aChangedCellOfTheWatchedEntryTurnsOrange() {
        // Each case gives the form, the watched entry and its field, then the other entry and its
        // field.
        String[][] cases = {
            {"yrpg_epi_changeorder", "yrpg_plansheet1", "yrpg_textfield2", "yrpg_plansheet", "yrpg_managername"},
            {"yrpg_epi_modification", "yrpg_plansheet", "yrpg_place", "yrpg_plansheet1", "yrpg_basedatafield1"},
        };
        for (String[] c : cases) {
            FormView view = Forms.open(c[0]);
            // Two rows are added so that row 0 stays untouched and can be checked.
            view.newEntry(c[1]);
            view.newEntry(c[1]);
            view.newEntry(c[3]);
            view.getModel().setValue(c[2], "王经理", 1);
            view.getModel().setValue(c[4], "王经理", 0);
            // #FFA500 is orange.
            assertEquals("#FFA500", view.getCellBackColor(c[1], c[2], 1), c[0]);
            assertNull(view.getCellBackColor(c[1], c[2], 0), c[0]);
            assertNull(view.getCellBackColor(c[3], c[4], 0), c[0] + ": the other entry");
        }
    }
}
