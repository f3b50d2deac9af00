/*
 * Scores an eight-question retail questionnaire and stores the score and the answers. The
 * validator rejects a submission whose yrpg_epinum and yrpg_key pair already exists in
 * yrpg_quesnaire_retail_db. endOperationTransaction saves a type D yrpg_questionnaire_score
 * record, then writes the answers together with yrpg_scoreid taken from that saved record. Since
 * the validator looks up the entity written here, a second submission with the same pair is
 * refused.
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
 * 问卷 ---零售提交
 */

public class Questionnaire4RetailSubmitOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {

            @Override
            public void validate() {
                // Only the first entity is read, and only that one can be flagged.
                final DynamicObject info = this.dataEntities[0].getDataEntity();
                final String epiNum = info.getString("yrpg_epinum");
                final String key = info.getString("yrpg_key");
                final QFilter q = new QFilter("yrpg_epinum", "=", epiNum);
                q.and("yrpg_key", "=", key);
                // A match needs both yrpg_epinum and yrpg_key; a pair that differs in either field
                // passes.
                if (QueryServiceHelper.exists("yrpg_quesnaire_retail_db", q.toArray())) {
                    addErrorMessage(this.dataEntities[0], "请勿重复提交");
                }
            }
        });
    }

    @Override
    public void endOperationTransaction(final EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // Only the first entity is scored and recorded.
        final DynamicObject info = e.getDataEntities()[0];
        final String answer1 = info.getString("yrpg_radiogroup");
        final String answer2 = info.getString("yrpg_radiogroup1");
        final String answer3 = info.getString("yrpg_radiogroup2");
        final String answer4 = info.getString("yrpg_radiogroup3");
        final String answer5 = info.getString("yrpg_radiogroup4");
        final String answer6 = info.getString("yrpg_radiogroup5");
        final String answer7 = info.getString("yrpg_radiogroup6");
        final String answer8 = info.getString("yrpg_radiogroup7");

        final DynamicObject scoreInfo = BusinessDataServiceHelper.newDynamicObject("yrpg_questionnaire_score");
        scoreInfo.set("yrpg_epinum", info.get("yrpg_epinum"));
        scoreInfo.set("yrpg_type", "D");
        // Questions three and six are worth 20 and the rest 10, each for answer "1". So all "1"
        // answers give 2 × 20 + 6 × 10 = 100; unrecognised or null answers add nothing.
        int score = 0;
        if ("1".equals(answer1)) {
            score += 10;
        }
        // On question two, either "1" or "2" earns the 10 points.
        if ("1".equals(answer2)) {
            score += 10;
        } else if ("2".equals(answer2)) {
            score += 10;
        }
        if ("1".equals(answer3)) {
            score += 20;
        }
        if ("1".equals(answer4)) {
            score += 10;
        }
        if ("1".equals(answer5)) {
            score += 10;
        }
        if ("1".equals(answer6)) {
            score += 20;
        }
        if ("1".equals(answer7)) {
            score += 10;
        }
        if ("1".equals(answer8)) {
            score += 10;
        }
        scoreInfo.set("yrpg_score", score);
        // The score is saved first so that its id is available for yrpg_scoreid on the answer
        // record.
        SaveServiceHelper.save(new DynamicObject[]{scoreInfo});
        final DynamicObject quesNaireRetailInfo = BusinessDataServiceHelper
            .newDynamicObject("yrpg_quesnaire_retail_db");
        quesNaireRetailInfo.set("yrpg_epinum", info.get("yrpg_epinum"));
        quesNaireRetailInfo.set("yrpg_key", info.get("yrpg_key"));
        quesNaireRetailInfo.set("yrpg_scoreid", scoreInfo.getLong("id"));
        quesNaireRetailInfo.set("yrpg_answer1", answer1);
        quesNaireRetailInfo.set("yrpg_answer2", answer2);
        quesNaireRetailInfo.set("yrpg_answer3", answer3);
        quesNaireRetailInfo.set("yrpg_answer4", answer4);
        quesNaireRetailInfo.set("yrpg_answer5", answer5);
        quesNaireRetailInfo.set("yrpg_answer6", answer6);
        quesNaireRetailInfo.set("yrpg_answer7", answer7);
        quesNaireRetailInfo.set("yrpg_answer8", answer8);
        SaveServiceHelper.save(new DynamicObject[]{quesNaireRetailInfo});
    }

}
