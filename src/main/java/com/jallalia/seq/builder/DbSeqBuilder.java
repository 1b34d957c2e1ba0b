/*
 * Builds a Sequence whose values come from ranges stored in a database table. build creates the
 * range manager and runs init first, so the table exists before any range is asked for. It then
 * hands that manager to a new DefaultRangeSequence, so each build call gets its own manager and
 * sequence.
 */
package com.jallalia.seq.builder;

import com.jallalia.seq.range.DbSeqRangeMgr;
import com.jallalia.seq.range.SeqRangeMgr;
import com.jallalia.seq.sequence.DefaultRangeSequence;
import com.jallalia.seq.sequence.Sequence;

import javax.sql.DataSource;

/**
 * builds a sequence whose ranges come from a database table.
 */
public class DbSeqBuilder implements SeqBuilder {

    private final DataSource dataSource;

    /**
     * the number of values in one range.
     */
    private final int step;

    public DbSeqBuilder(DataSource dataSource, int step) {
        this.dataSource = dataSource;
        this.step = step;
    }

    @Override
    public Sequence build() {
        SeqRangeMgr seqRangeMgr = new DbSeqRangeMgr(dataSource, step);
        // Must run before the sequence draws a range, because nextRange assumes the seq_range
        // table already exists.
        seqRangeMgr.init();
        Sequence sequence = new DefaultRangeSequence();
        sequence.setSeqRangeMgr(seqRangeMgr);
        return sequence;
    }
}
