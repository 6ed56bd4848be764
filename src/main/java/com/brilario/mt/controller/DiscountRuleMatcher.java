package com.brilario.mt.controller;

/**
 * Checks retails and wares against a discount rule, as RuleMatcher does for other rules.
 */
public class DiscountRuleMatcher extends RuleMatcher {

	public DiscountRuleMatcher(DiscountRule rule) {
		super(rule);
	}

	public DiscountRule getDiscountRule() {
		return (DiscountRule) getRule();
	}

	/**
	 * Of two rules matching the same ware, the one of higher priority applies; at equal priority
	 * the bigger discount, and at equal discount the one chosen before. Either may be null.
	 */
	public static DiscountRuleMatcher chooseProper(DiscountRuleMatcher candidate, DiscountRuleMatcher chosen) {
		if (chosen == null) {
			return candidate;
		}
		if (candidate == null) {
			return chosen;
		}
		int byPriority = candidate.getRule().getPriority() - chosen.getRule().getPriority();
		if (byPriority != 0) {
			return byPriority > 0 ? candidate : chosen;
		}
		return candidate.getDiscountRule().getDiscount() > chosen.getDiscountRule().getDiscount() ? candidate : chosen;
	}
}
