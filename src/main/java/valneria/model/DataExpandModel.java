package valneria.model;

/**
 * Mutable state for one expandable row: check and enable flags, label, selected index, size, count
 * and the EAction it triggers.
 */
public class DataExpandModel {
    public boolean isChecked = false;
    public boolean isEnabled = false;
    public String label;
    public int selectedIndex;
    public int width, height, count;
    /**
     * Starts as None until a caller assigns another action.
     */
    public EAction action = EAction.None;

    public enum EAction {
        None,
        Pay,
        Store,
        Achievement,
        CyclePay,
        DatabaseMneu,
        CWCloud,
        BackupDB,
        RestoreDB,
        ExportCSV,
        ExportExcel,
        FAQ,
        MAGAZINE,
        COUPON,
        LineJoin,
    }
}
