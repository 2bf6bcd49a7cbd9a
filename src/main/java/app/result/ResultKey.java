/*
 * Identifies a result by type and id for map keys and record lookup; equality compares the id and
 * the type's value, and the hash is computed once in the constructor.
 */
package app.result;

import com.solvilio.cmbsdk.enums.ResultType;

public class ResultKey {
	private ResultType type;
	private int id;
	private int hash;
	
	public ResultKey(ResultType type, Integer id) {
		this.type = type;
		this.id = id;
		this.hash = type.hashCode() ^ id.hashCode();
	}
	
	public static boolean keysEqual(ResultKey x, ResultKey y) {
		return x.id == y.id && x.type.getValue() == y.type.getValue();
	}
	
	public int getId() {
		return id;
	}
	
	public ResultType getType() {
		return type;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ResultKey)) {
			return false;
		}
		return keysEqual((ResultKey) obj, this);
	}
	
	@Override
	public int hashCode() {
		return hash;
	}
}
