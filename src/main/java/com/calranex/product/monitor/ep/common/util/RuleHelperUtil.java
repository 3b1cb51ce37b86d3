package com.calranex.product.monitor.ep.common.util;

import com.calranex.product.monitor.ep.common.model.rule.selector.Selector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * 规则辅助工具: turns the raw conditions of a rule's selector html into SQL for the memory table.
 */
public final class RuleHelperUtil {

	private RuleHelperUtil() {
	}

	/**
	 * Replaces every raw condition (property + operator + value, as written into the sql) by its
	 * SQL form: the value becomes a quoted literal, "==" becomes "=", "!=" becomes "<>", and
	 * "in"/"not in" take a comma-separated value list. A condition whose operator SQL can't
	 * express becomes 1=1, so the SQL only pre-selects and the rule's selector decides.
	 * Example: " 1=1 AND ((SEVERITY>=3 AND SOURCECINAME==${SOURCECINAME}))" becomes
	 * " 1=1 AND ((SEVERITY >= '3' AND SOURCECINAME = '${SOURCECINAME}'))".
	 *
	 * @param sql  the sql holding the raw conditions
	 * @param exps raw condition -> its selector
	 * @return the sql with SQL conditions
	 */
	public static String toSqlCond(String sql, Map<String, Selector> exps) {
		if (sql == null || exps == null || exps.isEmpty()) {
			return sql;
		}
		List<String> conds = new ArrayList<String>(exps.keySet());
		// Longer conditions first, so one that contains another is replaced whole.
		Collections.sort(conds, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return o2.length() - o1.length();
			}
		});
		String result = sql;
		for (String cond : conds) {
			result = replaceCond(result, cond, toSqlCond(exps.get(cond)));
		}
		return result;
	}

	/**
	 * Replaces the occurrences of cond that stand as a whole condition: after "(" or a blank and
	 * before ")", a blank or the end.
	 */
	private static String replaceCond(String sql, String cond, String sqlCond) {
		StringBuilder sb = new StringBuilder(sql.length() + 16);
		int from = 0;
		int idx;
		while ((idx = sql.indexOf(cond, from)) >= 0) {
			int end = idx + cond.length();
			boolean startOk = idx == 0 || sql.charAt(idx - 1) == '(' || sql.charAt(idx - 1) == ' ';
			boolean endOk = end == sql.length() || sql.charAt(end) == ')' || sql.charAt(end) == ' ';
			sb.append(sql, from, idx);
			sb.append(startOk && endOk ? sqlCond : cond);
			from = end;
		}
		sb.append(sql.substring(from));
		return sb.toString();
	}

	private static String toSqlCond(Selector selector) {
		if (selector == null || selector.getProperty() == null || selector.getOperator() == null
				|| selector.getValue() == null) {
			return "1=1";
		}
		String property = selector.getProperty().trim();
		String operator = selector.getOperator().trim().toLowerCase();
		String value = selector.getValue().trim();
		if ("=".equals(operator) || "==".equals(operator)) {
			return property + " = " + quote(value);
		}
		if ("!=".equals(operator) || "<>".equals(operator)) {
			return property + " <> " + quote(value);
		}
		if (">".equals(operator) || ">=".equals(operator) || "<".equals(operator) || "<=".equals(operator)) {
			return property + " " + operator + " " + quote(value);
		}
		if ("in".equals(operator) || "not in".equals(operator)) {
			StringBuilder list = new StringBuilder();
			for (String each : value.split(",")) {
				if (list.length() > 0) {
					list.append(",");
				}
				list.append(quote(each.trim()));
			}
			return property + ("in".equals(operator) ? " IN (" : " NOT IN (") + list + ")";
		}
		return "1=1";
	}

	/**
	 * SQL string literal: quotes doubled, backslashes escaped (MySQL reads them as escapes).
	 */
	private static String quote(String value) {
		return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
	}
}
