/*
 * Fills a new retail representative questionnaire record when it is created. It copies the
 * caller's epinum into yrpg_epinum and stamps a random UUID into yrpg_key. It then writes the
 * title into yrpg_labelap and eight question texts into yrpg_labelap2 through yrpg_labelap9.
 */
package yrpg.slm.bllc.plugin.form;

import java.util.EventObject;
import java.util.Map;
import java.util.UUID;

import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @Description 零售代表表单插件类
 */
public class Questionnaire4RetailFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        String epiNum = (String) params.get("epinum");  //收集表的编号
        // Links the answer to the collection form named by the epinum show parameter.
        this.getModel().setValue("yrpg_epinum",epiNum);

        // A new random UUID is generated for every new record, so each submission gets a distinct
        // key.
        String key = UUID.randomUUID().toString();
        this.getModel().setValue("yrpg_key",key);

        Label label = this.getView().getControl("yrpg_labelap");
        label.setText("零售代表调查问卷");

        // As in the base questionnaire, questions start at yrpg_labelap2 and yrpg_labelap1 is left
        // untouched.
        Label label2 = this.getView().getControl("yrpg_labelap2");
        label2.setText("01、基层学术专员是否有按时提供HCP的活动安排？");

        Label label3 = this.getView().getControl("yrpg_labelap3");
        label3.setText("02、HCP安排有无变动，如有，是否有提前3天提供备选方案？");

        Label label4 = this.getView().getControl("yrpg_labelap4");
        label4.setText("03、基层学术专员是否陪同HCP至少提前10分钟到场？");

        Label label5 = this.getView().getControl("yrpg_labelap5");
        label5.setText("04、基层学术专员是否配合HCP及零售代表、店员做好产品推介工作？");

        Label label6 = this.getView().getControl("yrpg_labelap6");
        label6.setText("05、HCP是否有按约定完成活动安排？");

        Label label7 = this.getView().getControl("yrpg_labelap7");
        label7.setText("06、HCP是否配合零售代表，学习门店基础信息及相关产品知识？");

        Label label8 = this.getView().getControl("yrpg_labelap8");
        label8.setText("07、HCP对顾客是否足够耐心、热情？");

        Label label9 = this.getView().getControl("yrpg_labelap9");
        label9.setText("08、HCP的专业水平是否满足要求？");
    }
}
