/*
 * Runs the whole flow once against the host and prints each outcome instead of asserting it. An
 * officer audits an execution bill, opens its QR code from the execute list, and then acts as a
 * customer who scans the code, chooses the customer questionnaire, answers it and submits it
 * twice. Each step feeds the next: the bill's pk selects the list row, the code form's URL gives
 * the event code passed on as epinum, and the select form opens the questionnaire.
 */
package yrpg.slm.bllc.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.host.FormView;
import kd.host.Forms;
import kd.host.Host;
import kd.host.ListView;
import kd.host.Lists;
import kd.host.Operations;
import kd.host.Store;

/**
 * The start (README): an officer's execution bill, its QR code from the execute list, and a customer who scans it,
 * picks the customer questionnaire, answers it and submits it. Run by exec:java with domain.contextUrl set.
 */
public final class Start {

    public static void main(String[] args) {
        long org = Fixture.reset().getLong("id");
        DynamicObject officer = Fixture.save("bos_user", "number", "U0001", "name", "李专员");
        Host.login(officer.getLong("id"), org);
        // The account number becomes the accountId parameter of the QR code URL.
        Host.setAccount("2001");

        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("yrpg_execute");
        bill.set("billno", "EXE-0001");
        bill.set("org", org);
        DynamicObject row = bill.getDynamicObjectCollection("yrpg_plansheet").addNew();
        row.set("yrpg_eventcode", "HD-2024-001-01");
        row.set("yrpg_eventname", "社区义诊");
        // The execute list shows a bill only to a user who executes it, unless that user holds
        // role HD_006, so the officer must be on the row.
        row.getDynamicObjectCollection("yrpg_officers").addNew().set("fbasedataid", officer);
        // An empty message list means the operation was accepted.
        System.out.println("audit: " + (Operations.execute("yrpg_execute", "audit", bill).isEmpty() ? "ok" : "refused"));

        ListView list = Lists.open("yrpg_execute_list");
        list.select(bill.getPkValue());
        // The QR code form opens only when exactly one bill is selected.
        list.clickItem("toolbarap", "yrpg_qrcode");
        FormView code = list.getShownForms().get(0);
        String url = code.getQRCodeUrl("yrpg_qrcodeap");
        System.out.println("forms: " + list.getFormId() + " (" + list.getBills().size() + " bill) -> "
                + code.getFormId() + " \"" + code.getFormTitle() + "\"");
        System.out.println("url: " + url);

        MobileFormShowParameter scanned = new MobileFormShowParameter();
        scanned.setFormId("yrpg_quesnaire_select");
        // The 8 skips the length of "&epinum=", so a URL ending in "&epinum=HD-2024-001-01" gives
        // "HD-2024-001-01".
        scanned.setCustomParam("epinum", url.substring(url.indexOf("&epinum=") + 8));
        FormView select = Forms.open(scanned);
        // The first button opens the customer questionnaire.
        select.click("yrpg_next");
        FormView questionnaire = select.getShownForms().get(0);
        System.out.println("forms: " + select.getFormId() + " -> " + questionnaire.getFormId()
                + " \"" + questionnaire.getLabelText("yrpg_labelap") + "\"");

        // The customer questionnaire has five radio groups; the first has no numeric suffix.
        String[][] answers = {{"yrpg_name", "王女士"}, {"yrpg_phone", "13800000000"}, {"yrpg_radiogroup", "2"},
            {"yrpg_radiogroup1", "1"}, {"yrpg_radiogroup2", "1"}, {"yrpg_radiogroup3", "2"}, {"yrpg_radiogroup4", "1"},
            {"yrpg_textfield", "希望多办几场"}};
        for (String[] answer : answers) {
            questionnaire.getModel().setValue(answer[0], answer[1]);
        }
        // The second submit prints its refusal messages as they are.
        System.out.println("submit: " + (questionnaire.execute("submit").isEmpty() ? "ok" : "refused")
                + ", again: " + questionnaire.execute("submit"));
        for (DynamicObject score : Store.all("yrpg_questionnaire_score")) {
            System.out.println("score: " + score.getString("yrpg_epinum") + " type " + score.getString("yrpg_type")
                    + " = " + score.getInt("yrpg_score"));
        }
    }
}
