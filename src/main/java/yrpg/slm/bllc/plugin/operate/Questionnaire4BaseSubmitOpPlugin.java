/*
 * Scores a submitted nine-question questionnaire and stores both the score and the raw answers.
 * onAddValidators registers a check that rejects a submission whose yrpg_epinum and yrpg_key pair
 * already exists in yrpg_quesnaire_base_db. endOperationTransaction then saves a
 * yrpg_questionnaire_score record tagged type C, and after it a yrpg_quesnaire_base_db record that
 * points to it through yrpg_scoreid. Because the validator queries the same entity that
 * endOperationTransaction fills, a finished submission makes any later one with the same pair
 * fail.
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

/**
 * 问卷 ---基础提交
 */
public class Questionnaire4BaseSubmitOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {

            @Override
            public void validate() {
                // Only the first entity is read and, on a match, only that entity receives the
                // error.
                final DynamicObject info = this.dataEntities[0].getDataEntity();
                final String epiNum = info.getString("yrpg_epinum");
                final String key = info.getString("yrpg_key");
                final QFilter q = new QFilter("yrpg_epinum", "=", epiNum);
                q.and("yrpg_key", "=", key);
                // Both fields must match, so the same yrpg_key under a different yrpg_epinum still
                // passes.
                if (QueryServiceHelper.exists("yrpg_quesnaire_base_db", q.toArray())) {
                    addErrorMessage(this.dataEntities[0], "请勿重复提交");
                }
            }
        });
    }

    /**
     * Runs after validation has passed; only the first entity is scored and recorded.
     */
    @Override
    public void endOperationTransaction(final EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        final DynamicObject info = e.getDataEntities()[0];
        final String answer1 = info.getString("yrpg_radiogroup");
        final String answer2 = info.getString("yrpg_radiogroup1");
        final String answer3 = info.getString("yrpg_radiogroup2");
        final String answer4 = info.getString("yrpg_radiogroup3");
        final String answer5 = info.getString("yrpg_radiogroup4");
        final String answer6 = info.getString("yrpg_radiogroup5");
        final String answer7 = info.getString("yrpg_radiogroup6");
        final String answer8 = info.getString("yrpg_radiogroup7");
        final String answer9 = info.getString("yrpg_radiogroup8");

        final DynamicObject scoreInfo = BusinessDataServiceHelper.newDynamicObject("yrpg_questionnaire_score");

        scoreInfo.set("yrpg_epinum", info.get("yrpg_epinum"));

        scoreInfo.set("yrpg_type", "C");

        // Points are added only for the listed option codes, and any other value, including null,
        // adds nothing. Question one is worth 20 and the other eight are worth 10 each. So all "1"
        // answers give 20 + 8 × 10 = 100, and answering "2" on question one with "1" everywhere
        // else gives 80.
        int score = 0;
        if ("1".equals(answer1)) {
            score += 20;
        }
        if ("1".equals(answer2)) {
            score += 10;
        }
        if ("1".equals(answer3)) {
            score += 10;
        }
        if ("1".equals(answer4)) {
            score += 10;
        }
        if ("1".equals(answer5)) {
            score += 10;
        }
        // Question six is the one question where either "1" or "2" earns its 10 points.
        if ("1".equals(answer6)) {
            score += 10;
        } else if ("2".equals(answer6)) {
            score += 10;
        }
        if ("1".equals(answer7)) {
            score += 10;
        }
        if ("1".equals(answer8)) {
            score += 10;
        }
        if ("1".equals(answer9)) {
            score += 10;
        }
        scoreInfo.set("yrpg_score", score);
        // The score is saved before the answer record is built, so that its id can be read into
        // yrpg_scoreid at that point.
        SaveServiceHelper.save(new DynamicObject[]{scoreInfo});
        final DynamicObject quesNaireBaseInfo = BusinessDataServiceHelper.newDynamicObject("yrpg_quesnaire_base_db");
        quesNaireBaseInfo.set("yrpg_epinum", info.get("yrpg_epinum"));
        quesNaireBaseInfo.set("yrpg_key", info.get("yrpg_key"));
        quesNaireBaseInfo.set("yrpg_scoreid", scoreInfo.getLong("id"));
        quesNaireBaseInfo.set("yrpg_answer1", answer1);
        quesNaireBaseInfo.set("yrpg_answer2", answer2);
        quesNaireBaseInfo.set("yrpg_answer3", answer3);
        quesNaireBaseInfo.set("yrpg_answer4", answer4);
        quesNaireBaseInfo.set("yrpg_answer5", answer5);
        quesNaireBaseInfo.set("yrpg_answer6", answer6);
        quesNaireBaseInfo.set("yrpg_answer7", answer7);
        quesNaireBaseInfo.set("yrpg_answer8", answer8);
        quesNaireBaseInfo.set("yrpg_answer9", answer9);
        SaveServiceHelper.save(new DynamicObject[]{quesNaireBaseInfo});
    }
}
