// Stand-in for the outside utility library that no registry serves: the members this project calls.
package dev.util.rule;

public interface Rule {

	RuleResult execute(Object context);
}
