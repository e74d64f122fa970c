package com.dalvinia.process;

import java.io.IOException;
import java.io.LineNumberReader;
import java.util.StringTokenizer;

/**
 * Parses the process list output on Windows.
 */
class WindowsProcessListParser extends ProcessListParser {
    /**
     * Column widths come from the "==" separator row, assuming one space between columns. For
     * example, "==== =====" gives name length 4, id start 5 and id length 5. At end of input the
     * widths stay unchanged.
     */
    @Override
    void readHeader(LineNumberReader reader_) throws IOException {
        _name_start = 0;
        String line = reader_.readLine();
        if (line == null) {
            return;
        }
        while (!line.startsWith("==")) {
            line = reader_.readLine();
            if (line == null) {
                return;
            }
        }
        StringTokenizer st = new StringTokenizer(line, " ");
        // the first token is the process name
        _name_length = st.nextToken().length();
        // the second token is the process id
        _id_start = _name_length + 1;
        _id_length = st.nextToken().length();
    }
}
