/*
 * Tests built sequences against an in-memory H2 database, a fresh one for each test instance. Step
 * 3 makes a refill happen after every three values. The sql helper runs raw statements to seed or
 * inspect the seq_range table directly.
 */
package com.jallalia.seq.builder;

import com.jallalia.seq.sequence.Sequence;
import com.jallalia.seq.util.DateUtils;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/**
 * tests of the sequences that DbSeqBuilder builds, on H2 in memory.
 */
class DbSeqBuilderTest {

    /**
     * JUnit makes a new instance per test, so this static counter gives each test its own database
     * name. DB_CLOSE_DELAY=-1 keeps a memory database alive after its last connection closes.
     */
    private static int databases;

    private final JdbcDataSource dataSource = new JdbcDataSource();

    private final Sequence sequence;

    DbSeqBuilderTest() {
        dataSource.setURL("jdbc:h2:mem:seq" + databases++ + ";DB_CLOSE_DELAY=-1");
        sequence = new DbSeqBuilder(dataSource, 3).build();
    }

    private long sql(String sql) throws Exception {
        try (Connection conn = dataSource.getConnection()) {
            Statement st = conn.createStatement();
            ResultSet rs = st.execute(sql) ? st.getResultSet() : null;
            // Returns the first column of the first row, or 0 for updates and empty results.
            return rs != null && rs.next() ? rs.getLong(1) : 0;
        }
    }

    @Test
    void nextValueRunsOnAcrossRefillsPerNameAndDay() throws Exception {
        // Ten values at step 3 span four ranges, so the test expects the row named by today plus
        // "a" to hold 12.
        for (long i = 1; i <= 10; i++) {
            assertEquals(i, sequence.nextValue("a"));
        }
        assertEquals(1, sequence.nextValue("b"));
        assertEquals(12, sql("SELECT seq_value FROM seq_range WHERE seq_name = '" + DateUtils.day() + "a'"));
    }

    @Test
    void bizValueCarriesOnApartFromNextValue() throws Exception {
        sequence.nextValue("a");
        assertEquals(1, sequence.bizValue("a"));
        assertEquals(2, sequence.bizValue("a"));
        assertEquals(3, sql("SELECT seq_value FROM seq_range WHERE seq_name = 'a'"));
    }

    @Test
    void nextNoJoinsNameDateAndValue() {
        assertEquals("ORD" + DateUtils.day() + "0001", sequence.nextNo("ORD", "yyyyMMdd-%04d"));
        assertEquals("ORD" + DateUtils.day() + "0002", sequence.nextNo("ORD", "yyyyMMdd-%04d"));
    }

    @Test
    void twoSequencesOnOneTableNeverRepeatAValue() {
        // Both sequences share one table, and the conditional update gives each one separate
        // ranges, so all 40 values must differ.
        Sequence other = new DbSeqBuilder(dataSource, 3).build();
        Set<Long> values = new HashSet<>();
        for (int i = 0; i < 20; i++) {
            assertTrue(values.add(sequence.bizValue("a")));
            assertTrue(values.add(other.bizValue("a")));
        }
    }

    @Test
    void valuePastLongMaxThrowsOverflow() throws Exception {
        // Seeding Long.MAX_VALUE makes oldValue plus step wrap around; the test expects an
        // exception whose message starts "Sequence value overflow".
        sql("INSERT INTO seq_range VALUES ('big', " + Long.MAX_VALUE + ")");
        RuntimeException e = assertThrows(RuntimeException.class, () -> sequence.bizValue("big"));
        assertTrue(e.getMessage().startsWith("Sequence value overflow"));
    }

    @Test
    void sqlFailureComesBackAsRuntimeException() {
        // A 200-character name exceeds VARCHAR(128), so the insert fails, the reread finds no row,
        // and the error comes back wrapped. The timeout keeps the test from hanging in the retry
        // loop.
        String tooLong = String.format("%200s", "a");
        assertThrows(RuntimeException.class,
                () -> assertTimeoutPreemptively(Duration.ofSeconds(5), () -> sequence.bizValue(tooLong)));
    }
}
