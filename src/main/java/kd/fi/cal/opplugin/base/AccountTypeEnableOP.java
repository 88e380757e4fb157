package kd.fi.cal.opplugin.base;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.cal.opplugin.validator.AccountTypeDuplicateValidator;

/**
 * Enable of account type settings. An enabled setting takes effect as an audited one does: each
 * entry's value is written back to the cost records of its materials in the range, and the cost
 * account is re-sorted ({@link #doAudit(DynamicObject)}). A setting whose range and material (or
 * material group) another enabled setting already holds is refused.
 */
public class AccountTypeEnableOP extends AccountTypeAuditOrUnAuditOP {

    /** The entity of the settings, where the duplicate check looks for enabled ones. */
    public String getMainEntityName() {
        return "cal_bd_accounttype";
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The parent's validators are added first, then the duplicate check.
        super.onAddValidators(e);
        AccountTypeDuplicateValidator validator = new AccountTypeDuplicateValidator();
        // The check looks in the entity that getMainEntityName returns, so a subclass that
        // overrides the name moves the check with it.
        validator.setEntity(getMainEntityName());
        e.addValidator(validator);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        for (DynamicObject info : e.getDataEntities()) {
            // Once per enabled setting, before the parent's own end-of-transaction step.
            doAudit(info);
        }
        super.endOperationTransaction(e);
    }
}
