/*
 * Answers a fetch request by reading a whole Parquet file, located by the data source's "fetchUrl"
 * property, and returning a filtered, sorted page of its rows. executeFetch opens the file twice:
 * once for the footer's schema and row count, then to turn every record of every row group into a
 * field-name-to-value map through convertParquetValue. Map criteria filter those rows, sortRows
 * orders them using compareValues and isNumeric, and the start/end window picks the page. Any
 * exception in that path yields status -1 with one row holding the message.
 */
package com.belvenix.datasource;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.parquet.ParquetReadOptions;
import org.apache.parquet.column.page.PageReadStore;
import org.apache.parquet.conf.PlainParquetConfiguration;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.convert.GroupRecordConverter;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;
import org.apache.parquet.io.ColumnIOFactory;
import org.apache.parquet.io.InputFile;
import org.apache.parquet.io.MessageColumnIO;
import org.apache.parquet.io.RecordReader;
import org.apache.parquet.io.api.Binary;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.Type;

public class ParquetDataFetch extends DataSource {

    @Override
    public DSResponse executeFetch(DSRequest req) throws Exception {
        DSResponse res = new DSResponse();
        long startRowL = req.getStartRow();
        long endRowL = req.getEndRow();
        List<Map<String, Object>> allRows = new ArrayList<>();
        // Sum of the footer's row-group counts, used only in the log line; the response reports
        // the filtered count instead.
        long totalRows = 0;
        
        try {
            DataSource ds = req.getDataSource();
            String fetchUrl = ds.getProperty("fetchUrl");
            InputFile inputFile = new FileParquetDataSource(new URL(fetchUrl));
            ParquetReadOptions options = new ParquetReadOptions.Builder(new PlainParquetConfiguration()).build();
            MessageType schema;
            
            // The schema must be known before record readers can be built, so the footer is read
            // through its own reader and the data through a second one.
            try (ParquetFileReader metaReader = ParquetFileReader.open(inputFile, options)) {
                ParquetMetadata meta = metaReader.getFooter();
                schema = meta.getFileMetaData().getSchema();
                // For example, row groups of 100 and 50 rows give 150.
                totalRows = meta.getBlocks().stream().mapToLong(b -> b.getRowCount()).sum();
            }
            
            try (ParquetFileReader reader = ParquetFileReader.open(inputFile, options)) {
                PageReadStore pages;

                // Read all rows into memory
                while ((pages = reader.readNextRowGroup()) != null) {
                    long groupRowCount = pages.getRowCount();
                    MessageColumnIO columnIO = new ColumnIOFactory().getColumnIO(schema);
                    RecordReader<Group> recordReader = columnIO.getRecordReader(pages, new GroupRecordConverter(schema));
                    
                    // Reads exactly the group's row count, because the record reader is bound to
                    // this group's pages only.
                    for (long i = 0; i < groupRowCount; i++) {
                        Group g = recordReader.read();
                        Map<String, Object> row = new HashMap<>();
                        for (Type t : schema.getFields()) {
                            String fld = t.getName();
                            // Only top-level fields are read, each looked up by name to get its
                            // position in the record.
                            int idx = schema.getFieldIndex(fld);
                            Object value = convertParquetValue(g, idx, t);
                            row.put(fld, value);
                        }
                        allRows.add(row);
                    }
                }
            }
            
            Object critObj = req.getCriteria();
            Map<String, Object> simpleCrit = null;
            // Criteria of any type other than Map leave simpleCrit null, so every row passes.
            if (critObj instanceof Map) {
                simpleCrit = (Map<String, Object>) critObj;
            }

            List<Map<String, Object>> filteredRows = new ArrayList<>();
			if (simpleCrit == null || simpleCrit.isEmpty()) {
				// No copy is made, so sorting below reorders allRows itself.
				filteredRows = allRows;
			}
			else {
				for (Map<String, Object> row : allRows) {
					boolean matches = true;
					for (Map.Entry<String, Object> entry : simpleCrit.entrySet()) {
						Object rowVal = row.get(entry.getKey());
						Object critVal = entry.getValue();
						// A cleared (null) criteria value does not restrict the rows
						if (critVal == null) {
							continue;
						}
						// Values are compared by their string form
						if (rowVal == null || !rowVal.toString().equals(critVal.toString())) {
							matches = false;
							break;
						}
					}
					if (matches) {
						filteredRows.add(row);
					}
				}
			}

			List<String> sortCriteria = req.getSortByFields();
			if (sortCriteria != null && !sortCriteria.isEmpty()) {
				System.out.println("Sorting " + filteredRows.size() + " rows by: " + sortCriteria);
				ParquetDataFetch.sortRows(filteredRows, sortCriteria);
			}
            
            List<Map<String, Object>> pageRows = new ArrayList<>();
            // The start is clamped at 0 and the end at the filtered size. With 30 filtered rows,
            // start 20 and end 50, rows 20 to 29 are returned and the end row is 30. A start at or
            // past the end gives an empty page with end equal to start.
            int startRow = (int) Math.max(0, startRowL);
            int endRow = (int) Math.min(filteredRows.size(), endRowL);
            for (int i = startRow; i < endRow && i < filteredRows.size(); i++) {
                pageRows.add(filteredRows.get(i));
            }
            int returnedRows = pageRows.size();
            int actualEndRow = startRow + returnedRows;
            res.setData(pageRows.toArray(new Map[0]));
            res.setStartRow(startRow);
            res.setEndRow(actualEndRow);
            res.setTotalRows(filteredRows.size());
            res.setStatus(0);
            
            System.out.println("executeFetch returning " + returnedRows + " rows (" + startRow + "-" + actualEndRow +
				" of " + totalRows + ")");

        } catch (Exception e) {
            System.err.println("Error in executeFetch: " + e.getMessage());
            e.printStackTrace();
            Map<String, Object> errorMap = new HashMap<>();
            errorMap.put("error", e.getMessage());
            res.setData(new Map[]{errorMap});
            res.setStatus(-1);
        }
        
        return res;
	}

	/**
	 * Helper method to convert Parquet values based on their schema type
	 */
	private Object convertParquetValue(Group g, int idx, Type type) {
		// Only the first value (index 0) of a field is read, so a repeated field yields just its
		// first element.
		try {
			// Fields with no value are returned as null
			if (g.getFieldRepetitionCount(idx) == 0) {
				return null;
			}

			// A non-primitive (group) field fails here and falls through to the string fallback in
			// the catch block.
			PrimitiveType primitiveType = type.asPrimitiveType();
			switch (primitiveType.getPrimitiveTypeName()) {
			case INT32:
				return g.getInteger(idx, 0);
			case INT64:
				return g.getLong(idx, 0);
			case FLOAT:
				return g.getFloat(idx, 0);
			case DOUBLE:
				return g.getDouble(idx, 0);
			case BOOLEAN:
				return g.getBoolean(idx, 0);
			case BINARY:
				return g.getString(idx, 0);
			case INT96:
				Binary binary = g.getInt96(idx, 0);
				return binary.toString();
			default:
				return g.getValueToString(idx, 0);
			}
		} catch (Exception e) {
			// Fallback to string conversion if typed extraction fails
			return g.getValueToString(idx, 0);
		}
	}

	/**
	 * Sorts a list of row maps based on the given sort fields. Handles objects that
	 * may be String or Number dynamically.
	 *
	 * @param rows       the list of row maps to sort
	 * @param sortFields list of sort fields, e.g., "name", "-revenue"
	 */
	public static void sortRows(List<Map<String, Object>> rows, List<String> sortFields) {
		// Sort fields are tried in order, and the first non-zero comparison decides. A leading "-"
		// reverses that field. With ["name", "-revenue"], rows with equal names put the higher
		// revenue first.
		rows.sort((r1, r2) -> {
			for (String field : sortFields) {
				boolean desc = field.startsWith("-");
				String fName = desc ? field.substring(1) : field;

				Object val1 = r1.get(fName);
				Object val2 = r2.get(fName);

				int cmp = compareValues(val1, val2);
				if (cmp != 0) {
					// Negating also flips the null ordering, so nulls come last in a descending
					// field.
					return desc ? -cmp : cmp;
				}
			}
			return 0;
		});
	}

	/**
	 * Compares two objects dynamically based on their types.
	 */
	private static int compareValues(Object v1, Object v2) {
		// Nulls sort before every non-null value.
		if (v1 == null && v2 == null)
			return 0;
		if (v1 == null)
			return -1;
		if (v2 == null)
			return 1;

		// If they are the same type and Comparable, compare directly
		if (v1.getClass().equals(v2.getClass()) && v1 instanceof Comparable) {
			return ((Comparable<Object>) v1).compareTo(v2);
		}

		// If both are numeric (Number types but different like Integer and Double)
		if (isNumeric(v1) && isNumeric(v2)) {
			try {
				Double d1 = Double.parseDouble(v1.toString());
				Double d2 = Double.parseDouble(v2.toString());
				return d1.compareTo(d2);
			} catch (NumberFormatException ignored) {
				// fallback below
			}
		}

		// Fallback to string comparison
		return v1.toString().compareTo(v2.toString());
	}

	/**
	 * True for any Number, or for any non-blank value whose trimmed string form Double.parseDouble
	 * accepts.
	 */
	private static boolean isNumeric(Object o) {
		if (o instanceof Number)
			return true;
		if (o == null)
			return false;
		String s = o.toString().trim();
		if (s.isEmpty())
			return false;
		try {
			Double.parseDouble(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
