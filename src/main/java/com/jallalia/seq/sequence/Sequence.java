package com.jallalia.seq.sequence;

import com.jallalia.seq.range.SeqRangeMgr;

/**
 * the sequence interface
 */
public interface Sequence {

    /**
     * get the next sequence.
     *
     * @param name sequence name
     * @return the next value
     * @throws RuntimeException runtime exception
     */
    long nextValue(String name) throws RuntimeException;

    /**
     * get the next sequence.
     *
     * @param bizCode sequence name
     * @return the next value
     * @throws RuntimeException runtime exception
     */
    long bizValue(String bizCode) throws RuntimeException;


    /**
     * get the next number built from name, date and sequence value.
     *
     * @param name    sequence name
     * @param pattern date pattern and number format, separated by '-'
     * @return the next number
     */
    String nextNo(String name, String pattern);

    /**
     * set the seq range manager
     *
     * @param seqRangeMgr seq range manager
     */
    void setSeqRangeMgr(SeqRangeMgr seqRangeMgr);
}
