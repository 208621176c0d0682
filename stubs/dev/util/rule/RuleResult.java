// Stand-in for the outside utility library that no registry serves: the members this project calls.
package dev.util.rule;

public class RuleResult {

	public static final RuleResult TRUE = new RuleResult(true, false);
	public static final RuleResult FALSE = new RuleResult(false, false);

	protected boolean value;
	protected boolean error;

	protected RuleResult(boolean value, boolean error) {
		this.value = value;
		this.error = error;
	}

	public static RuleResult valueOf(boolean value) {
		return value ? TRUE : FALSE;
	}

	public boolean isTrue() {
		return value;
	}

	public boolean isError() {
		return error;
	}
}
