package com.jallalia.seq.range;

/**
 * the seq range manager.
 *
 */
public interface SeqRangeMgr {

    /**
     * get the next seq range
     *
     * @param seqName seq name
     * @return the next seq range
     */
    SeqRange nextRange(String seqName);

    /**
     * init
     */
    void init();
}
