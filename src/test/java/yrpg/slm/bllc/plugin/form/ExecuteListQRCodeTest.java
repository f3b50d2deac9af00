/*
 * Checks who sees which execution bills in the execute list, when the yrpg_qrcode item opens a
 * code form, and the URL that form encodes. The tests save bills with officer rows, log in as
 * different users, and read the list and the forms it shows. The URL depends on the
 * domain.contextUrl system property and on the host account, and setUp sets both before each test.
 */
package yrpg.slm.bllc.plugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.host.FormView;
import kd.host.Forms;
import kd.host.Host;
import kd.host.ListView;
import kd.host.Lists;
import yrpg.slm.bllc.plugin.Fixture;

/** The execute lists (visibility, the yrpg_qrcode item) and the QR code forms they open. */
public class ExecuteListQRCodeTest {

    /**
     * Id of MR00266, used as the login org.
     */
    private long org;

    @BeforeEach
    public void setUp() {
        org = Fixture.reset().getLong("id");
        // The system property persists across tests in the JVM, and one test below changes it, so
        // each test sets it again.
        System.setProperty("domain.contextUrl", "http://localhost:8080/");
        Host.setAccount("2001");
    }

    /** An execution bill; each array is a plan row's officers (row i has event code code-i). */
    private static DynamicObject bill(String code, DynamicObject[]... rows) {
        // Row i gets event code code-i and name code活动i, counting from 1.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("yrpg_execute");
        bill.set("billstatus", "C");
        for (int i = 0; i < rows.length; i++) {
            DynamicObject row = bill.getDynamicObjectCollection("yrpg_plansheet").addNew();
            row.set("yrpg_eventcode", code + "-" + (i + 1));
            row.set("yrpg_eventname", code + "活动" + (i + 1));
            for (DynamicObject officer : rows[i]) {
                row.getDynamicObjectCollection("yrpg_officers").addNew().set("fbasedataid", officer);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /**
     * Lets each plan row's officers be written as users(...); users() means a row with no
     * officers.
     */
    private static DynamicObject[] users(DynamicObject... users) {
        return users;
    }

    /**
     * Logs in as the user and collects the pk of each bill the list shows, as a sorted set so that
     * order does not matter.
     */
    private TreeSet<Object> visibleTo(DynamicObject user) {
        Host.login(user.getLong("id"), org);
        TreeSet<Object> ids = new TreeSet<>();
        Lists.open("yrpg_execute_list").getBills().forEach(b -> ids.add(b.getPkValue()));
        return ids;
    }

    private static TreeSet<Object> ids(DynamicObject... bills) {
        TreeSet<Object> ids = new TreeSet<>();
        Arrays.stream(bills).forEach(b -> ids.add(b.getPkValue()));
        return ids;
    }

    /**
     * Holding HD_006 shows every bill, even one with no officers. Other users see a bill when any
     * of its rows names them, and holding HD_001 adds nothing.
     */
    @Test
    public void hd006SeesEveryBillOthersOnlyThoseTheyExecute() {
        DynamicObject lead = Fixture.save("bos_user", "number", "lead");
        DynamicObject a = Fixture.save("bos_user", "number", "a");
        DynamicObject b = Fixture.save("bos_user", "number", "b");
        DynamicObject c = Fixture.save("bos_user", "number", "c");
        Fixture.save("perm_userrole", "user", lead, "role", Fixture.save("perm_role", "number", "HD_006"));
        Fixture.save("perm_userrole", "user", c, "role", Fixture.save("perm_role", "number", "HD_001"));
        DynamicObject first = bill("E1", users(a));
        DynamicObject second = bill("E2", users(b), users(lead, a));
        DynamicObject third = bill("E3", users());

        assertEquals(ids(first, second, third), visibleTo(lead));
        assertEquals(ids(first, second), visibleTo(a));
        assertEquals(ids(second), visibleTo(b));
        assertEquals(ids(), visibleTo(c));
    }

    @Test
    public void theQRCodeItemOpensTheCodeOfExactlyOneSelectedBill() {
        DynamicObject lead = Fixture.save("bos_user", "number", "lead");
        Fixture.save("perm_userrole", "user", lead, "role", Fixture.save("perm_role", "number", "HD_006"));
        Host.login(lead.getLong("id"), org);
        DynamicObject first = bill("E1", users(lead), users());
        DynamicObject second = bill("E2", users(lead));
        String[][] lists = {{"yrpg_execute_list", "toolbarap", "yrpg_epi_qrcode"},
            {"yrpg_execute_moblist", "mtoolbarap", "yrpg_epi_mob_qrcode"}};
        for (String[] list : lists) {
            ListView view = Lists.open(list[0]);
            // With nothing selected the item gives the first error; with two bills selected it
            // gives the second error. Neither opens a form.
            view.clickItem(list[1], "yrpg_qrcode");
            view.select(first.getPkValue(), second.getPkValue());
            view.clickItem(list[1], "yrpg_qrcode");
            assertEquals(Arrays.asList("请选择一条记录", "请选择一条记录"), view.getErrorNotifications(), list[0]);
            assertTrue(view.getShownForms().isEmpty(), list[0]);

            // This selection replaces the two-bill selection above.
            view.select(first.getPkValue());
            view.clickItem(list[1], "yrpg_qrcode");
            assertEquals(1, view.getShownForms().size(), list[0]);
            FormView code = view.getShownForms().get(0);
            assertEquals(list[2], code.getFormId());
            assertEquals(ShowType.Modal, code.getFormShowParameter().getOpenStyle().getShowType());
            // Only the first plan row's code and name are passed on, even though E1 has a second
            // row.
            assertEquals("E1-1", code.getFormShowParameter().getCustomParam("epinum"));
            assertEquals("E1活动1", code.getFormShowParameter().getCustomParam("epiName"));
        }
    }

    @Test
    public void theCodeLeadsToTheQuestionnaireChoiceOfTheEvent() {
        // A context URL with or without a trailing slash must give exactly one slash before
        // mobile.html.
        for (String setting : new String[]{"http://localhost:8080/", "http://localhost:8080"}) {
            System.setProperty("domain.contextUrl", setting);
            // The URL is the context URL, then mobile.html with the select form, the guest user,
            // the account and the epinum.
            String url = "http://localhost:8080/mobile.html?form=yrpg_quesnaire_select&userId=guest&accountId=2001&epinum=E7-1";
            FormView pc = Forms.open(codeForm("yrpg_epi_qrcode"));
            assertEquals(url, pc.getQRCodeUrl("yrpg_qrcodeap"), setting);
            assertEquals("义诊活动二维码", pc.getFormTitle());
            // The mobile form shows its title in a label, not as the form title.
            FormView mobile = Forms.open(codeForm("yrpg_epi_mob_qrcode"));
            assertEquals(url, mobile.getQRCodeUrl("yrpg_qrcodeap"), setting);
            assertEquals("义诊活动二维码", mobile.getLabelText("yrpg_title"));
        }
    }

    /**
     * Builds the same parameters the list passes when it opens a code form.
     */
    private static MobileFormShowParameter codeForm(String formId) {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam("epinum", "E7-1");
        parameter.setCustomParam("epiName", "义诊");
        return parameter;
    }
}
