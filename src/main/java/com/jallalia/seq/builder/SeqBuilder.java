package com.jallalia.seq.builder;

import com.jallalia.seq.sequence.Sequence;

/**
 * the seq builder
 *
 */
public interface SeqBuilder {

    /**
     * build the seq
     */
    Sequence build();
}
