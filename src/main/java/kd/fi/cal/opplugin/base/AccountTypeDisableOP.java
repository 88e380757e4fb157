package kd.fi.cal.opplugin.base;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
 * Disable of account type settings. A disabled setting stops taking effect as an unaudited one
 * does: the range's own value is written back to the cost records of the materials of every
 * entry, and the sort results are rebuilt ({@link #doUnAudit(DynamicObject)}).
 */
public class AccountTypeDisableOP extends AccountTypeAuditOrUnAuditOP {

    /** The entity of the settings that this operation disables; a subclass names its own. */
    public String getMainEntityName() {
        // Also names the entity read by the checks of the parent.
        return "cal_bd_accounttype";
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        for (DynamicObject info : e.getDataEntities()) {
            // Once per disabled setting, before the parent's own end-of-transaction step.
            doUnAudit(info);
        }
        super.endOperationTransaction(e);
    }
}
