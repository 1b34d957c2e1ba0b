/*
 * Hands out blocks of step values per name, keeping one row per name with the last value given
 * out. init must run once before nextRange. nextRange reads the stored value and writes value plus
 * step only if the row still holds what it read, then returns the block in between. A name with no
 * row gets inserted. SQL errors come back as RuntimeException naming the table or the seq name.
 */
package com.jallalia.seq.range;

import javax.sql.DataSource;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * the seq range manager on a database table: one row a seq name, holding the last value handed out.
 */
public class DbSeqRangeMgr implements SeqRangeMgr {

    private final DataSource dataSource;

    /**
     * the number of values in one range.
     */
    private final int step;

    public DbSeqRangeMgr(DataSource dataSource, int step) {
        this.dataSource = dataSource;
        this.step = step;
    }

    @Override
    public void init() {
        try (Connection conn = dataSource.getConnection()) {
            // IF NOT EXISTS makes repeated init calls harmless, such as when several builders
            // share one data source.
            conn.createStatement().execute("CREATE TABLE IF NOT EXISTS seq_range ("
                    + "seq_name VARCHAR(128) NOT NULL PRIMARY KEY, seq_value BIGINT NOT NULL)");
        } catch (SQLException e) {
            throw new RuntimeException("Cannot create table seq_range", e);
        }
    }

    @Override
    public SeqRange nextRange(String seqName) {
        try (Connection conn = dataSource.getConnection()) {
            // Retries until the conditional update wins; if another writer changes the row between
            // the select and the update, the update affects 0 rows and the loop reads the row
            // again.
            for (; ; ) {
                Long oldValue = selectValue(conn, seqName);
                if (null == oldValue) {
                    try {
                        // First range for a new name: the row stores step and the range is
                        // 1..step, so step 3 gives 1..3 with the row at 3.
                        update(conn, "INSERT INTO seq_range (seq_value, seq_name) VALUES (?, ?)", step, seqName);
                        return new SeqRange(1, step);
                    } catch (SQLException e) {
                        // another process added the name first: go on from its row
                        oldValue = selectValue(conn, seqName);
                        // A row now present means another writer inserted first, so control falls
                        // through to the update path with its value. A row still missing means the
                        // failure was not a race, such as a name over 128 characters, so the error
                        // is rethrown.
                        if (null == oldValue) {
                            throw e;
                        }
                    }
                }
                // Example: row at 3 and step 3 give newValue 6 and the range 4..6.
                long newValue = oldValue + step;
                // Matching on oldValue makes this a compare-and-set, so exactly one row changed
                // means this caller alone owns the range.
                if (update(conn, "UPDATE seq_range SET seq_value = ? WHERE seq_name = ? AND seq_value = ?",
                        newValue, seqName, oldValue) == 1) {
                    return new SeqRange(oldValue + 1, newValue);
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("Cannot get the next range of " + seqName, e);
        }
    }

    private Long selectValue(Connection conn, String seqName) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT seq_value FROM seq_range WHERE seq_name = ?")) {
            ps.setString(1, seqName);
            try (ResultSet rs = ps.executeQuery()) {
                // Null means the name has no row yet.
                return rs.next() ? rs.getLong(1) : null;
            }
        }
    }

    /**
     * Binds params in order to placeholders 1..n and returns the number of rows changed.
     */
    private int update(Connection conn, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return ps.executeUpdate();
        }
    }
}
