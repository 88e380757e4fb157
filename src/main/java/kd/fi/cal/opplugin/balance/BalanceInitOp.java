package kd.fi.cal.opplugin.balance;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.cal.opplugin.validator.BalanceInitValidator;

/**
 * Starts the initialization checks of cal_sysctrlentity: "init" ends initialization, "uninit"
 * reverses it.
 */
public class BalanceInitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Any operation key other than "uninit", "init" included, passes true.
        e.addValidator(new BalanceInitValidator(!"uninit".equals(operateMeta.get("key"))));
    }
}
