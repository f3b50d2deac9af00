/*
 * Fills a new consumer questionnaire record when it is created. It copies the caller's epinum into
 * yrpg_epinum, then writes the title, an introduction paragraph and six question texts into labels
 * yrpg_labelap through yrpg_labelap7.
 */
package yrpg.slm.bllc.plugin.form;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @Description 消费者表单插件类
 */
public class Questionnaire4CustomFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        String epiNum = (String) params.get("epinum");  //收集表的编号
        // Ties the answer to its collection form; unlike the base and retail questionnaires, no
        // yrpg_key is generated here.
        this.getModel().setValue("yrpg_epinum",epiNum);

        Label label = this.getView().getControl("yrpg_labelap");
        label.setText("顾客调查问卷");

        // yrpg_labelap1 holds the introduction, so question 01 starts at yrpg_labelap2.
        Label label1 = this.getView().getControl("yrpg_labelap1");
        label1.setText("为更好的服务广大顾客、增进活动质量，今特意向您作出调查，希望您在百忙时间里能够抽出几分钟帮我们完成这份答卷，我们将不胜感激！");

        Label label2 = this.getView().getControl("yrpg_labelap2");
        label2.setText("01、您是从什么途径知道今天这家门店有健康咨询活动的？");

        Label label3 = this.getView().getControl("yrpg_labelap3");
        label3.setText("02、您对参与健康咨询的专家的专业水平和服务态度满意吗？");

        Label label4 = this.getView().getControl("yrpg_labelap4");
        label4.setText("03、这家连锁后续还会有多场类似活动，您是否愿意向亲戚朋友宣传？");

        Label label5 = this.getView().getControl("yrpg_labelap5");
        label5.setText("04、您对活动的整体满意度如何？");

        Label label6 = this.getView().getControl("yrpg_labelap6");
        label6.setText("05、通过本次活动，您是否学到了新的健康知识或技能？");

        Label label7 = this.getView().getControl("yrpg_labelap7");
        label7.setText("06、您认为本次活动有哪些方面可以进一步改进，对于活动的时间安排、地点选择、宣传方式及活动类型等方面，您有什么具体的建议？(500字以内)");

    }
}
