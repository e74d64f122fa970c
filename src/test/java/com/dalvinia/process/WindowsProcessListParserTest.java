/*
 * Checks that WindowsProcessListParser takes each row's name and process id from the columns
 * marked by the header and its separator line.
 */
package com.dalvinia.process;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class WindowsProcessListParserTest {

    @Test
    void readsNameAndIdByTheSeparatorColumns() throws Exception {
        // The leading empty line and the blank row between entries are skipped; id "0" parses to
        // 0, and the map keeps the list order.
        String list = "\r\nImage Name                     PID Session Name        Session#    Mem Usage\r\n"
                + "========================= ======== ================ =========== ============\r\n"
                + "System Idle Process              0 Services                   0          8 K\r\n"
                + "\r\n"
                + "svchost.exe                   1234 Services                   0     12,345 K\r\n";
        assertEquals("{0=System Idle Process, 1234=svchost.exe}",
                new WindowsProcessListParser().parse(new StringReader(list)).toString());
    }

    @Test
    void readsNoRowsWithoutASeparator() throws Exception {
        // A message line in place of a table gives an empty map rather than an error.
        assertEquals("{}", new WindowsProcessListParser().parse(new StringReader("INFO: No tasks are running.\r\n")).toString());
    }
}
