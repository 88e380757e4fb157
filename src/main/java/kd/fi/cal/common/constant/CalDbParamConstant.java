package kd.fi.cal.common.constant;

/**
 * Keys of the module's database parameters (records of {@code cal_dbparam}).
 */
public class CalDbParamConstant {

    /** Switch: an entry of a price-drop setting gives either the drop scale or the net realizable value, not both. */
    public static final String FALLPRICE_SCALE_CHECK = "fallprice_scale_check";

    /** Switch: the new bill group model (re-sorting by cost account, asynchronously) is in use. */
    public static final String BIZGROUP_MODEL = "bizgroup_model";

    /** Switch: balances are kept in the new, compressed balance model ({@code cal_bal}). */
    public static final String CAL_BAL_DATA_COMPRESSION = "cal_bal_data_compression";

    /** Switch: audited bill entries are split into the in-time calculation buffer pool. */
    public static final String ENTRY_SPLIT_INTIME_CAL = "entry_split_intime_cal";
}
