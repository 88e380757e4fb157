package kd.fi.cal.opplugin.base;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * Common audit/unaudit plug-in of the module's base data. An audit-type operation writes the
 * current user and the time into the fields named by {@link #getApproverName()} and
 * {@link #getApprovetimeName()}; an unaudit-type operation clears them. The operation's own
 * action stores them. Other operation types (such as disable) leave them alone.
 */
public class CalBaseAuditOrUnAuditOP extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Loads the approver fields with the records so they exist to be set in the transaction.
        e.getFieldKeys().add(getApproverName());
        e.getFieldKeys().add(getApprovetimeName());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String type = (String) operateMeta.get("type");
        boolean audit = "audit".equals(type);
        // Only "audit" and "unaudit" touch the fields; any other type returns here.
        if (!audit && !"unaudit".equals(type)) {
            return;
        }
        // Unaudit writes null, which clears both fields.
        Long approver = audit ? Long.valueOf(RequestContext.get().getUserId()) : null;
        // The time is taken once, so every record of one operation gets the same approve time.
        Date approveTime = audit ? TimeServiceHelper.now() : null;
        for (DynamicObject info : e.getDataEntities()) {
            info.set(getApproverName(), approver);
            info.set(getApprovetimeName(), approveTime);
        }
    }

    /** The field that receives the approver (a user). */
    public String getApproverName() {
        // A subclass overriding this also changes the field that is loaded in onPreparePropertys.
        return "approver";
    }

    /** The field that receives the approve time. */
    public String getApprovetimeName() {
        return "approvetime";
    }
}
