package rims.swocwl.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One row of the local send history, keyed by the observation's measure time. sendDate stays 0
 * until the send completes.
 */
@DatabaseTable(tableName = "history")
public class HistoryDao {
    @DatabaseField(id = true, columnName = "measureDate")
    public long measureDate;
    @DatabaseField
    public double depth;
    @DatabaseField
    public long sendDate;

    public HistoryDao() {
    }
}
