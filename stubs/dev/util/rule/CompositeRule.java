// Stand-in for the outside utility library that no registry serves: the members this project calls.
package dev.util.rule;

import java.util.Iterator;
import java.util.List;

// runs every rule in order: an error if one answers an error, else true when all answer true
public class CompositeRule implements Rule {

	protected List rules;

	public CompositeRule(List rules) {
		this.rules = rules;
	}

	public RuleResult execute(Object context) {
		RuleResult result = RuleResult.TRUE;
		for (Iterator i = rules.iterator(); i.hasNext();) {
			RuleResult r = ((Rule) i.next()).execute(context);
			if (r.isError() || (!r.isTrue() && !result.isError())) {
				result = r;
			}
		}
		return result;
	}
}
