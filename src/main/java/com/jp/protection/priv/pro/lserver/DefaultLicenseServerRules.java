/*
 * Holds the rules the server fires before processing, after processing and on errors, each kind in
 * its own map keyed by an int id. It also holds two comparison rules that init builds. A lookup
 * for an id with nothing stored gets TRUE_RULE, so callers can execute any rule without a null
 * check. The comparison rules expect a LicenseRuleContext and pass its other session and request
 * on to the server's licence session manager.
 */
package com.jp.protection.priv.pro.lserver;

import dev.util.rule.Rule;
import dev.util.rule.RuleResult;

import java.util.HashMap;
import java.util.Map;

// the server's rules by process id; a rule never set answers true and does nothing
public class DefaultLicenseServerRules {

	static final Rule TRUE_RULE = new Rule() {
		public RuleResult execute(Object context) {
			return RuleResult.TRUE;
		}
	};

	protected LicensingServer server;
	protected Map preProcessRules;
	protected Map postProcessRules;
	protected Map errorRules;
	protected Rule licenseEqualsRule;
	protected Rule customerEqualsRule;

	public DefaultLicenseServerRules(LicensingServer server) {
		this.server = server;
		preProcessRules = new HashMap();
		postProcessRules = new HashMap();
		errorRules = new HashMap();
	}

	/**
	 * Must run before getLicenseEqualsRule or getCustomerEqualsRule, which return null until then.
	 */
	public void init() {
		licenseEqualsRule = new Rule() {
			public RuleResult execute(Object context) {
				LicenseRuleContext c = (LicenseRuleContext) context;
				return RuleResult.valueOf(server.getLicenseSessionManager().matchesLicense(c.otherSession, c.data));
			}
		};
		customerEqualsRule = new Rule() {
			public RuleResult execute(Object context) {
				LicenseRuleContext c = (LicenseRuleContext) context;
				return RuleResult.valueOf(server.getLicenseSessionManager().matchesAttributes(c.otherSession, c.transportData));
			}
		};
	}

	/**
	 * Clears only the three maps; the comparison rules built by init stay in place.
	 */
	public void release() {
		preProcessRules.clear();
		postProcessRules.clear();
		errorRules.clear();
	}

	/**
	 * The int id is autoboxed to an Integer key, which matches the keys the setters put.
	 */
	protected Rule getRule(Map rules, int id) {
		Rule rule = (Rule) rules.get(id);
		return rule != null ? rule : TRUE_RULE;
	}

	public Rule getPreProcessRule(int id) {
		return getRule(preProcessRules, id);
	}

	public void setPreProcessRule(int id, Rule rule) {
		preProcessRules.put(id, rule);
	}

	public Rule getPostProcessRule(int id) {
		return getRule(postProcessRules, id);
	}

	public void setPostProcessRule(int id, Rule rule) {
		postProcessRules.put(id, rule);
	}

	public Rule getErrorRule(int id) {
		return getRule(errorRules, id);
	}

	public Rule getLicenseEqualsRule() {
		return licenseEqualsRule;
	}

	public Rule getCustomerEqualsRule() {
		return customerEqualsRule;
	}
}
