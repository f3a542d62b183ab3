// Part of the replacement server (see ReplacementServer): counts the rows of one table in an
// uploaded SQLite database file by walking its b-trees (file format of sqlite.org/fileformat.html),
// so the cloud's upload history can say how many records a backup holds without a JDBC driver.
// Only the main database file is read: rows still in a write-ahead log are not in the upload.
package replacementserver;

import java.nio.charset.StandardCharsets;

final class SqliteRows {
    private final byte[] db;
    private final int pageSize;

    private SqliteRows(byte[] db, int pageSize) {
        this.db = db;
        this.pageSize = pageSize;
    }

    /** The number of rows of the table, or -1 when the file is no SQLite database or lacks it. */
    static int count(byte[] db, String table) {
        try {
            if (db.length < 100 || !new String(db, 0, 15, StandardCharsets.US_ASCII).equals("SQLite format 3")) return -1;
            int pageSize = ((db[16] & 0xff) << 8) | (db[17] & 0xff);
            SqliteRows file = new SqliteRows(db, pageSize == 1 ? 65536 : pageSize);
            // Page 1 is the root of sqlite_master: type, name, tbl_name, rootpage, sql.
            long root = file.findRootPage(1, table);
            return root > 0 ? file.countRows((int) root) : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private int pageStart(int page) {
        return (page - 1) * pageSize;
    }

    /** Where the b-tree page header starts: page 1 has the 100-byte file header before it. */
    private int headerStart(int page) {
        return pageStart(page) + (page == 1 ? 100 : 0);
    }

    private long findRootPage(int page, String table) {
        int h = headerStart(page);
        int type = db[h] & 0xff;
        int cells = u16(h + 3);
        if (type == 0x05) {
            for (int k = 0; k < cells; k++) {
                long root = findRootPage((int) u32(pageStart(page) + u16(h + 12 + 2 * k)), table);
                if (root > 0) return root;
            }
            return findRootPage((int) u32(h + 8), table);
        }
        for (int k = 0; k < cells; k++) {
            int cell = pageStart(page) + u16(h + 8 + 2 * k);
            long[] v = varint(cell);            // payload size
            v = varint((int) v[1]);             // rowid
            Object[] columns = record((int) v[1], 4);
            if ("table".equals(columns[0]) && table.equals(columns[1])) return (Long) columns[3];
        }
        return -1;
    }

    private int countRows(int page) {
        int h = headerStart(page);
        int type = db[h] & 0xff;
        int cells = u16(h + 3);
        if (type == 0x0d) return cells;
        if (type != 0x05) throw new IllegalStateException("not a table b-tree page");
        int rows = countRows((int) u32(h + 8));
        for (int k = 0; k < cells; k++) {
            rows += countRows((int) u32(pageStart(page) + u16(h + 12 + 2 * k)));
        }
        return rows;
    }

    /** The first n columns of the record at offset: Strings, Longs or null for other types. */
    private Object[] record(int offset, int n) {
        long[] headerSize = varint(offset);
        int typePos = (int) headerSize[1];
        int valuePos = offset + (int) headerSize[0];
        Object[] columns = new Object[n];
        for (int k = 0; k < n && typePos < offset + headerSize[0]; k++) {
            long[] t = varint(typePos);
            typePos = (int) t[1];
            long serial = t[0];
            int size;
            if (serial >= 1 && serial <= 6) {
                size = new int[]{0, 1, 2, 3, 4, 6, 8}[(int) serial];
                long value = db[valuePos];      // big-endian, sign from the first byte
                for (int b = 1; b < size; b++) value = (value << 8) | (db[valuePos + b] & 0xff);
                columns[k] = value;
            } else if (serial == 8 || serial == 9) {
                size = 0;
                columns[k] = serial - 8;
            } else if (serial >= 12) {
                size = (int) ((serial - 12) / 2);
                if (serial % 2 == 1) columns[k] = new String(db, valuePos, size, StandardCharsets.UTF_8);
            } else {
                size = serial == 7 ? 8 : 0;
            }
            valuePos += size;
        }
        return columns;
    }

    /** {value, offset after it} of the varint at offset. */
    private long[] varint(int offset) {
        long value = 0;
        for (int k = 0; k < 9; k++) {
            int b = db[offset + k] & 0xff;
            if (k == 8) return new long[]{(value << 8) | b, offset + 9};
            value = (value << 7) | (b & 0x7f);
            if ((b & 0x80) == 0) return new long[]{value, offset + k + 1};
        }
        throw new IllegalStateException();
    }

    private int u16(int offset) {
        return ((db[offset] & 0xff) << 8) | (db[offset + 1] & 0xff);
    }

    private long u32(int offset) {
        return ((long) u16(offset) << 16) | u16(offset + 2);
    }
}
