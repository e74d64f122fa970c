package com.dalvinia.process;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parses a process list laid out in columns: the header gives where the name and the process id
 * stand in each row.
 */
public abstract class ProcessListParser {
    abstract void readHeader(LineNumberReader reader_) throws IOException;

    /**
     * @return each process id with its name, in list order
     */
    public Map<Integer, String> parse(Reader list_) throws IOException {
        LineNumberReader reader = new LineNumberReader(list_);
        readHeader(reader);
        Map<Integer, String> processes = new LinkedHashMap<Integer, String>();
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String name = line.substring(_name_start, Math.min(_name_start + _name_length, line.length())).trim();
            String id = line.substring(_id_start, Math.min(_id_start + _id_length, line.length())).trim();
            processes.put(Integer.valueOf(id), name);
        }
        return processes;
    }

    int _name_start;
    int _name_length;
    int _id_start;
    int _id_length;
}
