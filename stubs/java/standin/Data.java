/*
 * Stand-in for the app's back-end server (used by the tests and the start command; not the real
 * server). Data: loads the plain seed file (stubs/data.txt) into tables.
 *
 * File format: a line "[name]" starts a table; the next line holds the tab-separated column
 * names; each following line is one row (tab-separated, empty cells allowed). Blank lines and
 * lines starting with # are skipped.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Data {

    private final Map<String, List<Map<String, String>>> mTables =
            new LinkedHashMap<String, List<Map<String, String>>>();

    public static Data load(Path file) throws IOException {
        Data data = new Data();
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        String table = null;
        String[] columns = null;
        int lineNo = 0;
        for (String line : lines) {
            lineNo++;
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[") && line.trim().endsWith("]")) {
                table = line.trim().substring(1, line.trim().length() - 1);
                columns = null;
                data.mTables.put(table, new ArrayList<Map<String, String>>());
                continue;
            }
            if (table == null) {
                throw new IOException(file + ":" + lineNo + ": row before any [table]");
            }
            String[] cells = line.split("\t", -1);
            if (columns == null) {
                columns = cells;
                continue;
            }
            if (cells.length > columns.length) {
                throw new IOException(file + ":" + lineNo + ": more cells than columns in [" + table + "]");
            }
            Map<String, String> row = new LinkedHashMap<String, String>();
            for (int i = 0; i < columns.length; i++) {
                row.put(columns[i].trim(), i < cells.length ? cells[i].trim() : "");
            }
            data.mTables.get(table).add(row);
        }
        return data;
    }

    /** The rows of a table (empty if the file has no such table). */
    public List<Map<String, String>> table(String name) {
        List<Map<String, String>> rows = mTables.get(name);
        return rows == null ? Collections.<Map<String, String>>emptyList() : rows;
    }

    /** The rows whose column equals value, for each column/value pair given. */
    public List<Map<String, String>> rows(String name, String... columnValuePairs) {
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        for (Map<String, String> row : table(name)) {
            boolean match = true;
            for (int i = 0; i + 1 < columnValuePairs.length; i += 2) {
                if (!columnValuePairs[i + 1].equals(row.get(columnValuePairs[i]))) {
                    match = false;
                    break;
                }
            }
            if (match) {
                found.add(row);
            }
        }
        return found;
    }

    /** The first matching row, or null. */
    public Map<String, String> row(String name, String... columnValuePairs) {
        List<Map<String, String>> found = rows(name, columnValuePairs);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The given columns of each row. */
    public static List<Object> pick(List<Map<String, String>> rows, String... columns) {
        List<Object> picked = new ArrayList<Object>();
        for (Map<String, String> row : rows) {
            Map<String, Object> out = new LinkedHashMap<String, Object>();
            for (String column : columns) {
                out.put(column, row.get(column));
            }
            picked.add(out);
        }
        return picked;
    }
}
