/*
 * Fills a newly created shop questionnaire form. It copies the epinum value passed in by the
 * opening form into the yrpg_epinum field, then writes a title, an introductory paragraph and
 * eight numbered questions into fixed label controls, so the question wording is set from code and
 * not from the form layout.
 */
package yrpg.slm.bllc.plugin.form;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

public class Questionnaire4ShopFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // If the opener passed no epinum, get returns null and the field is set to null; a
        // non-String value would fail this cast with ClassCastException.
        String epiNum = (String) params.get("epinum");
        this.getModel().setValue("yrpg_epinum", epiNum);
        Label label = this.getView().getControl("yrpg_labelap");
        label.setText("店长店员调查问卷");
        Label label1 = this.getView().getControl("yrpg_labelap1");
        label1.setText("为更好的服务广大顾客、增进活动质量，今特意向您作出调查，希望您在百忙时间里能够抽出几分钟帮我们完成这份答卷，我们将不胜感激！");
        Label label2 = this.getView().getControl("yrpg_labelap2");
        // Question numbers run 01 to 08 on labels yrpg_labelap2 to yrpg_labelap9, so each label
        // suffix is the question number plus one, e.g. question 05 is yrpg_labelap6.
        label2.setText("01、连锁总部是否有将本场活动通知提前下发至具体门店？");
        Label label3 = this.getView().getControl("yrpg_labelap3");
        label3.setText("02、今天这场活动时间内客流量是否会比平时多？");
        Label label4 = this.getView().getControl("yrpg_labelap4");
        label4.setText("03、经过宣传后是否有顾客被这场活动以及医生所吸引，前来门店？");
        Label label5 = this.getView().getControl("yrpg_labelap5");
        label5.setText("04、零售代表和学术专员是否有配合医生对门店药品进行推介工作？");
        Label label6 = this.getView().getControl("yrpg_labelap6");
        label6.setText("05、您对参与健康咨询的医生的专业水平和服务态度满意吗？");
        Label label7 = this.getView().getControl("yrpg_labelap7");
        label7.setText("06、您后续愿意主动向总部申请在您的门店继续开展更多类似活动吗？");
        Label label8 = this.getView().getControl("yrpg_labelap8");
        label8.setText("07、您更倾向于我们医生来配合开展哪些形式的活动？");
        Label label9 = this.getView().getControl("yrpg_labelap9");
        label9.setText("08、您认为本次活动有哪些方面可以进一步改进，对于活动的时间安排、地点选择、宣传方式及活动类型等方面，您有什么具体的建议？健康咨询活动中的哪些因素影响了顾客的购买决策？");
    }

}
