package garritro.com.edgeR.test;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * A delimited text table read into string cells. The header line, when there is one, is row 0.
 */
public class DataFrame {

	private Object[][] data;

	public static DataFrame getInstance() {
		return new DataFrame();
	}

	/**
	 * Reads every non-empty line of path, split on separator. hasHeader and rowNameIndex tell
	 * where the names stand; the cells are kept as they are, names included.
	 */
	public DataFrame readFile(String path, String separator, boolean hasHeader, int rowNameIndex) throws Exception {
		List<Object[]> rows = new ArrayList<Object[]>();
		BufferedReader reader = new BufferedReader(new FileReader(path));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().length() > 0)
					rows.add(line.split(separator, -1));
			}
		} finally {
			reader.close();
		}
		data = rows.toArray(new Object[rows.size()][]);
		return this;
	}

	public Object[][] getData() {
		return data;
	}
}
