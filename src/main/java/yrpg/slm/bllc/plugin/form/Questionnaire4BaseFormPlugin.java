/*
 * Fills a new grass-roots academic specialist questionnaire record when it is created. It copies
 * the caller's epinum into yrpg_epinum and stamps a random UUID into yrpg_key. It then writes the
 * title into yrpg_labelap and nine question texts into yrpg_labelap2 through yrpg_labelap10.
 */
package yrpg.slm.bllc.plugin.form;

import java.util.EventObject;
import java.util.Map;
import java.util.UUID;

import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @Description 基层学术专员表单插件类
 */
public class Questionnaire4BaseFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        String epiNum = (String) params.get("epinum");  //收集表的编号
        // Ties the new answer to the collection form identified by the epinum show parameter.
        this.getModel().setValue("yrpg_epinum",epiNum);

        // A fresh random UUID is made for each new record, so each submission gets its own key.
        String key = UUID.randomUUID().toString();
        this.getModel().setValue("yrpg_key",key);

        Label label = this.getView().getControl("yrpg_labelap");
        label.setText("基层学术专员调查问卷");

        // Question labels start at yrpg_labelap2; yrpg_labelap1 is not set here.
        Label label2 = this.getView().getControl("yrpg_labelap2");
        label2.setText("01、零售代表是否有在活动开始前10分钟对HCP及基层学术专员进行门店基本信息及相关产品知识的培训？");

        Label label3 = this.getView().getControl("yrpg_labelap3");
        label3.setText("02、零售代表是否有提前准备好坐诊物料？");

        Label label4 = this.getView().getControl("yrpg_labelap4");
        label4.setText("03、零售代表是否有协助店员提前进行活动宣传邀约？");

        Label label5 = this.getView().getControl("yrpg_labelap5");
        label5.setText("04、零售代表是否有配合HCP进行产品推介？");

        Label label6 = this.getView().getControl("yrpg_labelap6");
        label6.setText("05、店员是否有配合零售代表及基层学术专员提前做好活动准备工作（场地布置、宣传材料准备）及宣传工作？");

        Label label7 = this.getView().getControl("yrpg_labelap7");
        label7.setText("06、门店安排有无变动，如有，是否有提前三天提供备选方案？");

        Label label8 = this.getView().getControl("yrpg_labelap8");
        label8.setText("07、店员是否有及时配合HCP做好引流工作？");

        Label label9 = this.getView().getControl("yrpg_labelap9");
        label9.setText("08、店员是否给患者留下了专业、高效的印象？");

        Label label10 = this.getView().getControl("yrpg_labelap10");
        label10.setText("09、健康咨询活动期间，门店的产品陈列是否吸引了顾客的注意？");
    }
}
