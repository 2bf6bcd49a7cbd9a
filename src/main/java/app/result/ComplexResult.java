package app.result;

import java.util.ArrayList;
import java.util.List;

/** The simple results a ResultCollector delivers together. */
public class ComplexResult {
	private final List<SimpleResult> simpleResults = new ArrayList<SimpleResult>();

	public List<SimpleResult> getSimpleResults() {
		// Returns the field itself, so callers change this result's list directly.
		return simpleResults;
	}

	/** The same list as getSimpleResults. */
	public List<SimpleResult> getResults() {
		return simpleResults;
	}
}
