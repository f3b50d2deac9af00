/*
 * Scores a six-question customer questionnaire and stores the score and the answers. The validator
 * rejects a submission whose yrpg_epinum, yrpg_name and yrpg_phone all match an existing
 * yrpg_quesnaire_custom_db record. endOperationTransaction saves a type A yrpg_questionnaire_score
 * record that carries the name and phone, and then an answer record with the same three
 * identifying values. No score id is set on the answer record, so the two records are tied only by
 * those shared values.
 */
package yrpg.slm.bllc.plugin.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 问卷 ---客户提交
 */
public class Questionnaire4CustomSubmitOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {

            @Override
            public void validate() {
                // Only the first entity is checked, and only it can receive the duplicate error.
                final DynamicObject info = this.dataEntities[0].getDataEntity();
                final String epiNum = info.getString("yrpg_epinum");
                final String name = info.getString("yrpg_name");
                final String phone = info.getString("yrpg_phone");

                final QFilter q = new QFilter("yrpg_epinum", "=", epiNum);
                q.and("yrpg_name", "=", name);
                q.and("yrpg_phone", "=", phone);
                // All three values must match; changing just the phone number is enough to pass.
                if (QueryServiceHelper.exists("yrpg_quesnaire_custom_db", q.toArray())) {
                    addErrorMessage(this.dataEntities[0], "请勿重复提交");
                }
            }
        });
    }

    @Override
    public void endOperationTransaction(final EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        final DynamicObject info = e.getDataEntities()[0];
        final String answer1 = info.getString("yrpg_radiogroup");
        final String answer2 = info.getString("yrpg_radiogroup1");
        final String answer3 = info.getString("yrpg_radiogroup2");
        final String answer4 = info.getString("yrpg_radiogroup3");
        final String answer5 = info.getString("yrpg_radiogroup4");
        // The sixth answer is free text rather than an option code, so it is scored by presence
        // and length.
        final String answer6 = info.getString("yrpg_textfield");

        final DynamicObject scoreInfo = BusinessDataServiceHelper.newDynamicObject("yrpg_questionnaire_score");
        scoreInfo.set("yrpg_epinum", info.get("yrpg_epinum"));
        scoreInfo.set("yrpg_type", "A");
        scoreInfo.set("yrpg_name", info.get("yrpg_name"));
        scoreInfo.set("yrpg_phone", info.get("yrpg_phone"));
        int score = 0;
        // Question one earns 10 for any non-empty value, whichever option was chosen.
        if (!StringUtils.isEmpty(answer1)) {
            score += 10;
        }
        // Questions two and four share one scale: "1" gives 20, "2" gives 10, "3" gives 5, and
        // anything else gives 0.
        if ("1".equals(answer2)) {
            score += 20;
        } else if ("2".equals(answer2)) {
            score += 10;
        } else if ("3".equals(answer2)) {
            score += 5;
        } else {
            score += 0;
        }
        // Question three gives 20 only for "1". Question five below gives 20 for "1", 10 for "2",
        // and 0 otherwise.
        if ("1".equals(answer3)) {
            score += 20;
        } else if ("2".equals(answer3)) {
            score += 0;
        }
        if ("1".equals(answer4)) {
            score += 20;
        } else if ("2".equals(answer4)) {
            score += 10;
        } else if ("3".equals(answer4)) {
            score += 5;
        } else {
            score += 0;
        }

        if ("1".equals(answer5)) {
            score += 20;
        } else if ("2".equals(answer5)) {
            score += 10;
        } else if ("3".equals(answer5)) {
            score += 0;
        }

        // A non-empty text earns 10, plus 20 more at 50 or more characters. A 30-character answer
        // scores 10 and a 60-character one scores 30, so the highest total is 10 + 20 + 20 + 20 +
        // 20 + 30 = 120.
        if (!StringUtils.isEmpty(answer6)) {
            score += 10;

            if (answer6.length() >= 50) {
                score += 20;
            }
        }

        scoreInfo.set("yrpg_score", score);
        // The score record is saved before the answer record is created; both saves run after the
        // operation's transaction step.
        SaveServiceHelper.save(new DynamicObject[]{scoreInfo});
        final DynamicObject quesNaireCustomInfo = BusinessDataServiceHelper
            .newDynamicObject("yrpg_quesnaire_custom_db");
        quesNaireCustomInfo.set("yrpg_epinum", info.get("yrpg_epinum"));
        quesNaireCustomInfo.set("yrpg_name", info.get("yrpg_name"));
        quesNaireCustomInfo.set("yrpg_phone", info.get("yrpg_phone"));
        quesNaireCustomInfo.set("yrpg_answer1", answer1);
        quesNaireCustomInfo.set("yrpg_answer2", answer2);
        quesNaireCustomInfo.set("yrpg_answer3", answer3);
        quesNaireCustomInfo.set("yrpg_answer4", answer4);
        quesNaireCustomInfo.set("yrpg_answer5", answer5);
        quesNaireCustomInfo.set("yrpg_answer6", answer6);
        SaveServiceHelper.save(new DynamicObject[]{quesNaireCustomInfo});

    }

}
