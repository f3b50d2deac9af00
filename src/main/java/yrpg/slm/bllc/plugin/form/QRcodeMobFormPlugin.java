/*
 * Builds the same guest link as QRcodeFormPlugin, from the context URL, the data account and
 * epinum, and sets it on the QR code. The epiName-based title goes into the yrpg_title label
 * instead of the form title.
 */
package yrpg.slm.bllc.plugin.form;

import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.control.Label;
import kd.bos.form.control.QRCode;
import kd.bos.form.plugin.AbstractFormPlugin;

public class QRcodeMobFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {

        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        String epiNum = (String) params.get("epinum");
        String epiName = (String) params.get("epiName");

        QRCode code = this.getView().getControl("yrpg_qrcodeap");
        String domainUrl = System.getProperty("domain.contextUrl");

        // Strips one trailing slash so the URL has a single slash before mobile.html.
        if (domainUrl.endsWith("/")) {
            domainUrl = domainUrl.substring(0, domainUrl.length() - 1);
        }
        String accountId = RequestContext.get().getAccountId();
        String url = domainUrl + "/mobile.html?form=yrpg_quesnaire_select&userId=guest&accountId=" + accountId + "&epinum=" + epiNum;
        code.setUrl(url);

        Label yrpgTitle = this.getView().getControl("yrpg_title");
        yrpgTitle.setText(epiName + "活动二维码");

    }

}
