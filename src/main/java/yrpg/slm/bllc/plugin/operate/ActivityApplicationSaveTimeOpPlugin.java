/*
 * After a save operation's transaction completes, stamps every saved activity application with the
 * current server time in yrpg_feishudate and saves them again. onPreparePropertys adds that field
 * so it is loaded on the operation's entities before it is set.
 */
package yrpg.slm.bllc.plugin.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 活动申请单保存时获取的保存时间的操作插件
 * After成功执行操作，节点保存
 *
 */
public class ActivityApplicationSaveTimeOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("yrpg_feishudate");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            bill.set("yrpg_feishudate", TimeServiceHelper.now());
        }
        // This separate save is needed because the hook runs after the operation's own
        // transaction, so the stamped value would otherwise not be persisted.
        SaveServiceHelper.save(bills);
    }
}
