/*
 * Checks that the select form opens each questionnaire with the event code, and that each
 * questionnaire stores one answer row and one score row. A second submit on the same form is
 * refused. Forms are opened with a mobile parameter carrying epinum, as the QR code flow passes
 * it.
 */
package yrpg.slm.bllc.plugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.host.FormView;
import kd.host.Forms;
import kd.host.Store;
import yrpg.slm.bllc.plugin.Fixture;

/** The questionnaire choice (QuestionnaireSelectFormPlugin) and the four questionnaires (Questionnaire4*FormPlugin). */
public class QuestionnaireFormTest {

    /** kind, score type, radio groups, title, last label, its question number, score when every radio is "1" */
    private static final String[][] FORMS = {
        {"custom", "A", "5", "顾客调查问卷", "yrpg_labelap7", "06、", "90"},
        {"shop", "B", "7", "店长店员调查问卷", "yrpg_labelap9", "08、", "100"},
        {"base", "C", "9", "基层学术专员调查问卷", "yrpg_labelap10", "09、", "100"},
        {"retail", "D", "8", "零售代表调查问卷", "yrpg_labelap9", "08、", "100"},
    };

    @BeforeEach
    public void setUp() {
        Fixture.reset();
    }

    /**
     * Opens the form the way a scanned QR code does, with only epinum as a custom parameter.
     */
    private static FormView open(String formId, String epinum) {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam("epinum", epinum);
        return Forms.open(parameter);
    }

    /**
     * The buttons open custom, shop, base and retail in that order, each replacing the home page.
     * Shown forms pile up, so get(i) is the form opened by the i-th click.
     */
    @Test
    public void eachButtonOpensItsQuestionnaireForTheEvent() {
        FormView select = open("yrpg_quesnaire_select", "E9-2");
        String[] buttons = {"yrpg_next", "yrpg_next1", "yrpg_next2", "yrpg_next3"};
        for (int i = 0; i < buttons.length; i++) {
            select.click(buttons[i]);
            FormView questionnaire = select.getShownForms().get(i);
            assertEquals("yrpg_questionnaire_" + FORMS[i][0], questionnaire.getFormId());
            assertEquals(ShowType.ReplaceHomePage, questionnaire.getFormShowParameter().getOpenStyle().getShowType());
            assertEquals("E9-2", questionnaire.getModel().getValue("yrpg_epinum"));
        }
        assertEquals(4, select.getShownForms().size());
    }

    @Test
    public void aQuestionnaireAnsweredOnItsFormIsScoredOnceOnly() {
        for (String[] f : FORMS) {
            String formId = "yrpg_questionnaire_" + f[0];
            FormView view = open(formId, "E9-2");
            assertEquals("E9-2", view.getModel().getValue("yrpg_epinum"), f[0]);
            assertEquals(f[3], view.getLabelText("yrpg_labelap"));
            assertTrue(view.getLabelText(f[4]).startsWith(f[5]), f[0]);
            // Base and retail forms get a fresh random UUID key each time they open; custom and
            // shop ask for name and phone instead.
            boolean keyed = f[0].matches("base|retail");
            if (keyed) {
                String key = (String) view.getModel().getValue("yrpg_key");
                // The round trip through UUID.fromString makes sure the key is in canonical
                // lowercase form.
                assertEquals(key, UUID.fromString(key).toString());
                assertNotEquals(key, open(formId, "E9-2").getModel().getValue("yrpg_key"));
            } else {
                view.getModel().setValue("yrpg_name", "王女士");
                view.getModel().setValue("yrpg_phone", "13800000000");
            }
            for (int i = 0; i < Integer.parseInt(f[2]); i++) {
                // The first radio group has no suffix and the rest run 1 to n-1; for five groups
                // that is yrpg_radiogroup to yrpg_radiogroup4.
                view.getModel().setValue("yrpg_radiogroup" + (i == 0 ? "" : i), "1");
            }
            if ("shop".equals(f[0])) {
                view.getModel().setValue("yrpg_textfield", "多办几场");
            }

            // An empty message list means the submit was accepted.
            assertEquals(Collections.emptyList(), view.execute("submit"), f[0]);
            List<DynamicObject> answers = Store.all("yrpg_quesnaire_" + f[0] + "_db");
            assertEquals(1, answers.size(), f[0]);
            assertEquals("E9-2", answers.get(0).getString("yrpg_epinum"));
            assertEquals("1", answers.get(0).getString("yrpg_answer1"));
            List<DynamicObject> scores = Store.all("yrpg_questionnaire_score");
            // Score rows from the earlier kinds in this loop are still stored, so the newest is
            // the last one.
            DynamicObject score = scores.get(scores.size() - 1);
            assertEquals(f[1], score.getString("yrpg_type"), f[0]);
            assertEquals(Integer.parseInt(f[6]), score.getInt("yrpg_score"), f[0]);
            assertEquals("E9-2", score.getString("yrpg_epinum"));

            // The repeat is refused and adds no answer or score row.
            assertEquals(Collections.singletonList("请勿重复提交"), view.execute("submit"), f[0]);
            assertEquals(1, Store.all("yrpg_quesnaire_" + f[0] + "_db").size(), f[0]);
            assertEquals(scores.size(), Store.all("yrpg_questionnaire_score").size(), f[0]);
        }
    }
}
