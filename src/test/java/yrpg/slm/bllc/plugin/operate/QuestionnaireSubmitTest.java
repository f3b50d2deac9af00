/*
 * Tests the submit operation of four questionnaire forms: customer, shop, base and retail. Each
 * accepted submission stores one score record in yrpg_questionnaire_score, typed A, B, C or D by
 * form, and one answer record in the form's own _db entity. A repeat returns the single error
 * "请勿重复提交" and stores nothing. answer() builds every submission from the same event number, key
 * "key-1" and phone, so two calls with the same form clash unless a test changes a field.
 */
package yrpg.slm.bllc.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.host.Host;
import kd.host.Operations;
import kd.host.Store;

/**
 * 问卷提交：评分、答案入库、重复提交拦截
 */
public class QuestionnaireSubmitTest {

    /**
     * The record counts asserted below, such as exactly one score, depend on the reset clearing
     * what earlier tests stored.
     */
    @BeforeEach
    public void setUp() {
        Host.reset();
    }

    /**
     * Builds a submission whose key is stored under the given field name (yrpg_name or yrpg_key)
     * and whose radio groups all answer "1". The first group is yrpg_radiogroup and the rest are
     * numbered from 1, so radios = 5 sets yrpg_radiogroup and yrpg_radiogroup1 to
     * yrpg_radiogroup4.
     */
    private static DynamicObject answer(String form, String key, int radios) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(form);
        bill.set("yrpg_epinum", "HD-001-01");
        bill.set(key, "key-1");
        bill.set("yrpg_phone", "13800000000");
        for (int i = 0; i < radios; i++) {
            bill.set("yrpg_radiogroup" + (i == 0 ? "" : i), "1");
        }
        return bill;
    }

    @Test
    public void customerScoresAndRefusesARepeat() {
        DynamicObject bill = answer("yrpg_questionnaire_custom", "yrpg_name", 5);
        // Five radios plus a 50-character text give the customer form an expected score of 120;
        // the repeat built later has no text and is refused anyway.
        bill.set("yrpg_textfield", String.join("", Collections.nCopies(50, "好")));

        // Comparing with an empty list asserts that no errors were returned, and also that the
        // result is a List.
        assertEquals(Collections.emptyList(), Operations.execute("yrpg_questionnaire_custom", "submit", bill));
        DynamicObject score = Store.all("yrpg_questionnaire_score").get(0);
        assertEquals("A", score.getString("yrpg_type"));
        assertEquals(120, score.getInt("yrpg_score"));
        assertEquals("key-1", score.getString("yrpg_name"));
        DynamicObject saved = Store.all("yrpg_quesnaire_custom_db").get(0);
        assertEquals("HD-001-01", saved.getString("yrpg_epinum"));
        assertEquals("1", saved.getString("yrpg_answer5"));

        DynamicObject again = answer("yrpg_questionnaire_custom", "yrpg_name", 5);
        assertEquals(Collections.singletonList("请勿重复提交"), Operations.execute("yrpg_questionnaire_custom", "submit", again));
        assertEquals(1, Store.all("yrpg_questionnaire_score").size());
        assertEquals(1, Store.all("yrpg_quesnaire_custom_db").size());
    }

    @Test
    public void shopIsRefusedOnlyForTheSamePerson() {
        // The first shop submission is not checked; it only has to exist so the third one clashes
        // with it.
        Operations.execute("yrpg_questionnaire_shop", "submit", answer("yrpg_questionnaire_shop", "yrpg_name", 7));
        DynamicObject other = answer("yrpg_questionnaire_shop", "yrpg_name", 7);
        other.set("yrpg_phone", "13900000000");

        // Same key but another phone is accepted, so the shop check depends on the phone as well
        // as the key.
        assertTrue(Operations.execute("yrpg_questionnaire_shop", "submit", other).isEmpty());
        List<String> errors = Operations.execute("yrpg_questionnaire_shop", "submit", answer("yrpg_questionnaire_shop", "yrpg_name", 7));
        assertEquals(Collections.singletonList("请勿重复提交"), errors);
        assertEquals(2, Store.all("yrpg_quesnaire_shop_db").size());
        // Index 1 is the score of the second accepted shop submission; the refused third one added
        // no score.
        assertEquals("B", Store.all("yrpg_questionnaire_score").get(1).getString("yrpg_type"));
    }

    @Test
    public void baseAndRetailKeepTheScoreIdAndRefuseTheSameKey() {
        // Each entry gives the form suffix, the expected score type, and the number of radio
        // groups the first submission answers.
        String[][] forms = {{"base", "C", "9"}, {"retail", "D", "8"}};
        for (String[] form : forms) {
            String bill = "yrpg_questionnaire_" + form[0];
            assertTrue(Operations.execute(bill, "submit", answer(bill, "yrpg_key", Integer.parseInt(form[2]))).isEmpty());
            // The repeat answers only one radio group and is still refused, so the answers take no
            // part in the duplicate check for these forms.
            assertEquals(Collections.singletonList("请勿重复提交"),
                    Operations.execute(bill, "submit", answer(bill, "yrpg_key", 1)));

            List<DynamicObject> saved = Store.all("yrpg_quesnaire_" + form[0] + "_db");
            assertEquals(1, saved.size());
            // The stored answer points to its score record through yrpg_scoreid, which is looked
            // up to check the type.
            DynamicObject score = Store.find("yrpg_questionnaire_score", saved.get(0).getLong("yrpg_scoreid"));
            assertEquals(form[1], score.getString("yrpg_type"));
            assertEquals("key-1", saved.get(0).getString("yrpg_key"));
        }
        // Index 0 is the base form's score, from its first submission with nine answered groups.
        assertEquals(100, Store.all("yrpg_questionnaire_score").get(0).getInt("yrpg_score"));
    }
}
