/*
 * Command-line demo that builds one sequence on a MariaDB data source. For each name argument it
 * prints one value from nextValue, one from bizValue and one from nextNo. It needs at least two
 * arguments, and args[1] must parse as an int.
 */
package com.jallalia.seq.builder;

import com.jallalia.seq.sequence.Sequence;
import org.mariadb.jdbc.MariaDbDataSource;

/**
 * example: draws numbers from a MariaDB server; the arguments are the JDBC URL, the step, then the names.
 */
public class SeqExample {

    public static void main(String[] args) throws Exception {
        Sequence sequence = new DbSeqBuilder(new MariaDbDataSource(args[0]), Integer.parseInt(args[1])).build();
        for (int i = 2; i < args.length; i++) {
            String name = args[i];
            System.out.println(name + " " + sequence.nextValue(name) + " " + sequence.bizValue(name) + " "
                    + sequence.nextNo(name, "yyyyMMdd-%04d"));
        }
    }
}
