/*
 * Lets the user choose one of four questionnaires. registerListener subscribes to four buttons,
 * and click maps the pressed button to a form id. It then opens that form as a mobile page that
 * replaces the home page, forwarding the epinum custom parameter this chooser was itself opened
 * with.
 */
package yrpg.slm.bllc.plugin.form;

import java.util.EventObject;

import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 选择按钮切换对应问券的表单插件
 *
 */
public class QuestionnaireSelectFormPlugin extends AbstractFormPlugin {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //注册按钮点击监听
        this.addClickListeners("yrpg_next", "yrpg_next1", "yrpg_next2", "yrpg_next3");
    }

    @Override
    public void click(EventObject evt) {

        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Stays empty only if the clicked key is none of the four; registerListener subscribes
        // just these four, so one branch is expected to match.
        String formId = "";
        if ("yrpg_next".equals(key)) {
            formId = "yrpg_questionnaire_custom";
        } else if ("yrpg_next1".equals(key)) {
            formId = "yrpg_questionnaire_shop";
        } else if ("yrpg_next2".equals(key)) {
            formId = "yrpg_questionnaire_base";
        } else if ("yrpg_next3".equals(key)) {
            formId = "yrpg_questionnaire_retail";
        }
        // Read from this view's own show parameter on every click, so each opened questionnaire
        // receives the same value the chooser got.
        String epinum = (String) this.getView().getFormShowParameter().getCustomParam("epinum");
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.ReplaceHomePage);
        showParameter.setCustomParam("epinum", epinum);
        this.getView().showForm(showParameter);
    }

}
