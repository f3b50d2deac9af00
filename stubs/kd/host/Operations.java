// Stand-in for the Kingdee Cosmic platform: runs an operation on bills through the plug-ins the form registers for it.
package kd.host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Operations {

    /** Runs the operation; returns the error messages, none when it succeeded. */
    public static List<String> execute(String formId, String opKey, DynamicObject... bills) {
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String name : Meta.of(formId).getOperationPlugins(opKey)) {
            try {
                plugins.add((AbstractOperationServicePlugIn) Class.forName(name).newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        List<String> errors = new ArrayList<>();
        try {
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.onPreparePropertys(prepare);
                plugin.onAddValidators(validators);
            }
            ExtendedDataEntity[] entities = new ExtendedDataEntity[bills.length];
            for (int i = 0; i < bills.length; i++) {
                entities[i] = new ExtendedDataEntity(bills[i]);
            }
            for (AbstractValidator validator : validators.getValidators()) {
                validator.setDataEntities(entities);
                validator.validate();
                errors.addAll(validator.getErrorMessages());
            }
            if (!errors.isEmpty()) {
                return errors;
            }
            String status = "submit".equals(opKey) ? "B" : "audit".equals(opKey) ? "C" : "unaudit".equals(opKey) ? "A" : null;
            for (DynamicObject bill : bills) {
                if (status != null && bill.containsProperty("billstatus")) {
                    bill.set("billstatus", status);
                }
            }
            // Any other operation key, delete among them, changes nothing in the store here, while
            // the platform's delete operation removes the bills.
            if (status != null || "save".equals(opKey)) {
                SaveServiceHelper.save(bills);
            }
            // Only these two transaction events reach the plug-ins after validation in this stub;
            // the platform also raises beforeExecuteOperationTransaction and
            // beginOperationTransaction.
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.endOperationTransaction(new EndOperationTransactionArgs(bills));
            }
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.afterExecuteOperationTransaction(new AfterOperationArgs(bills));
            }
        } catch (KDException e) {
            errors.add(e.getMessage());
        }
        return errors;
    }
}
